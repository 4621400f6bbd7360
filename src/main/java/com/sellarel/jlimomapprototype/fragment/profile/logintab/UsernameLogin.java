/*
 * Shows a sign-in tab with username and password fields plus a password-recovery action. Sign-in
 * sends the trimmed credentials and the device id through ProfileUtils.ProfileSignIn and gives a
 * returned profile to the profile activity. Recovery opens ForgotPasswordDlg and forwards the
 * entered details and the chosen restore type to ProfileUtils.forgotPassword. Every result message
 * goes through showMsg, which falls back to an "Error" title. All three constructors run the same
 * init, so the view works whether built in code or inflated from XML.
 */
package com.sellarel.jlimomapprototype.fragment.profile.logintab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.dialog.ForgotPasswordDlg;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.ProfileUtils;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.ws.obj.param.Ws_ForgotPasswordParam;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.util.ArrayList;
import java.util.Arrays;

public class UsernameLogin extends AbstractLoginTab implements View.OnClickListener {
    private String TAG = UsernameLogin.class.getCanonicalName();

    private TrButton btnSignIn;
    private TrButton btnRecover;

    private TrEditText usernameET;
    private TrEditText passwordET;

    private ImageView ivUsername;
    private ImageView ivPassword;

    public UsernameLogin(Context context) {
        super(context);
        init();
    }

    /**
     * These two constructors let the view be inflated from XML with attributes and a default
     * style.
     */
    public UsernameLogin(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UsernameLogin(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflating with this as the root attaches the layout to this view, so the lookups below
     * search its children.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.fragment_username_login, this);

        usernameET = (TrEditText) rootView.findViewById(R.id.fragment_username_Login_username_et);
        passwordET = (TrEditText) rootView.findViewById(R.id.fragment_username_Login_password_et);

        ivUsername = (ImageView) rootView.findViewById(R.id.fragment_username_Login_username_imageview);
        ivPassword = (ImageView) rootView.findViewById(R.id.fragment_username_Login_password_imageview);

        TrRobotoTextView logInWithUsernameAndPasswordTV = (TrRobotoTextView)rootView.findViewById(R.id.log_in_with_user_name_and_password_tv);
        logInWithUsernameAndPasswordTV.setTrText("Login with username and password");

        btnSignIn = (TrButton) rootView.findViewById(R.id.fragment_username_sign_in_button);
        btnSignIn.setOnClickListener(this);

        btnRecover = (TrButton) rootView.findViewById(R.id.fragment_username_recover_button);
        btnRecover.setOnClickListener(this);

        IconUtils.setSpecificIcon(getContext(), ivUsername, 35, 35, "user_icon.png", R.drawable.user_icon);
        IconUtils.setSpecificIcon(getContext(), ivPassword, 35, 35, "password_icon.png", R.drawable.password_icon);
    }

    @Override
    public String getTitle() {
        return "Sign in with username";
    }

    @Override
    public void hideKeyboard() {
        // Passes both input fields to the base-class helper.
        hideKeyboard(new ArrayList<>(Arrays.asList((View) usernameET, (View) passwordET)));
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fragment_username_sign_in_button) {
            signInBtnPressed();
        } else if (v.getId() == R.id.fragment_username_recover_button) {
            recoverBtnPressed();
        }
    }

    private void signInBtnPressed() {
        // Both values are trimmed, so spaces around the password are dropped too; if either is
        // empty, nothing is sent.
        String userName = usernameET.getText().toString().trim();
        String password = passwordET.getText().toString().trim();

        if (!userName.isEmpty() && !password.isEmpty()) {
            ProfileUtils.ProfileSignIn(getContext(), DeviceUtils.getDeviceId(getContext()), userName, password, new ProfileUtils.ProfileSignInCallback() {
                @Override
                public void onSuccess(Ws_Profile res) {
                    // Both callbacks hide the progress overlay.
                    getProgressActivity().hideProgress();
                    if (res != null) {
                        hideKeyboard();
                        getProfileActivity().setProfile(res);
                    } else {
                        hideKeyboard();
                        // A success callback with a null profile shows "result null" under the
                        // default "Error" title.
                        showMsg(null, "result null");
                    }
                }

                @Override
                public void onError(String msg) {
                    getProgressActivity().hideProgress();
                    showMsg(null, msg);
                    // After a failed sign-in only the password is cleared; the username stays.
                    passwordET.setText("");
                }
            });
        }
    }

    private void recoverBtnPressed() {
        ForgotPasswordDlg dlg = new ForgotPasswordDlg(getContext());
        dlg.show(new ForgotPasswordDlg.Callback() {
            @Override
            public void onOk(String restoreInfo, Ws_ForgotPasswordParam.RestorType restoreType) {
                // Nothing is sent unless the restore info is non-null and non-empty and a restore
                // type was chosen.
                if (!(restoreInfo == null) && !restoreInfo.isEmpty() && !(restoreType == null)) {
                    ProfileUtils.forgotPassword(getContext(), restoreInfo, restoreType, new ProfileUtils.ForgotPasswordCallback() {
                        @Override
                        public void onSuccess(String msg) {
                            // The server's message is shown titled "Forgot Password"; errors fall
                            // back to "Error".
                            showMsg("Forgot Password", msg);
                        }

                        @Override
                        public void onError(String msg) {
                            showMsg(null, msg);
                        }
                    });
                }
            }
        });
    }

    /**
     * A null or blank message shows nothing; a null or empty title becomes "Error".
     */
    private void showMsg(String title, String msg) {
        if (msg != null && !msg.trim().isEmpty()) {
            if (title != null && !title.isEmpty()) {
                new MessageDlg(getContext()).show(title, msg);
            } else {
                new MessageDlg(getContext()).show("Error", msg);
            }
        }
    }
}
