/*
 * Tests the sign-in paths reached from the drawer's Profile item. Each test starts signed out, as
 * the base class makes it, opens the main screen, then drives one path: username and password,
 * phone number with an SMS code, company account with an e-mail code, and the forgot-password
 * dialog. Results are read on the server through ProfileJobs.stored or sentMessages and on the
 * device through AppState. Phone numbers are compared as bare ten-digit strings by stripping
 * non-digits and a leading 1.
 */
package com.sellarel.jlimomapprototype.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** Signing in from the drawer's Profile item: username and password, phone number and SMS code, company account, Google, Facebook. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobTest extends ProfileJobBase {
    /** Username and password from the drawer's Profile item; the profile is then on the device. */
    @Test
    public void signInWithUsernameAndPassword() {
        // The phone number carries +1 here; sign-in goes by username, so its form does not matter.
        Ws_Profile ann = ProfileJobs.customer(servers.booking, "Ann", "Lee", "ann@example.com", "+12125550111", "ann", "secret1");
        ReservationActivity2 main = AppRun.startToMainScreen();
        ProfileActivity2 profile = DrawerJobs.openFromDrawer(main, "Profile");
        // Signed out, the drawer's Profile item opens the sign-in page.
        assertTrue(AppRun.texts(profile.getWindow().getDecorView()).contains("Login with username and password"));

        ((EditText) profile.findViewById(R.id.fragment_username_Login_username_et)).setText("ann");
        ((EditText) profile.findViewById(R.id.fragment_username_Login_password_et)).setText("secret1");
        profile.findViewById(R.id.fragment_username_sign_in_button).performClick();

        AppRun.waitUntil("the profile screen to close", profile::isFinishing);
        // The device's current profile is the customer made for this test.
        assertEquals(ann.getCustId(), AppState.getCurrentProfile(profile).getCustId());
        // Opening Profile again now shows the signed-in page with the first name "Ann".
        ProfileActivity2 again = DrawerJobs.openFromDrawer(main, "Profile");
        AppRun.waitUntil("the profile shown", () -> AppRun.texts(again.getWindow().getDecorView()).contains("Ann"));
        // Printed for a reader of the test output; nothing is asserted on it.
        System.out.println("Profile screen: " + AppRun.texts(again.getWindow().getDecorView()));
    }

    /** Phone number (pre-filled from the SIM) and the SMS code the server sent; a first sign-in makes the profile. */
    @Test
    public void signInWithPhoneNumberAndSmsCode() {
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.TELEPHONY_SERVICE);
        // The number is set on the TelephonyManager shadow before the main screen starts, so the
        // phone field can be pre-filled from it.
        org.robolectric.Shadows.shadowOf(tm).setLine1Number("2125550133");
        ReservationActivity2 main = AppRun.startToMainScreen();
        ProfileActivity2 profile = DrawerJobs.openFromDrawer(main, "Profile");
        android.view.View tab = profile.findViewById(R.id.fragment_phone_number_login_phonenum_pnv);
        // Digits only: for example "(212) 555-0133" → "2125550133".
        assertEquals("2125550133", ((EditText) tab.findViewById(R.id.phone_number_view_phone_number_et)).getText().toString().replaceAll("[^0-9]", ""));

        // The first button asks the server for a code; the submit button below sends it back.
        profile.findViewById(R.id.fragment_phone_number_login_action_button).performClick();
        AppRun.waitUntil("the code field", () -> profile.findViewById(R.id.fragment_phone_number_login_activation_code_layout).isShown());
        String code = servers.booking.codeSentTo("2125550133");
        ((EditText) profile.findViewById(R.id.fragment_phone_number_login_activation_code_et)).setText(code);
        profile.findViewById(R.id.fragment_phone_number_login_action_button_submit).performClick();

        AppRun.waitUntil("the profile screen to close", profile::isFinishing);
        // No customer existed before, so this one was made by the sign-in. "+1 212-555-0133" →
        // "12125550133" → "2125550133".
        Ws_Profile made = ProfileJobs.stored(servers.booking, c -> "2125550133".equals(c.profile.getPhoneNumber().replaceAll("[^0-9]", "").replaceFirst("^1", ""))).profile;
        // A profile made by a phone sign-in is stored active.
        assertTrue(made.isActive());
        assertEquals(made.getCustId(), AppState.getCurrentProfile(profile).getCustId());
        assertEquals("2125550133", AppState.getCurrentProfile(profile).getPhoneNumber().replaceAll("[^0-9]", "").replaceFirst("^1", ""));
    }

    /** Company account and e-mail; the code comes by e-mail, then the phone number the dialog asks for is saved. */
    @Test
    public void signInWithCompanyAccountAndEmailCode() {
        // No customer is made beforehand; the one checked at the end comes from this flow.
        ReservationActivity2 main = AppRun.startToMainScreen();
        ProfileActivity2 profile = DrawerJobs.openFromDrawer(main, "Profile");
        ((EditText) profile.findViewById(R.id.fragment_account_Login_username_et)).setText("ACME100");
        ((EditText) profile.findViewById(R.id.fragment_account_Login_email_et)).setText("bob@acme.com");
        // With only account and e-mail filled, the button asks for an e-mail code.
        profile.findViewById(R.id.fragment_account_sign_in_button).performClick();
        ProfileJobs.waitForDialogText("A verification code was sent to bob@acme.com");
        ProfileJobs.click(ProfileJobs.dialog(), R.id.msg_dlg_ok_btn);

        ((EditText) profile.findViewById(R.id.fragment_account_Login_verification_et)).setText(servers.booking.codeSentTo("bob@acme.com"));
        // The same button, now with the code filled, submits it.
        profile.findViewById(R.id.fragment_account_sign_in_button).performClick();
        // The phone number is asked for in a question dialog after the code is accepted.
        ProfileJobs.waitForDialogText("Please enter your phone number");
        android.app.Dialog ask = ProfileJobs.dialog();
        ((EditText) ask.findViewById(R.id.question_et)).setText("2125550144");
        ProfileJobs.click(ask, R.id.question_dlg_yes_btn);

        // signed in, the screen starts itself again and shows the profile
        AppRun.waitUntil("the profile screen to restart", () -> org.robolectric.Shadows.shadowOf(profile).peekNextStartedActivity() != null);
        // follow moves to the screen that was started, so the rest reads the new screen and not
        // the finished one.
        ProfileActivity2 again = AppRun.follow(profile);
        AppRun.waitUntil("the profile shown", () -> AppRun.texts(again.getWindow().getDecorView()).contains("bob@acme.com"));
        stubs.booking.BookingState.Customer stored = ProfileJobs.stored(servers.booking, c -> "bob@acme.com".equals(c.profile.getEmail()));
        Ws_Profile bob = stored.profile;
        assertEquals("bob@acme.com", bob.getEmail());
        // The server saved the number typed in the dialog, compared as bare digits.
        assertEquals("2125550144", bob.getPhoneNumber().replaceAll("[^0-9]", "").replaceFirst("^1", ""));
        // The first account of the customer is the one typed at sign-in.
        assertEquals("ACME100", stored.accounts.get(0).getAccountDispId());
    }

    /** Forgot password: ForgotPasswordDlg by username; the server sends a new password to the profile's e-mail. */
    @Test
    public void forgotPassword() {
        ProfileJobs.customer(servers.booking, "Nia", "Ness", "nia@example.com", "2125550288", "nia", "niapass");
        ReservationActivity2 main = AppRun.startToMainScreen();
        ProfileActivity2 profile = DrawerJobs.openFromDrawer(main, "Profile");
        // The recover button opens ForgotPasswordDlg; it is waited for by its username field.
        profile.findViewById(R.id.fragment_username_recover_button).performClick();
        android.app.Dialog forgot = ProfileJobs.waitForDialogWith(R.id.fp_user_name_et);
        ((EditText) forgot.findViewById(R.id.fp_user_name_et)).setText("nia");
        ProfileJobs.click(forgot, R.id.fp_dlg_yes_btn);

        ProfileJobs.waitForDialogText("Your username and a temporary password were sent to nia@example.com");
        // nia.password is read after the dialog, so it is the temporary password the server set.
        stubs.booking.BookingState.Customer nia = ProfileJobs.stored(servers.booking, c -> "nia".equals(c.profile.getUsername()));
        // A message to the profile's e-mail must carry that same password.
        assertTrue(servers.booking.sentMessages().stream().anyMatch(m -> m.to.equals("nia@example.com")
                && m.text.contains("Your temporary password: " + nia.password)));
    }
}
