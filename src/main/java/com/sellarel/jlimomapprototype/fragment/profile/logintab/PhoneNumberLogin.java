/*
 * Shows a sign-in tab where the user gets an activation code for a phone number and then signs in
 * with that number and the code. Pressing the action or edit button validates the number and asks
 * ProfileUtils to send a code; on success the code entry and submit controls appear. The code
 * reaches signInWithPhoneNumberAndActivationCode in one of two ways: it is typed and submitted, or
 * the shared SmsReceiver passes it to receivedActivationCode. That SMS path only works between
 * onResume, which registers the receiver and this callback, and onPause, which removes both, so
 * the host must call them in pairs.
 */
package com.sellarel.jlimomapprototype.fragment.profile.logintab;

import android.content.Context;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.ProfileUtils;
import com.sellarel.jlimomapprototype.utils.SmsReceiver;
import com.sellarel.jlimomapprototype.utils.ValidationUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.PhoneNumberView;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements SmsReceiverCallback so the shared SmsReceiver can hand an incoming code straight to
 * receivedActivationCode.
 */
public class PhoneNumberLogin extends AbstractLoginTab implements View.OnClickListener, SmsReceiver.SmsReceiverCallback {

    /**
     * Whether this view reports a US number decides which getter supplies the number in each
     * sign-in path.
     */
    private PhoneNumberView phoneNumberET;
    private TrEditText activationCodeET;

    private ImageView activationCodeIV;
    private ImageView phoneNumberIV;

    /**
     * These three layouts are switched between the number step and the code step by
     * setCodeSubmitState.
     */
    private LinearLayout activateCodeLayout;
    private LinearLayout phoneNumberLayout;
    private LinearLayout submitCodeLayout;

    private TrButton btnSignIn;
    private TrButton btnSubmit;
    private TrButton btnEdit;

    public PhoneNumberLogin(Context context) {
        super(context);
        init();
    }

    /**
     * Inflating with this as the root attaches the layout to this view, so findViewById on
     * rootView finds the children.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.fragment_phone_number_login, this);

        phoneNumberET = (PhoneNumberView) rootView.findViewById(R.id.fragment_phone_number_login_phonenum_pnv);
        activationCodeET = (TrEditText) rootView.findViewById(R.id.fragment_phone_number_login_activation_code_et);

        phoneNumberIV = (ImageView) rootView.findViewById(R.id.fragment_phone_number_login_phonenum_imageview);
        activationCodeIV = (ImageView) rootView.findViewById(R.id.fragment_phone_number_login_activation_code_imageview);

        activateCodeLayout = (LinearLayout) rootView.findViewById(R.id.fragment_phone_number_login_activation_code_layout);
        phoneNumberLayout = (LinearLayout) rootView.findViewById(R.id.fragment_phone_number_login_phone_number_layout);
        submitCodeLayout = (LinearLayout) rootView.findViewById(R.id.fragment_phone_number_login_submit_layout);

        btnSignIn = (TrButton) rootView.findViewById(R.id.fragment_phone_number_login_action_button);
        btnSignIn.setOnClickListener(this);

        btnSubmit = (TrButton) rootView.findViewById(R.id.fragment_phone_number_login_action_button_submit);
        btnSubmit.setOnClickListener(this);

        btnEdit = (TrButton) rootView.findViewById(R.id.fragment_phone_number_login_action_button_edit);
        btnEdit.setOnClickListener(this);

        // Passes IconUtils a file name and a bundled drawable for each 35 by 35 icon.
        IconUtils.setSpecificIcon(getContext(), phoneNumberIV, 35, 35, "phonenumber_icon.png", R.drawable.phonenumber_icon);
        IconUtils.setSpecificIcon(getContext(), activationCodeIV, 35, 35, "password_icon.png", R.drawable.password_icon);
    }

    @Override
    public String getTitle() {
        return "Sign in with phone number";
    }

    @Override
    public void hideKeyboard() {
        // Passes both input fields to the base-class helper.
        hideKeyboard(new ArrayList<>(Arrays.asList((View) phoneNumberET, (View) activationCodeET)));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fragment_phone_number_login_action_button) {
            getActivateCodeBtnPressed();
        } else if (v.getId() == R.id.fragment_phone_number_login_action_button_submit) {
            submitActivateCodeBtnPressed();
        } else if (v.getId() == R.id.fragment_phone_number_login_action_button_edit) {
            getActivateCodeBtnPressed();
        }
    }

    private void getActivateCodeBtnPressed() {
        String phoneNumber;

        // The number is read in US or international form to match the format the view reports.
        if (phoneNumberET.isUSPhoneNumber()) {
            phoneNumber = phoneNumberET.getPhoneNum();
        } else {
            phoneNumber = phoneNumberET.getInternationalPhoneNum();
        }

        // An empty number does nothing and shows no message; only a non-empty, invalid number gets
        // an error dialog.
        if (!phoneNumber.isEmpty()) {
            if (ValidationUtils.isPhoneNumberValid(phoneNumber)) {
                requestActivationCode(phoneNumber);
            } else {
                showMsg("Error", "Phone Number is Invalid");
            }
        }
    }

    private void submitActivateCodeBtnPressed() {
        signInWithPhoneNumber();
    }

    /**
     * On success the toast is skipped if the context is gone, but the code step is still shown; on
     * error the view goes back to the number step.
     */
    private void requestActivationCode(final String phoneNum) {
        ProfileUtils.requestActivationCode(getContext(), phoneNum, new ProfileUtils.RequestActivationCodeCallback() {
            @Override
            public void onSuccess() {
                if (getContext() != null) {
                    ToastUtils.showNotification(getContext(), "Activation code has been sent", Toast.LENGTH_SHORT);
                }
                setCodeSubmitState(true);
            }

            @Override
            public void onError(String msg) {
                showMsg("Error", msg);
                setCodeSubmitState(false);
            }
        });
    }

    /**
     * Returns the singleton, so the receiver registered in onResume is the same instance
     * unregistered in onPause.
     */
    public SmsReceiver getSmsReceiver()
    {
        return SmsReceiver.getInstance();
    }

    /**
     * bool is a boxed Boolean and is unboxed here, so null throws. INVISIBLE keeps the sign-in
     * button's space in the layout, while GONE collapses the code layout.
     */
    private void setCodeSubmitState(Boolean bool) {
        if (bool) {
            activationCodeET.requestFocus();
            activateCodeLayout.setVisibility(View.VISIBLE);
            btnSignIn.setVisibility(View.INVISIBLE);
            submitCodeLayout.setVisibility(View.VISIBLE);
        } else {
            activateCodeLayout.setVisibility(View.GONE);
            btnSignIn  .setVisibility(View.VISIBLE);
            submitCodeLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        // Listens for the platform's incoming-SMS broadcast action.
        IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        getContext().registerReceiver(getSmsReceiver(), intentFilter);

        getSmsReceiver().addCallback(this);
        String phoneNum = DeviceUtils.getDevicePhoneNumber(getContext());
        // Fills in the device's own number; a null or whitespace-only value is passed as null.
        phoneNumberET.setPhoneNumber(phoneNum == null || phoneNum.trim().isEmpty() ? null : phoneNum);
    }

    @Override
    public void onPause() {
        // The callback is removed before unregistering, so no code arrives at a paused tab.
        getSmsReceiver()
            .removeCallback(this);

        // unregisterReceiver throws if the receiver is not registered, for example if onPause runs
        // without a matching onResume. The exception is caught and its stack trace printed.
        try {
            getContext().unregisterReceiver(getSmsReceiver());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void signInWithPhoneNumber() {
        String phoneNum;
        if (phoneNumberET.isUSPhoneNumber()) {
            phoneNum = phoneNumberET.getPhoneNum();
        } else {
            phoneNum = phoneNumberET.getInternationalPhoneNum();
        }

        String activationCode = activationCodeET.getText().toString().trim();

        // Both the number and the trimmed code must be non-empty; otherwise the press does
        // nothing.
        if (!phoneNum.isEmpty() && !activationCode.isEmpty()) {
            // The progress shown here is hidden in both callbacks of
            // signInWithPhoneNumberAndActivationCode.
            getProgressActivity().showProgress("Signing In", 0, null);

            signInWithPhoneNumberAndActivationCode(phoneNum, activationCode);
        }
    }

    private void signInWithPhoneNumberAndActivationCode(String phoneNumber, String activationCode) {
        // Sends the device id along with the number and the code.
        ProfileUtils.ProfileSignInPhoneNum(getContext(), DeviceUtils.getDeviceId(getContext()), phoneNumber, activationCode, new ProfileUtils.ProfileSignInCallback() {
            @Override
            public void onSuccess(Ws_Profile res) {
                getProgressActivity().hideProgress();
                // A success callback with a null profile is reported as a server problem.
                if (res != null) {
                    getProfileActivity().setProfile(res);
                } else {
                    showMsg("Error", "Sorry! We've got server problems. Please try again later");
                }
                hideKeyboard();
            }

            @Override
            public void onError(String msg) {
                getProgressActivity().hideProgress();
                showMsg(null, msg);
                // Clears the code after a failed sign-in so a new one can be entered.
                activationCodeET.setText("");
            }
        });
    }

    /**
     * A null or blank message shows nothing. A null or empty title becomes "Error", so
     * showMsg(null, msg) from onError shows an "Error" dialog.
     */
    private void showMsg(String title, String msg) {
        if (msg != null && !msg.trim().isEmpty()) {
            if (title != null && !title.isEmpty()) {
                new MessageDlg(getContext()).show(title, msg);
            } else {
                new MessageDlg(getContext()).show("Error", msg);
            }
        }
    }

    /**
     * Signs in directly with the code from the SMS, without filling the code field. It does
     * nothing if the entered number is empty or the code is null or empty.
     */
    @Override
    public void receivedActivationCode(String code) {
        String phoneNum;
        if (phoneNumberET.isUSPhoneNumber()) {
            phoneNum = phoneNumberET.getPhoneNum();
        } else {
            phoneNum = phoneNumberET.getInternationalPhoneNum();
        }
        if (!phoneNum.isEmpty()) {
            if (code != null && !code.isEmpty()) {
                getProgressActivity().showProgress("Signing In", 0, null);

                signInWithPhoneNumberAndActivationCode(phoneNum, code);
            }
        }
    }

}
