/*
 * Runs a dialog with two modes, chosen by a radio group: one shows the new-profile panel and the
 * other the username/password panel, and the choice also relabels the OK button. OK validates the
 * inputs of the checked mode and starts an asynchronous ProfileUtils call. While that call is
 * pending, showProgress hides the inputs and disables OK. On success the Callback receives the
 * resulting profile and the dialog closes; on failure it stays open. showProgress posts its view
 * changes through a Handler created with this object, and show must be called before OK because it
 * sets the callback.
 */
package com.sellarel.jlimomapprototype.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.ProfileUtils;
import com.sellarel.jlimomapprototype.utils.ValidationUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.PhoneNumberView;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.ws.obj.profile.Ws_Profile;

/**
 * Shows user two options - enter new user details to create new profile or give username and password
 * to sign in. Before creating profile, check for email (if email required for business)
 */
@Deprecated
public class CreateProfileDlg {

    private final Context context;
    /**
     * Built once in init and reused across shows; the save and sign-in callbacks dismiss it on
     * success.
     */
    private Dialog dialog;
    private TrButton okButton;
    private ProgressBar progressBar;
    private TrRobotoTextView title;
    private TrEditText firstName, lastName;
    private PhoneNumberView phoneNumber;
    private TrEditText email;
    private CheckBox chargeAgreementCb;
    private TrTextView readChargeAgreementTV;
    /**
     * Its checked id selects the mode in the OK handler and the busy title in showProgress, and it
     * decides which panel setPanelVisibility shows.
     */
    private RadioGroup radioGroup;
    private LinearLayout layoutUsernamePassword;
    private LinearLayout layoutNewProfile;
    private TrEditText usernameET;
    private TrEditText passwordET;

    // all the image views to set icons
    private ImageView firstNameIV;
    private ImageView lastNameIV;
    private ImageView phoneNumberIV;
    private ImageView usernameIV;
    private ImageView passwordIV;
    private ImageView emailIV ;

    /**
     * Set by show, where a null argument becomes SimpleCallback. The success paths and the
     * save-error path call it without a check.
     */
    private Callback callback;

    /**
     * Created on the thread that constructs the dialog, so every posted showProgress update runs
     * on that thread's looper, even when a ProfileUtils callback triggers it.
     */
    private Handler handler = new Handler();

    protected Context getContext() {
        return context;
    }

    public CreateProfileDlg(Context context) {
        this.context = context;
        init();
    }

    @SuppressLint("InflateParams")
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.dialog_create_profile, null);
        okButton = (TrButton)rootView.findViewById(R.id.cp_dlg_ok_btn);
        firstName = (TrEditText)rootView.findViewById(R.id.cp_first_name_et);
        lastName = (TrEditText)rootView.findViewById(R.id.cp_last_name_et);
        phoneNumber = (PhoneNumberView)rootView.findViewById(R.id.cp_phone_num_et);
        email = (TrEditText) rootView.findViewById(R.id.cp_email_et);
        progressBar = (ProgressBar) rootView.findViewById(R.id.cp_dlg_progressbar);
        title = (TrRobotoTextView) rootView.findViewById(R.id.cp_dlg_title);
        chargeAgreementCb = (CheckBox) rootView.findViewById(R.id.cp_phone_num_cb);
        readChargeAgreementTV = (TrTextView) rootView.findViewById(R.id.cp_dlg_charges_agreement_tv);
        // LinkMovementMethod makes the anchor built below respond to taps.
        readChargeAgreementTV.setMovementMethod(LinkMovementMethod.getInstance());

        usernameET = (TrEditText) rootView.findViewById(R.id.cp_dlg_username_et);
        passwordET = (TrEditText)rootView.findViewById(R.id.cp_dlg_password_et);

        radioGroup = (RadioGroup) rootView.findViewById(R.id.cp_radio_group);
        layoutUsernamePassword = (LinearLayout) rootView.findViewById(R.id.cp_dlg_body_username);
        layoutNewProfile = (LinearLayout) rootView.findViewById(R.id.cp_dlg_body);

        firstNameIV = (ImageView)rootView.findViewById(R.id.cp_firstname_imageview);
        lastNameIV = (ImageView)rootView.findViewById(R.id.cp_last_name_imageview);
        phoneNumberIV = (ImageView)rootView.findViewById(R.id.cp_phone_num_imageview);
        usernameIV = (ImageView)rootView.findViewById(R.id.cp_username_imageview);
        passwordIV = (ImageView)rootView.findViewById(R.id.cp_password_imageview);
        emailIV = (ImageView)rootView.findViewById(R.id.cp_email_imageview);


        // The label is translated first, then wrapped in the link, so it keeps its link span.
        readChargeAgreementTV.setTrText("Read charges agreement");
        readChargeAgreementTV.setText(Html.fromHtml("<a href=\"" + Config.getTermsFileUrl() + "\">" + readChargeAgreementTV.getText() + "</a>"));

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every radio change immediately swaps the visible panel and the OK label.
                setPanelVisibility(checkedId);
            }
        });

        // Puts the dialog in its idle state. Because showProgress posts, this takes effect after
        // init returns, once the handler's looper runs it.
        showProgress(false);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read on every click, so the email rule follows the current init parameters
                // instead of a value cached at construction.
                final boolean emailRequired = AppState.getInitParameters(getContext()).isEmailReq();

                // Create new profile
                if (radioGroup.getCheckedRadioButtonId() == R.id.cp_radio_create_profile) {
                    // Only the emptiness check trims the names; the profile below stores them
                    // exactly as typed.
                    if (firstName.getText().toString().trim().isEmpty() || lastName.getText().toString().trim().isEmpty()) {
                        if (getContext() != null) {
                            ToastUtils.showNotification(getContext(), "Enter first and last name", Toast.LENGTH_SHORT);
                        }
                        return;
                    }

                    // If phone number is not added
                    if ((phoneNumber.getPhoneNum() == null) || (phoneNumber.getPhoneNum().isEmpty())) {
                        if (getContext() != null) {
                            ToastUtils.showNotification(getContext(), "Enter phone number", Toast.LENGTH_SHORT);
                        }
                        return;
                    }

                    // if email is required and is not correct (is empty OR is not valid) OR
                    // email is not empty and is not valid
                    if ((emailRequired && (email.getText().toString().trim().isEmpty() || !ValidationUtils.isEmailValid(email.getText().toString().trim()))) ||
                            (!email.getText().toString().trim().isEmpty() && !ValidationUtils.isEmailValid(email.getText().toString().trim()))) {
                        if (getContext() != null) {
                            ToastUtils.showError(getContext(), "Email required or invalid", Toast.LENGTH_SHORT);
                        }
                        return;
                    }
                    // Disables OK and hides the inputs while saveProfile is pending, so a second
                    // submit cannot start. Both outcomes re-enable them.
                    showProgress(true);
                    Ws_Profile profile = new Ws_Profile(0);
                    // sets the value depending on phone is US or not
                    profile.setPhoneNumber(phoneNumber.isUSPhoneNumber() ? phoneNumber.getPhoneNum() : phoneNumber.getInternationalPhoneNum());
                    profile.setNameFirst(firstName.getText().toString());
                    profile.setNameLast(lastName.getText().toString());
                    // The agreement flag is copied as it is; submission does not require it to be
                    // checked.
                    profile.setChargeAgree(chargeAgreementCb.isChecked());
                    // Email is set only when non-empty, so an empty field leaves the profile's
                    // email unset by this code.
                    if(!email.getText().toString().trim().isEmpty()) {
                        profile.setEmail(email.getText().toString().trim());
                    }
                    ProfileUtils.saveProfile(getContext(), profile, null, new ProfileUtils.SaveProfileCallback() {
                        @Override
                        public void onSuccess(Ws_Profile res, String serverMsg) {
                            // On success, the idle state is restored before the callback and
                            // dismissal, so a reused dialog reopens with its inputs visible.
                            showProgress(false);
                            callback.onOk(res);
                            dialog.dismiss();
                        }

                        @Override
                        public void onError(String msg) {
                            // On failure, the inputs come back so the user can retry, and the
                            // message goes to the callback. The dialog itself stays open unless
                            // the callback closes it, as SimpleCallback does.
                            showProgress(false);
                            callback.onError(msg);
                        }
                    });
                } else if (radioGroup.getCheckedRadioButtonId() == R.id.cp_radio_sign_in) {
                    // Username and password are trimmed only for this check; they are sent
                    // untrimmed below.
                    if (usernameET.getText().toString().trim().isEmpty() || passwordET.getText().toString().trim().isEmpty()) {
                        if (getContext() != null) {
                            ToastUtils.showError(getContext(), "Enter valid data", Toast.LENGTH_SHORT);
                        }
                        return;
                    }
                    showProgress(true);
                    // The device id is sent together with the credentials on every sign-in
                    // attempt.
                    final String deviceId = DeviceUtils.getDeviceId(getContext());
                    ProfileUtils.ProfileSignIn(getContext(), deviceId, usernameET.getText().toString(), passwordET.getText().toString(), new ProfileUtils.ProfileSignInCallback() {
                        @Override
                        public void onSuccess(Ws_Profile res) {
                            showProgress(false);
                            callback.onOk(res);
                            dialog.dismiss();
                        }

                        @Override
                        public void onError(String msg) {
                            // A sign-in failure shows a fixed toast; msg is not displayed and
                            // callback.onError is not called, so the caller is not told about it.
                            // The dialog stays open.
                            if (getContext() != null) {
                                ToastUtils.showError(getContext(), "Couldn't sign in", Toast.LENGTH_SHORT);
                            }
                            showProgress(false);
                        }
                    });
                }
            }
        });

        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Each show resets only the names and the phone. Email, username, password and the
                // selected mode keep their earlier values.
                firstName.setText("");
                lastName.setText("");
                String phoneNum = DeviceUtils.getDevicePhoneNumber(getContext());
                // Prefills the device's own number when one is available; an empty string is
                // passed on as null.
                phoneNumber.setPhoneNumber((phoneNum == null) || phoneNum.isEmpty() ? null : phoneNum);
                setAllCompanyIcons();
            }
        });

    }


    /**
     * Loads all six field icons on each show. Each call pairs an asset file name with the view
     * that shows it.
     */
    private void setAllCompanyIcons() {
        setSpecificIcon(firstNameIV, "user_icon.png");
        setSpecificIcon(lastNameIV, "user_icon.png");
        setSpecificIcon(phoneNumberIV, "phonenumber_icon.png");
        setSpecificIcon(usernameIV, "user_icon.png");
        setSpecificIcon(passwordIV, "password_icon.png");
        setSpecificIcon(emailIV, "email_icon.png");
    }


    public void show(Callback callback) {
        if(dialog != null) {
            // A null callback is replaced with SimpleCallback, so later code can call it without a
            // check.
            this.callback = callback == null ? new SimpleCallback() : callback;
            dialog.show();
            Point ds = new Point();
            // Sizes the window to the full display width with the height wrapping its content,
            // after show() has opened it.
            DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), ds);
            dialog.getWindow().setLayout(ds.x, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * The busy state hides the radio group and both panels, disables OK and retitles the dialog
     * according to the checked mode. The idle state reverses this. The keyboard is hidden in both
     * states.
     */
    private void showProgress(final boolean show) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(show) {
                    progressBar.setVisibility(View.VISIBLE);
                    okButton.setEnabled(false);
                    radioGroup.setVisibility(View.GONE);
                    layoutUsernamePassword.setVisibility(View.GONE);
                    layoutNewProfile.setVisibility(View.GONE);
                    if(radioGroup.getCheckedRadioButtonId() == R.id.cp_radio_create_profile) {
                        title.setTrText("Creating profile");
                    } else if(radioGroup.getCheckedRadioButtonId() == R.id.cp_radio_sign_in) {
                        title.setTrText("Signing in");
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    okButton.setEnabled(true);
                    radioGroup.setVisibility(View.VISIBLE);
                    // Restores only the panel for the checked mode rather than both panels.
                    setPanelVisibility(radioGroup.getCheckedRadioButtonId());
                    title.setTrText("Enter customer info or sign in");
                }

                InputMethodManager inputManager = (InputMethodManager)
                        getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(firstName.getWindowToken(), 0);
                inputManager.hideSoftInputFromWindow(lastName.getWindowToken(), 0);
                inputManager.hideSoftInputFromWindow(phoneNumber.getWindowToken(), 0);
                inputManager.hideSoftInputFromWindow(usernameET.getWindowToken(), 0);
                inputManager.hideSoftInputFromWindow(passwordET.getWindowToken(), 0);
            }
        });
    }

    /**
     * Ids other than the two radio buttons, including -1 when nothing is checked, leave both
     * panels and the OK label unchanged. The null guard skips the work if the layouts have not
     * been found.
     */
    private void setPanelVisibility(int id) {
        if(layoutUsernamePassword != null && layoutNewProfile != null) {
            if (id == R.id.cp_radio_create_profile) {
                layoutUsernamePassword.setVisibility(View.GONE);
                layoutNewProfile.setVisibility(View.VISIBLE);
                okButton.setTrText("Create Profile");

            } else if (id == R.id.cp_radio_sign_in) {
                layoutUsernamePassword.setVisibility(View.VISIBLE);
                layoutNewProfile.setVisibility(View.GONE);
                okButton.setTrText("Sign in");
            }
        }
    }

    private void setSpecificIcon(ImageView iv, String fileName) {
        // Loads the named asset as a 35 dp square bitmap; loadIcon may return null, which selects
        // the fallback below.
        Bitmap icon = IconUtils.loadIcon(getContext(), fileName, (int) DisplayUtils.dp2pixel(getContext(), 35), (int) DisplayUtils.dp2pixel(getContext(), 35), IconUtils.ScaleMode.EXACTLY);
        // The view id picks the fallback drawable. An ImageView whose id is not listed gets no
        // image, even when the asset loaded.
        switch (iv.getId()) {
            case R.id.cp_firstname_imageview:
                if (icon != null) {
                    iv.setImageBitmap(icon);
                } else {
                    iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.user_icon));
                }
                break;
            case R.id.cp_last_name_imageview:
                if (icon != null) {
                    iv.setImageBitmap(icon);
                } else {
                    iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.user_icon));
                }
                break;
            case R.id.cp_phone_num_imageview:
                if (icon != null) {
                    iv.setImageBitmap(icon);
                } else {
                    iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.phonenumber_icon));
                }
                break;
            case R.id.cp_username_imageview:
                if (icon != null) {
                    iv.setImageBitmap(icon);
                } else {
                    iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.user_icon));
                }
                break;
            case R.id.cp_password_imageview:
                if (icon != null) {
                    iv.setImageBitmap(icon);
                } else {
                    iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.password_icon));
                }
                break;
            case R.id.cp_email_imageview:
                if (icon != null) {
                    iv.setImageBitmap(icon);
                } else {
                    iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.email_icon));
                }
                break;
        }
    }

    /**
     * onOk fires after a successful create or sign-in, before the dialog is dismissed. onError
     * fires only when saving a new profile fails.
     */
    public interface Callback {
        void onOk(Ws_Profile profile);
        void onError(String msg);
    }

    /**
     * Dismisses the dialog in both cases, so with this fallback an error on profile creation also
     * closes the dialog.
     */
    public class SimpleCallback implements Callback {
        @Override
        public void onOk(Ws_Profile profile) {
            if(dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        public void onError(String msg) {
            if(dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
