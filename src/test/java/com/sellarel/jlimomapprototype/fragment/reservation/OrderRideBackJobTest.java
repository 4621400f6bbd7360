/*
 * Books a ride for a signed-in customer on the booking server and opens the main screen on it. The
 * monitor service from RideJobBase then polls until the car is shown on the way. The test taps
 * ORDER A RIDE BACK and checks that the screen now holds a new ride, not yet requested, whose two
 * ends are swapped.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.view.LSReservationActionButton.ActionButtonType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ordering the ride back. */
@RunWith(RobolectricTestRunner.class)
public class OrderRideBackJobTest extends RideJobBase {

    /** ORDER A RIDE BACK on a ride with a car on the way makes a new ride the other way, ready to request. */
    @Test
    public void orderRideBack() throws Exception {
        int jobId = RideRun.bookedRide(servers, RideRun.signedInCustomer(servers), RideRun.HERE, RideRun.MUSEUM);
        final ReservationActivity2 main = AppRun.startToMainScreen();
        RideRun.waitUntil(main, "the active ride", () -> RideRun.screen(main).contains("#" + jobId));
        // The single monitor poll is what lets the ride's next status reach the screen.
        RideRun.poll(monitor);
        RideRun.waitUntil(main, "the car on the way", () -> RideRun.screen(main).contains("ON THE WAY"));

        RideRun.click(main, ActionButtonType.ORDER_A_RIDE_BACK);
        RideRun.waitUntil(main, "the new ride", () -> "REQUEST A CAR".equals(RideRun.mainButton(main)));
        String screen = RideRun.screen(main);
        // The old job number must be gone from the screen: the new ride has not been saved yet.
        assertFalse(screen, screen.contains("#" + jobId));
        // The ride was booked from 350 5th Avenue to 1000 5th Avenue, so the ride back runs the
        // other way.
        assertTrue(screen, screen.matches(".*From:, 1000 5th Avenue, To:, 350 5th Avenue.*"));
    }
}
