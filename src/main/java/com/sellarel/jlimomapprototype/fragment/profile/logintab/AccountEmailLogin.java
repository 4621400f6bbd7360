/*
 * Login tab that signs a user in with an account id and email in two stages. The first sign-in
 * press asks the server to email a verification code; on success the email row is hidden, the code
 * row is shown and the returned customer id is kept in custId. A text watcher checks a local cache
 * keyed by account and email, so a code sent earlier can be entered at once through the switch
 * button. The second press sends account, email, custId and code. The returned profile, once it
 * has a phone number, becomes the current profile, and the customer's payment methods are reloaded
 * into the local database before the host activity refreshes.
 */
package com.sellarel.jlimomapprototype.fragment.profile.logintab;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.dialog.QuestionDlg;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.PaymentUtils;
import com.sellarel.jlimomapprototype.utils.ProfileUtils;
import com.sellarel.jlimomapprototype.utils.ValidationUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.ws.obj.payment.Ws_Payment;
import com.sellarel.ws.obj.payment.Ws_Payments;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;
import com.sellarel.ws.obj.payment.account.Ws_VerifyAccountByEmailResult;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.util.ArrayList;
import java.util.Arrays;

public class AccountEmailLogin extends AbstractLoginTab implements View.OnClickListener {

    private TrEditText accountET;
    private ImageView ivUsername;

    private TrEditText emailET;
    private ImageView ivEmail;
    private LinearLayout emailLL;

    private TrEditText verificationET;
    private ImageView ivVerification;
    private LinearLayout verificationLL;



    private TrButton btnSwitchToEnterCode;
    private TrButton btnSignIn;

    /**
     * Customer id used in the code stage. It is -1 until a send succeeds or the cache yields a
     * positive id, and it goes back to -1 when a send reports that no code went out.
     */
    private int custId = -1;

    /**
     * The superclass constructor has already captured the host activities; this class's own
     * private init then builds the views.
     */
    public AccountEmailLogin(Context context) {
        super(context);
        init();
    }

    private void init() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this tab passed as root, the layout is attached to the tab and the tab itself is
        // returned, so every lookup below searches its children.
        View rootView = inflater.inflate(R.layout.fragment_account_login, this);

        accountET = (TrEditText) rootView.findViewById(R.id.fragment_account_Login_username_et);
        emailET = (TrEditText) rootView.findViewById(R.id.fragment_account_Login_email_et);
        verificationET = (TrEditText) rootView.findViewById(R.id.fragment_account_Login_verification_et);

        ivUsername = (ImageView) rootView.findViewById(R.id.fragment_account_Login_username_imageview);
        ivEmail = (ImageView) rootView.findViewById(R.id.fragment_account_Login_email_imageview);
        ivVerification = (ImageView) rootView.findViewById(R.id.fragment_account_Login_verification_imageview);

        emailLL = (LinearLayout) rootView.findViewById(R.id.fragment_account_Login_email_layout);
        verificationLL = (LinearLayout) rootView.findViewById(R.id.fragment_account_Login_verification_layout);

        // Only the account and email fields are watched, because those two values form the cache
        // key; edits to the code field never toggle the switch button.
        accountET.addTextChangedListener(textWatcher);
        emailET.addTextChangedListener(textWatcher);

        btnSignIn = (TrButton)rootView.findViewById(R.id.fragment_account_sign_in_button);
        btnSignIn.setOnClickListener(this);
        btnSwitchToEnterCode = (TrButton)rootView.findViewById(R.id.fragment_account_switch_to_enter_code_button);
        btnSwitchToEnterCode.setOnClickListener(this);

        IconUtils.setSpecificIcon(getContext(), ivUsername, 35, 35, "user_icon.png", R.drawable.user_icon);
        IconUtils.setSpecificIcon(getContext(), ivEmail, 35, 35, "email_icon.png", R.drawable.email_icon);
        IconUtils.setSpecificIcon(getContext(), ivVerification, 35, 35, "password_icon.png", R.drawable.password_icon);
    }

    @Override
    public String getTitle() {
        return "Sign in with account";
    }

    @Override
    public void hideKeyboard() {

        ArrayList<View> list = new ArrayList<View>(
                Arrays.asList(
                        accountET, emailET, verificationET));
        super.hideKeyboard(list);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onClick(View v) {

        // A null view is ignored.
        if (v == null)
            return;

        if (v.getId() == R.id.fragment_account_sign_in_button) {
            // The visible row picks the stage. A visible email row means no code has been sent
            // yet, and a visible code row means the code is being entered. If both rows are
            // hidden, a press does nothing.
            if (emailLL.getVisibility() == VISIBLE) {
                if (accountET.getText().toString().trim().isEmpty() ||
                        emailET.getText().toString().trim().isEmpty()) {

                    new MessageDlg(getContext())
                            .show("Error", "Please check entered values");

                } else {
                    String accountId = accountET.getText().toString().trim();
                    // The account id is trimmed before sending, while the email is sent exactly as
                    // typed; both emptiness checks above use trimmed text.
                    String email = emailET.getText().toString();
                    sendVerificationCodeToEmail(accountId, email);
                }
            } else if (verificationLL.getVisibility() == VISIBLE) {

                if (verificationET.getText().toString().trim().isEmpty()) {

                    new MessageDlg(getContext())
                            .show("Error", "Verification code is empty");
                } else {

                    String accountId = accountET.getText().toString().trim();
                    String email = emailET.getText().toString();
                    String code = verificationET.getText().toString();
                    // custId holds the id stored by a successful send or taken from the cache when
                    // the switch button was pressed.
                    signInByAccountAndEmail(accountId, email, custId, code);
                }
            }
        } else if (v.getId() == R.id.fragment_account_switch_to_enter_code_button) {
            DbProvider db = new DbProvider(getContext());
            // The cache is queried with the untrimmed text. A positive id moves the tab straight
            // to the code stage with the same view changes as a successful send, without
            // contacting the server; any other result leaves the view unchanged.
            int custIdFromDb = db.getCustIdFromAccountVerifyCache(accountET.getText().toString(), emailET.getText().toString());
            if (custIdFromDb > 0) {

                custId = custIdFromDb;
                emailLL.setVisibility(GONE);
                verificationLL.setVisibility(VISIBLE);

                accountET.setEnabled(false);
                verificationET.requestFocus();

                btnSignIn.setTrText("Sign in");
                btnSwitchToEnterCode.setVisibility(GONE);
            }
        }
    }

    private void signInByAccountAndEmail(String accountId, String email, int custId, String code) {

        // The result comes back through the callback. No progress indicator is shown while this
        // call runs.
        ProfileUtils.AccountSignInVerification(getContext(), accountId, custId, email, null, code, new ProfileUtils.AccountSignInVerificationCallback() {

            @Override
            public void onSuccess(final Ws_Profile res) {

                // A null profile counts as a server error, and nothing is stored.
                if (res == null) {

                    new MessageDlg(getContext()).show("Error", "Server error, please try again later");

                } else {

                    // A missing or blank phone number holds the profile back: the user is asked
                    // for one, and only input that passes validation is set on the profile and
                    // saved to the server. After a successful save, the profile returned by the
                    // save is applied, not res.
                    if (res.getPhoneNumber() == null || res.getPhoneNumber().trim().isEmpty()) {

                        final QuestionDlg questionDlg = new QuestionDlg(getContext());
                        questionDlg.show("Phone number required",
                                "Please enter your phone number",

                                new QuestionDlg.Callback() {
                                    @Override
                                    public void onOk(String data) {
                                        if (ValidationUtils.isPhoneNumberValid(data)) {
                                            res.setPhoneNumber(data);
                                            ProfileUtils.saveProfile(getContext(), res, null,
                                                    new ProfileUtils.SaveProfileCallback() {
                                                        @Override
                                                        public void onSuccess(Ws_Profile profile, String serverMessage) {
                                                            setProfile(profile);
                                                        }
                                                        @Override
                                                        public void onError(String msg) {
                                                            // A failed save leaves the profile unapplied.
                                                            new MessageDlg(getContext()).show("Error", "Can not update profile");
                                                        }
                                                    });
                                        } else {
                                            // Invalid input only shows this error; the profile is
                                            // not applied and the question is not asked again.
                                            new MessageDlg(getContext()).show("Error", "Phone number is invalid");
                                        }
                                    }
                                });
                        // -------------------------------------  end of Phone number missing ------------------------------------------
                    } else {
                        setProfile(res);
                    }
                }

            }

            @Override
            public void onError(String msg) {
                // The message from the sign-in call is shown as it is.
                new MessageDlg(getContext()).show("Error", msg);
            }
        });
    }


    private void sendVerificationCodeToEmail(String accountId, String email) {


        ProfileUtils.verifyAccountByEmailOrPhone(getContext(), accountId, email, null,
                new ProfileUtils.VerifyAccountByEmailCallback() {

                    @Override
                    public void onSuccess(Ws_VerifyAccountByEmailResult res) {
                        // When the server confirms that the code was sent, the view switches to
                        // the code stage, the customer id from the response is kept and the
                        // server's message is shown.
                        if (res.isVerificationCodeSent()) {

                            emailLL.setVisibility(GONE);
                            verificationLL.setVisibility(VISIBLE);

                            accountET.setEnabled(false);
                            verificationET.requestFocus();

                            btnSignIn.setTrText("Sign in");
                            btnSwitchToEnterCode.setVisibility(GONE);

                            custId = res.getCustId();
                            new MessageDlg(getContext()).show("Success", res.getServerMessage());

                        } else {
                            // Clearing custId means an id from an earlier successful send is not
                            // used with this account and email.
                            custId = -1;
                            new MessageDlg(getContext()).show("Account verification error", "Unable to send verification code");
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        new MessageDlg(getContext()).show("Account verification error", msg);
                    }
                });

    }


    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {

            // Runs after each edit of either watched field and opens the cache with the current
            // text. The switch button is visible only while that pair maps to a positive id, and
            // the visibility checks skip calls that would change nothing.
            DbProvider db = new DbProvider(getContext());
            int custIdFromDb = db.getCustIdFromAccountVerifyCache(accountET.getText().toString(), emailET.getText().toString());
            if (custIdFromDb > 0) {

                if (btnSwitchToEnterCode.getVisibility() == GONE) {
                    btnSwitchToEnterCode.setVisibility(VISIBLE);
                }
            } else {
                if (btnSwitchToEnterCode.getVisibility() == VISIBLE) {
                    btnSwitchToEnterCode.setVisibility(GONE);
                }
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };


    /**
     * Stores the profile as current. If it has a positive customer id, that customer's cached
     * payments are then replaced with the list from the server.
     */
    private void setProfile(Ws_Profile res) {

        AppState.setCurrentProfile(getContext(), res);

        // A profile without a positive customer id is stored, but nothing else happens: no
        // progress indicator, no payment load and no host refresh.
        if (AppState.getCurrentProfile(getContext())!=null && AppState.getCurrentProfile (getContext())
                .getCustId() > 0) {

            this.getProgressActivity().showProgress("Loading payments", 0, null);
            PaymentUtils.getPayments(getContext(), AppState.getCurrentProfile (getContext()).getCustId(),
                    new PaymentUtils.GetPaymentsCallback() {
                        @Override
                        public void onSuccess(Ws_Payments payments) {

                            DbProvider db = new DbProvider(getContext());
                            // All existing rows for the customer are deleted before any are saved,
                            // so the stored set matches this response.
                            db.deletePayments(
                                    AppState.getCurrentProfile ( getContext() ).getCustId() );

                            boolean paymentsFound = false;
                            boolean defaultFound = false;

                            // When ccInCar is set, the server's card list is ignored and one fixed
                            // "Credit card in car" row with sequence -98 is saved in its place.
                            // Otherwise only entries reported as credit cards are saved, each
                            // keeping its default flag, display number, sequence and type.
                            boolean ccInCar = payments.isCcInCar();
                            if ( !ccInCar) {

                                if (payments.getCreditCards() != null && !payments.getCreditCards().isEmpty()) {

                                    for (Ws_Payment payment : payments.getCreditCards()) {

                                        // checking if credit card
                                        if (payment.isCreditCard()) {

                                            PaymentObj pObj = new PaymentObj();
                                            if (payment.getIsDefault()) {
                                                // paymentsFound and defaultFound change only inside
                                                // this loop, so both stay false in the card-in-car
                                                // case.
                                                defaultFound = true;
                                            }
                                            pObj.setDefault(payment.getIsDefault());
                                            pObj.setDisplayStr(payment.getCreditCardInfo().getDisplayNumber());
                                            pObj.setFopSeqNum(payment.getSeqInt());
                                            pObj.setPaymentType(payment.getType());

                                            db.savePayment( AppState.getCurrentProfile ( getContext() ).getCustId(), pObj);
                                            paymentsFound = true;
                                        }
                                    }
                                }
                            } else {

                                PaymentObj pObj = new PaymentObj();
                                pObj.setDefault(false);
                                pObj.setDisplayStr("Credit card in car");
                                pObj.setFopSeqNum(-98L);
                                pObj.setPaymentType("CC");

                                db.savePayment( AppState.getCurrentProfile ( getContext() ).getCustId(), pObj);
                            }

                            // saving cash into db as well
                            if (payments.isCashEnabled()) {

                                PaymentObj pObj = new PaymentObj();
                                // Cash becomes the default when no card was saved, when no saved
                                // card was default, or when ccInCar is set. Example: two saved
                                // cards, one of them default, ccInCar false gives !true || !true
                                // || false = false, so cash is not the default. With no cards
                                // saved, !false = true, so cash is the default.
                                pObj.setDefault( !paymentsFound || !defaultFound || ccInCar );
                                pObj.setDisplayStr("CASH");
                                pObj.setFopSeqNum(-99L);
                                pObj.setPaymentType("CA");

                                db.savePayment( AppState.getCurrentProfile ( getContext() ).getCustId(), pObj);
                            }


                            // saving accounts to db
                            if (payments.getAccounts() != null && !payments.getAccounts().isEmpty()) {
                                // Accounts are saved whatever ccInCar is, through the savePayment
                                // variant that takes a mobile account.
                                for (Ws_MobileAccount acct : payments.getAccounts()) {

                                    db.savePayment( AppState.getCurrentProfile ( getContext() ).getCustId(), acct);
                                }
                            }

                            // The progress indicator is hidden and the host refreshed only after
                            // every row has been written.
                            getProgressActivity().hideProgress();

                            getProfileActivity().refreshActivity(true);

                        }

                        @Override
                        public void onError(String msg) {
                            // The deletion runs only on success, so the customer's earlier cached
                            // rows remain. The profile has already been set as current even though
                            // its payments failed to load.
                            getProgressActivity().hideProgress();
                            new MessageDlg(getContext()).show("Error", "Can not load payments from server " + msg);
                        }

                    }); // end of get payments callback
        }
    }



}
