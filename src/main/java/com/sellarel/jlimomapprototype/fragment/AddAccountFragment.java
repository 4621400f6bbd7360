/*
 * Lets the user link a company account to their profile. The screen is a spinner of verification
 * modes: password is always offered, and email and cellphone are added when the init parameters
 * allow them. Choosing a mode reveals its input together with the OK button and the default
 * checkbox. OK runs saveCurrentData, which takes one of three paths: email-verified add, password
 * add (optionally with an employee ID sign-in), or a verification code sent by email or SMS.
 * Sign-ins end in processProfileResult and setCurrentProfile. SMS codes arrive through the shared
 * smsReceiverCallback, which setupSmsReceiver fills in and registers and onPause removes.
 */
package com.sellarel.jlimomapprototype.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.dialog.ActivateProfileDlg;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.dialog.QuestionDlg;
import com.sellarel.jlimomapprototype.utils.CompanyAccountUtils;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.ProfileUtils;
import com.sellarel.jlimomapprototype.utils.SmsReceiver;
import com.sellarel.jlimomapprototype.utils.ValidationUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.PhoneNumberView;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.ws.obj.payment.account.Ws_AcctReq;
import com.sellarel.ws.obj.payment.account.Ws_AddAccountWithEmailVerificationResult;
import com.sellarel.ws.obj.payment.account.Ws_VerifyAccountByEmailResult;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * The root layout's touch listener consumes events without calling performClick, and this
 * annotation silences the lint warning about that.
 */
@SuppressLint("ClickableViewAccessibility")
public class AddAccountFragment extends FOPFragment {

    /**
     * These three labels are both the spinner texts and the keys that onItemSelected compares with
     * equals, so changing a text changes which layout it reveals.
     */
    private static final String VERIFICATION_BY_PASSWORD = "Account Password";
    private static final String VERIFICATION_BY_EMAIL = "Email Address";
    private static final String VERIFICATION_BY_PHONE_NUMBER = "Your Cellphone Number";

    /**
     * Used as the log tag when unregistering the SMS receiver fails in onPause.
     */
    public static final String TAG = AddAccountFragment.class.getCanonicalName();
    private TrEditText accountNumberET;
    private TrEditText accountPasswordET;
    private TrEditText accountEmailET;
    private PhoneNumberView phoneNumberView;
    private CheckBox isDefaultCB;
    private TrButton okButton;
    private RelativeLayout passwordLayout;
    private RelativeLayout emailLayout;
    /**
     * Created with no looper argument, so it binds to the looper of the thread that constructs the
     * fragment; the email-verification error path posts its view change through it.
     */
    private Handler handler = new Handler();
    /**
     * Spinner entries in display order, so a spinner position indexes straight into this list;
     * index 0 is always the placeholder and index 1 always the password entry.
     */
    private List<String> accountVerificationTypes;
    /**
     * Placeholder kept at position 0: it shows as the initial selection but is hidden in the
     * drop-down, and selecting it leaves every input hidden.
     */
    private static final String SELECT_VERIFICATION_TYPE = "Select verefication type";

    @Override
    public void refresh() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_account, container, false);

        // block clicks under fragment
        RelativeLayout rootLayout = (RelativeLayout) rootView.findViewById(R.id.fac_parent_layout);
        // Returning true consumes every touch on the root layout, so taps cannot fall through to
        // views of the screen underneath this fragment.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        accountNumberET = (TrEditText) rootView.findViewById(R.id.fac_account_number_et);
        accountPasswordET = (TrEditText) rootView.findViewById(R.id.fac_account_password);
        accountEmailET = (TrEditText) rootView.findViewById(R.id.fac_account_email);
        phoneNumberView = (PhoneNumberView) rootView.findViewById(R.id.fac_phone_num_view);
        isDefaultCB = (CheckBox) rootView.findViewById(R.id.fac_dlg_isdefault_cb);
        okButton = (TrButton) rootView.findViewById(R.id.fac_dlg_ok_btn);
        okButton.setOnClickListener(okButtonOnClickListener);

        passwordLayout = (RelativeLayout) rootView.findViewById(R.id.fac_relative_layout_password);
        emailLayout = (RelativeLayout) rootView.findViewById(R.id.fac_relative_layout_email);

        // One bitmap is loaded once and shared by all three icon views.
        Bitmap normalIconBitmap = IconUtils.loadIcon(getActivity(), "comment.png");

        ImageView emailIcon = (ImageView) rootView.findViewById(R.id.fac_ic_password);
        emailIcon.setImageBitmap(normalIconBitmap);

        ImageView passwordIcon = (ImageView) rootView.findViewById(R.id.fac_ic_email);
        passwordIcon.setImageBitmap(normalIconBitmap);

        ImageView accountIcon = (ImageView) rootView.findViewById(R.id.fac_ic_account);
        accountIcon.setImageBitmap(normalIconBitmap);

        Spinner dropdownVerificationTypesSelector = (Spinner) rootView.findViewById(R.id.fac_account_type_spinner);
        // Hidden until the adapter is attached below.
        dropdownVerificationTypesSelector.setVisibility(View.GONE);

        accountVerificationTypes = new ArrayList<>();
        accountVerificationTypes.add(SELECT_VERIFICATION_TYPE);
        accountVerificationTypes.add(VERIFICATION_BY_PASSWORD);

        // Each optional mode depends on its own init-parameter flag, so the list holds two, three
        // or four entries.
        if(AppState.getInitParameters(getActivity()).isAllowLoginWithAccountAndEmail()) {
             accountVerificationTypes.add(VERIFICATION_BY_EMAIL);
        }

        if(AppState.getInitParameters(getActivity()).isAllowLoginWithAccountAndPhoneNum()) {
            accountVerificationTypes.add(VERIFICATION_BY_PHONE_NUMBER);
        }

        if(accountVerificationTypes.size() > 1) {
            ArrayAdapter<String> acountVerificationTypesAdapter =
                    new ArrayAdapter<String>(getActivity(), R.layout.spinner_text_item, accountVerificationTypes) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = null;
                    if (position == 0) {
                        TextView tv = new TextView(getContext());
                        tv.setVisibility(View.GONE);
                        v = tv;
                    }
                    else {
                        v = super.getDropDownView(position, null, parent);
                    }
                    return v;
                }
            };

            dropdownVerificationTypesSelector.setAdapter(acountVerificationTypesAdapter);
            dropdownVerificationTypesSelector.setVisibility(View.VISIBLE);
            // Starts with every input hidden, including the password layout, until the user picks
            // a mode.
            hideAllVrificationTypes(false);

            dropdownVerificationTypesSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Resets all inputs first, so switching modes shows only the layout for the
                    // new selection.
                    hideAllVrificationTypes(false);

                    if(VERIFICATION_BY_PASSWORD.equals(accountVerificationTypes.get(position))){
                        passwordLayout.setVisibility(View.VISIBLE);
                    }

                    if(VERIFICATION_BY_EMAIL.equals(accountVerificationTypes.get(position))){
                        emailLayout.setVisibility(View.VISIBLE);
                    }

                    if(VERIFICATION_BY_PHONE_NUMBER.equals(accountVerificationTypes.get(position))){
                        phoneNumberView.setVisibility(View.VISIBLE);
                    }

                    // OK and the default checkbox appear for any real mode and stay hidden for the
                    // placeholder.
                    if(!SELECT_VERIFICATION_TYPE.equals(accountVerificationTypes.get(position))) {
                        okButton.setVisibility(View.VISIBLE);
                        isDefaultCB.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // A count of 2 means only the placeholder and password exist, because neither optional
            // flag was set. Password is then selected automatically and the spinner is locked; for
            // example, with both flags false the list is [placeholder, password] and position 1 is
            // chosen.
            if(dropdownVerificationTypesSelector.getCount() == 2) {
                dropdownVerificationTypesSelector.setSelection(1);
                dropdownVerificationTypesSelector.setEnabled(false);
            }
        }
        else {
            hideAllVrificationTypes(true);
        }

        return rootView;
    }

    /**
     * Hides the OK button, the checkbox, the email layout and the phone view; the password layout
     * is hidden only when the argument is false, so passing true leaves password as the one
     * visible input.
     */
    private void hideAllVrificationTypes(boolean isOnlyPasswordVerificationEnabled) {
        if(!isOnlyPasswordVerificationEnabled) {
            passwordLayout.setVisibility(View.GONE);
        }
        okButton.setVisibility(View.GONE);
        isDefaultCB.setVisibility(View.GONE);
        emailLayout.setVisibility(View.GONE);
        phoneNumberView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sends the current profile's customer id and the typed account number. Added with the email
     * sent closes the screen with onBackPressed(true); already added shows an error; neither added
     * nor already added reveals the password field. Once that field is visible, saveCurrentData's
     * simple-logic test, which requires it to be GONE, fails, so the next tap goes down the
     * password path. Added without the email sent does nothing.
     */
    private void addAccountWithEmailVerification(){
        CompanyAccountUtils.addAccountWithEmailVerification(getActivity(),
                AppState.getCurrentProfile(getActivity()).getCustId(),
                accountNumberET.getText().toString(),
                new CompanyAccountUtils.AddAccountWithEmailVerificationCallback() {
                    @Override
                    public void onSuccess(Ws_AddAccountWithEmailVerificationResult res) {
                        if(res.isAccountAdded() && res.isVerificationEmailSent()){
                            getFOPActivity().onBackPressed(true);
                        }
                        else if(res.isAccountAlreadyAdded()){
                            showMsg("Error", "Account is already added to profile");
                        }
                        else if(!res.isAccountAdded() && !res.isAccountAlreadyAdded()) {
                            accountPasswordET.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        // Only the error path posts through handler; it reveals the password field
                        // the same way a failed add does.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                accountPasswordET.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                });
    }

    /**
     * Asks the server whether this account needs an employee ID. A null result means a server
     * error. A result that does not need validation goes straight to addCompanyAccount. One that
     * needs validation but has no options gets an error. Otherwise the user is prompted, using the
     * server description or "Employee ID Request" as the title.
     */
    private void checkAccount(final String account, final String password) {
        ProfileUtils.checkAccountForLogin(getActivity(), account, password, new ProfileUtils.CheckAccountForLoginCallback() {
            @Override
            public void onSuccess(final Ws_AcctReq res) {
                if(res != null){
                    if(res.isValidate()){
                        if(res.getOptions() != null && !res.getOptions().isEmpty()){
                            String desc = "Employee ID Request";
                            if(res.getDesc() != null && !res.getDesc().isEmpty()){
                                desc = res.getDesc();
                            }

                            final String fDesc = desc;

                            new QuestionDlg(getActivity()).show(fDesc, "Enter your Information", new QuestionDlg.Callback() {
                                @Override
                                public void onOk(String data) {
                                    // Only the emptiness test trims the input; the membership test
                                    // uses the raw text, so it must match an option exactly. A
                                    // non-matching or blank entry is an error when the ID is
                                    // mandatory; otherwise the account is added without signing
                                    // in.
                                    if(data.trim().isEmpty() || !res.getOptions().contains(data)){
                                        if(res.isMust()){
                                            showMsg("Error", "Invalid " + fDesc);
                                        }
                                        else{
                                            addCompanyAccount(account, password, isDefaultCB.isChecked());
                                        }
                                    }
                                    else{
                                        // A matching ID signs in as the account's profile instead
                                        // of adding the account to the current one.
                                        loginWithAccount(account, password, data);
                                    }
                                }
                            });
                        }
                        else{
                            showMsg("Error", "Can not validate account");
                        }
                    }
                    else{
                        addCompanyAccount(account, password, isDefaultCB.isChecked());
                    }
                }
                else{
                    showMsg("Error", "Server error, please try again later");
                }
            }

            @Override
            public void onError(String msg) {
                showMsg("Error", msg);
            }
        });
    }

    /**
     * Signs in with the device id, the account credentials and the employee ID. The resulting
     * profile goes to processProfileResult with no phone number, so the phone prompt can appear if
     * the profile lacks one.
     */
    private void loginWithAccount(final String account, final String password, final String employeeId) {
        ProfileUtils.accountSignIn(getActivity(),
                DeviceUtils.getDeviceId(getActivity()),
                account, password, employeeId, new ProfileUtils.ProfileSignInCallback() {
                    @Override
                    public void onSuccess(Ws_Profile res) {
                        processProfileResult(res, employeeId, null);
                    }

                    @Override
                    public void onError(String msg) {
                        showMsg("Error", msg);
                    }
                });
    }

    /**
     * A null profile is reported as a server error. If the profile has no non-blank phone and the
     * caller passed none, the user must enter a valid one, which is saved to the server before the
     * profile becomes current. Otherwise the profile becomes current directly. The phoneNumber
     * argument is only tested for null here; it skips the prompt but is not written into the
     * profile.
     */
    private void processProfileResult(final Ws_Profile res, final String employeeId, String phoneNumber){
        if(res == null){
            showMsg("Error", "Server error, please try again later");
        }
        else if((res.getPhoneNumber() == null || res.getPhoneNumber().trim().isEmpty()) && (phoneNumber == null)){
            new QuestionDlg(getActivity()).show("Phone number required", "Please enter your phone number", new QuestionDlg.Callback() {
                @Override
                public void onOk(String data) {
                    if(ValidationUtils.isPhoneNumberValid(data)){
                        // The number is set on the profile before saving, and the server's
                        // returned profile, not res, is the one made current.
                        res.setPhoneNumber(data);
                        ProfileUtils.saveProfile(getActivity(), res, null, new ProfileUtils.SaveProfileCallback() {
                            @Override
                            public void onSuccess(Ws_Profile profile, String serverMessage) {
                                setCurrentProfile(profile, employeeId);
                            }

                            @Override
                            public void onError(String msg) {
                                showMsg("Error", "Can not update profile");
                            }
                        });
                    }
                    else{
                        showMsg("Error", "Phone number is invalid");
                    }
                }
            });
        }
        else{
            setCurrentProfile(res, employeeId);
        }
    }

    /**
     * Replaces the app's current profile, then shows a confirmation. Both onOk and onDismiss call
     * onBackPressed(false), so the screen closes however the dialog ends. The verification paths
     * pass an empty employeeId, which leaves the number after '#' blank.
     */
    private void setCurrentProfile(Ws_Profile prof, String employeeId){
        AppState.setCurrentProfile(getActivity(), prof);

        showMsg("Success", "Your current profile was changed to "+
                        prof.getNameFirst()+" "+prof.getNameLast()+
                        " employee id #"+employeeId+". " +
                        "You can always switch back to our old profile by pressing 'Sign out' button on profile screen",
                new MessageDlg.Callback() {
                    @Override
                    public void onOk() {
                        getFOPActivity().onBackPressed(false);
                    }

                    @Override
                    public void onDismiss() {
                        getFOPActivity().onBackPressed(false);
                    }
                });
    }

    /**
     * A field initializer, so it exists before onCreateView attaches it to the OK button.
     */
    private View.OnClickListener okButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveCurrentData();
        }
    };

    /**
     * Shows a message dialog with no callback.
     */
    private void showMsg(String title, String msg){
        showMsg(title, msg, null);
    }

    private void showMsg(String title, String msg, MessageDlg.Callback c){
        (new MessageDlg(getActivity())).show(title, msg, c);
    }

    /**
     * Hides the soft keyboard for both the account-number and the password fields.
     */
    private void hideKeyboard(){
        InputMethodManager imm =
                (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(accountNumberET.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(accountPasswordET.getWindowToken(), 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
        // unregisterReceiver throws when the receiver was never registered, for example when no
        // SMS step ran. The catch keeps onPause from failing; the callback removal before it is
        // inside the same try.
        try {
            SmsReceiver.getInstance().removeCallback(smsReceiverCallback);
            getActivity().unregisterReceiver(SmsReceiver.getInstance());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Checks the current profile first, then adds the account under that profile's company and
     * customer ids. A successful add closes the screen with onBackPressed(true). An inactive
     * profile triggers the activation flow, and a missing profile is handed to the activity.
     */
    private void addCompanyAccount(final String accountNumber, final String accountPassword, final boolean isDefault) {
        ProfileUtils.checkProfile(getActivity(), false, new ProfileUtils.CheckProfileCallback() {
            @Override
            public void onOk(Ws_Profile profile) {
                // The default flag is forced true when the init parameters report isLegend and a
                // context is still attached; otherwise the checkbox value decides.
                CompanyAccountUtils.addCompanyAccount(getActivity(), profile.getCompId(), profile.getCustId(),
                        accountNumber, accountPassword,
                        (getContext() != null && AppState.getInitParameters(getContext()).isLegend()) || isDefault, new CompanyAccountUtils.AddCompanyAccountCallback() {
                    @Override
                    public void onSuccess() {
                        getFOPActivity().onBackPressed(true);
                    }

                    @Override
                    public void onError(String msg) {
                        new MessageDlg(getActivity()).show("Error", "Can't add account " + msg);
                    }
                });
            }

            @Override
            public void onError(String msg) {
                new MessageDlg(getActivity()).show("Error", "Can't check profile " + msg);
            }

            @Override
            public void onActivationCodeSend() {
                // Gathers what the SMS callback needs: the typed account id, the current customer
                // id, and the phone number in US or international format, left null when the phone
                // view holds no valid number.
                String accountId = accountNumberET.getText().toString().trim();
                // This dialog is only handed to the SMS callback, which closes it after a code
                // verifies.
                QuestionDlg dlg = new QuestionDlg(getActivity());
                String s = null;
                if(phoneNumberView.isValidPhoneNumber()) {
                    if(phoneNumberView.isUSPhoneNumber()) {
                        s = phoneNumberView.getPhoneNum();
                    }
                    else {
                        s = phoneNumberView.getInternationalPhoneNum();
                    }
                }
                // getContext is null once the fragment is detached, and then the activation step
                // is skipped entirely.
                if (getContext() != null) {
                    setupSmsReceiver(accountId, AppState.getCurrentProfile(getContext()).getCustId(), s, dlg);
                    ActivateProfileDlg dialog = new ActivateProfileDlg(getContext());
                    dialog.show(AppState.getCurrentProfile(getContext()), new ActivateProfileDlg.Callback() {
                        @Override
                        public void onOk(Ws_Profile profile) {
                            // The profile is marked active and stored before the add is retried
                            // with the same arguments. The next checkProfile should therefore
                            // pass; if it asks for activation again, this flow repeats.
                            profile.setActive(true);
                            AppState.setCurrentProfile(getContext(), profile);
                            addCompanyAccount(accountNumber, accountPassword, isDefault);
                        }

                        @Override
                        public void onError(String msg) {
                            ToastUtils.showError(getActivity(), "Profile activation failed", Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }

            }

            @Override
            public void noProfileOnDevice() {
                getFOPActivity().handleNoProfileOnDevice();
            }
        });
    }

    /**
     * Validation order matters. An empty account id stops first. With simple logic on, the
     * password field still hidden and a saved customer id above 0, the email-verified add runs and
     * returns. Next, all of password, email and a valid phone missing is an error. A password
     * takes priority over email and phone, and email or phone is used only when no password was
     * typed.
     */
    @Override
    public void saveCurrentData() {
        final String accountId = accountNumberET.getText().toString().trim();
        final String password = accountPasswordET.getText().toString().trim();
        String email = accountEmailET.getText().toString().trim();

        if (accountId.isEmpty()) {
            (new MessageDlg(getActivity())).show("Error", "Invalid or empty account number");
            return;
        }
        if(AppState.getInitParameters(getActivity()).isAddAccountSimpleLogicEnabled()
            && accountPasswordET.getVisibility() == View.GONE && AppState.getCurrentProfile(getActivity()).getCustId() > 0) {
            addAccountWithEmailVerification();
            return;
        }
         if (password.isEmpty() && email.isEmpty() && !phoneNumberView.isValidPhoneNumber()) {
            (new MessageDlg(getActivity())).show("Error", "Empty password or email address or phone number");
            return;
        }
        else if(!password.isEmpty()){
            if(AppState.getInitParameters(getActivity()).isAddAccountSimpleLogicEnabled()
                && accountPasswordET.getVisibility() == View.GONE && AppState.getCurrentProfile(getActivity()).getCustId() > 0) {
                addAccountWithEmailVerification();
            }
            else if(AppState.getInitParameters(getActivity()).isAllowLoginWithAcountAndEmployeeId()){
                checkAccount(accountId, password);
            }
            else{
                addCompanyAccount(accountId, password, isDefaultCB.isChecked());
            }
        }
        else if(!email.isEmpty() || phoneNumberView.isValidPhoneNumber()) {
            // Email wins when both are present: SMS handling is used only with an empty email and
            // a valid phone. Both values are still sent to the server; for example, an empty email
            // with a valid US number gives isByPhone true, a null email and the US-formatted
            // number.
            final boolean isByPhone = email.isEmpty() && phoneNumberView.isValidPhoneNumber();
            String s1 = null;
            if(phoneNumberView.isValidPhoneNumber()) {
                if(phoneNumberView.isUSPhoneNumber()) {
                    s1 = phoneNumberView.getPhoneNum();
                }
                else {
                    s1 = phoneNumberView.getInternationalPhoneNum();
                }
            }
            final String phoneNumberFinal = s1;
            // An empty email is sent as null rather than as an empty string.
            final String emailFinal = email.isEmpty() ? null : email;
            ProfileUtils.verifyAccountByEmailOrPhone(getActivity(), accountId, emailFinal, s1, new ProfileUtils.VerifyAccountByEmailCallback() {
                @Override
                public void onSuccess(final Ws_VerifyAccountByEmailResult verifyResult) {
                    // When a code was sent, the phone path also arms the SMS receiver, so an
                    // incoming text can verify the code without the user typing it. Typed codes go
                    // through the dialog below. Both routes end in processProfileResult.
                    if(verifyResult.isVerificationCodeSent()) {
                        QuestionDlg dlg = new QuestionDlg(getActivity());

                        if(isByPhone) {
                            setupSmsReceiver(accountId, verifyResult.getCustId(), phoneNumberFinal, dlg);
                        }
                        // The prompt names text messages or email according to isByPhone.
                        dlg.show("Enter code", new StringBuilder().append("Please check your ")
                                .append(isByPhone ? " text messages " : " email ")
                                .append(" and enter verification code").toString(),
                                true, new QuestionDlg.Callback() {
                            @Override
                            public void onOk(String data) {
                                ProfileUtils.AccountSignInVerification(getActivity(), accountId,
                                        verifyResult.getCustId(), emailFinal, phoneNumberFinal, data,
                                        new ProfileUtils.AccountSignInVerificationCallback() {
                                            @Override
                                            public void onSuccess(Ws_Profile profile) {
                                                // Passes no phone number, so a profile without one
                                                // still triggers the phone prompt.
                                                processProfileResult(profile, "", null);
                                            }

                                            @Override
                                            public void onError(String msg) {
                                                new MessageDlg(getActivity()).show("Can not verify your code", msg);
                                            }
                                        });
                            }
                        });
                    }
                    else {
                        (new MessageDlg(getActivity())).show("Error", "Can not send verification code");
                    }
                }

                @Override
                public void onError(String msg) {
                    (new MessageDlg(getActivity())).show("Can not verify account by email", msg);
                }
            });
        }
    }

    /**
     * Stores the context for the next SMS in the shared callback's fields, so the latest call
     * overwrites any earlier setup. It then registers the SmsReceiver singleton for incoming SMS
     * broadcasts and adds the callback; onPause later removes both.
     */
    private void setupSmsReceiver(String accountId, int custId, String phoneNumber, QuestionDlg dlg){
        smsReceiverCallback.accountId = accountId;
        smsReceiverCallback.custId = custId;
        smsReceiverCallback.phoneNumber = phoneNumber;
        smsReceiverCallback.dlg = dlg;
        IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // register receiver
        getActivity().registerReceiver(SmsReceiver.getInstance(), intentFilter);
        SmsReceiver.getInstance().addCallback(smsReceiverCallback);
    }

    /**
     * One instance per fragment: setupSmsReceiver fills it, SmsReceiver calls it, and onPause
     * removes the same object.
     */
    private LocalSmsReceiverCallback smsReceiverCallback = new LocalSmsReceiverCallback();
    /**
     * Holds the account, customer id, phone number and dialog for the pending SMS verification,
     * and verifies any activation code the receiver passes in.
     */
    class LocalSmsReceiverCallback implements SmsReceiver.SmsReceiverCallback {
        String phoneNumber;
        int custId;
        String accountId;
        QuestionDlg dlg;

        @Override
        public void receivedActivationCode(String code) {
            // The fields are copied into finals so the asynchronous result uses the values current
            // when the code arrived, even if setupSmsReceiver overwrites them before the server
            // answers.
            final QuestionDlg finalDlg = dlg;
            final String phoneNumber = this.phoneNumber;
            ProfileUtils.AccountSignInVerification(getActivity(), accountId,
                    custId, null, phoneNumber, code,
                    new ProfileUtils.AccountSignInVerificationCallback() {
                        @Override
                        public void onSuccess(Ws_Profile profile) {
                            // dlg is null until setupSmsReceiver has run, hence the check before
                            // closing it.
                            if(finalDlg != null) {
                                finalDlg.close();
                            }
                            // Passing the SMS phone number, which is non-null whenever a valid
                            // number was entered, makes processProfileResult skip the phone
                            // prompt.
                            processProfileResult(profile, "", phoneNumber);
                        }

                        @Override
                        public void onError(String msg) {
                            new MessageDlg(getActivity()).show("Can not verify your code", msg);
                        }
                    });
        }
    }
}
