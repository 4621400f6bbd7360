package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.service.ReservationMonitorService;
import com.sellarel.jlimomapprototype.view.LSReservationActionButton;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.sellarel.ws.obj.profile.Ws_Profile;

import stubs.booking.BookingState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/** A signed-in customer and a ride of theirs, for the tests of the jobs that follow a ride. */
final class RideRun {

    private RideRun() {
    }

    /**
     * A customer made at the stand-in (profile saved, phone activated with the code it sent) and
     * stored on the device the way the app stores a signed-in profile (AppState.setCurrentProfile).
     */
    static Ws_Profile signedInCustomer(AppRun.Servers servers) {
        int n = servers.booking.customers().size() + 1;
        return MainScreen.activated(servers, "Ann", "Rider", String.format("+1212555%04d", n), "ann.rider" + n + "@example.com");
    }

    /**
     * Makes Android's part of binding the ride monitor service: the service is created and the
     * binder it gives is what bindService connects to. The service's 5-second timer is the
     * test's: its rounds run when the test calls poll, so a ride moves on at the test's pace.
     */
    static ReservationMonitorService monitorService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ReservationMonitorService.class);
        ReservationMonitorService service = Robolectric.buildService(ReservationMonitorService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReservationMonitorService.class), service.onBind(intent));
        Field executor = ReservationMonitorService.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(service)).shutdownNow();
        return service;
    }

    /** One round of the monitor service's timer: it asks the server about each unfinished ride (GetJobInfo). */
    static void poll(ReservationMonitorService service) throws Exception {
        Field round = ReservationMonitorService.class.getDeclaredField("monitorThread");
        round.setAccessible(true);
        ((Runnable) round.get(service)).run();
    }

    /** Monitor rounds that take the ride on screen through its statuses until it is dropped off and rating is asked. */
    static void followToRating(ReservationActivity2 main, ReservationMonitorService service) throws Exception {
        for (String status : new String[]{"ON THE WAY", "ON LOCATION", "ON TRIP"}) {
            poll(service);
            waitUntil(main, status, () -> screen(main).contains(status));
        }
        poll(service);
        waitUntil(main, "the rating question", () -> dialog().contains("Rate Ride"));
    }

    /** The markers and lines on the main screen's map. */
    @SuppressWarnings("unchecked")
    static <T> List<T> onMap(ReservationActivity2 main, String what) {
        MapView view = find(main.getWindow().getDecorView(), MapView.class);
        assertNotNull("the map view", view);
        try {
            Field f = MapView.class.getDeclaredField("map");
            f.setAccessible(true);
            GoogleMap map = (GoogleMap) f.get(view);
            Field list = GoogleMap.class.getDeclaredField(what);
            list.setAccessible(true);
            return new ArrayList<>((List<T>) list.get(map));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static List<Marker> markers(ReservationActivity2 main) {
        return onMap(main, "markers");
    }

    static List<Polyline> lines(ReservationActivity2 main) {
        return onMap(main, "polylines");
    }

    /** The points of a line on the map. */
    @SuppressWarnings("unchecked")
    static List<LatLng> points(Polyline line) throws Exception {
        Field f = Polyline.class.getDeclaredField("points");
        f.setAccessible(true);
        return (List<LatLng>) f.get(line);
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The texts on the screen as one string. */
    static String screen(ReservationActivity2 main) {
        return AppRun.texts(main.getWindow().getDecorView()).toString();
    }

    /** An address for a ride: building and street in New York at a point. */
    static JsonObject address(String building, String street, double lat, double lon) {
        JsonObject a = new JsonObject();
        a.addProperty("building", building);
        a.addProperty("street", street);
        a.addProperty("city", "New York");
        a.addProperty("state", "NY");
        a.addProperty("lat", lat);
        a.addProperty("lon", lon);
        a.addProperty("precise", true);
        return a;
    }

    static final JsonObject HERE = address("350", "5th Avenue", AppRun.HERE_LAT, AppRun.HERE_LNG);
    static final JsonObject MUSEUM = address("1000", "5th Avenue", 40.7794, -73.9632);

    /** JFK's terminal 4, an airport pickup. */
    static JsonObject jfk() {
        JsonObject a = address(null, null, 40.6441, -73.7822);
        a.addProperty("city", "Queens");
        a.addProperty("airport", "JFK");
        a.addProperty("terminal", "T4");
        a.addProperty("airlineCd", "AA");
        a.addProperty("flight", "100");
        return a;
    }

    /**
     * A sedan ride wanted now, paid cash, that the customer booked earlier (at the stand-in, as the
     * app's SaveReservation does): the ride the launcher then finds active. Its id.
     */
    static int bookedRide(AppRun.Servers servers, Ws_Profile customer, JsonObject pickUp, JsonObject dropOff) throws Exception {
        return bookedRide(servers, customer, pickUp, dropOff, "CA", "CASH");
    }

    /** The same, paid with the payment of that type and text. */
    static int bookedRide(AppRun.Servers servers, Ws_Profile customer, JsonObject pickUp, JsonObject dropOff,
            String paymentType, String paymentText) throws Exception {
        return bookedRide(servers, customer, pickUp, dropOff, paymentType, paymentText, null);
    }

    /** The same, wanted at that time (null: now). */
    static int bookedRide(AppRun.Servers servers, Ws_Profile customer, JsonObject pickUp, JsonObject dropOff,
            String paymentType, String paymentText, java.util.Date when) throws Exception {
        JsonObject job = new JsonObject();
        job.addProperty("custId", customer.getCustId());
        com.google.gson.JsonArray addresses = new com.google.gson.JsonArray();
        addresses.add(pickUp.deepCopy());
        addresses.add(dropOff.deepCopy());
        job.add("addrList", addresses);
        JsonObject carClass = new JsonObject();
        carClass.addProperty("carClassId", "SEDAN");
        carClass.addProperty("carClassDesc", "Sedan");
        carClass.addProperty("assignCarClassCode", "SD");
        carClass.addProperty("carClassMobile", true);
        carClass.addProperty("passangerQty", 3);
        carClass.addProperty("luggageQty", 2);
        job.add("carClass", carClass);
        job.addProperty("passengers", 1);
        JsonObject payment = new JsonObject();
        payment.addProperty("type", paymentType);
        payment.addProperty("details", paymentText);
        job.add("payment", payment);
        if (when != null) {
            job.add("datetime", com.google.gson.JsonParser.parseString(GsonUtils.toJson(when)));
        }
        return AppRun.rpc(servers.booking, "SaveReservation", job).get("jobId").getAsInt();
    }

    /** Moves the ride on at the stand-in by polling it, as the server would by itself. */
    static void moveOn(AppRun.Servers servers, int jobId, int steps) throws Exception {
        JsonObject p = new JsonObject();
        p.addProperty("jobId", jobId);
        for (int i = 0; i < steps; i++) {
            AppRun.rpc(servers.booking, "GetJobInfo", p);
        }
    }

    static BookingState.Ride ride(AppRun.Servers servers, int jobId) {
        for (BookingState.Ride r : servers.booking.rides()) {
            if (r.job.getJobId() == jobId) {
                return r;
            }
        }
        throw new AssertionError("no ride " + jobId);
    }

    /** AppRun.waitUntil, telling on a time-out what the screen, the last dialog and toast showed. */
    static void waitUntil(ReservationActivity2 main, String what, java.util.function.BooleanSupplier condition) {
        try {
            AppRun.waitUntil(what, condition);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; screen " + screen(main) + ", dialog " + dialog()
                    + ", toast " + toast(), e);
        }
    }

    /** Clicks the view with that id in the dialog shown last. */
    static void clickInDialog(int id) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", d);
        View v = d.findViewById(id);
        assertNotNull("view in the dialog", v);
        v.performClick();
    }

    /** Picks the entry with that text in the list of the dialog shown last (StringListDlg). */
    static void pickInDialog(int listId, String entry) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", d);
        android.widget.ListView list = d.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError(entry + " not in the list");
    }

    /** The texts of the toast shown last (the app's toasts have views of their own). */
    static String toast() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        return t == null || t.getView() == null ? "" : AppRun.texts(t.getView()).toString();
    }

    /** The texts of the dialog shown last. */
    static String dialog() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : AppRun.texts(d.getWindow().getDecorView()).toString();
    }

    /** The map fragment of the main screen. */
    static ReservationMapFragmentNewUI mapFragment(ReservationActivity2 main) {
        AppRun.waitUntil("the map fragment", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.reservation_fragment) instanceof ReservationMapFragmentNewUI);
        return (ReservationMapFragmentNewUI) main.getSupportFragmentManager().findFragmentById(R.id.reservation_fragment);
    }

    /**
     * A second of frames for the main screen's sliding panel. Robolectric draws no frames, so a
     * slide the panel has started (ViewDragHelper settling, moved on in computeScroll when a frame
     * is drawn) would never end; a later setPanelState would then abort it where it started.
     */
    static void settlePanel(ReservationActivity2 main) {
        com.sothree.slidinguppanel.SlidingUpPanelLayout panel =
                find(mapFragment(main).getView(), com.sothree.slidinguppanel.SlidingUpPanelLayout.class);
        for (int i = 0; i < 60; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            panel.computeScroll();
        }
    }

    /** The text of the main action button. */
    static String mainButton(ReservationActivity2 main) {
        return ((TextView) main.findViewById(R.id.main_action_button)).getText().toString();
    }

    /** The action button of that type in the list of action buttons, or null. */
    static LSReservationActionButton actionButton(View root, LSReservationActionButton.ActionButtonType type) {
        if (root instanceof LSReservationActionButton
                && ((LSReservationActionButton) root).getText().toString().equalsIgnoreCase(type.title)) {
            return (LSReservationActionButton) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                LSReservationActionButton b = actionButton(((ViewGroup) root).getChildAt(i), type);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    static void click(ReservationActivity2 main, LSReservationActionButton.ActionButtonType type) {
        LSReservationActionButton b = actionButton(main.getWindow().getDecorView(), type);
        assertNotNull(type.title + " button", b);
        b.performClick();
    }

    static void assertMainButton(ReservationActivity2 main, String title) {
        assertEquals(title, mainButton(main));
    }
}
