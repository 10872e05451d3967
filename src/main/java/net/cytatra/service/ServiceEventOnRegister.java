/*
 * Outcome of a registration. On FAILED, MainActivity shows getMessage in the status line and keeps
 * the login form visible.
 */
package net.cytatra.service;

/**
 * Whether the registration went through, with a text for the screen.
 */
public class ServiceEventOnRegister extends ServiceEvent {

    public enum REGISTER_STATE {
        OK, FAILED
    }

    private final REGISTER_STATE state;

    public ServiceEventOnRegister(REGISTER_STATE state, String message) {
        // The type stays null, and the text travels in the base class.
        super(null, message);
        this.state = state;
    }

    public REGISTER_STATE getState() {
        return state;
    }
}
