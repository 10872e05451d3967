/*
 * Acts as a SIP user agent over one UDP socket. It builds REGISTER, INVITE, ACK, CANCEL and BYE
 * requests and 100, 180, 200 and 480 responses as text, and sends each one as a datagram to
 * dstAddress at gatewayPort. The run loop receives datagrams, sorts them into responses or
 * requests by a leading "SIP/", parses them and hands them to the registered listeners. The
 * methods share one CSeq counter, one From tag, a cached Via branch, a registration Call-ID, a
 * call Call-ID, the To tag set by ringing, and the request-URI left by the last register or
 * invite. ACK, CANCEL and the plain BYE reuse that URI and Call-ID, so they only fit after an
 * invite. A challenged request is resent by passing the realm and nonce from the previous
 * challenge, and the Digest response is then computed through DigestAuthentication.
 */
package net.cytatra.sip;

import android.util.Log;

import app.global.ConnectionType;
import app.global.GlobalApp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.Random;

import net.cytatra.digest.DigestAuthentication;

/**
 * Calling start runs the receive loop on its own thread while other threads send. Most send
 * methods are synchronized on this client, so they do not interleave their reads and updates of
 * the shared counter, tags and URI.
 */
public class SIPClient extends Thread {

    private final String gatewayHostname;
    private final int gatewayPort;
    private final String gatewayPrefix;
    private final int localRTPPort;
    private final String srcNumber;
    private final String authPassword;
    private final int localPort;
    /**
     * CSeq number shared by all outgoing requests, starting at 1. invite increments it before
     * building, register after building and byeFromInvite before building. ack, cancel and
     * bye(...) read it unchanged, so they carry the number of the most recent increment, which is
     * the INVITE's number if nothing else ran in between.
     */
    private int sequence;
    /**
     * Stays 1 in this class and is only read through getSeqInvite.
     */
    private int seqInvite;
    /**
     * Generated once per client and put in the From of INVITE, ACK, CANCEL and BYE, so every call
     * request from this client carries the same local tag. REGISTER instead draws a fresh tag each
     * time.
     */
    private String fromTag;
    /**
     * Package-visible. It is set by ringing or setToTag and read by sendResponseOKInvite, bye and
     * byeFromInvite.
     */
    String toTag;
    /**
     * Cached Via branch. Only the constructor and ack call getBranch, which refills the field
     * after resetBranch. register, invite, cancel and both bye methods read the field as it
     * currently stands.
     */
    private String branch;
    /**
     * Checked once per pass of the run loop and set by stopClient.
     */
    boolean finish = false;
    private static final String TAG = "SIPCLIENT";
    DatagramSocket socket; //actually, it's a UDP socket.
    /**
     * Resolved once from the constructor's localHostname argument. Every datagram goes to this
     * address at gatewayPort, while gatewayHostname only appears inside header text.
     */
    InetAddress dstAddress;
    /**
     * REGISTER Call-ID. An unchallenged register replaces it with the current time in
     * milliseconds, and a challenged retry reuses it, so the retry belongs to the same
     * registration.
     */
    private String callId;
    /**
     * Call-ID of the current outgoing call. An unchallenged invite creates it, and the challenged
     * invite, ack, cancel and bye(...) reuse it.
     */
    private String callIdInvite;
    /**
     * Request-URI left by the latest register or invite. It is null until one of them has run.
     */
    private String uri;
    /**
     * Put into Via, Contact and SDP lines. Each register overwrites it with the fixed value, so a
     * value from setLocalIpAddress only lasts until the next REGISTER.
     */
    private String localIpAddress;
    private String username = "anonymous";
    /**
     * Called in insertion order on the thread that runs the receive loop.
     */
    LinkedList<SIPClientListener> listeners;
    /**
     * Sixteen symbols, so each random character carries 4 bits and a 20-character tag or branch
     * suffix carries 80 bits.
     */
    char[] hexChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    /**
     * MEDIA_TYPE_PCMA and CLOCK_RATE build the line "rtpmap:8 PCMA/8000" in invite.
     */
    private static int MEDIA_TYPE_PCMA = 8;
    private static int TELEPHONE_EVENT = 101;
    private static int CLOCK_RATE = 8000;
    private static String ENCODING_NAME = "telephone-event";
    private static String FORMAT = "101 0-16";

    /**
     * Opens and binds the socket and resolves the destination, but sends nothing. It throws
     * UnknownHostException when localHostname cannot be resolved and SocketException when the
     * socket cannot be opened. username stays "anonymous" unless the other constructor sets it.
     */
    public SIPClient(String gatewayHostname, String localHostname, int gatewayPort, String gatewayPrefix, int localRTPPort, String srcNumber, String authPassword) throws UnknownHostException, SocketException {
        this.gatewayHostname = gatewayHostname;
        this.gatewayPort = gatewayPort;
        this.gatewayPrefix = gatewayPrefix;
        this.localRTPPort = localRTPPort;
        this.srcNumber = srcNumber;
        this.authPassword = authPassword;
        sequence = 1;
        seqInvite = 1;
        fromTag = getTag();
        // branch is still null here, so getBranch generates the first branch.
        branch = getBranch();

        // The no-argument DatagramSocket binds any free local port, which localPort then records
        // for Via and Contact headers.
        socket = new DatagramSocket();
        localPort = socket.getLocalPort();

        dstAddress = InetAddress.getByName(localHostname);

        // Initial REGISTER Call-ID taken from the clock. The first unchallenged register replaces
        // it.
        callId = "" + System.currentTimeMillis();

        this.localIpAddress = "172.0.0.1";

        this.listeners = new LinkedList<SIPClientListener>();
    }

    /**
     * Delegates first, then replaces the default "anonymous" user name used in Contact, From and
     * BYE headers.
     */
    public SIPClient(String gatewayHostname, String localHostname, int gatewayPort, String gatewayPrefix, int localRTPPort, String srcNumber, String username, String authPassword) throws UnknownHostException, SocketException {
        this(gatewayHostname, localHostname, gatewayPort, gatewayPrefix, localRTPPort, srcNumber, authPassword);
        this.username = username;
    }

    private void incSequence() {
        this.sequence++;
    }

    private int getSequence() {
        return this.sequence;
    }

    public int getSeqInvite() {
        return this.seqInvite;
    }

    /**
     * Returns 20 characters drawn uniformly from hexChars with SecureRandom. Each call yields a
     * new value, because nothing is cached here, unlike getBranch.
     */
    private String getTag() {
        Random generator = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            int index = generator.nextInt(hexChars.length);
            sb.append(hexChars[index]);
        }
        return sb.toString();
    }

    /**
     * Creates the branch lazily as the fixed prefix "z9hG4bK" plus 20 random hex characters, 27
     * characters in all. It returns the same value on every later call until resetBranch clears
     * it.
     */
    private String getBranch() {
        if (this.branch == null) {
            StringBuilder sb = new StringBuilder("z9hG4bK");
            Random generator = new SecureRandom();
            for (int i = 0; i < 20; i++) {
                int index = generator.nextInt(hexChars.length);
                sb.append(hexChars[index]);
            }
            this.branch = sb.toString();
        }
        return this.branch;
    }

    /**
     * Only ack, through getBranch, creates a new branch afterwards. Until then, requests that read
     * the field directly see null.
     */
    public void resetBranch() {
        this.branch = null;
    }

    /**
     * Echoes Via, To, From, Call-ID and CSeq from the request, so the 200 answers that exact
     * transaction. To is copied without adding a tag.
     */
    public void sendResponseOK(SipRequestMessage request) throws IOException {
        SipResponseMessage response = new SipResponseMessage(200, "OK");
        response.addHeader("Via", request.getHeader("Via"));
        response.addHeader("Contact", "<sip:" + username + "@" + localIpAddress + ":" + localPort + ">");
        response.addHeader("To", request.getHeader("To"));
        response.addHeader("From", request.getHeader("From"));
        response.addHeader("Call-id", request.getHeader("Call-ID"));
        response.addHeader("CSeq", request.getHeader("CSeq"));
        SIPClientLog(TAG, response.toString());
        byte[] data = response.toString().getBytes();
        DatagramPacket packet = new DatagramPacket(data, data.length, dstAddress, gatewayPort);
        socket.send(packet);
    }

    /**
     * 200 OK for a capability query. Each call draws a new To tag that is not stored, and the
     * response lists the accepted body types, methods and extensions.
     */
    public void sendResponseOKOption(SipRequestMessage request) throws IOException {
        SipResponseMessage response = new SipResponseMessage(200, "OK");
        response.addHeader("Via", request.getHeader("Via"));
        response.addHeader("Contact", "<sip:" + localIpAddress + ":" + localPort + ">");
        String toTag = getTag();
        response.addHeader("To", request.getHeader("To") + ";tag=" + toTag);
        response.addHeader("From", request.getHeader("From"));
        response.addHeader("Call-ID", request.getHeader("Call-ID"));
        response.addHeader("CSeq", request.getHeader("CSeq"));
        response.addHeader("Accept", "application/sdp, application/sdp");
        response.addHeader("Accept-Language", "en");
        response.addHeader("Allow", "INVITE, ACK, CANCEL, BYE, NOTIFY, REFER, MESSAGE, OPTIONS, INFO, SUBSCRIBE");
        response.addHeader("Supported", "replaces, norefersub, extended-refer, timer, outbound, path, X-cisco-serviceuri");
        response.addHeader("User-Agent", "Softphone");
        response.addHeader("Allow-Events", "presence, kpml, talk");
        byte[] data = response.toString().getBytes();
        DatagramPacket packet = new DatagramPacket(data, data.length, dstAddress, gatewayPort);
        socket.send(packet);
    }

    /**
     * Like the OPTIONS answer but with fewer headers. The fresh To tag is again not kept.
     */
    public void sendResponseOKNotify(SipRequestMessage request) throws IOException {
        SipResponseMessage response = new SipResponseMessage(200, "OK");
        response.addHeader("Via", request.getHeader("Via"));
        response.addHeader("Contact", "<sip:" + localIpAddress + ":" + localPort + ">");
        String toTag = getTag();
        response.addHeader("To", request.getHeader("To") + ";tag=" + toTag);
        response.addHeader("From", request.getHeader("From"));
        response.addHeader("Call-ID", request.getHeader("Call-ID"));
        response.addHeader("CSeq", request.getHeader("CSeq"));
        response.addHeader("User-Agent", "Softphone");
        byte[] data = response.toString().getBytes();
        DatagramPacket packet = new DatagramPacket(data, data.length, dstAddress, gatewayPort);
        socket.send(packet);
    }

    /**
     * Answers an incoming INVITE. If the INVITE's To carries no tag, it gets toTag, the tag of the
     * 180 Ringing, which byeFromInvite later appends to identify this side of the dialog. Any
     * occurrence of "tag" in the To text counts as already tagged.
     */
    public void sendResponseOKInvite(SipRequestMessage request) throws IOException {
        SipResponseMessage response = new SipResponseMessage(200, "OK");
        response.addHeader("Via", request.getHeader("Via"));
        response.addHeader("Contact", "<sip:" + username + "@" + localIpAddress + ":" + localPort + ">");
        if (request.getHeader("To").contains("tag")) {
            response.addHeader("To", request.getHeader("To"));
        } else {
            response.addHeader("To", request.getHeader("To") + ";tag=" + this.toTag);
        }
        response.addHeader("From", request.getHeader("From"));
        response.addHeader("Call-ID", request.getHeader("Call-ID"));
        response.addHeader("CSeq", request.getHeader("CSeq"));
        response.addHeader("Content-type", "application/sdp");
        response.addHeader("User-Agent", "Softphone");

        // Offers audio on localRTPPort with PCMA (8) preferred over PCMU (0). For example,
        // localRTPPort 4000 gives the line "m=audio 4000 RTP/AVP 8 0", with localIpAddress as the
        // connection address.
        String sdpContent = "v=0\r\n"
                + "o=Z 0 0 IN IP4 " + this.localIpAddress + "\r\n"
                + "s=Z\r\n"
                + "c=IN IP4 " + this.localIpAddress + "\r\n"
                + "t=0 0\r\n"
                + "m=audio " + this.localRTPPort + " RTP/AVP 8 0" + "\r\n"
                + "a=rtpmap:0 PCMU/8000\r\n"
                + "a=rtpmap:8 PCMA/8000\r\n"
                + "a=sendrecv\r\n";
        response.setSdpContent(sdpContent);
        SIPClientLog(TAG, response.toString());
        byte[] data = response.toString().getBytes();
        DatagramPacket packet = new DatagramPacket(data, data.length, dstAddress, gatewayPort);
        socket.send(packet);
    }

    /**
     * Copies the request headers unchanged and adds no Contact and no To tag.
     */
    public synchronized void trying(SipRequestMessage request) throws IOException {
        SipResponseMessage response = new SipResponseMessage(100, "Trying");
        response.addHeader("Via", request.getHeader("Via"));
        response.addHeader("To", request.getHeader("To"));
        response.addHeader("From", request.getHeader("From"));
        response.addHeader("Call-ID", request.getHeader("Call-ID"));
        response.addHeader("CSeq", request.getHeader("CSeq"));
        byte[] data = response.toString().getBytes();
        DatagramPacket packet = new DatagramPacket(data, data.length, dstAddress, gatewayPort);
        socket.send(packet);
    }

    /**
     * Keeps its To tag in toTag, for the 200 OK that answers the same INVITE.
     */
    public synchronized void ringing(SipRequestMessage request) throws IOException {
        SipResponseMessage response = new SipResponseMessage(180, "Ringing");
        response.addHeader("Via", request.getHeader("Via"));
        response.addHeader("Contact", "<sip:" + username + "@" + localIpAddress + ":" + localPort + ">");
        // Must run before sendResponseOKInvite for the same INVITE. Calling ringing again replaces
        // the stored tag.
        this.toTag = getTag();
        response.addHeader("To", request.getHeader("To") + ";tag=" + this.toTag);
        response.addHeader("From", request.getHeader("From"));
        response.addHeader("Call-ID", request.getHeader("Call-ID"));
        response.addHeader("CSeq", request.getHeader("CSeq"));
        byte[] data = response.toString().getBytes();
        DatagramPacket packet = new DatagramPacket(data, data.length, dstAddress, gatewayPort);
        socket.send(packet);
    }

    /**
     * Rejects with 480. The To tag it draws is not stored, so it does not affect toTag.
     */
    public synchronized void tempUnavailable(SipRequestMessage request) throws IOException {
        SipResponseMessage response = new SipResponseMessage(480, "Temporarily Unavailable");
        response.addHeader("Via", request.getHeader("Via"));
        String toTag = getTag();
        response.addHeader("To", request.getHeader("To") + ";tag=" + toTag);
        response.addHeader("From", request.getHeader("From"));
        response.addHeader("Call-ID", request.getHeader("Call-ID"));
        response.addHeader("CSeq", request.getHeader("CSeq"));
        byte[] data = response.toString().getBytes();
        DatagramPacket packet = new DatagramPacket(data, data.length, dstAddress, gatewayPort);
        socket.send(packet);
    }

    /**
     * ACK for a final response to the last invite, sent to uri with callIdInvite and the current
     * CSeq number. The Via branch comes from getBranch, so it is new only if resetBranch ran
     * before.
     */
    public synchronized void ack(SipResponseMessage response, CallSession call) throws IOException {
        SipRequestMessage ack = new SipRequestMessage("ACK", uri);
        this.branch = getBranch();
        ack.addHeader("Via", "SIP/2.0/UDP " + this.localIpAddress + ":" + localPort + ";branch=" + this.branch);
        ack.addHeader("Max-forwards", "69");
        ack.addHeader("Call-id", callIdInvite);
        ack.addHeader("Cseq", this.getSequence() + " ACK");
        ack.addHeader("From", "sip:" + username + "@" + this.localIpAddress + ":" + localPort + ";tag=" + fromTag);
        ack.addHeader("To", response.getHeader("To"));

        // Credentials are added only when the call holds both a realm and a nonce from a
        // challenge.
        if (call.getRealm() != null && call.getNonce() != null) {
            
            // The digest is computed for the method name "INVITE" and the current uri, and the
            // header reports the call's algorithm, plus opaque when present.
            DigestAuthentication digestAuth = new DigestAuthentication(srcNumber, call.getRealm(), authPassword, "INVITE", uri, call.getNonce());

            String opaque = "";
            if (call.getOpaque() != null) {
                opaque = ",opaque=\"" + call.getOpaque() + "\"";
            }

            ack.addHeader(
                    "Authorization",
                    "Digest username=" + "\"" + srcNumber + "\","
                    + "realm=\"" + call.getRealm() + "\","
                    + "nonce=\"" + call.getNonce() + "\","
                    + "uri=\"" + uri + "\","
                    + "response=\"" + digestAuth.getDigest() + "\","
                    + "algorithm=" + call.getAlgorithm()
                    + opaque
            );
        }

        // An empty body is set so the ACK carries no SDP.
        ack.setSdpContent("");

        byte[] data = ack.toString().getBytes();
        DatagramPacket packet = new DatagramPacket(data, data.length, dstAddress, gatewayPort);
        socket.send(packet);
    }

    /**
     * ACK without credentials. To is taken from the response so it carries the remote tag.
     */
    public synchronized void ack(SipResponseMessage response) throws IOException {
        SipRequestMessage ack = new SipRequestMessage("ACK", uri);
        this.branch = getBranch();
        ack.addHeader("Via", "SIP/2.0/UDP " + this.localIpAddress + ":" + localPort + ";branch=" + this.branch);
        ack.addHeader("Max-forwards", "69");
        ack.addHeader("To", response.getHeader("To"));
        ack.addHeader("From", "sip:" + username + "@" + this.localIpAddress + ":" + localPort + ";tag=" + fromTag);
        ack.addHeader("Call-id", callIdInvite);
        ack.addHeader("Cseq", this.getSequence() + " ACK");
        ack.setSdpContent("");
        SIPClientLog(TAG, ack.toString());
        byte[] data = ack.toString().getBytes();
        DatagramPacket packet = new DatagramPacket(data, data.length, dstAddress, gatewayPort);
        socket.send(packet);
    }

    /**
     * Uses the cached branch, callIdInvite and the current CSeq number, so it lines up with the
     * INVITE when nothing changed them in between. For example, prefix "0", number "123", host gw
     * and port 5060 give the To "sip:0123@gw:5060;transport=UDP", with no tag.
     */
    public synchronized void cancel(CallSession call) throws IOException {
        SipRequestMessage cancel = new SipRequestMessage("CANCEL", uri);
        cancel.addHeader("Via", "SIP/2.0/UDP " + this.localIpAddress + ":" + localPort + ";branch=" + this.branch);
        cancel.addHeader("Max-forwards", "70");
        cancel.addHeader("To", "sip:" + gatewayPrefix + call.getDtsNumber() + "@" + gatewayHostname + ":" + gatewayPort + ";transport=UDP");
        cancel.addHeader("From", "sip:" + username + "@" + gatewayHostname + ":" + gatewayPort + ";transport=UDP;tag=" + fromTag);
        cancel.addHeader("Call-id", callIdInvite);
        cancel.addHeader("Cseq", this.getSequence() + " CANCEL");

        if (call.getRealm() != null && call.getNonce() != null) {
            // Digest over the method "CANCEL" with the call's realm and nonce.
            DigestAuthentication digestAuth = new DigestAuthentication(srcNumber, call.getRealm(), authPassword, "CANCEL", uri, call.getNonce());

            String opaque = "";
            if (call.getOpaque() != null) {
                opaque = ",opaque=\"" + call.getOpaque() + "\"";
            }

            cancel.addHeader("Authorization", "Digest username=" + "\"" + srcNumber + "\"," + "realm=\"" + call.getRealm() + "\"," + "nonce=\"" + call.getNonce() + "\"," + "uri=\"" + uri + "\"," + "response=\"" + digestAuth.getDigest() + "\"," + "algorithm=" + call.getAlgorithm() + opaque);
        }

        SIPClientLog(TAG, cancel.toString());
        byte[] data = cancel.toString().getBytes();
        DatagramPacket packet = new DatagramPacket(data, data.length, dstAddress, gatewayPort);
        socket.send(packet);
    }

    /**
     * First, unauthenticated REGISTER. A null nonce makes register draw a new Call-ID.
     */
    public synchronized void register() throws IOException {
        register(null, null, null, null, null);
    }

    /**
     * Retry after a proxy challenge, with credentials placed in a Proxy-Authorization header.
     */
    public synchronized void registerProxy(String algorithm, String realm, String nonce, String opaque) throws IOException {
        register(algorithm, realm, nonce, opaque, "Proxy-Authorization");
    }

    /**
     * Retry after a server challenge, with the challenge values taken from the CallRegister.
     */
    public synchronized void registerWWW(CallRegister call) throws IOException {
        register(call.getAlgorithm(), call.getRealm(), call.getNonce(), call.getOpaque(), "Authorization");
    }

    /**
     * Points uri at the registrar, for example "sip:gw:5060;transport=UDP", and resets
     * localIpAddress before building. The CSeq is written first and incremented afterwards, so a
     * first REGISTER goes out with 1 and its challenged retry with 2. The increment happens before
     * send, so the counter advances even when sending throws.
     */
    public synchronized void register(String algorithm, String realm, String nonce, String opaque, String auth) throws IOException {
        uri = "sip:" + gatewayHostname + ":" + gatewayPort + ";transport=UDP";
        this.localIpAddress = "172.0.0.1";
        
        SipRequestMessage register = new SipRequestMessage("REGISTER", uri);
        register.addHeader("Via", "SIP/2.0/UDP " + this.localIpAddress +":"+ localPort + ";branch=" + this.branch);
        register.addHeader("Max-Forwards", "70");
        register.addHeader("Contact", "sip:" + username + "@" + this.localIpAddress + ":" + localPort);
        register.addHeader("To", "sip:" + username + "@" + gatewayHostname + ":" + gatewayPort + ";transport=UDP");
        register.addHeader("From", "sip:" + username + "@" + gatewayHostname + ":" + gatewayPort + ";transport=UDP;tag=" + getTag());
        // A null nonce marks a first attempt and gets a new Call-ID. A challenged retry keeps the
        // previous one.
        if (nonce == null) {
            callId = "" + System.currentTimeMillis();
            register.addHeader("Call-ID", callId);
        } else {
            register.addHeader("Call-ID", callId);
        }
        
        register.addHeader("Cseq", this.getSequence() + " REGISTER");
        register.addHeader("Expires", "3600");
        register.addHeader("Allow", "INVITE, ACK, CANCEL, BYE, NOTIFY, REFER, MESSAGE, OPTIONS, INFO, SUBSCRIBE");
        register.addHeader("Supported", "replaces, norefersub, extended-refer, timer, X-cisco-serviceuri");

        // Both realm and nonce are required. register() passes nulls for all of them, so the null
        // header name auth is never used. A missing algorithm defaults to "MD5".
        if (realm != null && nonce != null) {
            if (algorithm == null) {
                algorithm = "MD5";
            }
            String opaqueC = "";
            if (opaque != null) {
                opaqueC = ",opaque=" + "\"" + opaque + "\"";
            }

            DigestAuthentication digestAuth = new DigestAuthentication(srcNumber, realm, authPassword, "REGISTER", uri, nonce);
            // Logged only in development mode, like every SIPClientLog call.
            SIPClientLog(TAG, "IMPORTANTE DEBUG: " + digestAuth.toString());

            register.addHeader(
                    auth,
                    "Digest username=" + "\"" + srcNumber + "\","
                    + "realm=\"" + realm + "\","
                    + "nonce=\"" + nonce + "\","
                    + "uri=\"" + uri + "\","
                    + "response=\"" + digestAuth.getDigest() + "\","
                    + "algorithm=" + algorithm
                    + opaqueC
            );
        }

        SIPClientLog(TAG, register.toString());

        byte[] data = register.toString().getBytes();
        DatagramPacket packet = new DatagramPacket(data, data.length, this.dstAddress, gatewayPort);

        this.incSequence();
        socket.send(packet);
    }

    /**
     * Takes the number and challenge values from the session, and the Via and Contact host and
     * port from the registration's received address and rport.
     */
    public synchronized void bye(CallSession session, CallRegister call) throws IOException {
        bye(session.getDtsNumber(), session.getAlgorithm(), session.getRealm(), session.getNonce(), call.getIpReceived(), call.getRport());
    }

    /**
     * Uses the last uri, the cached branch and the current CSeq without incrementing it. Via and
     * Contact carry ipReceived and rport rather than localIpAddress. The digest covers the method
     * "BYE" and carries no opaque.
     */
    public synchronized void bye(String dst, String algorithm, String realm, String nonce, String ipReceived, String rport) throws IOException {
        SipRequestMessage bye = new SipRequestMessage("BYE", uri);
        bye.addHeader("Via", "SIP/2.0/UDP " + ipReceived + ":" + rport + ";branch=" + branch);
        bye.addHeader("Max-Forwards", "70");
        bye.addHeader("Contact", "sip:" + username + "@" + ipReceived + ":" + rport);
        bye.addHeader("To", "sip:" + gatewayPrefix + dst + "@" + gatewayHostname + ":" + gatewayPort + ";transport=UDP" + ";tag=" + this.toTag);
        bye.addHeader("From", "sip:" + username + "@" + gatewayHostname + ":" + gatewayPort + ";transport=UDP;tag=" + fromTag);
        bye.addHeader("Call-ID", callIdInvite);
        bye.addHeader("Cseq", this.getSequence() + " BYE");

        // Credentials only for a call whose INVITE was challenged, as in invite
        if (realm != null && nonce != null) {
            DigestAuthentication digestAuth = new DigestAuthentication(srcNumber, realm, authPassword, "BYE", uri, nonce);

            bye.addHeader(
                    "Authorization",
                    "Digest username=" + "\"" + srcNumber + "\",realm=\"" + realm + "\",nonce=\"" + nonce + "\",uri=\"" + uri + "\",response=\"" + digestAuth.getDigest() + "\",algorithm=" + algorithm
            );
        }

        SIPClientLog(TAG, bye.toString());
        byte[] data = bye.toString().getBytes();
        DatagramPacket packet = new DatagramPacket(data, data.length, dstAddress, gatewayPort);
        socket.send(packet);
    }

    /**
     * Ends a call the other side started by reversing the stored INVITE: its From becomes To, and
     * its To with this side's tag becomes From. The Call-ID comes from that INVITE, but the CSeq
     * comes from this client's own counter after incrementing it. For example, number "555" on
     * gw:5060 gives the request-URI "sip:555@gw:5060;user=phone;transport=udp".
     */
    public synchronized void byeFromInvite(CallSession session) throws IOException {
        SipRequestMessage request = session.getInviteRequest();

        this.incSequence();

        String byeUri = "sip:" + session.getDtsNumber() + "@" + gatewayHostname + ":" + gatewayPort + ";user=phone;transport=udp";

        SipRequestMessage bye = new SipRequestMessage("BYE", byeUri);
        bye.addHeader("Via", "SIP/2.0/UDP " + this.localIpAddress + ":" + localPort + ";branch=" + branch);
        bye.addHeader("Max-Forwards", "70");
        bye.addHeader("Contact", "<sip:" + username + "@" + localIpAddress + ":" + localPort + ">");
        bye.addHeader("To", request.getHeader("From"));
        // Uses the same tag test as sendResponseOKInvite, so From carries the tag that the 200 OK
        // sent.
        if (request.getHeader("To").contains("tag")) {
            bye.addHeader("From", request.getHeader("To"));
        } else {
            bye.addHeader("From", request.getHeader("To") + ";tag=" + this.toTag);
        }
        bye.addHeader("Call-ID", request.getHeader("Call-ID"));
        bye.addHeader("CSeq", this.getSequence() + " BYE");
        bye.addHeader("User-Agent", "Softphone");
        bye.addHeader("Reason", "SIP;description=\"User Hung Up\"");
        SIPClientLog(TAG, bye.toString());

        byte[] data = bye.toString().getBytes();
        DatagramPacket packet = new DatagramPacket(data, data.length, dstAddress, gatewayPort);
        socket.send(packet);
    }

    public void inviteHold(CallSession session, CallRegister call, boolean hold) throws IOException {
        if (call.getIpReceived() == null) {
            call.setIpReceived(this.localIpAddress);
        }
        if (call.getRport() == null) {
            call.setRport(String.valueOf(this.localPort));
        }
        if (session.getAlgorithm() == null) {
            session.setAlgorithm("MD5");
        }

        SDPContent sdp = new SDPContent();
        sdp.addParameter("v", "0");
        sdp.addParameter("o", "C 0 0 IN IP4 " + call.getIpReceived());
        sdp.addParameter("s", "C");
        if (hold) {
            sdp.addParameter("c", "IN IP4 0.0.0.0");
        } else {
            sdp.addParameter("c", "IN IP4 " + call.getIpReceived());
        }
        sdp.addParameter("t", "0 0");
        sdp.addParameter("m", "audio " + this.localRTPPort + " RTP/AVP 8 101");
        sdp.addParameter("a", "fmtp:101 0-15");
        sdp.addParameter("a", "rtpmap:101 telephone-event/8000");
        if (hold) {
            sdp.addParameter("a", "sendonly");
        } else {
            sdp.addParameter("a", "sendrecv");
        }
        // With the session's realm and nonce set, invite keeps callIdInvite. Without them, it
        // starts a new Call-ID.
        invite(session.getDtsNumber(), session.getAlgorithm(), session.getRealm(), session.getNonce(), call.getIpReceived(), call.getRport(), session.getOpaque(), sdp);
    }

    /**
     * Fills defaults the same way as inviteHold, then offers a first call with PCMA and PCMU in
     * sendrecv mode.
     */
    public void invite(CallSession session, CallRegister call) throws IOException {
        if (call.getIpReceived() == null) {
            call.setIpReceived(this.localIpAddress);
        }
        if (call.getRport() == null) {
            call.setRport(String.valueOf(this.localPort));
        }
        if (session.getAlgorithm() == null) {
            session.setAlgorithm("MD5");
        }

        SDPContent sdp = new SDPContent();
        sdp.addParameter("v", "0");
        sdp.addParameter("o", "C 0 0 IN IP4 " + call.getIpReceived());
        sdp.addParameter("s", "C");
        sdp.addParameter("c", "IN IP4 " + call.getIpReceived());
        sdp.addParameter("t", "0 0");
        sdp.addParameter("m", "audio " + this.localRTPPort + " RTP/AVP 8 0");
        sdp.addParameter("a", "rtpmap:" + MEDIA_TYPE_PCMA + " PCMA/" + CLOCK_RATE);
        sdp.addParameter("a", "rtpmap:0 PCMU/" + CLOCK_RATE);
        sdp.addParameter("a", "sendrecv");
        invite(session.getDtsNumber(), session.getAlgorithm(), session.getRealm(), session.getNonce(), call.getIpReceived(), call.getRport(), session.getOpaque(), sdp);
    }

    /**
     * Increments the CSeq first, so the INVITE gets a new number that ack, cancel and bye later
     * reuse. The uri becomes, for example, "sip:9100@gw:5060" for prefix "9", number "100", host
     * gw and port 5060.
     */
    public synchronized void invite(String dst, String algorithm, String realm, String nonce, String ipReceived, String rport, String opaque, SDPContent sdp) throws IOException {

        incSequence();
        
        uri = "sip:" + gatewayPrefix + dst + "@" + gatewayHostname + ":" + gatewayPort;
        
        SipRequestMessage invite = new SipRequestMessage("INVITE", uri);
        invite.addHeader("Via", "SIP/2.0/UDP " + this.localIpAddress + ":" + localPort + ";branch=" + this.branch);
        invite.addHeader("Max-forwards", "70");
        invite.addHeader("Contact", "sip:" + username + "@" + ipReceived + ":" + rport);
        // Both branches write the same To and From. They differ only in whether callIdInvite is
        // reused or replaced with the current time in milliseconds.
        if (realm != null && nonce != null) {
            invite.addHeader("To", "sip:" + gatewayPrefix + dst + "@" + gatewayHostname + ":" + gatewayPort);
            invite.addHeader("From", "sip:" + username + "@" + gatewayHostname + ":" + gatewayPort + ";tag=" + fromTag);
            invite.addHeader("Call-id", callIdInvite);
        } else {
            invite.addHeader("To", "sip:" + gatewayPrefix + dst + "@" + gatewayHostname + ":" + gatewayPort);
            invite.addHeader("From", "sip:" + username + "@" + gatewayHostname + ":" + gatewayPort + ";tag=" + fromTag);
            callIdInvite = "" + System.currentTimeMillis();
            invite.addHeader("Call-id", callIdInvite);
        }
        invite.addHeader("Cseq", this.getSequence() + " INVITE");
        invite.addHeader("Allow", "INVITE, ACK, CANCEL, BYE, NOTIFY, REFER, MESSAGE, OPTIONS, INFO, SUBSCRIBE");
        invite.addHeader("Supported", "replaces, norefersub, extended-refer, timer, X-cisco-serviceuri");
        invite.addHeader("Content-type", "application/sdp");

        if (realm != null && nonce != null) {
            // Digest over the method "INVITE" and the new uri, with opaque appended when present.
            DigestAuthentication digestAuth = new DigestAuthentication(srcNumber, realm, authPassword, "INVITE", uri, nonce);

            String opaqueC = "";
            if (opaque != null) {
                opaqueC = ",opaque=\"" + opaque + "\"";
            }

            invite.addHeader(
                    "Authorization",
                    "Digest username=" + "\"" + srcNumber + "\","
                    + "realm=\"" + realm + "\","
                    + "nonce=\"" + nonce + "\","
                    + "uri=\"" + uri + "\","
                    + "response=\"" + digestAuth.getDigest() + "\","
                    + "algorithm=" + algorithm
                    + opaqueC
            );
        }

        invite.setSdpContent(sdp.toString());

        // Prints to standard output in every mode, unlike SIPClientLog.
        System.out.print(invite.toString());
        byte[] data = invite.toString().getBytes();
        DatagramPacket packet = new DatagramPacket(data, data.length, this.dstAddress, gatewayPort);

        socket.send(packet);
    }

    /**
     * Receives one datagram at a time into a fresh 2048-byte buffer, and DatagramSocket discards
     * any bytes beyond that. A status line starting "SIP/" marks a response; anything else is
     * parsed as a request. Listeners run on this thread, so a slow listener delays the next
     * receive.
     */
    @Override
    public void run() {
        while (!finish) {
            byte[] buf = new byte[2048];
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] data = new byte[p.getLength()];

                // Copies exactly the received bytes from the packet's offset, so the parsers never
                // see the unused tail of the buffer.
                System.arraycopy(p.getData(), p.getOffset(), data, 0, p.getLength());

                // Decodes with the platform default charset only to test the prefix. The parsers
                // get the raw bytes.
                String str = new String(data);
                if (str.startsWith("SIP/")) {
                    SipResponseMessage response = new SipResponseMessage(data);
                    SIPClientLog(TAG, "[SIPClient] RESPONSE - " + response);
                    notifyListeners(response);
                } else {
                    SipRequestMessage request = new SipRequestMessage(data);
                    SIPClientLog(TAG, "[SIPClient] REQUEST - " + request);
                    notifyListeners(request);
                }

            } catch (IOException e) {
                // Receive errors are skipped. After stopClient, finish is already true, so the
                // loop ends once the closed socket throws.
                continue;
            }
        }
    }

    /**
     * Ends the receive loop: closing the socket wakes the blocked receive.
     */
    public void stopClient() {
        // The flag is set before closing, so when the blocked receive throws, the next loop check
        // exits.
        finish = true;
        socket.close();
    }

    public void addListener(SIPClientListener l) {
        this.listeners.add(l);
    }

    /**
     * Returns the tag from the last ringing or setToTag, or null if neither has run.
     */
    public String getToTag() {
        return toTag;
    }

    /**
     * Lets a caller supply the tag that sendResponseOKInvite, bye and byeFromInvite will use.
     */
    public void setToTag(String toTag) {
        this.toTag = toTag;
    }

    /**
     * Delivers each parsed response to every listener in insertion order.
     */
    private void notifyListeners(SipResponseMessage response) {
        for (SIPClientListener l : listeners) {
            l.recvSipResponseMessage(response);
        }
    }

    /**
     * Delivers each parsed request to every listener in insertion order.
     */
    private void notifyListeners(SipRequestMessage request) {
        for (SIPClientListener l : listeners) {
            l.recvSipRequestMessage(request);
        }
    }

    /**
     * Writes to the Android debug log only when GlobalApp.CONNECTION_TYPE is DEVELOPMENT. The
     * leading newline starts the message on its own line.
     */
    private void SIPClientLog(String tag, String message) {
        if (GlobalApp.CONNECTION_TYPE == ConnectionType.DEVELOPMENT) {
            Log.d(tag, "\n" + message);
        }
    }

    /**
     * Affects Via, Contact and SDP from now on, but the next register resets it to the fixed
     * value.
     */
    public void setLocalIpAddress(String localIpAddress) {
        this.localIpAddress = localIpAddress;
    }

}
