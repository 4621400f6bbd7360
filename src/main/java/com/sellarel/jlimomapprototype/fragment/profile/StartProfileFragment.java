/*
 * Shows the first profile screen, which offers login or sign-up, and forwards the chosen button to
 * the host profile activity's startLogin or startSignUp. One click listener serves both buttons
 * and tells them apart by view id.
 */
package com.sellarel.jlimomapprototype.fragment.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.view.TrButton;

public class StartProfileFragment extends AbstractProfileFragment {

    public static final String TAG = StartProfileFragment.class.getCanonicalName();

    private TrButton loginButton;
    private TrButton signUpButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_start_profile, container, false);
        loginButton = (TrButton) rootView.findViewById(R.id.fragment_start_profile_login_button);
        signUpButton = (TrButton) rootView.findViewById(R.id.fragment_start_profile_sign_up_button);
        loginButton.setOnClickListener(onClickListener);
        signUpButton.setOnClickListener(onClickListener);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume rather than once, so the title is restored whenever this screen
        // comes back to the front.
        setTitle("Do you have a profile?");
    }

    /**
     * Left empty because this screen does no keyboard handling of its own.
     */
    @Override
    public void setKeyboardVisible(boolean keyboardVisible) {
    }

    @Override
    public void hideKeyboard() {

    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    //
    // Listeners
    //
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Compares against the ids of the two buttons found in onCreateView, and a click from
            // any other view does nothing.
            int id = v.getId();
            if (id == loginButton.getId()) {
                getProfileActivity().startLogin();
            } else if (id == signUpButton.getId()) {
                getProfileActivity().startSignUp();
            }
        }
    };
}
