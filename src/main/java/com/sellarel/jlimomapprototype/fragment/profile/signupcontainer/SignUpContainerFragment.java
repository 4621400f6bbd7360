/*
 * Hosts the sign-up flow as a profile fragment: on each view creation it inflates its container
 * layout and, if the child frame is empty, places the account wizard fragment from
 * ProfileFragmentFactory in it. Back presses reach it through IBackButtonHandler and are forwarded
 * to the first visible child that also handles them. A presenter is created with each view but
 * holds only a reference back to this fragment.
 */
package com.sellarel.jlimomapprototype.fragment.profile.signupcontainer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.fragment.IBackButtonHandler;
import com.sellarel.jlimomapprototype.fragment.profile.AbstractProfileFragment;
import com.sellarel.jlimomapprototype.fragment.profile.ProfileFragmentFactory;

import java.util.List;

public class SignUpContainerFragment extends AbstractProfileFragment implements ISignUpContainerFragment, IBackButtonHandler {

    public static final String TAG = SignUpContainerFragment.class.getCanonicalName();
    private ISignUpContainerFragmentPresenter presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sign_up_container, container, false);

        // The check stops a second wizard from being added when the child fragment manager has
        // already restored its fragments after recreation.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_sign_up_container_frame_layout) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_sign_up_container_frame_layout,
                            ProfileFragmentFactory.getAccountWizardFragment())
                    .commit();
        }

        presenter = new SignUpContainerFragmentPresenter(this);

        return rootView;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public void setKeyboardVisible(boolean visible) {
        //do nothing
    }

    @Override
    public void hideKeyboard() {
        //do nothing
    }

    @Override
    public boolean handleBackButton() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            // Only the first visible child that handles back decides; its answer is returned
            // without trying the rest.
            if (fragment != null && fragment.isVisible() && fragment instanceof IBackButtonHandler) {
                return ((IBackButtonHandler) fragment).handleBackButton();
            }
        }

        // False when no visible child handles back, which leaves the press to the caller.
        return false;
    }
}
