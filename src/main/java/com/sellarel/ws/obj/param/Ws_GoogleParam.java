package com.sellarel.ws.obj.param;

/**
 * Request of ProfileSignInGoogle: the Google user id.
 */
public class Ws_GoogleParam {

    private String googleUID;
    private String deviceId;

    public Ws_GoogleParam(String googleUID, String deviceId) {
        this.googleUID = googleUID;
        this.deviceId = deviceId;
    }
}
