/*
 * Covers sign-in with Google and with Facebook for accounts no stored profile has yet. Each test
 * taps the social button, then answers the sign-in activity that the tap started with a result
 * Intent through ProfileJobs.answer. It then completes the verify dialog and the Terms and
 * conditions dialog, finds the saved profile by its social id, and checks that profile is the
 * app's current one. Google's result carries only e-mail and id, so the user types name and phone.
 * Facebook's carries id, e-mail and a full name that the dialog splits into first and last.
 */
package com.sellarel.jlimomapprototype.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.activity.DrawerJobs;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signing in with Google or Facebook (their stand-ins), a new user through the verify dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInJobTest extends ProfileJobBase {
    /** A Google account no profile knows: VerifyGoogleDlg2 asks name and phone, the T&C, then the profile is saved with it. */
    @Test
    public void newUserSignsInWithGoogle() {
        ReservationActivity2 main = AppRun.startToMainScreen();
        ProfileActivity2 profile = DrawerJobs.openFromDrawer(main, "Profile");
        ProfileJobs.tap(profile.getWindow().getDecorView(), "Log in with Google");
        // The account the sign-in returns is carried entirely in these extras.
        Intent account = new Intent().putExtra(GoogleSignInAccount.EXTRA_EMAIL, "gina@gmail.com")
                .putExtra(GoogleSignInAccount.EXTRA_ID, "g-1001");
        // Answers, with RESULT_OK, the activity started with Google's sign-in action.
        ProfileJobs.answer(profile, GoogleSignInApi.ACTION_SIGN_IN, Activity.RESULT_OK, account);

        // The verify dialog is found by its first-name field.
        Dialog verify = ProfileJobs.waitForDialogWith(R.id.vf_first_name_et);
        // The e-mail field comes prefilled from the account's EXTRA_EMAIL.
        assertEquals("gina@gmail.com", ((EditText) verify.findViewById(R.id.vf_email_et)).getText().toString());
        ((EditText) verify.findViewById(R.id.vf_first_name_et)).setText("Gina");
        ((EditText) verify.findViewById(R.id.vf_last_name_et)).setText("Gold");
        // This dialog's phone view uses a vg_ id, unlike the vf_ phone view in the Facebook
        // dialog.
        ProfileJobs.typePhone(verify.findViewById(R.id.vg_phone_number_view), "2125550155");
        ProfileJobs.click(verify, R.id.vf_dlg_yes_btn);
        ProfileJobs.waitForDialogText("Terms and conditions");
        // Accepting the terms is what lets the flow save the profile.
        ProfileJobs.click(ProfileJobs.dialog(), R.id.one_button_view_body_question_dlg_yes_btn);

        // The profile screen closes once the new profile is saved.
        AppRun.waitUntil("the profile screen to close", profile::isFinishing);
        // The Google id passed as EXTRA_ID, g-1001, is stored as the profile's Google UID, so the
        // lookup uses it.
        Ws_Profile gina = ProfileJobs.stored(servers.booking, c -> "g-1001".equals(c.profile.getGoogleUID())).profile;
        assertEquals("Gina", gina.getNameFirst());
        assertEquals("gina@gmail.com", gina.getEmail());
        // The saved profile is also the one the app now treats as current.
        assertEquals(gina.getCustId(), AppState.getCurrentProfile(profile).getCustId());
    }

    /** A Facebook account no profile knows: VerifyFacebookDlg2 comes filled from Facebook's /me, the user adds the phone. */
    @Test
    public void newUserSignsInWithFacebook() {
        ReservationActivity2 main = AppRun.startToMainScreen();
        ProfileActivity2 profile = DrawerJobs.openFromDrawer(main, "Profile");
        ProfileJobs.tap(profile.getWindow().getDecorView(), "Log in with Facebook");
        // The user id, e-mail and full name are all supplied, so only the phone is left for the
        // user.
        Intent user = new Intent().putExtra(LoginManager.EXTRA_USER_ID, "fb-2002")
                .putExtra(LoginManager.EXTRA_EMAIL, "fred@example.com").putExtra(LoginManager.EXTRA_NAME, "Fred Fox");
        // Answers the activity started with LoginManager's login action.
        ProfileJobs.answer(profile, LoginManager.ACTION_LOGIN, Activity.RESULT_OK, user);

        Dialog verify = ProfileJobs.waitForDialogWith(R.id.vf_first_name_et);
        // The full name is split on the dialog: "Fred Fox" gives first name Fred and last name
        // Fox.
        assertEquals("Fred", ((EditText) verify.findViewById(R.id.vf_first_name_et)).getText().toString());
        assertEquals("Fox", ((EditText) verify.findViewById(R.id.vf_last_name_et)).getText().toString());
        ProfileJobs.typePhone(verify.findViewById(R.id.vf_phone_number_view), "2125550166");
        // Both social flows confirm with the same vf_dlg_yes_btn.
        ProfileJobs.click(verify, R.id.vf_dlg_yes_btn);
        ProfileJobs.waitForDialogText("Terms and conditions");
        ProfileJobs.click(ProfileJobs.dialog(), R.id.one_button_view_body_question_dlg_yes_btn);

        AppRun.waitUntil("the profile screen to close", profile::isFinishing);
        // The lookup key is the Facebook UID, which is the EXTRA_USER_ID value fb-2002.
        Ws_Profile fred = ProfileJobs.stored(servers.booking, c -> "fb-2002".equals(c.profile.getFacebookUID())).profile;
        assertEquals("fred@example.com", fred.getEmail());
        // Accepting the terms is recorded as the charge agreement.
        assertTrue(fred.isChargeAgree());
        assertEquals(fred.getCustId(), AppState.getCurrentProfile(profile).getCustId());
    }
}
