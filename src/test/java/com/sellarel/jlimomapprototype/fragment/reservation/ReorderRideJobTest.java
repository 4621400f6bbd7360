/*
 * Books a ride on the server and opens the main screen on it. The monitor from RideJobBase polls
 * until the car is on the way, and then the test taps REORDER RIDE. The new ride keeps the same
 * direction; it is requested, and it becomes the second ride on the server, for the same customer.
 * followToRating then has the monitor take that ride through its statuses until the summary
 * fragment is shown.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.view.LSReservationActionButton.ActionButtonType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.booking.BookingState;

/** Reordering a ride. */
@RunWith(RobolectricTestRunner.class)
public class ReorderRideJobTest extends RideJobBase {

    /**
     * REORDER RIDE on a ride with a car on the way makes a new ride along the same way; requesting it books
     * the new ride, which is then followed like any ride up to its summary.
     */
    @Test
    public void reorderRide() throws Exception {
        int jobId = RideRun.bookedRide(servers, RideRun.signedInCustomer(servers), RideRun.HERE, RideRun.MUSEUM);
        final ReservationActivity2 main = AppRun.startToMainScreen();
        RideRun.waitUntil(main, "the active ride", () -> RideRun.screen(main).contains("#" + jobId));
        // One monitor poll lets the ride's next status reach the screen.
        RideRun.poll(monitor);
        RideRun.waitUntil(main, "the car on the way", () -> RideRun.screen(main).contains("ON THE WAY"));

        RideRun.click(main, ActionButtonType.REORDER_RIDE);
        RideRun.waitUntil(main, "the new ride", () -> "REQUEST A CAR".equals(RideRun.mainButton(main)));
        String screen = RideRun.screen(main);
        assertFalse(screen, screen.contains("#" + jobId));
        // Same direction as the booked ride, unlike ORDER A RIDE BACK, which swaps the two ends.
        assertTrue(screen, screen.matches(".*From:, 350 5th Avenue, To:, 1000 5th Avenue.*"));

        RideRun.settlePanel(main);
        main.findViewById(R.id.main_action_button).performClick();
        // Two rides: the one booked at the start plus the one just requested.
        RideRun.waitUntil(main, "the new ride at the server", () -> servers.booking.rides().size() == 2);
        // Index 1 is the ride requested here; index 0 is the one booked at the start.
        BookingState.Ride ride = servers.booking.rides().get(1);
        // Address index 1 is the drop-off. Building and street are joined by one space, which must
        // give "1000 5th Avenue".
        assertEquals("1000 5th Avenue", ride.job.getAddrList().get(1).getBuilding() + " " + ride.job.getAddrList().get(1).getStreet());
        // The reordered ride belongs to the customer of the original ride, looked up by its job
        // id.
        assertEquals(RideRun.ride(servers, jobId).job.getCustId(), ride.job.getCustId());
        RideRun.waitUntil(main, "the new ride on screen", () -> RideRun.screen(main).contains("#" + ride.job.getJobId()));

        // the monitor follows the new ride through its statuses to the summary
        RideRun.followToRating(main, monitor);
        // Once followToRating returns, the server must hold the new ride as DROPPED_OFF.
        assertEquals("DROPPED_OFF", ride.status());
        Fragment summary = main.getSupportFragmentManager().findFragmentByTag(ReservationSummaryFragment2.TAG);
        assertNotNull("the summary", summary);
        String rows = AppRun.texts(summary.getView()).toString();
        // The summary rows must name both ends with the city and "Today", which shows that the
        // summary belongs to the ride just taken.
        assertTrue(rows, rows.contains("350 5th Avenue, New York, Today") && rows.contains("1000 5th Avenue, New York, Today"));
    }
}
