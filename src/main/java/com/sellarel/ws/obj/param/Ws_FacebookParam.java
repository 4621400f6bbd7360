package com.sellarel.ws.obj.param;

/**
 * Request of ProfileSignInFB: the Facebook user id.
 */
public class Ws_FacebookParam {

    private String facebookUID;
    private String deviceId;

    public Ws_FacebookParam(String facebookUID, String deviceId) {
        this.facebookUID = facebookUID;
        this.deviceId = deviceId;
    }
}
