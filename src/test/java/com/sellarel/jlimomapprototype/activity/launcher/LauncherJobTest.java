/*
 * Drives the launcher from a fresh start to the main screen and through the gates it can stop at:
 * the GPS question, forced and optional update dialogs, a server message with Quit or Continue,
 * and a server that does not answer. Tests change the booking server's init parameters before
 * launching, and the @After method resets the version and message for the next test. launch() sets
 * the location providers before the activity is built, and the helpers wait for a dialog by its
 * text or for the main screen to be started. Two tests first prepare files on disk: legacy WebView
 * storage to migrate and a first-version database to upgrade.
 */
package com.sellarel.jlimomapprototype.activity.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.EarlierSession;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.AddressUtils;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.database.AppDb;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import stubs.booking.BookingServerStandIn;

/** The splash (LauncherActivity) up to the main screen, and its gates. */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobTest {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void serverAsSeeded() {
        // The server instance is shared by the class, so any version or message a test sets would
        // otherwise reach later tests.
        servers.booking.initParam().addProperty("majorAndroidAppVersion", 1);
        servers.booking.initParam().addProperty("minorAndroidAppVersion", 0);
        servers.booking.initParam().remove("serverMessage");
    }

    /**
     * Both the GPS and network providers get the same state; setup() takes the activity through
     * create, start and resume.
     */
    private LauncherActivity launch(boolean locationOn) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, locationOn);
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /** The app's own dialog showing this text, once it is up. */
    private static Dialog dialogWith(String text) {
        // Dialogs appear only after the server replies, so this polls until the latest dialog is
        // showing and contains the text.
        AppRun.waitUntil("a dialog with \"" + text + "\"", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains(text));
        return ShadowDialog.getLatestDialog();
    }

    private static void waitForMainScreen(LauncherActivity launcher) {
        AppRun.waitUntil("the main screen", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        // getNextStartedActivity, unlike peek, consumes the intent it checks.
        assertEquals(ReservationActivity2.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    /** The legacy WebView storage of the app's first version: customer id and device id, UTF-16LE. */
    private void legacyStorage(int custId, String deviceId) {
        // Values are written as UTF-16LE bytes into ItemTable under the profile and device-id
        // keys, at this storage path under the app's data directory.
        File f = new File(app.getApplicationInfo().dataDir + "/app_webview/Local Storage/file__0.localstorage");
        f.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        // With ON CONFLICT REPLACE, inserting a key that already exists overwrites its value.
        db.execSQL("CREATE TABLE ItemTable (key TEXT UNIQUE ON CONFLICT REPLACE, value BLOB NOT NULL ON CONFLICT FAIL)");
        db.execSQL("INSERT INTO ItemTable VALUES (?, ?)", new Object[]{"jlimo_profile", String.valueOf(custId).getBytes(StandardCharsets.UTF_16LE)});
        db.execSQL("INSERT INTO ItemTable VALUES (?, ?)", new Object[]{"jlimo_device_id", deviceId.getBytes(StandardCharsets.UTF_16LE)});
        db.close();
    }

    @Test
    public void launcherMigratesLoadsReferenceDataAndAsksForGps() throws Exception {
        Ws_Profile customer = EarlierSession.newCustomer(servers.booking, "2125550401");
        legacyStorage(customer.getCustId(), "LEGACY-DEVICE-7");
        try {
            // With location off, the launcher asks about GPS; the negative button declines, and
            // the start goes on to the main screen.
            LauncherActivity launcher = launch(false);
            AppRun.waitUntil("the GPS question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Would you like to enable GPS?", String.valueOf(shadowOf(gps).getMessage()));
            gps.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            waitForMainScreen(launcher);

            // migration: the legacy customer is signed in, the legacy device id kept (the server echoes it)
            assertEquals(customer.getCustId(), AppState.getCurrentProfile(app).getCustId());
            // The first name can only have come from the server's record for the migrated customer
            // id.
            assertEquals("Ann", AppState.getCurrentProfile(app).getNameFirst());
            assertEquals("LEGACY-DEVICE-7", DeviceUtils.getDeviceId(app));
            // reference data
            DbProvider db = new DbProvider(app);
            assertEquals(1, db.getLanguageList().size());
            assertEquals(4, db.getCarClasses().size());
            assertFalse(db.getPaymentTypes().isEmpty());
            String[] icons = new File(app.getFilesDir(), "icons").list();
            assertTrue("icons in filesDir/icons", icons != null && icons.length > 0);
            AtomicReference<Object> towns = new AtomicReference<>();
            // The assertion right after this call needs the cached town list delivered before the
            // call returns; onError leaves the reference null, so the assertion fails.
            AddressUtils.getBTHCityCached(new AddressUtils.GetBTHCityCallback() {
                @Override
                public void onSuccess(com.sellarel.ws.obj.Ws_BTHTownList townList) {
                    towns.set(townList);
                }

                @Override
                public void onError(String msg) {
                }
            });
            assertTrue("by-the-hour towns cached at start", towns.get() != null);
        } finally {
            // Signs the migrated customer out whether or not the assertions passed.
            AppState.logoutFromProfile(app, AppState.getCurrentProfile(app));
        }
    }

    /**
     * An install whose database the app's first version made (the icon table only, version 1):
     * the start upgrades it through every step and reaches the main screen with the reference data.
     */
    @Test
    public void databaseOfTheFirstVersionIsUpgradedAtStart() {
        // The file holds only the icon table at version 1 before the launcher runs, so opening it
        // must run every upgrade step.
        File f = app.getDatabasePath("application.db");
        f.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(f, null);
        old.execSQL(AppDb.IconTbl.CREATE_SQL);
        old.setVersion(1);
        old.close();
        waitForMainScreen(launch(true));
        assertEquals(4, new DbProvider(app).getCarClasses().size());
    }

    @Test
    public void higherServerMajorForcesTheUpdate() {
        // A major version of 2, above the reset value of 1, makes the update dialog mandatory.
        servers.booking.initParam().addProperty("majorAndroidAppVersion", 2);
        LauncherActivity launcher = launch(true);
        Dialog d = dialogWith("You must update application before use it");
        // Yes opens the store with ACTION_VIEW and finishes the launcher.
        d.findViewById(R.id.q_dlg_yes_btn).performClick();
        Intent store = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.talnodex.mobile.android", store.getDataString());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void higherMinorOffersTheUpdateThenTheServerMessageLetsTheUserContinue() {
        // A higher minor version only offers the update; its No button skips it, and the message
        // dialog that follows shows Quit and Continue, with Continue on its no button.
        servers.booking.initParam().addProperty("minorAndroidAppVersion", 0.5);
        servers.booking.initParam().addProperty("serverMessage", "Few cars tonight");
        LauncherActivity launcher = launch(true);
        dialogWith("New version of application is available").findViewById(R.id.q_dlg_no_btn).performClick();
        Dialog msg = dialogWith("Few cars tonight");
        assertTrue(AppRun.texts(msg.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Quit", "Continue")));
        msg.findViewById(R.id.q_dlg_no_btn).performClick();
        waitForMainScreen(launcher);
    }

    @Test
    public void serverMessageQuitEndsTheStart() {
        servers.booking.initParam().addProperty("serverMessage", "Closed for maintenance");
        LauncherActivity launcher = launch(true);
        // In the message dialog the yes button is Quit: the launcher finishes and starts nothing.
        dialogWith("Closed for maintenance").findViewById(R.id.q_dlg_yes_btn).performClick();
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void noAnswerFromTheServerShowsCantStart() throws Exception {
        // The port is kept so that the server restarted in the finally block answers at the same
        // URL the app uses.
        int port = java.net.URI.create(servers.booking.url()).getPort();
        // the URL monitor's first probe, as the app starts, still finds the server (else it moves to the backup, down here)
        AppRun.waitUntil("the URL monitor's first probe", () -> servers.booking.monitorProbes() > 0);
        servers.booking.stop();
        try {
            LauncherActivity launcher = launch(true);
            Dialog d = dialogWith("Can not start application");
            d.findViewById(R.id.msg_dlg_ok_btn).performClick();
            assertTrue(launcher.isFinishing());
            assertNull(shadowOf(launcher).getNextStartedActivity());
        } finally {
            // Reassigning the shared static field gives the remaining tests a running server
            // again.
            servers.booking = BookingServerStandIn.start(port);
        }
    }
}
