package com.sellarel.ws.obj.profile;

import com.sellarel.ws.obj.Ws_Base;

/**
 * Result of ProfileSignInGoogle: OK with the profile connected to the Google account, or no such
 * profile.
 */
public class Ws_ProfileSignInGoogleResult extends Ws_Base {

    private Ws_Profile profile;
    private ResultCode resultCode;

    public Ws_Profile getProfile() {
        return profile;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public static enum ResultCode {
        OK, NO_PROFILE_CONNECTED_TO_THIS_GOOGLE, UNKNOWN
    }
}
