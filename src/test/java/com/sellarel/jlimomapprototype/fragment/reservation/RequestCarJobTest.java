package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.profile.ProfileActivity2;
import com.sellarel.jlimomapprototype.activity.profile.ProfileActivityUtils;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.utils.ActivityUtils;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.booking.BookingState;

/** J12: request a car now / save a future reservation, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class RequestCarJobTest {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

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

        AppRun.waitUntil("the ride on the server", () -> servers.booking.rides().stream().anyMatch(r -> r.job.getCustId() == me.getCustId()));
        BookingState.Ride ride = servers.booking.rides().stream().filter(r -> r.job.getCustId() == me.getCustId()).findFirst().get();
        assertEquals(me.getCustId(), ride.job.getCustId());
        assertTrue(servers.booking.customers().stream().filter(c -> c.profile.getCustId() == me.getCustId()).findFirst().get().profile.isChargeAgree());
        assertTrue(ride.job.getAddrList().get(0).getAddress().contains("350 5th Avenue"));
        AppRun.waitUntil("the ride's status on screen", () -> MainScreen.shows(main, "#" + ride.job.getJobId() + " - LOOKING FOR A DRIVER"));
        assertTrue(MainScreen.shows(main, "CANCEL RIDE"));
    }

    /** With no profile on the device, REQUEST A CAR asks to sign in and opens the profile screen for the check; nothing is booked. */
    @Test
    public void withoutAProfileTheProfileScreenComesFirst() {
        int rides = servers.booking.rides().size();
        ReservationActivity2 main = MainScreen.start();
        MainScreen.mainButton(main).performClick();
        Dialog ask = MainScreen.dialogShowing("You are not registered user for this application");
        MainScreen.click(ask, R.id.msg_dlg_ok_btn);
        AppRun.waitUntil("the profile screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity2.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBundleExtra(ActivityUtils.ARGS).getBoolean(ProfileActivityUtils.CHECK_PROFILE_CALLER));
        assertEquals(rides, servers.booking.rides().size());
    }
}
