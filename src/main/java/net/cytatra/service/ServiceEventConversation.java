/*
 * Carries the answered call's session; MainActivity shows it as CALLING with that session's
 * number.
 */
package net.cytatra.service;

/**
 * A call was answered and its audio runs.
 */
public class ServiceEventConversation extends ServiceEvent {

    private final ServiceCallSession callSession;

    public ServiceEventConversation(ServiceCallSession callSession) {
        // The type is null, so the event is identified by its class.
        super(null);
        this.callSession = callSession;
    }

    public ServiceCallSession getCallSession() {
        return callSession;
    }
}
