package com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.employeevalidation;

public interface IEmployeeValidationWizardPagePresenter {
    void dontHaveEmailOrPhone(String accountNumber);

    void validateAccountWithEmail(String account, String email);

    void validateAccountWithPhoneNumber(String accountNumber, final String inputPhoneNumber);
}
