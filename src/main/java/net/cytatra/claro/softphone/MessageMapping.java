/*
 * Holds a fixed code-to-message table that is filled once, when the class loads. getSystemMessage
 * is a plain map lookup and returns null for any code not listed. Colours mostly follow the code's
 * hundreds class, and the existing group comments note where they differ. The LinkedHashMap keeps
 * insertion order, but only lookups by key are exposed.
 */
package net.cytatra.claro.softphone;

import android.graphics.Color;

import java.util.LinkedHashMap;

import net.cytatra.service.SystemMessage;

/**
 * Maps SIP response status codes, plus a few four-digit codes, to a SystemMessage: a text with
 * its text and background colours.
 */
public class MessageMapping {
    /**
     * Written only by the static block in this class. Lookups return the stored SystemMessage
     * objects themselves, so every caller for a given code gets the same instance.
     */
    private static LinkedHashMap<Integer, SystemMessage> mmapping = new LinkedHashMap<>();

    static {
        // 1xx provisional and 2xx success codes all show black text on a transparent background.
        mmapping.put(100, new SystemMessage("TRYING", Color.BLACK, Color.TRANSPARENT));
        // Only the listed 1xx codes exist; for example 101 or 110 return null from
        // getSystemMessage.
        mmapping.put(180, new SystemMessage("RINGING", Color.BLACK, Color.TRANSPARENT));
        mmapping.put(181, new SystemMessage("Call is Being Forwarded", Color.BLACK, Color.TRANSPARENT));
        mmapping.put(182, new SystemMessage("Queued", Color.BLACK, Color.TRANSPARENT));
        mmapping.put(183, new SystemMessage("Session in Progress", Color.BLACK, Color.TRANSPARENT));
        mmapping.put(199, new SystemMessage("Early Dialog Terminated", Color.BLACK, Color.TRANSPARENT));
        mmapping.put(200, new SystemMessage("OK", Color.BLACK, Color.TRANSPARENT));
        // 201 and 203 are not listed, so those codes return null rather than the OK message.
        mmapping.put(202, new SystemMessage("ACCEPTED", Color.BLACK, Color.TRANSPARENT));
        mmapping.put(204, new SystemMessage("No Notification", Color.BLACK, Color.TRANSPARENT));
        // 3xx redirections all show blue text.
        mmapping.put(300, new SystemMessage("Multiple Choices", Color.BLUE, Color.TRANSPARENT));
        mmapping.put(301, new SystemMessage("Moved Permanently", Color.BLUE, Color.TRANSPARENT));
        mmapping.put(302, new SystemMessage("Moved Temporarily", Color.BLUE, Color.TRANSPARENT));
        mmapping.put(305, new SystemMessage("Use Proxy", Color.BLUE, Color.TRANSPARENT));
        mmapping.put(380, new SystemMessage("Alternative Service", Color.BLUE, Color.TRANSPARENT));
        // 4xx and 5xx failures show white text on red. Texts are kept as given, some in Spanish and some
        // in English.
        mmapping.put(400, new SystemMessage("ERROR INTERNO DE SERVIDOR", Color.WHITE, Color.RED));
        // 401 and the four-digit 1401 both show white on red but with different texts.
        mmapping.put(401, new SystemMessage("NO AUTORIZADO", Color.WHITE, Color.RED));
        mmapping.put(402, new SystemMessage("Payment Required", Color.WHITE, Color.RED));
        mmapping.put(403, new SystemMessage("Forbidden", Color.WHITE, Color.RED));
        // 404 and 1404 share colours but have different texts, so callers choose the text by which
        // code they pass.
        mmapping.put(404, new SystemMessage("NUMERO DE DESTINO NO PERMITIDO", Color.WHITE, Color.RED));
        mmapping.put(405, new SystemMessage("Method Not Allowed", Color.WHITE, Color.RED));
        mmapping.put(406, new SystemMessage("Not Acceptable", Color.WHITE, Color.RED));
        mmapping.put(407, new SystemMessage("Proxy Authentication Required", Color.WHITE, Color.RED));
        mmapping.put(408, new SystemMessage("Request Timeout", Color.WHITE, Color.RED));
        mmapping.put(409, new SystemMessage("Conflict", Color.WHITE, Color.RED));
        mmapping.put(410, new SystemMessage("Gone", Color.WHITE, Color.RED));
        mmapping.put(411, new SystemMessage("Length Required", Color.WHITE, Color.RED));
        mmapping.put(412, new SystemMessage("Conditional Request Failed", Color.WHITE, Color.RED));
        mmapping.put(413, new SystemMessage("Request Entity Too Large", Color.WHITE, Color.RED));
        mmapping.put(414, new SystemMessage("Request-URI Too Long", Color.WHITE, Color.RED));
        mmapping.put(415, new SystemMessage("Unsupported Media Type", Color.WHITE, Color.RED));
        mmapping.put(416, new SystemMessage("Unsupported URI Scheme", Color.WHITE, Color.RED));
        mmapping.put(417, new SystemMessage("Unknown Resource-Priority", Color.WHITE, Color.RED));
        mmapping.put(420, new SystemMessage("Bad Extension", Color.WHITE, Color.RED));
        mmapping.put(421, new SystemMessage("Extension Required", Color.WHITE, Color.RED));
        mmapping.put(422, new SystemMessage("Session Interval Too Small", Color.WHITE, Color.RED));
        mmapping.put(423, new SystemMessage("Interval Too Brief", Color.WHITE, Color.RED));
        mmapping.put(424, new SystemMessage("Bad Location Information", Color.WHITE, Color.RED));
        mmapping.put(428, new SystemMessage("Use Identity Header", Color.WHITE, Color.RED));
        mmapping.put(429, new SystemMessage("Provide Referrer Identity", Color.WHITE, Color.RED));
        mmapping.put(430, new SystemMessage("Flow Failed", Color.WHITE, Color.RED));
        mmapping.put(433, new SystemMessage("Anonymity Disallowed", Color.WHITE, Color.RED));
        mmapping.put(436, new SystemMessage("Bad Identity-Info", Color.WHITE, Color.RED));
        mmapping.put(437, new SystemMessage("Unsupported Certificate", Color.WHITE, Color.RED));
        mmapping.put(438, new SystemMessage("Invalid Identity Header", Color.WHITE, Color.RED));
        mmapping.put(439, new SystemMessage("First Hop Lacks Outbound Support", Color.WHITE, Color.RED));
        mmapping.put(440, new SystemMessage("Max-Breadth Exceeded", Color.WHITE, Color.RED));
        mmapping.put(469, new SystemMessage("Bad Info Package", Color.WHITE, Color.RED));
        mmapping.put(470, new SystemMessage("Consent Needed", Color.WHITE, Color.RED));
        // 480 through 486 all resolve. 487 follows with its own colours, as the comment before it
        // states.
        mmapping.put(480, new SystemMessage("Temporarily Unavailable", Color.WHITE, Color.RED));
        mmapping.put(481, new SystemMessage("Call/Transaction Does Not Exist", Color.WHITE, Color.RED));
        mmapping.put(482, new SystemMessage("Loop Detected", Color.WHITE, Color.RED));
        mmapping.put(483, new SystemMessage("Too Many Hops", Color.WHITE, Color.RED));
        mmapping.put(484, new SystemMessage("Address Incomplete", Color.WHITE, Color.RED));
        mmapping.put(485, new SystemMessage("Ambiguous", Color.WHITE, Color.RED));
        mmapping.put(486, new SystemMessage("Busy Here", Color.WHITE, Color.RED));
        // 487 breaks the 4xx pattern and uses the same colours as the 1xx and 2xx codes.
        mmapping.put(487, new SystemMessage("PETICION TERMINDA", Color.BLACK, Color.TRANSPARENT));
        mmapping.put(488, new SystemMessage("Not Acceptable Here", Color.WHITE, Color.RED));
        mmapping.put(489, new SystemMessage("Bad Event", Color.WHITE, Color.RED));
        mmapping.put(491, new SystemMessage("Request Pending", Color.WHITE, Color.RED));
        mmapping.put(493, new SystemMessage("Undecipherable", Color.WHITE, Color.RED));
        mmapping.put(494, new SystemMessage("Security Agreement Required", Color.WHITE, Color.RED));
        // 5xx codes share the 4xx colours. Codes in between, such as 506 to 512, are not listed
        // and return null.
        mmapping.put(500, new SystemMessage("ERROR INTERNO DE SERVIDOR", Color.WHITE, Color.RED));
        mmapping.put(501, new SystemMessage("No Implement", Color.WHITE, Color.RED));
        mmapping.put(502, new SystemMessage("Bad Gateway", Color.WHITE, Color.RED));
        mmapping.put(503, new SystemMessage("Service Unavailable", Color.WHITE, Color.RED));
        mmapping.put(504, new SystemMessage("Gateway Timeout", Color.WHITE, Color.RED));
        mmapping.put(505, new SystemMessage("Version Not Supported", Color.WHITE, Color.RED));
        mmapping.put(513, new SystemMessage("Message Too Large", Color.WHITE, Color.RED));
        mmapping.put(580, new SystemMessage("Precondition Failure", Color.WHITE, Color.RED));
        // 6xx global failures are the only entries on yellow.
        mmapping.put(600, new SystemMessage("Busy Everywhere", Color.WHITE, Color.YELLOW));
        mmapping.put(603, new SystemMessage("Decline", Color.WHITE, Color.YELLOW));
        mmapping.put(604, new SystemMessage("Does Not Exist Anywhere", Color.WHITE, Color.YELLOW));
        mmapping.put(606, new SystemMessage("Not Acceptable", Color.WHITE, Color.YELLOW));
        mmapping.put(607, new SystemMessage("Unwanted", Color.WHITE, Color.YELLOW));
        // These codes are above the three-digit SIP range, so they cannot clash with a status
        // entry. Their out-of-order insertion does not affect lookups.
        mmapping.put(1404, new SystemMessage("NUMERO NO PERMITIDO", Color.WHITE, Color.RED));
        mmapping.put(1401, new SystemMessage("USUARIO NO REGISTRADO", Color.WHITE, Color.RED));
        mmapping.put(1500, new SystemMessage("ERROR EN CONECTAR LA LLAMADA CON EL SERVIDOR", Color.WHITE, Color.RED));
    }

    /**
     * The int is boxed to an Integer key. An unmapped value such as 299 or 0 returns null, so
     * callers must handle a missing message.
     */
    public static SystemMessage getSystemMessage(int codeMessage) {
        return mmapping.get(codeMessage);
    }
}
