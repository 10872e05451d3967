/*
 * Drives MainActivity and SoftphoneService under Robolectric against fresh servers for each test:
 * logging in from the form, listing, merging and filtering contacts and calling one, a refused
 * call, an incoming call answered, the contacts adapter's rows, and the controls during a call.
 * startApp copies Android's start order: the service is created and its binder given to
 * bindService, the activity is set up, then the start command is delivered. startRegistered stores
 * a login first so the app registers without the form. Views are found by id or by button text,
 * and anything that crosses threads is awaited with waitFor.
 */
package net.cytatra.claro.softphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import net.cytatra.StandIns;
import net.cytatra.service.SoftphoneService;

/**
 * MainActivity as Android starts it, with its service bound, against both stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandIns standIns;
    private SoftphoneService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns();
    }

    @After
    public void tearDown() {
        // service is still null when a test fails before startApp.
        if (service != null) {
            service.stopService();
        }
        standIns.close();
    }

    private void startApp() {
        service = Robolectric.buildService(SoftphoneService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoftphoneService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The activity's start intent is delivered by hand, since Robolectric does not start
        // services by itself.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startRegistered() throws Exception {
        // These saved values make the app start as already logged in.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("accountUsername", StandIns.USER)
                .putString("accountPassword", StandIns.PASSWORD).putBoolean("IS_LOGIN", true).commit();
        startApp();
        StandIns.waitFor(() -> status().equals("REGISTRADO"));
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    /** The button showing that text. */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void click(String text) {
        button(activity.getWindow().getDecorView(), text).performClick();
    }

    @Test
    public void loginRegistersAndSaysRegistrado() throws Exception {
        startApp();
        ((EditText) activity.findViewById(R.id.username)).setText(StandIns.USER);
        ((EditText) activity.findViewById(R.id.password)).setText(StandIns.PASSWORD);
        click("Ingresar");
        StandIns.waitFor(() -> status().equals("REGISTRADO")
                && PreferenceManager.getDefaultSharedPreferences(app).getBoolean("IS_LOGIN", false));
        // The login form is hidden once registered.
        assertEquals(View.GONE, activity.findViewById(R.id.loginForm).getVisibility());
    }

    @Test
    public void contactsMergeFilterAndCallInE164() throws Exception {
        // Four rows: two numbers under one name, a seven-digit number with no subscriber form, and
        // a contact with no number; the list shows three contacts because the two same-name rows
        // merge.
        StandIns.addContact("Ana Pérez", "+573001234567");
        StandIns.addContact("Ana Pérez", "+5712345678");
        StandIns.addContact("Bruno", "1234567");
        StandIns.addContact("Carla", null);
        startRegistered();
        TextView info = (TextView) activity.findViewById(R.id.contact_search_info);
        ListView list = (ListView) activity.findViewById(R.id.contactList);
        assertEquals("Se encontraron 3 contactos.", info.getText().toString());

        // A contact with no number gets a toast, while one whose number cannot be converted gets a
        // dialog.
        list.performItemClick(null, 2, 2);
        assertEquals("El contacto no tiene un número reconocible.", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("El contacto no tiene un número valido. ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) activity.findViewById(R.id.contact_search_field)).setText("ana");
        // The search runs asynchronously, so the count is awaited rather than read at once.
        StandIns.waitFor(() -> info.getText().toString().equals("Se encontraron 1 contactos."));
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The merged contact offers both numbers in subscriber form, as
        // E164Parse.getSubscriberNumber gives them.
        assertArrayEquals(new CharSequence[]{"033001234567", "2345678"}, shadowOf(dialog).getItems());
        // the dialog outlives a rotation
        controller.recreate();
        // Idled so the recreated activity can show its dialog again before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"033001234567", "2345678"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(0);
        // Choosing the subscriber form still dials the E.164 form; await waits up to 5000 ms for
        // that text to reach the gateway.
        assertTrue(standIns.gateway.await("INVITE sip:+573001234567@", 5000));
    }

    @Test
    public void failedCallShowsItsMessage() throws Exception {
        startRegistered();
        ((EditText) activity.findViewById(R.id.number)).setText("+573000000000");
        click("Llamar");
        // The gateway's refusal of this number reaches the status line as its mapped message.
        StandIns.waitFor(() -> status().equals("NUMERO DE DESTINO NO PERMITIDO"));
    }

    @Test
    public void incomingCallShowsOnTheOpenScreen() throws Exception {
        startRegistered();
        // The gateway sends an INVITE from this number; Caller takes it from the From header and
        // the screen shows it.
        standIns.gateway.ring("3009998877");
        TextView callState = (TextView) activity.findViewById(R.id.callState);
        StandIns.waitFor(() -> callState.getText().toString().equals("Llamada entrante 3009998877"));
        click("Contestar");
        StandIns.waitFor(() -> callState.getText().toString().equals("En llamada 3009998877"));
    }

    @Test
    public void contactsAdapterRowsAndColours() {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        // A row named END_LIST_CONTACT shows an empty name and hides the initial.
        contacts.add(new Contact(1, "a", "END_LIST_CONTACT", null, null));
        contacts.add(new Contact(2, "b", "Ana", "+573001234567", null));
        ContactsAdapter adapter = new ContactsAdapter(app, contacts);
        View end = adapter.getView(0, null, null);
        assertEquals("", ((TextView) end.findViewById(R.id.tvContactName)).getText().toString());
        assertEquals(View.INVISIBLE, end.findViewById(R.id.textViewContact).getVisibility());
        TextView initial = (TextView) adapter.getView(1, null, null).findViewById(R.id.textViewContact);
        assertEquals("A", initial.getText().toString());
        // The initial comes from the name's first letter, and this contact's background is
        // expected to be colorContactRed.
        assertEquals(app.getResources().getColor(R.color.colorContactRed), ((ColorDrawable) initial.getBackground()).getColor());
    }

    @Test
    public void inCallControls() throws Exception {
        startRegistered();
        ((EditText) activity.findViewById(R.id.number)).setText("+573001234567");
        click("Llamar");
        View speaker = activity.findViewById(R.id.speaker);
        // The speaker button is enabled once the call is up; "OK" is the status shown for the 200.
        StandIns.waitFor(speaker::isEnabled);
        assertEquals("OK", status());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The proximity wake lock is held while the earpiece is in use and released when the
        // speaker comes on.
        PowerManager.WakeLock proximity = ShadowPowerManager.getLatestWakeLock();
        assertTrue(proximity.isHeld());

        speaker.performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertFalse(proximity.isHeld());
        activity.findViewById(R.id.mute).performClick();
        assertTrue(audio.isMicrophoneMute());

        // Plugging a headset, state 1, turns the speaker off and shows its own status.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        StandIns.waitFor(() -> status().equals("AUDÍFONOS CONECTADOS"));
        assertFalse(audio.isSpeakerphoneOn());

        // Pressing 5 during a call must send at least eight more RTP packets and leave the number
        // field unchanged.
        int before = standIns.gateway.rtpCount();
        click("5");
        StandIns.waitFor(() -> standIns.gateway.rtpCount() >= before + 8);
        assertEquals("+573001234567", ((EditText) activity.findViewById(R.id.number)).getText().toString());
        // Hanging up an answered outgoing call must send BYE.
        click("Colgar");
        assertTrue(standIns.gateway.await("BYE", 5000));
    }
}
