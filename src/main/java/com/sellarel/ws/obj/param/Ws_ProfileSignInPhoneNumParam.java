package com.sellarel.ws.obj.param;

/**
 * Request of ProfileSignInPhoneNumber: the phone number and the code sent to it.
 */
public class Ws_ProfileSignInPhoneNumParam {

    private String phoneNum;
    private String activationCode;
    private String deviceId;

    public Ws_ProfileSignInPhoneNumParam(String phoneNum, String activationCode, String deviceId) {
        this.phoneNum = phoneNum;
        this.activationCode = activationCode;
        this.deviceId = deviceId;
    }
}
