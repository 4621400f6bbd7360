package com.sellarel.ws.obj.payment.account;

import com.sellarel.ws.obj.Ws_Base;

/**
 * Result of AddAccountWithEmailVerification: the account was added, was already added, or
 * a verification email was sent.
 */
public class Ws_AddAccountWithEmailVerificationResult extends Ws_Base {

    private boolean accountAdded;
    private boolean accountAlreadyAdded;
    private boolean verificationEmailSent;

    public boolean isAccountAdded() {
        return accountAdded;
    }

    public boolean isAccountAlreadyAdded() {
        return accountAlreadyAdded;
    }

    public boolean isVerificationEmailSent() {
        return verificationEmailSent;
    }
}
