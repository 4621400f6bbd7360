/*
 * Runs the passengers-and-luggage flow of a new reservation from start to request. With
 * askPassangersAndLuggageOnNewReservation on and an activated customer, the pickup is taken from
 * the pin and a drop-off is typed in, which first shows a Sedan at $25. The car class dialog is
 * then set to 4 passengers and 3 bags; its list must drop the Sedan and offer the SUV at $35.0 and
 * the Van, and picking the SUV moves both class and price onto the main screen. The fare breakdown
 * must total $35.00, and the request must reach servers.booking with SUV, 4 and 3.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.view.addressbar.AddressItemView;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kankan.wheel.widget.WheelView;
import stubs.booking.BookingState;

/** Car class, passengers and luggage, with prices and the fare breakdown. */
@RunWith(RobolectricTestRunner.class)
public class CarClassJobTest {
    /**
     * A class rule, so it is set up once for the whole class; JUnit requires such a field to be
     * public and static.
     */
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    /**
     * A method-level rule, run around each test; JUnit requires the field to be public and not
     * static.
     */
    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    /** The user picks 4 passengers and 3 bags, sees only the cars they fit with prices, takes the SUV and opens its fare. */
    @Test
    public void pickSuvForFourPassengersAndSeeTheFare() {
        servers.booking.initParam().addProperty("askPassangersAndLuggageOnNewReservation", true);
        MainScreen.activated(servers, "Cy", "Dee", "2125550125", "cy@example.com");
        ReservationActivity2 main = MainScreen.start();
        MainScreen.tapPin(main);
        MainScreen.typeAndPick(main, MainScreen.addressItem(main, AddressItemView.AddressItemType.DROP_OFF_ADDRESS_ITEM), "11 Wall", "11 Wall Street");
        AppRun.waitUntil("the sedan price", () -> MainScreen.shows(main, "Sedan") && MainScreen.shows(main, "$25"));

        MainScreen.click(main, R.id.car_info_moving_panel_view);
        Dialog dlg = MainScreen.dialog("the car class dialog");
        ((WheelView) dlg.findViewById(R.id.passenger_scroll_view)).setCurrentItem(4, true);
        ((WheelView) dlg.findViewById(R.id.luggage_scroll_view)).setCurrentItem(3 + 1, true);
        // Runs the main looper so the class list reflects the new wheel values before it is read.
        MainScreen.idle();
        ListView classes = dlg.findViewById(R.id.cc_dlg_list_view);
        String listed = AppRun.texts(classes).toString();
        assertTrue(listed, listed.contains("SUV") && listed.contains("Van"));
        // This match holds only if the row's texts are joined with the price before the class
        // name.
        assertTrue(listed, listed.contains("$35.0, SUV"));
        assertFalse(listed, listed.contains("Sedan"));
        int suv = MainScreen.position(classes, "SUV");
        // Hands the row's view, position and adapter id to performItemClick, as a real tap would.
        classes.performItemClick(classes.getChildAt(suv), suv, classes.getAdapter().getItemId(suv));
        AppRun.waitUntil("the SUV with its price", () -> MainScreen.shows(main, "SUV") && MainScreen.shows(main, "$35"));

        MainScreen.click(main, R.id.price_touch_area_payment_view);
        Dialog fare = MainScreen.dialogShowing("This is estimated fare which doesn't include tolls, waiting time and miscellaneous charges");
        String breakdown = AppRun.texts(fare.getWindow().getDecorView()).toString();
        assertTrue(breakdown, breakdown.contains("Base fare, $35.00, Total, $35.00"));
        fare.dismiss();

        // request returns the first ride added after the tap, so the fields checked are the ones
        // the app sent.
        BookingState.Ride ride = MainScreen.request(servers, main);
        assertEquals("SUV", ride.job.getCarClass().getCarClassId());
        assertEquals(4, ride.job.getPassengers());
        assertEquals(3, ride.job.getLuggage());
    }
}
