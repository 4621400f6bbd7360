/*
 * Exercises the My rides list against the booking server: rides are seeded through its RPC calls,
 * the app is started to its main screen, and the list is opened from the drawer. A completed ride
 * opens a ride screen where the test rates it, toggles between the map and the details, and
 * reorders it. Activity results are then handed back by hand through the list to the main screen.
 * An upcoming ride instead closes the list with its job id for the main screen to show, and a
 * profile the server does not know leads to an error dialog and the empty-list view.
 */
package com.sellarel.jlimomapprototype.activity.joblist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RatingBar;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.DrawerJobs;
import com.sellarel.jlimomapprototype.activity.reservation.JobMapActivity;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.fragment.JobMapFragment;
import com.sellarel.jlimomapprototype.fragment.reservation.ReservationSummaryFragment2;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.car.Ws_CarClass;
import com.sellarel.ws.obj.job.Ws_JobObj;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.booking.BookingState;

import java.util.Date;

/** My rides, from the drawer: JobListActivity2 and, for a finished or cancelled ride, JobMapActivity. */
@RunWith(RobolectricTestRunner.class)
public class MyRidesJobTest {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    @Test
    public void finishedRideOpensItsSummaryWithRouteRatingAndReorder() {
        Ws_Profile me = DrawerJobs.signedInCustomer(servers.booking, "Rita", "Rides", "rita.rides@example.com", "2125550173");
        // ride() with a null date leaves the job's date and time unset.
        final int finished = ride(me, null);
        // The test relies on four GetJobInfo calls leaving this ride COMPLETED on the server,
        // which the list wait below confirms.
        for (int i = 0; i < 4; i++) {
            JsonObject a = new JsonObject();
            a.addProperty("jobId", finished);
            AppRun.rpc(servers.booking, "GetJobInfo", a);
        }
        // The second ride is cancelled with both its job id and the customer id, so the list holds
        // one completed and one cancelled ride.
        int cancelled = ride(me, null);
        JsonObject c = new JsonObject();
        c.addProperty("jobId", cancelled);
        c.addProperty("custId", me.getCustId());
        AppRun.rpc(servers.booking, "CancelReservation", c);

        final ReservationActivity2 main = AppRun.startToMainScreen();
        final JobListActivity2 list = DrawerJobs.openFromDrawer(main, "My rides");
        final ExpandableListView rows = (ExpandableListView) list.findViewById(R.id.jl_listview);
        // The list fills asynchronously, so the test polls until both status labels are present.
        AppRun.waitUntil("the rides listed", () -> AppRun.texts(rows).contains("COMPLETED") && AppRun.texts(rows).contains("CANCELLED"));
        assertTrue(AppRun.texts(list.getWindow().getDecorView()).contains("Previous Trips"));

        // Tapping a completed ride starts the ride screen instead of closing the list, so the wait
        // polls for a started activity before following it.
        tapRide(rows, "COMPLETED");
        AppRun.waitUntil("the ride's screen", () -> shadowOf(list).peekNextStartedActivity() != null);
        final JobMapActivity map = AppRun.follow(list);
        View screen = map.getWindow().getDecorView();
        assertTrue(AppRun.texts(screen).toString(), AppRun.texts(screen).contains("#" + finished + " - COMPLETED"));
        assertTrue(AppRun.texts(screen).contains("REORDER RIDE"));
        assertTrue(AppRun.texts(screen).toString().contains("200 Central Park West"));

        // the finished, unrated ride asks for a rating
        AppRun.waitUntil("the rating dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Rate Ride"));
        // The star bar, comment field and OK button of the rating dialog are set directly; the
        // server's record must then show the job as rated, with rating 4 and the typed comment.
        Dialog rate = ShadowDialog.getLatestDialog();
        ((RatingBar) rate.findViewById(R.id.srr_ratingbar)).setRating(4);
        ((EditText) rate.findViewById(R.id.srr_et)).setText("Smooth ride");
        rate.findViewById(R.id.srr_dlg_ok_btn).performClick();
        // stored() reads the server's record again on each poll, so the wait ends once the app's
        // rating call has landed.
        AppRun.waitUntil("the rating on the server", () -> stored(finished).job.isRated());
        assertEquals(4f, stored(finished).rating, 0f);
        assertEquals("Smooth ride", stored(finished).ratingComment);
        AppRun.waitUntil("the rated ride's notice", () -> ShadowToast.getLatestToast() != null);
        // then the app fetches the rated ride again (GetJob) and refreshes the screen; let that
        // land before switching to the map
        long fetched = System.currentTimeMillis() + 2000;
        // Nothing visible marks the end of the refetch, so this condition only lets two seconds of
        // wall-clock time pass.
        AppRun.waitUntil("the rated ride fetched again", () -> System.currentTimeMillis() > fetched);

        // map / details toggle: the map with the route from the directions service
        shadowOf(map).clickMenuItem(R.id.action_show_details);
        // The route counts as drawn once the map fragment's private polyline field, read through
        // field(), is non-null; the details fragment must be gone while the map shows.
        AppRun.waitUntil("the route on the map", () -> {
            Fragment f = map.getSupportFragmentManager().findFragmentByTag(JobMapFragment.TAG);
            return f != null && field(f, "polyline") != null;
        });
        assertEquals(null, map.getSupportFragmentManager().findFragmentByTag(ReservationSummaryFragment2.TAG));
        // The same menu item switches back from the map to the details.
        shadowOf(map).clickMenuItem(R.id.action_show_details);
        AppRun.waitUntil("the details again", () -> map.getSupportFragmentManager().findFragmentByTag(ReservationSummaryFragment2.TAG) != null
                && AppRun.texts(map.getWindow().getDecorView()).contains("REORDER RIDE"));

        // reorder: the result goes back through the list to the main screen
        button(map.getWindow().getDecorView(), "REORDER RIDE").performClick();
        // Reordering finishes the ride screen with RESULT_OK, the job id under JOB_ID and a true
        // REORDER_RIDE flag, which the next asserts check.
        AppRun.waitUntil("the ride screen to close", map::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        assertEquals(finished, shadowOf(map).getResultIntent().getIntExtra("JOB_ID", -1));
        assertTrue(shadowOf(map).getResultIntent().getBooleanExtra("REORDER_RIDE", false));
        // Results are delivered by hand: the ride screen's result goes to the list, the list
        // finishes with its own result, and that result goes to the main screen.
        shadowOf(list).receiveResult(map.getIntent(), shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        AppRun.waitUntil("the list to close", list::isFinishing);
        shadowOf(main).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Pausing and resuming the main screen brings it back to the front, where it acts on the
        // result it received.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // A reordered ride is a clone with no saved job id (0 or below) that keeps the old route;
        // the text check sees the drop-off and the next assert checks the pickup.
        AppRun.waitUntil("the reordered ride on the main screen", () -> main.getReservation() != null
                && main.getReservation().getJobId() <= 0 && main.getReservation().isCloned()
                && AppRun.texts(main.getWindow().getDecorView()).toString().contains("200 Central Park West"));
        assertEquals("11 Wall Street", main.getReservation().getPUAddress().getAddress());
        // a new ride to book, nothing saved yet
        int mine = 0;
        // Counting this customer's rides on the server proves the reorder saved nothing: only the
        // two seeded rides exist.
        for (BookingState.Ride r : servers.booking.rides()) {
            mine += r.job.getCustId() == me.getCustId() ? 1 : 0;
        }
        assertEquals(2, mine);
    }

    @Test
    public void activeRideReopensOnTheMainScreen() {
        Ws_Profile me = DrawerJobs.signedInCustomer(servers.booking, "Adam", "Active", "adam.active@example.com", "2125550174");
        // Three hours ahead puts the ride under Upcoming Trips.
        final int later = ride(me, new Date(System.currentTimeMillis() + 3 * 3600 * 1000L));

        final ReservationActivity2 main = AppRun.startToMainScreen();
        final JobListActivity2 list = DrawerJobs.openFromDrawer(main, "My rides");
        final ExpandableListView rows = (ExpandableListView) list.findViewById(R.id.jl_listview);
        AppRun.waitUntil("the ride listed", () -> AppRun.texts(rows).toString().contains("200 Central Park West"));
        assertTrue(AppRun.texts(list.getWindow().getDecorView()).contains("Upcoming Trips"));
        // Tapping an upcoming ride must close the list with RESULT_OK and the job id, starting no
        // other screen.
        tapRide(rows, "200 Central Park West");
        AppRun.waitUntil("the list to close", list::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(later, shadowOf(list).getResultIntent().getIntExtra("JOB_ID", -1));
        assertEquals(null, shadowOf(list).peekNextStartedActivity());
        shadowOf(main).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // the main screen comes back to the front
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // Once resumed with that result, the main screen holds the listed ride as its reservation.
        assertEquals(later, main.getReservation().getJobId());
        AppRun.waitUntil("the ride shown on the main screen", () -> AppRun.texts(main.getWindow().getDecorView()).contains("#" + later + " - FUTURE RIDE"));
        assertTrue(AppRun.texts(main.getWindow().getDecorView()).contains("11 Wall Street"));
    }

    @Test
    public void aListTheServerRefusesIsReported() {
        Ws_Profile me = DrawerJobs.signedInCustomer(servers.booking, "Nora", "Nolist", "nora.nolist@example.com", "2125550176");
        // a profile the server does not know (e.g. removed there): GetJobList answers with an error
        Ws_Profile gone = GsonUtils.fromJson(GsonUtils.toJson(me), Ws_Profile.class);
        gone.setCustId(me.getCustId() + 500);
        com.sellarel.jlimomapprototype.appdata.AppState.setCurrentProfile(org.robolectric.RuntimeEnvironment.getApplication(), gone);
        final ReservationActivity2 main = AppRun.startToMainScreen();
        final JobListActivity2 list = DrawerJobs.openFromDrawer(main, "My rides");
        AppRun.waitUntil("the error", () -> ShadowDialog.getLatestDialog() != null
                && AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Can not load job list from server. Please try again later..."));
        // After the error, the empty-list view is visible and the progress bar hidden.
        assertEquals(View.VISIBLE, list.findViewById(R.id.jl_not_trips_found).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.jl_progressbar).getVisibility());
    }

    /**
     * Scans the server's rides by job id; it throws AssertionError instead of returning null when
     * no ride matches.
     */
    private static BookingState.Ride stored(int jobId) {
        for (BookingState.Ride r : servers.booking.rides()) {
            if (r.job.getJobId() == jobId) {
                return r;
            }
        }
        throw new AssertionError("no ride " + jobId);
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses; a missing or
     * unreadable field becomes an AssertionError.
     */
    private static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Searches depth-first and returns the first TextView, buttons included since Button extends
     * TextView, whose whole text equals the given text; returns null when none matches.
     */
    private static View button(View root, String text) {
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View v = button(((android.view.ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Taps the ride whose row shows the text. */
    static void tapRide(ExpandableListView rows, String text) {
        // Only rows currently laid out as children are searched; adding the first visible position
        // turns the child index into the adapter position that performItemClick needs. If no row
        // matches, the error lists the texts seen.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (AppRun.texts(rows.getChildAt(i)).toString().contains(text)) {
                int position = rows.getFirstVisiblePosition() + i;
                rows.performItemClick(rows.getChildAt(i), position, rows.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no ride " + text + " in " + AppRun.texts(rows));
    }

    /** A ride made on the stand-in from 11 Wall Street to 200 Central Park West. */
    private static int ride(Ws_Profile me, Date when) {
        // Builds the job with pickup, drop-off, sedan class and cash payment, serializes it with
        // Gson, saves it through SaveReservation and returns the jobId from the server's reply.
        Ws_JobObj job = new Ws_JobObj();
        job.setCustId(me.getCustId());
        job.setPUAddress(address("11", "Wall Street", "10005", 40.706877, -74.011265));
        job.setDOAddress(address("200", "Central Park West", "10024", 40.781324, -73.973988));
        Ws_CarClass cc = new Ws_CarClass();
        cc.setCarClassId("SEDAN");
        job.setCarClass(cc);
        job.setDatetime(when);
        com.sellarel.ws.obj.payment.Ws_Payment cash = new com.sellarel.ws.obj.payment.Ws_Payment();
        cash.setType("CA");
        cash.setName("Cash");
        job.setPayment(cash);
        JsonObject res = AppRun.rpc(servers.booking, "SaveReservation",
                com.google.gson.JsonParser.parseString(GsonUtils.toJson(job))).getAsJsonObject();
        return res.get("jobId").getAsInt();
    }

    /**
     * The composed address string is the number and street joined by a space, and the address is
     * marked precise.
     */
    private static Ws_Address address(String number, String street, String zip, double lat, double lon) {
        Ws_Address a = new Ws_Address();
        a.setBuilding(number);
        a.setStreet(street);
        a.setCity("New York");
        a.setState("NY");
        a.setZip(zip);
        a.setAddress(number + " " + street);
        a.setLatLng(lat, lon);
        a.setPrecise(true);
        return a;
    }
}
