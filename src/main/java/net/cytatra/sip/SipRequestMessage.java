/*
 * A SIP request, built from a method and URI for sending or parsed from a datagram's request line.
 */
package net.cytatra.sip;

public class SipRequestMessage extends SipMessage {

    private final String method;
    private final String uri;

    public SipRequestMessage(String method, String uri) {
        this.method = method;
        this.uri = uri;
    }

    public SipRequestMessage(byte[] data) {
        // Example: "INVITE sip:100@host SIP/2.0" gives the method INVITE and that URI; the version
        // is not kept, and getStartLine always writes SIP/2.0.
        String[] startLine = parse(data).split(" ");
        this.method = startLine[0];
        // A start line of a single word leaves the URI empty.
        this.uri = startLine.length > 1 ? startLine[1] : "";
    }

    public String getMethod() {
        return method;
    }

    public String getUri() {
        return uri;
    }

    @Override
    protected String getStartLine() {
        return method + " " + uri + " SIP/2.0";
    }
}
