/*
 * Built empty and filled by its two setters. Until they run, the profile stays null and the resend
 * flag stays false.
 */
package com.sellarel.ws.obj.param;

import com.sellarel.ws.obj.profile.Ws_Profile;

/**
 * Request of ResendActivationEmail.
 */
public class Ws_ResendActivationEmailParam {

    private Ws_Profile profile;
    private boolean resendActivationEmail;

    public void setProfile(Ws_Profile profile) {
        this.profile = profile;
    }

    public void setResendActivationEmail(boolean resendActivationEmail) {
        this.resendActivationEmail = resendActivationEmail;
    }
}
