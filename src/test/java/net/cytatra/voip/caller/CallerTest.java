package net.cytatra.voip.caller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cytatra.StandIns;
import net.cytatra.sip.CallSession;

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
        assertTrue(standIns.gateway.await("SIP/2.0 403", 5000));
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
        assertTrue(standIns.gateway.await("SIP/2.0 403", 5000));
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
        assertTrue(standIns.gateway.await("ACK", 5000));
        caller.sipClient.inviteHold(session, caller.callRegister, false);
        StandIns.waitFor(() -> standIns.gateway.lastReinviteSdp().contains("a=sendrecv"));
        assertTrue(standIns.gateway.await("ACK", 5000));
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
