/*
 * Checks that failed sign-ins and sign-ups are refused and leave nobody signed in. One test walks
 * the username tab and then the phone tab of the same screen, each refused by the server. The
 * other fills the sign-up form twice: first refused on the device for mismatched passwords, then
 * refused by the server for a taken e-mail. Both read the server through servers.booking and the
 * device through AppState.
 */
package com.sellarel.jlimomapprototype.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.activity.DrawerJobs;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the sign-in and sign-up jobs rest on: the server's refusals shown to the user, the form's own checks. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest extends ProfileJobBase {
    /** A wrong password and then a wrong SMS code: the server's refusals are shown, the field is cleared, nobody is signed in. */
    @Test
    public void wrongPasswordAndWrongCodeAreRefused() {
        // The server knows "oz" with "ozpass"; the test types "wrong" so only the password is at
        // fault.
        ProfileJobs.customer(servers.booking, "Oz", "Orr", "oz@example.com", "2125550299", "oz", "ozpass");
        ReservationActivity2 main = AppRun.startToMainScreen();
        ProfileActivity2 profile = DrawerJobs.openFromDrawer(main, "Profile");
        EditText password = (EditText) profile.findViewById(R.id.fragment_username_Login_password_et);
        ((EditText) profile.findViewById(R.id.fragment_username_Login_username_et)).setText("oz");
        password.setText("wrong");
        profile.findViewById(R.id.fragment_username_sign_in_button).performClick();
        ProfileJobs.waitForDialogText("Invalid username or password");
        // After the refusal the password field is emptied, while the username is kept.
        assertEquals("", password.getText().toString());
        // The message is closed before the phone tab is used.
        ProfileJobs.click(ProfileJobs.dialog(), R.id.msg_dlg_ok_btn);

        // typePhone writes into the EditText inside the PhoneNumberView, not into the view itself.
        ProfileJobs.typePhone(profile.findViewById(R.id.fragment_phone_number_login_phonenum_pnv), "2125550299");
        profile.findViewById(R.id.fragment_phone_number_login_action_button).performClick();
        AppRun.waitUntil("the code field", () -> profile.findViewById(R.id.fragment_phone_number_login_activation_code_layout).isShown());
        // codeSentTo reads the code the server sent to that number.
        String sent = servers.booking.codeSentTo("2125550299");
        EditText code = (EditText) profile.findViewById(R.id.fragment_phone_number_login_activation_code_et);
        // Picks a code sure to differ from the sent one: if "0000" was sent, "1111" is typed,
        // otherwise "0000".
        code.setText(sent.equals("0000") ? "1111" : "0000");
        profile.findViewById(R.id.fragment_phone_number_login_action_button_submit).performClick();
        ProfileJobs.waitForDialogText("Invalid activation code");
        assertEquals("", code.getText().toString());

        // The screen stays open after both refusals, and the device still has the signed-out id
        // (<= 0).
        assertFalse(profile.isFinishing());
        assertTrue(AppState.getCurrentProfile(profile).getCustId() <= 0);
    }

    /** Sign-up: mismatched passwords are refused on the device (nothing sent); an e-mail already taken is refused by the server. */
    @Test
    public void signUpRefusesMismatchedPasswordsAndATakenEmail() {
        // Pia is the server's only customer, so a count of 1 below means nothing new was saved.
        ProfileJobs.customer(servers.booking, "Pia", "Park", "pia@example.com", "2125550300", null, null);
        ReservationActivity2 main = AppRun.startToMainScreen();
        ProfileActivity2 profile = DrawerJobs.openFromDrawer(main, "Profile");
        ProfileJobs.tap(profile.getWindow().getDecorView(), "Sign up");
        AppRun.waitUntil("the new-profile form", () -> AppRun.texts(profile.getWindow().getDecorView()).contains("Create profile"));
        ((EditText) profile.findViewById(R.id.fragment_profile_editor_first_name_et)).setText("Pia");
        ((EditText) profile.findViewById(R.id.fragment_profile_editor_last_name_et)).setText("Again");
        ProfileJobs.typePhone(profile.findViewById(R.id.fragment_profile_editor_phonenum_pnv), "2125550311");
        ((EditText) profile.findViewById(R.id.fragment_profile_editor_email_et)).setText("pia@example.com");
        ((EditText) profile.findViewById(R.id.fragment_profile_editor_username_et)).setText("pia2");
        ((EditText) profile.findViewById(R.id.fragment_profile_editor_password_et)).setText("piapass");
        ((EditText) profile.findViewById(R.id.fragment_profile_editor_confirm_passwork_et)).setText("piapasz");
        ProfileJobs.tap(profile.getWindow().getDecorView(), "Create profile");
        ProfileJobs.waitForDialogText("Password and confirm password do not match.");
        // Still one customer: the mismatch was caught before any profile was saved.
        assertEquals(1, servers.booking.customers().size());
        ProfileJobs.click(ProfileJobs.dialog(), R.id.msg_dlg_ok_btn);

        ((EditText) profile.findViewById(R.id.fragment_profile_editor_confirm_passwork_et)).setText("piapass");
        ProfileJobs.tap(profile.getWindow().getDecorView(), "Create profile");
        ProfileJobs.waitForDialogText("Can not save profile on server. A profile with e-mail pia@example.com already exists");
        // The server's refusal also leaves the count at 1 and nobody signed in.
        assertEquals(1, servers.booking.customers().size());
        assertTrue(AppState.getCurrentProfile(profile).getCustId() <= 0);
    }
}
