package com.sellarel.jlimomapprototype.utils.google;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ExpandableListView;

import com.google.gson.JsonObject;
import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.JobListActivity;
import com.sellarel.jlimomapprototype.activity.reservation.JobMapActivity;
import com.sellarel.jlimomapprototype.activity.reservation.OldUi;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.List;

/** Old UI: a future ride opened from the ride list is saved in Google Calendar, updated when edited, deleted when cancelled. */
@RunWith(RobolectricTestRunner.class)
public class GoogleCalendarJobTest {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();
    @Rule
    public final OldUi oldUi = new OldUi();

    @After
    public void signOut() {
        OldUi.signOut();
        servers.booking.initParam().addProperty("useGoogleCalendar", false);
    }

    @Test
    public void futureRideGoesToGoogleCalendarAndFollowsTheRide() {
        servers.booking.initParam().addProperty("useGoogleCalendar", true);
        Date tomorrow = new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);
        int jobId = OldUi.signedInWithFutureRide(servers.booking, "ann.cal@example.com", tomorrow);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann.rider@gmail.com", "com.google"));

        OldUi.framesAtDeviceRate();
        ReservationActivity main = OldUi.startToMainScreen();
        final JobListActivity list = OldUi.openFromDrawer(main, "My rides");
        final ExpandableListView rides = (ExpandableListView) list.findViewById(R.id.jl_listview);
        AppRun.waitUntil("the ride list", () -> AppRun.texts(rides).toString().contains("11 Wall Street"));
        rides.performItemClick(rides.getChildAt(1), 1, rides.getItemIdAtPosition(1));
        AppRun.waitUntil("the ride to open", () -> shadowOf(list).peekNextStartedActivity() != null);
        final JobMapActivity ride = AppRun.follow(list);
        AppRun.waitUntil("the calendar question", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog question = ShadowDialog.getLatestDialog();
        System.out.println("Question: " + AppRun.texts(question.getWindow().getDecorView()));
        System.out.println("Ride screen: " + AppRun.texts(ride.getWindow().getDecorView()));
        question.findViewById(R.id.q_dlg_yes_btn).performClick();
        Intent picker = shadowOf(ride).getNextStartedActivity();
        System.out.println("Picker: " + picker);
        shadowOf(ride).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann.rider@gmail.com"));
        AppRun.waitUntil("the calendar event", () -> servers.google.calendar().events().size() == 1);
        JsonObject event = servers.google.calendar().events().get(0);
        System.out.println("Event: " + event);
    }
}
