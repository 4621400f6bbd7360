/*
 * Defines the calls a host activity offers to payment screens: editing, adding, selecting,
 * removing and setting a default payment, going back with an optional refresh, checking account
 * requirements, startCardIOActivity, setting the title and handling a missing profile.
 * getCurrentMode reports one of the MODE_ constants. EMPTY_INSTANCE gives callers a non-null
 * implementation that does nothing.
 */
package com.sellarel.jlimomapprototype.activity;

import com.sellarel.jlimomapprototype.fragment.AccountEditorFragment;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;

public interface IFOPActivity {

    /**
     * Every method here is empty except getCurrentMode, which returns MODE_SELECT, so holders of
     * this instance read select mode while their other calls have no effect.
     */
    public static final IFOPActivity EMPTY_INSTANCE = new IFOPActivity() {

        @Override
        public void startCardIOActivity() {

        }

        @Override
        public void editAccount(PaymentObj paymentObj,
                                AccountEditorFragment.AccountEditorFragmentMode accountEditorFragmentMode) {


        }

        @Override
        public void addPayment() {


        }


        @Override
        public void onBackPressed(boolean refresh) {


        }

        @Override
        public void selectPayment(PaymentObj fop) {


        }

        @Override
        public void checkAccountReqAndFop(PaymentObj fop) {


        }

        @Override
        public int getCurrentMode() {

            return MODE_SELECT;
        }

        @Override
        public void setActivityTitle(String appendToTitle) {

        }

        @Override
        public void setPaymentDefault(PaymentObj payment, boolean value) {

        }

        @Override
        public void removePayment(PaymentObj payment) {

        }

        @Override
        public void handleNoProfileOnDevice() {

        }
    };

    /**
     * Mode values returned by getCurrentMode: 0, 1 and 2 are distinct.
     */
    public static final int MODE_SELECT = 0;

    public static final int MODE_EDIT = 1;

    public static final int MODE_SELECT_FOP_FOR_ACCOUNT = 2; // user selects the payment for the account

    /**
     * Opens the editor for editing the payment or creating a new payment
     */
    public void editAccount(PaymentObj payment,
                            AccountEditorFragment.AccountEditorFragmentMode accountEditorFragmentMode);

    public void addPayment();

    public void setPaymentDefault(PaymentObj payment, boolean value);

    public void removePayment(PaymentObj payment);

    public void selectPayment(PaymentObj payment);

    public void onBackPressed(boolean refresh);

    public void checkAccountReqAndFop(PaymentObj payment);

    public int getCurrentMode();

    public void startCardIOActivity();

    public void setActivityTitle(String appendToTitle);

    public void handleNoProfileOnDevice();
}
