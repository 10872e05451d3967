/*
 * Drives the single screen. onCreate asks for the audio, contacts and call-log permissions, starts
 * SoftphoneService so that it is not tied to this activity alone, and then binds to it; once
 * bound, the activity registers itself as listener and calls newConnection. Button handlers
 * forward to the bound service. Service events arrive on service threads through broadcastEvent,
 * move to the UI thread, and showEvent routes them by kind to the status line, the call-state
 * line, the login form and the toggles. The inCall flag, which only showCallState sets, decides
 * whether keypad presses become tones or digits.
 */
package net.cytatra.claro.softphone;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.cytatra.service.OperationListener;
import net.cytatra.service.ServiceEvent;
import net.cytatra.service.ServiceEventConversation;
import net.cytatra.service.ServiceEventMessage;
import net.cytatra.service.ServiceEventOnRegister;
import net.cytatra.service.ServiceEventState;
import net.cytatra.service.SoftphoneService;
import net.cytatra.service.SystemMessage;

/**
 * The app's screen: login, status line, dialler with the call controls, and the contacts. It
 * starts and binds SoftphoneService and shows what the service broadcasts.
 */
public class MainActivity extends SoftphoneActivity implements OperationListener {

    /**
     * Null until the binding completes, and null again after the service disconnects.
     */
    private SoftphoneService service;
    private TextView status;
    private TextView callState;
    private View loginForm;
    private EditText username;
    private EditText password;
    private EditText number;
    private CompoundButton speaker;
    private CompoundButton mute;
    /**
     * True only while the last call state shown was CALLING; onKey reads it.
     */
    private boolean inCall;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to SoftphoneService.MyServiceBinder to reach the service object
            // directly.
            service = ((SoftphoneService.MyServiceBinder) binder).getService();
            // The listener is added before newConnection, so anything newConnection broadcasts
            // reaches this screen.
            service.addListener(MainActivity.this);
            service.newConnection();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /**
     * The service tells an open activity of an incoming call by the broadcast "TEST_OPEN".
     */
    private final BroadcastReceiver openReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Asks the service for its current state; nothing happens while the service is
            // unbound.
            if (service != null) {
                service.serviceState();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = (TextView) findViewById(R.id.status);
        callState = (TextView) findViewById(R.id.callState);
        loginForm = findViewById(R.id.loginForm);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        number = (EditText) findViewById(R.id.number);
        speaker = (CompoundButton) findViewById(R.id.speaker);
        mute = (CompoundButton) findViewById(R.id.mute);

        // Request code 0 is not checked in onRequestPermissionsResult, which rebuilds the contact
        // list for any result.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CALL_LOG}, 0);
        // Built again in onRequestPermissionsResult once the permission answer arrives.
        new ContactListView(this, (ListView) findViewById(R.id.contactList));

        Intent intent = new Intent(this, SoftphoneService.class);
        intent.putExtra("INIT_FROM_ACTIVITY", "INIT_FROM_ACTIVITY");
        // Started before binding, so the service keeps running after unbindService in onDestroy.
        startService(intent);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // Unregistered in onDestroy, which pairs with this registration.
        registerReceiver(openReceiver, new IntentFilter("TEST_OPEN"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The contacts can be read only once the permission is granted.
        new ContactListView(this, (ListView) findViewById(R.id.contactList));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (service != null) {
            // Skipped while unbound. On the first start this is the usual case, because binding
            // completes asynchronously after onResume.
            service.activityOnResume();
        }
    }

    @Override
    protected void onPause() {
        if (service != null) {
            // Pairs with activityOnResume, and is skipped while unbound.
            service.activityOnPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistering and unbinding mirror the registration and binding in onCreate.
        unregisterReceiver(openReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * Saves the login where SoftphoneAccountFactory reads it; the service's registration loop
     * takes it from there. IS_LOGIN becomes true only once the registration is confirmed.
     */
    public void onLogin(View view) {
        // commit writes on the calling thread before returning, so the credentials are stored
        // before the status text changes.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("accountUsername", username.getText().toString())
                .putString("accountPassword", password.getText().toString())
                .putBoolean("IS_LOGIN", false)
                .commit();
        // The status shows this text until a register event or message replaces it.
        status.setText(R.string.loggingIn);
    }

    public void onCall(View view) {
        if (service != null) {
            // The number goes through as typed, an empty field included; it is not checked here.
            service.call(number.getText().toString());
        }
    }

    public void onHangUp(View view) {
        if (service != null) {
            service.hangUp();
        }
    }

    public void onAnswer(View view) {
        if (service != null) {
            service.answerCall();
        }
    }

    public void onSpeaker(View view) {
        // Passes the toggle's new checked state; showCallState enables the toggle only during a
        // call.
        service.speakerActive(speaker.isChecked());
    }

    public void onMute(View view) {
        service.microphoneActive(mute.isChecked());
    }

    /**
     * In a call a key sends its tone ("*" is DTMF_S, "#" DTMF_P); otherwise it types its digit.
     */
    public void onKey(View view) {
        // The button's label is its digit or symbol.
        String key = ((Button) view).getText().toString();
        if (inCall && service != null) {
            // Example: the label "5" gives DTMF_5, "*" gives DTMF_S and "#" gives DTMF_P. Outside
            // a call, or while unbound, the label is appended to the number field instead.
            service.sendTone(key.equals("*") ? "DTMF_S" : key.equals("#") ? "DTMF_P" : "DTMF_" + key);
        } else {
            number.append(key);
        }
    }

    public void onExit(View view) {
        if (service != null) {
            service.stopService();
        }
        // finish runs whether or not the service was bound.
        finish();
    }

    /**
     * Called by the contacts' number dialog with the chosen number in E.164 form.
     */
    public void callFromContact(String dtsNumber) {
        number.setText(dtsNumber);
        // Goes through onCall, so the call needs a bound service; onCall does not read its view
        // argument, hence null.
        onCall(null);
    }

    @Override
    public void broadcastEvent(final ServiceEvent event) {
        // Listeners are called from service threads, and views may be touched only on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showEvent(event);
            }
        });
    }

    private void showEvent(ServiceEvent event) {
        if (event instanceof ServiceEventMessage) {
            ServiceEventMessage message = (ServiceEventMessage) event;
            // A message given whole comes first; otherwise MessageMapping maps the SIP code, and
            // showMessage ignores a null result.
            showMessage(message.getSystemMessage() != null ? message.getSystemMessage() : MessageMapping.getSystemMessage(message.getCode()));
        } else if (event instanceof ServiceEventOnRegister) {
            // A confirmed registration sets IS_LOGIN to true and hides the login form; a failure
            // shows the event's text white on red and makes the form visible again.
            boolean registered = ((ServiceEventOnRegister) event).getState() == ServiceEventOnRegister.REGISTER_STATE.OK;
            if (registered) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("IS_LOGIN", true).commit();
            } else {
                showMessage(new SystemMessage(event.getMessage(), Color.WHITE, Color.RED));
            }
            loginForm.setVisibility(registered ? View.GONE : View.VISIBLE);
        } else if (event instanceof ServiceEventState) {
            ServiceEventState state = (ServiceEventState) event;
            // Relies on the event carrying a call session, because its number is read.
            showCallState(state.getState(), state.getCallSession().getDtsNumber());
        } else if (event instanceof ServiceEventConversation) {
            // An answered call is shown as CALLING, which sets inCall and enables the speaker and
            // mute toggles.
            showCallState(ServiceEventState.SERVICE_STATE.CALLING, ((ServiceEventConversation) event).getCallSession().getDtsNumber());
        } else if (event.getType() == ServiceEvent.TYPE_EVENT.CALL_RINGING) {
            // Only the text changes here; inCall and the toggles keep their state.
            callState.setText(getResources().getStringArray(R.array.callStates)[ServiceEventState.SERVICE_STATE.RINGING.ordinal()]);
        } else if (event.getType() == ServiceEvent.TYPE_EVENT.CALL_END) {
            // NO_CALL with no number clears inCall and unchecks both toggles.
            showCallState(ServiceEventState.SERVICE_STATE.NO_CALL, null);
        } else if (event.getType() == ServiceEvent.TYPE_EVENT.HEADSET_PLUGGED || event.getType() == ServiceEvent.TYPE_EVENT.HEADSET_UNPLUGGED) {
            boolean plugged = event.getType() == ServiceEvent.TYPE_EVENT.HEADSET_PLUGGED;
            showMessage(new SystemMessage(getString(plugged ? R.string.headsetPlugged : R.string.headsetUnplugged), Color.BLACK, Color.TRANSPARENT));
            // Plugging a headset unchecks the speaker toggle; unplugging one leaves the toggle as
            // it was.
            speaker.setChecked(speaker.isChecked() && !plugged);
        }
    }

    private void showMessage(SystemMessage message) {
        // A null message leaves the status line as it was.
        if (message != null) {
            status.setText(message.getText());
            status.setTextColor(message.getTextColor());
            status.setBackgroundColor(message.getBackgroundColor());
        }
    }

    /**
     * The speaker and mute toggles work only during a call, when the service holds the audio.
     */
    private void showCallState(ServiceEventState.SERVICE_STATE state, String dtsNumber) {
        inCall = state == ServiceEventState.SERVICE_STATE.CALLING;
        // The callStates array must list its texts in SERVICE_STATE order, because the ordinal
        // indexes it; for example, RINGING (ordinal 3) reads the fourth entry.
        String text = getResources().getStringArray(R.array.callStates)[state.ordinal()];
        // Example: CALLING with the number 1234 shows the CALLING text followed by " 1234".
        callState.setText(dtsNumber == null ? text : text + " " + dtsNumber);
        speaker.setEnabled(inCall);
        mute.setEnabled(inCall);
        // Leaving a call unchecks both toggles, so the next call starts with them off in the view.
        if (!inCall) {
            speaker.setChecked(false);
            mute.setChecked(false);
        }
    }
}
