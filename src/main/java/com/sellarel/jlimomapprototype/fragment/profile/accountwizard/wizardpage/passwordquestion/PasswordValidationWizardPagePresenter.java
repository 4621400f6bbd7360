/*
 * Checks the password page's input locally, with no server call, and reports the outcome back to
 * the page.
 */
package com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.passwordquestion;

public class PasswordValidationWizardPagePresenter implements IPasswordValidationWizardPagePresenter {

    private final IPasswordValidationWizardPage fragment;

    public PasswordValidationWizardPagePresenter(IPasswordValidationWizardPage fragment) {
        this.fragment = fragment;
    }

    @Override
    public void dontHavePasswordForAccount() {
        fragment.rejectValidationType();
    }

    @Override
    public void validatePassword(String accountId, String password) {
        // A null or blank account id fails before the password is looked at.
        if(accountId == null || accountId.trim().isEmpty()){
            fragment.showError("Invalid account");
            return;
        }

        // The password must equal the account id exactly, case and spaces included: account A100
        // with password A100 is accepted, while a100 gets Invalid password.
        if(accountId.equals(password)){
            fragment.createNewProfileWithAccount(accountId, password);
        }else{
            fragment.showError("Invalid password");
        }
    }
}
