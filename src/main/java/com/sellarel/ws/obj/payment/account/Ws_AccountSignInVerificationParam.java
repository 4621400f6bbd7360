/*
 * Sends back a verification code together with the device, customer, account, email and phone
 * number it concerns. All six fields are set once by the constructor, and none has a getter.
 */
package com.sellarel.ws.obj.payment.account;

/**
 * Request of AccountSignInVerification: the code sent by VerifyAccountByEmail.
 */
public class Ws_AccountSignInVerificationParam {

    private String deviceId;
    private int custId;
    private String accountId;
    private String email;
    private String phoneNumber;
    private String verificationCode;

    public Ws_AccountSignInVerificationParam(String deviceId, int custId, String accountId, String email, String phoneNumber, String verificationCode) {
        this.deviceId = deviceId;
        this.custId = custId;
        this.accountId = accountId;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.verificationCode = verificationCode;
    }
}
