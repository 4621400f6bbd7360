/*
 * Builds the fragments and account-wizard pages used by the profile screens, so a caller gets a
 * configured instance from one static call. Plain values such as flags and account ids go into the
 * fragment's argument Bundle. Callbacks, the editor mode and the profile are handed over through
 * setters on the new instance. Profile screens come back typed as ProfileFragment, wizard pages as
 * AbstractWizardPage, and the wizard container as a plain Fragment.
 */
package com.sellarel.jlimomapprototype.fragment.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.sellarel.jlimomapprototype.fragment.profile.accountwizard.AccountWizardFragment;
import com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.AbstractWizardPage;
import com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.accountquestion.AccountQuestionWizardPage;
import com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.emaildomainvalidation.EmailDomainValidationWizardPage;
import com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.employeevalidation.EmployeeValidationWizardPage;
import com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.passwordquestion.PasswordValidationWizardPage;
import com.sellarel.jlimomapprototype.fragment.profile.signupcontainer.SignUpContainerFragment;
import com.sellarel.ws.obj.payment.account.Ws_AccountValidationTypes;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.util.ArrayList;

public class ProfileFragmentFactory {

    /**
     * Private so the class is used only through its static methods.
     */
    private ProfileFragmentFactory() {
    }

    /**
     * The flag is stored under LoginFragment.SHOW_SIGN_UP_BUTTON, where the login fragment can
     * read it back from its arguments.
     */
    public static ProfileFragment getLoginFragment(boolean showSignUpButton) {
        LoginFragment res = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean(LoginFragment.SHOW_SIGN_UP_BUTTON, showSignUpButton);
        res.setArguments(args);
        return res;
    }

    public static ProfileFragment getActivationFragment() {
        return new ActivationFragment();

    }

    public static ProfileFragment getOptionsFragment() {
        return new OptionsFragment();

    }

    /**
     * Mode and profile go straight to setters on the instance rather than into an argument Bundle.
     */
    public static ProfileFragment getProfileEditorFragment(ProfileEditorFragment.ProfileEditorMode mode, Ws_Profile prof) {
        ProfileEditorFragment res = new ProfileEditorFragment();
        res.setInitMode(mode);
        res.setProfile(prof);
        return res;

    }

    public static ProfileFragment getStartProfileFragment() {
        return new StartProfileFragment();
    }

    public static ProfileFragment getSignUpContainerFragment() {
        return new SignUpContainerFragment();
    }

    /**
     * Returned as a plain Fragment because the wizard implements IAccountWizardFragment and
     * IBackButtonHandler, not ProfileFragment.
     */
    public static Fragment getAccountWizardFragment() {
        return new AccountWizardFragment();
    }

    /**
     * The callback is the only setup, and this page gets no arguments.
     */
    public static AbstractWizardPage getAccountQuestionFragment(AccountQuestionWizardPage.AccountQuestionWizardPageCallback callback) {
        AccountQuestionWizardPage accountQuestionFragment = new AccountQuestionWizardPage();
        accountQuestionFragment.setAccountQuestionWizardPageCallback(callback);
        return accountQuestionFragment;
    }

    /**
     * ArrayList is Serializable, so the whole list is stored with putSerializable next to the
     * account id, and the callback is set separately on the page.
     */
    public static AbstractWizardPage getEmployeeValidationWizardPage(String accountId, ArrayList<Ws_AccountValidationTypes.EmployeeValidationType> employeeValidationTypes, EmployeeValidationWizardPage.Callback callback) {
        EmployeeValidationWizardPage res = new EmployeeValidationWizardPage();
        res.setCallback(callback);
        Bundle args = new Bundle();
        args.putString(EmployeeValidationWizardPage.ACCOUNT_ID, accountId);
        args.putSerializable(EmployeeValidationWizardPage.VALIDATION_TYPES_ARRAY, employeeValidationTypes);
        res.setArguments(args);
        return res;

    }

    /**
     * The account id goes into the arguments under the page's own ACCOUNT_ID key, and the callback
     * is set on the instance.
     */
    public static AbstractWizardPage getPasswordValidationWizardPage(String accountId, PasswordValidationWizardPage.Callback callback) {
        PasswordValidationWizardPage res = new PasswordValidationWizardPage();
        res.setCallback(callback);
        Bundle args = new Bundle();
        args.putString(PasswordValidationWizardPage.ACCOUNT_ID, accountId);
        res.setArguments(args);
        return res;
    }

    /**
     * Same shape as the password page, keyed by the e-mail domain page's own ACCOUNT_ID constant.
     */
    public static AbstractWizardPage getEmailDomainValidationWizardPage(String accountId, EmailDomainValidationWizardPage.Callback callback) {
        EmailDomainValidationWizardPage res = new EmailDomainValidationWizardPage();
        res.setCallback(callback);
        Bundle args = new Bundle();
        args.putString(EmailDomainValidationWizardPage.ACCOUNT_ID, accountId);
        res.setArguments(args);
        return res;
    }
}
