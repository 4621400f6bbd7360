package com.sellarel.jlimomapprototype.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.fragment.AccountEditorFragment;
import com.sellarel.jlimomapprototype.view.AcctReqView;
import com.sellarel.ws.obj.payment.Ws_Payment;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.booking.BookingState;

import java.util.List;

/** The jobs of the drawer's Payment item (FOPActivity2): the payment list, a new credit card, company accounts. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobTest {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    private static int phones = 0;

    @Before
    public void cardsAreListed() {
        // The seed offers only "credit card in car"; with it off the customer's own cards are listed.
        servers.booking.seed().addProperty("ccInCar", false);
    }

    private Ws_Profile customer() throws Exception {
        phones++;
        return PaymentRun.signedInCustomer(servers.booking, "+1212555" + (3000 + phones), "Ann", "Payer" + phones, "ann" + phones + "@example.com");
    }

    private BookingState.Customer stored(Ws_Profile p) {
        for (BookingState.Customer c : servers.booking.customers()) {
            if (c.profile.getCustId() == p.getCustId()) {
                return c;
            }
        }
        throw new AssertionError("no customer " + p.getCustId());
    }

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
        PaymentRun.rpc(servers.booking, "SavePayment", a);
    }

    private void account(Ws_Profile p, String id, String password) throws Exception {
        JsonObject a = new JsonObject();
        a.addProperty("custId", p.getCustId());
        a.addProperty("accountId", id);
        a.addProperty("password", password);
        PaymentRun.rpc(servers.booking, "AddCompanyAccount", a);
    }

    /** J30: the list comes from GetPayments; set default, remove and edit an account from a row's menu. */
    @Test
    public void managePaymentMethods() throws Exception {
        Ws_Profile p = customer();
        card(p, "VI", "4111111111111111", true);
        card(p, "MC", "5555555555554444", false);
        account(p, "ACME100", "acme");

        ReservationActivity2 main = AppRun.startToMainScreen();
        FOPActivity2 fop = PaymentRun.openPayments(main);
        List<String> rows = PaymentRun.waitForRow(fop, "ACME100", true);
        assertEquals("[:CASH, Corp. Account:ACME100, :***1111 (default), :***4444]", rows.toString());

        // Set default on the MasterCard: SavePayment, then the list reloads.
        PaymentRun.rowMenu(fop, "***4444", "Set default");
        PaymentRun.waitForRow(fop, "***4444 (default)", true);
        List<Ws_Payment> cards = stored(p).cards;
        assertTrue(cards.get(1).getIsDefault() && !cards.get(0).getIsDefault());

        // Remove the Visa: RemovePayment.
        PaymentRun.rowMenu(fop, "***1111", "Remove payment");
        rows = PaymentRun.waitForRow(fop, "***1111", false);
        assertEquals("[:CASH, Corp. Account:ACME100, :***4444 (default)]", rows.toString());
        assertEquals(1, stored(p).cards.size());

        // Edit the account's required fields: GetAccountInfo fills the editor, Save sends EditCompanyAccount.
        PaymentRun.rowMenu(fop, "ACME100", "Edit account");
        AppRun.waitUntil("the account's fields", () -> fop.findViewById(R.id.fec_view_container) != null
                && ((LinearLayout) fop.findViewById(R.id.fec_view_container)).getChildCount() == 2);
        LinearLayout fields = (LinearLayout) fop.findViewById(R.id.fec_view_container);
        assertTrue(AppRun.texts(fields).toString(), AppRun.texts(fields).toString().contains("Cost center"));
        ((AutoCompleteTextView) fields.getChildAt(0).findViewById(R.id.liar_autocomplete_tv)).setText("Sales");
        ((AutoCompleteTextView) fields.getChildAt(1).findViewById(R.id.liar_autocomplete_tv)).setText("P-42");
        fop.findViewById(R.id.fec_dlg_ok_btn).performClick();
        AppRun.waitUntil("the list back", () -> fop.getSupportFragmentManager().findFragmentByTag(AccountEditorFragment.TAG) == null);
        Ws_MobileAccount acct = stored(p).accounts.get(0);
        assertEquals("Sales", acct.getReqs().get(0).getValue());
        assertEquals("P-42", acct.getReqs().get(1).getValue());
        assertTrue(fields.getChildAt(0) instanceof AcctReqView);
    }
}
