/*
 * Login credentials and the autorun flag, all fixed at construction, plus an active flag that only
 * setActive changes.
 */
package net.cytatra.claro.softphone;

/**
 * The saved login. Active once the gateway has registered it.
 */
public class SoftphoneAccount {

    private final String username;
    private final String password;
    private final boolean autorun;
    /**
     * Starts false; this is the only mutable field.
     */
    private boolean active;

    public SoftphoneAccount(String username, String password, boolean autorun) {
        this.username = username;
        this.password = password;
        this.autorun = autorun;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isAutorun() {
        return autorun;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
