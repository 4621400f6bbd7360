/*
 * Shows the wizard page where an account is validated by its password, using the account id from
 * the fragment arguments. Button clicks go to a PasswordValidationWizardPagePresenter created in
 * onCreateView. The presenter answers through the IPasswordValidationWizardPage methods: an error
 * is shown through the base page, and a rejection or an accepted account and password is passed to
 * the host's Callback. Until the host sets one, that Callback is a no-op.
 */
package com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.passwordquestion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.AbstractWizardPage;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.jlimomapprototype.view.TrTextView;

public class PasswordValidationWizardPage extends AbstractWizardPage implements IPasswordValidationWizardPage {

    public static final String TAG = PasswordValidationWizardPage.class.getCanonicalName();
    /**
     * If this argument is absent, accountId stays null and the presenter answers Invalid account.
     */
    public static final String ACCOUNT_ID = TAG + ".ACCOUNT_ID";

    /**
     * Public no-op default, also restored by setCallback(null), so callback is never null when a
     * click arrives.
     */
    public static final Callback DEFAULT_CALLBACK = new SimpleCallback();

    private String accountId;

    private TrTextView accountIdTV;
    private TrEditText passwordET;
    private TrButton dontHaveAccountPasswordButton;
    private TrButton validateAccountPasswordButton;
    private Callback callback = DEFAULT_CALLBACK;

    private IPasswordValidationWizardPagePresenter presenter;

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null && args.containsKey(ACCOUNT_ID)) {
            accountId = args.getString(ACCOUNT_ID);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle("Password validation");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_password_validation_wizard_page, container, false);

        accountIdTV = (TrTextView) rootView.findViewById(R.id.fragment_password_validation_wizard_account_id_tv);
        passwordET = (TrEditText) rootView.findViewById(R.id.fragment_password_validation_wizard_account_password_et);
        dontHaveAccountPasswordButton = (TrButton) rootView.findViewById(R.id.fragment_password_validation_wizard_dont_have_account_password);
        validateAccountPasswordButton = (TrButton) rootView.findViewById(R.id.fragment_password_validation_wizard_validate_account_password_button);

        dontHaveAccountPasswordButton.setOnClickListener(onClickListener);
        validateAccountPasswordButton.setOnClickListener(onClickListener);

        accountIdTV.setText(accountId);

        // Created once the views exist and before the view is returned, so it is set before any
        // click can reach the listener.
        presenter = new PasswordValidationWizardPagePresenter(this);
        return rootView;
    }

    @Override
    public void rejectValidationType() {
        callback.onRejectValidationType();
    }

    @Override
    public void showError(String message) {
        super.showMessage(message);
    }

    @Override
    public void createNewProfileWithAccount(String accountId, String password) {
        // Called by the presenter after it accepts the password; what creating the profile means
        // is left to the host.
        callback.createNewProfileWithAccount(accountId, password);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.fragment_password_validation_wizard_dont_have_account_password){
                presenter.dontHavePasswordForAccount();
            }else if(view.getId() == R.id.fragment_password_validation_wizard_validate_account_password_button){
                // The password is sent exactly as typed, untrimmed, and all checking happens in
                // the presenter.
                presenter.validatePassword(accountId, passwordET.getText().toString());
            }
        }
    };

    public void setCallback(Callback callback) {
        this.callback = callback == null ? DEFAULT_CALLBACK : callback;
    }

    public static class SimpleCallback implements Callback {

        @Override
        public void onRejectValidationType() {
            //do nothing
        }

        @Override
        public void createNewProfileWithAccount(String accountId, String password) {
            //do nothing
        }
    }

    /**
     * Implemented by the host: one call when the user has no password, and another with the
     * account id and password once they are accepted.
     */
    public interface Callback {
        void onRejectValidationType();

        void createNewProfileWithAccount(String accountId, String password);
    }
}
