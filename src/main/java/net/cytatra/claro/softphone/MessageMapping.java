package net.cytatra.claro.softphone;

import java.util.LinkedHashMap;

import net.cytatra.service.SystemMessage;

/**
 * Maps SIP response status codes, plus a few four-digit codes, to a SystemMessage holding a text
 * and two ints.
 */
public class MessageMapping {
    /**
     * Only getSystemMessage reads this map, and nothing writes to it after the static block.
     * Lookups match exact codes only.
     */
    private static LinkedHashMap<Integer, SystemMessage> mmapping = new LinkedHashMap();

    static {
        // 1xx provisional and 2xx success codes all use the pair -16777216, 0.
        mmapping.put(Integer.valueOf(100), new SystemMessage("TRYING", -16777216, 0));
        mmapping.put(Integer.valueOf(180), new SystemMessage("RINGING", -16777216, 0));
        mmapping.put(Integer.valueOf(181), new SystemMessage("Call is Being Forwarded", -16777216, 0));
        mmapping.put(Integer.valueOf(182), new SystemMessage("Queued", -16777216, 0));
        mmapping.put(Integer.valueOf(183), new SystemMessage("Session in Progress", -16777216, 0));
        mmapping.put(Integer.valueOf(199), new SystemMessage("Early Dialog Terminated", -16777216, 0));
        mmapping.put(Integer.valueOf(200), new SystemMessage("OK", -16777216, 0));
        mmapping.put(Integer.valueOf(202), new SystemMessage("ACCEPTED", -16777216, 0));
        mmapping.put(Integer.valueOf(204), new SystemMessage("No Notification", -16777216, 0));
        // 3xx redirections all use -16776961, 0.
        mmapping.put(Integer.valueOf(300), new SystemMessage("Multiple Choices", -16776961, 0));
        mmapping.put(Integer.valueOf(301), new SystemMessage("Moved Permanently", -16776961, 0));
        mmapping.put(Integer.valueOf(302), new SystemMessage("Moved Temporarily", -16776961, 0));
        mmapping.put(Integer.valueOf(305), new SystemMessage("Use Proxy", -16776961, 0));
        mmapping.put(Integer.valueOf(380), new SystemMessage("Alternative Service", -16776961, 0));
        // 4xx and 5xx failures use -1, -65536. Texts are kept as given, some in Spanish and some
        // in English.
        mmapping.put(Integer.valueOf(400), new SystemMessage("ERROR INTERNO DE SERVIDOR", -1, -65536));
        mmapping.put(Integer.valueOf(401), new SystemMessage("NO AUTORIZADO", -1, -65536));
        mmapping.put(Integer.valueOf(402), new SystemMessage("Payment Required", -1, -65536));
        mmapping.put(Integer.valueOf(403), new SystemMessage("Forbidden", -1, -65536));
        mmapping.put(Integer.valueOf(404), new SystemMessage("NUMERO DE DESTINO NO PERMITIDO", -1, -65536));
        mmapping.put(Integer.valueOf(405), new SystemMessage("Method Not Allowed", -1, -65536));
        mmapping.put(Integer.valueOf(406), new SystemMessage("Not Acceptable", -1, -65536));
        mmapping.put(Integer.valueOf(407), new SystemMessage("Proxy Authentication Required", -1, -65536));
        mmapping.put(Integer.valueOf(408), new SystemMessage("Request Timeout", -1, -65536));
        mmapping.put(Integer.valueOf(409), new SystemMessage("Conflict", -1, -65536));
        mmapping.put(Integer.valueOf(410), new SystemMessage("Gone", -1, -65536));
        mmapping.put(Integer.valueOf(411), new SystemMessage("Length Required", -1, -65536));
        mmapping.put(Integer.valueOf(412), new SystemMessage("Conditional Request Failed", -1, -65536));
        mmapping.put(Integer.valueOf(413), new SystemMessage("Request Entity Too Large", -1, -65536));
        mmapping.put(Integer.valueOf(414), new SystemMessage("Request-URI Too Long", -1, -65536));
        mmapping.put(Integer.valueOf(415), new SystemMessage("Unsupported Media Type", -1, -65536));
        mmapping.put(Integer.valueOf(416), new SystemMessage("Unsupported URI Scheme", -1, -65536));
        mmapping.put(Integer.valueOf(417), new SystemMessage("Unknown Resource-Priority", -1, -65536));
        mmapping.put(Integer.valueOf(420), new SystemMessage("Bad Extension", -1, -65536));
        mmapping.put(Integer.valueOf(421), new SystemMessage("Extension Required", -1, -65536));
        mmapping.put(Integer.valueOf(422), new SystemMessage("Session Interval Too Small", -1, -65536));
        mmapping.put(Integer.valueOf(423), new SystemMessage("Interval Too Brief", -1, -65536));
        mmapping.put(Integer.valueOf(424), new SystemMessage("Bad Location Information", -1, -65536));
        mmapping.put(Integer.valueOf(428), new SystemMessage("Use Identity Header", -1, -65536));
        mmapping.put(Integer.valueOf(429), new SystemMessage("Provide Referrer Identity", -1, -65536));
        mmapping.put(Integer.valueOf(430), new SystemMessage("Flow Failed", -1, -65536));
        mmapping.put(Integer.valueOf(433), new SystemMessage("Anonymity Disallowed", -1, -65536));
        mmapping.put(Integer.valueOf(436), new SystemMessage("Bad Identity-Info", -1, -65536));
        mmapping.put(Integer.valueOf(437), new SystemMessage("Unsupported Certificate", -1, -65536));
        mmapping.put(Integer.valueOf(438), new SystemMessage("Invalid Identity Header", -1, -65536));
        mmapping.put(Integer.valueOf(439), new SystemMessage("First Hop Lacks Outbound Support", -1, -65536));
        mmapping.put(Integer.valueOf(440), new SystemMessage("Max-Breadth Exceeded", -1, -65536));
        mmapping.put(Integer.valueOf(469), new SystemMessage("Bad Info Package", -1, -65536));
        mmapping.put(Integer.valueOf(470), new SystemMessage("Consent Needed", -1, -65536));
        mmapping.put(Integer.valueOf(480), new SystemMessage("Temporarily Unavailable", -1, -65536));
        mmapping.put(Integer.valueOf(481), new SystemMessage("Call/Transaction Does Not Exist", -1, -65536));
        mmapping.put(Integer.valueOf(482), new SystemMessage("Loop Detected", -1, -65536));
        mmapping.put(Integer.valueOf(483), new SystemMessage("Too Many Hops", -1, -65536));
        mmapping.put(Integer.valueOf(484), new SystemMessage("Address Incomplete", -1, -65536));
        mmapping.put(Integer.valueOf(485), new SystemMessage("Ambiguous", -1, -65536));
        mmapping.put(Integer.valueOf(486), new SystemMessage("Busy Here", -1, -65536));
        // 487 breaks the 4xx pattern and uses the same pair as the 1xx and 2xx codes.
        mmapping.put(Integer.valueOf(487), new SystemMessage("PETICION TERMINDA", -16777216, 0));
        mmapping.put(Integer.valueOf(488), new SystemMessage("Not Acceptable Here", -1, -65536));
        mmapping.put(Integer.valueOf(489), new SystemMessage("Bad Event", -1, -65536));
        mmapping.put(Integer.valueOf(491), new SystemMessage("Request Pending", -1, -65536));
        mmapping.put(Integer.valueOf(493), new SystemMessage("Undecipherable", -1, -65536));
        mmapping.put(Integer.valueOf(494), new SystemMessage("Security Agreement Required", -1, -65536));
        mmapping.put(Integer.valueOf(500), new SystemMessage("ERROR INTERNO DE SERVIDOR", -1, -65536));
        mmapping.put(Integer.valueOf(501), new SystemMessage("No Implement", -1, -65536));
        mmapping.put(Integer.valueOf(502), new SystemMessage("Bad Gateway", -1, -65536));
        mmapping.put(Integer.valueOf(503), new SystemMessage("Service Unavailable", -1, -65536));
        mmapping.put(Integer.valueOf(504), new SystemMessage("Gateway Timeout", -1, -65536));
        mmapping.put(Integer.valueOf(505), new SystemMessage("Version Not Supported", -1, -65536));
        mmapping.put(Integer.valueOf(513), new SystemMessage("Message Too Large", -1, -65536));
        mmapping.put(Integer.valueOf(580), new SystemMessage("Precondition Failure", -1, -65536));
        // 6xx global failures are the only entries using -256.
        mmapping.put(Integer.valueOf(600), new SystemMessage("Busy Everywhere", -1, -256));
        mmapping.put(Integer.valueOf(603), new SystemMessage("Decline", -1, -256));
        mmapping.put(Integer.valueOf(604), new SystemMessage("Does Not Exist Anywhere", -1, -256));
        mmapping.put(Integer.valueOf(606), new SystemMessage("Not Acceptable", -1, -256));
        mmapping.put(Integer.valueOf(607), new SystemMessage("Unwanted", -1, -256));
        // These codes have four digits, outside the three-digit SIP range, so they cannot clash
        // with a standard status code.
        mmapping.put(Integer.valueOf(1404), new SystemMessage("NUMERO NO PERMITIDO", -1, -65536));
        mmapping.put(Integer.valueOf(1401), new SystemMessage("USUARIO NO REGISTRADO", -1, -65536));
        mmapping.put(Integer.valueOf(1500), new SystemMessage("ERROR EN CONECTAR LA LLAMADA CON EL SERVIDOR", -1, -65536));
    }

    /**
     * Returns null for any code not listed, including unlisted codes in a known class such as 499.
     * Callers must check for null.
     */
    public static SystemMessage getSystemMessage(int codeMessage) {
        return (SystemMessage) mmapping.get(Integer.valueOf(codeMessage));
    }
}
