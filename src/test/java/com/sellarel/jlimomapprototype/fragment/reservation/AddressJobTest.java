/*
 * Robolectric tests that drive the main reservation screen through the MainScreen and AppRun
 * helpers against stub servers, then check the address list the booking stub received. Each test
 * activates or signs in a customer, starts the screen, takes the map position as pickup with the
 * pin, and fills the drop-off or a stop through the address bar. It then requests the car and
 * waits for "CANCEL RIDE". One server set is shared by the whole class, so a flag a test sets on
 * it must be removed afterwards. The helpers takePin and recent serve the tests that pick from the
 * suggestion list directly.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.adapter.autocomplete.ItemFilter;
import com.sellarel.jlimomapprototype.adapter.autocomplete.SearchAdapterItemWrapper;
import com.sellarel.jlimomapprototype.view.addressbar.AddressItemView;
import com.sellarel.jlimomapprototype.view.addressbar.LSByTheHourAddStopButton;
import com.sellarel.jlimomapprototype.view.addressbar.LSMobileAddressBarView;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.booking.BookingState;

/** Pickup, drop-off and stops on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AddressJobTest {
    /**
     * Created once per class, so anything a test puts in the servers' init parameters stays for
     * later tests unless that test removes it.
     */
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    /**
     * Applied around each test, unlike the class-wide servers above.
     */
    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    /** The pickup comes from the map position; the user types a drop-off, adds a stop and requests the car. */
    @Test
    public void typedDropOffAndStopGoWithTheRide() {
        MainScreen.activated(servers, "Bob", "Ray", "2125550124", "bob@example.com");
        ReservationActivity2 main = MainScreen.start();
        MainScreen.tapPin(main);
        // Types only the start of the address and picks the full suggestion, so the suggestion
        // lookup is exercised as well as the field.
        MainScreen.typeAndPick(main, MainScreen.addressItem(main, AddressItemView.AddressItemType.DROP_OFF_ADDRESS_ITEM), "11 Wall", "11 Wall Street");
        AppRun.waitUntil("the drop-off in the address bar", () -> AppRun.texts(MainScreen.addressItem(main, AddressItemView.AddressItemType.DROP_OFF_ADDRESS_ITEM)).toString().contains("11 Wall Street"));
        AppRun.waitUntil("the price", () -> MainScreen.shows(main, "$25"));

        // The first such button in the window; clicking it here, after a drop-off is set, opens
        // the stop item that the next line fills.
        MainScreen.all(main.getWindow().getDecorView(), LSByTheHourAddStopButton.class).get(0).performClick();
        MainScreen.typeAndPick(main, MainScreen.addressItem(main, AddressItemView.AddressItemType.STOP_ADDRESS_ITEM), "30 Rock", "30 Rockefeller Plaza");
        AppRun.waitUntil("the stop in the address bar", () -> AppRun.texts(MainScreen.addressItem(main, AddressItemView.AddressItemType.STOP_ADDRESS_ITEM)).toString().contains("30 Rockefeller Plaza"));
        BookingState.Ride ride = MainScreen.request(servers, main);
        AppRun.waitUntil("the ride booked on screen", () -> MainScreen.shows(main, "CANCEL RIDE"));
        // The job's list is ordered pickup, stop, drop-off, even though the drop-off was entered
        // first: index 0 is the pin's 350 5th Avenue, 1 is the stop and 2 is 11 Wall Street.
        assertEquals(3, ride.job.getAddrList().size());
        assertTrue(ride.job.getAddrList().get(0).getAddress().contains("350 5th Avenue"));
        assertTrue(ride.job.getAddrList().get(1).getAddress().contains("30 Rockefeller Plaza"));
        assertTrue(ride.job.getAddrList().get(2).getAddress().contains("11 Wall Street"));
    }
    /**
     * A customer with an earlier ride (cancelled) taps the drop-off: the list offers the addresses
     * of that ride (RecentAddrByCustId); the user picks one and requests the car.
     */
    @Test
    public void recentAddressPickedAsDropOff() throws Exception {
        Ws_Profile me = RideRun.signedInCustomer(servers);
        JsonObject cancel = new JsonObject();
        // The ride is booked and then cancelled only so the customer has an earlier ride whose
        // addresses the list offers as recent ones.
        cancel.addProperty("jobId", RideRun.bookedRide(servers, me, RideRun.HERE, RideRun.MUSEUM));
        cancel.addProperty("custId", me.getCustId());
        AppRun.rpc(servers.booking, "CancelReservation", cancel);
        ReservationActivity2 main = MainScreen.start();
        takePin(main);

        AddressItemView dropOff = MainScreen.addressItem(main, AddressItemView.AddressItemType.DROP_OFF_ADDRESS_ITEM);
        dropOff.performClick();
        MainScreen.idle();
        // The suggestions are the first ListView inside the first address bar view.
        ListView list = MainScreen.all(MainScreen.all(main.getWindow().getDecorView(), LSMobileAddressBarView.class).get(0), ListView.class).get(0);
        AppRun.waitUntil("the earlier ride's drop-off among the recent addresses", () -> recent(list, "1000 5th Avenue") >= 0);
        // The index is read again because the wait above keeps only a true or false result.
        int i = recent(list, "1000 5th Avenue");
        assertTrue(AppRun.texts(list.getAdapter().getView(i, null, list)).toString().contains("1000 5th Avenue"));
        // Clicks with the row view the adapter builds for that index, as a tap on the row would.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        MainScreen.idle();
        AppRun.waitUntil("the drop-off in the address bar", () -> AppRun.texts(MainScreen.addressItem(main, AddressItemView.AddressItemType.DROP_OFF_ADDRESS_ITEM)).toString().contains("1000 5th Avenue"));

        BookingState.Ride ride = MainScreen.request(servers, main);
        AppRun.waitUntil("the ride booked on screen", () -> MainScreen.shows(main, "CANCEL RIDE"));
        // The drop-off is the last entry in the address list, whether or not there are stops.
        Ws_Address dropOffSent = ride.job.getAddrList().get(ride.job.getAddrList().size() - 1);
        assertEquals("1000", dropOffSent.getBuilding());
        assertEquals("5th Avenue", dropOffSent.getStreet());
        assertEquals(40.7794, dropOffSent.getLat(), 1e-6);
    }

    /**
     * With the server's address check on (isMatchAddressInJlimo), a drop-off picked as a street
     * without a number brings AddressCheckDlg: OK with no number is refused, a number is taken,
     * the address is found again with it and checked by the server (VerifyAddress).
     */
    @Test
    public void streetWithoutNumberAsksForTheBuilding() {
        // Set on the shared servers and removed in the finally block, so the check stays off for
        // other tests even when an assertion here fails.
        servers.booking.initParam().addProperty("matchAddressInJlimo", true);
        try {
            buildingNumberAsked();
        } finally {
            servers.booking.initParam().remove("matchAddressInJlimo");
        }
    }

    private void buildingNumberAsked() {
        MainScreen.activated(servers, "Eve", "Hart", "2125550134", "eve@example.com");
        ReservationActivity2 main = MainScreen.start();
        takePin(main);
        MainScreen.typeAndPick(main, MainScreen.addressItem(main, AddressItemView.AddressItemType.DROP_OFF_ADDRESS_ITEM), "Bleecker", "Bleecker Street");

        Dialog ask = MainScreen.dialogShowing("Confirm building number");
        // OK is pressed while the building field is still empty; the dialog must stay open.
        MainScreen.click(ask, R.id.ac_dlg_ok_btn);
        MainScreen.idle();
        assertTrue("no number: refused", ask.isShowing());
        ((EditText) ask.findViewById(R.id.ac_dlg_bldng_num_et)).setText("100");
        MainScreen.click(ask, R.id.ac_dlg_ok_btn);
        assertFalse(ask.isShowing());
        AppRun.waitUntil("the drop-off with its number", () -> AppRun.texts(MainScreen.addressItem(main, AddressItemView.AddressItemType.DROP_OFF_ADDRESS_ITEM)).toString().contains("100 Bleecker Street"));

        BookingState.Ride ride = MainScreen.request(servers, main);
        AppRun.waitUntil("the ride booked on screen", () -> MainScreen.shows(main, "CANCEL RIDE"));
        Ws_Address dropOffSent = ride.job.getAddrList().get(ride.job.getAddrList().size() - 1);
        assertEquals("100", dropOffSent.getBuilding());
        assertEquals("Bleecker Street", dropOffSent.getStreet());
        // isPrecise is what shows the server's address check ran on the numbered address.
        assertTrue("checked by the server", dropOffSent.isPrecise());
    }

    /** Taps the pin to take the map position as pickup; waits for the drop-off to fill. */
    private static void takePin(ReservationActivity2 main) {
        MainScreen.tapPin(main);
        // The check passes once any drop-off AddressItemView exists in the window, which the test
        // takes as the sign that the pickup was accepted.
        AppRun.waitUntil("the pickup taken, then the drop-off to fill", () -> MainScreen.all(main.getWindow().getDecorView(), AddressItemView.class)
                .stream().anyMatch(item -> item.getType() == AddressItemView.AddressItemType.DROP_OFF_ADDRESS_ITEM));
    }

    /** The position of the recent address whose text contains the text, among the shown suggestions. */
    private static int recent(ListView list, String text) {
        // Returns -1 while the list is hidden or has no adapter, so a caller's wait keeps polling
        // instead of failing.
        if (list.getVisibility() != View.VISIBLE || list.getAdapter() == null) {
            return -1;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SearchAdapterItemWrapper w = (SearchAdapterItemWrapper) list.getAdapter().getItem(i);
            // Only RECENT entries count, and the first match wins. If rows 2 and 4 both contain
            // the text, 2 is returned. Every item is cast to SearchAdapterItemWrapper.
            if (w.getFilterType() == ItemFilter.FilterType.RECENT && w.getRecentAddress().genAddress().contains(text)) {
                return i;
            }
        }
        return -1;
    }
}
