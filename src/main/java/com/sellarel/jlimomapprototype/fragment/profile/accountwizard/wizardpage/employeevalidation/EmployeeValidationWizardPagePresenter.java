package com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.employeevalidation;

public class EmployeeValidationWizardPagePresenter implements IEmployeeValidationWizardPagePresenter{

    private final IEmployeeValidationWizardPage fragment;

    public EmployeeValidationWizardPagePresenter(IEmployeeValidationWizardPage fragment) {
        this.fragment = fragment;
    }

    @Override
    public void dontHaveEmailOrPhone(String accountNumber) {
        fragment.onRejectValidationType();
    }

    @Override
    public void validateAccountWithEmail(String accountNumber, String email) {

    }

    @Override
    public void validateAccountWithPhoneNumber(String accountNumber, final String inputPhoneNumber) {

    }
}
