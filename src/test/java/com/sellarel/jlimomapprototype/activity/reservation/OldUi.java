package com.sellarel.jlimomapprototype.activity.reservation;

import android.content.Context;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.ws.obj.profile.Ws_Profile;
import stubs.booking.BookingServerStandIn;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.Config;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/**
 * Config.NEW_UI = false for each test of a class (restored after), with frames at a device's rate; the start up to
 * ReservationActivity is AppRun.startToMainScreen.
 */
public class OldUi extends ExternalResource {
    private boolean saved;

    @Override
    protected void before() {
        saved = Config.NEW_UI;
        Config.NEW_UI = false;
        framesAtDeviceRate();
    }

    @Override
    protected void after() {
        Config.NEW_UI = saved;
    }

    /**
     * What an earlier session left: a customer made on the stand-in (SaveProfile) and signed in on this device
     * (AppState.setCurrentProfile, as a sign-in does), with a ride booked on the stand-in (SaveReservation) for
     * the given time from 350 5th Avenue to 11 Wall Street, paid cash. Returns the ride's job id. Call before the app starts.
     */
    public static int signedInWithFutureRide(BookingServerStandIn booking, String email, Date when) {
        Ws_Profile saved = AppRun.customer(booking, "Ann", "Rider", "+1212555" + (1000 + Math.abs(email.hashCode() % 9000)), email);
        JsonObject job = new JsonObject();
        job.addProperty("custId", saved.getCustId());
        JsonArray addrs = new JsonArray();
        addrs.add(address("350", "5th Avenue", "10118", AppRun.HERE_LAT, AppRun.HERE_LNG));
        addrs.add(address("11", "Wall Street", "10005", 40.706877, -74.011265));
        job.add("addrList", addrs);
        JsonObject carClass = new JsonObject();
        carClass.addProperty("carClassId", "SEDAN");
        job.add("carClass", carClass);
        job.addProperty("passengers", 1);
        JsonObject cash = new JsonObject();
        cash.addProperty("type", "CA");
        cash.addProperty("name", "Cash");
        job.add("payment", cash);
        job.add("datetime", JsonParser.parseString(GsonUtils.toJson(when)));
        int jobId = AppRun.rpc(booking, "SaveReservation", job).getAsJsonObject().get("jobId").getAsInt();
        AppState.setCurrentProfile(RuntimeEnvironment.getApplication(), saved);
        return jobId;
    }

    /** Signs the customer out again: AppState keeps the profile in a static field across tests. */
    public static void signOut() {
        Context app = RuntimeEnvironment.getApplication();
        Ws_Profile p = AppState.getCurrentProfile(app);
        if (p != null) {
            AppState.logoutFromProfile(app, p);
        }
    }

    private static JsonObject address(String building, String street, String zip, double lat, double lon) {
        JsonObject a = new JsonObject();
        a.addProperty("building", building);
        a.addProperty("street", street);
        a.addProperty("city", "New York");
        a.addProperty("state", "NY");
        a.addProperty("zip", zip);
        a.addProperty("address", building + " " + street + ", New York, NY " + zip);
        a.addProperty("lat", lat);
        a.addProperty("lon", lon);
        return a;
    }

    /**
     * Frames at a device's rate: one per 16 ms of the looper's clock (AppRun.waitUntil moves it), instead of
     * Robolectric's default of a new frame as soon as one is asked for. The ride summary's passenger and luggage
     * row asks for a new layout on every layout (its spinners report a selection, the summary then rebinds its
     * rows), which on a device costs a frame each time but with the default would keep the looper busy for ever.
     */
    public static void framesAtDeviceRate() {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
    }

    /** The shown view under root whose text is that text, or null. */
    public static android.view.View withText(android.view.View root, String text) {
        if (root.getVisibility() != android.view.View.VISIBLE) {
            return null;
        }
        if (root instanceof android.widget.TextView && text.equals(String.valueOf(((android.widget.TextView) root).getText()).trim())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.view.View v = withText(g.getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Taps the first row of the list (an ExpandableListView too) whose texts contain that text. */
    public static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.texts(list.getChildAt(i)).toString().contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no row with " + text + " in " + AppRun.texts(list));
    }
}
