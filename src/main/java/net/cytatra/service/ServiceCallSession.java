/*
 * Mutable record of the current call for the screen and the call log: its state as text, its log
 * type, the number, the answer and end times, and the audio toggles. Only the duration is derived,
 * from the two times.
 */
package net.cytatra.service;

import net.cytatra.claro.softphone.CallDetail;

/**
 * The call as the screen and the call log see it. The state is one of NO_CALL, CALLING,
 * CALL_INCOMING and RINGING.
 */
public class ServiceCallSession {

    /**
     * A new session reads NO_CALL until setState changes it.
     */
    private String state = "NO_CALL";
    private CallDetail.CALL_TYPE type;
    private String dtsNumber;
    /**
     * Times in milliseconds, since the duration divides their difference by 1000.
     */
    private long startCall;
    private long endCall;
    private boolean speaker;
    private boolean mute;

    public ServiceCallSession() {
    }

    /**
     * startCall is when the call was answered, 0 while it is not.
     */
    public ServiceCallSession(String dtsNumber, long startCall) {
        this.dtsNumber = dtsNumber;
        this.startCall = startCall;
    }

    /**
     * Seconds from the answer to the end, 0 for a call never connected.
     */
    public long getDurationCall() {
        // If either time is unset, the call counts as never connected; this includes a call that
        // has not ended yet.
        if (startCall == 0 || endCall == 0) {
            return 0;
        }
        // Example: answered at 10000 ms and ended at 75500 ms gives 65500 / 1000 = 65 seconds,
        // because integer division drops the half second.
        return (endCall - startCall) / 1000;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public CallDetail.CALL_TYPE getType() {
        return type;
    }

    public void setType(CallDetail.CALL_TYPE type) {
        this.type = type;
    }

    public String getDtsNumber() {
        return dtsNumber;
    }

    public void setEndCall(long endCall) {
        this.endCall = endCall;
    }

    public boolean isSpeaker() {
        return speaker;
    }

    public void setSpeaker(boolean speaker) {
        this.speaker = speaker;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }
}
