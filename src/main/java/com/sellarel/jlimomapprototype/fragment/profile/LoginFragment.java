/*
 * Builds the login screen from login tabs chosen by the system company value in the init
 * parameters, plus a sign-up button that swaps in the new-profile editor. onCreate reads whether
 * sign-up is shown. onCreateView builds the tabs and stacks their views. onResume, onPause and
 * hideKeyboard forward to every tab in that same list, so tabList must be set by onCreateView
 * before they run. Google sign-in is started through the host activity, so its result returns to
 * that activity, not here.
 */
package com.sellarel.jlimomapprototype.fragment.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.profile.IProfileActivity;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.fragment.profile.logintab.LoginFragmentFactory;
import com.sellarel.jlimomapprototype.fragment.profile.logintab.LoginTab;
import com.sellarel.jlimomapprototype.fragment.profile.logintab.SocialLogin;
import com.sellarel.jlimomapprototype.view.TrButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginFragment extends AbstractProfileFragment {

    public static final String TAG = LoginFragment.class.getCanonicalName();
    /**
     * Argument key for a boolean; missing arguments or a missing key leave sign-up visible.
     */
    public static final String SHOW_SIGN_UP_BUTTON = TAG + ".SHOW_SIGN_UP_BUTTON";
    /**
     * Request code passed with the Google sign-in intent; OptionsFragment uses the same value.
     */
    protected static final int RC_SIGN_IN = 8888;
    private TrButton signUpButton;
    private boolean showSignUp = true;
    private LinearLayout container;
    /**
     * Passed to every tab the factory builds; its body is empty, so touch reports from tabs are
     * ignored here.
     */
    private LoginTab.OnViewTouchedListener onViewTouchedListener = new LoginTab.OnViewTouchedListener() {
        @Override
        public void onViewTouched(LoginTab loginTab, boolean isTouched) {
        }
    };
    private List<LoginTab> tabList;
    /**
     * Given only to the social tab. The Google flow casts the host to IProfileActivity without a
     * check, so it needs such a host. The Facebook flow asks for the public_profile and email read
     * permissions.
     */
    private SocialLogin.SocialLoginCallback socialLoginCallback = new SocialLogin.SocialLoginCallback() {
        @Override
        public void startGoogleSignInFlow() {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(((IProfileActivity) getActivity()).getMGoogleApiClient());
            getActivity().startActivityForResult(signInIntent, RC_SIGN_IN);
        }

        @Override
        public void startFacebookSignInFlow() {
            LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email"));
        }
    };



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Only an explicit key changes the default; a Bundle without it keeps showSignUp true.
        if (args != null && args.containsKey(SHOW_SIGN_UP_BUTTON)) {
            showSignUp = args.getBoolean(SHOW_SIGN_UP_BUTTON);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        signUpButton = (TrButton) rootView.findViewById(R.id.fragment_login_sign_up_button);
        signUpButton.setTrText("Sign up");
        // Tab views are added in the order getTabList returns them.
        ViewGroup container1 = (LinearLayout) rootView.findViewById(R.id.fragment_login_tab_container);

        tabList = getTabList();
        for (LoginTab tab : tabList) {
            container1.addView(tab.getView());
        }
        signUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Opens the editor in NewProfile mode with a null second argument, replacing
                // whatever occupies profile_frame. The transaction is not added to the back stack.
                ProfileFragment startFragment = ProfileFragmentFactory.getProfileEditorFragment(ProfileEditorFragment.ProfileEditorMode.NewProfile, null);
                fragmentManager.beginTransaction().replace(R.id.profile_frame, (Fragment)startFragment).commit();
            }
        });

        // GONE removes the button from the layout instead of leaving an empty gap.
        signUpButton.setVisibility(showSignUp ? View.VISIBLE : View.GONE);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on each resume, since the host title may have changed while
        // another screen was shown.
        setTitle("Login");

        for (LoginTab tab: tabList) {
            tab.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (LoginTab tab : tabList) {
            tab.onPause();
        }
    }

    /**
     * Picks tabs per system company value. The social tab is always created and given the
     * callback, but only the second recognized value and the default branch add it to the list.
     * For example, under the first recognized value with account-and-email login allowed, the list
     * is account-email then username; with it disallowed, it is only username.
     */
    private List<LoginTab> getTabList() {
        Context context =  getActivity();
        List<LoginTab> res = new ArrayList<>();
        String systemCompany = AppState.getInitParameters(context).getSystemCompany();

        SocialLogin socialLogin = (SocialLogin) LoginFragmentFactory.getLoginTab(context, LoginFragmentFactory.LoginTabType.SOCIAL, onViewTouchedListener);
        socialLogin.setSocialLoginCallback(socialLoginCallback);

        // The constant is on the left, so a null company value falls through to the default
        // branch.
        if ("UTOG".equals(systemCompany)) {
            if(AppState.getInitParameters(context).isAllowLoginWithAccountAndEmail()) {
                res.add(LoginFragmentFactory.getLoginTab(context, LoginFragmentFactory.LoginTabType.ACCOUNT_EMAIL, onViewTouchedListener));
            }
            res.add(LoginFragmentFactory.getLoginTab(context, LoginFragmentFactory.LoginTabType.USERNAME, onViewTouchedListener));

        } else if ("RIVERSIDE".equals(systemCompany)) {
            res.add(LoginFragmentFactory.getLoginTab(context, LoginFragmentFactory.LoginTabType.USERNAME, onViewTouchedListener));
            res.add(LoginFragmentFactory.getLoginTab(context, LoginFragmentFactory.LoginTabType.PHONE_NUMBER, onViewTouchedListener));
            res.add(socialLogin);

        } else if ("GROUPAMERICAR".equals(systemCompany)) {
            // Here the account-and-phone tab goes before username, unlike the default branch.
            if(AppState.getInitParameters(getActivity()).isAllowLoginWithAccountAndPhoneNum()) {
                res.add(LoginFragmentFactory.getLoginTab(context, LoginFragmentFactory.LoginTabType.ACCOUNT_PHONE_NUMBER, onViewTouchedListener));
            }
            res.add(LoginFragmentFactory.getLoginTab(context, LoginFragmentFactory.LoginTabType.USERNAME, onViewTouchedListener));

        } else {

            // Unrecognized values get username, then phone number when account-and-phone login is
            // allowed, then account-email when that is allowed, then social.
            res.add(LoginFragmentFactory.getLoginTab(context, LoginFragmentFactory.LoginTabType.USERNAME, onViewTouchedListener));

            if(AppState.getInitParameters(getActivity()).isAllowLoginWithAccountAndPhoneNum()) {
                res.add(  LoginFragmentFactory.getLoginTab(context, LoginFragmentFactory.LoginTabType.PHONE_NUMBER, onViewTouchedListener)  );
            }

            if(AppState.getInitParameters(getActivity()).isAllowLoginWithAccountAndEmail()) {
                res.add(  LoginFragmentFactory.getLoginTab(context, LoginFragmentFactory.LoginTabType.ACCOUNT_EMAIL, onViewTouchedListener)  );
            }

            res.add(socialLogin);

        }
        return res;
    }

    @Override
    public String getFragmentTag() {
        return LoginFragment.class.getCanonicalName();
    }

    @Override
    @SuppressLint("NewApi")
    public void setKeyboardVisible(boolean keyboardVisible) {

    }

    /**
     * Needs onCreateView to have run, since tabList is set there.
     */
    @Override
    public void hideKeyboard() {
        for (LoginTab tab : tabList) {
            tab.hideKeyboard();
        }
    }


}
