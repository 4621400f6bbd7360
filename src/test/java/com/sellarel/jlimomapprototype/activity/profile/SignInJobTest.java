package com.sellarel.jlimomapprototype.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signing in from the drawer's Profile item: username and password, phone number and SMS code, company account, Google, Facebook. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobTest {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Before
    public void noProfile() {
        ProfileJobs.noProfileOnDevice();
    }

    /** J23: username and password from the drawer's Profile item; the profile is then on the device. */
    @Test
    public void signInWithUsernameAndPassword() {
        Ws_Profile ann = ProfileJobs.customer(servers.booking, "Ann", "Lee", "ann@example.com", "+12125550111", "ann", "secret1");
        ReservationActivity2 main = AppRun.startToMainScreen();
        ProfileActivity2 profile = ProfileJobs.openFromDrawer(main, "Profile");
        assertTrue(AppRun.texts(profile.getWindow().getDecorView()).contains("Login with username and password"));

        ((EditText) profile.findViewById(R.id.fragment_username_Login_username_et)).setText("ann");
        ((EditText) profile.findViewById(R.id.fragment_username_Login_password_et)).setText("secret1");
        profile.findViewById(R.id.fragment_username_sign_in_button).performClick();

        AppRun.waitUntil("the profile screen to close", profile::isFinishing);
        assertEquals(ann.getCustId(), AppState.getCurrentProfile(profile).getCustId());
        ProfileActivity2 again = ProfileJobs.openFromDrawer(main, "Profile");
        AppRun.waitUntil("the profile shown", () -> AppRun.texts(again.getWindow().getDecorView()).contains("Ann"));
        System.out.println("Profile screen: " + AppRun.texts(again.getWindow().getDecorView()));
    }
}
