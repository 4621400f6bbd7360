/*
 * Declares what a reservation screen offers to the code that drives it. It can read, replace and
 * reset the current Reservation, open related screens such as the summary, job list, job map and
 * misc charges, and switch the toolbar call button, the drawer and child views on or off. Address
 * and payment choices are asynchronous, so they come back through the nested SelectAddressCallback
 * and PaymentOptionsCallback interfaces rather than as return values.
 */
package com.sellarel.jlimomapprototype.activity.reservation;

import android.location.Location;
import android.view.Menu;

import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;

public interface IReservationActivity {

    void addReservationToMonitor(Reservation reservation);

    void orderRidePressed(Reservation reservation);

    void openSummary(Reservation reservation);

    Reservation getReservation();

    void setReservation(Reservation reservation);

    void resetReservation();

    void openJobList();

    /**
     * The choice comes back through the callback. selectPaymentForAccount picks a payment for the
     * account named acctName; continueRequestingCarAfterFinish goes on with the request afterwards.
     */
    void showPaymentOptions(PaymentOptionsCallback callback, boolean selectPaymentForAccount, boolean continueRequestingCarAfterFinish, String acctName);

    /**
     * enterAirline and showAirportTab are handed to the address search screen.
     */
    void showSelectAddress(Location location, boolean enterAirline, boolean showAirportTab, SelectAddressCallback callback);

    void rideRequested(Reservation reservation);

    void showMessage(String title, String text);

    void showJobMap(Reservation reservation);

    void openMiscCharge(Reservation reservation);

    void enableToolBarCallButton(boolean enable);

    void blockChildViews(boolean block, boolean animated);

    void enableDrawer(boolean enable);

    public interface SelectAddressCallback {

        void onAddress(Ws_Address address);
    }

    /**
     * Passed to showPaymentOptions. Its methods report an account paired with a PaymentObj, a
     * PaymentObj on its own, or a signal to carry on with the flow.
     */
    public interface PaymentOptionsCallback {

        void onAccountSelected(Ws_MobileAccount account, PaymentObj cc);
        void continueAction();
        void onCreditCardSelected(PaymentObj paymentObj);
    }

    Menu getMenu();
}
