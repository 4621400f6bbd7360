package com.sellarel.jlimomapprototype.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.booking.BookingServerStandIn;

import java.util.ArrayList;
import java.util.List;

/** Test support for the payment jobs: a signed-in customer, the drawer's Payment item, the list. */
final class PaymentRun {

    private PaymentRun() {
    }

    /**
     * A customer with an active phone number, made through the stand-in (sign-in by phone with the
     * SMS code, then the name and e-mail saved), and stored as the app's current profile the way
     * ProfileActivityUtils.setProfile does after a sign-in.
     */
    static Ws_Profile signedInCustomer(BookingServerStandIn booking, String phone, String first, String last, String email) throws Exception {
        JsonObject p = new JsonObject();
        p.addProperty("phoneNum", phone);
        AppRun.rpc(booking, "ReqProfileSignInByPhoneNum", p);
        p.addProperty("activationCode", booking.codeSentTo(phone));
        JsonObject profile = AppRun.rpc(booking, "ProfileSignInPhoneNumber", p);
        profile.addProperty("nameFirst", first);
        profile.addProperty("nameLast", last);
        profile.addProperty("email", email);
        JsonObject save = new JsonObject();
        save.add("profile", profile);
        Ws_Profile res = GsonUtils.fromJson(AppRun.rpc(booking, "SaveProfile", save).toString(), Ws_Profile.class);
        AppState.setCurrentProfile(RuntimeEnvironment.getApplication(), res);
        return res;
    }

    /** The payment list's rows, each as "label:display text", with " (default)" on the default one. */
    static List<String> rows(FOPActivity2 fop) {
        ListView list = (ListView) fop.findViewById(R.id.fop_list_listview);
        List<String> rows = new ArrayList<>();
        ListAdapter a = list == null ? null : list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            rows.add(String.join(" ", AppRun.texts(row.findViewById(R.id.li_corp_acct_TV)))
                    + ":" + ((android.widget.TextView) row.findViewById(R.id.li_cc_display_number_TV)).getText()
                    + (row.findViewById(R.id.li_cc_is_default_TV).getVisibility() == View.VISIBLE ? " (default)" : ""));
        }
        return rows;
    }

    /** Waits until some row of the payment list shows the text (or no row does, if present is false). */
    static List<String> waitForRow(FOPActivity2 fop, String text, boolean present) {
        AppRun.waitUntil((present ? "a payment row with " : "no payment row with ") + text,
                () -> rows(fop).toString().contains(text) == present && fop.findViewById(R.id.fop_list_progress).getVisibility() != View.VISIBLE);
        return rows(fop);
    }

    /** The row position whose texts contain the text. */
    static int rowOf(FOPActivity2 fop, String text) {
        List<String> rows = rows(fop);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row with " + text + " in " + rows);
    }

    /** Taps a row of the payment list. */
    static void tapRow(FOPActivity2 fop, String text) {
        ListView list = (ListView) fop.findViewById(R.id.fop_list_listview);
        int i = rowOf(fop, text);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** Taps "add payment" under the list and picks the kind of payment. */
    static void addPayment(FOPActivity2 fop, String kind) {
        Dialog before = ShadowDialog.getLatestDialog();
        fop.findViewById(R.id.fop_list_add_payment_btn).performClick();
        choose(nextDialog(before), kind);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Answers the question dialog (QuestionDlg) that opened after {@code before}; answers its title and text. */
    static String answer(Dialog before, String text) {
        Dialog d = nextDialog(before);
        String shown = AppRun.texts(d.getWindow().getDecorView()).toString();
        ((android.widget.EditText) d.findViewById(R.id.question_et)).setText(text);
        d.findViewById(R.id.question_dlg_yes_btn).performClick();
        return shown;
    }

    /** Closes the message dialog (MessageDlg) that opened after {@code before} with OK; answers its texts. */
    static String acknowledge(Dialog before) {
        Dialog d = nextDialog(before);
        String shown = AppRun.texts(d.getWindow().getDecorView()).toString();
        d.findViewById(R.id.msg_dlg_ok_btn).performClick();
        return shown;
    }

    /** Fills the add-account form (AddAccountFragment) with the account, a way to verify it and its value, and taps OK. */
    static void addAccount(FOPActivity2 fop, String account, String verification, String value) {
        addPayment(fop, "Company Account");
        fillAccount(fop, account, verification, value);
    }

    /** Fills the add-account form that is open and taps OK. */
    static void fillAccount(FOPActivity2 fop, String account, String verification, String value) {
        ((android.widget.EditText) fop.findViewById(R.id.fac_account_number_et)).setText(account);
        android.widget.Spinner types = (android.widget.Spinner) fop.findViewById(R.id.fac_account_type_spinner);
        for (int i = 0; i < types.getCount(); i++) {
            if (verification.equals(types.getItemAtPosition(i))) {
                types.setSelection(i);
            }
        }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        int field = "Account Password".equals(verification) ? R.id.fac_account_password
                : "Email Address".equals(verification) ? R.id.fac_account_email : R.id.phone_number_view_phone_number_et;
        assertTrue(verification + " field shown", fop.findViewById(field).isShown());
        ((android.widget.EditText) fop.findViewById(field)).setText(value);
        fop.findViewById(R.id.fac_dlg_ok_btn).performClick();
    }

    /** Taps the payment panel under the map, once it has loaded, and picks the payment in the dialog it opens. */
    static void choosePaymentOnMainScreen(ReservationActivity2 main, String payment) {
        final Dialog before = ShadowDialog.getLatestDialog();
        // the dialog lists what the device holds when it opens; until the refreshed payments hold
        // this one, it is closed and opened again
        AppRun.waitUntil(payment + " offered", () -> {
            Dialog last = ShadowDialog.getLatestDialog();
            if (last != before && last != null && last.isShowing()) {
                if (AppRun.texts(last.getWindow().getDecorView()).toString().contains(payment)) {
                    return true;
                }
                last.dismiss();
            }
            View panel = main.findViewById(R.id.cc_cash_account_wrapper);
            if (panel != null) {
                panel.performClick();
            }
            return false;
        });
        Dialog d = ShadowDialog.getLatestDialog();
        choose(d, payment);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps a row of the payment list and picks the option of the menu it opens. */
    static void rowMenu(FOPActivity2 fop, String row, String option) {
        Dialog before = ShadowDialog.getLatestDialog();
        tapRow(fop, row);
        choose(nextDialog(before), option);
    }

    /** The latest dialog, once one newer than {@code before} is showing. */
    static Dialog nextDialog(Dialog before) {
        AppRun.waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d;
    }

    /** Taps the row of a list shown in the dialog (StringListDlg, PaymentOptionsDlg) whose text contains the text. */
    static void choose(Dialog dlg, String text) {
        ListView lv = findList(dlg.getWindow().getDecorView());
        assertNotNull("a list in the dialog", lv);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (AppRun.texts(v).toString().contains(text)) {
                lv.performItemClick(v, i, i);
                return;
            }
        }
        throw new AssertionError("no " + text + " in the dialog: " + AppRun.texts(dlg.getWindow().getDecorView()));
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView lv = findList(g.getChildAt(i));
                if (lv != null) {
                    return lv;
                }
            }
        }
        return null;
    }
}
