/*
 * A login tab that signs a user in with an account id, a password and an employee id, then copies
 * that customer's payment methods into the local database. Pressing the sign-in button checks the
 * three fields, asks the server through ProfileUtils.checkAccountForLogin whether the account's
 * options contain the employee id, and only then calls ProfileUtils.accountSignIn. setProfile
 * stores the returned profile in AppState, downloads payments, rewrites the cached rows for that
 * customer id, and may mark the signed-in company account as default on the server. After that it
 * refreshes the profile activity, with a progress indicator shown while payments load.
 */
package com.sellarel.jlimomapprototype.fragment.profile.logintab;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.utils.CompanyAccountUtils;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.PaymentUtils;
import com.sellarel.jlimomapprototype.utils.ProfileUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.ws.obj.payment.Ws_Payment;
import com.sellarel.ws.obj.payment.Ws_Payments;
import com.sellarel.ws.obj.payment.account.Ws_AcctReq;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Login tab view that inflates its own layout and handles its only button click itself.
 */
public class AccountEmployeeIdLogin extends AbstractLoginTab implements View.OnClickListener {

    private TrEditText accountET;
    private TrEditText passwordET;
    private TrEditText employeeIdET;
    private ImageView ivUsername, ivEmployeeId, ivPassword;
    private TrButton btnSignIn;
    private int custId=-1;
    public AccountEmployeeIdLogin(Context context) {
        super(context);
        init();
    }

    /**
     * Inflates the layout with this view as parent, so the found fields are children of the tab,
     * and sets a 35 by 35 icon for each field from a named file plus a bundled drawable resource.
     */
    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(R.layout.fragment_account_employee_id_login, this);

        accountET = (TrEditText) v.findViewById(R.id.fragment_account_employee_id_username_et);
        employeeIdET = (TrEditText) v.findViewById(R.id.fragment_account_employee_id_employee_id_et);
        passwordET = (TrEditText) v.findViewById(R.id.fragment_account_employee_id_account_password_et);

        ivUsername = (ImageView) v.findViewById(R.id.fragment_account_employee_id_username_imageview);
        ivEmployeeId = (ImageView) v.findViewById(R.id.fragment_account_employee_id_employee_id_imageview);
        ivPassword = (ImageView) v.findViewById(R.id.fragment_account_employee_id_account_password_imageview);

        accountET.addTextChangedListener(textWatcher);
        employeeIdET.addTextChangedListener(textWatcher);


        btnSignIn = (TrButton) v.findViewById(R.id.fragment_account_employee_id_sign_in_button);
        btnSignIn.setOnClickListener(this);

        IconUtils.setSpecificIcon(getContext(), ivUsername, 35, 35, "user_icon.png", R.drawable.user_icon);
        IconUtils.setSpecificIcon(getContext(), ivEmployeeId, 35, 35, "email_icon.png", R.drawable.email_icon);
        IconUtils.setSpecificIcon(getContext(), ivPassword, 35, 35, "password_icon.png", R.drawable.password_icon);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public String getTitle() {
        return "Sign in with account";
    }

    @Override
    public void hideKeyboard() {
        // Passes all three input fields, including the password field, so the superclass can hide
        // the keyboard from whichever one holds focus.
        super.hideKeyboard(new ArrayList<View>(Arrays.asList(accountET, employeeIdET, passwordET)));
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.fragment_account_employee_id_sign_in_button:
                    // Account and employee id are trimmed but the password is taken as typed, so
                    // leading or trailing spaces stay part of the password sent to the server.
                    final String account = accountET.getText().toString().trim();
                    final String password = passwordET.getText().toString();
                    final String employeeId = employeeIdET.getText().toString().trim();

                    // Fields are checked in the order account, password, employee id; the first
                    // empty one shows a short error toast and stops the click before any server
                    // call.
                    if (getContext() != null) {
                        if (account.isEmpty()) {
                            ToastUtils.showError(getContext(), "Please enter account id", Toast.LENGTH_SHORT);
                            return;
                        } else if (password.isEmpty()) {
                            ToastUtils.showError(getContext(), "Please enter password", Toast.LENGTH_SHORT);
                            return;
                        } else if (employeeId.isEmpty()) {
                            ToastUtils.showError(getContext(), "Please enter employee id", Toast.LENGTH_SHORT);
                            return;
                        }
                    }

                    // Two server calls run in sequence: the account check must succeed and list
                    // the employee id before the actual sign-in is attempted.
                    ProfileUtils.checkAccountForLogin(getContext(), account, password, new ProfileUtils.CheckAccountForLoginCallback() {
                        @Override
                        public void onSuccess(Ws_AcctReq res) {
                            // A null response, null options, or options without the employee id
                            // all fall through to the same single error toast, so the user cannot
                            // tell which case occurred.
                            if (res != null && res.getOptions() != null && res.getOptions().contains(employeeId)) {
                                ProfileUtils.accountSignIn(getContext(), DeviceUtils.getDeviceId(getContext()), account, password, employeeId, new ProfileUtils.ProfileSignInCallback() {
                                    @Override
                                    public void onSuccess(Ws_Profile res) {
                                        // The typed account id is handed on as the default account
                                        // id, so setProfile can match it against the customer's
                                        // company accounts.
                                        setProfile(res, account);
                                    }

                                    @Override
                                    public void onError(String error) {
                                        // Each callback checks the context for null before showing
                                        // a toast, since it may return after the view is no longer
                                        // attached.
                                        if (getContext() != null) {
                                            ToastUtils.showError(getContext(), "Couldn't login", Toast.LENGTH_SHORT);
                                        }
                                    }
                                });
                            } else {
                                if (getContext() != null) {
                                    ToastUtils.showError(getContext(), "Invalid employee id or this account is not available for login", Toast.LENGTH_SHORT);
                                }
                            }
                        }

                        @Override
                        public void onError(String error) {
                            if (getContext() != null) {
                                ToastUtils.showError(getContext(), "Account check fail", Toast.LENGTH_SHORT);
                            }
                        }
                    });
                    break;
            }
        }
    }




    /**
     * Makes the given profile current and, for a customer id above zero, caches its payments;
     * defaultAccountId is matched against each account's display id.
     */
    private void setProfile(final Ws_Profile res,final String defaultAccountId){

        AppState.setCurrentProfile(getContext(), res);
        // With no stored profile or a customer id of zero or less, nothing more happens: no
        // progress, no payment load, no refresh.
        if (AppState.getCurrentProfile(getContext()) != null  && AppState.getCurrentProfile(getContext()).getCustId() > 0) {
            //save payments
            getProgressActivity().showProgress("Loading payments", 0, null);
            PaymentUtils.getPayments(getContext(), AppState.getCurrentProfile(getContext()).getCustId(), new PaymentUtils.GetPaymentsCallback() {
                @Override
                public void onSuccess(Ws_Payments payments) {
                    DbProvider dbProvider = new DbProvider(getContext());
                    // Existing cached payments for this customer are removed first, so the rows
                    // saved below fully replace them.
                    dbProvider.deletePayments(AppState.getCurrentProfile(getContext()).getCustId());
                    boolean hasPayments = false;
                    boolean hasDefault = false;
                    boolean inCar = false;

                    // When credit card in car is enabled, the card list is skipped and a single
                    // fixed entry is saved instead; inCar is set while hasPayments and hasDefault
                    // stay false.
                    if (payments.isCcInCar()) {
                        PaymentObj paymentObj = new PaymentObj();
                        paymentObj.setDefault(false);
                        paymentObj.setDisplayStr("Credit card in car");
                        paymentObj.setFopSeqNum(-98L);
                        paymentObj.setPaymentType("CC");
                        dbProvider.savePayment(AppState.getCurrentProfile(getContext()).getCustId(), paymentObj);
                        inCar = true;
                    } else {
                        if (payments.getCreditCards() != null && !payments.getCreditCards().isEmpty()) {
                            for (final Ws_Payment p : payments.getCreditCards()) {
                                // Only entries reporting isCreditCard are cached; hasDefault
                                // becomes true if any saved card carries the default flag.
                                if (p.isCreditCard()) {
                                    PaymentObj paymentObj = new PaymentObj();
                                    if (p.getIsDefault()) {
                                        hasDefault = true;
                                    }
                                    paymentObj.setDefault(p.getIsDefault());
                                    paymentObj.setDisplayStr(p.getCreditCardInfo().getDisplayNumber());
                                    paymentObj.setFopSeqNum(p.getSeqInt());
                                    paymentObj.setPaymentType(p.getType());
                                    dbProvider.savePayment(AppState.getCurrentProfile(getContext()).getCustId(), paymentObj);
                                    hasPayments= true;
                                }
                            }
                        }
                    }

                    if (payments.isCashEnabled()) {
                        PaymentObj paymentObj = new PaymentObj();

                        // Cash is made default unless a card flagged default was saved and no
                        // in-car entry exists. For example, two cards with one default gives cash
                        // not default; in-car mode or no cards gives cash default.
                        if (hasPayments && hasDefault && !inCar) {
                            paymentObj.setDefault(false);
                        } else {
                            paymentObj.setDefault(true);
                        }
                        paymentObj.setDisplayStr("CASH");
                        // Fixed sequence numbers, this one and the in-car one, give the synthetic
                        // entries their own keys apart from server card sequence numbers.
                        paymentObj.setFopSeqNum(-99L);
                        paymentObj.setPaymentType("CA");
                        dbProvider.savePayment(AppState.getCurrentProfile(getContext()).getCustId(), paymentObj);
                    }

                    if (payments.getAccounts() != null && !payments.getAccounts().isEmpty()) {
                        for (Ws_MobileAccount account : payments.getAccounts()) {
                            // Every account is saved before the default check below, so the save
                            // runs with the account's flag as the server sent it.
                            dbProvider.savePayment(AppState.getCurrentProfile(getContext()).getCustId(), account);

                            // An account is promoted only if its display id equals the id typed at
                            // login and it is not already default; the edit call's success and
                            // error are both ignored.
                            if (account.getAccountDispId() != null && account.getAccountDispId().equals(defaultAccountId) &&  !account.isDefault()) {
                                account.setDefault(true);

                                CompanyAccountUtils.editCompanyAccount(getContext(), res.getCustId(), account, new CompanyAccountUtils.EditCompanyAccountCallback() {
                                    @Override
                                    public void onSuccess() {
                                    }

                                    @Override
                                    public void onError(String error) {
                                    }
                                });
                            }
                        }
                    }
                    // Progress is hidden and the activity refreshed right after the loop, without
                    // waiting for any pending company account edits.
                    getProgressActivity().hideProgress();
                    getProfileActivity().refreshActivity(true);
                }

                @Override
                public void onError(String error) {
                    // On failure the profile stays set in AppState but the activity is not
                    // refreshed; the dialog appends the server's error text to the message.
                    getProgressActivity().hideProgress();
                    new MessageDlg(getContext()).show("Error", "Can not load payments from server " + error);
                }
            });
        }

    }



}
