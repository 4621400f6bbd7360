package com.sellarel.jlimomapprototype.activity.profile;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.booking.BookingServerStandIn;

import java.util.List;

/** Test support for the profile jobs: the drawer, dialogs, and customers made on the stand-in. */
final class ProfileJobs {

    private ProfileJobs() {
    }

    /**
     * No profile on the device. AppState keeps the current profile in a static field, which outlives
     * a test's application and database; the app's own sign-out clears it.
     */
    static void noProfileOnDevice() {
        Context app = RuntimeEnvironment.getApplication();
        AppState.logoutFromProfile(app, new Ws_Profile(-1));
    }

    /**
     * Lets the app finish what it still has on the way (answers of the stand-in to calls made at the
     * end of a test) for a second, so that none of it lands in the next test.
     */
    static void settle() {
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** A device where this profile signed in before: it is the current profile (AppState and its database row). */
    static void signedInOnDevice(Ws_Profile profile) {
        AppState.setCurrentProfile(RuntimeEnvironment.getApplication(), profile);
    }

    /** Opens the main screen's drawer (as its toggle does) and waits until it is open. */
    static android.support.v4.widget.DrawerLayout openDrawer(ReservationActivity2 main) {
        android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout);
        // what the main screen still has pending (it closes the drawer 300 ms after opening the profile)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        drawer.openDrawer(android.view.Gravity.START);
        // The drawer slides by its drag helper on each drawn frame; no frame is drawn here, so the
        // test takes the drawing's part (computeScroll) while the clock moves.
        AppRun.waitUntil("the drawer to open", () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(android.view.Gravity.START);
        });
        return drawer;
    }

    /** Taps the shown view under root whose text is this, once it shows. */
    static void tap(View root, String text) {
        AppRun.waitUntil("a view showing " + text, () -> find(root, text) != null);
        find(root, text).performClick();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString().trim())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Answers the sign-in screen the activity started for a result (Google's or Facebook's stand-in). */
    static void answer(Activity activity, String action, int resultCode, android.content.Intent data) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("a screen started for a result", started);
        org.junit.Assert.assertEquals(action, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    /** Types a phone number into a PhoneNumberView. */
    static void typePhone(View phoneNumberView, String number) {
        ((android.widget.EditText) phoneNumberView.findViewById(R.id.phone_number_view_phone_number_et)).setText(number);
    }

    /** The dialog shown last, still showing. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", d);
        return d;
    }

    /** Waits for a shown dialog holding the view with this id, and returns it. */
    static Dialog waitForDialogWith(int id) {
        AppRun.waitUntil("a dialog with view " + id, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    static List<String> dialogTexts() {
        return AppRun.texts(dialog().getWindow().getDecorView());
    }

    static void waitForDialogText(String text) {
        AppRun.waitUntil("a dialog showing " + text, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && dialogTexts().toString().contains(text));
    }

    static void click(Dialog d, int id) {
        View v = d.findViewById(id);
        assertNotNull("view in dialog", v);
        v.performClick();
    }

    /**
     * A customer the stand-in knows, made through its own JSON-RPC methods (SaveProfile, then
     * SaveUsernamePassword when a username is given); returns the profile it stored.
     */
    static Ws_Profile customer(BookingServerStandIn server, String first, String last, String email, String phone,
                               String username, String password) {
        Ws_Profile saved = AppRun.customer(server, first, last, phone, email);
        if (username != null) {
            JsonObject up = new JsonObject();
            up.add("profile", JsonParser.parseString(com.sellarel.jlimomapprototype.utils.GsonUtils.toJson(saved)));
            up.addProperty("username", username);
            up.addProperty("password", password);
            AppRun.rpc(server, "SaveUsernamePassword", up);
        }
        return server.customers().stream().filter(c -> c.profile.getCustId() == saved.getCustId())
                .findFirst().get().profile;
    }

    /** The one customer the stand-in holds that passes the test. */
    static stubs.booking.BookingState.Customer stored(BookingServerStandIn server, java.util.function.Predicate<stubs.booking.BookingState.Customer> test) {
        List<stubs.booking.BookingState.Customer> found = new java.util.ArrayList<>();
        for (stubs.booking.BookingState.Customer c : server.customers()) {
            if (test.test(c)) {
                found.add(c);
            }
        }
        org.junit.Assert.assertEquals("customers found", 1, found.size());
        return found.get(0);
    }
}
