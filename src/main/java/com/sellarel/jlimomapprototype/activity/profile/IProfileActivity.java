/*
 * Contract for a profile screen built on IActionBarActivity, letting other code switch it to
 * login, sign-up or profile creation, set the shown profile, disconnect Google or Facebook
 * sign-in, toggle the menu and options, and refresh it.
 */
package com.sellarel.jlimomapprototype.activity.profile;

import com.google.android.gms.common.api.GoogleApiClient;
import com.sellarel.jlimomapprototype.activity.IActionBarActivity;
import com.sellarel.ws.obj.profile.Ws_Profile;

public interface IProfileActivity extends IActionBarActivity {

    public void setAffiliatesForNewProfile();
    public void closeActivity();
    public void showOptions();
    public GoogleApiClient getMGoogleApiClient();
    public void setProfile(Ws_Profile obj);
    public void disconectCustomerFromGoogle();
    public void disconectCustomerFromFacebook();
    public void startLogin();
    public void startSignUp();
    public void openCreateProfilePage();
    public void refreshActivity(final boolean isFullRefresh);
    public void showMenu(boolean show);
    public boolean isOptionsFragmentRunning();

}
