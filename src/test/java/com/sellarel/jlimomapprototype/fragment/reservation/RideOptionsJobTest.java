/*
 * Books rides from the main screen with the options a user can set before saving. It covers a time
 * two hours later with a note and a promo code, a different passenger name and phone for one ride,
 * and two child seats. The seats make the sedan unavailable, so the SUV is chosen and priced with
 * the seats. Each test sets up its own customer with a different phone number and e-mail, then
 * checks the fields of the job saved on the shared booking server. cell finds a grid cell by its
 * text, the way MainScreen.position is used for lists.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.view.addressbar.AddressItemView;

import com.wefika.horizontalpicker.HorizontalPicker;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.booking.BookingState;

/** Later date and time, promo code, note to the driver, passenger name and phone, extras. */
@RunWith(RobolectricTestRunner.class)
public class RideOptionsJobTest {
    /**
     * Static class rule: every test in the class works against the same booking server.
     */
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    /** The user books for two hours later with a note and a promo code; the server keeps a future reservation with them. */
    @Test
    public void futureReservationWithNoteAndPromo() {
        MainScreen.activated(servers, "Ed", "Fox", "2125550127", "ed@example.com");
        ReservationActivity2 main = MainScreen.start();
        MainScreen.tapPin(main);
        MainScreen.typeAndPick(main, MainScreen.addressItem(main, AddressItemView.AddressItemType.DROP_OFF_ADDRESS_ITEM), "11 Wall", "11 Wall Street");
        // Waits for the $25 price, so the drop-off is set before any option is changed.
        AppRun.waitUntil("the price", () -> MainScreen.shows(main, "$25"));

        MainScreen.click(main, R.id.date_and_time_moving_panel_view);
        MainScreen.click(MainScreen.dialog("the date and time dialog"), R.id.dt_dlg_2hr_tv);
        // The label changes from REQUEST A CAR to CREATE RESERVATION once the ride is for later.
        AppRun.waitUntil("CREATE RESERVATION", () -> "CREATE RESERVATION".equals(MainScreen.mainButton(main).getText().toString()));

        MainScreen.click(main, R.id.add_comment_view);
        Dialog note = MainScreen.dialog("the note dialog");
        ((EditText) note.findViewById(R.id.dc_et)).setText("Ring the bell");
        MainScreen.click(note, R.id.dc_dlg_ok_btn);
        AppRun.waitUntil("the note on screen", () -> MainScreen.shows(main, "Ring the bell"));

        MainScreen.click(main, R.id.promo_code_movie_panel_view);
        Dialog promo = MainScreen.dialog("the promo dialog");
        ((EditText) promo.findViewById(R.id.co_dlg_coupon_et)).setText("WELCOME10");
        MainScreen.click(promo, R.id.co_dlg_yes_btn);
        // The code is checked inside the promo panel's own texts, not anywhere on the screen.
        AppRun.waitUntil("the promo code on screen", () -> AppRun.texts(main.findViewById(R.id.promo_code_movie_panel_view)).toString().contains("WELCOME10"));

        // now is taken before the request. Two hours is 120 minutes, and the check asks for more
        // than 100, which leaves 20 minutes of slack.
        long now = System.currentTimeMillis();
        BookingState.Ride ride = MainScreen.request(servers, main);
        // A ride for later is saved as FUTURE_SUBMITTED, not as looking for a driver.
        assertEquals("FUTURE_SUBMITTED", ride.status());
        assertTrue(ride.job.getDatetime().getTime() > now + 100 * 60 * 1000L);
        assertEquals("Ring the bell", ride.job.getComments());
        assertEquals("WELCOME10", ride.job.getCoupon().getCouponCd());
    }

    /** The user books the ride for someone else: the passenger's name and phone go with the ride, the profile stays. */
    @Test
    public void passengerNameAndPhoneForThisRide() {
        MainScreen.activated(servers, "Ed", "Fox", "2125550131", "ed1@example.com");
        ReservationActivity2 main = MainScreen.start();
        MainScreen.tapPin(main);

        MainScreen.click(main, R.id.change_cust_info_moving_panel_view);
        Dialog info = MainScreen.dialogShowing("Change Customer Information");
        // The dialog opens filled in from the profile, so the test checks the first name before it
        // overwrites it.
        assertEquals("Ed", ((EditText) info.findViewById(R.id.vf_first_name_et)).getText().toString());
        ((EditText) info.findViewById(R.id.vf_first_name_et)).setText("Gil");
        ((EditText) info.findViewById(R.id.vf_last_name_et)).setText("Hart");
        ((EditText) info.findViewById(R.id.phone_number_view_phone_number_et)).setText("2125550188");
        MainScreen.click(info, R.id.vf_dlg_yes_btn);
        // The dialog must close before the ride is requested, so the new passenger fields are
        // applied first.
        AppRun.waitUntil("the dialog closed", () -> !info.isShowing());

        BookingState.Ride ride = MainScreen.request(servers, main);
        // The passenger's name and phone are saved on the job itself.
        assertEquals("Gil", ride.job.getNameFirst());
        assertEquals("Hart", ride.job.getNameLast());
        assertEquals("2125550188", ride.job.getPhoneNumber());
    }

    /** The user adds two child seats from the extras; the sedan can't carry them, so the user takes the SUV offered ($35 + 2 x $10); the ride keeps them. */
    @Test
    public void extrasChildSeats() {
        MainScreen.activated(servers, "Ed", "Fox", "2125550132", "ed2@example.com");
        ReservationActivity2 main = MainScreen.start();
        MainScreen.tapPin(main);
        MainScreen.typeAndPick(main, MainScreen.addressItem(main, AddressItemView.AddressItemType.DROP_OFF_ADDRESS_ITEM), "11 Wall", "11 Wall Street");
        AppRun.waitUntil("the price", () -> MainScreen.shows(main, "$25"));

        MainScreen.click(main, R.id.reservation_options_view);
        // The grid may not exist yet, so the test checks for null before it reads its texts.
        AppRun.waitUntil("the extras", () -> main.findViewById(R.id.gridViewUnselected) != null
                && AppRun.texts(main.findViewById(R.id.gridViewUnselected)).toString().contains("Child seat"));
        GridView unselected = (GridView) main.findViewById(R.id.gridViewUnselected);
        int seat = cell(unselected, "Child seat");
        // The position also serves as the item id here.
        unselected.performItemClick(unselected.getChildAt(seat), seat, seat);
        Dialog count = MainScreen.dialogShowing("Child safety seat");
        ((HorizontalPicker) count.findViewById(R.id.mc_dlg_picker)).setSelectedItem(2);
        MainScreen.click(count, R.id.mc_dlg_yes_btn);
        AppRun.waitUntil("the seats chosen", () -> AppRun.texts(main.findViewById(R.id.gridViewSelected)).toString().contains("Child seat"));
        // The accept action is clicked through the Robolectric shadow, as if it were picked from
        // the options menu.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_accept_misc_charges);

        Dialog classes = MainScreen.dialog("the car class dialog");
        ListView list = (ListView) classes.findViewById(R.id.cc_dlg_list_view);
        String listed = AppRun.texts(list).toString();
        // After the seats are accepted, the car class dialog must leave out the sedan.
        assertFalse(listed, listed.contains("Sedan"));
        int suv = MainScreen.position(list, "SUV");
        list.performItemClick(list.getChildAt(suv), suv, list.getAdapter().getItemId(suv));
        // $55 is the SUV's $35 plus two seats at $10 each.
        AppRun.waitUntil("the SUV with the seats in its price", () -> MainScreen.shows(main, "SUV") && MainScreen.shows(main, "$55"));

        BookingState.Ride ride = MainScreen.request(servers, main);
        assertEquals("SUV", ride.job.getCarClass().getCarClassId());
        // The two seats are one charge entry with a count of 2, not two separate entries.
        assertEquals(1, ride.job.getMiscChargeSelectedList().size());
        assertEquals("CHILD_SEAT", ride.job.getMiscChargeSelectedList().get(0).getCode());
        assertEquals(2, ride.job.getMiscChargeSelectedList().get(0).getCount());
    }

    /** The position of the shown grid cell whose texts contain the text. */
    private static int cell(GridView grid, String text) {
        // Only the children on screen are searched; child index i is at adapter position
        // getFirstVisiblePosition() + i. For example, if the first visible position is 3, child 1
        // is at position 4. If no cell matches, an AssertionError lists every text in the grid.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (AppRun.texts(grid.getChildAt(i)).toString().contains(text)) {
                return grid.getFirstVisiblePosition() + i;
            }
        }
        throw new AssertionError("no cell with " + text + " in " + AppRun.texts(grid));
    }
}
