/*
 * Calls the password presenter makes back to its page: reject, show an error, or create a profile.
 */
package com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.passwordquestion;

public interface IPasswordValidationWizardPage {
    void rejectValidationType();

    void showError(String error);

    void createNewProfileWithAccount(String accountId, String password);
}
