package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.booking.BookingState;

/** J11: the payment for the ride. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobTest {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    /** The user switches from cash to the Visa card on file; the server asks for the CVV on save, which the user types. */
    @Test
    public void payByCardWithCvv() {
        servers.booking.initParam().addProperty("askCvvOnJobSave", true);
        servers.booking.initParam().addProperty("showAllCreditCards", true);
        servers.booking.seed().addProperty("ccInCar", false);
        Ws_Profile me = MainScreen.activated(servers, "Di", "Eve", "2125550126", "di@example.com");
        addCard(me, "VI", "4111111111111111");
        ReservationActivity2 main = MainScreen.start();
        MainScreen.tapPin(main);
        AppRun.waitUntil("cash as the payment", () -> MainScreen.shows(main, "CASH"));

        MainScreen.click(main, R.id.payment_options_payment_layout);
        Dialog options = MainScreen.dialogShowing("***1111");
        ListView list = options.findViewById(R.id.payment_dlg_list_view);
        String listed = AppRun.texts(list).toString();
        assertTrue(listed, listed.contains("CASH"));
        int card = MainScreen.position(list, "***1111");
        list.performItemClick(list.getChildAt(card), card, list.getAdapter().getItemId(card));
        AppRun.waitUntil("the card as the payment", () -> AppRun.texts(main.findViewById(R.id.payment_options_payment_layout)).toString().contains("1111"));

        MainScreen.mainButton(main).performClick();
        Dialog cvv = MainScreen.dialogShowing("Please enter CVV code for credit card");
        ((EditText) cvv.findViewById(R.id.question_et)).setText("123");
        MainScreen.click(cvv, R.id.question_dlg_yes_btn);
        AppRun.waitUntil("the ride on the server", () -> !servers.booking.rides().isEmpty());
        BookingState.Ride ride = servers.booking.rides().get(0);
        assertEquals("VI", ride.job.getPayment().getType());
        assertEquals(servers.booking.customers().stream().filter(c -> c.profile.getCustId() == me.getCustId()).findFirst().get().cards.get(0).getSeqInt(), ride.job.getPayment().getSeqInt());
        assertEquals("123", ride.job.getPayment().getCreditCardInfo().getCvv());
    }

    /** A card on file with the stand-in (SavePayment, as the app's card editor does). */
    static void addCard(Ws_Profile me, String type, String number) {
        JsonObject info = new JsonObject();
        info.addProperty("name", me.getNameFirst() + " " + me.getNameLast());
        info.addProperty("number", number);
        info.addProperty("expire", "12/30");
        JsonObject payment = new JsonObject();
        payment.addProperty("type", type);
        payment.add("creditCardInfo", info);
        JsonObject params = new JsonObject();
        params.addProperty("deviceId", "test-device");
        params.addProperty("custId", me.getCustId());
        params.add("payment", payment);
        MainScreen.rpc(servers, "SavePayment", params);
    }
}
