/*
 * Caller runs on its own thread: the constructor builds the SIPClient and subscribes to it, and
 * run starts that client, queues the first REGISTER and then drains the queue until stopCaller
 * clears running. SIPClient's received responses and requests and the service's CallEvents all
 * arrive through the recv and sendEvent methods, which only enqueue. So session, answered,
 * registerAuthSent and callRegister are read and written only by the run loop, never concurrently.
 * The outcome of each step reaches the service through the CallListener, from that same thread.
 */
package net.cytatra.voip.caller;

import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cytatra.claro.softphone.MessageMapping;
import net.cytatra.claro.softphone.NetworkSettings;
import net.cytatra.sip.CallRegister;
import net.cytatra.sip.CallSession;
import net.cytatra.sip.DigestChallenge;
import net.cytatra.sip.SIPClient;
import net.cytatra.sip.SIPClientListener;
import net.cytatra.sip.SipRequestMessage;
import net.cytatra.sip.SipResponseMessage;

/**
 * The SIP state machine: registers, places, answers and ends calls through SIPClient and reports
 * to its CallListener. The service's events and the messages SIPClient receives go through one
 * queue, so they are handled one at a time on the Caller's own thread.
 */
public class Caller implements Runnable, SIPClientListener {

    private static final String TAG = "Caller";

    /**
     * Passed to listener.playAudio: START_RING for an incoming INVITE, START_RINGBACK_TONE on 180
     * or 183, START_BUSY_TONE on 486, 600 or 603, and the STOP values when a call is placed,
     * answered, refused or ended.
     */
    public enum CallAudioState {
        START_RING, STOP_RING, START_RINGBACK_TONE, START_BUSY_TONE, STOP_TONE
    }

    final SIPClient sipClient;
    /**
     * Holds the REGISTER challenge and the received and rport values from the 200's Via, and is
     * passed along with every outgoing INVITE and BYE.
     */
    final CallRegister callRegister = new CallRegister();
    private final CallListener listener;
    /**
     * Mixes CallEvent, SipResponseMessage and SipRequestMessage objects; run tells them apart by
     * type. It is unbounded, so offer never refuses an item.
     */
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();
    /**
     * Volatile because stopCaller clears it from another thread while run reads it.
     */
    private volatile boolean running = true;
    /**
     * Set once the REGISTER has answered a challenge; a second challenge is then a refusal.
     */
    private boolean registerAuthSent;
    /**
     * The call in progress, null when there is none.
     */
    private CallSession session;
    /**
     * Set by startCall; chooses CANCEL or BYE on hang-up and makes later INVITE responses count as
     * answers to a re-INVITE.
     */
    private boolean answered;

    /**
     * Nothing is sent here; socket and host errors from building the SIPClient reach whoever
     * constructs the Caller.
     */
    public Caller(CallerSettings cs, NetworkSettings ns, CallListener listener) throws SocketException, UnknownHostException {
        this.listener = listener;
        sipClient = new SIPClient(cs.getSIPGatewayHostname(), cs.getSIPGatewayIP(), cs.getSIPGatewayPort(), cs.getSIPGatewayPrefix(),
                cs.getLocalRTPPort(), cs.getSrcNumber(), cs.getUsername(), cs.getPassword());
        sipClient.addListener(this);
    }

    @Override
    public void run() {
        // The client is started before the first REGISTER is queued, so that REGISTER has a
        // running client to go out on.
        sipClient.start();
        // The first REGISTER goes the same way as the one the service asks for after each call.
        queue.offer(new CallEventRegisterInSleep());
        while (running) {
            try {
                // The 500 ms timeout makes the loop recheck running at least twice a second while
                // idle; a null item just means the wait ran out.
                Object item = queue.poll(500, TimeUnit.MILLISECONDS);
                if (item instanceof SipResponseMessage) {
                    onResponse((SipResponseMessage) item);
                } else if (item instanceof SipRequestMessage) {
                    onRequest((SipRequestMessage) item);
                } else if (item != null) {
                    onEvent((CallEvent) item);
                }
            } catch (IOException e) {
                Log.e(TAG, "SIP SEND FAILED", e);
            } catch (InterruptedException e) {
                // Interruption ends the loop at once; only stopCaller stops the SIPClient.
                return;
            }
        }
    }

    /**
     * Callable from any thread; the loop ends at its next check, up to 500 ms later, and items
     * still queued are dropped.
     */
    public void stopCaller() {
        running = false;
        sipClient.stopClient();
    }

    /**
     * Callable from any thread; events are handled later, in arrival order, mixed with SIP
     * messages.
     */
    public void sendEvent(CallEvent event) {
        queue.offer(event);
    }

    @Override
    public void recvSipResponseMessage(SipResponseMessage response) {
        queue.offer(response);
    }

    @Override
    public void recvSipRequestMessage(SipRequestMessage request) {
        queue.offer(request);
    }

    private void onEvent(CallEvent event) throws IOException {
        if (event instanceof CallEventRegisterInSleep) {
            // Cleared so this new REGISTER round may answer one challenge again.
            registerAuthSent = false;
            sipClient.register();
        } else if (event instanceof CallEventInvite) {
            // An invite while any call exists, incoming or outgoing, is ignored.
            if (session == null) {
                listener.playAudio(CallAudioState.STOP_TONE);
                session = new CallSession(((CallEventInvite) event).getDtsNumber(), CallSession.CallType.OUTGOING);
                answered = false;
                sipClient.invite(session, callRegister);
            }
        } else if (event instanceof CallEventAnswer) {
            // Only an unanswered incoming call can be answered; a repeated answer event finds
            // answered already true and does nothing.
            if (session != null && session.getCallType() == CallSession.CallType.INCOMING && !answered) {
                sipClient.sendResponseOKInvite(session.getInviteRequest());
                listener.playAudio(CallAudioState.STOP_RING);
                startCall();
            }
        } else if (event instanceof CallEventHandUp) {
            // Stopped even when there is no session, so a busy tone left after a failed call can
            // be silenced.
            listener.playAudio(CallAudioState.STOP_TONE);
            if (session == null) {
                return;
            }
            // Outgoing and answered gives BYE, outgoing and unanswered gives CANCEL, incoming and
            // answered gives BYE from the INVITE's dialog, incoming and unanswered gives a
            // temporarily unavailable reply and stops the ring.
            if (session.getCallType() == CallSession.CallType.OUTGOING) {
                if (answered) {
                    sipClient.bye(session, callRegister);
                } else {
                    sipClient.cancel(session);
                }
            } else if (answered) {
                sipClient.byeFromInvite(session);
            } else {
                sipClient.tempUnavailable(session.getInviteRequest());
                listener.playAudio(CallAudioState.STOP_RING);
            }
            // The session is cleared whichever message was sent; a 487 or other late reply then
            // takes onInviteResponse's no-session path.
            endCall();
        }
    }

    private void onResponse(SipResponseMessage response) throws IOException {
        int code = response.getStatusCode();
        String cseq = response.getHeader("CSeq");
        // The method is the CSeq text after its first space, e.g. "2 INVITE" gives "INVITE"; with
        // no CSeq the method is "" and the response is ignored.
        String method = cseq == null ? "" : cseq.substring(cseq.indexOf(' ') + 1).trim();
        if (method.equals("REGISTER")) {
            onRegisterResponse(response, code);
        } else if (method.equals("INVITE")) {
            onInviteResponse(response, code);
        }
    }

    private void onRegisterResponse(SipResponseMessage response, int code) throws IOException {
        // Only the first 401 or 407 of a round is answered; a second one falls through to the code
        // >= 400 branch and reports register(false).
        if ((code == 401 || code == 407) && !registerAuthSent) {
            registerAuthSent = true;
            keepChallenge(callRegister, response);
            if (code == 401) {
                sipClient.registerWWW(callRegister);
            } else {
                sipClient.registerProxy(callRegister.getAlgorithm(), callRegister.getRealm(), callRegister.getNonce(), callRegister.getOpaque());
            }
        } else if (code == 200) {
            // E.g. a Via of "SIP/2.0/UDP a;rport=9" gives rport "9" and received null.
            String via = response.getHeader("Via");
            callRegister.setIpReceived(param(via, "received"));
            callRegister.setRport(param(via, "rport"));
            listener.register(true);
        } else if (code >= 400) {
            listener.register(false);
        }
    }

    private void onInviteResponse(SipResponseMessage response, int code) throws IOException {
        // This branch also takes INVITE replies that arrive while the current call is incoming.
        if (session == null || session.getCallType() != CallSession.CallType.OUTGOING) {
            // A final answer to an INVITE already given up, such as the 487 to a CANCEL.
            if (code >= 300) {
                sipClient.ack(response);
            }
            return;
        }
        if (answered) {
            // The answer to a re-INVITE within the call, such as SIPClient.inviteHold sends.
            if (code >= 200) {
                sipClient.ack(response, session);
            }
        } else if (code == 100) {
            listener.callMessage(code);
        } else if (code == 180 || code == 183) {
            listener.ringing();
            listener.playAudio(CallAudioState.START_RINGBACK_TONE);
            listener.callMessage(code);
        } else if (code == 200) {
            // The remote SDP is stored before startCall so callStart hands the listener a session
            // that already has it.
            session.setRemoteSdp(response.getContent());
            // The To tag, e.g. "<sip:x@h>;tag=ab12" gives "ab12", is set on the client before the
            // ACK is sent.
            sipClient.setToTag(param(response.getHeader("To"), "tag"));
            sipClient.ack(response, session);
            listener.playAudio(CallAudioState.STOP_TONE);
            listener.callMessage(code);
            startCall();
        } else if ((code == 401 || code == 407) && session.getNonce() == null) {
            sipClient.ack(response, session);
            keepChallenge(session, response);
            sipClient.invite(session, callRegister);
        } else if (code >= 300) {
            sipClient.ack(response, session);
            listener.playAudio(CallAudioState.STOP_TONE);
            if (code == 486 || code == 600 || code == 603) {
                listener.playAudio(CallAudioState.START_BUSY_TONE);
            }
            if (MessageMapping.getSystemMessage(code) != null) {
                listener.callMessage(code);
            } else {
                listener.callMessage(response.getReasonPhrase());
            }
            endCall();
        }
    }

    private void onRequest(SipRequestMessage request) throws IOException {
        String method = request.getMethod();
        if (method.equals("INVITE")) {
            // A second INVITE during any call is refused without touching the current session.
            if (session != null) {
                sipClient.tempUnavailable(request);
                return;
            }
            sipClient.trying(request);
            sipClient.ringing(request);
            String from = request.getHeader("From");
            // The caller's number is taken between "sip:" and "@", e.g. From
            // "<sip:3009998877@gw>;tag=1" gives "3009998877".
            session = new CallSession(from.substring(from.indexOf("sip:") + 4, from.indexOf('@')), CallSession.CallType.INCOMING);
            session.setInviteRequest(request);
            session.setRemoteSdp(request.getContent());
            answered = false;
            listener.callIncoming(session.getDtsNumber());
            listener.playAudio(CallAudioState.START_RING);
        } else if (method.equals("CANCEL")) {
            // A CANCEL always gets a 200; it ends the session only while an incoming call is still
            // ringing.
            sipClient.sendResponseOK(request);
            if (session != null && session.getCallType() == CallSession.CallType.INCOMING && !answered) {
                listener.playAudio(CallAudioState.STOP_RING);
                endCall();
            }
        } else if (method.equals("BYE")) {
            // A BYE ends the session whichever side placed the call.
            sipClient.sendResponseOK(request);
            if (session != null) {
                endCall();
            }
        } else if (method.equals("OPTIONS")) {
            sipClient.sendResponseOKOption(request);
        } else if (method.equals("NOTIFY")) {
            sipClient.sendResponseOKNotify(request);
        }
    }

    /**
     * Reached from an answered incoming call and from a 200 to an outgoing INVITE; the start time
     * is wall-clock milliseconds.
     */
    private void startCall() {
        session.setStartCall(System.currentTimeMillis());
        answered = true;
        listener.callStart(session);
    }

    /**
     * answered is left as it was; the next session resets it before use.
     */
    private void endCall() {
        session = null;
        listener.callStop();
    }

    /**
     * Keeps the challenge of a 401 (WWW-Authenticate) or a 407 (Proxy-Authenticate).
     */
    private static void keepChallenge(DigestChallenge target, SipResponseMessage response) {
        // The header is chosen by status code; CallRegister and CallSession both take the
        // challenge through DigestChallenge. With the header missing, all four values are null.
        String challenge = response.getHeader(response.getStatusCode() == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
        target.setChallenge(param(challenge, "realm"), param(challenge, "nonce"), param(challenge, "opaque"), param(challenge, "algorithm"));
    }

    /**
     * The value of name=value or name="value" in a header's parameters, or null.
     */
    static String param(String header, String name) {
        if (header == null) {
            return null;
        }
        // The prepended space lets a parameter at the very start match, and the required space,
        // comma or semicolon before the name keeps "nonce" from matching inside "cnonce"; the
        // value stops at a quote, comma or semicolon. E.g. Digest realm="op", nonce="abc" gives
        // realm "op", while a bare ";rport" with no "=" gives null.
        Matcher m = Pattern.compile("[\\s,;]" + name + "=\"?([^\",;]*)").matcher(" " + header);
        return m.find() ? m.group(1) : null;
    }
}
