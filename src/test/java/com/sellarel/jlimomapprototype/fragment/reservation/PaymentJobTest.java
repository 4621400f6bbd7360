/*
 * Checks how the main screen chooses and checks the payment before a ride is saved. Three cases
 * are covered: a card on file for which the CVV is asked on save, the payment screen opened when
 * cash is off, and a car class that refuses cash. Each test switches flags in the booking server's
 * initParam and seed before it sets up a customer. seedAgain restores those flags after every
 * test, because the servers are shared by the whole class. addCard puts a card on file through the
 * server's SavePayment call.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.FOPActivity2;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.utils.ActivityUtils;
import com.sellarel.jlimomapprototype.view.addressbar.AddressItemView;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.booking.BookingState;

/** The payment for the ride, and the rules on cash. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobTest {
    /**
     * Static rule, so every test in the class sees the same booking state; that is why the flags
     * are restored after each one.
     */
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    /** The flags a test switched at the stand-in go back to the seed's. */
    @After
    public void seedAgain() {
        // The CVV and card-list flags are removed rather than set to false. Cash and ccInCar are
        // switched back on, so the next test starts from the same flags whatever this one changed.
        servers.booking.initParam().remove("askCvvOnJobSave");
        servers.booking.initParam().remove("showAllCreditCards");
        servers.booking.initParam().addProperty("enableCashFOP", true);
        servers.booking.seed().addProperty("ccInCar", true);
    }

    /** The user switches from cash to the Visa card on file; the server asks for the CVV on save, which the user types. */
    @Test
    public void payByCardWithCvv() {
        servers.booking.initParam().addProperty("askCvvOnJobSave", true);
        servers.booking.initParam().addProperty("showAllCreditCards", true);
        servers.booking.seed().addProperty("ccInCar", false);
        Ws_Profile me = MainScreen.activated(servers, "Di", "Eve", "2125550126", "di@example.com");
        // The card is stored on the server before the screen starts, so it is already on file when
        // the payment options load.
        addCard(me, "VI", "4111111111111111");
        ReservationActivity2 main = MainScreen.start();
        MainScreen.tapPin(main);
        AppRun.waitUntil("cash as the payment", () -> MainScreen.shows(main, "CASH"));

        MainScreen.click(main, R.id.payment_options_payment_layout);
        // The dialog is found by the masked number, so the card from addCard must be listed; the
        // next lines check that cash is listed too.
        Dialog options = MainScreen.dialogShowing("***1111");
        ListView list = options.findViewById(R.id.payment_dlg_list_view);
        String listed = AppRun.texts(list).toString();
        assertTrue(listed, listed.contains("CASH"));
        int card = MainScreen.position(list, "***1111");
        // Same tap as a user's: child view, position and adapter id of the card's row.
        list.performItemClick(list.getChildAt(card), card, list.getAdapter().getItemId(card));
        // The payment panel must show the card's last four digits before the ride is requested.
        AppRun.waitUntil("the card as the payment", () -> AppRun.texts(main.findViewById(R.id.payment_options_payment_layout)).toString().contains("1111"));

        MainScreen.mainButton(main).performClick();
        // The CVV question comes up only because askCvvOnJobSave was switched on at the start of
        // the test.
        Dialog cvv = MainScreen.dialogShowing("Please enter CVV code for credit card");
        ((EditText) cvv.findViewById(R.id.question_et)).setText("123");
        MainScreen.click(cvv, R.id.question_dlg_yes_btn);
        AppRun.waitUntil("the ride on the server", () -> !servers.booking.rides().isEmpty());
        BookingState.Ride ride = servers.booking.rides().get(0);
        assertEquals("VI", ride.job.getPayment().getType());
        // The ride's seqInt must equal the seqInt of this customer's first stored card. This ties
        // the payment to that card, not just to its type.
        assertEquals(servers.booking.customers().stream().filter(c -> c.profile.getCustId() == me.getCustId()).findFirst().get().cards.get(0).getSeqInt(), ride.job.getPayment().getSeqInt());
        assertEquals("123", ride.job.getPayment().getCreditCardInfo().getCvv());
    }

    /** Cash is off at this company: REQUEST A CAR with no card chosen opens the payment screen to choose one (FOPActivity2, select mode); nothing is saved. */
    @Test
    public void cashForbiddenOpensThePaymentChoice() {
        // Cash is off and no card is on file, so the payment panel has nothing to preselect.
        servers.booking.initParam().addProperty("enableCashFOP", false);
        Ws_Profile me = MainScreen.activated(servers, "Di", "Fay", "2125550151", "di.fay@example.com");
        ReservationActivity2 main = MainScreen.start();
        MainScreen.tapPin(main);
        AppRun.waitUntil("no cash offered", () -> AppRun.texts(main.findViewById(R.id.payment_options_payment_layout)).toString().contains("Select payment"));
        MainScreen.mainButton(main).performClick();
        RideRun.waitUntil(main, "the payment screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        // peekNextStartedActivity only looks, so this call is what takes the started intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FOPActivity2.class.getName(), next.getComponent().getClassName());
        // The args bundle must carry the mode value 0 under FOPActivity2.MODE.
        assertEquals(0, next.getBundleExtra(ActivityUtils.ARGS).getInt(FOPActivity2.MODE));
        // Rides are filtered by this customer's id, so rides saved by other tests of the class do
        // not count.
        assertTrue(servers.booking.rides().stream().noneMatch(r -> r.job.getCustId() == me.getCustId()));
    }

    /** The luxury sedan takes no cash: with cash as the payment, REQUEST A CAR saves nothing. */
    @Test
    public void noCashCarClass() {
        Ws_Profile me = MainScreen.activated(servers, "Ed", "Fay", "2125550152", "ed.fay@example.com");
        ReservationActivity2 main = MainScreen.start();
        MainScreen.tapPin(main);
        MainScreen.typeAndPick(main, MainScreen.addressItem(main, AddressItemView.AddressItemType.DROP_OFF_ADDRESS_ITEM), "11 Wall", "11 Wall Street");
        // Waits for both cash and the $25 price, so the drop-off has been priced before the car
        // class is changed.
        AppRun.waitUntil("cash as the payment", () -> MainScreen.shows(main, "CASH") && MainScreen.shows(main, "$25"));
        MainScreen.click(main, R.id.car_info_moving_panel_view);
        Dialog dlg = MainScreen.dialog("the car class dialog");
        ListView classes = (ListView) dlg.findViewById(R.id.cc_dlg_list_view);
        int lux = MainScreen.position(classes, "Luxury sedan");
        classes.performItemClick(classes.getChildAt(lux), lux, classes.getAdapter().getItemId(lux));
        AppRun.waitUntil("the luxury sedan", () -> MainScreen.shows(main, "Luxury sedan"));
        MainScreen.mainButton(main).performClick();
        // Checked right after the tap: the button stays disabled while the request runs. The test
        // then waits for it to come back before it checks the server.
        assertFalse(MainScreen.mainButton(main).isEnabled());
        AppRun.waitUntil("the request to end", () -> MainScreen.mainButton(main).isEnabled());
        assertTrue(servers.booking.rides().stream().noneMatch(r -> r.job.getCustId() == me.getCustId()));
        // The button still offers to request, so the screen is left on the unsaved ride.
        assertEquals("REQUEST A CAR", MainScreen.mainButton(main).getText().toString());
    }

    /** A card on file with the stand-in (SavePayment, as the app's card editor does). */
    static void addCard(Ws_Profile me, String type, String number) {
        // Builds params {deviceId, custId, payment {type, creditCardInfo {name, number, expire}}}.
        // The name is the profile's first and last name joined by one space, and the expiry is
        // always 12/30.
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
        AppRun.rpc(servers.booking, "SavePayment", params);
    }
}
