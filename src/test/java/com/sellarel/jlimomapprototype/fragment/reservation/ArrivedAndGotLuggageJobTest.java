/*
 * Robolectric test of an airport pickup booked on the stub server before the app starts. The test
 * reaches the main screen and finds the ride waiting on "Arrived and got luggage". It answers yes,
 * then checks that the server marks the customer arrived and, after a monitor poll, assigns a car.
 * The servers and monitor fields come from RideJobBase.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.view.LSReservationActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "Arrived and got luggage" for an airport pickup. */
@RunWith(RobolectricTestRunner.class)
public class ArrivedAndGotLuggageJobTest extends RideJobBase {

    /** The airport ride waits for the customer: SetCustomerArrived, then the server sends a car. */
    @Test
    public void arrivedAndGotLuggage() throws Exception {
        // Booked from JFK to HERE before the activity starts, so the screen shows it as an
        // existing ride.
        int jobId = RideRun.bookedRide(servers, RideRun.signedInCustomer(servers), RideRun.jfk(), RideRun.HERE);
        final ReservationActivity2 main = AppRun.startToMainScreen();
        RideRun.waitUntil(main, "the airport ride", () -> RideRun.screen(main).contains("#" + jobId));
        // For an airport pickup the main button reads the arrived text until the customer
        // confirms.
        RideRun.waitUntil(main, "the arrived button", () -> "Arrived and got luggage".equals(RideRun.mainButton(main)));
        assertTrue(RideRun.screen(main), RideRun.screen(main).contains("FUTURE RIDE"));
        main.findViewById(R.id.main_action_button).performClick();
        RideRun.waitUntil(main, "the question", () -> RideRun.dialog().contains("Have you picked your luggage and ready to go?"));
        RideRun.clickInDialog(R.id.q_dlg_yes_btn);
        RideRun.waitUntil(main, "the customer arrived", () -> RideRun.ride(servers, jobId).custArrived);
        // Once the server records the arrival, the main button turns back to OPTIONS.
        RideRun.waitUntil(main, "the arrived button gone", () -> "OPTIONS".equals(RideRun.mainButton(main)));
        assertNull(RideRun.actionButton(main.getWindow().getDecorView(), LSReservationActionButton.ActionButtonType.ARRIVED_AND_GOT_LUGGAGE));
        // the monitor's next poll finds the car the server sent once the customer arrived
        RideRun.poll(monitor);
        RideRun.waitUntil(main, "the car on the way", () -> RideRun.screen(main).contains("ON THE WAY"));
        // The server status is CAR_ASSIGNED while the screen shows it as ON THE WAY.
        assertEquals("CAR_ASSIGNED", RideRun.ride(servers, jobId).status());
    }
}
