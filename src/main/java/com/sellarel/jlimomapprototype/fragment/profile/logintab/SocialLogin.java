/*
 * Shows a tab with Facebook and Google sign-in buttons, built in code and added to a wrapper
 * layout. Each click forwards to a SocialLoginCallback supplied by the host, so this class starts
 * no sign-in itself. Until the host sets a callback, and after it passes null, a shared no-op
 * callback is used and clicks do nothing. The keyboard and lifecycle overrides are empty because
 * the tab has no input fields.
 */
package com.sellarel.jlimomapprototype.fragment.profile.logintab;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.font.RobotoTypefaceManager;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;

public class SocialLogin extends AbstractLoginTab {

    /**
     * Implemented by the host to run the provider sign-in when the matching button is pressed.
     */
    public interface SocialLoginCallback {
        void startGoogleSignInFlow();
        void startFacebookSignInFlow();
    }

    /**
     * A no-op implementation; hosts can extend it and override only the flow they need.
     */
    public static class SimpleSocialLoginCallback implements SocialLoginCallback {
        @Override
        public void startGoogleSignInFlow() {

        }

        @Override
        public void startFacebookSignInFlow() {

        }
    }

    private SocialLoginCallback callback;
    /**
     * One static no-op instance serves every SocialLogin as the fallback.
     */
    private static final SocialLoginCallback DEFAULT_CALLBACK = new SimpleSocialLoginCallback();

    private TrButton facebookButton;
    private TrButton googleButton;
    private LinearLayout socialWrapper;

    public SocialLogin(Context context) {
        super(context);
        // Assigned before init so the callback is never null once buttons exist.
        callback = DEFAULT_CALLBACK;
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.fragment_social_login, this);

        TrRobotoTextView logInWithSocialNetworkTV = (TrRobotoTextView)rootView.findViewById(R.id.log_in_with_social_network_tv);
        logInWithSocialNetworkTV.setTrText("Login with social networks");

        socialWrapper = (LinearLayout) rootView.findViewById(R.id.fragment_profile_social_login_wrapper);

        // Buttons are stacked in this order: Facebook above Google.
        socialWrapper.addView(addFacebookActionButton("Log in with Facebook", facebookSignInListener));
        socialWrapper.addView(addGoogleActionButton("Log in with Google", googleSignInListener));
    }

    @Override
    public String getTitle() {
        return "Sign in with social network";
    }

    @Override
    public void hideKeyboard() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    /**
     * Field initializers run before the constructor body, so both listeners exist when init uses
     * them. They read callback at click time, so a later setSocialLoginCallback takes effect
     * without rebuilding the buttons.
     */
    private View.OnClickListener facebookSignInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callback.startFacebookSignInFlow();
        }
    };

    private View.OnClickListener googleSignInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callback.startGoogleSignInFlow();
        }
    };

    /**
     * Builds a full-width button 50 dp tall, with 10 dp margins on the left, right and bottom and
     * none on top; both values are converted by DisplayUtils.dp2pixel. It also stores the button
     * in facebookButton.
     */
    private TrButton addFacebookActionButton(String msg, View.OnClickListener onClickListener) {
        facebookButton = new TrButton(getContext());
        facebookButton.setOnClickListener(onClickListener);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) DisplayUtils.dp2pixel(getContext(), 50));
        int margin = (int) DisplayUtils.dp2pixel(getContext(), 10);
        lp.setMargins(margin, 0, margin, margin);
        facebookButton.setLayoutParams(lp);

        Typeface font = RobotoTypefaceManager.obtainTypeface(getContext(), RobotoTypefaceManager.ROBOTO_MEDIUM);

        facebookButton.setTrText(msg);
        facebookButton.setTextAppearance(getContext(), R.style.ButtonStyle_ActionButton_Text);
        facebookButton.setTypeface(font);
        facebookButton.setBackgroundResource(R.drawable.selector_button_background_facebook);

        Drawable img = getResources().getDrawable(R.drawable.facebook_icon);
        // setCompoundDrawables uses the drawable's own bounds, so they are set here to a fixed 85
        // pixels, not scaled by density.
        img.setBounds(0, 0, 85, 85);
        facebookButton.setCompoundDrawables(img, null, null, null);

        return facebookButton;
    }

    /**
     * Same construction as the Facebook button, with Google's background and a 90 pixel icon,
     * stored in googleButton.
     */
    private TrButton addGoogleActionButton(String msg, View.OnClickListener onClickListener) {

        googleButton = new TrButton(getContext());
        googleButton.setOnClickListener(onClickListener);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) DisplayUtils.dp2pixel(getContext(), 50));
        int margin = (int) DisplayUtils.dp2pixel(getContext(), 10);
        lp.setMargins(margin, 0, margin, margin);
        googleButton.setLayoutParams(lp);

        Typeface font = RobotoTypefaceManager.obtainTypeface(getContext(), RobotoTypefaceManager.ROBOTO_MEDIUM);

        googleButton.setTrText(msg);
        googleButton.setTextAppearance(getContext(), R.style.ButtonStyle_ActionButton_Text);
        googleButton.setTypeface(font);
        googleButton.setBackgroundResource(R.drawable.selector_button_background_google);

        Drawable img = getResources().getDrawable(R.drawable.btn_google_light_normal);
        img.setBounds(0, 0, 90, 90);
        googleButton.setCompoundDrawables(img, null, null, null);

        return googleButton;
    }

    /**
     * Passing null restores the no-op default, so the click listeners never call through null.
     */
    public void setSocialLoginCallback(SocialLoginCallback callback) {
        if (callback == null) {
            this.callback = DEFAULT_CALLBACK;
        } else {
            this.callback = callback;
        }
    }

}
