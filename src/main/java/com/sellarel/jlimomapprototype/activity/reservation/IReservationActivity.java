package com.sellarel.jlimomapprototype.activity.reservation;

import android.location.Location;
import android.view.Menu;

import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;

/**
 * Operations a reservation screen exposes for opening related screens and passing the current
 * Reservation between them.
 */
public interface IReservationActivity {

    void addReservationToMonitor(Reservation reservation);

    void orderRidePressed(Reservation reservation);

    void openSummary(Reservation reservation);

    Reservation getReservation();

    void setReservation(Reservation reservation);

    void resetReservation();

    void openJobList();

    /**
     * The choice comes back through the callback. showAccounts and showCards decide which kinds of
     * payment are offered.
     */
    void showPaymentOptions(PaymentOptionsCallback callback, boolean showAccounts, boolean showCards, String stringType);

    /**
     * pickup tells the implementation which end of the trip the chosen address is for.
     */
    void showSelectAddress(Location curLoc, final boolean pickup, boolean showQuickAddresses, SelectAddressCallback callback);

    void rideRequested(Reservation reservation);

    void showMessage(String title, String text);

    void showJobMap(Reservation reservation);

    void openMiscCharge(Reservation reservation);

    void enableToolBarCallButton(boolean enable);

    void blockChildViews(boolean en, boolean blockProgress);

    void enableDrawer(boolean enable);

    public interface SelectAddressCallback {

        void onAddress(Ws_Address address);
    }

    public interface PaymentOptionsCallback {

        void onAccountSelected(Ws_MobileAccount account, PaymentObj cc);
        void continueAction();
        void onCreditCardSelected(PaymentObj paymentObj);
    }

    Menu getMenu();
}
