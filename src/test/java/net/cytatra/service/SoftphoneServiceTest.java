package net.cytatra.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.CallLog;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import app.global.GlobalApp;
import net.cytatra.StandIns;
import net.cytatra.claro.softphone.MainActivity;
import net.cytatra.claro.softphone.NetworkSettings;
import net.cytatra.softphone.R;

/**
 * SoftphoneService as the app starts it, against both stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftphoneServiceTest implements OperationListener {

    private final List<ServiceEvent> events = Collections.synchronizedList(new ArrayList<ServiceEvent>());
    private final Application app = RuntimeEnvironment.getApplication();
    private StandIns standIns;
    private SoftphoneService service;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.stopService();
        }
        standIns.close();
    }

    @Override
    public void broadcastEvent(ServiceEvent event) {
        events.add(event);
    }

    private boolean saw(Class<?> kind, String text) {
        synchronized (events) {
            for (ServiceEvent event : events) {
                String shown = event instanceof ServiceEventMessage && ((ServiceEventMessage) event).getSystemMessage() != null
                        ? ((ServiceEventMessage) event).getSystemMessage().getText()
                        : event instanceof ServiceEventOnRegister ? ((ServiceEventOnRegister) event).getState().name() : event.getMessage();
                if (kind.isInstance(event) && (text == null || text.equals(shown))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean sawType(ServiceEvent.TYPE_EVENT type) {
        synchronized (events) {
            for (ServiceEvent event : events) {
                if (event.getType() == type) {
                    return true;
                }
            }
        }
        return false;
    }

    private int registers() {
        int count = 0;
        for (String line : standIns.gateway.received()) {
            count += line.startsWith("REGISTER") ? 1 : 0;
        }
        return count;
    }

    private void start(String password) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("accountUsername", StandIns.USER).putString("accountPassword", password).commit();
        service = Robolectric.setupService(SoftphoneService.class);
        service.addListener(this);
        service.onStartCommand(null, 0, 1);
    }

    private void registered() throws Exception {
        start(StandIns.PASSWORD);
        StandIns.waitFor(() -> saw(ServiceEventOnRegister.class, "OK"));
    }

    /** The last call log entry: number, duration, type. */
    private String[] lastCall() {
        Cursor cursor = StandIns.callLog();
        assertTrue(cursor.moveToLast());
        String[] call = {cursor.getString(0), cursor.getString(1), cursor.getString(2)};
        cursor.close();
        return call;
    }

    @Test
    public void savedAccountRegisters() throws Exception {
        registered();
        assertTrue(saw(ServiceEventMessage.class, "REGISTRADO"));
        assertTrue(standIns.gateway.received().get(1).startsWith("REGISTER"));
    }

    @Test
    public void wrongPasswordFailsAndWipesTheLogin() throws Exception {
        start("mala");
        StandIns.waitFor(() -> saw(ServiceEventOnRegister.class, "FAILED"));
        assertTrue(saw(ServiceEventMessage.class, "NO REGISTRADO, REVISA TU USUARIO Y CONTRASEÑA"));
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("accountUsername", null));
    }

    @Test
    public void noNetworkGivesTheConnectionError() throws Exception {
        // ping without a host fails, as it does without a network
        GlobalApp.PING_HOST = "";
        start(StandIns.PASSWORD);
        StandIns.waitFor(() -> saw(ServiceEventMessage.class, app.getString(R.string.msgConnectionError).toUpperCase()));
        assertTrue(saw(ServiceEventOnRegister.class, "FAILED"));
    }

    @Test
    public void outgoingCallWithAudioTonesAndLog() throws Exception {
        registered();
        service.call("+573001234567");
        StandIns.waitFor(() -> saw(ServiceEventConversation.class, null));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        StandIns.waitFor(() -> standIns.gateway.rtpCount() > 0);
        int before = standIns.gateway.rtpCount();
        service.sendTone("DTMF_5");
        StandIns.waitFor(() -> standIns.gateway.rtpCount() >= before + 8);
        Thread.sleep(1100);
        service.hangUp();
        assertTrue(standIns.gateway.await("BYE", 5000));
        StandIns.waitFor(() -> sawType(ServiceEvent.TYPE_EVENT.CALL_END));
        String[] call = lastCall();
        assertEquals("+573001234567", call[0]);
        assertTrue(Integer.parseInt(call[1]) >= 1);
        assertEquals(String.valueOf(CallLog.Calls.OUTGOING_TYPE), call[2]);
        int registers = registers();
        StandIns.waitFor(() -> registers() > registers);

        // a call that never connects keeps no time of the call before it
        events.clear();
        service.call("+573000000000");
        StandIns.waitFor(() -> sawType(ServiceEvent.TYPE_EVENT.CALL_END));
        assertArrayEquals(new String[]{"+573000000000", "0", String.valueOf(CallLog.Calls.REJECTED_TYPE)}, lastCall());
    }

    @Test
    public void hangUpBeforeTheAnswerCancelsAndIsLoggedRejected() throws Exception {
        registered();
        standIns.gateway.setAnswerDelay(60000);
        service.call("+573001234567");
        StandIns.waitFor(() -> sawType(ServiceEvent.TYPE_EVENT.CALL_RINGING));
        service.hangUp();
        assertTrue(standIns.gateway.await("CANCEL", 5000));
        assertTrue(standIns.gateway.await("ACK", 5000));
        StandIns.waitFor(() -> sawType(ServiceEvent.TYPE_EVENT.CALL_END));
        assertEquals(String.valueOf(CallLog.Calls.REJECTED_TYPE), lastCall()[2]);
    }

    @Test
    public void incomingCallAnsweredAndEndedByTheGateway() throws Exception {
        registered();
        standIns.gateway.ring("3009998877");
        StandIns.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        service.answerCall();
        StandIns.waitFor(() -> saw(ServiceEventConversation.class, null));
        assertTrue(standIns.gateway.await("SIP/2.0 200 OK | INVITE", 5000));
        standIns.gateway.bye();
        StandIns.waitFor(() -> sawType(ServiceEvent.TYPE_EVENT.CALL_END));
        assertEquals(String.valueOf(CallLog.Calls.INCOMING_TYPE), lastCall()[2]);
    }

    @Test
    public void cancelledIncomingCallIsMissed() throws Exception {
        registered();
        standIns.gateway.ring("3009998877");
        StandIns.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        standIns.gateway.cancel();
        StandIns.waitFor(() -> sawType(ServiceEvent.TYPE_EVENT.CALL_END));
        assertEquals(String.valueOf(CallLog.Calls.MISSED_TYPE), lastCall()[2]);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(123));
    }

    @Test
    public void newLocalAddressRestartsTheCaller() throws Exception {
        registered();
        events.clear();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("10.0.0.7"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        StandIns.waitFor(() -> saw(ServiceEventOnRegister.class, "OK"));

        // one watcher, however often the caller is built
        service.runListenerNetwork();
        assertEquals(1, networkWatchers());

        // Wi-Fi on but not connected: the address of another interface, or none
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
        NetworkSettings settings = service.getNewNetworkSettings();
        assertTrue(settings == null || !settings.getLocalIpAddress().isAnyLocalAddress());
    }

    /** The threads running the network watcher of runListenerNetwork. */
    private static long networkWatchers() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame -> {
            try {
                Method enclosing = frame.getClassName().startsWith(SoftphoneService.class.getName() + "$")
                        ? Class.forName(frame.getClassName(), false, SoftphoneService.class.getClassLoader()).getEnclosingMethod() : null;
                return enclosing != null && enclosing.getName().equals("runListenerNetwork");
            } catch (ClassNotFoundException e) {
                return false;
            }
        })).count();
    }
}
