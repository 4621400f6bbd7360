/*
 * Runs the phone sign-in from the Profile screen end to end. A number is entered, the booking
 * server records a code for it, and an SMS carrying that code is broadcast to the app. The test
 * expects sign-in with no further tap, shown by a customer id above zero and the profile screen
 * finishing. It then checks the stored number, the server's active flag and that the code was used
 * up. Logout runs in finally.
 */
package com.sellarel.jlimomapprototype.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.activity.DrawerJobs;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The activation code SMS is read by SmsReceiver, registered by the screen waiting for it. */
@RunWith(RobolectricTestRunner.class)
public class SmsActivationJobTest {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    @Test
    public void phoneSignInCodeArrivingBySmsSignsIn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ReservationActivity2 main = AppRun.startToMainScreen();
        Activity profile = DrawerJobs.openFromDrawer(main, "Profile");
        try {
            // the phone-number tab: number typed, code asked for
            ((EditText) profile.findViewById(R.id.fragment_phone_number_login_phonenum_pnv)
                    .findViewById(R.id.phone_number_view_phone_number_et)).setText("2125550501");
            // Asks the booking server to send a code to the typed number.
            profile.findViewById(R.id.fragment_phone_number_login_action_button).performClick();
            AppRun.waitUntil("the code sent", () -> servers.booking.codeSentTo("2125550501") != null);
            // The code is read back from the booking server, so the SMS below carries exactly the
            // code it issued.
            String code = servers.booking.codeSentTo("2125550501");
            // the SMS arrives
            app.sendBroadcast(SmsReceiverTest.smsIntent("Enter activation code: " + code));
            // signed in without a tap: the profile screen closes back to the main screen
            AppRun.waitUntil("the customer signed in", () -> AppState.getCurrentProfile(app).getCustId() > 0 && profile.isFinishing());
            // Only the digits are compared, since the stored number may carry formatting.
            assertEquals("2125550501", AppState.getCurrentProfile(app).getPhoneNumber().replaceAll("[^0-9]", ""));
            // Reads the first customer on the booking server, taken here to be the one just signed
            // in.
            assertTrue(servers.booking.customers().get(0).profile.isPhoneNumberActive());
            assertEquals(null, servers.booking.codeSentTo("2125550501")); // the code was used
        } finally {
            // Runs even when an assertion fails, so later tests do not start signed in.
            AppState.logoutFromProfile(app, AppState.getCurrentProfile(app));
        }
    }
}
