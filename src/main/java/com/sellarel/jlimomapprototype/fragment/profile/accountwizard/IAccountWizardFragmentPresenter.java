package com.sellarel.jlimomapprototype.fragment.profile.accountwizard;

import com.sellarel.ws.obj.payment.account.Ws_AccountValidationTypes;

/**
 * Presenter for the account wizard. setValidationTypes must be called before
 * showNextValidationType.
 */
public interface IAccountWizardFragmentPresenter {

    void setValidationTypes(String accountId, Ws_AccountValidationTypes types);

    void onBackButtonPressed();

    /**
     * Shows the page of the next validation type in the list, or notifies the fragment when none is left.
     */
    void showNextValidationType();

}
