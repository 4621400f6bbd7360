/*
 * Presenter for the account-question page. It checks the entered id, then builds a fixed set of
 * validation types and returns them to the page. The result does not depend on which valid id was
 * entered. Progress is shown and hidden within the same call before the result is delivered.
 */
package com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.accountquestion;

import com.sellarel.ws.obj.payment.account.Ws_AccountValidationTypes;
import com.sellarel.ws.obj.payment.account.Ws_AccountValidationTypes.AccountValidationType;
import com.sellarel.ws.obj.payment.account.Ws_AccountValidationTypes.EmployeeValidationType;

import java.util.ArrayList;

public class AccountQuestionWizardPagePresenter implements IAccountQuestionWizardPagePresenter {

    private final IAccountQuestionWizardPage fragment;

    public AccountQuestionWizardPagePresenter(IAccountQuestionWizardPage fragment) {
        this.fragment = fragment;
    }

    public void dontHaveAccount() {
        fragment.openCreateProfilePage();
    }

    public void checkAccountForValidationTypes(String accountId) {
        if(!checkAccountName(accountId)) {
            fragment.showMessage("You must enter correct account Id");
        } else {
            fragment.showProgress("Checking profile");
            // Every valid id gets the same result: three account types and two employee types, in
            // this order.
            ArrayList<AccountValidationType> accountValidationTypeList = new ArrayList<>();
            accountValidationTypeList.add(AccountValidationType.EMPLOYEE);
            accountValidationTypeList.add(AccountValidationType.PASSWORD);
            accountValidationTypeList.add(AccountValidationType.EMAIL_DOMAIN);
            ArrayList<EmployeeValidationType> employeeValidationTypeList = new ArrayList<>();
            employeeValidationTypeList.add(EmployeeValidationType.PHONE_NUMBER);
            employeeValidationTypeList.add(EmployeeValidationType.EMAIL);
            Ws_AccountValidationTypes types = new Ws_AccountValidationTypes(accountValidationTypeList, employeeValidationTypeList);
            // Progress is hidden before the result is handed on, so the page's next step starts
            // with no progress shown.
            fragment.hideProgress();
            fragment.onReceivedAccountValidationTypes(accountId, types);
        }
    }

    /**
     * Rejects null, blank and any id containing a space character: "acme" passes, while "acme 1"
     * and " acme" fail.
     */
    private boolean checkAccountName(String accountName) {
        return accountName != null && !accountName.trim().isEmpty() && !accountName.contains(" ");
    }
}
