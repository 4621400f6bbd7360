/*
 * Shows the wizard page where an employee account is validated by e-mail or phone number, and
 * passes the user's choices to an EmployeeValidationWizardPagePresenter. onCreate reads the
 * account id and the allowed validation types from the fragment arguments. onCreateView then
 * builds the views, shows only the sections those types allow and creates the presenter, which
 * onResume needs because it hands it to the shared SmsReceiver. The presenter reports back through
 * the IEmployeeValidationWizardPage methods, and a rejected validation type is passed on to the
 * host's Callback, which is a no-op by default.
 */
package com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.employeevalidation;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.profile.IProfileActivity;
import com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.AbstractWizardPage;
import com.sellarel.jlimomapprototype.utils.SmsReceiver;
import com.sellarel.jlimomapprototype.view.PhoneNumberView;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.ws.obj.payment.account.Ws_AccountValidationTypes;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.util.ArrayList;
import java.util.List;

public class EmployeeValidationWizardPage extends AbstractWizardPage implements IEmployeeValidationWizardPage {

    public static final String TAG = EmployeeValidationWizardPage.class.getCanonicalName();
    public static final String ACCOUNT_ID = TAG + ".ACCOUNT_ID";
    public static final String VALIDATION_TYPES_ARRAY = TAG + ".VALIDATION_TYPES_ARRAY";

    /**
     * Shared no-op callback that setCallback falls back to, so the callback field is never null.
     */
    private static final Callback DEFAULT_CALLBACK = new SimpleCallback();

    private String accountId;
    /**
     * Held as ArrayList because it is read back with getSerializable; it stays null when the
     * argument is absent, and setLayoutVisibility treats that as having no way to validate.
     */
    private ArrayList<Ws_AccountValidationTypes.EmployeeValidationType> validationTypes;

    private LinearLayout phoneValidationLayout;
    private LinearLayout emailValidationLayout;

    private TrTextView accountIdTv;
    private PhoneNumberView phoneNumberView;
    private TrEditText emailET;
    private TrButton dontHaveEmailAndPhoneButton;
    private TrButton validateEmailOrPhoneButton;

    private Callback callback = DEFAULT_CALLBACK;

    /**
     * Created in onCreateView, so it exists before onResume registers it for SMS codes; a new one
     * is made each time the view is rebuilt.
     */
    private IEmployeeValidationWizardPagePresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ACCOUNT_ID)) {
                accountId = args.getString(ACCOUNT_ID);
            }
            if (args.containsKey(VALIDATION_TYPES_ARRAY)) {
                // Only the ArrayList part of this cast is checked at run time, so the caller must
                // store a list of EmployeeValidationType under this key.
                validationTypes = (ArrayList<Ws_AccountValidationTypes.EmployeeValidationType>) args.getSerializable(VALIDATION_TYPES_ARRAY);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle onSavedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_employee_validation_wizard_page, container, false);

        accountIdTv = (TrTextView) rootView.findViewById(R.id.fragment_employee_validation_wizard_account_id_tv);
        phoneValidationLayout = (LinearLayout) rootView.findViewById(R.id.fragment_employee_validation_wizard_account_phone_number_layout);
        phoneNumberView = (PhoneNumberView) rootView.findViewById(R.id.fragment_employee_validation_wizard_phone_number);
        emailValidationLayout = (LinearLayout) rootView.findViewById(R.id.fragment_employee_validation_wizard_account_email_layout);
        emailET = (TrEditText) rootView.findViewById(R.id.fragment_employee_validation_wizard_email);
        dontHaveEmailAndPhoneButton = (TrButton) rootView.findViewById(R.id.fragment_employee_validation_wizard_dont_have_email_or_phone);
        validateEmailOrPhoneButton = (TrButton) rootView.findViewById(R.id.fragment_employee_validation_wizard_validate_account_button);

        dontHaveEmailAndPhoneButton.setOnClickListener(onClickListener);
        validateEmailOrPhoneButton.setOnClickListener(onClickListener);

        // Must run after every view lookup above, because it sets the visibility and text of those
        // views.
        setLayoutVisibility(validationTypes);

        accountIdTv.setText(accountId);

        presenter = new EmployeeValidationWizardPagePresenter(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle("Account validation");
        // A code coming by SMS goes to the presenter while this page is resumed.
        getActivity().registerReceiver(SmsReceiver.getInstance(), new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        // The presenter is added after the receiver is registered, and onPause undoes both steps
        // in reverse order.
        SmsReceiver.getInstance().addCallback(presenter);
    }

    @Override
    public void onPause() {
        super.onPause();
        SmsReceiver.getInstance().removeCallback(presenter);
        // Each onResume registers the receiver and each onPause unregisters it, so the calls stay
        // paired; Android throws IllegalArgumentException when a receiver that is not registered
        // is unregistered.
        getActivity().unregisterReceiver(SmsReceiver.getInstance());
    }

    /**
     * Phone takes priority: if the phone section is visible and holds a non-blank number, the
     * international form is sent even when an email was typed too. Otherwise a visible, non-blank
     * email is sent as typed, untrimmed, and if neither applies the click does nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.fragment_employee_validation_wizard_dont_have_email_or_phone) {
                presenter.dontHaveEmailOrPhone(accountId);
            } else if (v.getId() == R.id.fragment_employee_validation_wizard_validate_account_button) {
                if (phoneValidationLayout.getVisibility() == View.VISIBLE &&
                        phoneNumberView.getPhoneNum() != null &&
                        !phoneNumberView.getPhoneNum().trim().isEmpty()) {
                    presenter.validateAccountWithPhoneNumber(accountId, phoneNumberView.getInternationalPhoneNum());
                } else if (emailValidationLayout.getVisibility() == View.VISIBLE &&
                        !emailET.getText().toString().trim().isEmpty()) {
                    presenter.validateAccountWithEmail(accountId, emailET.getText().toString());
                }
            }
        }
    };

    /**
     * Each EMAIL entry shows the email section and each PHONE_NUMBER entry shows the phone
     * section, and both also show the validate button. For example, [EMAIL, PHONE_NUMBER] shows
     * both sections, while [PHONE_NUMBER] shows only the phone section. An empty list changes
     * nothing, so the visibilities from the layout file stay.
     */
    private void setLayoutVisibility(List<Ws_AccountValidationTypes.EmployeeValidationType> validationTypes) {
        if (validationTypes != null) {
            for (int i = 0; i < validationTypes.size(); i++) {
                if (validationTypes.get(i) == Ws_AccountValidationTypes.EmployeeValidationType.EMAIL) {
                    emailValidationLayout.setVisibility(View.VISIBLE);
                    dontHaveEmailAndPhoneButton.setTrText("Don't have email address to validate");
                    validateEmailOrPhoneButton.setVisibility(View.VISIBLE);
                } else if (validationTypes.get(i) == Ws_AccountValidationTypes.EmployeeValidationType.PHONE_NUMBER) {
                    phoneValidationLayout.setVisibility(View.VISIBLE);
                    dontHaveEmailAndPhoneButton.setTrText("Don't have phone number to validate");
                    validateEmailOrPhoneButton.setVisibility(View.VISIBLE);
                }
            }

            // This counts entries, not distinct types, and replaces whichever single-type text the
            // loop set last.
            if (validationTypes.size() > 1) {
                dontHaveEmailAndPhoneButton.setTrText("Don't have email or phone number to validate");
            }
        } else {
            // With no types there is nothing to validate, so only the reject button stays; it
            // reads Back but still goes to the presenter's reject path.
            phoneValidationLayout.setVisibility(View.GONE);
            emailValidationLayout.setVisibility(View.GONE);
            validateEmailOrPhoneButton.setVisibility(View.GONE);
            dontHaveEmailAndPhoneButton.setTrText("Back");
        }
    }

    @Override
    public void onRejectValidationType() {
        callback.onRejectValidationType();
    }

    /**
     * The host activity must implement IProfileActivity, otherwise this cast throws
     * ClassCastException.
     */
    @Override
    public void setProfile(Ws_Profile profile) {
        ((IProfileActivity) getActivity()).setProfile(profile);
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /**
     * Passing null restores the no-op default.
     */
    public void setCallback(Callback callback) {
        this.callback = callback == null ? DEFAULT_CALLBACK : callback;
    }

    public interface Callback {
        void onRejectValidationType();
    }

    public static class SimpleCallback implements Callback {

        @Override
        public void onRejectValidationType() {
            //do nothing
        }
    }
}
