package com.sellarel.ws.obj.param;

/**
 * Request of ReqProfileSignInByPhoneNum: sends a sign-in code to the phone number.
 */
public class Ws_ReqProfileSignInByPhoneNumParam {

    private String phoneNum;

    public Ws_ReqProfileSignInByPhoneNumParam(String phoneNum) {
        this.phoneNum = phoneNum;
    }
}
