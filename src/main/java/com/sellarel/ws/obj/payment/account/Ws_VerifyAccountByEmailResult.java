package com.sellarel.ws.obj.payment.account;

import com.sellarel.ws.obj.Ws_Base;

/**
 * Result of VerifyAccountByEmail: whether a code was sent, the customer it was sent for, and
 * a message to show.
 */
public class Ws_VerifyAccountByEmailResult extends Ws_Base {

    private int custId;
    private boolean verificationCodeSent;

    public int getCustId() {
        return custId;
    }

    public boolean isVerificationCodeSent() {
        return verificationCodeSent;
    }
}
