/*
 * Cancels the ride found active at start while it is still looking for a driver. The main button
 * reads CANCEL RIDE, its tap opens a question whose yes button is pressed, and the test then waits
 * in turn for servers.booking to mark the ride cancelled, for a toast naming the job number, and
 * for the main button to return to REQUEST A CAR with the job number gone from the screen.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertFalse;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cancelling a ride. */
@RunWith(RobolectricTestRunner.class)
public class CancelRideJobTest extends RideJobBase {

    /** The ride the launcher found active: CANCEL RIDE, CancelJobDlg, then CancelReservation. */
    @Test
    public void cancelRide() throws Exception {
        int jobId = RideRun.bookedRide(servers, RideRun.signedInCustomer(servers), RideRun.HERE, RideRun.MUSEUM);
        final ReservationActivity2 main = AppRun.startToMainScreen();
        RideRun.waitUntil(main, "the active ride", () -> RideRun.screen(main).contains("#" + jobId + " - LOOKING FOR A DRIVER"));
        RideRun.assertMainButton(main, "CANCEL RIDE");
        main.findViewById(R.id.main_action_button).performClick();
        // Any non-empty dialog text counts as the question, since the button pressed next is found
        // by its id.
        RideRun.waitUntil(main, "the cancel question", () -> !RideRun.dialog().isEmpty());
        RideRun.clickInDialog(R.id.cj_dlg_yes_btn);
        RideRun.waitUntil(main, "the ride cancelled", () -> RideRun.ride(servers, jobId).cancelled);
        RideRun.waitUntil(main, "the cancel notice", () -> RideRun.toast().contains("Ride #" + jobId + " was cancelled"));
        // Waiting for REQUEST A CAR before the last check keeps the screen from being read while
        // the cancelled ride is still on it.
        RideRun.waitUntil(main, "a new ride", () -> "REQUEST A CAR".equals(RideRun.mainButton(main)));
        assertFalse(RideRun.screen(main).contains("#" + jobId));
    }
}
