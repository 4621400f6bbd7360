package com.sellarel.jlimomapprototype.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.fragment.AccountEditorFragment;
import com.sellarel.jlimomapprototype.fragment.AddAccountFragment;
import com.sellarel.jlimomapprototype.fragment.CCEditorFragment;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.view.AcctReqView;
import com.sellarel.ws.obj.payment.Ws_Payment;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import androidx.test.platform.app.InstrumentationRegistry;
import org.robolectric.shadows.ShadowDialog;

import stubs.booking.BookingState;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.Calendar;
import java.util.List;

/** The jobs of the drawer's Payment item (FOPActivity2): the payment list, a new credit card, company accounts. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobTest {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    /**
     * Shared by every test in the class. Each new customer takes the next number, so phones, last
     * names and e-mails differ on the class-wide server.
     */
    private static int phones = 0;

    /**
     * Runs before every test, because the seed belongs to the server that all tests share.
     */
    @Before
    public void cardsAreListed() throws Exception {
        // The seed offers only "credit card in car"; with it off the customer's own cards are listed.
        servers.booking.seed().addProperty("ccInCar", false);
    }

    private Ws_Profile customer() throws Exception {
        return customer("example.com");
    }

    /**
     * For example, the first call gives the phone +12125553001, the last name Payer1 and the
     * e-mail ann1@ followed by the domain. The account tests pass acme.com as the domain.
     */
    private Ws_Profile customer(String emailDomain) throws Exception {
        phones++;
        return PaymentRun.signedInCustomer(servers.booking, "+1212555" + (3000 + phones), "Ann", "Payer" + phones, "ann" + phones + "@" + emailDomain);
    }

    /**
     * Finds the server's record of the profile by custId and fails the test when there is none.
     */
    private BookingState.Customer stored(Ws_Profile p) {
        for (BookingState.Customer c : servers.booking.customers()) {
            if (c.profile.getCustId() == p.getCustId()) {
                return c;
            }
        }
        throw new AssertionError("no customer " + p.getCustId());
    }

    /**
     * Stores a card straight on the server in SavePayment's JSON: custId plus a payment with type,
     * default flag and card info. The holder is fixed and the expiry is 12/30.
     */
    private void card(Ws_Profile p, String type, String number, boolean isDefault) throws Exception {
        JsonObject info = new JsonObject();
        info.addProperty("number", number);
        info.addProperty("name", "ANN PAYER");
        info.addProperty("expire", "12/30");
        JsonObject payment = new JsonObject();
        payment.addProperty("type", type);
        payment.addProperty("isDefault", isDefault);
        payment.add("creditCardInfo", info);
        JsonObject a = new JsonObject();
        a.addProperty("custId", p.getCustId());
        a.add("payment", payment);
        AppRun.rpc(servers.booking, "SavePayment", a);
    }

    /**
     * Adds a company account straight on the server with its id and password, without going
     * through the app's forms.
     */
    private void account(Ws_Profile p, String id, String password) throws Exception {
        JsonObject a = new JsonObject();
        a.addProperty("custId", p.getCustId());
        a.addProperty("accountId", id);
        a.addProperty("password", password);
        AppRun.rpc(servers.booking, "AddCompanyAccount", a);
    }

    /** The list comes from GetPayments; set default, remove and edit an account from a row's menu. */
    @Test
    public void managePaymentMethods() throws Exception {
        // The Visa is the default, and all three entries exist before the app starts, so the first
        // GetPayments returns them.
        Ws_Profile p = customer();
        card(p, "VI", "4111111111111111", true);
        card(p, "MC", "5555555555554444", false);
        account(p, "ACME100", "acme");

        ReservationActivity2 main = AppRun.startToMainScreen();
        FOPActivity2 fop = DrawerJobs.<FOPActivity2>openFromDrawer(main, "Payment");
        // Each row reads label:details. CASH comes first, then the account, then the cards in
        // stored order, and the default card is marked (default).
        List<String> rows = PaymentRun.waitForRow(fop, "ACME100", true);
        assertEquals("[:CASH, Corp. Account:ACME100, :***1111 (default), :***4444]", rows.toString());

        // Set default on the MasterCard: SavePayment, then the list reloads.
        PaymentRun.rowMenu(fop, "***4444", "Set default");
        PaymentRun.waitForRow(fop, "***4444 (default)", true);
        // The server keeps the cards in the order they were added: Visa at index 0, MasterCard at
        // index 1. After Set default, only the MasterCard has the flag.
        List<Ws_Payment> cards = stored(p).cards;
        assertTrue(cards.get(1).getIsDefault() && !cards.get(0).getIsDefault());

        // Remove the Visa: RemovePayment.
        PaymentRun.rowMenu(fop, "***1111", "Remove payment");
        // With false, waitForRow waits until the row is gone and returns the rows that remain.
        rows = PaymentRun.waitForRow(fop, "***1111", false);
        assertEquals("[:CASH, Corp. Account:ACME100, :***4444 (default)]", rows.toString());
        assertEquals(1, stored(p).cards.size());

        // Set default on CASH: SavePayment sends the default card with isDefault false.
        PaymentRun.rowMenu(fop, "CASH", "Set default");
        rows = PaymentRun.waitForRow(fop, "CASH (default)", true);
        assertEquals("[:CASH (default), Corp. Account:ACME100, :***4444]", rows.toString());
        // Only the MasterCard is left, at index 0, and it has lost the default flag.
        assertTrue(!stored(p).cards.get(0).getIsDefault());

        // Edit the account's required fields: GetAccountInfo fills the editor, Save sends EditCompanyAccount.
        PaymentRun.rowMenu(fop, "ACME100", "Edit account");
        // The editor is ready once its container holds two fields, one for each of the account's
        // required values.
        AppRun.waitUntil("the account's fields", () -> fop.findViewById(R.id.fec_view_container) != null
                && ((LinearLayout) fop.findViewById(R.id.fec_view_container)).getChildCount() == 2);
        LinearLayout fields = (LinearLayout) fop.findViewById(R.id.fec_view_container);
        assertTrue(AppRun.texts(fields).toString(), AppRun.texts(fields).toString().contains("Cost center"));
        ((AutoCompleteTextView) fields.getChildAt(0).findViewById(R.id.liar_autocomplete_tv)).setText("Sales");
        ((AutoCompleteTextView) fields.getChildAt(1).findViewById(R.id.liar_autocomplete_tv)).setText("P-42");
        fop.findViewById(R.id.fec_dlg_ok_btn).performClick();
        AppRun.waitUntil("the list back", () -> fop.getSupportFragmentManager().findFragmentByTag(AccountEditorFragment.TAG) == null);
        // The account's requirement values come back in field order, and the editor's rows are
        // AcctReqView instances.
        Ws_MobileAccount acct = stored(p).accounts.get(0);
        assertEquals("Sales", acct.getReqs().get(0).getValue());
        assertEquals("P-42", acct.getReqs().get(1).getValue());
        assertTrue(fields.getChildAt(0) instanceof AcctReqView);
    }

    /** A card typed into the credit-card editor and one from a card.io scan, saved with SavePayment and listed. */
    @Test
    public void addCreditCards() throws Exception {
        Ws_Profile p = customer();
        ReservationActivity2 main = AppRun.startToMainScreen();
        FOPActivity2 fop = DrawerJobs.<FOPActivity2>openFromDrawer(main, "Payment");
        // A new customer without cards lists only CASH, so that row shows the list has loaded.
        PaymentRun.waitForRow(fop, "CASH", true);

        // Typed: number, name, expiry, CVV, zip code.
        PaymentRun.addPayment(fop, "Credit Card");
        ((EditText) fop.findViewById(R.id.fcc_number_et)).setText("4111111111111111");
        ((EditText) fop.findViewById(R.id.fcc_holder_name_et)).setText("ANN PAYER");
        ((Spinner) fop.findViewById(R.id.fcc_date_month_spinner)).setSelection(2);
        ((Spinner) fop.findViewById(R.id.fcc_date_year_spinner)).setSelection(3);
        ((EditText) fop.findViewById(R.id.fcc_cvv_et)).setText("321");
        ((EditText) fop.findViewById(R.id.fcc_zipcode_et)).setText("10118");
        ((CheckBox) fop.findViewById(R.id.fcc_isdefault_cb)).setChecked(true);
        // Idling lets the editor process the typed fields and spinners before Save checks them.
        shadowOf(Looper.getMainLooper()).idle();
        fop.findViewById(R.id.fcc_save_btn).performClick();
        // No card type was chosen, yet the server stores VI, so the editor derives the type from
        // the number.
        assertEquals("[:CASH, :***1111 (default)]", PaymentRun.waitForRow(fop, "***1111", true).toString());
        Ws_Payment visa = stored(p).cards.get(0);
        // Spinner position 2 gives month 03, and position 3 gives the current year plus 3, written
        // as its last two digits.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 3;
        assertEquals("VI", visa.getType());
        assertEquals("ANN PAYER", visa.getCreditCardInfo().getName());
        assertEquals(String.format("03/%02d", year % 100), visa.getCreditCardInfo().getExpire());
        assertEquals("10118", visa.getAddress().getZip());

        // Scanned: "Scan card" starts card.io; its result comes back to FOPActivity2 and fills the editor.
        PaymentRun.addPayment(fop, "Credit Card");
        // The camera button starts CardIOActivity for a result and asks it to require an expiry
        // date.
        fop.findViewById(R.id.fcc_camera_btn).performClick();
        Intent scan = shadowOf(fop).getNextStartedActivityForResult().intent;
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false));
        // A CreditCard with month 7 and the following year comes back as the scan result, and
        // receiveResult hands it to FOPActivity2.
        Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("5555555555554444", 7, year + 1, "123", "10001", "ANN PAYER"));
        shadowOf(fop).receiveResult(scan, Activity.RESULT_OK, result);
        // After idling, the editor holds the scanned number and postal code, which the user could
        // still change before saving.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5555555555554444", ((EditText) fop.findViewById(R.id.fcc_number_et)).getText().toString());
        assertEquals("10001", ((EditText) fop.findViewById(R.id.fcc_zipcode_et)).getText().toString());
        fop.findViewById(R.id.fcc_save_btn).performClick();
        // The new card is listed after the Visa, which stays the default.
        assertEquals("[:CASH, :***1111 (default), :***4444]", PaymentRun.waitForRow(fop, "***4444", true).toString());
        Ws_Payment mc = stored(p).cards.get(1);
        assertEquals("MC", mc.getType());
        // Month 7 and the typed card's year plus one give 07/ followed by that year's last two
        // digits.
        assertEquals(String.format("07/%02d", (year + 1) % 100), mc.getCreditCardInfo().getExpire());
        assertEquals("10001", mc.getAddress().getZip());
    }

    /**
     * Company accounts added by account password, by a code sent to the employee's e-mail,
     * and by employee id (which signs in as the employee's own profile).
     */
    @Test
    public void addCompanyAccounts() throws Exception {
        // Enables sign-in with an account and an employee id, which the employee-id step needs.
        // The flag stays set on the shared server.
        servers.booking.initParam().addProperty("allowLoginWithAcountAndEmployeeId", true);
        Ws_Profile p = customer("acme.com");
        ReservationActivity2 main = AppRun.startToMainScreen();
        FOPActivity2 fop = DrawerJobs.<FOPActivity2>openFromDrawer(main, "Payment");
        PaymentRun.waitForRow(fop, "CASH", true);

        // Password of an account without employee ids: CheckAccountForLogin, then AddCompanyAccount.
        PaymentRun.addAccount(fop, "GLOBEX7", "Account Password", "globex");
        // With no card, CASH is the default row, and GLOBEX7 needed only its password.
        assertEquals("[:CASH (default), Corp. Account:GLOBEX7]", PaymentRun.waitForRow(fop, "GLOBEX7", true).toString());

        // E-mail: VerifyAccountByEmail sends a code, AccountSignInVerification adds the account.
        Dialog before = ShadowDialog.getLatestDialog();
        // before holds the last dialog ahead of this step; answer and acknowledge act on the
        // dialog that follows it.
        PaymentRun.addAccount(fop, "ACME100", "Email Address", p.getEmail());
        AppRun.waitUntil("the code", () -> servers.booking.codeSentTo(p.getEmail()) != null);
        assertTrue(PaymentRun.answer(before, servers.booking.codeSentTo(p.getEmail())).contains("Enter code"));
        before = ShadowDialog.getLatestDialog();
        assertTrue(PaymentRun.acknowledge(before).contains("Success"));
        // Both accounts are stored, in the order they were added.
        assertEquals("[GLOBEX7, ACME100]", ids(stored(p).accounts));

        // Employee id: the account's password, then the id; the employee's profile becomes current.
        before = ShadowDialog.getLatestDialog();
        // The same account with its password now asks for an employee id, then for the phone
        // number the employee record lacks. It then reports the switch to the employee's profile.
        PaymentRun.addAccount(fop, "ACME100", "Account Password", "acme");
        assertTrue(PaymentRun.answer(before, "E200").contains("Employee ID"));
        before = ShadowDialog.getLatestDialog();
        assertTrue(PaymentRun.answer(before, "+12125557000").contains("Phone number required"));
        before = ShadowDialog.getLatestDialog();
        assertTrue(PaymentRun.acknowledge(before).contains("changed to Erin Shaw employee id #E200"));
        // The current profile is now a different customer marked as an account employee, holding
        // ACME100 and the phone just entered.
        Ws_Profile employee = AppState.getCurrentProfile(fop);
        assertTrue(employee.getCustId() != p.getCustId() && employee.isAcctEmployee());
        assertEquals("[ACME100]", ids(stored(employee).accounts));
        assertEquals("+12125557000", stored(employee).profile.getPhoneNumber());
    }

    /**
     * Lists the accounts' display ids in the list's toString form, e.g. [GLOBEX7, ACME100].
     */
    private static String ids(List<Ws_MobileAccount> accounts) {
        List<String> res = new java.util.ArrayList<>();
        for (Ws_MobileAccount a : accounts) {
            res.add(a.getAccountDispId());
        }
        return res.toString();
    }

    /**
     * With the company account check: a card added on the Payment screen and a company account are offered by
     * the ride's payment choice (PaymentOptionsDlg); the account's required fields are checked
     * (FOPActivity2 in account mode, CHECK editor) before it is put on the ride.
     */
    @Test
    public void chooseAddedPaymentsForTheRide() throws Exception {
        Ws_Profile p = customer();
        account(p, "ACME100", "acme");
        ReservationActivity2 main = AppRun.startToMainScreen();
        FOPActivity2 fop = DrawerJobs.<FOPActivity2>openFromDrawer(main, "Payment");
        PaymentRun.waitForRow(fop, "ACME100", true);
        // Only the number is entered here, and the save still succeeds with nothing else filled.
        PaymentRun.addPayment(fop, "Credit Card");
        ((EditText) fop.findViewById(R.id.fcc_number_et)).setText("4111111111111111");
        fop.findViewById(R.id.fcc_save_btn).performClick();
        PaymentRun.waitForRow(fop, "***1111", true);
        // Back finishes Payment. The main screen's pause and resume are then called by hand, as a
        // device would when the screen returns to the front.
        fop.onBackPressed();
        assertTrue(fop.isFinishing());
        // Back on the main screen, which resumes.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);

        // The card, from the panel under the map.
        PaymentRun.choosePaymentOnMainScreen(main, "***1111");
        // The ride's payment details carry the card's masked number.
        assertEquals("***1111", main.getReservation().getPayment().getDetails());
        assertTrue(AppRun.texts(main.findViewById(R.id.payment_view)).contains("***1111"));

        // The account: its required fields first, then the way to pay within it.
        PaymentRun.choosePaymentOnMainScreen(main, "ACME100");
        // Choosing the account starts FOPActivity2 for a result, and follow builds it from the
        // main screen's started intent.
        FOPActivity2 check = AppRun.follow(main);
        AppRun.waitUntil("the account's fields", () -> check.findViewById(R.id.fec_view_container) != null
                && ((LinearLayout) check.findViewById(R.id.fec_view_container)).getChildCount() == 2);
        LinearLayout fields = (LinearLayout) check.findViewById(R.id.fec_view_container);
        // Cost center is required.
        Dialog before = ShadowDialog.getLatestDialog();
        // Confirming with Cost center empty is refused in a dialog, and the check screen stays
        // open.
        check.findViewById(R.id.fec_dlg_ok_btn).performClick();
        assertTrue(PaymentRun.acknowledge(before).contains("Requirement Cost center value is invalid"));
        ((AutoCompleteTextView) fields.getChildAt(0).findViewById(R.id.liar_autocomplete_tv)).setText("Support");
        check.findViewById(R.id.fec_dlg_ok_btn).performClick();
        AppRun.waitUntil("the account's payment chosen", check::isFinishing);
        // Passes the check screen's result code and intent back to the main screen by hand, since
        // Robolectric does not deliver results between activities by itself.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
        assertEquals("ACME100", main.getReservation().getAccountDisplayId());
        // The typed value travels inside the ride's job object as a required-field value.
        assertTrue(GsonUtils.toJson(main.getReservation().getJobObj()).contains("\"value\":\"Support\""));
    }

    /** The card editor saves nothing while the number is wrong; a card the server refuses is reported. */
    @Test
    public void creditCardEditorRefusesBadCards() throws Exception {
        Ws_Profile p = customer();
        ReservationActivity2 main = AppRun.startToMainScreen();
        FOPActivity2 fop = DrawerJobs.<FOPActivity2>openFromDrawer(main, "Payment");
        PaymentRun.waitForRow(fop, "CASH", true);
        PaymentRun.addPayment(fop, "Credit Card");
        EditText number = (EditText) fop.findViewById(R.id.fcc_number_et);

        // The last digit differs from the valid test Visa's, so the check digit fails and the
        // editor warns at once.
        number.setText("4111111111111112");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fop.findViewById(R.id.fcc_warning_msg).isShown());
        assertEquals("Invalid credit card number", ((TextView) fop.findViewById(R.id.fcc_warning_msg)).getText().toString());
        // Save with a bad number opens no new dialog and stores no card. The wait's condition
        // holds at once, giving pending work a turn to run.
        Dialog before = ShadowDialog.getLatestDialog();
        fop.findViewById(R.id.fcc_save_btn).performClick();
        AppRun.waitUntil("a moment", () -> true);
        assertTrue(ShadowDialog.getLatestDialog() == before && stored(p).cards.isEmpty());

        // Diners Club passes the editor's checks; this server does not take it.
        number.setText("30569309025904");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!fop.findViewById(R.id.fcc_warning_msg).isShown());
        fop.findViewById(R.id.fcc_save_btn).performClick();
        // The server's refusal names card type DC and is shown in a dialog, while the editor stays
        // on screen.
        assertTrue(PaymentRun.acknowledge(before).contains("Can't save credit card Card type DC is not accepted"));
        assertTrue(stored(p).cards.isEmpty() && number.isShown());
    }

    /** A wrong e-mail code, a wrong account password, an employee id the account does not know: each is told, nothing added. */
    @Test
    public void companyAccountRefusals() throws Exception {
        // The employee-id path below needs this flag, as in addCompanyAccounts.
        servers.booking.initParam().addProperty("allowLoginWithAcountAndEmployeeId", true);
        Ws_Profile p = customer("acme.com");
        ReservationActivity2 main = AppRun.startToMainScreen();
        FOPActivity2 fop = DrawerJobs.<FOPActivity2>openFromDrawer(main, "Payment");
        PaymentRun.waitForRow(fop, "CASH", true);

        // (A typed password would take priority over the e-mail, so the e-mail comes first.)
        Dialog before = ShadowDialog.getLatestDialog();
        PaymentRun.addAccount(fop, "ACME100", "Email Address", p.getEmail());
        AppRun.waitUntil("the code", () -> servers.booking.codeSentTo(p.getEmail()) != null);
        // Picks a code sure to differ from the one sent: 1111 if the sent code is 0000, else 0000.
        PaymentRun.answer(before, "0000".equals(servers.booking.codeSentTo(p.getEmail())) ? "1111" : "0000");
        before = ShadowDialog.getLatestDialog();
        assertTrue(PaymentRun.acknowledge(before).contains("Invalid verification code"));

        before = ShadowDialog.getLatestDialog();
        // fillAccount fills and submits the form again, this time with a password the account does
        // not have.
        PaymentRun.fillAccount(fop, "ACME100", "Account Password", "wrong");
        assertTrue(PaymentRun.acknowledge(before).contains("Invalid account number or password"));

        before = ShadowDialog.getLatestDialog();
        PaymentRun.fillAccount(fop, "ACME100", "Account Password", "acme");
        // The question dialog is captured before answering, so the refusal is looked for after it;
        // E999 is an id the account does not know.
        Dialog question = PaymentRun.nextDialog(before);
        PaymentRun.answer(before, "E999");
        assertTrue(PaymentRun.acknowledge(question).contains("Invalid Employee ID"));

        // No account was stored, and the signed-in profile is still the original customer.
        assertTrue(stored(p).accounts.isEmpty() && AppState.getCurrentProfile(fop).getCustId() == p.getCustId());
    }

    /** With credit cards off, the add dialog's only choice, Company Account, opens the account form. */
    @Test
    public void onlyCompanyAccountsOffered() throws Exception {
        // Turns credit cards off for this test and restores the flag in finally, because initParam
        // belongs to the server shared by the class.
        servers.booking.initParam().addProperty("enableCCFOP", false);
        try {
            customer();
            ReservationActivity2 main = AppRun.startToMainScreen();
            FOPActivity2 fop = DrawerJobs.<FOPActivity2>openFromDrawer(main, "Payment");
            PaymentRun.waitForRow(fop, "CASH", true);
            PaymentRun.addPayment(fop, "Company Account");
            // The account form fragment is shown, and the card editor was never added.
            assertTrue(fop.getSupportFragmentManager().findFragmentByTag(AddAccountFragment.TAG) != null);
            assertTrue(fop.getSupportFragmentManager().findFragmentByTag(CCEditorFragment.TAG) == null);
        } finally {
            servers.booking.initParam().addProperty("enableCCFOP", true);
        }
    }
}
