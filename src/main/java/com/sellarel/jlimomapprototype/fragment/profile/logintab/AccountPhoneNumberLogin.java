/*
 * A login tab view that signs a user in by account id and phone number in two steps. While the
 * phone row is visible, the sign-in button asks the server to check the account and text a code;
 * on success the view swaps to the code row and keeps the returned custId. A second press, or an
 * SMS code delivered through the shared SmsReceiver while resumed, sends account, phone, custId
 * and code for sign-in. The signed-in profile becomes the current profile, and its payment methods
 * are reloaded into the local database before the profile activity closes. onResume and onPause
 * must be called in pairs, because they register and unregister the receiver and its callback.
 */
package com.sellarel.jlimomapprototype.fragment.profile.logintab;

import android.content.Context;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.dialog.QuestionDlg;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.PaymentUtils;
import com.sellarel.jlimomapprototype.utils.ProfileUtils;
import com.sellarel.jlimomapprototype.utils.SmsReceiver;
import com.sellarel.jlimomapprototype.utils.ValidationUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.view.PhoneNumberView;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.ws.obj.payment.Ws_Payment;
import com.sellarel.ws.obj.payment.Ws_Payments;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;
import com.sellarel.ws.obj.payment.account.Ws_VerifyAccountByEmailResult;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.util.ArrayList;
import java.util.Arrays;

public class AccountPhoneNumberLogin extends AbstractLoginTab implements View.OnClickListener {

    public static final String TAG = AccountPhoneNumberLogin.class.getCanonicalName();

    private PhoneNumberView phoneNumberView;
    private TrEditText accountET, verificationET;
    private ImageView ivUsername, ivPhoneNumber, ivVerification;
    private TrButton btnSignIn, btnSwitchToEnterCode;
    private LinearLayout verificationLL, phoneNumberLL;
    /**
     * Stays -1 until the server confirms a code was sent, and is reset to -1 when sending fails;
     * sign-in passes whatever value it holds, so an SMS arriving before step one sends -1.
     */
    private int custId = -1;

    /**
     * Each constructor hands off to the matching superclass constructor and then runs init, so the
     * child views exist however the tab is created.
     */
    public AccountPhoneNumberLogin(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public AccountPhoneNumberLogin(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AccountPhoneNumberLogin(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with this view as root attaches the layout directly to the tab, so the lookups
        // below search the tab's own children.
        View rootView = inflater.inflate(R.layout.fragment_account_phone_num_login, this);
        accountET = (TrEditText) rootView.findViewById(R.id.fragment_account_phone_num_Login_username_et);
        phoneNumberView = (PhoneNumberView) rootView.findViewById(R.id.fragment_account_phone_num_Login_phone_num_view);
        verificationET = (TrEditText) rootView.findViewById(R.id.fragment_account_phone_num_Login_verification_et);
        ivUsername = (ImageView) rootView.findViewById(R.id.fragment_account_phone_num_Login_username_imageview);
        ivPhoneNumber = (ImageView) rootView.findViewById(R.id.fragment_account_phone_num_Login_phone_num_imageview);
        ivVerification = (ImageView) rootView.findViewById(R.id.fragment_account_phone_num_Login_verification_imageview);
        verificationLL = (LinearLayout) rootView.findViewById(R.id.fragment_account_phone_num_Login_verification_layout);
        phoneNumberLL = (LinearLayout) rootView.findViewById(R.id.fragment_account_phone_num_Login_phone_num_layout);
        btnSignIn = (TrButton) rootView.findViewById(R.id.fragment_account_phone_num_sign_in_button);
        btnSignIn.setOnClickListener(this);
        btnSwitchToEnterCode = (TrButton) rootView.findViewById(R.id.fragment_account_phone_num_switch_to_enter_code_button);
        btnSwitchToEnterCode.setOnClickListener(this);

        // Each icon is set at 35 by 35 from a named image file together with a bundled drawable
        // resource.
        IconUtils.setSpecificIcon(getContext(), ivUsername, 35, 35, "user_icon.png", R.drawable.user_icon);
        IconUtils.setSpecificIcon(getContext(), ivPhoneNumber, 35, 35, "phonenumber_icon.png", R.drawable.phonenumber_icon);
        IconUtils.setSpecificIcon(getContext(), ivVerification, 35, 35, "password_icon.png", R.drawable.password_icon);
    }

    @Override
    public String getTitle() {
        return "Sign in with account";
    }

    @Override
    public void hideKeyboard() {
        // The three input views are handed to the inherited helper so the keyboard is hidden
        // whichever of them has focus.
        hideKeyboard(new ArrayList<View>(Arrays.asList(accountET, phoneNumberView, verificationET)));
    }

    @Override
    public void onResume() {
        String phoneNum = DeviceUtils.getDevicePhoneNumber(getContext());
        // A blank or whitespace-only device number is turned into null, so the view is given no
        // number rather than an empty one.
        phoneNumberView.setPhoneNumber(phoneNum == null || phoneNum.trim().isEmpty() ? null : phoneNum);
        // Listen for incoming SMS carrying the activation code
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // The receiver is a shared singleton; it is registered here for SMS broadcasts, and the
        // callback added next is removed again in onPause.
        getContext().registerReceiver(SmsReceiver.getInstance(), filter);
        SmsReceiver.getInstance().addCallback(smsReceiverCallback);
    }

    /**
     * The code is passed on exactly as the receiver delivers it, and the phone number is re-read
     * from the view at that moment.
     */
    private SmsReceiver.SmsReceiverCallback smsReceiverCallback = new SmsReceiver.SmsReceiverCallback() {
        @Override
        public void receivedActivationCode(String code) {
            // An incoming code signs in straight away, without a button press. It uses the trimmed
            // account field and the custId from the verification step.
            signInByAccountAndPhone(accountET.getText().toString().trim(), getPhoneNumber(), custId, code);
        }
    };

    @Override
    public void onPause() {
        SmsReceiver.getInstance().removeCallback(smsReceiverCallback);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when onPause runs without a matching onResume, so the failure is
        // only logged.
        try {
            getContext().unregisterReceiver(SmsReceiver.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // The phone number is read and checked on every click, in either step; an empty string
        // counts as invalid without calling the validator.
        String phoneNumber = getPhoneNumber();
        boolean isPhoneNumberValid = phoneNumber.isEmpty() ? false :
                ValidationUtils.isPhoneNumberValid(phoneNumber);

        if (v.getId() == R.id.fragment_account_phone_num_sign_in_button) {
            // Verify the account and send a verification code to the entered phone number
            if (phoneNumberLL.getVisibility() == View.VISIBLE) {
                if (accountET.getText().toString().trim().isEmpty() || !isPhoneNumberValid) {
                    new MessageDlg(getContext()).show("Error", "Please check entered values");
                } else {
                    String accountId = accountET.getText().toString().trim();
                    sendVerificationCodeToPhone(accountId, phoneNumber);
                }
            } else if (verificationLL.getVisibility() == View.VISIBLE) {
                // Login by using account, phone and verification code
                if (verificationET.getText().toString().trim().isEmpty()) {
                    new MessageDlg(getContext()).show("Error", "Verification code is empty");
                } else {
                    String accountId = accountET.getText().toString().trim();
                    // Only the emptiness check trims the code; " 1234 " passes it and is sent with
                    // its spaces.
                    String code = verificationET.getText().toString();
                    // The phone row is hidden by now but still holds its number, so the phone sent
                    // here is read from that hidden view.
                    signInByAccountAndPhone(accountId, phoneNumber, custId, code);
                }
            }
        }
    }

    /**
     * Three outcomes: a null profile shows a server error; a profile with a blank phone number
     * prompts for one and saves it, and saveProfileCallback then applies the saved profile; any
     * other profile is applied at once through setProfile.
     */
    private void signInByAccountAndPhone(String accountId, String phoneNumber, int custId, String code) {
        ProfileUtils.AccountSignInVerification(getContext(), accountId, custId, null, phoneNumber,
                code, new ProfileUtils.AccountSignInVerificationCallback() {

            @Override
            public void onSuccess(final Ws_Profile res) {
                if (res == null) {
                    new MessageDlg(getContext()).show("Error", "Server error, please try again later");
                } else if (res.getPhoneNumber() == null || res.getPhoneNumber().trim().isEmpty()) {
                    new QuestionDlg(getContext()).show("Phone number required", "Please enter your phone number",
                            new QuestionDlg.Callback() {

                                @Override
                                public void onOk(String data) {
                                    // An invalid entry only shows an error; the dialog is not
                                    // shown again and the profile is not applied, so the user must
                                    // sign in again.
                                    if (ValidationUtils.isPhoneNumberValid(data)) {
                                        res.setPhoneNumber(data);
                                        ProfileUtils.saveProfile(getContext(), res, null, saveProfileCallback);
                                    } else {
                                        new MessageDlg(getContext()
                                        ).show("Error", "Phone number is invalid");
                                    }
                                }
                            });
                } else {
                    setProfile(res);
                }
            }

            @Override
            public void onError(String msg) {
                new MessageDlg(getContext()).show("Error", msg);
            }
        });
    }

    private void sendVerificationCodeToPhone(String accountId, String phoneNumber) {
        ProfileUtils.verifyAccountByEmailOrPhone(getContext(), accountId, null, phoneNumber,
                new ProfileUtils.VerifyAccountByEmailCallback() {

                    @Override
                    public void onSuccess(Ws_VerifyAccountByEmailResult res) {
                        // Besides swapping the rows, the account field is disabled so the account
                        // used in step two is the one the code was sent for.
                        if (res.isVerificationCodeSent()) {
                            phoneNumberLL.setVisibility(View.GONE);
                            verificationLL.setVisibility(View.VISIBLE);
                            accountET.setEnabled(false);
                            verificationET.requestFocus();
                            btnSignIn.setTrText("Sign in");
                            btnSwitchToEnterCode.setVisibility(View.GONE);
                            custId = res.getCustId();
                            new MessageDlg(getContext()).show("Success", res.getServerMessage());
                        } else {
                            // Clearing custId here keeps a later sign-in from sending an id left
                            // over from an earlier attempt.
                            custId = -1;
                            new MessageDlg(getContext()).show("Account verification error",
                                    "Unable to send verification code");
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        new MessageDlg(getContext()).show("Account verification error", msg);
                    }
                });
    }

    /**
     * On success the profile returned by the save, not the one edited in the dialog, is applied;
     * on error the server's message is dropped for a fixed text.
     */
    private ProfileUtils.SaveProfileCallback saveProfileCallback = new ProfileUtils.SaveProfileCallback() {

        @Override
        public void onSuccess(Ws_Profile profile, String serverMessage) {
            setProfile(profile);
        }

        @Override
        public void onError(String msg) {
            new MessageDlg(getContext()).show("Error", "Can not update profile");
        }
    };

    /**
     * The profile is stored in AppState and then read back; payments load only when that stored
     * profile is non-null with custId above 0, and otherwise nothing more happens, so no progress
     * shows and the activity stays open.
     */
    private void setProfile(final Ws_Profile res) {
        // Set profile to the application
        AppState.setCurrentProfile(getContext(), res);

        if (AppState.getCurrentProfile(getContext()) != null &&
                AppState.getCurrentProfile(getContext()).getCustId() > 0) {
            // Add payments to local db
            getProgressActivity().showProgress("Loading payments", 0, null);

            PaymentUtils.getPayments(getContext(), AppState.getCurrentProfile(getContext()).getCustId(),
                    new PaymentUtils.GetPaymentsCallback() {

                        @Override
                        public void onSuccess(Ws_Payments payments) {
                            boolean ccFound = false;
                            boolean defaultFound = false;

                            DbProvider db = new DbProvider(getContext());
                            // Deleting this customer's stored payments first makes the server list
                            // replace the local one instead of adding to it.
                            db.deletePayments(AppState.getCurrentProfile(getContext()).getCustId());

                            // When a card is kept in the car, the server's card list is ignored
                            // and one non-default "CC" entry is saved in its place; otherwise each
                            // entry flagged as a credit card is saved with its own default flag.
                            if (!payments.isCcInCar()) {
                                if (payments.getCreditCards() != null && !payments.getCreditCards().isEmpty()) {
                                    for (Ws_Payment payment : payments.getCreditCards()) {
                                        if (payment.isCreditCard()) {
                                            PaymentObj pObj = new PaymentObj();
                                            if (payment.getIsDefault()) defaultFound = true;
                                            pObj.setDefault(payment.getIsDefault());
                                            pObj.setDisplayStr(payment.getCreditCardInfo().getDisplayNumber());
                                            pObj.setFopSeqNum(payment.getSeqInt());
                                            pObj.setPaymentType(payment.getType());
                                            db.savePayment(AppState.getCurrentProfile(getContext()).getCustId(), pObj);

                                            ccFound = true;
                                        }
                                    }
                                }
                            } else {
                                PaymentObj pObj = new PaymentObj();
                                pObj.setDefault(false);
                                pObj.setDisplayStr("Credit card in car");
                                // -98 here and -99 for cash are the fixed sequence numbers given
                                // to the entries this method builds itself.
                                pObj.setFopSeqNum(-98L);
                                pObj.setPaymentType("CC");
                                db.savePayment(AppState.getCurrentProfile(getContext()).getCustId(), pObj);
                            }

                            if (payments.isCashEnabled()) {
                                PaymentObj pObj = new PaymentObj();
                                // Cash is the default unless cards were saved, one of them is
                                // default, and no card is in the car. Example: two cards, one
                                // default, none in car gives false; the same with a card in car
                                // gives true; cards without a default give true.
                                pObj.setDefault(ccFound && defaultFound && !payments.isCcInCar() ? false : true);
                                pObj.setDisplayStr("CASH");
                                pObj.setFopSeqNum(-99L);
                                pObj.setPaymentType("CA");
                                db.savePayment(AppState.getCurrentProfile(getContext()).getCustId(), pObj);
                            }

                            if (payments.getAccounts() != null && !payments.getAccounts().isEmpty()) {
                                for (Ws_MobileAccount acct : payments.getAccounts()) {
                                    // Accounts go through a savePayment overload that takes the
                                    // server object directly.
                                    db.savePayment(AppState.getCurrentProfile(getContext()).getCustId(), acct);
                                }
                            }

                            // The progress indicator is hidden and the activity closed only after
                            // all saves; on error the profile stays set in AppState and the
                            // activity stays open.
                            getProgressActivity().hideProgress();
                            getProfileActivity().closeActivity();
                        }

                        @Override
                        public void onError(String msg) {
                            getProgressActivity().hideProgress();
                            new MessageDlg(getContext()).show("Error", "Can not load payments from server " + msg);
                        }
                    });
        }
    }

    /**
     * The view decides the format: a US number comes back in its US form, any other in
     * international form; null is returned only when the view is missing.
     */
    private String getPhoneNumber() {
        if (phoneNumberView == null) {
            return null;
        }
        return phoneNumberView.isUSPhoneNumber() ? phoneNumberView.getPhoneNum() : phoneNumberView.getInternationalPhoneNum();
    }
}
