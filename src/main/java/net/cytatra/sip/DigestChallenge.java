/*
 * Holds the four values of a 401 or 407 challenge, which setChallenge sets together; only the
 * algorithm can also be changed on its own. CallRegister and CallSession inherit it.
 */
package net.cytatra.sip;

/**
 * A digest challenge as a 401 or 407 gives it: realm, nonce, opaque and algorithm.
 */
public class DigestChallenge {

    private String realm;
    private String nonce;
    private String opaque;
    private String algorithm;

    /**
     * Replaces all four at once, so a new challenge leaves nothing over from the last one, not
     * even an opaque it lacks.
     */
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

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }
}
