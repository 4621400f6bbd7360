/*
 * Wizard page that asks for an account id and then either sends the user to profile creation or
 * hands the account's validation types to a callback. Button clicks go to the presenter built in
 * onCreateView. The presenter answers through the IAccountQuestionWizardPage methods, which this
 * class implements by making the base class helpers public. A successful check hides the keyboard
 * and forwards the id and types to the registered callback.
 */
package com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.accountquestion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.AbstractWizardPage;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.ws.obj.payment.account.Ws_AccountValidationTypes;

import java.util.Arrays;

public class AccountQuestionWizardPage extends AbstractWizardPage implements IAccountQuestionWizardPage {

    public static final String TAG = AccountQuestionWizardPage.class.getCanonicalName();
    /**
     * Shared no-op callback, so callback is never null and results are dropped until a real one is
     * set.
     */
    private static final AccountQuestionWizardPageCallback DEFAULT_ACCOUNT_QUESTION_WIZARD_PAGE_CALLBACK = new SimpleAccountQuestionWizardPageCallback();

    private IAccountQuestionWizardPagePresenter presenter;
    private AccountQuestionWizardPageCallback callback = DEFAULT_ACCOUNT_QUESTION_WIZARD_PAGE_CALLBACK;
    private TrEditText accountIdET;
    private TrButton dontHaveAccountButton;
    private TrButton continueButton;


    /**
     * Dispatches by view id; clicks arrive only after onCreateView has returned, and by then
     * presenter is set.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.account_question_fragment_dont_have_account_button) {
                presenter.dontHaveAccount();
            } else if (v.getId() == R.id.account_question_fragment_continue_button) {
                // Passes the raw text, spaces included; validation happens in the presenter.
                presenter.checkAccountForValidationTypes(accountIdET.getText().toString());
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_account_question_wizard_page, container, false);
        accountIdET = (TrEditText) rootView.findViewById(R.id.account_question_fragment_et);
        dontHaveAccountButton = (TrButton) rootView.findViewById(R.id.account_question_fragment_dont_have_account_button);
        continueButton = (TrButton) rootView.findViewById(R.id.account_question_fragment_continue_button);
        dontHaveAccountButton.setOnClickListener(onClickListener);
        continueButton.setOnClickListener(onClickListener);

        // A new presenter is made each time the view is recreated.
        presenter = new AccountQuestionWizardPagePresenter(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the title comes back whenever this page returns to the front.
        setTitle("Do you have an account?");
    }


    @Override
    public void onReceivedAccountValidationTypes(String accountId, Ws_AccountValidationTypes accountValidationTypes) {
        // Wraps the single edit text in a list because hideKeyboard takes a list of views.
        hideKeyboard(Arrays.asList((View)accountIdET));
        callback.onReceivedAccountValidationTypes(accountId, accountValidationTypes);
    }

    public void setAccountQuestionWizardPageCallback(AccountQuestionWizardPageCallback callback) {
        // Null restores the no-op default, so onReceivedAccountValidationTypes can call the
        // callback without a check.
        this.callback = callback == null ? DEFAULT_ACCOUNT_QUESTION_WIZARD_PAGE_CALLBACK : callback;
    }

    /**
     * These overrides make the protected base helpers public, as the page interface requires.
     */
    @Override
    public void openCreateProfilePage() {
        super.openCreateProfilePage();
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    public void showMessage(String msg) {
        super.showMessage(msg);
    }

    public void showProgress(String msg) {
        super.showProgress(msg);
    }

    public void hideProgress() {
        super.hideProgress();
    }

    public interface AccountQuestionWizardPageCallback {
        void onReceivedAccountValidationTypes(String accountId, Ws_AccountValidationTypes accountValidationTypes);
    }

    public static class SimpleAccountQuestionWizardPageCallback implements AccountQuestionWizardPageCallback {

        @Override
        public void onReceivedAccountValidationTypes(String accountId, Ws_AccountValidationTypes accountValidationTypes) {

        }
    }

}
