/*
 * Runs the profile screens that PROFILE_ACTIVITY_VERSION selects other than the default. Each test
 * first calls configure to reload Config from the source tree's config file with the version
 * overridden. openTheWizard also turns on the server's corporate logic and leads to the V3 account
 * wizard, shared by three tests. The @After hook puts both settings back, since Config and
 * servers.booking live on beyond a single test.
 */
package com.sellarel.jlimomapprototype.activity.profile;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.activity.DrawerJobs;
import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Collectors;

import stubs.booking.BookingState;

/** The other profile screens PROFILE_ACTIVITY_VERSION selects: V1 (ProfileActivity) and V3 (ProfileActivity3). */
@RunWith(RobolectricTestRunner.class)
public class ProfileVersionsJobTest extends ProfileJobBase {
    /**
     * JUnit runs this before the base class's settle, so the settle waits under the default
     * settings.
     */
    @After
    public void backToTheDefault() throws Exception {
        // null keeps the file's own PROFILE_ACTIVITY_VERSION.
        configure(null);
        // Undoes the true that openTheWizard sets in servers.booking.initParam().
        servers.booking.initParam().addProperty("corporateAccountProfileLogic", false);
    }

    /**
     * Config as the app reads it at start (res/raw/config through Config.init), with
     * PROFILE_ACTIVITY_VERSION set, or without it when null. Config reads its settings once per
     * process, so its read-once flag and map are reset first.
     */
    private static void configure(String version) throws Exception {
        // The path is relative, so it resolves against the working directory; the tests must run
        // from the module's root.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/res/raw/config")), StandardCharsets.UTF_8));
        if (version != null) {
            json.put(Config.PROFILE_ACTIVITY_VERSION, version);
        }
        Field initialized = Config.class.getDeclaredField("isInitialized");
        initialized.setAccessible(true);
        Field map = Config.class.getDeclaredField("paramMap");
        map.setAccessible(true);
        // The map is emptied and the flag reset inside one block locked on Config.class, so a
        // thread that also locks the class sees both changes or neither.
        synchronized (Config.class) {
            ((Map<?, ?>) map.get(null)).clear();
            initialized.setBoolean(null, false);
        }
        // With the flag false and the map empty, init reads the edited JSON as on a fresh start.
        Config.init(json.toString());
    }

    /** V1: ProfileActivity opens in its sign-in mode; username and password sign in and close it. */
    @Test
    public void version1OpensAndSignsIn() throws Exception {
        // V1 must be set before the main screen starts.
        configure("V1");
        Ws_Profile lee = ProfileJobs.customer(servers.booking, "Lee", "Lane", "lee@example.com", "2125550266", "lee", "leepass");
        ReservationActivity2 main = AppRun.startToMainScreen();
        // openFromDrawer's result is assigned as ProfileActivity; if the version picked another
        // screen class, this assignment would throw ClassCastException.
        ProfileActivity profile = DrawerJobs.openFromDrawer(main, "Profile");
        ((EditText) profile.findViewById(R.id.ap_username_et)).setText("lee");
        ((EditText) profile.findViewById(R.id.ap_password_et)).setText("leepass");
        // V1's sign-in button is found by its text "Sign in".
        ProfileJobs.tap(profile.getWindow().getDecorView(), "Sign in");

        // The screen closing and the current profile matching lee's id show the sign-in worked.
        AppRun.waitUntil("the profile screen to close", profile::isFinishing);
        assertEquals(lee.getCustId(), AppState.getCurrentProfile(profile).getCustId());
    }

    /** V3 with the corporate logic from the drawer: "Do you have a profile?", then Sign up opens the account wizard. */
    private static ProfileActivity3 openTheWizard() throws Exception {
        // Both settings are in place before the main screen starts.
        configure("V3");
        servers.booking.initParam().addProperty("corporateAccountProfileLogic", true);
        ReservationActivity2 main = AppRun.startToMainScreen();
        ProfileActivity3 profile = DrawerJobs.openFromDrawer(main, "Profile");
        // With the corporate logic on, the drawer's Profile leads to the start page; Sign up is
        // tapped only after it shows.
        AppRun.waitUntil("the start page", () -> AppRun.texts(profile.getWindow().getDecorView()).contains("Do you have a profile?"));
        ProfileJobs.tap(profile.getWindow().getDecorView(), "Sign up");
        // "Do you have an account?" marks the wizard's first page.
        AppRun.waitUntil("the account wizard", () -> AppRun.texts(profile.getWindow().getDecorView()).contains("Do you have an account?"));
        return profile;
    }

    /** V3: Back leaves the account wizard for the start page, where Log in signs in. */
    @Test
    public void version3OpensTheWizardAndSignsIn() throws Exception {
        // The customer exists before the wizard opens, so Log in below has someone to sign in.
        Ws_Profile max = ProfileJobs.customer(servers.booking, "Max", "Moss", "max@example.com", "2125550277", "max", "maxpass");
        ProfileActivity3 profile = openTheWizard();
        // Back from the wizard's first page returns to the start page and keeps the same activity.
        profile.onBackPressed();
        AppRun.waitUntil("the start page again", () -> AppRun.texts(profile.getWindow().getDecorView()).contains("Do you have a profile?"));

        ProfileJobs.tap(profile.getWindow().getDecorView(), "Log in");
        // The login page is recognised by its username field being present.
        AppRun.waitUntil("the login page", () -> profile.findViewById(R.id.fragment_username_Login_username_et) != null);
        ((EditText) profile.findViewById(R.id.fragment_username_Login_username_et)).setText("max");
        ((EditText) profile.findViewById(R.id.fragment_username_Login_password_et)).setText("maxpass");
        profile.findViewById(R.id.fragment_username_sign_in_button).performClick();
        AppRun.waitUntil("the profile screen to close", profile::isFinishing);
        // The signed-in profile on the device is max.
        assertEquals(max.getCustId(), AppState.getCurrentProfile(profile).getCustId());
    }

    /**
     * V3 account wizard: the account, then an employee's e-mail and the code sent to it; the
     * customer's profile holding the account is set on the device.
     */
    @Test
    public void version3WizardValidatesAnEmployeeByEmailCode() throws Exception {
        ProfileActivity3 profile = openTheWizard();
        ((EditText) profile.findViewById(R.id.account_question_fragment_et)).setText("ACME100");
        ProfileJobs.tap(profile.getWindow().getDecorView(), "Continue");
        AppRun.waitUntil("the employee page", () -> profile.findViewById(R.id.fragment_employee_validation_wizard_email) != null);
        ((EditText) profile.findViewById(R.id.fragment_employee_validation_wizard_email)).setText("kim@acme.com");
        // The server sends a code to the e-mail, and a dialog with a question field asks for it.
        profile.findViewById(R.id.fragment_employee_validation_wizard_validate_account_button).performClick();
        ProfileJobs.waitForDialogText("A verification code was sent to kim@acme.com");
        Dialog code = ProfileJobs.dialog();
        ((EditText) code.findViewById(R.id.question_et)).setText(servers.booking.codeSentTo("kim@acme.com"));
        ProfileJobs.click(code, R.id.question_dlg_yes_btn);
        // After the code, a second question dialog asks for a phone number.
        ProfileJobs.waitForDialogText("Please enter your phone number");
        Dialog ask = ProfileJobs.dialog();
        ((EditText) ask.findViewById(R.id.question_et)).setText("2125550155");
        ProfileJobs.click(ask, R.id.question_dlg_yes_btn);

        AppRun.waitUntil("the profile screen to close", profile::isFinishing);
        // stored asserts exactly one customer has this e-mail, so the wizard made a single
        // profile.
        BookingState.Customer kim = ProfileJobs.stored(servers.booking, c -> "kim@acme.com".equals(c.profile.getEmail()));
        // The customer's account display ids as a list: "[ACME100]" means exactly one account, the
        // one typed.
        assertEquals("[ACME100]", kim.accounts.stream().map(a -> a.getAccountDispId()).collect(Collectors.toList()).toString());
        // The device's current profile is the customer the wizard made.
        assertEquals(kim.profile.getCustId(), AppState.getCurrentProfile(profile).getCustId());
    }

    /** Rule: when the user has none of the validation types, the wizard says so and gives way to the start page. */
    @Test
    public void version3WizardOutOfValidationTypesCloses() throws Exception {
        // Each tap waits for its text to show, so the chain walks the pages in order: Continue →
        // no e-mail or phone → no account password → no company e-mail.
        ProfileActivity3 profile = openTheWizard();
        View root = profile.getWindow().getDecorView();
        ((EditText) profile.findViewById(R.id.account_question_fragment_et)).setText("ACME100");
        ProfileJobs.tap(root, "Continue");
        ProfileJobs.tap(root, "Don't have email or phone number to validate");
        ProfileJobs.tap(root, "I don't have the account password");
        ProfileJobs.tap(root, "I don't have a company email");
        // After the last "don't have" the wizard shows that the account can't be validated.
        ProfileJobs.waitForDialogText("Can not validate account");
        // The account field must also be gone, so the wizard's page is removed and not only
        // covered by the start page.
        AppRun.waitUntil("the start page again", () -> AppRun.texts(root).contains("Do you have a profile?")
                && profile.findViewById(R.id.account_question_fragment_et) == null);
    }
}
