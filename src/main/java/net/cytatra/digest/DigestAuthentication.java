/*
 * Holds the six inputs of one digest computation and works out the response on demand. Nothing is
 * cached, so each getDigest call hashes three times.
 */
package net.cytatra.digest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * RFC 2617 digest response without qop:
 * MD5(MD5(username:realm:password):nonce:MD5(method:uri)), in lowercase hex.
 */
public class DigestAuthentication {

    private final String username;
    private final String realm;
    private final String password;
    private final String method;
    private final String uri;
    private final String nonce;

    public DigestAuthentication(String username, String realm, String password, String method, String uri, String nonce) {
        this.username = username;
        this.realm = realm;
        this.password = password;
        this.method = method;
        this.uri = uri;
        this.nonce = nonce;
    }

    public String getDigest() {
        // HA1 binds the credentials to the realm, and HA2 binds the request method and URI. Both
        // are hex strings before they are joined, as the formula needs.
        String ha1 = md5(username + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);
        // The challenge's nonce sits between the two hashes, so a new nonce gives a new response.
        return md5(ha1 + ":" + nonce + ":" + ha2);
    }

    private static String md5(String text) {
        try {
            // Uses UTF-8 bytes, so a non-ASCII password hashes the same whatever the platform's
            // default charset is.
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // b & 0xFF turns the signed byte into 0..255, so each byte prints as two lowercase
                // hex digits; the 16-byte hash gives 32 characters.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shows the inputs of the digest, the password left out.
     */
    @Override
    public String toString() {
        return "DigestAuthentication [username=" + username + ", realm=" + realm + ", method=" + method + ", uri=" + uri + ", nonce=" + nonce + "]";
    }
}
