/*
 * Settings screen for the signed-in customer: links or unlinks Google and Facebook, edits the
 * default gratuity, changes the password, saves the profile and signs out. The profile is read
 * lazily from AppState and cached. Gratuity edits change that cached object and reveal the save
 * button, which sends it to the server and stores the returned profile back in AppState. Switch
 * listeners start sign-in flows or ask the host to disconnect. The public updateSocialSwitches
 * resets the switches from the stored profile with the listeners muted. During a server call the
 * layout is hidden and the host's progress is shown until the callback arrives.
 */
package com.sellarel.jlimomapprototype.fragment.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.IProgressActivity;
import com.sellarel.jlimomapprototype.activity.profile.IProfileActivity;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.dialog.ChangePasswordDlg;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.PaymentUtils;
import com.sellarel.jlimomapprototype.utils.ProfileUtils;
import com.sellarel.jlimomapprototype.utils.StringUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.GratuityView;
import com.sellarel.jlimomapprototype.view.IGratuityView;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.util.Arrays;

public class OptionsFragment extends AbstractProfileFragment {

    /**
     * Request code passed with the Google sign-in intent, so the host activity receives the
     * result; it matches LoginFragment's value.
     */
    protected static final int RC_SIGN_IN = 8888;
    private TrButton saveChangesBtn;
    /**
     * Set through setHasChanges, and read only to avoid repeating that call after a password
     * change.
     */
    private boolean hasChanges = false;
    private TrButton changePasswordDlgBtn;
    private RelativeLayout entireLayout;
    private TrButton signOutButton;

    /**
     * Cached copy from AppState, loaded on first use and kept for the fragment's life; the save
     * button sends this object.
     */
    private Ws_Profile profile = null;

    /**
     * Returns the cache, filling it from AppState when it is null; if AppState also has none,
     * every call tries again.
     */
    private Ws_Profile getCurrentProfile() {
        if (profile == null) {
            profile = AppState.getCurrentProfile(getActivity());
        }

        return profile;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_profile_options, container, false);
        entireLayout = (RelativeLayout) rootView.findViewById(R.id.option_profile_editor_entire_layout);
        signOutButton = (TrButton) rootView.findViewById(R.id.fragment_profile_options_sing_out);
        changePasswordDlgBtn = (TrButton) rootView.findViewById(R.id.fragment_profile_options_change_password);
        saveChangesBtn = (TrButton) rootView.findViewById(R.id.fragment_profile_options_save_changes);
        // Hidden until an edit calls setHasChanges.
        saveChangesBtn.setVisibility(View.GONE);
        facebookTextView = (TrTextView) rootView.findViewById(R.id.fragment_options_facebook_text_view);
        facebookTextView.setTextSize(20f);
        facebookTextView.setTrText("Facebook");

        googleTextView = (TrTextView) rootView.findViewById(R.id.fragment_options_google_text_view);
        googleTextView.setTextSize(20f);
        googleTextView.setTrText("Google");

        googleIcon = (ImageView) rootView.findViewById(R.id.fragment_options_google_icon);
        // Both icons are loaded at exactly 50 dp, converted to pixels for the device density.
        Bitmap googleBitmap = IconUtils.loadIcon(
                getActivity(),
                "google_big_icon.png",
                (int) DisplayUtils.dp2pixel(getActivity(), 50),
                (int) DisplayUtils.dp2pixel(getActivity(), 50),
                IconUtils.ScaleMode.EXACTLY);
        googleIcon.setImageBitmap(googleBitmap);
        facebookIcon = (ImageView) rootView.findViewById(R.id.fragment_options_facebook_icon);
        Bitmap facebookBitmap = IconUtils.loadIcon(
                getActivity(),
                "facebook_big_icon.png",
                (int) DisplayUtils.dp2pixel(getActivity(), 50),
                (int) DisplayUtils.dp2pixel(getActivity(), 50),
                IconUtils.ScaleMode.EXACTLY);

        facebookIcon.setImageBitmap(facebookBitmap);

        googleSwitch = (Switch) rootView.findViewById(R.id.fragment_option_google_switch);
        googleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean newCheckedValue) {
                // Returns early while updateSocialSwitches sets the checked state from code;
                // otherwise each refresh would start sign-in or a disconnect.
                if (isDisableSwitchCallbackActions()) return;
                if (newCheckedValue) {
                    // The cast requires the host to be an IProfileActivity.
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(((IProfileActivity) getActivity()).getMGoogleApiClient());
                    getActivity().startActivityForResult(signInIntent, RC_SIGN_IN);
                } else {
                    if (getActivity() instanceof IProfileActivity)
                        ((IProfileActivity)getActivity()).disconectCustomerFromGoogle();
                }
            }
        });

        facebookSwitch = (Switch) rootView.findViewById(R.id.fragment_option_facebook_switch);
        facebookSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean newCheckedValue) {
                if(isDisableSwitchCallbackActions()) return;
                if(newCheckedValue){
                    // Asks for the same read permissions as the login screen.
                    LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email"));
                } else {
                    if (getActivity() instanceof IProfileActivity)
                    ((IProfileActivity)getActivity()).disconectCustomerFromFacebook();
                }
            }
        });

        gratuityView = (GratuityView) rootView.findViewById(R.id.fragment_options_gratuity_view);

        // Turns the init parameter string into the int choices the gratuity view offers; a null
        // result skips the setup below.
        String strWithGtyValues = AppState.getInitParameters(getActivity()).getMobileApplicationGratuityValues();
        int[] arrayWithInt = StringUtils.stringWithIntValuesListedByCommaToIntArray(strWithGtyValues);

        // Skipped when there is no profile, no parsed choices or no host, which leaves the view
        // with no values or listener.
        if (getCurrentProfile() != null && arrayWithInt != null && getActivity() != null) {
            // Editable unless the init parameters force the default. The profile stores a
            // fraction: 0.15 shows as 15. The value is rounded to the nearest whole percent.
            gratuityView.setUpUIelementsValueandCallback(!AppState.getInitParameters(getActivity()).isCustMobAppDisableChangeOfGratuityAndUseDefaultValue(),
                    arrayWithInt,
                    (int) Math.round(getCurrentProfile().getDefaultGratuityPct() * 100),
                    new IGratuityView.GratuityValueChangeListener() {
                        @Override
                        public void onGratuityValueChange(int value) {
                            // A negative value leaves the stored fraction unchanged but still
                            // marks changes. Example: 18 becomes 18 / 100.0 = 0.18 in the cached
                            // profile.
                            if (value >= 0) {
                                if (getCurrentProfile() != null) {
                                    double d = value;
                                    d = d / 100;
                                    getCurrentProfile().setDefaultGratuityPct(d);
                                }
                            }
                            setHasChanges(true);
                        }
                    });
        }

        // Hidden only when gratuity changes are disabled and the default gratuity is 0; either
        // condition alone keeps it shown.
        if (AppState.getInitParameters(getActivity()).isCustMobAppDisableChangeOfGratuityAndUseDefaultValue() &&
                AppState.getInitParameters(getActivity()).getCustMobAppDefaultGratuity() == 0) {
            gratuityView.setVisibility(View.GONE);
        }

        // By precedence this reads (non-null and empty) or null, so the button hides for a missing
        // or empty username. It reads AppState directly, not the cache.
        if(AppState.getCurrentProfile(getActivity()).getUsername() != null &&  AppState.getCurrentProfile(getActivity()).getUsername().isEmpty() ||
                AppState.getCurrentProfile(getActivity()).getUsername() == null) {
            changePasswordDlgBtn.setVisibility(View.GONE);
        }

        changePasswordDlgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ChangePasswordDlg(getActivity()).show(new ChangePasswordDlg.Callback() {
                    @Override
                    public void onOk(String password, String prevPassword) {
                        // Reads the profile again from AppState when the dialog is confirmed, and
                        // keeps its current username with the new password.
                        Ws_Profile profile = AppState.getCurrentProfile(getActivity());
                        ProfileUtils.saveUsernamePassword(getActivity(), profile,
                                profile.getUsername(), password, prevPassword, new ProfileUtils.SaveUsernamePasswordCallback() {
                                    @Override
                                    public void onSuccess(String serverMessage) {
                                            // A null server message falls back to a fixed text.
                                            if (serverMessage == null) {
                                                serverMessage = "Password changed";
                                            }
                                            new MessageDlg(getActivity()).show("Success", serverMessage);
                                            // Marks changes, so the save button appears after a
                                            // password change as well.
                                            if (!hasChanges) {
                                                setHasChanges(true);
                                            }
                                    }

                                    @Override
                                    public void onError(String serverMessage) {
                                        new MessageDlg(getActivity()).show("Error", serverMessage);
                                    }
                                });
                    }
                });

            }
        });
        signOutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                signOut();
            }
        });
        saveChangesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                blockUIForServerCall(true);
                // Sends the cached profile, including any gratuity edits, with a null third
                // argument.
                ProfileUtils.saveProfile(
                        getActivity(),
                        getCurrentProfile(),
                        null,
                        new ProfileUtils.SaveProfileCallback() {
                            @Override
                            public void onSuccess(Ws_Profile profile, String serverMessage) {
                                // The returned profile is stored only while attached; progress is
                                // released in either case.
                                if(getActivity() != null) {
                                    AppState.setCurrentProfile(getActivity(), profile);
                                    if (getActivity() != null) {
                                        ToastUtils.showNotification(getActivity(), "Changes has been saved.", Toast.LENGTH_SHORT);
                                    }
                                }
                                blockUIForServerCall(false);


                            }

                            @Override
                            public void onError(String serverMessage) {

                                new MessageDlg(getActivity()).show("Error", serverMessage);
                                blockUIForServerCall(false);
                            }
                        });
                // Hidden as soon as the request is sent, before any reply; after an error it stays
                // hidden until the next edit.
                saveChangesBtn.setVisibility(View.GONE);
            }
        });
        // Null media sets the switches from the profile without a toast.
        updateSocialSwitches(false, null);

        setTitle("Settings");

        return rootView;
    }



    /**
     * true hides the layout and shows progress; false reverses both.
     */
    private void blockUIForServerCall(boolean b) {
        if (b) {
            showProgressBar("Updating Profile");
        } else {
            hideProgressBar();
        }
    }

    @Override
    public String getFragmentTag() {
        return OptionsFragment.class.getCanonicalName();
    }

    @Override
    public void setKeyboardVisible(boolean keyboardVisible) {

    }

    @Override
    public void hideKeyboard() {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.profile, menu);
        // The profile menu is inflated, then its item for opening options is hidden.
        super.onCreateOptionsMenu(menu, inflater);

        if(menu != null) {
            MenuItem customer_options = menu.findItem(R.id.profile_menu_action_show_options);
            if(customer_options != null) {
                customer_options.setVisible(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Disables the button against repeat taps, clears the stored account, deletes local jobs for
     * this customer id, logs out of AppState, then asks the host for a full refresh. The customer
     * id is read before logout.
     */
    private void signOut() {
        signOutButton.setEnabled(false);
        DeviceUtils.setAccount(getActivity(), new PaymentUtils.AccountHolder());
        DbProvider db = new DbProvider(getActivity());
        Ws_Profile profile = AppState.getCurrentProfile(getActivity());
        db.deleteJobs(profile.getCustId());
        AppState.logoutFromProfile(getActivity(), profile);
        if (getActivity() instanceof IProfileActivity) {
            ((IProfileActivity)getActivity()).refreshActivity(true);
        }
    }

    /**
     * Shows the save button for any argument, including false, and records the flag.
     */
    public void setHasChanges(boolean hasChanges) {
        saveChangesBtn.setVisibility(View.VISIBLE);
        this.hasChanges = hasChanges;

    }

    public boolean isDisableSwitchCallbackActions() {
        return disableSwitchCallbackActions;
    }

    public void setDisableSwitchCallbackActions(boolean disableSwitchCallbackActions) {
        this.disableSwitchCallbackActions = disableSwitchCallbackActions;
    }

    /**
     * Each switch is on when the matching UID in the stored profile is non-null and non-empty. The
     * mute flag is set around both setChecked calls, so the listeners see it and return early.
     * isSocialConnected only changes the toast text.
     */
    public void updateSocialSwitches(boolean isSocialConnected, SocialMedia changedMedia) {
        setDisableSwitchCallbackActions(true);
        googleSwitch.setChecked(AppState.getCurrentProfile(getActivity()).getGoogleUID() != null && !AppState.getCurrentProfile(getActivity()).getGoogleUID().isEmpty());
        facebookSwitch.setChecked(AppState.getCurrentProfile(getActivity()).getFacebookUID() != null && !AppState.getCurrentProfile(getActivity()).getFacebookUID().isEmpty());
        setDisableSwitchCallbackActions(false);

        // No toast when changedMedia is null, as on the first build. For example, true with
        // Facebook gives "Connected to Facebook", and Error replaces the whole text with "Error".
        if (getActivity() != null && changedMedia != null) {
            String msg = "";
            if (isSocialConnected) {
                msg += "Connected to ";
            } else {
                msg += "Disconected from ";
            }
            if (changedMedia == SocialMedia.Facebook) {
                msg += "Facebook";
            }
            if (changedMedia == SocialMedia.Google) {
                msg += "Google";
            }
            if (changedMedia == SocialMedia.Error) {
                msg = "Error";
            }
            ToastUtils.showNotification(getActivity(), msg, Toast.LENGTH_SHORT);
        }
    }

    private void hideProgressBar() {
        entireLayout.setVisibility(View.VISIBLE);
        if (getActivity() instanceof IProgressActivity) {
            ((IProgressActivity)getActivity()).hideProgress();
        }
    }

    private void showProgressBar(String text) {
        entireLayout.setVisibility(View.GONE);
        if (getActivity() instanceof IProgressActivity) {
            ((IProgressActivity)getActivity()).showProgress(text, 0, null);
        }
    }

    private TrTextView facebookTextView;
    private ImageView facebookIcon;
    private TrTextView googleTextView;
    private ImageView googleIcon;
    private Switch googleSwitch;
    private Switch facebookSwitch;
    /**
     * True only while updateSocialSwitches sets the switches.
     */
    private boolean disableSwitchCallbackActions = false;
    /**
     * Error gives a plain "Error" toast whatever isSocialConnected is.
     */
    public enum SocialMedia {
        Google,
        Facebook,
        Error
    }

    /**
     * Assigned from the layout's GratuityView in onCreateView.
     */
    private IGratuityView gratuityView;

}
