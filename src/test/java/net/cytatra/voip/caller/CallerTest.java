package net.cytatra.voip.caller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cytatra.StandIns;
import net.cytatra.sip.CallRegister;
import net.cytatra.sip.CallSession;
import net.cytatra.sip.SIPClient;
import net.cytatra.sip.SipRequestMessage;
import net.cytatra.sip.SipResponseMessage;

/**
 * The Caller against the stand-in gateway, for the branches the service's tests don't take.
 */
@RunWith(RobolectricTestRunner.class)
public class CallerTest implements CallListener {

    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    private volatile CallSession session;
    private StandIns standIns;
    private Caller caller;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns();
    }

    @After
    public void tearDown() {
        if (caller != null) {
            caller.stopCaller();
        }
        standIns.close();
    }

    private void start(String password) throws Exception {
        CallerSettings cs = new CallerSettings("sip.operador.test", "127.0.0.1", 5060, "", 26000, StandIns.USER, StandIns.USER, password);
        caller = new Caller(cs, null, this);
        new Thread(caller).start();
    }

    private void registered() throws Exception {
        start(StandIns.PASSWORD);
        StandIns.waitFor(() -> reports.contains("register true"));
    }

    private void answeredCall() throws Exception {
        registered();
        caller.sendEvent(new CallEventInvite("+573001234567", "", 3600));
        StandIns.waitFor(() -> reports.contains("start"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        start("mala");
        StandIns.waitFor(() -> reports.contains("register false"));
    }

    @Test
    public void unknownNumberReports404() throws Exception {
        registered();
        caller.sendEvent(new CallEventInvite("+573000000000", "", 3600));
        StandIns.waitFor(() -> reports.contains("stop"));
        assertTrue(reports.contains("message 404"));
    }

    @Test
    public void incomingCallRejectedWhileRinging() throws Exception {
        registered();
        standIns.gateway.ring("3009998877");
        StandIns.waitFor(() -> reports.contains("incoming 3009998877") && reports.contains("START_RING"));
        caller.sendEvent(new CallEventHandUp());
        assertTrue(standIns.gateway.await("SIP/2.0 480", 5000));
        StandIns.waitFor(() -> reports.contains("STOP_RING") && reports.contains("stop"));
    }

    @Test
    public void incomingCallCancelledByTheGateway() throws Exception {
        registered();
        standIns.gateway.ring("3009998877");
        StandIns.waitFor(() -> reports.contains("incoming 3009998877"));
        standIns.gateway.cancel();
        assertTrue(standIns.gateway.await("SIP/2.0 200 OK | CANCEL", 5000));
        StandIns.waitFor(() -> reports.contains("STOP_RING") && reports.contains("stop"));
    }

    @Test
    public void inviteDuringACallIsRefused() throws Exception {
        answeredCall();
        standIns.gateway.ring("3009998877");
        assertTrue(standIns.gateway.await("SIP/2.0 480", 5000));
        assertFalse(reports.contains("incoming 3009998877"));
    }

    @Test
    public void optionsAndNotifyAreAnswered() throws Exception {
        registered();
        standIns.gateway.options();
        standIns.gateway.notifyClient();
        assertTrue(standIns.gateway.await("SIP/2.0 200 OK | OPTIONS", 5000));
        assertTrue(standIns.gateway.await("SIP/2.0 200 OK | NOTIFY", 5000));
    }

    @Test
    public void holdAndResumeThroughInviteHold() throws Exception {
        answeredCall();
        caller.sipClient.inviteHold(session, caller.callRegister, true);
        StandIns.waitFor(() -> String.valueOf(standIns.gateway.lastReinviteSdp()).contains("a=sendonly"));
        assertTrue(standIns.gateway.lastReinviteSdp().contains("c=IN IP4 0.0.0.0"));
        assertTrue(standIns.gateway.lastReinviteSdp().contains("m=audio 26000 "));
        assertTrue(standIns.gateway.await("ACK", 5000));
        caller.sipClient.inviteHold(session, caller.callRegister, false);
        StandIns.waitFor(() -> standIns.gateway.lastReinviteSdp().contains("a=sendrecv"));
        assertTrue(standIns.gateway.await("ACK", 5000));
    }

    /** What the client sends to a peer that challenges nothing. */
    @Test
    public void unchallengedDialogsKeepOneTagAndSendNoCredentials() throws Exception {
        DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        peer.setSoTimeout(5000);
        SIPClient client = new SIPClient("sip.operador.test", "127.0.0.1", peer.getLocalPort(), "", 26000, StandIns.USER, StandIns.USER, StandIns.PASSWORD);
        SipRequestMessage invite = new SipRequestMessage("INVITE", "sip:" + StandIns.USER + "@127.0.0.1");
        invite.addHeader("Via", "SIP/2.0/UDP 127.0.0.1:" + peer.getLocalPort() + ";branch=z9hG4bK1");
        invite.addHeader("From", "<sip:3009998877@sip.operador.test>;tag=1");
        invite.addHeader("To", "<sip:" + StandIns.USER + "@sip.operador.test>");
        invite.addHeader("Call-ID", "1@127.0.0.1");
        invite.addHeader("CSeq", "1 INVITE");
        client.ringing(invite);
        client.sendResponseOKInvite(invite);
        assertEquals(new SipResponseMessage(receive(peer)).getHeader("To"), new SipResponseMessage(receive(peer)).getHeader("To"));

        CallSession outgoing = new CallSession("+573001234567", CallSession.CallType.OUTGOING);
        CallRegister register = new CallRegister();
        client.invite(outgoing, register);
        receive(peer);
        client.bye(outgoing, register);
        assertNull(new SipRequestMessage(receive(peer)).getHeader("Authorization"));
        client.stopClient();
        peer.close();
    }

    private static byte[] receive(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        socket.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    @Override
    public void register(boolean register) {
        reports.add("register " + register);
    }

    @Override
    public void callMessage(int message) {
        reports.add("message " + message);
    }

    @Override
    public void callMessage(String message) {
        reports.add("message " + message);
    }

    @Override
    public void callStart(CallSession callSession) {
        session = callSession;
        reports.add("start");
    }

    @Override
    public void callStop() {
        reports.add("stop");
    }

    @Override
    public void callIncoming(String dtsNumber) {
        reports.add("incoming " + dtsNumber);
    }

    @Override
    public void playAudio(Caller.CallAudioState audioState) {
        reports.add(audioState.name());
    }

    @Override
    public void ringing() {
        reports.add("ringing");
    }
}
