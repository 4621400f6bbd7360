package com.sellarel.ws.obj.param;

import com.sellarel.ws.obj.profile.Ws_Profile;

/**
 * Request of ReqProfileActivation: asks for an activation code, or only checks the state.
 */
public class Ws_ReqActivationParam {

    private Ws_Profile profile;
    private String deviceId;
    private boolean onlyCheck;

    public Ws_ReqActivationParam(Ws_Profile profile, String deviceId, boolean onlyCheck) {
        this.profile = profile;
        this.deviceId = deviceId;
        this.onlyCheck = onlyCheck;
    }
}
