/*
 * Actions the account-question page forwards from its two buttons to the presenter.
 */
package com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.accountquestion;

public interface IAccountQuestionWizardPagePresenter {
    void dontHaveAccount();

    void checkAccountForValidationTypes(String accountId);
}
