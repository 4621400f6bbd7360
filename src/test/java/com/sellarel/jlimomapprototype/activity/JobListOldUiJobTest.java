/*
 * Covers the old UI, with setup inherited from OldUiJobBase. A customer has a ride one day ahead.
 * The drawer's My rides list shows it under Upcoming Trips, and tapping its row opens
 * JobMapActivity with the ride's summary and a cancel action.
 */
package com.sellarel.jlimomapprototype.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ExpandableListView;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.JobMapActivity;
import com.sellarel.jlimomapprototype.activity.reservation.OldUi;
import com.sellarel.jlimomapprototype.activity.reservation.OldUiJobBase;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity;
import com.sellarel.jlimomapprototype.fragment.reservation.ReservationSummaryFragment2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** Old UI (Config.NEW_UI = false): the drawer's "My rides" is JobListActivity; a future ride opens in JobMapActivity. */
@RunWith(RobolectricTestRunner.class)
public class JobListOldUiJobTest extends OldUiJobBase {
    @Test
    public void myRidesListsTheFutureRideAndOpensItsSummary() {
        // The ride is one day ahead, so it falls among the upcoming trips and keeps its FUTURE
        // RIDE status.
        int jobId = OldUi.signedInWithFutureRide(servers.booking, "ann.list@example.com",
                new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
        ReservationActivity main = AppRun.startToMainScreen();
        final JobListActivity list = DrawerJobs.openFromDrawer(main, "My rides");
        final ExpandableListView rides = (ExpandableListView) list.findViewById(R.id.jl_listview);
        // The list fills after the screen opens, so the test waits on a text of the ride's row
        // before reading all its texts.
        AppRun.waitUntil("the ride list", () -> AppRun.texts(rides).toString().contains("11 Wall Street"));
        assertTrue(AppRun.texts(rides).toString(), AppRun.texts(rides).containsAll(
                java.util.Arrays.asList("Upcoming Trips", "FUTURE RIDE", "350 5th Avenue, New York")));

        // tapRow clicks the row that carries this text. The ride screen is built with follow only
        // once its start intent is queued.
        OldUi.tapRow(rides, "11 Wall Street");
        AppRun.waitUntil("the ride to open", () -> shadowOf(list).peekNextStartedActivity() != null);
        final JobMapActivity ride = AppRun.follow(list);
        // The summary fragment's title joins the server's job id and the status, e.g. job 42 reads
        // "#42 - FUTURE RIDE".
        AppRun.waitUntil("the ride's summary", () -> ride.getSupportFragmentManager()
                .findFragmentByTag(ReservationSummaryFragment2.TAG) != null
                && AppRun.texts(ride.getWindow().getDecorView()).contains("#" + jobId + " - FUTURE RIDE"));
        // A future ride still offers the CANCEL RIDE action.
        assertTrue(AppRun.texts(ride.getWindow().getDecorView()).contains("CANCEL RIDE"));
    }
}
