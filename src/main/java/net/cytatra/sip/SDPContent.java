/*
 * Accumulates SDP lines in a builder; toString returns everything added so far and can be called
 * any number of times.
 */
package net.cytatra.sip;

/**
 * An SDP body built line by line: each parameter becomes "type=value" ended by CRLF, in the
 * order added.
 */
public class SDPContent {

    private final StringBuilder lines = new StringBuilder();

    public void addParameter(String type, String value) {
        // Example: addParameter("v", "0") appends "v=0\r\n".
        lines.append(type).append('=').append(value).append("\r\n");
    }

    @Override
    public String toString() {
        return lines.toString();
    }
}
