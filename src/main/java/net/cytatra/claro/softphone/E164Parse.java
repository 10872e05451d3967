/*
 * Converts between +57 E.164 numbers and the subscriber forms listed in the number dialog.
 * getSubscriberNumber returns null for numbers it does not accept. getE164Number turns a listed
 * entry back into a dialable number.
 */
package net.cytatra.claro.softphone;

public class E164Parse {
    public static final String CO_CC = "+57";
    public static final String CO_MOVIL_PREFIX = "03";
    public static final int CO_MOVIL_SIZE = 10;
    public static final int CO_PHONE_SIZE = 7;

    /**
     * Without +57, only a 7-char number not starting with 1 or 0 is kept ("2345678"); the rest
     * give null. With +57, a 10-char remainder gets the "03" prefix. A remainder of 7 or fewer, or
     * more than 10, returns the input unchanged. A remainder of 8 or 9 keeps its last 7 chars
     * unless they start with 1; "+5712345678" gives "2345678".
     */
    public static String getSubscriberNumber(String number) {
        String subsNumberAux;
        String subsNumber = null;
        String linea;
        if (!number.startsWith(CO_CC)) {
            if (number.length() != CO_PHONE_SIZE || (!number.startsWith("1") && !number.startsWith("0"))) {
                if (number.length() != CO_PHONE_SIZE) {
                    subsNumber = null;
                } else {
                    subsNumber = number;
                }
            }
        } else if (number.replace(CO_CC, "").length() == CO_MOVIL_SIZE) {
            linea = number.replace(CO_CC, "");
            if (linea.length() == CO_MOVIL_SIZE) {
                subsNumber = CO_MOVIL_PREFIX + linea;
            }
        } else if (number.replace(CO_CC, "").length() <= CO_PHONE_SIZE || number.replace(CO_CC, "").length() >= CO_MOVIL_SIZE) {
            subsNumber = number;
        } else {
            linea = number.replace(CO_CC, "");
            if (linea.length() < CO_MOVIL_SIZE && linea.length() > CO_PHONE_SIZE) {
                subsNumberAux = linea.substring(linea.length() - CO_PHONE_SIZE);
                if (subsNumberAux.startsWith("1")) {
                    subsNumber = null;
                } else {
                    subsNumber = subsNumberAux;
                }
            }
        }
        return subsNumber;
    }

    /**
     * Leading "03": the prefix is swapped for +57. Ten chars: +57 is prepended. Seven chars:
     * "+571" is prepended, so "2345678" becomes "+5712345678". Anything else is returned
     * unchanged.
     */
    public static String getE164Number(String number) {
        if (number.startsWith(CO_MOVIL_PREFIX)) {
            return CO_CC + number.substring(2);
        } else if (number.length() == CO_MOVIL_SIZE) {
            return CO_CC + number;
        } else if (number.length() != CO_PHONE_SIZE) {
            return number;
        } else {
            return "+571" + number;
        }
    }
}
