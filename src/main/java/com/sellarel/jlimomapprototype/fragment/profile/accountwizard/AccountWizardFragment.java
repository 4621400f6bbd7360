/*
 * Hosts the account-validation wizard: pages are stacked in a child container, and a presenter
 * decides which validation page comes next. The account question page goes in first. Its callback
 * hands the account's validation types to the presenter, which calls back into this fragment to
 * show an e-mail domain, employee or password page. Each page's reject callback asks the presenter
 * for the next type, and a success callback stores the account on the device and opens profile
 * creation. Back presses pop the child back stack and step the presenter back one type, and
 * running out of types shows an error and closes the wizard.
 */
package com.sellarel.jlimomapprototype.fragment.profile.accountwizard;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.profile.IProfileActivity;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.fragment.IBackButtonHandler;
import com.sellarel.jlimomapprototype.fragment.profile.ProfileFragmentFactory;
import com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.AbstractWizardPage;
import com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.accountquestion.AccountQuestionWizardPage;
import com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.emaildomainvalidation.EmailDomainValidationWizardPage;
import com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.employeevalidation.EmployeeValidationWizardPage;
import com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.passwordquestion.PasswordValidationWizardPage;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.PaymentUtils;
import com.sellarel.ws.obj.payment.account.Ws_AccountValidationTypes;

import java.util.ArrayList;
import java.util.List;

public class AccountWizardFragment extends Fragment implements IAccountWizardFragment, IBackButtonHandler {

    private IAccountWizardFragmentPresenter presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_account_wizard, container, false);
        // Add First Page - Account Question Page
        AbstractWizardPage accountQuestionPage = ProfileFragmentFactory.getAccountQuestionFragment(accountQuestionWizardPageCallback);
        getChildFragmentManager().beginTransaction().add(R.id.fragment_account_wizard_container, accountQuestionPage, accountQuestionPage.getFragmentTag()).commit();
        // The commit above runs asynchronously, so the presenter, created in the same call, exists
        // before the question page can report types.
        presenter = new AccountWizardFragmentPresenter(this);
        return rootView;
    }

    //
    // Back Button Handler
    //
    @Override
    public boolean handleBackButton() {
        // Only the first visible child counts. If the pop finds nothing to remove, as on the
        // question page, false is returned so the host handles back.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        boolean handled = false;
        for (Fragment f : fragments) {
            if (f != null && f.isVisible()) {
                handled = getChildFragmentManager().popBackStackImmediate();
                // Keeps the presenter's current type in step with the page now on top. For
                // example, popping the PASSWORD page in a list of EMAIL_DOMAIN then PASSWORD makes
                // EMAIL_DOMAIN current again.
                if (handled) presenter.onBackButtonPressed();
                break;
            }
        }
        return handled;
    }

    //
    // IAccountWizardFragment
    //
    @Override
    public void openCreateProfilePage() {
        // Does nothing when the fragment is detached or its activity is not an IProfileActivity.
        Activity activity = getActivity();
        if (activity != null && activity instanceof IProfileActivity) {
            ((IProfileActivity) activity).openCreateProfilePage();
        }
    }

    /**
     * The account waits on the device until the new profile is set; ProfileActivity3.setProfile
     * then adds it to that profile, as it does Legend's charge account.
     */
    private void openCreateProfilePage(String accountId, String password) {
        // The password is null when the e-mail domain page finishes the wizard.
        PaymentUtils.AccountHolder account = new PaymentUtils.AccountHolder();
        account.accountId = accountId;
        account.password = password;
        DeviceUtils.setAccount(getActivity(), account);
        openCreateProfilePage();
    }

    @Override
    public void showEmployeeValidationPage(String accountId, ArrayList<Ws_AccountValidationTypes.EmployeeValidationType> employeeValidationTypes) {

        AbstractWizardPage employeeValidationWizardPage = ProfileFragmentFactory.getEmployeeValidationWizardPage(accountId, employeeValidationTypes, employeeValidationWizardPageCallback);
        // Added on top of the current page rather than replacing it, and put on the back stack so
        // that back removes just this page.
        getChildFragmentManager().beginTransaction().add(R.id.fragment_account_wizard_container, employeeValidationWizardPage, employeeValidationWizardPage.getFragmentTag()).addToBackStack(null).commit();
    }

    @Override
    public void showAccountPasswordValidationPage(String accountId) {
        AbstractWizardPage accountPasswordValidationWizardPage = ProfileFragmentFactory.getPasswordValidationWizardPage(accountId, accountPasswordValidationWizardPageCallback);
        // Stacked the same way as the employee page, so back returns to the page below.
        getChildFragmentManager().beginTransaction().add(R.id.fragment_account_wizard_container, accountPasswordValidationWizardPage, accountPasswordValidationWizardPage.getFragmentTag()).addToBackStack(null).commit();
    }

    @Override
    public void showAccountEmailDomainValidationPage(String accountId) {
        AbstractWizardPage emailDomainValidationWizardPage = ProfileFragmentFactory.getEmailDomainValidationWizardPage(accountId, emailDomainValidationWizardPageCallback);
        getChildFragmentManager().beginTransaction().add(R.id.fragment_account_wizard_container, emailDomainValidationWizardPage, emailDomainValidationWizardPage.getFragmentTag()).addToBackStack(null).commit();
    }

    @Override
    public void closeFragment() {
        // The wizard's host, the sign-up container, is on the activity's back stack.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Reached when the presenter finds no type after the current one, including when the type list
     * is null or empty.
     */
    @Override
    public void onNoMoreTypesLeft() {
        new MessageDlg(getActivity()).show("Error", "Can not validate account");
        closeFragment();
    }

    //
    // AccountQuestionWizardPageCallback
    //
    private AccountQuestionWizardPage.AccountQuestionWizardPageCallback accountQuestionWizardPageCallback = new AccountQuestionWizardPage.AccountQuestionWizardPageCallback() {

        @Override
        public void onReceivedAccountValidationTypes(String accountId, Ws_AccountValidationTypes types) {
            // The types must be stored before asking for the next one, since the presenter walks
            // that list. After back from the first validation page the current type is null again,
            // so a new answer restarts at the first type.
            presenter.setValidationTypes(accountId, types);
            // Get next type
            presenter.showNextValidationType();
        }
    };

    //
    // Employee validation page callback
    //
    private EmployeeValidationWizardPage.Callback employeeValidationWizardPageCallback = new EmployeeValidationWizardPage.Callback() {

        @Override
        public void onRejectValidationType() {
            // Rejecting moves on to the type after this one, or ends the wizard with an error when
            // none is left.
            presenter.showNextValidationType();
        }
    };

    //
    // Account password validation page callback
    //
    private PasswordValidationWizardPage.Callback accountPasswordValidationWizardPageCallback = new PasswordValidationWizardPage.Callback() {
        @Override
        public void onRejectValidationType() {
            presenter.showNextValidationType();
        }

        @Override
        public void createNewProfileWithAccount(String accountId, String password) {
            // Saves the account with its password on the device, then opens profile creation.
            openCreateProfilePage(accountId, password);
        }
    };

    //
    // Email domain validation page callback
    //
    private EmailDomainValidationWizardPage.Callback emailDomainValidationWizardPageCallback = new EmailDomainValidationWizardPage.Callback() {
        @Override
        public void onRejectValidationType() {
            presenter.showNextValidationType();
        }

        @Override
        public void createNewProfileWithAccount(String accountId, String email) {
            // With no password, the server adds the account by a link sent to the new profile's
            // e-mail.
            openCreateProfilePage(accountId, null);
        }
    };
}
