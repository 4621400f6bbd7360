package com.sellarel.ws.obj.payment.account;

/**
 * Request of VerifyAccountByEmail: sends a code to the email or the phone number of an account user.
 */
public class Ws_VerifyAccountByEmailParam {

    private String deviceId;
    private String accountId;
    private String email;
    private String phoneNumber;

    public Ws_VerifyAccountByEmailParam(String deviceId, String accountId, String email, String phoneNumber) {
        this.deviceId = deviceId;
        this.accountId = accountId;
        this.email = email;
        this.phoneNumber = phoneNumber;
    }
}
