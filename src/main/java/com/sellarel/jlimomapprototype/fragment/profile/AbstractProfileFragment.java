/*
 * Provides the shared base for profile screens, reaching the host activity only through interface
 * checks rather than blind casts. Title and menu calls are forwarded when the host implements the
 * matching interface; otherwise they are dropped. getProfileActivity never returns null. A host
 * that is not an IProfileActivity gets a shared object whose methods do nothing and return null or
 * false. Subclasses add their own tag and keyboard handling.
 */
package com.sellarel.jlimomapprototype.fragment.profile;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.sellarel.jlimomapprototype.activity.IActionBarActivity;
import com.sellarel.jlimomapprototype.activity.profile.IProfileActivity;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.util.List;

public abstract class AbstractProfileFragment extends Fragment implements ProfileFragment {

    /**
     * Returned for any host that is not an IProfileActivity, so callers can call any method
     * without a null check. getMGoogleApiClient still returns null and isOptionsFragmentRunning
     * returns false.
     */
    private static final IProfileActivity DEFAULT_PROFILE_ACTIVITY = new IProfileActivity() {

        @Override
        public void setActivityTitle(String title) {
        }

        @Override
        public void showMenu(boolean show) {
        }

        @Override
        public void showOptions() {
        }

        @Override
        public void refreshActivity(boolean isFullRefresh) {
        }

        @Override
        public GoogleApiClient getMGoogleApiClient() { return null; }

        @Override
        public void disconectCustomerFromFacebook() {

        }

        @Override
        public void disconectCustomerFromGoogle() {

        }

        @Override
        public boolean isOptionsFragmentRunning() {
            return false;
        }

        @Override
        public void setProfile(Ws_Profile profile) {

        }

        @Override
        public void setAffiliatesForNewProfile() {

        }

        @Override
        public void closeActivity() {

        }

        @Override
        public void startLogin() {

        }

        @Override
        public void startSignUp() {

        }

        @Override
        public void openCreateProfilePage() {

        }
    };


    /**
     * Hides the soft keyboard for each view's window. getActivity must be non-null, so call this
     * only while attached. An empty list does nothing.
     */
    protected void hideKeyboard(List<View> viewList) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        for (View v : viewList) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }



    /**
     * Final, so the object handed out is always this fragment, which lets callers cast a
     * ProfileFragment to Fragment for transactions.
     */
    @Override
    public final Fragment getFragment() {
        return this;
    }



    @Override
    public void setTitle(String title) {
        // If the host lacks the action-bar interface, or the fragment is detached and the activity
        // is null, the instanceof test fails and no title is set.
        if(getActivity() instanceof IActionBarActivity) {
            ((IActionBarActivity)getActivity()).setActivityTitle(title);
        }
    }

    @Override
    public void showMenu(boolean show) {
        if(getActivity() instanceof IProfileActivity) {
            ((IProfileActivity)getActivity()).showMenu(show);
        }
    }



    @Override
    public IProfileActivity getProfileActivity() {
        return getActivity() instanceof IProfileActivity ? (IProfileActivity)getActivity() : DEFAULT_PROFILE_ACTIVITY;
    }



}
