/*
 * Turns the stored preference keys into a SoftphoneAccount. It is the read side of what
 * MainActivity.onLogin writes.
 */
package net.cytatra.claro.softphone;

import android.content.SharedPreferences;

/**
 * Reads the account that the screen saves in the default SharedPreferences.
 */
public class SoftphoneAccountFactory {

    /**
     * Null when no username or password is saved. Autorun is on unless set off.
     */
    public static SoftphoneAccount getAccount(SharedPreferences settings) {
        String username = settings.getString("accountUsername", null);
        String password = settings.getString("accountPassword", null);
        // An empty string counts as saved text and passes; only a missing key gives null.
        if (username == null || password == null) {
            return null;
        }
        // onLogin never writes accountAutorun, so an account saved there gets true.
        return new SoftphoneAccount(username, password, settings.getBoolean("accountAutorun", true));
    }
}
