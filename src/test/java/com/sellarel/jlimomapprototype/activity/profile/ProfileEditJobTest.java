/*
 * Tests the profile screen of a signed-in customer, using ProfileJobBase for the servers and
 * ProfileJobs to seed customers and drive the UI. The first test edits the last name and phone,
 * types the activation code the server recorded for the new number, and checks the server's stored
 * profile and the app's current profile. The second adds a phone to a profile that has none and
 * checks only the server's record.
 */
package com.sellarel.jlimomapprototype.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.activity.DrawerJobs;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile screen of a signed-in user: view and edit. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditJobTest extends ProfileJobBase {
    /** The profile shows read-only; Edit, a new last name and phone number, Save, and the code sent to the new phone activates it. */
    @Test
    public void editProfileAndActivateTheNewPhone() {
        Ws_Profile carl = ProfileJobs.customer(servers.booking, "Carl", "Cole", "carl@example.com", "2125550177", "carl", "secret1");
        ProfileJobs.signedInOnDevice(carl);
        ReservationActivity2 main = AppRun.startToMainScreen();
        ProfileActivity2 profile = DrawerJobs.openFromDrawer(main, "Profile");
        AppRun.waitUntil("the profile shown", () -> AppRun.texts(profile.getWindow().getDecorView()).contains("Profile details"));
        EditText last = (EditText) profile.findViewById(R.id.fragment_profile_editor_last_name_et);
        assertEquals("Cole", last.getText().toString());
        // The fields stay disabled until Edit profile is tapped.
        assertTrue(!last.isEnabled());

        ProfileJobs.tap(profile.getWindow().getDecorView(), "Edit profile");
        assertTrue(last.isEnabled());
        last.setText("Cooper");
        ProfileJobs.typePhone(profile.findViewById(R.id.fragment_profile_editor_phonenum_pnv), "2125550188");
        ProfileJobs.tap(profile.getWindow().getDecorView(), "Save changes");

        Dialog activate = ProfileJobs.waitForDialogWith(R.id.ap_dlg_activate_btn);
        // codeSentTo reads the code the server recorded for that number; it is typed into the
        // activation dialog's text field.
        String code = servers.booking.codeSentTo("2125550188");
        ((EditText) activate.findViewById(R.id.ap_first_name_et)).setText(code);
        ProfileJobs.click(activate, R.id.ap_dlg_activate_btn);

        AppRun.waitUntil("the profile screen to close", profile::isFinishing);
        Ws_Profile stored = ProfileJobs.stored(servers.booking, c -> c.profile.getCustId() == carl.getCustId()).profile;
        assertEquals("Cooper", stored.getNameLast());
        // Stripping non-digits and a single leading 1 lets a stored form with formatting or a
        // country code still match the ten typed digits.
        assertEquals("2125550188", stored.getPhoneNumber().replaceAll("[^0-9]", "").replaceFirst("^1", ""));
        assertTrue(stored.isPhoneNumberActive());
        assertEquals("Cooper", AppState.getCurrentProfile(profile).getNameLast());
    }

    /** A profile with no phone number: Edit, a plain 10-digit US number typed, Save, and the server gets that number. */
    @Test
    public void addAPhoneNumberToAProfileWithoutOne() {
        // The null phone argument makes a customer with no phone number.
        Ws_Profile dee = ProfileJobs.customer(servers.booking, "Dee", "Dunn", "dee@example.com", null, "dee", "secret1");
        ProfileJobs.signedInOnDevice(dee);
        ReservationActivity2 main = AppRun.startToMainScreen();
        ProfileActivity2 profile = DrawerJobs.openFromDrawer(main, "Profile");
        AppRun.waitUntil("the profile shown", () -> AppRun.texts(profile.getWindow().getDecorView()).contains("Profile details"));

        ProfileJobs.tap(profile.getWindow().getDecorView(), "Edit profile");
        ProfileJobs.typePhone(profile.findViewById(R.id.fragment_profile_editor_phonenum_pnv), "2125550166");
        ProfileJobs.tap(profile.getWindow().getDecorView(), "Save changes");

        // No activation step is driven here; the test waits only for the screen to close after
        // Save.
        AppRun.waitUntil("the profile screen to close", profile::isFinishing);
        Ws_Profile stored = ProfileJobs.stored(servers.booking, c -> c.profile.getCustId() == dee.getCustId()).profile;
        // String.valueOf turns a null phone into the text "null", so a missing number fails the
        // comparison instead of throwing.
        assertEquals("2125550166", String.valueOf(stored.getPhoneNumber()).replaceAll("[^0-9]", "").replaceFirst("^1", ""));
    }
}
