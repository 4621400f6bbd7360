package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.view.addressbar.AddressItemView;
import com.sellarel.jlimomapprototype.view.addressbar.LSByTheHourAddStopButton;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.booking.BookingState;

/** J7: pickup, drop-off and stops on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AddressJobTest {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    /** The pickup comes from the map position; the user types a drop-off, adds a stop and requests the car. */
    @Test
    public void typedDropOffAndStopGoWithTheRide() {
        MainScreen.activated(servers, "Bob", "Ray", "2125550124", "bob@example.com");
        ReservationActivity2 main = MainScreen.start();
        MainScreen.tapPin(main);
        MainScreen.typeAndPick(main, MainScreen.addressItem(main, AddressItemView.AddressItemType.DROP_OFF_ADDRESS_ITEM), "11 Wall", "11 Wall Street");
        AppRun.waitUntil("the drop-off in the address bar", () -> AppRun.texts(MainScreen.addressItem(main, AddressItemView.AddressItemType.DROP_OFF_ADDRESS_ITEM)).toString().contains("11 Wall Street"));
        AppRun.waitUntil("the price", () -> MainScreen.shows(main, "$25"));

        MainScreen.all(main.getWindow().getDecorView(), LSByTheHourAddStopButton.class).get(0).performClick();
        MainScreen.typeAndPick(main, MainScreen.addressItem(main, AddressItemView.AddressItemType.STOP_ADDRESS_ITEM), "30 Rock", "30 Rockefeller Plaza");
        AppRun.waitUntil("the stop in the address bar", () -> AppRun.texts(MainScreen.addressItem(main, AddressItemView.AddressItemType.STOP_ADDRESS_ITEM)).toString().contains("30 Rockefeller Plaza"));
        BookingState.Ride ride = MainScreen.request(servers, main);
        assertEquals(3, ride.job.getAddrList().size());
        assertTrue(ride.job.getAddrList().get(0).getAddress().contains("350 5th Avenue"));
        assertTrue(ride.job.getAddrList().get(1).getAddress().contains("30 Rockefeller Plaza"));
        assertTrue(ride.job.getAddrList().get(2).getAddress().contains("11 Wall Street"));
    }
}
