/*
 * Keeps a SIP client registered from an Android service and relays call events between that client
 * and a bound activity. onStartCommand starts a background loop that every 5 s reads the stored
 * account, checks the network and, for autorun accounts, calls activeCaller. activeCaller fetches
 * SIP credentials over HTTPS, picks an even RTP port, runs a Caller on its own thread and starts a
 * watcher that rebuilds the Caller when the local address or interface type changes. The Caller
 * reports back through the CallListener methods, which update the shared ServiceCallSession state
 * string and broadcast events to the one OperationListener; the activity's requests become events
 * sent to the Caller. During a call the service holds a foreground notification, in-call audio
 * mode, a proximity wake lock and a headset receiver, and on hang-up it writes a call log entry.
 */
package net.cytatra.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.Formatter;
import android.util.Log;

import app.global.ConnectionType;
import app.global.GlobalApp;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Random;

import net.cytatra.claro.softphone.CallDetail;
import net.cytatra.claro.softphone.CallMediaManager;
import net.cytatra.claro.softphone.MainActivity;
import net.cytatra.claro.softphone.NetworkSettings;
import net.cytatra.claro.softphone.SoftphoneAccount;
import net.cytatra.claro.softphone.SoftphoneAccountFactory;
import net.cytatra.clarosip.ClaroSIPHttps;
import net.cytatra.clarosip.ResponseClaroSIP;
import net.cytatra.sip.CallSession;
import net.cytatra.softphone.R;
import net.cytatra.voip.caller.CallEventAnswer;
import net.cytatra.voip.caller.CallEventHandUp;
import net.cytatra.voip.caller.CallEventInvite;
import net.cytatra.voip.caller.CallEventRegisterInSleep;
import net.cytatra.voip.caller.CallListener;
import net.cytatra.voip.caller.Caller;
import net.cytatra.voip.caller.CallerSettings;

/**
 * The Caller thread calls back into this class through CallListener, and a bound activity drives
 * it through SoftphoneServiceActions.
 */
public class SoftphoneService extends Service implements CallListener, SoftphoneServiceActions {


    private final static String TAG = "SoftphoneService";

    /**
     * Volatile because register() sets it from the Caller's side while the registration loop reads
     * it on its own thread; while it is false that loop keeps retrying.
     */
    private volatile boolean callerRun = false;
    /**
     * Volatile flag that keeps the network watcher looping; stopService clears it, and the watcher
     * then exits after its current 5 s sleep.
     */
    private volatile boolean listenerNetwork;
    /**
     * Guards onStartCommand so only one registration loop is started; the loop resets it when it
     * gives up for lack of an account, so a later start command can begin a new loop.
     */
    private boolean isStart = false;
    /**
     * Set by HeadsetReceiver; while true, initPowerManager takes no proximity wake lock.
     */
    private boolean plugHeadset;

    private boolean isActivityOnPause;
    /**
     * Becomes true only when a start intent carries the INIT_FROM_ACTIVITY extra; it keeps the
     * registration loop polling when there is no account and picks the branch in launchActivity.
     */
    private boolean isActivityOpen;
    /**
     * Set when the credentials lookup fails with a "Network is unreachable" message, which adds a
     * second failure event in activeCaller.
     */
    private boolean networkUnreachable = false;

    /**
     * Replaced at each outgoing, incoming or started call; its state string is one of "NO_CALL",
     * "CALLING", "CALL_INCOMING" or "RINGING", and serviceState maps each to an event.
     */
    private ServiceCallSession serviceCallSession;
    /**
     * Current local address and interface type, written by the registration loop and the network
     * watcher and read whenever a Caller is built.
     */
    private NetworkSettings ns;
    /**
     * SIP settings from the last credentials lookup; null while a lookup runs or after one failed,
     * which makes activeCaller take its failure branch.
     */
    private CallerSettings cs;
    private HeadsetReceiver myHeadset;
    private Caller caller;

    private Vibrator vibrator;
    private Ringtone ringtone;
    private AudioManager audioManager;
    private PowerManager powerManager;
    /**
     * At most one ToneGenerator is kept; a new ringback or busy tone releases the previous one
     * first.
     */
    private ToneGenerator tone;

    private MyServiceBinder binder = new MyServiceBinder();
    private SoftphoneAccount account;
    private PowerManager.WakeLock wakeLock;

    /**
     * The only receiver of service events; addListener replaces it, so only the most recently
     * added listener hears broadcasts.
     */
    private OperationListener listener;
    private Thread callerThread;

    /**
     * Lowest RTP port that getRTPPort can return.
     */
    private final static int PORT_RANGE_START = 24576;
    /**
     * 16384 * 2 - 1 = 32767, so together with the start the range holds 8192 ports.
     */
    private final static int PORT_RANGE_END = 16384 * 2 - 1;

    public final static int SIP_PORT = 5060;
    /**
     * Chosen anew at each successful lookup; the same number goes into CallerSettings in
     * activeCaller and into CallMediaManager in callStart.
     */
    public int SIP_RTP_PORT;

    /**
     * Media handler of the current call, created in callStart and stopped in callStop; sendTone
     * forwards to it.
     */
    CallMediaManager cmedia;

    /**
     * Local binder: a client bound in the same process calls getService to reach this instance
     * directly.
     */
    public class MyServiceBinder extends Binder {
        public SoftphoneService getService() {
            return SoftphoneService.this;
        }
    }


    @Override
    public void onCreate() {

        Log.d(TAG, "=== onCreate SERVICE ===");
        // A session exists before any call, so newConnection and serviceState can read its state
        // right after creation.
        serviceCallSession = new ServiceCallSession();
        super.onCreate();
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "=== onBind ===");
        // Every bind gets the same binder, hence the same service instance.
        return binder;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // Verificar si existe INIT_FROM_ACTIVITY con el valor INIT_FROM_ACTIVITY

        if (intent != null) {
            // The intent can be null because START_STICKY makes the system restart a killed
            // service without redelivering the intent.
            String initFromActivity = intent.getStringExtra("INIT_FROM_ACTIVITY");
            // Only this exact extra value marks the activity as open; the flag is never set back
            // to false here.
            if (initFromActivity != null && initFromActivity.equals("INIT_FROM_ACTIVITY")) {
                isActivityOpen = true;
            }
        }

        Log.d(TAG, "INIT_FROM_ACTIVITY = " + isActivityOpen);

        // A repeated start command only logs, so a second registration loop is never started while
        // one runs.
        if (!isStart) {
            initConnection();
            isStart = true;
        } else {
            Log.d(TAG, "<<<<<<<<<<<<<<<<<<<<<onStartCommand is run>>>>>>>>>>>>>>>>>>>>>>>");
        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again with a null intent.
        return START_STICKY;
    }


    /**
     * Runs the registration loop on a new thread: each pass tries to register the stored account,
     * then sleeps 5 s, until callerRun turns true or there is neither account nor open activity.
     */
    private void initConnection() {

        new Thread(new Runnable() {

            @Override
            public void run() {

                while (!callerRun) {

                    Log.d(TAG, " TRY REGISTER ");

                    // Preferences are read again on every pass, so credentials saved meanwhile by
                    // the activity are picked up on the next try.
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

                    SoftphoneAccount account = SoftphoneAccountFactory.getAccount(settings);

                    //SI NO HAY DATA DE LA CUENTA Y NO SE INICIO LA ACTIVITY SALIR
                    if (account == null) {
                        // With no account and no open activity the loop stops and clears isStart;
                        // with the activity open it keeps polling every 5 s, waiting for
                        // credentials to be saved.
                        Log.d(TAG, " NOT DATA ACCOUNT ");
                        if (!isActivityOpen) {
                            isStart = false;
                            break;
                        }
                    }

                    //VERIFICAR SI ESTA AUTORUN
                    else if ( account.isAutorun()) {

                        // Only autorun accounts are registered here; ns is set first because
                        // activeCaller builds a Caller only when ns is non-null, and isOnline then
                        // blocks for one ping before proceeding.
                        ns = getNewNetworkSettings();
                        if (ns != null && isOnline())
                            activeCaller(account);
                        else {

                            // No usable address or no ping reply: the user sees a connection error
                            // and the listener gets a FAILED registration event.
                            String MSG_CONNECTION_ERROR = getResources().getString(R.string.msgConnectionError).toUpperCase();
                            showMessage(new SystemMessage(MSG_CONNECTION_ERROR, Color.WHITE, Color.RED));

                            //SI NO SE ESTA MANEJANDO DIRECTAMENTE DESDE LA ACTIVITY CERRAR LA CUENTA
                            if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("IS_LOGIN", false)) {

                                // When the IS_LOGIN flag is not set, the stored username and
                                // password are cleared so the next pass finds no account data.
                                SharedPreferences.Editor edit = settings.edit();

                                //borrar demas datos
                                edit.putString("accountUsername", null);
                                edit.putString("accountPassword", null);
                                edit.putBoolean("IS_LOGIN", false);

                                edit.commit();
                            }

                            if (listener != null) {
                                listener.broadcastEvent(new ServiceEventOnRegister(ServiceEventOnRegister.REGISTER_STATE.FAILED, MSG_CONNECTION_ERROR));
                            }

                        }

                    }

                    // Runs after every pass. If the Caller has not yet reported success through
                    // register() within this pause, the next pass calls activeCaller again, which
                    // stops that Caller and builds a new one.
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

            }
        }).start();

    }

    /**
     * Stores the account, stops any previous Caller and fetches SIP credentials on a worker
     * thread; join makes this method block until the lookup ends, then it either starts a new
     * Caller or reports failure.
     */
    public void activeCaller(final SoftphoneAccount account) {

        this.account = account;

        try {

            if (caller != null) {
                caller.stopCaller();
            }

            Thread t  = new Thread(new Runnable() {
                @Override
                public void run() {

                    showMessage(new SystemMessage("CONSULTANDO...", Color.BLACK, Color.TRANSPARENT));

                    System.out.println("=========================== set CS NULL ===================");
                    // Cleared before the lookup so that any failure below leaves cs null and sends
                    // the code after join into the failure branch.
                    cs = null;
                    try {
                        //SE DEBE HACER EN OTRO HILO,
                        ResponseClaroSIP claroSIP = ClaroSIPHttps.getResponseClaroSIP(account.getUsername(), account.getPassword());
                        // The provisioning response is queried by colon-separated property paths
                        // of the first proxy entry.
                        String dtsUser = claroSIP.getValueByProperty("proxies:proxy0:username");
                        String dtsAuth = claroSIP.getValueByProperty("proxies:proxy0:authorization_username");
                        String dtsCredentials = claroSIP.getValueByProperty("proxies:proxy0:password");
                        String dtsDomain = claroSIP.getValueByProperty("proxies:proxy0:domain");
                        String dtsProxie = claroSIP.getValueByProperty("proxies:proxy0:proxy");

                        Log.d(TAG, claroSIP.toString());

                        if (GlobalApp.CONNECTION_TYPE == ConnectionType.DEVELOPMENT) {
                            Log.d(TAG, "proxies:proxy0:username " + dtsUser);
                            Log.d(TAG, "proxies:proxy0:authorization_username " + dtsAuth);
                            Log.d(TAG, "proxies:proxy0:password " + dtsCredentials);
                            Log.d(TAG, "proxies:proxy0:domain " + dtsDomain);
                        }

                        Log.d(TAG, dtsUser);

                        // Both a missing value and the literal text "null" count as an account
                        // without SIP data, leaving cs null.
                        if (dtsUser != null && !dtsUser.equals("null")) {

                            // A new even RTP port is drawn for each successful lookup, before the
                            // settings that carry it are built.
                            SIP_RTP_PORT = getRTPPort();

                            //REVISAR PROXIE
                            cs = new CallerSettings(dtsDomain, dtsProxie, SIP_PORT/*5060*/, "", SIP_RTP_PORT, dtsAuth, dtsUser, dtsCredentials);

                        }

                    } catch (Exception e) {
                        // Any exception from the lookup leaves cs null; only a message containing
                        // "Network is unreachable" is singled out.
                        System.out.println("EXCEPTION " + e.getMessage());
                        if (e.getMessage() != null && e.getMessage().contains("Network is unreachable")) {
                            networkUnreachable = true;
                        }
                    }

                }
            });
            t.start();
            // join also makes the worker's write to cs visible to this thread before cs is read
            // below.
            t.join();

            // A Caller needs both the SIP settings and a local address; missing either one counts
            // as a failed registration.
            if (cs != null && ns != null) {
                System.out.println(" =========== INIT CALLER ============");
                caller = new Caller(cs, ns, this);
                // The Caller runs on its own thread named "CallThread"; its callbacks arrive
                // through the CallListener methods below.
                callerThread = new Thread(caller, "CallThread");
                callerThread.start();

                // Starts the network watcher; on later calls it returns at once because a watcher
                // is already running.
                runListenerNetwork();
            } else {

                showMessage(new SystemMessage("NO REGISTRADO, REVISA TU USUARIO Y CONTRASEÑA", Color.WHITE, Color.RED));

                if (listener != null) {
                    listener.broadcastEvent(new ServiceEventOnRegister(ServiceEventOnRegister.REGISTER_STATE.FAILED, "REVISA TU USUARIO Y CONTRASEÑA"));
                }

                // A network failure adds a second FAILED event after the credentials one, so the
                // listener sees both.
                if (networkUnreachable) {
                    if (listener != null) {
                        listener.broadcastEvent(new ServiceEventOnRegister(ServiceEventOnRegister.REGISTER_STATE.FAILED, "REVISA TU CONEXIÓN A LA RED"));
                    }
                }

                // Same clearing of stored credentials as in the registration loop, done only when
                // IS_LOGIN is not set.
                if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("IS_LOGIN", false)) {

                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();

                    //borrar datos
                    edit.putString("accountUsername", null);
                    edit.putString("accountPassword", null);
                    edit.putBoolean("IS_LOGIN", false);
                    edit.commit();
                }

            }

        } catch (UnknownHostException e) {
            // UnknownHostException and SocketException come from the Caller constructor,
            // InterruptedException from join; all are only printed.
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts a thread that every 5 s compares a fresh NetworkSettings with ns and, on a change,
     * stores the new one and rebuilds the Caller with the current cs.
     */
    public void runListenerNetwork() {

        // One watcher at a time: a caller built again keeps the one already running.
        if (listenerNetwork) {
            return;
        }

        listenerNetwork = true;

        //  ESCUCHAR CAMBIO DE CONEXION DE LA RED
        new Thread(new Runnable() {

            @Override
            public void run() {

                while (listenerNetwork) {

                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    NetworkSettings ns_tmp = getNewNetworkSettings();
                    // The registration loop sets ns, to null when it finds no network; it then
                    // builds the Caller again itself.
                    NetworkSettings ns_old = ns;

                    if (ns_tmp != null && ns_old != null) {
                        if (!ns_tmp.getServiceType().equals(ns_old.getServiceType())) {
                            Log.d(TAG, " >>>>>>>>>>>>>>> NETWORK_SETTING CHANGE <<<<<<<<<<<<<<");
                            ns = ns_tmp;
                            restartCaller();

                        } else {
                            if (!ns_tmp.getLocalIpAddress().getHostAddress().equals(ns_old.getLocalIpAddress().getHostAddress())) {
                                Log.d(TAG, " >>>>>>>>>>>>>>> NETWORK_SETTING CHANGE <<<<<<<<<<<<<<");
                                ns = ns_tmp;
                                restartCaller();
                            }
                        }
                    } else
                        Log.d(TAG, " >>>>>>>>>>>>>>> NETWORK_SETTING NULL <<<<<<<<<<<<<<");
                }
            }
        }).start();
    }


    /**
     * Returns an even port in 24576..32767: nextInt(32767 - 24576 + 1) gives 0..8191, the start is
     * added, and / 2 * 2 clears the low bit, so 24577 becomes 24576 and 32767 becomes 32766.
     */
    public int getRTPPort() {
        // Seeded with the current time in milliseconds on each call.
        Random random = new Random(System.currentTimeMillis());
        int port = PORT_RANGE_START + random.nextInt((PORT_RANGE_END - PORT_RANGE_START) + 1);
        port = port / 2 * 2;
        return port;
    }


    /**
     * Replaces any earlier listener; there is a single slot.
     */
    public void addListener(OperationListener listener) {
        this.listener = listener;
    }


    /**
     * Called when an activity connects: it first sends SERVICE_CONNECTED, re-takes the proximity
     * lock if a call is in progress, then replays the current call state through serviceState.
     */
    public void newConnection() {

        //se acaba de conectar nueva activity, se muestran los estados existentes
        listener.broadcastEvent(new ServiceEvent(ServiceEvent.TYPE_EVENT.SERVICE_CONNECTED, "SERVICE CONECTION READY"));
        if (serviceCallSession.getState().equals("CALLING")) {
            initPowerManager();
        }

        serviceState();

    }


    /**
     * Sends one state event matching the session's state string, sending none for any other value,
     * then shows "LLAMANDO.." while ringing or "REGISTRADO" when the account is active.
     */
    public void serviceState() {

        if (serviceCallSession.getState().equals("NO_CALL")) {
            listener.broadcastEvent(new ServiceEventState(serviceCallSession, ServiceEventState.SERVICE_STATE.NO_CALL));
        } else if (serviceCallSession.getState().equals("CALLING")) {
            listener.broadcastEvent(new ServiceEventState(serviceCallSession, ServiceEventState.SERVICE_STATE.CALLING));
        } else if (serviceCallSession.getState().equals("CALL_INCOMING")) {
            listener.broadcastEvent(new ServiceEventState(serviceCallSession, ServiceEventState.SERVICE_STATE.CALL_INCOMING));
        } else if (serviceCallSession.getState().equals("RINGING")) {
            listener.broadcastEvent(new ServiceEventState(serviceCallSession, ServiceEventState.SERVICE_STATE.RINGING));
        }

        if (serviceCallSession.getState().equals("RINGING")) {
            showMessage(new SystemMessage("LLAMANDO..",Color.BLACK, Color.TRANSPARENT));
        }else if (account != null && account.isActive()){
            showMessage(new SystemMessage("REGISTRADO", Color.BLACK, Color.TRANSPARENT));
        }

    }

    /**
     * Marks the activity visible, replays the state and, during a call, takes the proximity lock
     * again.
     */
    public void activityOnResume() {
        isActivityOnPause = false;
        Log.d(TAG, "activityOnResume isActivityOnPause = " + isActivityOnPause);
        serviceState();

        if (serviceCallSession.getState().equals("CALLING")) {
            initPowerManager();
        }
    }


    /**
     * Marks the activity hidden, which HeadsetReceiver and launchActivity read, and releases any
     * proximity lock.
     */
    public void activityOnPause() {
        isActivityOnPause = true;
        Log.d(TAG, "activityOnPause isActivityOnPause = " + isActivityOnPause);

        endPowerManager();
    }

    /**
     * Dropped silently when no listener is set.
     */
    public void showMessage(SystemMessage message) {
        if (listener != null) {
            listener.broadcastEvent(new ServiceEventMessage(message));
        }
    }

    public void showMessage(int message) {
        if (listener != null) {
            listener.broadcastEvent(new ServiceEventMessage(message));
        }
    }

    /**
     * Prefers Wi-Fi when it is enabled and has a non-zero address; otherwise returns the first
     * non-loopback IPv4 address over all interfaces, in the order the system lists them. Returns
     * null when nothing qualifies or on an exception.
     */
    public NetworkSettings getNewNetworkSettings() {

        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // Revisamos si el WIFI está habilitado y conectado (una dirección distinta de 0).
            if (wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo().getIpAddress() != 0) {

                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // WifiInfo gives the address as an int; Formatter turns it into dotted IPv4 text
                // so it can be parsed into an InetAddress.
                String iPAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
                // The text is a literal IP, so getByName parses it without a name lookup.
                InetAddress inetAddress = InetAddress.getByName(iPAddress);
                return new NetworkSettings(inetAddress, "wifi");

            } else {

                // Sacamos todas las Interfaces de Red.


                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {

                    NetworkInterface networkInterface = en.nextElement();

                    for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {

                        InetAddress inetAddress = enumIpAddr.nextElement();
                        // Nos saltamos localhost
                        if (!inetAddress.isLoopbackAddress()) {
                            // Sacamos la IP cuando sea IPv4 y no una IPv6
                            if (inetAddress instanceof Inet4Address) {
                                Log.i("SOFTPHONE_SERVICE", "return inetAddress.getHostAddress(): " + inetAddress.getHostAddress());
                                // The first matching address wins, so when several interfaces are
                                // up the enumeration order decides which one is used.
                                return new NetworkSettings(inetAddress, "NETWORK_INTERFACE");
                            }
                        }
                    }
                }
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Stops any current Caller and starts a new one on a new "CallThread" with the current cs and
     * ns; used by the network watcher after an address change.
     */
    public void restartCaller() {

        if (caller != null) {
            caller.stopCaller();
            Log.d(TAG, "STOP CALLER");

        }

        System.out.println(" ===========  RESTART CALLER ============");

        try {
            caller = new Caller(cs, ns, this);
            callerThread = new Thread(caller, "CallThread");
            callerThread.start();

        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

    }


    /**
     * Stops the Caller after a failed registration. A registration loop still runs while callerRun
     * is false, so only a previously successful registration clears the flag and starts a new
     * loop.
     */
    public void disableCaller() {
        if (caller != null) {
            caller.stopCaller();
            Log.d(TAG, " --- REGISTER FALSE STOP CALLER---");
            showMessage(new SystemMessage(" NO REGISTRADO ", Color.WHITE, Color.RED));
        }

        if (callerRun) {
            callerRun = false;
            initConnection();
        }

    }


    /**
     * Shows the ongoing-call notification with id 1, whose tap opens MainActivity; callStop
     * removes it with stopForeground once the call was answered. It reads the account stored by
     * activeCaller.
     */
    private void startInForeground() {

        Intent i = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        startForeground(1,
                new Notification.Builder(this).setContentTitle("Softphone Active " + account.getUsername())
                        .setContentInfo("Run Service Thread")
                        .setSmallIcon(R.drawable.call)
                        .setContentIntent(pi).build()
        );
    }


    /**
     * Brings up the UI for an incoming call. With the activity open it broadcasts "TEST_OPEN",
     * adding AUTO_PAUSE_CALL when the activity is paused; with it closed and not paused the extra
     * goes on the start intent. MainActivity is started in every case.
     */
    private void launchActivity() {

        Log.d(TAG, "ACTIVITY IS ON_PAUSE " + isActivityOnPause);
        Log.d(TAG, "ACTIVITY IS OPEN " + isActivityOpen);

        Intent dialogIntent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (isActivityOpen) {
            Intent intentOpen = new Intent("TEST_OPEN");
            if (isActivityOnPause) {
                intentOpen.putExtra("AUTO_PAUSE_CALL", true);
            }
            sendBroadcast(intentOpen);

        } else if (!isActivityOnPause) {
            //LANZAR SOLO EL PAUSE
            dialogIntent.putExtra("AUTO_PAUSE_CALL", true);
        }
        startActivity(dialogIntent);
    }


    /**
     * Ends the network watcher and the Caller, then stops the service; callerRun is left as it is.
     */
    public void stopService() {
        listenerNetwork = false;
        if (caller != null) {
            caller.stopCaller();
            Log.d(TAG, " --- REGISTER FALSE STOP CALLER---");
            showMessage(new SystemMessage(" STOP SERVICE ", Color.WHITE, Color.RED));
        }
        stopSelf();
    }


    /***********************************************************************************
     *               CALL_LISTENER
     ************************************************************************************/


    @Override
    public void register(boolean register) {
        // Success marks the account active and sets callerRun, which ends the registration loop on
        // its next check.
        if (register) {
            account.setActive(true);
            callerRun = true;
            Log.d(TAG, " --- REGISTER OK ---");
            showMessage(new SystemMessage("REGISTRADO", Color.BLACK, Color.TRANSPARENT));
            if (listener != null) {
                listener.broadcastEvent(new ServiceEventOnRegister(ServiceEventOnRegister.REGISTER_STATE.OK, "REGISTER OK"));
            }
        } else {
            // Failure sends a FAILED event, marks the account inactive and goes through
            // disableCaller, which may restart the registration loop.
            if (listener != null) {
                listener.broadcastEvent(new ServiceEventOnRegister(ServiceEventOnRegister.REGISTER_STATE.FAILED, "REVISA TU USUARIO Y CONTRASEÑA\n Y SI ESTAS REGISTRADO EN CLARO"));
            }
            account.setActive(false);
            disableCaller();
        }
    }


    @Override
    public void callMessage(int message) {
        if (listener != null) {
            listener.broadcastEvent(new ServiceEventMessage(message));
        }
    }


    @Override
    public void callMessage(String message) {
        if (listener != null) {
            // Text from the Caller is shown black on transparent, the same style as status
            // messages.
            listener.broadcastEvent(new ServiceEventMessage(new SystemMessage(message, Color.BLACK, Color.TRANSPARENT)));
        }
    }


    /**
     * A call was set up: a fresh session copies the number and start time, records the direction
     * and enters "CALLING", then the foreground notification, in-call audio, proximity lock and
     * headset receiver are set up before media starts.
     */
    @Override
    public void callStart(CallSession callSession) {
        serviceCallSession = new ServiceCallSession(callSession.getDtsNumber(), callSession.getStartCall());
        switch (callSession.getCallType()) {
            case OUTGOING:
                serviceCallSession.setType(CallDetail.CALL_TYPE.OUTGOING_TYPE);
                break;
            case INCOMING:
                serviceCallSession.setType(CallDetail.CALL_TYPE.INCOMING_TYPE);
                break;
        }
        serviceCallSession.setState("CALLING");

        startInForeground();
        initAudioManager();
        initPowerManager();
        // Registered after initPowerManager; the headset-plug broadcast is sticky, so a plugged
        // headset is reported right away and releases the lock just taken.
        initHeadset();

        Resources res = getResources();

        cmedia = new CallMediaManager(SIP_RTP_PORT, callSession, res);

        // Without RECORD_AUDIO the call still runs, with audio recording turned off in the media
        // manager and a warning shown.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            showMessage(new SystemMessage(" SIN PERMISOS DE MICROFONO ", Color.RED, Color.WHITE));
            cmedia.setAudioRecordPermission(false);
        }

        cmedia.runCallSession();

        if (listener != null) {
            listener.broadcastEvent(new ServiceEventConversation(serviceCallSession));
        }
    }


    /**
     * Classifies the ended call: one that reached "CALLING" gets an end time and leaves the
     * foreground; otherwise an outgoing call becomes REJECTED and an incoming one MISSED with a
     * notification. Then audio, wake lock and headset receiver are reset and a call log entry is
     * written.
     */
    @Override
    public void callStop() {

        System.out.println("-----------------------" + serviceCallSession.getType());

        if (serviceCallSession.getState().equals("CALLING")) {
            serviceCallSession.setEndCall(System.currentTimeMillis());
            stopForeground(true);
        } else if (serviceCallSession.getType() == CallDetail.CALL_TYPE.OUTGOING_TYPE) {
            serviceCallSession.setType(CallDetail.CALL_TYPE.REJECTED_TYPE);
        } else if (serviceCallSession.getType() == CallDetail.CALL_TYPE.INCOMING_TYPE) {
            serviceCallSession.setType(CallDetail.CALL_TYPE.MISSED_TYPE);
            notificationCallMissing();
        }

        endAudioManager();
        endPowerManager();
        endHeadset();

        // Set before the log entry is written, so a state query afterwards reports no call.
        serviceCallSession.setState("NO_CALL");

        insertPlaceholderCall(getContentResolver(), serviceCallSession);

        if (cmedia != null) {
            cmedia.stopCallSession();
        }
        if (listener != null) {
            listener.broadcastEvent(new ServiceEvent(ServiceEvent.TYPE_EVENT.CALL_END));
        }

        // After a 3000 ms pause, off the calling thread, the Caller is sent
        // CallEventRegisterInSleep.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (caller != null) {
                    caller.sendEvent(new CallEventRegisterInSleep());
                }

            }
        }).start();
    }


    /**
     * An incoming call gets a session with start time 0 and state "CALL_INCOMING", and the UI is
     * brought up through launchActivity.
     */
    @Override
    public void callIncoming(String dtsNumber) {
        serviceCallSession = new ServiceCallSession(dtsNumber, 0L);
        serviceCallSession.setState("CALL_INCOMING");
        serviceCallSession.setType(CallDetail.CALL_TYPE.INCOMING_TYPE);
        launchActivity();
    }


    @Override
    public void playAudio(Caller.CallAudioState audioState) {

        switch (audioState) {
            case START_RING:

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // Uses the ringtone saved in preferences, falling back to the system default
                // ringtone URI.
                Uri notification = Uri.parse(prefs.getString("accountRingtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString()));
                ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
                ringtone.play();

                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // Starts at once, vibrates 1000 ms, pauses 500 ms; the repeat index 0 loops this
                // pattern until STOP_RING cancels it.
                long[] pattern = {0, 1000, 500};
                boolean vibrate = prefs.getBoolean("accountVibrate", true);
                // Vibrates only when the device has a vibrator and the preference allows it, which
                // it does by default.
                if ((vibrator.hasVibrator()) && (vibrate))
                    vibrator.vibrate(pattern, 0);

                break;
            case STOP_RING:
                // Null checks cover a STOP_RING that arrives before any START_RING.
                if (ringtone != null)
                    ringtone.stop();

                if (vibrator != null)
                    vibrator.cancel();

                break;

            case START_RINGBACK_TONE:
                // The generator of an earlier tone is released before a new one is made.
                if (tone != null)
                    tone.release();
                tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                // The tone lasts at most 60000 ms unless STOP_TONE ends it first.
                tone.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 1000 * 60);
                break;
            case START_BUSY_TONE:
                if (tone != null)
                    tone.release();
                tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                // Busy tone at full volume on the music stream, limited to 60000 ms like the
                // ringback tone.
                tone.startTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, 1000 * 60);
                break;
            case STOP_TONE:
                // Only stops the tone; the generator stays until the next tone start releases it.
                if (tone != null)
                    tone.stopTone();
                break;

        }

    }


    @Override
    public void ringing() {

        // The state becomes "RINGING", so serviceState also shows "LLAMANDO.." to an activity that
        // reconnects.
        serviceCallSession.setState("RINGING");
        if (listener != null) {
            listener.broadcastEvent(new ServiceEvent(ServiceEvent.TYPE_EVENT.CALL_RINGING));
        }


    }


    /***********************************************************************************
     *               CONVERSATION STATE
     ************************************************************************************/

    @Override
    public void call(String dtsNumber) {
        // Without a Caller the request is ignored and no event is sent back.
        if (caller != null) {
            // A fresh session, so no start or end time of an earlier call stays in it.
            serviceCallSession = new ServiceCallSession(dtsNumber, 0L);
            serviceCallSession.setState("NO_CALL");
            serviceCallSession.setType(CallDetail.CALL_TYPE.OUTGOING_TYPE);
            System.out.println("-----------------------" + serviceCallSession.getType());
            // Sent once the session is ready, since a call that fails at once ends in callStop
            // on the Caller's thread.
            caller.sendEvent(new CallEventInvite(dtsNumber, "", 3600));
        }
    }


    @Override
    public void hangUp() {
        // Forwarded to the Caller, which later reports the end through callStop.
        if (caller != null) {
            caller.sendEvent(new CallEventHandUp());
        }
    }


    @Override
    public void answerCall() {
        // Forwarded to the Caller; callStart follows once the call is set up.
        if (caller != null) {
            caller.sendEvent(new CallEventAnswer());
        }
    }

    @Override
    public void sendTone(String tone) {
        Log.d(TAG, " ENVIO EVENTO DE TONO  ");
        // Dropped when no call media exists yet.
        if (cmedia != null) {
            cmedia.sendEvent(tone);
        }
    }


    /**
     * Switches to in-call mode on the earpiece for the call's duration.
     */
    public void initAudioManager() {
        Log.d(TAG, " initAudioManager  ");
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setSpeakerphoneOn(false);
    }


    public void endAudioManager() {
        Log.d(TAG, " endAudioManager  ");
        // Looks up the AudioManager again, so it also works when no call set the field, and
        // restores normal mode with the speaker off.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
    }


    /**
     * Speaker on releases the proximity lock; speaker off takes it again through initPowerManager,
     * which still skips it while a headset is plugged. Both do nothing before a call has set
     * audioManager.
     */
    public void speakerActive(boolean changeModeSpeaker) {

        Log.d(TAG, " speakerActive  " + changeModeSpeaker);

        if (changeModeSpeaker) {
            if (audioManager != null && serviceCallSession != null) {
                audioManager.setSpeakerphoneOn(true);
                serviceCallSession.setSpeaker(true);
                endPowerManager();
            }
        } else {
            if (audioManager != null && serviceCallSession != null) {
                audioManager.setSpeakerphoneOn(false);
                serviceCallSession.setSpeaker(false);
                initPowerManager();
            }
        }
    }


    /**
     * true mutes the microphone and records that in the session; it expects audioManager to have
     * been set by initAudioManager.
     */
    public void microphoneActive(boolean changeModeSpeaker) {

        Log.d(TAG, " microphoneActive  " + changeModeSpeaker);

        if (changeModeSpeaker) {
            audioManager.setMicrophoneMute(true);
            serviceCallSession.setMute(true);
        } else {
            audioManager.setMicrophoneMute(false);
            serviceCallSession.setMute(false);
        }
    }


    /**
     * Takes a proximity wake lock, which turns the screen off near the face, only when none is
     * held, the speaker is off and no headset is plugged; ACQUIRE_CAUSES_WAKEUP turns the screen
     * on when it is taken.
     */
    public void initPowerManager() {

        // if wakelock null, no speaker and no headset
        if (wakeLock == null && !serviceCallSession.isSpeaker() && !plugHeadset) {
            Log.d(TAG, " initPowerManager ");
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
            wakeLock.acquire();
        }


    }


    public void endPowerManager() {
        // Nulling after release lets the next initPowerManager take a new lock and keeps a second
        // release from running.
        if (wakeLock != null) {
            Log.d(TAG, " endPowerManager ");
            wakeLock.release();
            wakeLock = null;
        }
    }


    private void initHeadset() {

        // A new receiver is made for each call and paired with endHeadset in callStop.
        myHeadset = new HeadsetReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(myHeadset, filter);

    }


    private void endHeadset() {
        try {
            // unregisterReceiver throws for a receiver that is not registered; the exception is
            // ignored.
            unregisterReceiver(myHeadset);
        } catch (Exception e) {
        }
    }


    private class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {


            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // The state extra is 0 for unplugged and 1 for plugged; a missing extra yields -1
                // and the default branch.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d(TAG, "Headset is unplugged");
                        listener.broadcastEvent(new ServiceEvent(ServiceEvent.TYPE_EVENT.HEADSET_UNPLUGGED));
                        plugHeadset = false;

                        // After unplugging, the proximity lock is taken again only while the
                        // activity is visible.
                        if (!isActivityOnPause) {
                            initPowerManager();
                        }
                        break;
                    case 1:
                        Log.d(TAG, "Headset is plugged");
                        listener.broadcastEvent(new ServiceEvent(ServiceEvent.TYPE_EVENT.HEADSET_PLUGGED));
                        // Set before speakerActive(false), so the initPowerManager call inside it
                        // takes no lock; endPowerManager then releases any held one.
                        plugHeadset = true;

                        if (serviceCallSession.isSpeaker()) {
                            speakerActive(false);
                        }
                        endPowerManager();
                        break;
                    default:
                        Log.d(TAG, "I have no idea what the headset state is");
                        break;
                }
            }

        }
    }

    /**
     * Writes the finished call to the system call log, using a matching contact's normalized
     * number and name when found. Returns without writing when either WRITE_CALL_LOG or
     * READ_CONTACTS is not granted.
     */
    public void insertPlaceholderCall(ContentResolver contentResolver, ServiceCallSession callSession) {

        String dtsNumber = callSession.getDtsNumber();

        // A 12-character number starting with "03" loses its first two characters for the contact
        // search, e.g. "031234567890" becomes "1234567890".
        if (callSession.getDtsNumber().length() == 12 && callSession.getDtsNumber().startsWith("03")) {
            dtsNumber = callSession.getDtsNumber().substring(2);
        }


        String dts = null;
        String name = null;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return;
        }


        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

            return;
        }


        // The LIKE pattern "%" plus the number matches stored normalized numbers that end with it.
        Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " like ? ", new String[]{"%" + dtsNumber}, null);

        System.out.println("INSERT CALL REGISTER");

        // Each matching row overwrites name and dts, so the last row returned wins.
        while (cursor.moveToNext()) {
            name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            dts = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
            System.out.println(">>>>>>>>>>> " + name + " " + dts);
        }
        cursor.close();

        // INSERT CALL REGISTER

        ContentValues values = new ContentValues();

        // Without a contact match the original number is stored, not the shortened one.
        if (dts != null)
            values.put(CallLog.Calls.NUMBER, dts);
        else
            values.put(CallLog.Calls.NUMBER, callSession.getDtsNumber());


        // The entry is dated when it is written, at call end, not at the call's start time.
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, callSession.getDurationCall());

        switch (callSession.getType()) {
            case OUTGOING_TYPE:
                values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
                break;
            case INCOMING_TYPE:
                values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
                break;
            case MISSED_TYPE:
                values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
                break;
            case REJECTED_TYPE:
                values.put(CallLog.Calls.TYPE, CallLog.Calls.REJECTED_TYPE);
                break;

        }

        // NEW = 1 marks the entry as not yet seen.
        values.put(CallLog.Calls.NEW, 1);

        // An empty cached name is stored when no contact matched.
        if (name == null)
            name = "";

        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");


        System.out.println("INSERT CALL REGISTER 2");

        contentResolver.insert(CallLog.Calls.CONTENT_URI, values);

    }


    /**
     * Posts an auto-cancelling missed-call notification with id 123, so a newer one replaces an
     * earlier one; its tap opens MainActivity with CALL_MISSING set.
     */
    public void notificationCallMissing() {

        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("CALL_MISSING", true);
        // Request code 0 with FLAG_UPDATE_CURRENT updates the extras of an existing matching
        // PendingIntent instead of adding a new one.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification noti = new Notification.Builder(this)
                .setContentTitle("Llamada Perdida " + account.getUsername())
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.call)
                .setContentIntent(pi).build();

        NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nManager.notify(123, noti);
    }


    /**
     * Reports reachability by running the system ping binary; it blocks the calling thread until
     * the ping ends and returns false on an I/O error or interruption.
     */
    public boolean isOnline() {
        Runtime runtime = Runtime.getRuntime();
        try {
            // Sends one ping to the configured host and blocks until the process exits. Exit
            // code 0 means a reply came back.
            Process ipProcess = runtime.exec("/system/bin/ping -c 1 " + GlobalApp.PING_HOST);
            int exitValue = ipProcess.waitFor();
            // Closes the process's streams
            ipProcess.destroy();
            return (exitValue == 0);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }


}
