package net.cytatra.sip;

/**
 * The registration: the address and port the registrar saw this client at, and its digest
 * challenge.
 */
public class CallRegister {

    private String ipReceived;
    private String rport;
    private String realm;
    private String nonce;
    private String opaque;
    private String algorithm;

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

    public void setChallenge(String realm, String nonce, String opaque, String algorithm) {
        this.realm = realm;
        this.nonce = nonce;
        this.opaque = opaque;
        this.algorithm = algorithm;
    }

    public String getRealm() {
        return realm;
    }

    public String getNonce() {
        return nonce;
    }

    public String getOpaque() {
        return opaque;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
