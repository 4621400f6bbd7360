/*
 * Drives the old UI through a future ride's life with the booking server's useGoogleCalendar flag
 * on. Opening the ride from My rides asks whether to save it in Google Calendar. Yes, with an
 * account picked, creates one event on the calendar server; saving a new drop-off then rewrites
 * that event's description, and cancelling the ride deletes it. The second test answers No and
 * checks that reopening the ride asks nothing, starts no picker and creates no event. Activity
 * results are handed back by hand with receiveResult.
 */
package com.sellarel.jlimomapprototype.utils.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.google.api.client.util.DateTime;
import com.sellarel.jlimomapprototype.activity.DrawerJobs;
import com.sellarel.jlimomapprototype.activity.AddressSearchActivity;

import com.google.gson.JsonObject;
import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.JobListActivity;
import com.sellarel.jlimomapprototype.activity.reservation.JobMapActivity;
import com.sellarel.jlimomapprototype.activity.reservation.OldUi;
import com.sellarel.jlimomapprototype.activity.reservation.OldUiJobBase;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity;

import stubs.booking.BookingState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.List;

/** Old UI: a future ride opened from the ride list is saved in Google Calendar, updated when edited, deleted when cancelled. */
@RunWith(RobolectricTestRunner.class)
public class GoogleCalendarJobTest extends OldUiJobBase {
    @After
    public void calendarOff() {
        // Runs after each test, so the flag is off again for the next test even if this one fails
        // midway.
        servers.booking.initParam().addProperty("useGoogleCalendar", false);
    }

    @Test
    public void futureRideGoesToGoogleCalendarAndFollowsTheRide() {
        // Set before the main screen starts, so the app sees it when it loads.
        servers.booking.initParam().addProperty("useGoogleCalendar", true);
        // One day ahead, so the ride is a future one; the event start is compared with this time
        // to the second.
        Date tomorrow = new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);
        int jobId = OldUi.signedInWithFutureRide(servers.booking, "ann.cal@example.com", tomorrow);
        Context app = RuntimeEnvironment.getApplication();
        // The account named in the picker result below is registered with the AccountManager.
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann.rider@gmail.com", "com.google"));

        ReservationActivity main = AppRun.startToMainScreen();
        final JobListActivity list = DrawerJobs.openFromDrawer(main, "My rides");
        final ExpandableListView rides = (ExpandableListView) list.findViewById(R.id.jl_listview);
        // Waits for the row showing the ride's drop-off address.
        AppRun.waitUntil("the ride list", () -> AppRun.texts(rides).toString().contains("11 Wall Street"));
        OldUi.tapRow(rides, "11 Wall Street");
        // The tap starts the ride screen through an intent, which AppRun.follow then turns into
        // the activity.
        AppRun.waitUntil("the ride to open", () -> shadowOf(list).peekNextStartedActivity() != null);
        final JobMapActivity ride = AppRun.follow(list);

        // saved: "Save this ride in Google Calendar?" Yes, the account picked
        AppRun.waitUntil("the calendar question", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Save this ride in Google Calendar?"));
        ShadowDialog.getLatestDialog().findViewById(R.id.q_dlg_yes_btn).performClick();
        // getNextStartedActivity also takes the intent off Robolectric's queue, so later peeks see
        // only newer starts.
        Intent picker = shadowOf(ride).getNextStartedActivity();
        // Returns the picker's result by hand, with the chosen account name.
        shadowOf(ride).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann.rider@gmail.com"));
        // Exactly one event is expected.
        AppRun.waitUntil("the calendar event", () -> servers.google.calendar().events().size() == 1);
        JsonObject event = servers.google.calendar().events().get(0);
        assertEquals("ann.rider@gmail.com", event.getAsJsonObject("creator").get("email").getAsString());
        // Compared in whole seconds: both sides are divided by 1000, which drops the milliseconds
        // the Date carries.
        assertEquals(tomorrow.getTime() / 1000, DateTime.parseRfc3339(
                event.getAsJsonObject("start").get("dateTime").getAsString()).getValue() / 1000);
        // The description includes the drop-off, which the edit below changes.
        assertTrue(event.toString(), event.get("description").getAsString().contains("Drop-off: 11 Wall Street"));

        // edited: a new drop-off, SAVE CHANGES, Yes
        ListView summary = (ListView) ride.findViewById(R.id.reservation_summary_listview);
        // Tapping the drop-off row starts the address search; its intent is peeked and kept for
        // receiveResult before the screen is followed.
        OldUi.tapRow(summary, "11 Wall Street");
        Intent askSearch = shadowOf(ride).peekNextStartedActivity();
        final AddressSearchActivity search = AppRun.follow(ride);
        ((EditText) search.findViewById(R.id.sa_search_et)).setText("East 42nd");
        final ListView suggestions = (ListView) search.findViewById(R.id.sa_suggestions_lv);
        // Waits for the autocomplete row for the typed text, then taps it.
        AppRun.waitUntil("a suggestion", () -> AppRun.texts(suggestions).toString().contains("89 East 42nd Street"));
        OldUi.tapRow(suggestions, "89 East 42nd Street");
        // Once the search finishes, its result code and intent are handed back to the ride screen.
        AppRun.waitUntil("the search to return its address", search::isFinishing);
        shadowOf(ride).receiveResult(askSearch, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // Waits for SAVE CHANGES to appear after the new drop-off is taken in.
        AppRun.waitUntil("the SAVE CHANGES button", () -> OldUi.withText(ride.getWindow().getDecorView(), "SAVE CHANGES") != null);
        OldUi.withText(ride.getWindow().getDecorView(), "SAVE CHANGES").performClick();
        AppRun.waitUntil("the save question", () -> ShadowDialog.getLatestDialog().findViewById(R.id.sr_dlg_yes_btn) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.sr_dlg_yes_btn).performClick();
        // Waits until the first event's description names the new drop-off.
        AppRun.waitUntil("the calendar event to follow the ride", () -> servers.google.calendar().events().get(0)
                .get("description").getAsString().contains("Drop-off: 89 East 42nd Street"));
        // The booking server also has the new drop-off, so the change was saved and not only
        // shown.
        assertEquals("89 East 42nd Street", rideOnServer(jobId).job.getDOAddress().getBuildingStreetAddress());
        System.out.println("Ride screen: " + AppRun.texts(ride.getWindow().getDecorView()));

        // cancelled: CANCEL RIDE, Yes
        OldUi.withText(ride.getWindow().getDecorView(), "CANCEL RIDE").performClick();
        // The cancel question has its own yes button.
        AppRun.waitUntil("the cancel question", () -> ShadowDialog.getLatestDialog().findViewById(R.id.cj_dlg_yes_btn) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.cj_dlg_yes_btn).performClick();
        // The event must be deleted, not just changed.
        AppRun.waitUntil("the calendar event to go", () -> servers.google.calendar().events().isEmpty());
        // The booking server must also mark the ride cancelled.
        assertTrue(rideOnServer(jobId).cancelled);
    }

    @Test
    public void answerNoIsKeptAndNothingGoesToTheCalendar() {
        servers.booking.initParam().addProperty("useGoogleCalendar", true);
        OldUi.signedInWithFutureRide(servers.booking, "ann.no@example.com", new Date(System.currentTimeMillis() + 48 * 3600 * 1000L));
        ReservationActivity main = AppRun.startToMainScreen();
        final JobListActivity list = DrawerJobs.openFromDrawer(main, "My rides");
        final ExpandableListView rides = (ExpandableListView) list.findViewById(R.id.jl_listview);
        AppRun.waitUntil("the ride list", () -> AppRun.texts(rides).toString().contains("11 Wall Street"));
        OldUi.tapRow(rides, "11 Wall Street");
        AppRun.waitUntil("the ride to open", () -> shadowOf(list).peekNextStartedActivity() != null);
        JobMapActivity ride = AppRun.follow(list);
        AppRun.waitUntil("the calendar question", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        // Kept so that the check after reopening can tell this dialog from any new one.
        Dialog question = ShadowDialog.getLatestDialog();
        question.findViewById(R.id.q_dlg_no_btn).performClick();
        // Closes the ride screen so the list can open the ride again.
        ride.finish();

        // opened again: no question, no account picker, no event
        OldUi.tapRow(rides, "11 Wall Street");
        AppRun.waitUntil("the ride to open again", () -> shadowOf(list).peekNextStartedActivity() != null);
        final JobMapActivity again = AppRun.follow(list);
        // CANCEL RIDE on screen shows the ride is loaded before the checks below.
        AppRun.waitUntil("the ride's summary", () -> AppRun.texts(again.getWindow().getDecorView()).contains("CANCEL RIDE"));
        Dialog latest = ShadowDialog.getLatestDialog();
        // Either no dialog was made since the No, or the latest one is not showing.
        assertTrue(latest == question || !latest.isShowing());
        // No account picker was started.
        assertEquals(null, shadowOf(again).getNextStartedActivity());
        assertTrue(servers.google.calendar().events().isEmpty());
    }

    /**
     * Finds the ride on the booking server by job id. If there is none, it throws an
     * AssertionError naming the id, so the test fails with that message.
     */
    private static BookingState.Ride rideOnServer(int jobId) {
        for (BookingState.Ride r : servers.booking.rides()) {
            if (r.job.getJobId() == jobId) {
                return r;
            }
        }
        throw new AssertionError("no ride " + jobId + " on the booking server");
    }
}
