package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.view.addressbar.AddressItemView;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.booking.BookingState;

/** J10: later date and time, promo code, note to the driver. */
@RunWith(RobolectricTestRunner.class)
public class RideOptionsJobTest {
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
        AppRun.waitUntil("the price", () -> MainScreen.shows(main, "$25"));

        MainScreen.click(main, R.id.date_and_time_moving_panel_view);
        MainScreen.click(MainScreen.dialog("the date and time dialog"), R.id.dt_dlg_2hr_tv);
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
        AppRun.waitUntil("the promo code on screen", () -> AppRun.texts(main.findViewById(R.id.promo_code_movie_panel_view)).toString().contains("WELCOME10"));

        long now = System.currentTimeMillis();
        BookingState.Ride ride = MainScreen.request(servers, main);
        assertEquals("FUTURE_SUBMITTED", ride.status());
        assertTrue(ride.job.getDatetime().getTime() > now + 100 * 60 * 1000L);
        assertEquals("Ring the bell", ride.job.getComments());
        assertEquals("WELCOME10", ride.job.getCoupon().getCouponCd());
    }
}
