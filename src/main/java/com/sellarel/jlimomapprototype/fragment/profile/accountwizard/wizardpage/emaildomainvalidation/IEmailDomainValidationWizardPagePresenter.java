/*
 * Actions the email-domain page forwards from its two buttons to the presenter.
 */
package com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.emaildomainvalidation;

public interface IEmailDomainValidationWizardPagePresenter {
    void dontHaveEmail();

    void validateEmailByDomain(String accountId, String email);
}
