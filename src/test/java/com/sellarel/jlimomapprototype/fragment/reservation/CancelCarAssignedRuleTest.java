/*
 * Books a ride with showCancelCarAssigned off and follows it from looking for a driver to a car on
 * the way. While no car is assigned the main button reads CANCEL RIDE. Once the car is on the way
 * it must read OPTIONS, the window must hold no CANCEL_RIDE action button, and tapping the main
 * button must show the secondary action container without any dialog, leaving the ride uncancelled
 * on servers.booking.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.view.LSReservationActionButton.ActionButtonType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rule: no cancel for a car on the way when showCancelCarAssigned is off. */
@RunWith(RobolectricTestRunner.class)
public class CancelCarAssignedRuleTest extends RideJobBase {

    /** The main button leaves CANCEL RIDE for OPTIONS (the action card), and tapping it cancels nothing. */
    @Test
    public void noCancelForACarOnTheWay() throws Exception {
        servers.booking.initParam().addProperty("showCancelCarAssigned", false);
        int jobId = RideRun.bookedRide(servers, RideRun.signedInCustomer(servers), RideRun.HERE, RideRun.MUSEUM);
        final ReservationActivity2 main = AppRun.startToMainScreen();
        RideRun.waitUntil(main, "the active ride", () -> RideRun.screen(main).contains("#" + jobId + " - LOOKING FOR A DRIVER"));
        // Checked before the poll, so the flag is shown to change the button only once a car is
        // assigned.
        RideRun.assertMainButton(main, "CANCEL RIDE");
        RideRun.poll(monitor);
        RideRun.waitUntil(main, "the car on the way", () -> RideRun.screen(main).contains("ON THE WAY"));
        RideRun.settlePanel(main);

        RideRun.assertMainButton(main, "OPTIONS");
        assertNull(RideRun.actionButton(main.getWindow().getDecorView(), ActionButtonType.CANCEL_RIDE));
        main.findViewById(R.id.main_action_button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.secondary_action_button_container).getVisibility());
        // An always-true wait lets the app run once more before the checks, so an empty dialog
        // text means no cancel question came up.
        AppRun.waitUntil("the action card", () -> true);
        assertEquals("", RideRun.dialog());
        // Read from the server's record, so a cancel sent without any dialog would also fail the
        // test.
        assertFalse(RideRun.ride(servers, jobId).cancelled);
    }
}
