package com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.employeevalidation;

import com.sellarel.jlimomapprototype.utils.SmsReceiver;

/**
 * A code read from an SMS reaches the presenter as SmsReceiver's callback.
 */
public interface IEmployeeValidationWizardPagePresenter extends SmsReceiver.SmsReceiverCallback {
    void dontHaveEmailOrPhone(String accountNumber);

    void validateAccountWithEmail(String account, String email);

    void validateAccountWithPhoneNumber(String accountNumber, final String inputPhoneNumber);
}
