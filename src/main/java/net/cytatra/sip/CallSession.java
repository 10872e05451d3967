/*
 * State of one SIP call, filled in stages: the number and direction at construction; the far end's
 * RTP address, port and payload types from its SDP; the answer time; and either a digest challenge
 * or the incoming INVITE. Only setRemoteSdp derives anything; the rest are plain fields.
 */
package net.cytatra.sip;

import java.util.ArrayList;

/**
 * One call: the far end's number, the direction, when it was answered, where the far end takes
 * its RTP, the digest challenge of an outgoing call and the INVITE of an incoming one.
 */
public class CallSession extends DigestChallenge {

    public enum CallType {
        OUTGOING, INCOMING
    }

    private final String dtsNumber;
    private final CallType callType;
    /**
     * 0 until setStartCall records the answer.
     */
    private long startCall;
    private String rtpIp;
    private int rtpPort;
    /**
     * Payload types in the order the far end's m= line lists them, which SDP uses as its order of
     * preference.
     */
    private final ArrayList<Integer> codecs = new ArrayList<Integer>();
    private SipRequestMessage inviteRequest;

    public CallSession(String dtsNumber, CallType callType) {
        this.dtsNumber = dtsNumber;
        this.callType = callType;
    }

    /**
     * Takes the connection address ("c=IN IP4 ...") and the audio port and payload types
     * ("m=audio 4000 RTP/AVP 8 0") of the far end's SDP.
     */
    public void setRemoteSdp(String sdp) {
        // Splits on LF with an optional CR, so bodies with CRLF and with bare LF both parse.
        for (String line : sdp.split("\r?\n")) {
            String[] parts = line.trim().split(" ");
            if (line.startsWith("c=") && parts.length > 2) {
                rtpIp = parts[2];
            } else if (line.startsWith("m=audio") && parts.length > 2) {
                // For "m=audio 4000 RTP/AVP 8 0", parts[1] gives port 4000 and the parts from
                // index 3 give payloads 8 and 0; a non-numeric entry throws NumberFormatException.
                rtpPort = Integer.parseInt(parts[1]);
                // Cleared so that a second audio line replaces the payload list instead of adding
                // to it.
                codecs.clear();
                for (int i = 3; i < parts.length; i++) {
                    codecs.add(Integer.valueOf(parts[i]));
                }
            }
        }
    }

    public String getDtsNumber() {
        return dtsNumber;
    }

    public CallType getCallType() {
        return callType;
    }

    public long getStartCall() {
        return startCall;
    }

    public void setStartCall(long startCall) {
        this.startCall = startCall;
    }

    public String getRtpIp() {
        return rtpIp;
    }

    public int getRtpPort() {
        return rtpPort;
    }

    public ArrayList<Integer> getCodecs() {
        return codecs;
    }

    public SipRequestMessage getInviteRequest() {
        return inviteRequest;
    }

    public void setInviteRequest(SipRequestMessage inviteRequest) {
        this.inviteRequest = inviteRequest;
    }
}
