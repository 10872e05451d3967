/*
 * Adds to the digest challenge the two values that the registrar reports back for this client.
 */
package net.cytatra.sip;

/**
 * The registration: the address and port the registrar saw this client at, and its digest
 * challenge.
 */
public class CallRegister extends DigestChallenge {

    /**
     * Both are kept as text; rport is not parsed to a number.
     */
    private String ipReceived;
    private String rport;

    public String getIpReceived() {
        return ipReceived;
    }

    public void setIpReceived(String ipReceived) {
        this.ipReceived = ipReceived;
    }

    public String getRport() {
        return rport;
    }

    public void setRport(String rport) {
        this.rport = rport;
    }
}
