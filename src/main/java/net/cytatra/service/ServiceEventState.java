/*
 * Pairs a call session with an enum state. MainActivity indexes its callStates texts by the
 * state's ordinal, so the order of the enum matters.
 */
package net.cytatra.service;

/**
 * The state of the call, as the service tells it to a screen that connects or resumes.
 */
public class ServiceEventState extends ServiceEvent {

    public enum SERVICE_STATE {
        /**
         * Reordering or inserting values changes which text each state shows.
         */
        NO_CALL, CALLING, CALL_INCOMING, RINGING
    }

    private final ServiceCallSession callSession;
    private final SERVICE_STATE state;

    public ServiceEventState(ServiceCallSession callSession, SERVICE_STATE state) {
        super(null);
        this.callSession = callSession;
        this.state = state;
    }

    public ServiceCallSession getCallSession() {
        return callSession;
    }

    public SERVICE_STATE getState() {
        return state;
    }
}
