/*
 * Shared base for SIP messages. Subclasses supply the start line, and either fill in headers with
 * addHeader or let parse read them from a datagram. toString serializes the start line, the
 * headers, a freshly computed Content-Length and the body.
 */
package net.cytatra.sip;

import java.util.LinkedList;

/**
 * What SIP requests and responses share: headers in the order added, looked up ignoring case,
 * and a body. toString gives the wire form with CRLF line ends and the body's Content-Length.
 */
public abstract class SipMessage {

    /**
     * Name and value pairs; duplicate names are kept, and getHeader returns the first one.
     */
    private final LinkedList<String[]> headers = new LinkedList<String[]>();
    private String content = "";

    protected abstract String getStartLine();

    /**
     * Reads headers and body from a received datagram and returns its start line.
     */
    protected String parse(byte[] data) {
        // Decoded with the platform's default charset.
        String text = new String(data);
        // The first blank line separates the head from the body; if there is none, the whole text
        // is the head and the body stays empty.
        int end = text.indexOf("\r\n\r\n");
        if (end >= 0) {
            content = text.substring(end + 4);
            text = text.substring(0, end);
        }
        String[] lines = text.split("\r\n");
        // Starts at index 1, because lines[0] is the start line, which is returned to the
        // subclass.
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // Lines without a colon, or starting with one, are skipped; splitting at the first
            // colon keeps later colons in the value, as in a URI with a port.
            if (colon > 0) {
                addHeader(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        return lines[0];
    }

    public void addHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }

    /**
     * The first header of that name, whatever its case, or null.
     */
    public String getHeader(String name) {
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                return header[1];
            }
        }
        return null;
    }

    public void setSdpContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getStartLine()).append("\r\n");
        for (String[] header : headers) {
            // A received or added Content-Length is left out, so the header written always gives
            // the body's real length.
            if (!header[0].equalsIgnoreCase("Content-Length")) {
                sb.append(header[0]).append(": ").append(header[1]).append("\r\n");
            }
        }
        // Counted in bytes of the default charset, so a body with multibyte characters counts more
        // than its character length.
        sb.append("Content-Length: ").append(content.getBytes().length).append("\r\n\r\n");
        return sb.append(content).toString();
    }
}
