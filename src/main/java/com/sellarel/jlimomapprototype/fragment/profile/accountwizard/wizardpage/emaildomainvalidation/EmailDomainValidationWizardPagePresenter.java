/*
 * Presenter for the email-domain page. It accepts an email only when its domain part is
 * corp.example, and it reports every outcome to the page.
 */
package com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.emaildomainvalidation;

import com.sellarel.jlimomapprototype.utils.ValidationUtils;

public class EmailDomainValidationWizardPagePresenter implements IEmailDomainValidationWizardPagePresenter {

    private final IEmailDomainValidationWizardPage fragment;

    public EmailDomainValidationWizardPagePresenter(IEmailDomainValidationWizardPage fragment) {
        this.fragment = fragment;
    }

    public void dontHaveEmail() {
        fragment.onDontHaveEmail();
    }

    public void validateEmailByDomain(String accountId, String email) {
        if (accountId == null || accountId.trim().isEmpty() || email == null || email.trim().isEmpty() || !ValidationUtils.isEmailValid(email)) {
            fragment.onError("Invalid email or accountId");
        } else if ("corp.example".equals(email.split("@")[1])) {
            fragment.onEmailValidated(accountId, email);
        } else {
            fragment.onError("Can not validate this email");
        }
    }
}
