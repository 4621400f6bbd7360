package com.sellarel.ws.obj.param;

/**
 * Request of ForgotPassword: the username, email or phone number to restore the password by.
 */
public class Ws_ForgotPasswordParam {

    public static enum RestorType {
        BY_EMAIL, BY_PHONE_NUMBER, BY_USERNAME
    }

    private String restoreInfo;
    private RestorType restoreType;

    public Ws_ForgotPasswordParam() {
    }

    public void setRestoreInfo(String restoreInfo) {
        this.restoreInfo = restoreInfo;
    }

    public void setRestoreType(RestorType restoreType) {
        this.restoreType = restoreType;
    }
}
