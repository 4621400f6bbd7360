/*
 * View side of the account-question page, driven by its presenter: navigation to profile creation,
 * messages, progress, and delivery of the account's validation types.
 */
package com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.accountquestion;

import com.sellarel.ws.obj.payment.account.Ws_AccountValidationTypes;

public interface IAccountQuestionWizardPage {
    void openCreateProfilePage();
    void showMessage(String msg);
    void showProgress(String msg);
    void hideProgress();

    void onReceivedAccountValidationTypes(String accountId, Ws_AccountValidationTypes accountValidationTypes);
}
