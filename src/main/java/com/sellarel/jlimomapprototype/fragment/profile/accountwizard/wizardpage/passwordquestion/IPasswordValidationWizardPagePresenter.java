/*
 * Actions the password page forwards from its two buttons to its presenter.
 */
package com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.passwordquestion;

public interface IPasswordValidationWizardPagePresenter {
    void dontHavePasswordForAccount();

    void validatePassword(String accountId, String password);
}
