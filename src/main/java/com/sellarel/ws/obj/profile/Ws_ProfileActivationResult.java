package com.sellarel.ws.obj.profile;

import com.sellarel.ws.obj.Ws_Base;

/**
 * Result of ReqProfileActivation and ActivateProfile: whether the profile is active, or an
 * activation code was sent.
 */
public class Ws_ProfileActivationResult extends Ws_Base {

    private boolean activateCodeSent;
    private boolean active;

    public boolean isActivateCodeSent() {
        return activateCodeSent;
    }

    public boolean isActive() {
        return active;
    }
}
