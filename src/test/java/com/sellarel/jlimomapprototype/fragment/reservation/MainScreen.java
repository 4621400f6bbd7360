package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.view.addressbar.AddressItemView;
import com.sellarel.jlimomapprototype.view.mainscreen.IMapTargetView;
import com.sellarel.jlimomapprototype.view.addressbar.LSMobileAddressBarView;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.booking.BookingState;

import java.util.ArrayList;
import java.util.List;

/** Test support for the main-screen jobs: a signed-in customer, the main screen, its views. */
final class MainScreen {

    private MainScreen() {
    }

    /**
     * Signs a customer up on the booking stand-in (SaveProfile, as the app's sign-up does) and stores
     * the answer on the device the way the app does after sign-in (AppState.setCurrentProfile).
     */
    static Ws_Profile signedIn(AppRun.Servers servers, String first, String last, String phone, String email) {
        Ws_Profile saved = AppRun.customer(servers.booking, first, last, phone, email);
        AppState.setCurrentProfile(RuntimeEnvironment.getApplication(), saved);
        return saved;
    }

    /** As signedIn, with the phone number already activated on the stand-in (ReqProfileActivation, ActivateProfile). */
    static Ws_Profile activated(AppRun.Servers servers, String first, String last, String phone, String email) {
        Ws_Profile p = signedIn(servers, first, last, phone, email);
        JsonObject params = new JsonObject();
        params.addProperty("deviceId", "test-device");
        params.addProperty("profile", GsonUtils.toJson(p));
        AppRun.rpc(servers.booking, "ReqProfileActivation", params);
        params.addProperty("activationCode", servers.booking.codeSentTo(phone));
        AppRun.rpc(servers.booking, "ActivateProfile", params);
        p.setActive(true);
        p.setPhoneNumberActive(true);
        AppState.setCurrentProfile(RuntimeEnvironment.getApplication(), p);
        return p;
    }

    /** Taps the main action button and waits for the ride to reach the stand-in. */
    static BookingState.Ride request(AppRun.Servers servers, ReservationActivity2 main) {
        int before = servers.booking.rides().size();
        mainButton(main).performClick();
        AppRun.waitUntil("the ride on the server", () -> servers.booking.rides().size() > before);
        return servers.booking.rides().get(before);
    }

    /** The app started to its main screen, with the map fragment showing the pickup address. */
    static ReservationActivity2 start() {
        final ReservationActivity2 main = AppRun.startToMainScreen();
        AppRun.waitUntil("the map fragment", () -> fragment(main) != null);
        AppRun.waitUntil("the pickup address", () -> shows(main, "350 5th Avenue"));
        return main;
    }

    static ReservationMapFragmentNewUI fragment(ReservationActivity2 main) {
        return (ReservationMapFragmentNewUI) main.getSupportFragmentManager().findFragmentById(R.id.reservation_fragment);
    }

    static boolean shows(ReservationActivity2 main, String text) {
        return AppRun.texts(main.getWindow().getDecorView()).contains(text);
    }

    static TextView mainButton(ReservationActivity2 main) {
        TextView b = (TextView) main.findViewById(R.id.main_action_button);
        assertNotNull("the main action button", b);
        return b;
    }

    /** The dialog shown last, once it is showing. */
    static Dialog dialog(String what) {
        AppRun.waitUntil(what, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a dialog showing a text that contains the given one. */
    static Dialog dialogShowing(final String text) {
        AppRun.waitUntil("a dialog showing \"" + text + "\"", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && AppRun.texts(d.getWindow().getDecorView()).toString().contains(text);
        });
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog d, int id) {
        View v = d.findViewById(id);
        assertNotNull("view in the dialog", v);
        v.performClick();
    }

    static void click(ReservationActivity2 main, int id) {
        View v = main.findViewById(id);
        assertNotNull("view on the screen", v);
        assertEquals(View.VISIBLE, v.getVisibility());
        v.performClick();
    }

    /** The views of a type under a view, shown or not, in layout order. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }

    static AddressItemView addressItem(ReservationActivity2 main, AddressItemView.AddressItemType type) {
        for (AddressItemView item : all(main.getWindow().getDecorView(), AddressItemView.class)) {
            if (item.getType() == type) {
                return item;
            }
        }
        throw new AssertionError("no " + type + " in the address bar");
    }

    /** Taps the pin in the middle of the map (the map target) to take the map position for the address it shows. */
    static void tapPin(ReservationActivity2 main) {
        final View pin = main.findViewById(R.id.map_target_view);
        AppRun.waitUntil("the pin to show its address state", () -> pin.getVisibility() == View.VISIBLE && pin.getWidth() > 0
                && ((IMapTargetView) pin).getViewState() != IMapTargetView.ViewState.ADDRESS_SEARCH);
        for (int i = 0; i < 20; i++) {
            AppRun.waitUntil("a moment", () -> true);
        }
        long t = android.os.SystemClock.uptimeMillis();
        float x = pin.getWidth() / 2f, y = pin.getHeight() / 2f - 2;
        pin.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pin.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Taps the address item, types the text and picks the suggestion that contains pick. */
    static void typeAndPick(ReservationActivity2 main, AddressItemView item, String text, String pick) {
        item.performClick();
        idle();
        item.getTextEditView().setText(text);
        ListView list = all(all(main.getWindow().getDecorView(), LSMobileAddressBarView.class).get(0), ListView.class).get(0);
        AppRun.waitUntil("the suggestion " + pick, () -> suggestion(list, pick) >= 0);
        int i = suggestion(list, pick);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        idle();
    }

    /** The position of the shown list row whose texts contain the text. */
    static int position(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.texts(list.getChildAt(i)).toString().contains(text)) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        throw new AssertionError("no row with " + text + " in " + AppRun.texts(list));
    }

    private static int suggestion(ListView list, String text) {
        if (list.getVisibility() != View.VISIBLE || list.getAdapter() == null) {
            return -1;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).contains(text)
                    || AppRun.texts(list.getAdapter().getView(i, null, list)).toString().contains(text)) {
                return i;
            }
        }
        return -1;
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
