/*
 * Outcomes the email-domain presenter reports back: declined, an error message, or a validated
 * account and email.
 */
package com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.emaildomainvalidation;

public interface IEmailDomainValidationWizardPage {
    void onDontHaveEmail();
    void onError(String message);
    void onEmailValidated(String accountId, String email);
}
