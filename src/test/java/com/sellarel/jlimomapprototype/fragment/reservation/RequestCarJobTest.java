/*
 * Covers what happens when REQUEST A CAR or CREATE RESERVATION is tapped on the main screen. It
 * tests activation by SMS code, a device with no profile, terms that must be agreed, the list of
 * existing rides shown before a save, a save the server refuses, and opening an existing ride
 * instead of booking a new one. The servers are shared by the class, so helpers and checks filter
 * rides and customers by the test customer's id. seedAgain restores the flags after every test,
 * and the test that removes a price puts it back in a finally block. newRide, customer and rides
 * are helpers for the tests.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.profile.ProfileActivity2;
import com.sellarel.jlimomapprototype.activity.profile.ProfileActivityUtils;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.utils.ActivityUtils;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.booking.BookingState;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/** Request a car now / save a future reservation, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class RequestCarJobTest {
    /**
     * Static class rule: the booking state persists from one test to the next, and the test
     * methods allow for that.
     */
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    /** The flags and prices a test changed at the stand-in go back to the seed's. */
    @After
    public void seedAgain() {
        // showTermsAndConditions is set back to false, while checkForExistingJobsBeforeSave is
        // removed altogether.
        servers.booking.initParam().addProperty("showTermsAndConditions", false);
        servers.booking.initParam().remove("checkForExistingJobsBeforeSave");
    }

    /** A signed-in user taps REQUEST A CAR, enters the activation code the server sent, and the ride is booked. */
    @Test
    public void requestACarNowWithActivation() {
        // Unlike the customers from MainScreen.activated in the other tests, this one still gets
        // the activation dialog when REQUEST A CAR is tapped.
        Ws_Profile me = MainScreen.signedIn(servers, "Ann", "Lee", "2125550123", "ann@example.com");
        ReservationActivity2 main = MainScreen.start();
        assertEquals("REQUEST A CAR", MainScreen.mainButton(main).getText().toString());

        MainScreen.mainButton(main).performClick();
        Dialog activate = MainScreen.dialog("the activation dialog");
        // The code is read from the server's record of what it sent to this number; it is null if
        // nothing was sent.
        String code = servers.booking.codeSentTo("2125550123");
        assertTrue("a code was sent by SMS", code != null);
        ((EditText) activate.findViewById(R.id.ap_first_name_et)).setText(code);
        MainScreen.click(activate, R.id.ap_dlg_activate_btn);

        // Rides are matched by customer id, because other tests of the class may already have
        // rides on the shared server.
        AppRun.waitUntil("the ride on the server", () -> servers.booking.rides().stream().anyMatch(r -> r.job.getCustId() == me.getCustId()));
        BookingState.Ride ride = servers.booking.rides().stream().filter(r -> r.job.getCustId() == me.getCustId()).findFirst().get();
        assertEquals(me.getCustId(), ride.job.getCustId());
        // The customer's profile on the server must now record the charge agreement.
        assertTrue(servers.booking.customers().stream().filter(c -> c.profile.getCustId() == me.getCustId()).findFirst().get().profile.isChargeAgree());
        assertTrue(ride.job.getAddrList().get(0).getAddress().contains("350 5th Avenue"));
        AppRun.waitUntil("the ride's status on screen", () -> MainScreen.shows(main, "#" + ride.job.getJobId() + " - LOOKING FOR A DRIVER"));
        assertTrue(MainScreen.shows(main, "CANCEL RIDE"));
    }

    /** With no profile on the device, REQUEST A CAR asks to sign in and opens the profile screen for the check; nothing is booked. */
    @Test
    public void withoutAProfileTheProfileScreenComesFirst() {
        // The number of rides is taken before the tap, because the shared server may already hold
        // rides from other tests; nothing must be added.
        int rides = servers.booking.rides().size();
        ReservationActivity2 main = MainScreen.start();
        MainScreen.mainButton(main).performClick();
        Dialog ask = MainScreen.dialogShowing("You are not registered user for this application");
        MainScreen.click(ask, R.id.msg_dlg_ok_btn);
        // The next started activity is only peeked here; getNextStartedActivity below takes it.
        AppRun.waitUntil("the profile screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity2.class.getName(), next.getComponent().getClassName());
        // The args bundle marks the profile screen as opened for the profile check.
        assertTrue(next.getBundleExtra(ActivityUtils.ARGS).getBoolean(ProfileActivityUtils.CHECK_PROFILE_CALLER));
        assertEquals(rides, servers.booking.rides().size());
    }

    /** The server asks for the terms: the user reads them (terms.html), agrees, the profile is saved with the agreement and the car requested. */
    @Test
    public void termsAgreedThenTheCarIsRequested() {
        servers.booking.initParam().addProperty("showTermsAndConditions", true);
        Ws_Profile me = MainScreen.activated(servers, "Bo", "Cho", "2125550141", "bo@example.com");
        ReservationActivity2 main = MainScreen.start();
        MainScreen.mainButton(main).performClick();
        Dialog terms = MainScreen.dialogShowing("Terms and conditions");
        // The WebView is looked up inside the dialog's window; it must have loaded terms.html from
        // the booking server's own URL.
        WebView page = RideRun.find(terms.getWindow().getDecorView(), WebView.class);
        assertEquals(servers.booking.url() + "/terms.html", shadowOf(page).getLastLoadedUrl());
        // Before the user agrees, the server has no agreement on the profile.
        assertFalse(customer(me).profile.isChargeAgree());
        // The one yes tap must save both the agreement and the ride, which the next lines check in
        // that order.
        MainScreen.click(terms, R.id.one_button_view_body_question_dlg_yes_btn);

        AppRun.waitUntil("the ride on the server", () -> !rides(me).isEmpty());
        assertTrue(customer(me).profile.isChargeAgree());
        BookingState.Ride ride = rides(me).get(0);
        AppRun.waitUntil("the ride's status on screen", () -> MainScreen.shows(main, "#" + ride.job.getJobId() + " - LOOKING FOR A DRIVER"));
    }

    /** The user turns the terms down (back): the app says they must agree, and nothing is saved. */
    @Test
    public void termsDeclinedNothingSaved() {
        servers.booking.initParam().addProperty("showTermsAndConditions", true);
        Ws_Profile me = MainScreen.activated(servers, "Cy", "Cho", "2125550142", "cy.cho@example.com");
        ReservationActivity2 main = MainScreen.start();
        MainScreen.mainButton(main).performClick();
        Dialog terms = MainScreen.dialogShowing("Terms and conditions");
        // A back key-down closes the terms dialog, which counts as a refusal.
        terms.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The refusal must bring up the must-agree message in place of the terms.
        MainScreen.dialogShowing("You must agree with service Terms and Conditions to proceed with ride");
        assertFalse(terms.isShowing());
        assertFalse(customer(me).profile.isChargeAgree());
        assertTrue(rides(me).isEmpty());
        assertEquals("REQUEST A CAR", MainScreen.mainButton(main).getText().toString());
    }

    /** The user has a ride booked for tomorrow: the app lists it (GetJobList) before saving; the user creates a new one, and both are booked. */
    @Test
    public void existingRideListedThenANewOneCreated() throws Exception {
        servers.booking.initParam().addProperty("checkForExistingJobsBeforeSave", true);
        Ws_Profile me = MainScreen.activated(servers, "Di", "Cho", "2125550143", "di.cho@example.com");
        // The ride is set one day ahead: 24 × 3600 × 1000 = 86,400,000 ms after now. Its job id is
        // kept to tell it apart later.
        int tomorrow = RideRun.bookedRide(servers, me, RideRun.HERE, RideRun.MUSEUM, "CA", "CASH", new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
        ReservationActivity2 main = MainScreen.start();
        MainScreen.mainButton(main).performClick();

        // With checkForExistingJobsBeforeSave on, the list of the customer's rides comes before
        // any save.
        Dialog list = MainScreen.dialogShowing("Your reservations");
        String listed = AppRun.texts(list.findViewById(R.id.job_list_dialog_list_view)).toString();
        assertTrue(listed, listed.contains("1000 5th Avenue"));
        MainScreen.click(list, R.id.job_list_dialog_create_new_reservation_button);

        AppRun.waitUntil("the new ride on the server", () -> rides(me).size() == 2);
        // The new ride is the one whose job id is not the ride booked for tomorrow.
        BookingState.Ride ride = rides(me).stream().filter(r -> r.job.getJobId() != tomorrow).findFirst().get();
        assertEquals("LOOKING_FOR_A_DRIVER", ride.status());
        // The earlier booking is untouched and still FUTURE_SUBMITTED.
        assertEquals("FUTURE_SUBMITTED", RideRun.ride(servers, tomorrow).status());
        AppRun.waitUntil("the new ride's status on screen", () -> MainScreen.shows(main, "#" + ride.job.getJobId() + " - LOOKING FOR A DRIVER"));
    }

    /** The sedan is no longer offered when the ride is saved: the server refuses it, the app says it can't save the ride, which stays unsaved. */
    @Test
    public void refusedSaveLeavesTheRideUnsaved() {
        Ws_Profile me = MainScreen.activated(servers, "Ed", "Cho", "2125550144", "ed.cho@example.com");
        ReservationActivity2 main = MainScreen.start();
        MainScreen.tapPin(main);
        AppRun.waitUntil("the sedan", () -> MainScreen.shows(main, "Sedan"));
        // The SEDAN price is taken out of the seed after the screen has shown the sedan, so only
        // the save meets the missing class.
        JsonObject prices = servers.booking.seed().getAsJsonObject("prices");
        com.google.gson.JsonElement sedan = prices.remove("SEDAN");
        try {
            MainScreen.mainButton(main).performClick();
            RideRun.waitUntil(main, "the error", () -> RideRun.toast().contains("Can not save ride"));
        } finally {
            prices.add("SEDAN", sedan);
        }
        assertTrue(rides(me).isEmpty());
        // The fragment still holds an unsaved ride (job id 0).
        assertEquals(0, MainScreen.fragment(main).getReservation().getJobId());
        assertEquals("REQUEST A CAR", MainScreen.mainButton(main).getText().toString());
    }

    /** The user booked a ride for later with the app; asked again before the next save, the user opens that ride instead: nothing new is booked. */
    @Test
    public void existingRideOpenedInstead() {
        servers.booking.initParam().addProperty("checkForExistingJobsBeforeSave", true);
        Ws_Profile me = MainScreen.activated(servers, "Fa", "Cho", "2125550145", "fa.cho@example.com");
        ReservationActivity2 main = MainScreen.start();
        MainScreen.tapPin(main);
        MainScreen.click(main, R.id.date_and_time_moving_panel_view);
        // The two-hours-later option makes this a future ride, which the button's CREATE
        // RESERVATION label confirms.
        MainScreen.click(MainScreen.dialog("the date and time dialog"), R.id.dt_dlg_2hr_tv);
        AppRun.waitUntil("CREATE RESERVATION", () -> "CREATE RESERVATION".equals(MainScreen.mainButton(main).getText().toString()));
        BookingState.Ride later = MainScreen.request(servers, main);
        AppRun.waitUntil("the booked ride on screen", () -> MainScreen.shows(main, "#" + later.job.getJobId() + " - FUTURE RIDE"));
        // Switches to a fresh, unsaved ride, so the next tap triggers the existing-rides check
        // again.
        newRide(main);

        MainScreen.mainButton(main).performClick();
        Dialog list = MainScreen.dialogShowing("Your reservations");
        ListView rows = (ListView) list.findViewById(R.id.job_list_dialog_list_view);
        // The row is found by its pickup address, and its child view is clicked.
        rows.getChildAt(MainScreen.position(rows, "350 5th Avenue")).performClick();
        // Two waits: first the fragment must load the booked ride's job id, then the screen must
        // show its FUTURE RIDE status.
        RideRun.waitUntil(main, "the booked ride on screen", () -> MainScreen.fragment(main).getReservation().getJobId() == later.job.getJobId());
        AppRun.waitUntil("the booked ride on screen", () -> MainScreen.shows(main, "#" + later.job.getJobId() + " - FUTURE RIDE"));
        // Opening the ride booked nothing new; the customer still has one ride.
        assertEquals(1, rides(me).size());
    }

    /** "New ride" from the drawer: a fresh ride to book. */
    private static void newRide(ReservationActivity2 main) {
        // Opens the drawer and steps it with computeScroll until it is open. It then taps "New
        // ride" in the menu_drawer_listview list and waits, still stepping the drawer, until the
        // fragment holds a ride with job id 0.
        DrawerLayout drawerLayout = MainScreen.all(main.getWindow().getDecorView(), DrawerLayout.class).get(0);
        drawerLayout.openDrawer(GravityCompat.START);
        AppRun.waitUntil("the drawer open", () -> {
            drawerLayout.computeScroll();
            return drawerLayout.isDrawerOpen(GravityCompat.START);
        });
        ListView drawer = (ListView) main.findViewById(R.id.menu_drawer_listview);
        int row = MainScreen.position(drawer, "New ride");
        drawer.performItemClick(drawer.getChildAt(row), row, drawer.getAdapter().getItemId(row));
        RideRun.waitUntil(main, "a new ride to book", () -> {
            drawerLayout.computeScroll();
            return MainScreen.fragment(main).getReservation().getJobId() == 0;
        });
    }

    /**
     * Finds this test customer's record on the server by customer id; get() throws if there is
     * none.
     */
    private static BookingState.Customer customer(Ws_Profile me) {
        return servers.booking.customers().stream().filter(c -> c.profile.getCustId() == me.getCustId()).findFirst().get();
    }

    /**
     * This customer's rides in the server's order, so rides from other tests of the class are left
     * out.
     */
    private static List<BookingState.Ride> rides(Ws_Profile me) {
        return servers.booking.rides().stream().filter(r -> r.job.getCustId() == me.getCustId()).collect(Collectors.toList());
    }
}
