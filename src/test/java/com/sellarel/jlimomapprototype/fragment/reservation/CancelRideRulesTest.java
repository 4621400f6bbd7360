package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.view.LSReservationActionButton;
import com.sellarel.jlimomapprototype.view.LSReservationActionButton.ActionButtonType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules: CANCEL RIDE offered for a car on the way (showCancelCarAssigned), and a cancel the server refuses. */
@RunWith(RobolectricTestRunner.class)
public class CancelRideRulesTest extends RideJobBase {

    /** The ride moved on at the server before the tap: its refusal is shown and the ride stays, on the server and on screen. */
    @Test
    public void cancelRefusedByTheServerKeepsTheRide() throws Exception {
        int jobId = RideRun.bookedRide(servers, RideRun.signedInCustomer(servers), RideRun.HERE, RideRun.MUSEUM);
        final ReservationActivity2 main = AppRun.startToMainScreen();
        RideRun.waitUntil(main, "the active ride", () -> RideRun.screen(main).contains("#" + jobId));
        RideRun.poll(monitor);
        RideRun.waitUntil(main, "the car on the way", () -> RideRun.screen(main).contains("ON THE WAY"));
        LSReservationActionButton cancel = RideRun.actionButton(main.getWindow().getDecorView(), ActionButtonType.CANCEL_RIDE);
        assertNotNull("CANCEL RIDE for an assigned car (showCancelCarAssigned)", cancel);

        RideRun.moveOn(servers, jobId, 2);
        cancel.performClick();
        RideRun.waitUntil(main, "the cancel question", () -> !RideRun.dialog().isEmpty());
        RideRun.clickInDialog(R.id.cj_dlg_yes_btn);
        RideRun.waitUntil(main, "the refusal", () -> RideRun.dialog().contains("can not be cancelled"));
        assertFalse(RideRun.ride(servers, jobId).cancelled);
        assertTrue(RideRun.screen(main), RideRun.screen(main).contains("#" + jobId));
    }
}
