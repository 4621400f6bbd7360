/*
 * Drives the profile's options page on Robolectric against servers.booking. Each test makes a
 * customer on the server, then openOptions puts that customer on the device as the current profile
 * and walks main screen → drawer Profile → options menu item. Checks then read both sides: the
 * server's stored customer, found through ProfileJobs.stored, and the device's current profile in
 * AppState. The base class clears the device's profile before each test, so openOptions is the
 * only source of a signed-in state.
 */
package com.sellarel.jlimomapprototype.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.activity.DrawerJobs;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.booking.BookingState;

/** The profile's options screen (menu Options → OptionsFragment). */
@RunWith(RobolectricTestRunner.class)
public class ProfileOptionsJobTest extends ProfileJobBase {
    /**
     * Returns only once the sign-out button is on screen, so callers can touch the options page
     * straight away.
     */
    private ProfileActivity2 openOptions(Ws_Profile signedIn) {
        // Set before the main screen starts, so the app starts with this profile current and the
        // drawer's Profile item leads to the signed-in page.
        ProfileJobs.signedInOnDevice(signedIn);
        ReservationActivity2 main = AppRun.startToMainScreen();
        ProfileActivity2 profile = DrawerJobs.openFromDrawer(main, "Profile");
        // The options menu item is clicked only after the signed-in page has drawn "Profile
        // details".
        AppRun.waitUntil("the profile shown", () -> AppRun.texts(profile.getWindow().getDecorView()).contains("Profile details"));
        shadowOf(profile).clickMenuItem(R.id.profile_menu_action_show_options);
        // isShown is true only when the view and every ancestor are visible, so a view that is
        // merely in the layout does not end the wait.
        AppRun.waitUntil("the options", () -> profile.findViewById(R.id.fragment_profile_options_sing_out) != null
                && profile.findViewById(R.id.fragment_profile_options_sing_out).isShown());
        return profile;
    }

    /** Change the password (ChangePasswordDlg), then pick a 20% default tip and save it. */
    @Test
    public void changePasswordAndDefaultTip() {
        // ChangePasswordDlg is given "oldpass" as the current password, so the customer is made
        // with that password (SaveUsernamePassword runs because a username is given).
        Ws_Profile hal = ProfileJobs.customer(servers.booking, "Hal", "Hart", "hal@example.com", "2125550222", "hal", "oldpass");
        ProfileActivity2 profile = openOptions(hal);
        View options = profile.findViewById(R.id.option_profile_editor_entire_layout);

        profile.findViewById(R.id.fragment_profile_options_change_password).performClick();
        // Keyed on the current-password field, so the wait passes only once that dialog is up and
        // not on any earlier dialog.
        Dialog change = ProfileJobs.waitForDialogWith(R.id.cp_current_password_et);
        ((EditText) change.findViewById(R.id.cp_current_password_et)).setText("oldpass");
        ((EditText) change.findViewById(R.id.cp_password_et)).setText("newpass");
        ((EditText) change.findViewById(R.id.cp_confirm_passwork_et)).setText("newpass");
        // Yes is pressed only after all three fields hold their text; the new password and its
        // confirmation are the same.
        ProfileJobs.click(change, R.id.cp_dlg_yes_btn);
        ProfileJobs.waitForDialogText("Password changed");
        // The wait on the tip below reads this same Customer object again instead of looking it up
        // anew.
        BookingState.Customer stored = ProfileJobs.stored(servers.booking, c -> c.profile.getCustId() == hal.getCustId());
        assertEquals("newpass", stored.password);
        // Closes the "Password changed" message before the options page is used.
        ProfileJobs.click(ProfileJobs.dialog(), R.id.msg_dlg_ok_btn);

        // Searches only under the options layout for a visible TextView whose trimmed text is
        // exactly "20%", waiting until one shows.
        ProfileJobs.tap(options, "20%");
        ProfileJobs.tap(options, "Save changes");
        // The tip is kept as a fraction: 20% → 0.2. This wait compares the server's value exactly,
        // while the device's copy below is compared within 1e-9.
        AppRun.waitUntil("the tip saved", () -> stored.profile.getDefaultGratuityPct() == 0.2);
        AppRun.waitUntil("the options shown again", () -> options.isShown());
        assertEquals(0.2, AppState.getCurrentProfile(profile).getDefaultGratuityPct(), 1e-9);
    }

    /** Connect Google and Facebook with the switches, disconnect Google, then sign out (local only). */
    @Test
    public void connectDisconnectSocialAndSignOut() {
        // Username and password are null, so only SaveProfile runs and the customer signs in
        // through no username at all.
        Ws_Profile ivy = ProfileJobs.customer(servers.booking, "Ivy", "Ing", "ivy@example.com", "2125550233", null, null);
        ProfileActivity2 profile = openOptions(ivy);
        BookingState.Customer stored = ProfileJobs.stored(servers.booking, c -> c.profile.getCustId() == ivy.getCustId());
        Switch google = (Switch) profile.findViewById(R.id.fragment_option_google_switch);
        Switch facebook = (Switch) profile.findViewById(R.id.fragment_option_facebook_switch);

        // Tapping the switch starts the Google sign-in screen for a result. answer checks its
        // action is GoogleSignInApi.ACTION_SIGN_IN and returns RESULT_OK with the e-mail and the
        // id "g-ivy".
        google.performClick();
        ProfileJobs.answer(profile, GoogleSignInApi.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInAccount.EXTRA_EMAIL, "ivy@gmail.com").putExtra(GoogleSignInAccount.EXTRA_ID, "g-ivy"));
        // The id from EXTRA_ID is what the server stores as the Google UID.
        AppRun.waitUntil("Google connected", () -> "g-ivy".equals(stored.profile.getGoogleUID()));
        facebook.performClick();
        // Same path for Facebook: the started action must be LoginManager.ACTION_LOGIN, and the
        // user id "fb-ivy" is what the server stores.
        ProfileJobs.answer(profile, LoginManager.ACTION_LOGIN, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "fb-ivy").putExtra(LoginManager.EXTRA_NAME, "Ivy Ing"));
        AppRun.waitUntil("Facebook connected", () -> "fb-ivy".equals(stored.profile.getFacebookUID()));
        // The switches are read only after both server values are in, so they show the saved
        // state.
        AppRun.waitUntil("both switches on", () -> google.isChecked() && facebook.isChecked());

        // A second tap on the checked Google switch disconnects. Both the server and the device
        // copy then hold an empty string as the Google UID, not null.
        google.performClick();
        AppRun.waitUntil("Google disconnected", () -> "".equals(stored.profile.getGoogleUID()));
        AppRun.waitUntil("the Google switch off", () -> !google.isChecked());
        AppRun.waitUntil("the profile on the device without Google", () -> "".equals(AppState.getCurrentProfile(profile).getGoogleUID()));

        // No wait before the asserts: the current profile and the local database row are checked
        // directly after the click.
        profile.findViewById(R.id.fragment_profile_options_sing_out).performClick();
        // custId <= 0 is the signed-out state; the base class sets it with a profile of id -1.
        assertTrue(AppState.getCurrentProfile(profile).getCustId() <= 0);
        assertEquals(null, new DbProvider(profile).getProfile(ivy.getCustId()));
        // the screen starts again, now for signing in; the server still has the profile
        ProfileActivity2 again = AppRun.follow(profile);
        // The restarted screen is the sign-in page.
        assertTrue(AppRun.texts(again.getWindow().getDecorView()).contains("Login with username and password"));
        // Sign-out touched only the device: the server still has the Facebook UID connected
        // earlier.
        assertEquals("fb-ivy", stored.profile.getFacebookUID());
    }

    /** A saved 15% default tip, with the seed's choices 0,10,15,20,25: the options show 15% checked. */
    @Test
    public void savedDefaultTipShownChecked() {
        Ws_Profile joy = ProfileJobs.customer(servers.booking, "Joy", "Jay", "joy@example.com", "2125550244", null, null);
        // The tip is set on the returned object and saved through SaveProfile again, so the server
        // holds 15% before the app starts. openOptions puts this same object on the device.
        joy.setDefaultGratuityPct(0.15);
        JsonObject args = new JsonObject();
        args.addProperty("deviceId", "test-device");
        args.add("profile", JsonParser.parseString(GsonUtils.toJson(joy)));
        AppRun.rpc(servers.booking, "SaveProfile", args);
        ProfileActivity2 profile = openOptions(joy);

        RadioGroup tips = (RadioGroup) profile.findViewById(R.id.fragment_options_gratuity_view).findViewById(R.id.ap_gratuity_radio_group);
        // With nothing checked the id is -1 (View.NO_ID), findViewById gives null, and the
        // assertion fails with the profile's tip in its message.
        RadioButton checked = (RadioButton) tips.findViewById(tips.getCheckedRadioButtonId());
        double tip = AppState.getCurrentProfile(profile).getDefaultGratuityPct();
        // 0.15 must map to the radio button labelled "15%" among the seed's choices.
        assertEquals("the profile's tip " + tip, "15%", checked == null ? null : checked.getText().toString());
        assertEquals(0.15, tip, 1e-9);
    }
}
