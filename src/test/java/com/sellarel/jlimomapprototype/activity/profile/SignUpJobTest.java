/*
 * Drives profile creation end to end: each test starts the app, walks the UI through forms and
 * dialogs, then checks what servers.booking stored and which profile AppState now holds as
 * current. The two profile-screen tests share newProfileForm to open the form and type name, phone
 * and e-mail. The Feedback test reaches a separate creation dialog instead. The activation code is
 * read back from the booking server by phone number, so the number passed to codeSentTo must match
 * the one typed in the form. The showTermsAndConditions init parameter is switched on by one test
 * and reset after every test.
 */
package com.sellarel.jlimomapprototype.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.activity.DrawerJobs;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.FeedbackActivity;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.booking.BookingState;

/** Creating a profile, from the profile screen's Sign up and from Feedback's CreateProfileDlg. */
@RunWith(RobolectricTestRunner.class)
public class SignUpJobTest extends ProfileJobBase {
    /**
     * Runs after each test so the flag turned on by signUpFromTheProfileScreen is off again for
     * the next test; signUpWithoutAUsername has no step that answers a Terms and conditions
     * dialog.
     */
    @After
    public void termsOff() {
        servers.booking.initParam().addProperty("showTermsAndConditions", false);
    }

    /** Sign up: the new-profile form, the T&C, then the code sent to the phone activates the new profile. */
    @Test
    public void signUpFromTheProfileScreen() {
        // Set before newProfileForm starts the app, so that Create profile here leads to the Terms
        // and conditions dialog this test answers.
        servers.booking.initParam().addProperty("showTermsAndConditions", true);
        // The phone typed here, 2125550199, is the key later used to fetch the activation code.
        ProfileActivity2 profile = newProfileForm("Dana", "Dale", "2125550199", "dana@example.com");
        ((EditText) profile.findViewById(R.id.fragment_profile_editor_username_et)).setText("dana");
        ((EditText) profile.findViewById(R.id.fragment_profile_editor_password_et)).setText("danapass");
        ((EditText) profile.findViewById(R.id.fragment_profile_editor_confirm_passwork_et)).setText("danapass");
        // Username, password and confirmation are all typed before this tap; the stored password
        // checked below is the confirmed value.
        ProfileJobs.tap(profile.getWindow().getDecorView(), "Create profile");
        ProfileJobs.waitForDialogText("Terms and conditions");
        // Accepting here is what the later isChargeAgree assertion depends on.
        ProfileJobs.click(ProfileJobs.dialog(), R.id.one_button_view_body_question_dlg_yes_btn);

        // The activation dialog is recognised by its activate button rather than by any text.
        Dialog activate = ProfileJobs.waitForDialogWith(R.id.ap_dlg_activate_btn);
        ((EditText) activate.findViewById(R.id.ap_first_name_et)).setText(servers.booking.codeSentTo("2125550199"));
        // The code fetched from the booking server for the typed number is what gets submitted.
        ProfileJobs.click(activate, R.id.ap_dlg_activate_btn);

        // The new customer is found by e-mail, the one typed value unique to this test.
        BookingState.Customer dana = ProfileJobs.stored(servers.booking, c -> "dana@example.com".equals(c.profile.getEmail()));
        // Activation is waited for rather than asserted at once, because it may complete after the
        // click returns.
        AppRun.waitUntil("the phone activated", () -> dana.profile.isPhoneNumberActive());
        assertEquals("dana", dana.profile.getUsername());
        assertEquals("danapass", dana.password);
        assertTrue(dana.profile.isChargeAgree());
        // The app's current profile must now be the customer the server created.
        assertEquals(dana.profile.getCustId(), AppState.getCurrentProfile(profile).getCustId());
        // the screen started itself again with the new profile
        ProfileActivity2 again = AppRun.follow(profile);
        // The restarted screen is given time to load before its text is checked for the first
        // name.
        AppRun.waitUntil("the new profile shown", () -> AppRun.texts(again.getWindow().getDecorView()).contains("Dana"));
    }

    /** Sign up with no username: the profile keeps none, the code sent to the phone activates it, the screen closes. */
    @Test
    public void signUpWithoutAUsername() {
        // No username or password is typed, and the terms flag is not turned on, so Create profile
        // should lead straight to the activation dialog.
        ProfileActivity2 profile = newProfileForm("Noor", "Nash", "2125550197", "noor@example.com");
        ProfileJobs.tap(profile.getWindow().getDecorView(), "Create profile");

        Dialog activate = ProfileJobs.waitForDialogWith(R.id.ap_dlg_activate_btn);
        ((EditText) activate.findViewById(R.id.ap_first_name_et)).setText(servers.booking.codeSentTo("2125550197"));
        ProfileJobs.click(activate, R.id.ap_dlg_activate_btn);

        // The stored customer is again located by e-mail.
        BookingState.Customer noor = ProfileJobs.stored(servers.booking, c -> "noor@example.com".equals(c.profile.getEmail()));
        AppRun.waitUntil("the phone activated", () -> noor.profile.isPhoneNumberActive());
        // A sign-up without these fields leaves both username and password null on the server.
        assertNull(noor.profile.getUsername());
        assertNull(noor.password);
        assertEquals(noor.profile.getCustId(), AppState.getCurrentProfile(profile).getCustId());
        // Unlike the sign-up with a username, this path finishes the screen instead of restarting
        // it.
        assertTrue(profile.isFinishing());
    }

    /** The profile screen from the drawer, Sign up, and the new-profile form's name, phone and e-mail typed. */
    private static ProfileActivity2 newProfileForm(String first, String last, String phone, String email) {
        // Each call starts the app from scratch, so each test calls this helper once.
        ReservationActivity2 main = AppRun.startToMainScreen();
        ProfileActivity2 profile = DrawerJobs.openFromDrawer(main, "Profile");
        ProfileJobs.tap(profile.getWindow().getDecorView(), "Sign up");
        // The typing below waits until the form shows, detected by its Create profile text.
        AppRun.waitUntil("the new-profile form", () -> AppRun.texts(profile.getWindow().getDecorView()).contains("Create profile"));
        ((EditText) profile.findViewById(R.id.fragment_profile_editor_first_name_et)).setText(first);
        ((EditText) profile.findViewById(R.id.fragment_profile_editor_last_name_et)).setText(last);
        // The phone field is a phone-number view rather than a plain EditText, so it goes through
        // typePhone.
        ProfileJobs.typePhone(profile.findViewById(R.id.fragment_profile_editor_phonenum_pnv), phone);
        ((EditText) profile.findViewById(R.id.fragment_profile_editor_email_et)).setText(email);
        return profile;
    }

    /** Feedback with no profile: CreateProfileDlg makes one, and Feedback then works for it. */
    @Test
    public void createProfileFromFeedback() {
        // The app starts with no customer signed in, so Feedback has no profile to send for.
        ReservationActivity2 main = AppRun.startToMainScreen();
        FeedbackActivity feedback = DrawerJobs.openFromDrawer(main, "Feedback");
        ((EditText) feedback.findViewById(R.id.feedback_feedback_et)).setText("Great drivers");
        // With no profile, this first submit brings up the creation dialog instead of sending
        // anything.
        ProfileJobs.tap(feedback.getWindow().getDecorView(), "Submit Feedback");

        Dialog create = ProfileJobs.waitForDialogWith(R.id.cp_dlg_ok_btn);
        ((EditText) create.findViewById(R.id.cp_first_name_et)).setText("Eve");
        ((EditText) create.findViewById(R.id.cp_last_name_et)).setText("Eng");
        ProfileJobs.typePhone(create.findViewById(R.id.cp_phone_num_et), "2125550211");
        ((EditText) create.findViewById(R.id.cp_email_et)).setText("eve@example.com");
        ProfileJobs.click(create, R.id.cp_dlg_ok_btn);

        // The profile checks below run only after the dialog has closed.
        AppRun.waitUntil("the dialog to close", () -> !create.isShowing());
        Ws_Profile eve = ProfileJobs.stored(servers.booking, c -> "eve@example.com".equals(c.profile.getEmail())).profile;
        assertEquals("Eve", eve.getNameFirst());
        // The new profile became current in the Feedback activity itself.
        assertEquals(eve.getCustId(), AppState.getCurrentProfile(feedback).getCustId());

        // This second submit, now with a profile, is the one that should reach the server.
        ProfileJobs.tap(feedback.getWindow().getDecorView(), "Submit Feedback");
        ProfileJobs.waitForDialogText("Thank you for your Feedback");
        // Index 0 checks that the feedback was sent with Eve's customer id, so the first submit
        // sent nothing.
        assertEquals(eve.getCustId(), servers.booking.feedback().get(0).custId);
        assertEquals("Great drivers", servers.booking.feedback().get(0).feedback);
    }
}
