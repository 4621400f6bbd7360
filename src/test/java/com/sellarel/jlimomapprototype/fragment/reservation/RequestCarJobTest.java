package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.booking.BookingState;

/** J12: request a car now / save a future reservation, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class RequestCarJobTest {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    /** A signed-in user taps REQUEST A CAR, enters the activation code the server sent, and the ride is booked. */
    @Test
    public void requestACarNowWithActivation() {
        Ws_Profile me = MainScreen.signedIn(servers, "Ann", "Lee", "2125550123", "ann@example.com");
        ReservationActivity2 main = MainScreen.start();
        assertEquals("REQUEST A CAR", MainScreen.mainButton(main).getText().toString());

        MainScreen.mainButton(main).performClick();
        Dialog activate = MainScreen.dialog("the activation dialog");
        String code = servers.booking.codeSentTo("2125550123");
        assertTrue("a code was sent by SMS", code != null);
        ((EditText) activate.findViewById(R.id.ap_first_name_et)).setText(code);
        MainScreen.click(activate, R.id.ap_dlg_activate_btn);

        AppRun.waitUntil("the ride on the server", () -> !servers.booking.rides().isEmpty());
        BookingState.Ride ride = servers.booking.rides().get(0);
        assertEquals(me.getCustId(), ride.job.getCustId());
        assertTrue(servers.booking.customers().get(0).profile.isChargeAgree());
        assertTrue(ride.job.getAddrList().get(0).getAddress().contains("350 5th Avenue"));
        AppRun.waitUntil("the ride's status on screen", () -> MainScreen.shows(main, "#" + ride.job.getJobId() + " - LOOKING FOR A DRIVER"));
        assertTrue(MainScreen.shows(main, "CANCEL RIDE"));
    }
}
