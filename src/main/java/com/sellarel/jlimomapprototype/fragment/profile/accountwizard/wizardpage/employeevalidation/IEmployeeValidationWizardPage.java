package com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.employeevalidation;

public interface IEmployeeValidationWizardPage {
    void onRejectValidationType();
}
