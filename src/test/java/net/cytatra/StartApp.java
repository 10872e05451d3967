/*
 * Starts SoftphoneService and MainActivity in the same order as MainActivityTest.startApp, fills
 * the login form, waits for the status line to settle and draws the window into a bitmap before
 * stopping the service. No servers are started here; whatever answers at the app's configured
 * addresses is used.
 */
package net.cytatra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import net.cytatra.claro.softphone.MainActivity;
import net.cytatra.claro.softphone.R;
import net.cytatra.service.SoftphoneService;

/**
 * The app's start under Robolectric, the Android host here: MainActivity and its service against
 * stand-ins already running (README, "Start"). Not part of the test run. It logs in with the
 * system properties softphone.user and softphone.password, prints the status line and saves the
 * screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted here because StandIns, which would grant them, is not used.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CALL_LOG);
        SoftphoneService service = Robolectric.buildService(SoftphoneService.class).create().get();
        // Robolectric hands this service's binder to the activity's bindService, so both use the
        // same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoftphoneService.class), service.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start intent the activity issued is taken from the shadow and delivered by hand,
        // since Robolectric does not run it on its own.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);

        ((EditText) activity.findViewById(R.id.username)).setText(System.getProperty("softphone.user", StandIns.USER));
        ((EditText) activity.findViewById(R.id.password)).setText(System.getProperty("softphone.password", StandIns.PASSWORD));
        activity.onLogin(null);
        TextView status = (TextView) activity.findViewById(R.id.status);
        // Success and any error text both end the wait, so the run finishes either way; waitFor
        // fails after fifteen seconds.
        StandIns.waitFor(() -> status.getText().toString().matches("REGISTRADO|.*REVISA.*|.*ERROR.*"));
        System.out.println("STATUS: " + status.getText());

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode is what makes draw produce real pixels; the size comes from the
        // decor view laid out by setup.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Fails if the target directory does not exist.
        FileOutputStream png = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        service.stopService();
    }
}
