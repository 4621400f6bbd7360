package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.profile.ProfileActivity2;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.PaymentUtils;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Forced sign-in and the first run's charge account question, on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunJobTest {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    /** The server requires a profile to work; the signed-in customer has no e-mail: the main screen sends them to the profile screen. */
    @Test
    public void forcedSignIn() {
        servers.booking.initParam().addProperty("requireProfileForWork", true);
        MainScreen.activated(servers, "Ivy", "Park", "2125550132", null);
        ReservationActivity2 main = MainScreen.start();
        AppRun.waitUntil("the profile screen", () -> org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Activity profile = AppRun.follow(main);
        assertEquals(ProfileActivity2.class, profile.getClass());
        AppRun.waitUntil("the profile shown", () -> AppRun.texts(profile.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Ivy", "Park", "2125550132")));
    }

    /** A Legend app's first run without a profile asks for the charge account, checks it at the server and makes it the ride's payment. */
    @Test
    public void companyAccountQuestion() {
        servers.booking.initParam().addProperty("legend", true);
        ReservationActivity2 main = MainScreen.start();
        Dialog ask = MainScreen.dialogShowing("Are you charge account user?");
        MainScreen.click(ask, R.id.q_dlg_yes_btn);
        Dialog account = MainScreen.dialog("the charge account dialog");
        ((EditText) account.findViewById(R.id.dialog_add_company_account_account_id_et)).setText("GLOBEX7");
        ((EditText) account.findViewById(R.id.dialog_add_company_account_password_et)).setText("globex");
        MainScreen.click(account, R.id.dialog_add_company_account_yes_btn);
        RideRun.waitUntil(main, "the account set as default", () -> RideRun.toast().contains("Account GLOBEX7 was set as default"));
        assertFalse(account.isShowing());
        PaymentUtils.AccountHolder kept = DeviceUtils.getAccount(RuntimeEnvironment.getApplication());
        assertEquals("GLOBEX7", kept.accountId);
        assertEquals("globex", kept.password);

        MainScreen.tapPin(main);
        RideRun.waitUntil(main, "the account as the ride's payment",
                () -> AppRun.texts(main.findViewById(R.id.payment_options_payment_layout)).contains("GLOBEX7"));
    }

    /** Rule: the question is asked on the first run only; a user who answers No is not asked again when back on the main screen. */
    @Test
    public void accountQuestionAnsweredNoIsNotAskedAgain() {
        servers.booking.initParam().addProperty("legend", true);
        ReservationActivity2 main = MainScreen.start();
        Dialog ask = MainScreen.dialogShowing("Are you charge account user?");
        MainScreen.click(ask, R.id.q_dlg_no_btn);
        MainScreen.idle();
        assertFalse(ask.isShowing());
        ShadowDialog.reset();

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        MainScreen.tapPin(main);
        RideRun.waitUntil(main, "cash as the ride's payment", () -> MainScreen.shows(main, "CASH"));
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(DeviceUtils.getAccount(RuntimeEnvironment.getApplication()).isValid());
    }
}
