/*
 * Carries the number to call; Caller.onEvent reads it through getDtsNumber to open an outgoing
 * CallSession.
 */
package net.cytatra.voip.caller;

/**
 * Call a number.
 */
public class CallEventInvite implements CallEvent {

    private final String dtsNumber;

    public CallEventInvite(String dtsNumber, String displayName, int expires) {
        this.dtsNumber = dtsNumber;
    }

    public String getDtsNumber() {
        return dtsNumber;
    }
}
