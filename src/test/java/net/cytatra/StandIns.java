/*
 * Builds what each Robolectric test needs and removes it in close: the constructor starts the SIP
 * gateway on port 5060 and the provisioning server on a free port, points GlobalApp at them, fakes
 * a Wi-Fi connection, grants permissions, makes the default ringtone playable and serves contacts
 * and call log from one in-memory SQLite database through PhoneProvider. Tests create one per test
 * and close it afterwards. addContact and callLog work on that database directly, and waitFor
 * polls a condition while running the main looper.
 */
package net.cytatra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.io.File;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import app.global.GlobalApp;
import stubs.ProvisioningServer;
import stubs.SipGateway;

/**
 * The tests' phone: both stand-ins on loopback with the app's settings pointed at them, Wi-Fi
 * connected, the permissions granted, a default ringtone, and a contacts and call log provider.
 */
public class StandIns {

    public static final String USER = "3001112233";
    public static final String PASSWORD = "clave123";

    public SipGateway gateway;
    public ProvisioningServer provisioning;

    public StandIns() throws Exception {
        // The gateway's port is fixed, so only one instance can run at a time; both servers read
        // the same accounts file.
        gateway = new SipGateway(5060, new File("stubs/accounts.txt"), new File("stubs/directory.txt"));
        gateway.start();
        // Port 0 takes any free port, read back with getPort to build the URL.
        provisioning = new ProvisioningServer(0, new File("stubs/accounts.txt"), "127.0.0.1");
        provisioning.start();
        // These are static fields, so they stay set for every later test in the same JVM.
        GlobalApp.PROVISIONING_URL = "http://127.0.0.1:" + provisioning.getPort() + "/";
        GlobalApp.PING_HOST = "127.0.0.1";
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The loopback address becomes the device's Wi-Fi address.
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CALL_LOG);
        // ShadowMediaPlayer needs media info registered for a data source before a player on it
        // can be prepared; here the ringtone gets a 1000 ms length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Static so that every PhoneProvider instance Robolectric creates shares this one
        // database.
        PhoneProvider.db = SQLiteDatabase.create(null);
        // The tables hold only the columns named here, so a query or insert for any other column
        // fails in SQLite.
        PhoneProvider.db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, data4 TEXT, photo_uri TEXT)");
        PhoneProvider.db.execSQL("CREATE TABLE calls (number TEXT, date INTEGER, duration INTEGER, type INTEGER, new INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT)");
        // One class serves both authorities; table() picks the table from the URI's authority.
        Robolectric.setupContentProvider(PhoneProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(PhoneProvider.class, CallLog.AUTHORITY);
    }

    /**
     * Each instance's close frees port 5060 and drops the database, so the next test starts empty.
     */
    public void close() {
        gateway.close();
        provisioning.close();
        PhoneProvider.db.close();
    }

    public static void addContact(String name, String number) {
        ContentValues values = new ContentValues();
        // The lookup key comes from the name, so two rows under one name share a key, as the two
        // rows with one name in MainActivityTest do.
        values.put("lookup", "lookup-" + name);
        values.put("display_name", name);
        values.put("data4", number);
        PhoneProvider.db.insert("data", null, values);
    }

    /** The call log's entries: number, duration and type of each. */
    public static Cursor callLog() {
        return PhoneProvider.db.query("calls", new String[]{"number", "duration", "type"}, null, null, null, null, null);
    }

    /** Waits up to fifteen seconds for the condition, running the main looper meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 300 rounds of 50 ms give the fifteen seconds; the looper is idled before each check so
        // work posted to the main thread runs.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // Reaching here fails the calling test.
        Assert.fail("condition not met");
    }

    /** Contacts rows in the table "data", call log rows in "calls". */
    public static class PhoneProvider extends ContentProvider {
        static SQLiteDatabase db;

        private static String table(Uri uri) {
            // Every URI that is not the call log's, contacts included, goes to "data".
            return CallLog.AUTHORITY.equals(uri.getAuthority()) ? "calls" : "data";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query(table(uri), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            db.insert(table(uri), null, values);
            // Returns the URI it was given, not the new row's URI.
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete and update change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
