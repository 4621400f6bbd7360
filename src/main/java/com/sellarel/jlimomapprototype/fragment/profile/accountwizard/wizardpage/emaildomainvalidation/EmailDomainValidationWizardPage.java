/*
 * Wizard page that shows a given account id and asks for an email to check against that account's
 * domain. The id arrives in the fragment arguments under ACCOUNT_ID; onCreate reads it before
 * onCreateView displays it. Button clicks go to the presenter, which answers through the
 * IEmailDomainValidationWizardPage methods. Those answers are passed on to a callback. Declining
 * reports a rejected validation type, and a validated email asks for a new profile with the
 * account. Errors are shown as short toasts.
 */
package com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.emaildomainvalidation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.AbstractWizardPage;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.jlimomapprototype.view.TrTextView;

public class EmailDomainValidationWizardPage extends AbstractWizardPage implements IEmailDomainValidationWizardPage {

    public static final String TAG = EmailDomainValidationWizardPage.class.getCanonicalName();
    /**
     * Argument key built from the tag: the class's canonical name followed by ".ACCOUNT_ID".
     */
    public static final String ACCOUNT_ID = TAG + ".ACCOUNT_ID";

    /**
     * No-op callback kept as the default, so callback is never null.
     */
    private static final Callback DEFAULT_CALLBACK = new SimpleCallback();

    private Callback callback = DEFAULT_CALLBACK;

    /**
     * Stays null when the arguments lack ACCOUNT_ID; the presenter then reports the input as
     * invalid.
     */
    private String accountId;
    private IEmailDomainValidationWizardPagePresenter presenter;

    private TrTextView accountIdTV;
    private TrEditText emailET;
    private TrButton dontHaveEmailButton;
    private TrButton validateEmailButton;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.fragment_email_domain_validation_wizard_dont_have_email_button) {
                presenter.dontHaveEmail();
            } else if (view.getId() == R.id.fragment_email_domain_validation_wizard_validate_account_email_button) {
                // The stored account id, not the text shown in the view, is what gets validated.
                presenter.validateEmailByDomain(accountId, emailET.getText().toString());
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The containsKey check leaves accountId null, rather than failing, when the page is
        // created without arguments.
        if (args != null && args.containsKey(ACCOUNT_ID)) {
            accountId = args.getString(ACCOUNT_ID);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle("Email validation");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_email_domain_validation_wizard_page, container, false);
        accountIdTV = (TrTextView) rootView.findViewById(R.id.fragment_email_domain_validation_wizard_account_id_tv);
        emailET = (TrEditText) rootView.findViewById(R.id.fragment_email_domain_validation_wizard_account_email_et);
        dontHaveEmailButton = (TrButton) rootView.findViewById(R.id.fragment_email_domain_validation_wizard_dont_have_email_button);
        validateEmailButton = (TrButton) rootView.findViewById(R.id.fragment_email_domain_validation_wizard_validate_account_email_button);

        dontHaveEmailButton.setOnClickListener(onClickListener);
        validateEmailButton.setOnClickListener(onClickListener);

        // The arguments have already been read here, because onCreate runs before onCreateView in
        // the fragment lifecycle.
        accountIdTV.setText(accountId);
        presenter = new EmailDomainValidationWizardPagePresenter(this);

        return rootView;
    }

    public String getFragmentTag() {
        return TAG;
    }

    public void onDontHaveEmail() {
        callback.onRejectValidationType();
    }

    /**
     * Presenter errors are shown as short toasts through the base helper.
     */
    public void onError(String message) {
        super.showMessage(message);
    }

    public void onEmailValidated(String accountId, String email) {
        callback.createNewProfileWithAccount(accountId, email);
    }

    public void setCallback(Callback callback) {
        // Null restores the no-op default.
        this.callback = callback == null ? DEFAULT_CALLBACK : callback;
    }

    public interface Callback {
        void onRejectValidationType();
        void createNewProfileWithAccount(String accountId, String email);
    }

    public static class SimpleCallback implements Callback {

        @Override
        public void onRejectValidationType() {
        }

        @Override
        public void createNewProfileWithAccount(String accountId, String email) {
        }
    }
}
