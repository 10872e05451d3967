/*
 * A SIP response, built from a code and reason for sending or parsed from a received status line.
 */
package net.cytatra.sip;

public class SipResponseMessage extends SipMessage {

    private final int statusCode;
    private final String reasonPhrase;

    public SipResponseMessage(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    /**
     * The status line "SIP/2.0 404 Not Found" gives code 404 and reason "Not Found".
     */
    public SipResponseMessage(byte[] data) {
        // A limit of 3 keeps the spaces inside the reason phrase, so "Not Found" stays one piece.
        String[] statusLine = parse(data).split(" ", 3);
        // A status line with no code, or with a non-numeric one, throws here.
        this.statusCode = Integer.parseInt(statusLine[1].trim());
        // A status line with only a version and a code gives an empty reason.
        this.reasonPhrase = statusLine.length > 2 ? statusLine[2] : "";
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    @Override
    protected String getStartLine() {
        return "SIP/2.0 " + statusCode + " " + reasonPhrase;
    }
}
