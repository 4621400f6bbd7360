/*
 * Turns off custCanSendMsgsToDriver with the toolbar call entry switched on, brings a booked ride
 * to the car-on-the-way state and opens the toolbar's call action. The choice list must read
 * exactly Call Dispatcher, then Call Driver, and servers.booking must hold no driver message.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rule: texting the driver is offered only when the server lets customers send messages to drivers. */
@RunWith(RobolectricTestRunner.class)
public class CallOrTextDriverRulesTest extends RideJobBase {

    /** custCanSendMsgsToDriver off: the toolbar's call action offers the calls only, and no message reaches the server. */
    @Test
    public void noTextingWhenCustomerCannotSendMessages() throws Exception {
        servers.booking.initParam().addProperty("callDriverFromToolbar", true);
        servers.booking.initParam().addProperty("custCanSendMsgsToDriver", false);
        int jobId = RideRun.bookedRide(servers, RideRun.signedInCustomer(servers), RideRun.HERE, RideRun.MUSEUM);
        final ReservationActivity2 main = AppRun.startToMainScreen();
        RideRun.waitUntil(main, "the active ride", () -> RideRun.screen(main).contains("#" + jobId));
        RideRun.poll(monitor);
        RideRun.waitUntil(main, "the car on the way", () -> RideRun.screen(main).contains("ON THE WAY"));

        shadowOf(main).clickMenuItem(R.id.action_call_dispatcher);
        // Waiting for "Call Driver" makes sure the list is filled before it is compared as a
        // whole.
        RideRun.waitUntil(main, "the choices", () -> RideRun.dialog().contains("Call Driver"));
        // The exact string fixes both the set of entries and their order.
        assertEquals("[Call Dispatcher, Call Driver]", RideRun.dialog());
        assertFalse(RideRun.dialog().contains("Text Driver"));
        // Nothing was picked, so zero messages shows only that opening the list sends none.
        assertEquals(0, servers.booking.driverMessages().size());
    }
}
