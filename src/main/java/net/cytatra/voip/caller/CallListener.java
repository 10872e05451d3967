/*
 * Receives the Caller's reports: registration success or failure, call progress codes or texts,
 * call start and stop, incoming caller numbers, and which ring or tone to play.
 */
package net.cytatra.voip.caller;

import net.cytatra.sip.CallSession;

/**
 * What the Caller reports. The calls come from the Caller's own thread.
 */
public interface CallListener {

    /**
     * True after a 200 to REGISTER; false after any other final error, including a second
     * challenge.
     */
    void register(boolean register);

    /**
     * A SIP status code, shown through MessageMapping.
     */
    void callMessage(int message);

    void callMessage(String message);

    void callStart(CallSession callSession);

    void callStop();

    void callIncoming(String dtsNumber);

    void playAudio(Caller.CallAudioState audioState);

    void ringing();
}
