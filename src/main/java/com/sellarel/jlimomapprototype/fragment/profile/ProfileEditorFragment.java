/*
 * Shows, edits and creates a customer profile in one fragment that switches between three modes:
 * read-only, edit and new profile. The main button either turns read-only into edit, or validates
 * the form and starts the save chain: saveProfileToServer, then saveProfileToServerInt, then an
 * optional username and password save, then checkActivation, which ends in the activation dialog
 * or in finalizeProfileUpdate. The fields profile and mode are shared by every step, and
 * initViewValues redraws the form from them. While the phone number is not active, onResume
 * listens for SMS, and receivedActivationCode sends the code and returns the form to read-only.
 */
package com.sellarel.jlimomapprototype.fragment.profile;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.IProgressActivity;
import com.sellarel.jlimomapprototype.activity.profile.IProfileActivity;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.dialog.ActivateProfileDlg;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.dialog.OneButtonViewBodyQuestionDlg;
import com.sellarel.jlimomapprototype.dialog.ProfileConfirmFieldsDialog;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.ProfileUtils;
import com.sellarel.jlimomapprototype.utils.SmsReceiver;
import com.sellarel.jlimomapprototype.utils.StringUtils;
import com.sellarel.jlimomapprototype.utils.ValidationUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.GratuityView;
import com.sellarel.jlimomapprototype.view.IGratuityView;
import com.sellarel.jlimomapprototype.view.PhoneNumberView;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements the SMS callback so that activation codes arriving by text message reach
 * receivedActivationCode while the receiver is registered.
 */
public class ProfileEditorFragment extends AbstractProfileFragment implements SmsReceiver.SmsReceiverCallback {
    private TrEditText firstNameET;
    private TrEditText lastNameET;
    private PhoneNumberView phoneNumberET;
    private TrEditText emailET;
    private TrEditText usernameET;
    private TrEditText passwordET;
    private TrEditText confirmPasswordET;
    private ImageView ivFirstName;
    private ImageView ivLastName;
    private ImageView ivPhoneNumber;
    private ImageView ivEmail;
    private ImageView ivUsername;
    private ImageView ivPassword;
    private ImageView ivConfirmPassword;
    private TrButton createUpdateButton;
    private TrButton cancelEditorModeButton;
    private TrButton activateProfileButton;
    private IGratuityView gratuityView;

    /**
     * Decides what initViewValues shows and what the main button does; onCreateView reads it, so
     * setInitMode must run before the view is created.
     */
    private ProfileEditorMode mode;
    /**
     * The object being edited: saveProfileToServer copies the form fields into it before sending,
     * so it can hold values the server has not accepted yet.
     */
    private Ws_Profile profile = null;
    /**
     * Saved in onCreateOptionsMenu so showOptionsMenu can toggle the item later; it stays null
     * until the menu exists.
     */
    private Menu optionsMenu;
    /**
     * Guards registration so onResume registers the receiver at most once, and onPause and
     * activation success undo it only when it was done.
     */
    private boolean isSmsReceiverCallbackSet = false;
    /**
     * The last code sent to the server, so a repeated delivery of the same code is ignored.
     */
    private String activationCode;
    private RelativeLayout entireLayout;
    /**
     * Kept so a successful SMS activation can close a dialog the user still has open.
     */
    private ActivateProfileDlg actDialog = null;

    /**
     * The same singleton is registered, unregistered and given callbacks, so all these calls act
     * on one receiver.
     */
    private SmsReceiver getSmsReceiver() {
        return SmsReceiver.getInstance();
    }


    /**
     * NewProfile gets a blank profile; the other modes keep whatever setProfile supplied.
     */
    public void setInitMode(ProfileEditorMode mode) {
        if (mode == ProfileEditorMode.NewProfile) {
            profile = new Ws_Profile();
        }

        this.mode = mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_profile_editor, container, false);

        firstNameET = (TrEditText) rootView.findViewById(R.id.fragment_profile_editor_first_name_et);
        lastNameET = (TrEditText) rootView.findViewById(R.id.fragment_profile_editor_last_name_et);
        phoneNumberET = (PhoneNumberView) rootView.findViewById(R.id.fragment_profile_editor_phonenum_pnv);
        emailET = (TrEditText) rootView.findViewById(R.id.fragment_profile_editor_email_et);
        usernameET = (TrEditText) rootView.findViewById(R.id.fragment_profile_editor_username_et);
        passwordET = (TrEditText) rootView.findViewById(R.id.fragment_profile_editor_password_et);
        confirmPasswordET = (TrEditText) rootView.findViewById(R.id.fragment_profile_editor_confirm_passwork_et);
        ivFirstName = (ImageView) rootView.findViewById(R.id.fragment_profile_editor_firstname_imageview);
        ivLastName = (ImageView) rootView.findViewById(R.id.fragment_profile_editor_lastname_imageview);
        ivPhoneNumber = (ImageView) rootView.findViewById(R.id.fragment_profile_editor_phonenum_imageview);
        ivEmail = (ImageView) rootView.findViewById(R.id.fragment_profile_editor_email_imageview);
        ivUsername = (ImageView) rootView.findViewById(R.id.fragment_profile_editor_username_imageview);
        ivPassword = (ImageView) rootView.findViewById(R.id.fragment_profile_editor_password_imageview);
        ivConfirmPassword = (ImageView) rootView.findViewById(R.id.fragment_profile_editor_confirm_password_imageview);
        createUpdateButton = (TrButton) rootView.findViewById(R.id.fragment_profile_editor_action_button);
        cancelEditorModeButton = (TrButton) rootView.findViewById(R.id.fragment_profile_editor_cancel_editor_mode_button);
        activateProfileButton = (TrButton) rootView.findViewById(R.id.fragment_profile_editor_activate_profile);
        entireLayout = (RelativeLayout) rootView.findViewById(R.id.fragment_profile_editor_whole_scroll_view);
        gratuityView = (GratuityView) rootView.findViewById(R.id.gratuity_view);


        activateProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActivationDialog(profile);
            }
        });

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the touch is not consumed and still reaches the views.
                hideKeyboard(new ArrayList<View>(Arrays.asList(v)));
                return false;
            }
        });

        createUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //if button works in ReadOnly mode then it's Edit button
                if (mode == ProfileEditorMode.ReadOnly) {
                    mode = ProfileEditorMode.Edit;
                    initViewValues();
                } else {
                    // The check reads the form fields, not the profile object, and returns null
                    // when nothing is wrong.
                    String errorMsg = isProfileValidForSaving(profile);
                    if (errorMsg != null) {
                        new MessageDlg(getActivity()).show("Error", errorMsg);
                    } else {
                        if (mode == ProfileEditorMode.NewProfile) {
                            // The terms step applies only to new profiles, and only when the init
                            // parameters ask for it.
                            if (AppState.getInitParameters(getActivity()).isShowTermsAndConditions()) {
                                showAgreementDialog();
                            } else {
                                saveNewProfile();
                            }
                        } else {
                            saveProfileToServer();
                        }
                    }
                }
            }
        });

        cancelEditorModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = ProfileEditorMode.ReadOnly;
                initViewValues();
            }
        });

        if (mode == ProfileEditorMode.NewProfile) {
            // The views are filled before the profile is replaced, and onResume runs
            // initViewValues again in NewProfile mode, so that later pass writes the default
            // gratuity into the new object.
            initViewValues();
            profile = new Ws_Profile();
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException; it is
        // caught so the callback is still removed and the flag still cleared.
        if (isSmsReceiverCallbackSet) {
            try {
                getActivity().unregisterReceiver(getSmsReceiver());
            } catch (IllegalArgumentException iaex) {
                iaex.printStackTrace();
            }
            getSmsReceiver().removeCallback(this);
            isSmsReceiverCallbackSet = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Nothing is refreshed while the activity reports its options fragment is showing.
        if (!((IProfileActivity) getActivity()).isOptionsFragmentRunning()) {
            if (profile != null && !profile.isPhoneNumberActive() && !isSmsReceiverCallbackSet) {
                // The broadcast action for incoming SMS, which is what the shared receiver listens
                // for.
                IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
                getActivity().registerReceiver(getSmsReceiver(), intentFilter);
                getSmsReceiver().addCallback(this);
                isSmsReceiverCallbackSet = true;
            }

            //entireLayout
            if (entireLayout.getVisibility() == View.GONE) {
                entireLayout.setVisibility(View.VISIBLE);
                createUpdateButton.setVisibility(View.VISIBLE);
            }

            // A new profile is only redrawn. Other modes reload from the server using the stored
            // customer id, which replaces profile and redraws the form, so text typed in edit mode
            // but not saved is overwritten.
            if (mode == ProfileEditorMode.NewProfile) {
                initViewValues();
            } else {
                updateProfileFromServer(AppState.getCurrentProfile(getActivity()).getCustId());
            }
        }
    }

    /**
     * The terms are loaded into a WebView from the configured URL. Agreeing saves the profile;
     * cancelling only shows an error, so the user can press the button again.
     */
    protected void showAgreementDialog() {
        // If the stored profile already has charge agreement set, no dialog is shown and the save
        // starts directly.
        Ws_Profile storedProfile = AppState.getCurrentProfile(getActivity());
        // A missing stored profile counts as not agreed.
        boolean isAgreed = storedProfile != null && storedProfile.isChargeAgree();
        if (!isAgreed) {
            WebView webView = new WebView(getActivity());
            webView.loadUrl(Config.getTermsFileUrl());

            OneButtonViewBodyQuestionDlg dlg = new OneButtonViewBodyQuestionDlg(getActivity());
            dlg.show("Terms and conditions", "I agree", webView, new OneButtonViewBodyQuestionDlg.Callback() {

                @Override
                public void onOk() {
                    saveNewProfile();
                }

                @Override
                public void onCancel() {
                    new MessageDlg(getActivity()).show("Error", "You must agree with service Terms and Conditions to proceed with ride");
                }
            });
        } else {
            saveNewProfile();
        }
    }

    /**
     * Every path that reaches here marks the profile as agreed, including the path where showing
     * the terms is turned off.
     */
    private void saveNewProfile() {
        if (profile != null) {
            profile.setChargeAgree(true);
            saveProfileToServer();
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The two name fields and the username share one image, and the two password fields share
        // another.
        IconUtils.setSpecificIcon(getActivity(), ivFirstName, 35, 35, "user_icon.png", R.drawable.user_icon);
        IconUtils.setSpecificIcon(getActivity(), ivLastName, 35, 35, "user_icon.png", R.drawable.user_icon);
        IconUtils.setSpecificIcon(getActivity(), ivPhoneNumber, 35, 35, "phonenumber_icon.png", R.drawable.phonenumber_icon);
        IconUtils.setSpecificIcon(getActivity(), ivEmail, 35, 35, "email_icon.png", R.drawable.email_icon);
        IconUtils.setSpecificIcon(getActivity(), ivUsername, 35, 35, "user_icon.png", R.drawable.user_icon);
        IconUtils.setSpecificIcon(getActivity(), ivPassword, 35, 35, "password_icon.png", R.drawable.password_icon);
        IconUtils.setSpecificIcon(getActivity(), ivConfirmPassword, 35, 35, "password_icon.png", R.drawable.password_icon);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The options item gets a 150 dp square icon when one can be loaded, otherwise it keeps
        // the icon from the menu resource, and it is visible only in read-only mode.
        inflater.inflate(R.menu.profile, menu);
        optionsMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.profile_menu_action_show_options);
            if (item != null) {
                Bitmap icon = IconUtils.loadIcon(getActivity(), "options_icon.png", (int) DisplayUtils.dp2pixel(getActivity(), 150), (int) DisplayUtils.dp2pixel(getActivity(), 150), IconUtils.ScaleMode.EXACTLY);
                if (icon != null) {
                    item.setIcon(new BitmapDrawable(getActivity().getResources(), icon));
                }

                item.setVisible(mode == ProfileEditorMode.ReadOnly);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is hidden before the activity shows options; initViewValues in read-only mode
        // shows it again. The log line runs even when the activity is not an IProfileActivity.
        if (item.getItemId() == R.id.profile_menu_action_show_options) {
            if (getActivity() instanceof IProfileActivity) {
                item.setVisible(false);
                ((IProfileActivity) getActivity()).showOptions();
            }
            Logger.print(getFragmentTag(), "options menu was selected");
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * The progress overlay hides the form while the request runs. On success the phone number
     * keeps only digits and '+', so "(555) 123-4567" becomes "5551234567", and the profile is
     * stored app-wide and locally before the redraw. On error the old profile stays.
     */
    private void updateProfileFromServer(int custId) {
        showProgressBar("Loading Profile");

        ProfileUtils.getProfileInfo(getActivity(), custId, new ProfileUtils.CheckProfileInfoCallback() {
            @Override
            public void onSuccess(final Ws_Profile p) {
                //fix phone num
                if (p.getPhoneNumber() != null) {
                    p.setPhoneNumber(p.getPhoneNumber().replaceAll("[^0-9+]", ""));
                }

                AppState.setCurrentProfile(getActivity(), p);
                setProfile(p);
                hideProgressBar();
                initViewValues();
            }

            @Override
            public void onError(String msg) {
                hideProgressBar();
                new MessageDlg(getActivity()).show("Error", msg);
            }
        });
    }

    /**
     * Only replaces the reference; the form is not redrawn until initViewValues runs, for example
     * from onResume.
     */
    public void setProfile(Ws_Profile prof) {
        profile = prof;
    }

    /**
     * Does nothing while profile is null. It first hides cancel, activate and gratuity, and each
     * mode then turns back on what it needs.
     */
    private void initViewValues() {

        if (profile != null) {
            //cancel button
            cancelEditorModeButton.setVisibility(View.GONE);
            //Activate profile button
            activateProfileButton.setText("Enter activation code");
            activateProfileButton.setVisibility(View.GONE);

            //gratuity view
            gratuityView.setVisibility(View.GONE);

            // When this parse gives null, the gratuity view is not set up.
            int[] arrayWithIntValues = StringUtils.stringWithIntValuesListedByCommaToIntArray(AppState.getInitParameters(getActivity()).getMobileApplicationGratuityValues());

            if (profile != null && arrayWithIntValues != null && getActivity() != null) {
                // The gratuity view is disabled when the parameters force the default value.
                boolean isEnabled = !AppState.getInitParameters(getActivity()).isCustMobAppDisableChangeOfGratuityAndUseDefaultValue();

                // The value is in whole percent. An existing profile stores a fraction, so 0.175
                // becomes 17.5 and Math.round gives 18.
                int defaultValue;
                if (mode == ProfileEditorMode.NewProfile) {
                    defaultValue = AppState.getInitParameters(getActivity()).getCustMobAppDefaultGratuity();
                } else {
                    defaultValue = ((int) Math.round((profile.getDefaultGratuityPct()) * 100));
                }

                gratuityView.setUpUIelementsValueandCallback(isEnabled, arrayWithIntValues, defaultValue, new IGratuityView.GratuityValueChangeListener() {
                    @Override
                    public void onGratuityValueChange(int value) {
                        // Converts the chosen percent back to a fraction, so 20 becomes 0.2;
                        // negative values are ignored.
                        if (value >= 0 && profile != null) {
                            profile.setDefaultGratuityPct(((double) value / (double) 100));
                        }
                    }
                });
            }

            //done with gratuity view

            if (mode == ProfileEditorMode.NewProfile) {
                // A new profile is prefilled with the device's number, and a blank result is
                // passed on as null. The other fields are left as they are.
                String phoneNum = DeviceUtils.getDevicePhoneNumber(getActivity());
                if (phoneNum == null || phoneNum.trim().isEmpty()) {
                    phoneNum = null;
                }

                phoneNumberET.setPhoneNumber(phoneNum);
                createUpdateButton.setTrText("Create profile");
                setTitle("New profile");
                // Float division, so a configured 15 becomes 0.15.
                profile.setDefaultGratuityPct(AppState.getInitParameters(getActivity()).getCustMobAppDefaultGratuity() / 100f);

                // Gratuity is hidden only when it cannot be changed and the forced default is 0,
                // leaving nothing to show or pick.
                if (AppState.getInitParameters(getActivity()).isCustMobAppDisableChangeOfGratuityAndUseDefaultValue() && AppState.getInitParameters(getActivity()).getCustMobAppDefaultGratuity() == 0) {
                    gratuityView.setVisibility(View.GONE);
                } else {
                    gratuityView.setVisibility(View.VISIBLE);
                }

            } else {
                firstNameET.setText(profile.getNameFirst());
                lastNameET.setText(profile.getNameLast());
                phoneNumberET.setPhoneNumber(profile.getPhoneNumber());
                emailET.setText(profile.getEmail());
                usernameET.setText(profile.getUsername());
                // Password fields are cleared on every redraw, so stored passwords never appear.
                passwordET.setText("");
                confirmPasswordET.setText("");

                // Shown for both read-only and edit; the edit branch hides it again.
                showOptionsMenu(true);

                if (mode == ProfileEditorMode.ReadOnly) {
                    firstNameET.setEnabled(false);
                    lastNameET.setEnabled(false);
                    phoneNumberET.setEnabled(false);
                    emailET.setEnabled(false);
                    usernameET.setEnabled(false);

                    // In read-only mode the username row appears only when the profile has a
                    // username.
                    usernameET.setVisibility(usernameET.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
                    ivUsername.setVisibility(usernameET.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
                    passwordET.setVisibility(View.GONE);
                    ivPassword.setVisibility(View.GONE);
                    confirmPasswordET.setVisibility(View.GONE);
                    ivConfirmPassword.setVisibility(View.GONE);

                    //buttons
                    createUpdateButton.setTrText("Edit profile");

                    setTitle("Profile details");

                    // Activation is offered only for an inactive profile when phone number login
                    // is enabled.
                    if (!profile.isActive() && AppState.getInitParameters(getActivity()).isEnablePhoneNumLogin()) {
                        activateProfileButton.setVisibility(View.VISIBLE);
                    }

                } else {//edit
                    usernameET.setVisibility(View.VISIBLE);
                    ivUsername.setVisibility(View.VISIBLE);

                    showOptionsMenu(false);
                    setTitle("Edit profile");

                    firstNameET.setEnabled(true);
                    lastNameET.setEnabled(true);
                    phoneNumberET.setEnabled(true);
                    emailET.setEnabled(true);

                    createUpdateButton.setTrText("Save changes");
                    cancelEditorModeButton.setTrText("Cancel");


                    cancelEditorModeButton.setVisibility(View.VISIBLE);

                    // An existing username cannot be changed and hides the password rows. Without
                    // one, the user can pick a username and password here, and
                    // isProfileValidForSaving then checks them.
                    if (profile.getUsername() != null && !profile.getUsername().isEmpty()) {
                        usernameET.setEnabled(false);
                        passwordET.setVisibility(View.GONE);
                        ivPassword.setVisibility(View.GONE);
                        confirmPasswordET.setVisibility(View.GONE);
                        ivConfirmPassword.setVisibility(View.GONE);
                    } else {
                        usernameET.setEnabled(true);
                        passwordET.setVisibility(View.VISIBLE);
                        confirmPasswordET.setVisibility(View.VISIBLE);
                        ivPassword.setVisibility(View.VISIBLE);
                        ivConfirmPassword.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }


    private void saveProfileToServer() {
        if (profile != null) {
            // Two old phone values are kept: a normalized one to detect a change, and the raw one
            // to restore on cancel.
            String oldProfilePhoneNumber = profile.getPhoneNumber() != null ? profile.getPhoneNumber().replaceAll("[^0-9+]", "") : null;
            final String oldNameFirst = profile.getNameFirst();
            final String oldNameLast = profile.getNameLast();
            final String oldEmail = profile.getEmail();
            final String oldPhoneNumber = profile.getPhoneNumber();

            if (mode == ProfileEditorMode.NewProfile) {
                // A new profile is sent with customer id -1.
                profile.setCustId(-1);
            }

            profile.setNameFirst(firstNameET.getText().toString());
            profile.setNameLast(lastNameET.getText().toString());
            profile.setEmail(emailET.getText().toString().trim());

            // US numbers use getPhoneNum; any other number uses the international form.
            profile.setPhoneNumber(phoneNumberET.isUSPhoneNumber() ? phoneNumberET.getPhoneNum() : phoneNumberET.getInternationalPhoneNum());


            final String capturedOldPhoneNumber = oldProfilePhoneNumber;
            // On cancel nothing is sent, and the profile in memory gets its previous values back.
            if (AppState.getInitParameters(getContext()).isMirageApp()) {
                new ProfileConfirmFieldsDialog(getContext()).show(profile.getNameFirst(), profile.getNameLast(), profile.getPhoneNumber(), profile.getEmail(), new ProfileConfirmFieldsDialog.Callback() {
                    @Override
                    public void onOk() {
                        showProgressBar("Updating Profile");
                        // The change flag is true only when the old and new numbers are both
                        // non-null and differ, so "+15550100" against "+15550199" is true, while
                        // an old null is always false.
                        saveProfileToServerInt(profile, capturedOldPhoneNumber != null && profile != null && profile.getPhoneNumber() != null && !capturedOldPhoneNumber.equals(profile.getPhoneNumber()));
                    }

                    @Override
                    public void onCancel() {
                        profile.setNameFirst(oldNameFirst);
                        profile.setNameLast(oldNameLast);
                        profile.setEmail(oldEmail);
                        profile.setPhoneNumber(oldPhoneNumber);
                    }
                });
            } else {
                showProgressBar("Updating Profile");
                saveProfileToServerInt(profile, capturedOldPhoneNumber != null && profile != null && profile.getPhoneNumber() != null && !capturedOldPhoneNumber.equals(profile.getPhoneNumber()));
            }
        }

    }

    /**
     * Stores the profile the server returns, then either goes straight to checkActivation or first
     * saves username and password.
     */
    private void saveProfileToServerInt(final Ws_Profile profile, final boolean phoneNumWasChanged) {

        ProfileUtils.saveProfile(getActivity(), profile, null, new ProfileUtils.SaveProfileCallback() {
            @Override
            public void onSuccess(final Ws_Profile p, String serverMessage) {
                // Read when the server answers, so they hold whatever is in the fields at that
                // moment.
                final String username = usernameET.getText().toString();
                final String password = passwordET.getText().toString();
                AppState.setCurrentProfile(getActivity(), p);

                // Credentials are skipped for a profile that is not new when the returned profile
                // has a non-empty username or the username field is empty. A new profile, or an
                // existing one without a username whose field has text, takes the credentials
                // branch.
                if (mode != ProfileEditorMode.NewProfile && (p.getUsername() != null && (p.getUsername() == null || !p.getUsername().isEmpty()) || usernameET.getText().toString().isEmpty())) {
                    checkActivation(p, phoneNumWasChanged);
                } else {
                    // The progress overlay is removed before the credentials request, which runs
                    // without one.
                    hideProgressBar();
                    AppState.setCurrentProfile(getActivity(), p);

                    ProfileUtils.SaveUsernamePasswordCallback callback = new ProfileUtils.SaveUsernamePasswordCallback() {
                        @Override
                        public void onSuccess(String serverMessage) {
                            // The typed username is copied into the stored profile before the
                            // activation check. The activity is then updated without waiting for
                            // the activation result.
                            Ws_Profile prof = AppState.getCurrentProfile(getActivity());
                            prof.setUsername(username);
                            AppState.setCurrentProfile(getActivity(), prof);

                            checkActivation(prof, phoneNumWasChanged);

                            if (AppState.getInitParameters(getContext()).isGlobalApp()) {
                                ((IProfileActivity) getActivity()).setAffiliatesForNewProfile();
                            } else {
                                ((IProfileActivity) getActivity()).refreshActivity(true);
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            // Only a toast: the profile itself is already saved, and activation is
                            // not checked on this path.
                            if (getActivity() != null) {
                                ToastUtils.showError(getActivity(), "Couldn't save user name and password ", Toast.LENGTH_SHORT);
                            }
                        }
                    };

                    ProfileUtils.saveUsernamePassword(getActivity(), AppState.getCurrentProfile(getActivity()), username, password, null, callback);
                }
            }

            @Override
            public void onError(String msg) {
                // The profile object keeps the form values even though the server rejected them.
                hideProgressBar();
                new MessageDlg(getActivity()).show("Error", "Can not save profile on server. " + msg);
            }
        });
    }


    /**
     * New profiles and changed phone numbers are marked inactive and sent for activation. Inactive
     * leads to the activation dialog, while active or a failed request leads to finalizing. Every
     * path hides the progress overlay.
     */
    private void checkActivation(final Ws_Profile p, final boolean phoneNumberWasChanged) {
        if (mode == ProfileEditorMode.NewProfile || phoneNumberWasChanged) {
            p.setPhoneNumberActive(false);
            ProfileUtils.reqProfileActivation(getActivity(), p, new ProfileUtils.ReqProfileActivationCallback() {
                @Override
                public void onSuccess(boolean isActive, boolean activationCodeSent) {
                    if (!isActive) {
                        hideProgressBar();
                        showActivationDialog(p);
                    } else {
                        hideProgressBar();
                        finalizeProfileUpdate(p);
                    }
                }

                @Override
                public void onError(String msg) {
                    if (getActivity() != null) {
                        ToastUtils.showError(getActivity(), "Couldn't check profile for activation", Toast.LENGTH_SHORT);
                    }
                    hideProgressBar();
                    finalizeProfileUpdate(p);
                }
            });
        } else {
            hideProgressBar();
            finalizeProfileUpdate(p);
        }
    }

    /**
     * Hands the saved profile to the hosting activity through getProfileActivity; the toast is
     * skipped once detached.
     */
    private void finalizeProfileUpdate(Ws_Profile profile) {
        if (getActivity() != null) {
            ToastUtils.showNotification(getActivity(), "Finalize profile update started", Toast.LENGTH_SHORT);
        }
        getProfileActivity().setProfile(profile);
    }

    @Override
    public String getFragmentTag() {
        // Also used as the tag in this fragment's log output.
        return ProfileEditorFragment.class.getCanonicalName();
    }

    @Override
    public void setKeyboardVisible(boolean b) {

    }

    @Override
    public void hideKeyboard() {
        // Covers all seven input views, including the phone view.
        hideKeyboard(new ArrayList<View>(Arrays.asList(firstNameET, lastNameET, phoneNumberET, emailET, usernameET, passwordET, confirmPasswordET)));
    }

    /**
     * Does nothing once detached. OK marks the phone active, stores the profile and finalizes.
     * Cancel leaves things as they are; read-only mode shows the activate button again while the
     * profile is inactive.
     */
    private void showActivationDialog(final Ws_Profile p) {

        final Context context = getActivity();

        if (context != null) {
            actDialog = new ActivateProfileDlg(context);
            actDialog.show(p, new ActivateProfileDlg.Callback() {
                @Override
                public void onOk(final Ws_Profile p) {
                    p.setPhoneNumberActive(true);
                    AppState.setCurrentProfile(context, p);
                    finalizeProfileUpdate(p);
                }

                @Override
                public void onError(String msg) {
                    new MessageDlg(context).show("Error", msg);
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    private void hideProgressBar() {
        // Always restores the form, even when the activity has no progress support.
        entireLayout.setVisibility(View.VISIBLE);
        if (getActivity() instanceof IProgressActivity) {
            ((IProgressActivity) getActivity()).hideProgress();
        }
    }

    private void showProgressBar(String title) {
        // Must be paired with hideProgressBar, or the form stays hidden until onResume restores
        // it.
        entireLayout.setVisibility(View.GONE);
        if (getActivity() instanceof IProgressActivity) {
            ((IProgressActivity) getActivity()).showProgress(title, 0, null);
        }
    }

    private void showOptionsMenu(boolean b) {
        // A no-op until onCreateOptionsMenu has stored the menu.
        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.profile_menu_action_show_options);
            if (item != null) {
                item.setVisible(b);
            }
        }
    }

    /**
     * Returns the first error found, or null. Email must be present and valid. Password rules
     * apply only when the password row is visible and a username was typed: "abcd" fails the
     * 5-character minimum, while "abcde" moves on to the match check.
     */
    private String isProfileValidForSaving(Ws_Profile newProfile) {
        String errorMessage = null;

        if (emailET.getText().toString().isEmpty()) {
            errorMessage = "Email can not be empty.";
        } else if (!ValidationUtils.isEmailValid(emailET.getText().toString())) {
            errorMessage = "Email is invalid.";
        } else {
            if (passwordET.getVisibility() == View.VISIBLE && !usernameET.getText().toString().isEmpty()) {

                if (passwordET.getText().toString().length() < 5) {
                    errorMessage = "Password can not be empty or less then 5 symbols.";
                } else if (!passwordET.getText().toString().equals(confirmPasswordET.getText().toString())) {
                    errorMessage = "Password and confirm password do not match.";
                } else if (usernameET.getText().toString().isEmpty()) {
                    errorMessage = "Username can not be empty.";
                }
            }
        }

        return errorMessage;
    }

    /**
     * NewProfile creates a profile, Edit changes an existing one, and ReadOnly shows it with an
     * Edit button.
     */
    public enum ProfileEditorMode {
        NewProfile, Edit, ReadOnly;
    }

    @Override
    public void receivedActivationCode(final String code) {

        // the same code is sent to the server only once
        if (activationCode == null || !activationCode.equals(code)) {
            //call server and put activation code
            Ws_Profile curProfile = AppState.getCurrentProfile(getActivity());
            // Normalizes the stored profile's phone in place before sending, keeping only digits
            // and '+'.
            curProfile.setPhoneNumber(curProfile.getPhoneNumber().replaceAll("[^0-9+]", ""));
            ProfileUtils.activateProfile(getActivity(), curProfile, code, new ProfileUtils.ActivateProfileCallback() {
                @Override
                public void onSuccess() {
                    if (getActivity() != null) {
                        ToastUtils.showNotification(getActivity(), "Profile has been activated", Toast.LENGTH_SHORT);
                    }

                    // Once detached, nothing more happens after the activation.
                    if (getActivity() == null) {
                        return;
                    }
                    // Listening stops here because the phone is now active.
                    if (isSmsReceiverCallbackSet) {
                        getActivity().unregisterReceiver(getSmsReceiver());
                    }
                    getSmsReceiver().removeCallback(ProfileEditorFragment.this);
                    isSmsReceiverCallbackSet = false;

                    // Switches to read-only and reloads from the server, which also redraws the
                    // form.
                    resetFragmentMode(ProfileEditorMode.ReadOnly, true);
                    //dismiss dialog if exists
                    if (actDialog != null) {
                        actDialog.dismissActivationDialog();
                    }

                    getProfileActivity().setProfile(curProfile);
                }

                @Override
                public void onError(String msg) {
                    new MessageDlg(getActivity()).show("Error", msg);
                }
            });

            // Recorded when the request starts, whatever its result, so the same code is not sent
            // a second time.
            activationCode = code;
        }
    }

    /**
     * Sets the mode first because both paths end in initViewValues, which reads it; the server
     * path redraws only after the fetch succeeds.
     */
    private void resetFragmentMode(ProfileEditorMode mode, boolean requestProfileFromServer) {
        this.mode = mode;

        if (requestProfileFromServer) {
            updateProfileFromServer(AppState.getCurrentProfile(getActivity()).getCustId());
        } else {
            initViewValues();
        }
    }
}
