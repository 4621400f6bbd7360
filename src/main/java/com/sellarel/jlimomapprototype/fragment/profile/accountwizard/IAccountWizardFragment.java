/*
 * View side of the account wizard that the presenter drives: page openers that each take the
 * account id, plus calls to open profile creation, close the wizard, or report that no validation
 * types remain.
 */
package com.sellarel.jlimomapprototype.fragment.profile.accountwizard;

import com.sellarel.ws.obj.payment.account.Ws_AccountValidationTypes;

import java.util.ArrayList;

public interface IAccountWizardFragment {

    public void openCreateProfilePage();

    public void showEmployeeValidationPage(String accountId, ArrayList<Ws_AccountValidationTypes.EmployeeValidationType> employeeValidationTypes);

    public void showAccountPasswordValidationPage(String accountId);

    public void showAccountEmailDomainValidationPage(String accountId);

    void closeFragment();

    void onNoMoreTypesLeft();

}
