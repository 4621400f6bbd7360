package com.sellarel.jlimomapprototype.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.PaymentUtils;
import com.sellarel.jlimomapprototype.view.AffiliateItemView;
import com.sellarel.ws.obj.Ws_Language;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.booking.BookingState;

import java.util.ArrayList;
import java.util.List;

/** The Settings screen from the drawer: language, affiliate preferences, the device's charge account. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    /**
     * Being a class rule, these servers are shared by every test here. That is why each test sets
     * its own init parameters before starting the app.
     */
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    @Test
    public void languageChangesTheTextsAndAnAffiliateIsTurnedOff() {
        // Set before the main screen starts, because the test then expects Settings to list
        // affiliates.
        servers.booking.initParam().addProperty("showMobileAffiliateUsage", true);
        Ws_Profile me = DrawerJobs.signedInCustomer(servers.booking, "Sam", "Settings", "sam.settings@example.com", "2125550172");
        ReservationActivity2 main = AppRun.startToMainScreen();
        final SettingsActivity settings = DrawerJobs.openFromDrawer(main, "Settings");
        final View screen = settings.getWindow().getDecorView();

        AppRun.waitUntil("the affiliates", () -> AppRun.texts(screen).contains("Brooklyn Black Cars"));
        AffiliateItemView brooklyn = affiliate(settings, "Brooklyn Black Cars");
        // The affiliate starts checked, so one click turns it off.
        assertTrue(brooklyn.isChecked());
        brooklyn.performClick();
        assertFalse(brooklyn.isChecked());
        // The preference reaches the server later, so the test waits for the key before asserting
        // on it. The untouched affiliate must stay TRUE.
        AppRun.waitUntil("the preference on the server", () -> customer(me).affiliatePrefs.containsKey("2_BKLN"));
        assertEquals(Boolean.FALSE, customer(me).affiliatePrefs.get("2_BKLN"));
        assertEquals(Boolean.TRUE, customer(me).affiliatePrefs.get("3_QNSL"));

        Spinner languages = (Spinner) settings.findViewById(R.id.activity_setting_lang_spinner);
        // Reads each spinner item as a Ws_Language and records it as "code:name".
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < languages.getAdapter().getCount(); i++) {
            Ws_Language l = (Ws_Language) languages.getAdapter().getItem(i);
            offered.add(l.getCode() + ":" + l.getName());
        }
        // English is the app's own; the server's list adds Spanish.
        assertEquals("[EN:English, ES:Español]", offered.toString());
        assertTrue(AppRun.texts(screen).toString(), AppRun.texts(screen).contains("Settings"));
        // Position 1 is ES in the list asserted above. Selecting it must retitle the screen from
        // "Settings" to "Ajustes" and store ES as the current language code.
        languages.setSelection(1);
        AppRun.waitUntil("the Spanish title", () -> AppRun.texts(screen).contains("Ajustes"));
        assertEquals("ES", AppState.getCurrentLangCode(settings));
        settings.finish();
        // the main screen's drawer (hidden while closed) too
        final ViewGroup drawer = (ViewGroup) main.findViewById(R.id.menu_drawer_listview);
        // drawerTexts reads the list's children directly rather than relying on what is shown.
        AppRun.waitUntil("the Spanish drawer", () -> drawerTexts(drawer).contains("Mis viajes"));
    }

    @Test
    public void chargeAccountIsCheckedAndKeptOnTheDevice() {
        // With this flag the charge-account section must be visible, as asserted below. Logging
        // out first means no profile is signed in.
        servers.booking.initParam().addProperty("legend", true);
        AppState.logoutFromProfile(RuntimeEnvironment.getApplication(), AppState.getCurrentProfile(RuntimeEnvironment.getApplication()));
        ReservationActivity2 main = AppRun.startToMainScreen();
        final SettingsActivity settings = DrawerJobs.openFromDrawer(main, "Settings");
        assertEquals(View.VISIBLE, settings.findViewById(R.id.activity_setting_charge_account_ll).getVisibility());

        ((Switch) settings.findViewById(R.id.activity_setting_charge_account_user_switch)).setChecked(true);
        // Taken straight after checking the switch with no wait, so the add-account dialog must
        // already be showing by then.
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.dialog_add_company_account_account_id_et)).setText("ACME100");
        ((EditText) dlg.findViewById(R.id.dialog_add_company_account_password_et)).setText("acme");
        dlg.findViewById(R.id.dialog_add_company_account_yes_btn).performClick();

        // Success is seen as the details view becoming visible with the account id, the dialog
        // closed and the id and password stored on the device.
        AppRun.waitUntil("the account shown", () -> settings.findViewById(R.id.activity_setting_charge_account_details).getVisibility() == View.VISIBLE);
        assertTrue(AppRun.texts(settings.getWindow().getDecorView()).contains("ACME100"));
        assertFalse(dlg.isShowing());
        PaymentUtils.AccountHolder kept = DeviceUtils.getAccount(settings);
        assertEquals("ACME100", kept.accountId);
        assertEquals("acme", kept.password);
    }

    @Test
    public void wrongChargeAccountPasswordIsRefusedAndNothingIsKept() {
        servers.booking.initParam().addProperty("legend", true);
        AppState.logoutFromProfile(RuntimeEnvironment.getApplication(), AppState.getCurrentProfile(RuntimeEnvironment.getApplication()));
        ReservationActivity2 main = AppRun.startToMainScreen();
        final SettingsActivity settings = DrawerJobs.openFromDrawer(main, "Settings");
        ((Switch) settings.findViewById(R.id.activity_setting_charge_account_user_switch)).setChecked(true);
        // Kept final so the wait below can tell the refusal dialog apart from this form.
        final Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.dialog_add_company_account_account_id_et)).setText("ACME100");
        ((EditText) dlg.findViewById(R.id.dialog_add_company_account_password_et)).setText("wrong");
        dlg.findViewById(R.id.dialog_add_company_account_yes_btn).performClick();

        // The refusal comes as a newer dialog, while the form stays open.
        AppRun.waitUntil("the refusal", () -> ShadowDialog.getLatestDialog() != dlg
                && AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Account id or password is invalid"));
        assertTrue(dlg.isShowing());
        assertEquals(View.GONE, settings.findViewById(R.id.activity_setting_charge_account_details).getVisibility());
        // An empty account id is how "nothing kept" shows up in DeviceUtils.
        assertEquals("", DeviceUtils.getAccount(settings).accountId);
    }

    private BookingState.Customer customer(Ws_Profile p) {
        for (BookingState.Customer c : servers.booking.customers()) {
            if (c.profile.getCustId() == p.getCustId()) {
                return c;
            }
        }
        throw new AssertionError("no customer " + p.getCustId());
    }

    /**
     * Joins the texts of every child of the list, one space after each, so a caller can search the
     * whole drawer with one contains check.
     */
    private static String drawerTexts(ViewGroup list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(AppRun.texts(list.getChildAt(i))).append(' ');
        }
        return sb.toString();
    }

    /**
     * Casts every child of the affiliate container to AffiliateItemView, so any other kind of
     * child would throw. It fails the test when no name matches.
     */
    private static AffiliateItemView affiliate(SettingsActivity settings, String name) {
        ViewGroup boxes = (ViewGroup) settings.findViewById(R.id.affiliates_check_boxes);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            AffiliateItemView v = (AffiliateItemView) boxes.getChildAt(i);
            if (name.equals(v.getAffName())) {
                return v;
            }
        }
        throw new AssertionError("no affiliate " + name);
    }
}
