/*
 * Drives the main screen through a booked ride until a car is on the way, then opens the toolbar's
 * call action three times, once for each choice, and checks what each choice does. Text Driver
 * must leave exactly one driver message on servers.booking, carrying the job id, the assigned
 * car's carId and the typed text. Call Driver and Call Dispatcher must each start an ACTION_CALL
 * intent whose tel: URI holds the driverCell from the ride's car record or the dispatchPhoneNumber
 * init parameter.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.view.TrEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.booking.BookingState;

/** Calling the dispatcher or the driver and texting the driver from the toolbar. */
@RunWith(RobolectricTestRunner.class)
public class CallOrTextDriverJobTest extends RideJobBase {

    /** With a car on the way: "Text Driver" (SendMsgToDriver), "Call Driver" and "Call Dispatcher" (ACTION_CALL). */
    @Test
    public void callOrTextDriver() throws Exception {
        // Added before the app starts, so the screen comes up with this init parameter already in
        // place.
        servers.booking.initParam().addProperty("callDriverFromToolbar", true);
        int jobId = RideRun.bookedRide(servers, RideRun.signedInCustomer(servers), RideRun.HERE, RideRun.MUSEUM);
        final ReservationActivity2 main = AppRun.startToMainScreen();
        RideRun.waitUntil(main, "the active ride", () -> RideRun.screen(main).contains("#" + jobId));
        // Polls monitor only once the active ride is on screen, and then waits for ON THE WAY
        // before any menu tap.
        RideRun.poll(monitor);
        RideRun.waitUntil(main, "the car on the way", () -> RideRun.screen(main).contains("ON THE WAY"));
        // Read after the car is shown, since the assertions below take the car's carId and
        // driverCell from this record.
        BookingState.Ride ride = RideRun.ride(servers, jobId);

        // Each choice starts from a fresh tap on the same menu item, because picking an entry
        // closes the list.
        shadowOf(main).clickMenuItem(R.id.action_call_dispatcher);
        RideRun.waitUntil(main, "the choices", () -> RideRun.dialog().contains("Text Driver"));
        RideRun.pickInDialog(R.id.sl_dlg_list_view, "Text Driver");
        RideRun.waitUntil(main, "the message question", () -> RideRun.dialog().contains("Message for driver"));
        ((TrEditText) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.question_et)).setText("I am by the door");
        RideRun.clickInDialog(R.id.question_dlg_yes_btn);
        RideRun.waitUntil(main, "the message sent", () -> RideRun.toast().contains("Message sent"));
        // Exactly one message is expected, so get(0) below is the one just sent.
        assertEquals(1, servers.booking.driverMessages().size());
        BookingState.DriverMessage sent = servers.booking.driverMessages().get(0);
        assertEquals(jobId, sent.jobId);
        assertEquals(ride.car.get("carId").getAsString(), sent.carId);
        assertEquals("I am by the door", sent.text);

        shadowOf(main).clickMenuItem(R.id.action_call_dispatcher);
        RideRun.waitUntil(main, "the choices", () -> RideRun.dialog().contains("Call Driver"));
        RideRun.pickInDialog(R.id.sl_dlg_list_view, "Call Driver");
        // getNextStartedActivity removes the intent from Robolectric's queue, so the later call
        // for the dispatcher returns that intent and not this one.
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + ride.car.get("driverCell").getAsString(), call.getDataString());

        shadowOf(main).clickMenuItem(R.id.action_call_dispatcher);
        RideRun.waitUntil(main, "the choices", () -> RideRun.dialog().contains("Call Dispatcher"));
        RideRun.pickInDialog(R.id.sl_dlg_list_view, "Call Dispatcher");
        call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // JsonObject.get returns null for a missing key, so getAsString would throw if
        // dispatchPhoneNumber were absent from the init parameters.
        assertEquals("tel:" + servers.booking.initParam().get("dispatchPhoneNumber").getAsString(), call.getDataString());
    }
}
