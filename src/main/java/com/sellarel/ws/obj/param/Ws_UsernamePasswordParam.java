/*
 * Carries credentials with the device id. All five fields are set once by the constructor, so a
 * caller leaves out a value by passing null for it.
 */
package com.sellarel.ws.obj.param;

import com.sellarel.ws.obj.profile.Ws_Profile;

/**
 * Request of SaveUsernamePassword and ProfileSignIn (the latter without profile and previous password).
 */
public class Ws_UsernamePasswordParam {

    private Ws_Profile profile;
    private String username;
    private String password;
    private String prevPassword;
    private String deviceId;

    public Ws_UsernamePasswordParam(Ws_Profile profile, String username, String password, String prevPassword, String deviceId) {
        this.profile = profile;
        this.username = username;
        this.password = password;
        this.prevPassword = prevPassword;
        this.deviceId = deviceId;
    }
}
