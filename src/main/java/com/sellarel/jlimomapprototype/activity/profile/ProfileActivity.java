/*
 * Drives one profile screen through a set of modes (sign-in, account sign-in, phone-code sign-in,
 * create, view, edit, unsaved) by rebuilding visibility, enabled state and action buttons in
 * setMode, with the mode history kept in prevModeList so back steps return to earlier modes. User
 * actions validate fields, call ProfileUtils, PaymentUtils or CompanyAccountUtils asynchronously,
 * and in their callbacks store the returned profile through AppState.setCurrentProfile before
 * switching mode or finishing. Facebook and Google logins return through onActivityResult; each
 * then links to the stored profile when doesCurrentProfileExist is true, or signs in and offers a
 * verify dialog when no profile is linked. After a successful sign-in the server's payment list is
 * written into the local DbProvider. The SMS receiver is registered while an activation dialog is
 * up, and is unregistered in onPause or once a code activates the profile.
 */
package com.sellarel.jlimomapprototype.activity.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.AbstractProgressActivity;
import com.sellarel.jlimomapprototype.activity.WebViewActivity;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.dialog.ActivateProfileDlg;
import com.sellarel.jlimomapprototype.dialog.ChangePasswordDlg;
import com.sellarel.jlimomapprototype.dialog.CreateUsernamePasswordDlg;
import com.sellarel.jlimomapprototype.dialog.ForgotPasswordDlg;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.dialog.QuestionDlg;
import com.sellarel.jlimomapprototype.dialog.QuestionYesNoDlg;
import com.sellarel.jlimomapprototype.dialog.VerifyFacebookDlg;
import com.sellarel.jlimomapprototype.dialog.VerifyGoogleDlg;
import com.sellarel.jlimomapprototype.font.RobotoTypefaceManager;
import com.sellarel.jlimomapprototype.utils.ActivityUtils;
import com.sellarel.jlimomapprototype.utils.CompanyAccountUtils;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.KeyboardUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.PaymentUtils;
import com.sellarel.jlimomapprototype.utils.ProfileUtils;
import com.sellarel.jlimomapprototype.utils.SmsReceiver;
import com.sellarel.jlimomapprototype.utils.ValidationUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.PhoneNumberView;
import com.sellarel.jlimomapprototype.view.ToolbarLayout;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.ws.obj.Ws_Base;
import com.sellarel.ws.obj.param.Ws_ForgotPasswordParam;
import com.sellarel.ws.obj.payment.Ws_Payment;
import com.sellarel.ws.obj.payment.Ws_Payments;
import com.sellarel.ws.obj.payment.account.Ws_AcctReq;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;
import com.sellarel.ws.obj.profile.Ws_Profile;
import com.sellarel.ws.obj.profile.Ws_ProfileSignInFBResult;
import com.sellarel.ws.obj.profile.Ws_ProfileSignInGoogleResult;

import java.util.Arrays;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RadioGroup.OnCheckedChangeListener so that the gratuity radio group, registered in
 * onCreate, reports to onCheckedChanged below.
 */
public class ProfileActivity extends AbstractProgressActivity implements RadioGroup.OnCheckedChangeListener {
    public static final String TAG = ProfileActivity.class.getCanonicalName();

    /**
     * Screen states for setMode; each constant carries the toolbar title that setMode shows, and
     * several constants share the same title text.
     */
    enum ActivityMode {
        NO_PROFILE_ON_DEVICE("Profile"),
        UNSAVED_PROFILE("Profile Info"),
        EDIT_PROFILE("Edit Profile"),
        PROFILE_FOUND("Profile Info"),
        SIGN_IN("Sign In"),
        SIGN_IN_ACCOUNT("Sign in with account"),
        CREATE_NEW("Create Profile"),
        SIGN_IN_PHONE_NUM("Sign in with phone num"),
        REQ_PHONE_NUM_ACTIVATION_CODE("Enter phone number");
        ;

        /**
         * Set once per constant and read by setMode through getTitle for
         * toolbarLayout.setActionBarTitle.
         */
        private final String title;
        ActivityMode(String title){
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * The four progress views below come from the inflated progress_layout and are handed to
     * AbstractProgressActivity through the getter overrides at the end of the class.
     */
    private TrTextView progressCountdownTV;
    private RelativeLayout rootLayout;
    private RelativeLayout progressLayout;
    private TrTextView progressLayoutTV;

    //input fields
    private TrEditText firstNameET;
    private TrEditText lastNameET;
    /**
     * Read in two forms, getPhoneNum when isUSPhoneNumber is true and getInternationalPhoneNum
     * otherwise, wherever a profile phone number is built.
     */
    private PhoneNumberView phoneNumberET;
    private TrEditText emailET;
    private TrEditText usernameET;
    private TrEditText passwordET;
    private TrEditText confirmPasswordET;

    //other
    private TrRobotoTextView profileNotFoundTV;
    private TrRobotoTextView gratuityPercentTV;
    private TrRobotoTextView forgotPasswordTV;
    private TrRobotoTextView signOnTV;
    private TrRobotoTextView signInPhoneNumReqTV;
    /**
     * Account id for SIGN_IN_ACCOUNT; it is paired with passwordET in loginAcctActionListener.
     */
    private TrEditText accountET;
    /**
     * Phone entry for code sign-in; setMode pre-fills it from the device number only while it is
     * empty, so a number the user typed survives mode changes.
     */
    private PhoneNumberView signInPhoneNumET;
    private TrEditText signInActivationCodeET;
    private RadioGroup gratuityRadioGroup;
    private RadioButton radio1;
    private RadioButton radio2;
    private RadioButton radio3;
    private RadioButton radioOther;
    private CheckBox chargeAgreementCb;
    private TrTextView readChargeAgreementTV;

    /**
     * Holds the main action buttons, which addActionButton creates fresh on each setMode;
     * actionBtnWrapOther holds the social and change-password buttons and is hidden while the soft
     * keyboard is open.
     */
    private LinearLayout actionBtnWrap = null;
    private LinearLayout actionBtnWrapOther = null;
    private LinearLayout fieldLinearLayout;
    private LinearLayout firstNameLayout;
    private LinearLayout lastNameLayout;
    private LinearLayout phoneNumberLayout;
    private LinearLayout emailLayout;
    private LinearLayout usernameLayout;
    private LinearLayout passwordLayout;
    private LinearLayout confirmPasswordLayout;
    private LinearLayout gratuityLayout;
    private LinearLayout gratuitySliderLayout;
    private LinearLayout forgotPasswordLayout;
    private LinearLayout signOnLayout;
    private LinearLayout signInPhoneNumReqLayout;
    private LinearLayout accountLayout;
    private RelativeLayout employeeLayout;
    private LinearLayout signInPhoneNumLayout;
    private LinearLayout signInActivationCodeLayout;

    private ImageView ivFirstName;
    private ImageView ivLastName;
    private ImageView ivPhoneNumber;
    private ImageView ivEmail;
    private ImageView ivUsername;
    private ImageView ivPassword;
    private ImageView ivConfirmPassword;
    private ImageView ivAccount;
    private ImageView ivSignInPhoneNum;
    private ImageView ivSignInActivationCode;

    private Toolbar toolbar;
    private ToolbarLayout toolbarLayout;

    /**
     * Back-navigation history: setMode appends the mode being left when putOnStack is true, and
     * onBackPressed removes from the same end. The first setMode from onCreate appends null,
     * because currentMode is still unset then.
     */
    private LinkedList<ActivityMode> prevModeList = new LinkedList<>();
    private ActivityMode currentMode;
    /**
     * Gratuity as a whole percent; profiles store it divided by 100.0, so 15 is sent as 0.15, and
     * setMode reads it back with Math.round(pct * 100). The seek bar and the radio buttons both
     * write this field.
     */
    private int defaultGratuityPercent = 10;
    private SeekBar seekBarGratuityPercent;
    /**
     * Preset percents matched by setGratuityValueAndRadioButtons and onCheckedChanged to radio1,
     * radio2 and radio3; any other value selects radioOther.
     */
    private final int GRATUITY_PERCENT_10 = 10;
    private final int GRATUITY_PERCENT_15 = 15;
    private final int GRATUITY_PERCENT_20 = 20;

    /**
     * Created once in onCreate and reused; addFacebookActionButton and addGoogleActionButton
     * re-add these same instances after removeAllActionButtons has detached them.
     */
    private TrButton facebookButton;
    private TrButton googleButton;
    /**
     * Receives the Facebook login result when onActivityResult forwards any request code other
     * than RC_SIGN_IN.
     */
    private CallbackManager callbackManager;

    /**
     * Filled from the Graph /me response; a field missing in a later response keeps its earlier
     * value, and the values pre-fill VerifyFacebookDlg.
     */
    private String fbUserID;
    private String fbFirstName;
    private String fbLastName;
    private String fbEmail;
    /**
     * Non-null and on screen while a profile waits for an SMS activation code; onResume uses that
     * to register the SMS receiver again after a pause.
     */
    private ActivateProfileDlg activationCodeDialog = null;
    /**
     * Read from the intent's ARGS bundle; when true, onCreate does not open PROFILE_FOUND for a
     * stored profile and onResume skips the server reload.
     */
    private boolean createNewProfile = false;
    /**
     * Marks the Google sign-in activity result in onActivityResult; every other request code goes
     * to the Facebook callbackManager.
     */
    protected static final int RC_SIGN_IN = 8888;

    /**
     * Set from a successful Google sign-in; googleUserID keys the server sign-in or link call, and
     * googleEmail pre-fills VerifyGoogleDlg.
     */
    private String googleUserID;
    private String googleEmail;
    /**
     * Created with the activity, so it posts to the main thread's looper; preCloseActivity uses it
     * to run the close after the current callback has returned.
     */
    private Handler handler = new Handler();
    /**
     * Built in initGoogle with enableAutoManage, so its connection follows the activity lifecycle;
     * sign-in, sign-out and revoke calls all go through it.
     */
    private GoogleApiClient mGoogleApiClient = null;

    /**
     * Tracks whether SmsReceiver is registered with this activity, so setSmsReciverRegistred does
     * not register twice or unregister when nothing is registered.
     */
    private boolean isSmsReciverRegistred = false;
    public boolean isSmsReciverRegistred() {
        return isSmsReciverRegistred;
    }

    /**
     * SmsReceiver is a shared singleton, so the instance that is unregistered and has SMSCallback
     * removed is the same one that was registered.
     */
    private SmsReceiver getSmsReceiver(){
        return SmsReceiver.getInstance();
    }

    /**
     * Acts only when the requested state differs from the flag. For false it unregisters the
     * receiver and removes SMSCallback, ignoring any exception so that the flag still becomes
     * false. For true it registers for the SMS_RECEIVED broadcast action and adds SMSCallback.
     */
    public void setSmsReciverRegistred(boolean smsReciverRegistred) {
        if (isSmsReciverRegistred != smsReciverRegistred ) {
            if (!smsReciverRegistred) {
                try {
                    unregisterReceiver(getSmsReceiver());
                    getSmsReceiver().removeCallback(SMSCallback);
                } catch (Exception e ) {};
            } else {
                 IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
                registerReceiver(getSmsReceiver(), intentFilter);
                getSmsReceiver().addCallback(SMSCallback);
            }
            isSmsReciverRegistred = smsReciverRegistred;
        }
    }

    /**
     * Sets up the toolbar, reads the intent flags, looks up every view, wires the listeners and
     * the gratuity controls, initialises Facebook and Google, and picks the first mode from the
     * stored profile. onResume runs right after and may reload that profile from the server.
     */
    @Override
    @SuppressLint("InflateParams")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_v2);

        // Toolbar
        toolbarLayout = (ToolbarLayout) findViewById(R.id.primary_toolbar_layout);
        toolbar = (Toolbar) toolbarLayout.findViewById(R.id.general_toolbar);
        // Any tap on the toolbar finishes the activity outright, unlike the home arrow, which goes
        // through onBackPressed and the mode history.
        toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
        });
        setSupportActionBar(toolbar);
        // The built-in title is hidden because setMode writes each mode's title through
        // toolbarLayout.setActionBarTitle instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        setTitle("");

        // The optional ARGS bundle is read for CREATE_NEW_PROFILE, defaulting to false; the same
        // bundle is read again further down for SHOW_ALEPH_MESSAGE.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("ARGS")) {
            Bundle args = extras.getBundle("ARGS");
            createNewProfile = args.getBoolean(ProfileActivityUtils.CREATE_NEW_PROFILE,  false);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        LayoutInflater inflater = LayoutInflater.from(this);

        rootLayout = (RelativeLayout) findViewById(R.id.profile_activity_root_rl);
        // Inflated with a null parent, which is why the method carries
        // SuppressLint("InflateParams"); the base class receives it through getProgressLayout and
        // attaches it itself.
        progressLayout = (RelativeLayout) inflater.inflate(R.layout.progress_layout, null);
        progressLayoutTV = (TrTextView) progressLayout.findViewById(R.id.progress_textview);
        progressCountdownTV = (TrTextView) progressLayout.findViewById(R.id.progress_countdown);

        // These two buttons have no layout params or text yet; addFacebookActionButton and
        // addGoogleActionButton style them each time they are added.
        facebookButton = new TrButton(this);
        googleButton = new TrButton(this);

        //input fields
        firstNameET = (TrEditText) findViewById(R.id.ap_first_name_et);
        lastNameET = (TrEditText) findViewById(R.id.ap_last_name_et);
        phoneNumberET = (PhoneNumberView) findViewById(R.id.ap_phonenum_pnv);
        emailET = (TrEditText) findViewById(R.id.ap_email_et);
        usernameET = (TrEditText) findViewById(R.id.ap_username_et);
        passwordET = (TrEditText) findViewById(R.id.ap_password_et);
        confirmPasswordET = (TrEditText) findViewById(R.id.ap_confirm_passwork_et);

        //other
        profileNotFoundTV = (TrRobotoTextView) findViewById(R.id.ap_profile_not_found_tv);
        gratuityPercentTV = (TrRobotoTextView) findViewById(R.id.ap_gratuity_label_value);
        forgotPasswordTV = (TrRobotoTextView) findViewById(R.id.ap_forgot_password_tv);
        // Opens ForgotPasswordDlg; the row holding this text is visible only in SIGN_IN.
        forgotPasswordTV.setOnClickListener(forgotPasswordListener);

        signOnTV = (TrRobotoTextView) findViewById(R.id.ap_sign_on_tv);
        // The sign-on text in SIGN_IN switches to CREATE_NEW, pushing SIGN_IN so back returns to
        // it.
        signOnTV.setOnClickListener(createProfileActionListener);
        signInPhoneNumReqTV = (TrRobotoTextView) findViewById(R.id.ap_sign_in_phone_num_req_tv);
        // Shown in SIGN_IN only when phone-number login is enabled; it switches to
        // REQ_PHONE_NUM_ACTIVATION_CODE.
        signInPhoneNumReqTV.setOnClickListener(signInPhoneNumOnClickListener);

        accountET = (TrEditText) findViewById(R.id.ap_account_et);
        signInPhoneNumET = (PhoneNumberView) findViewById(R.id.ap_sign_in_phone_num_et);
        signInActivationCodeET = (TrEditText) findViewById(R.id.ap_sign_in_activation_code_et);

        gratuityRadioGroup = (RadioGroup) findViewById(R.id.ap_gratuity_radio_group);
        // The activity itself listens, so onCheckedChanged runs for both taps and the setChecked
        // calls in setGratuityValueAndRadioButtons.
        gratuityRadioGroup.setOnCheckedChangeListener(this);
        radio1 = (RadioButton) findViewById(R.id.ap_gratuity_radio_1);
        radio2 = (RadioButton) findViewById(R.id.ap_gratuity_radio_2);
        radio3 = (RadioButton) findViewById(R.id.ap_gratuity_radio_3);
        radioOther = (RadioButton) findViewById(R.id.ap_gratuity_radio_other);

        actionBtnWrap = (LinearLayout) findViewById(R.id.ap_action_btn_wrap);
        actionBtnWrapOther = (LinearLayout) findViewById(R.id.ap_action_btn_wrap_other);

        fieldLinearLayout = (LinearLayout) findViewById(R.id.ap_fields_linearlayout);
        firstNameLayout = (LinearLayout) findViewById(R.id.ap_first_name_layout);
        lastNameLayout = (LinearLayout) findViewById(R.id.ap_last_name_layout);
        phoneNumberLayout = (LinearLayout) findViewById(R.id.ap_phonenum_layout);
        emailLayout = (LinearLayout) findViewById(R.id.ap_email_layout);
        usernameLayout = (LinearLayout) findViewById(R.id.ap_username_layout);
        passwordLayout = (LinearLayout) findViewById(R.id.ap_password_layout);
        confirmPasswordLayout = (LinearLayout) findViewById(R.id.ap_confirm_password_layout);
        gratuityLayout = (LinearLayout) findViewById(R.id.ap_gratuity_layout);
        gratuitySliderLayout = (LinearLayout) findViewById(R.id.ap_gratuity_slider_layout);
        forgotPasswordLayout = (LinearLayout) findViewById(R.id.ap_forgot_password_layout);
        signOnLayout = (LinearLayout) findViewById(R.id.ap_sign_on_layout);
        signInPhoneNumReqLayout = (LinearLayout) findViewById(R.id.ap_sign_in_phone_num_req_layout);
        accountLayout = (LinearLayout) findViewById(R.id.ap_account_layout);
        employeeLayout = (RelativeLayout) findViewById(R.id.ap_employee_layout);
        signInPhoneNumLayout = (LinearLayout) findViewById(R.id.ap_sign_in_phone_num_layout);
        signInActivationCodeLayout = (LinearLayout) findViewById(R.id.ap_sign_in_activation_code_layout);

        ivFirstName = (ImageView) findViewById(R.id.ap_firstname_imageview);
        ivLastName = (ImageView) findViewById(R.id.ap_lastname_imageview);
        ivPhoneNumber = (ImageView) findViewById(R.id.ap_phonenum_imageview);
        ivEmail = (ImageView) findViewById(R.id.ap_email_imageview);
        ivUsername = (ImageView) findViewById(R.id.ap_username_imageview);
        ivPassword = (ImageView) findViewById(R.id.ap_password_imageview);
        ivConfirmPassword = (ImageView) findViewById(R.id.ap_confirm_password_imageview);
        ivAccount = (ImageView) findViewById(R.id.ap_account_imageview);
        ivSignInPhoneNum = (ImageView) findViewById(R.id.ap_sign_in_phone_num_imageview);
        ivSignInActivationCode = (ImageView) findViewById(R.id.ap_sign_in_activation_code_imageview);

        chargeAgreementCb = (CheckBox) findViewById(R.id.ap_charge_agreement_cb);
        readChargeAgreementTV = (TrTextView) findViewById(R.id.ap_charges_agreement_tv);

        // String.valueOf on the Spanned from Html.fromHtml keeps only its text, so the view shows
        // plain "Read charges agreement"; the click listener below opens the page rather than a
        // link.
        readChargeAgreementTV.setTrText(String.valueOf(Html.fromHtml("<a href=\"\">Read charges agreement</a>")));
        readChargeAgreementTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens WebViewActivity with a fixed title and the terms URL from Config.
                Bundle args = new Bundle();
                args.putString(WebViewActivity.TITLE, "Terms and conditions");
                args.putString(WebViewActivity.URL, Config.getTermsFileUrl());
                ActivityUtils.startActivity(ProfileActivity.this, WebViewActivity.class, args);
            }
        });

        seekBarGratuityPercent = (SeekBar) findViewById(R.id.ap_gratuity_seekbar);
        // Starts the slider at the default of 10.
        seekBarGratuityPercent.setProgress(defaultGratuityPercent);
        seekBarGratuityPercent.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Runs for user drags and also for the setProgress calls in setMode and
            // onCheckedChanged, so the field always follows the slider; a value of 0 shows the
            // tip-percent warning in place of the number.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                defaultGratuityPercent = progress;
                if (progress > 0) {
                    setGratuityPercentTV_Value(progress);
                } else {
                    setGratuityPercentTV_Warning();
                }
            }
        });

        // Syncs the radio buttons and label to the default 10 before any profile is loaded; it
        // relies on the radio and slider lookups above.
        setGratuityValueAndRadioButtons();
        setAllCompanyIcons();

        // Both clients must exist before any mode shows the Facebook or Google buttons, since
        // those listeners use LoginManager and mGoogleApiClient directly.
        initFacebook();
        initGoogle();


        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("ARGS") ) {
            Bundle args = getIntent().getExtras().getBundle("ARGS");
            // The message is shown only when the key is present and true; setMode later writes the
            // same company text into profileNotFoundTV on each mode change.
            if (args.containsKey(ProfileActivityUtils.SHOW_ALEPH_MESSAGE) && args.getBoolean(ProfileActivityUtils.SHOW_ALEPH_MESSAGE)) {
                showAlephMessage();
            }
        }

        // With either email-based login the username field is hinted as an email address.
        if (AppState.getInitParameters(this).isUseAlephLogin() || AppState.getInitParameters(this).isUseEmailAsLogin()) {
            usernameET.setTrHint("Email Address");
        }

        // A stored profile with custId above 0 opens PROFILE_FOUND unless a new profile was
        // requested; otherwise the start screen is NO_PROFILE_ON_DEVICE (Account/Personal choice)
        // when account-and-employee login is allowed, or SIGN_IN.
        Ws_Profile prof = AppState.getCurrentProfile(this);
        if (prof != null && prof.getCustId() > 0 && !createNewProfile) {
            setMode(ActivityMode.PROFILE_FOUND, prof);
        } else {
            if (AppState.getInitParameters(this).isAllowLoginWithAcountAndEmployeeId()) {
                setMode(ActivityMode.NO_PROFILE_ON_DEVICE, null);
            } else {
                setMode(ActivityMode.SIGN_IN, null);
            }
        }

        // While the soft keyboard is open, the secondary button row (social and change-password
        // buttons) is removed from layout; the main action buttons stay.
        KeyboardUtils.setKeyboardVisibilityListener(this, new KeyboardUtils.KeyboardVisibilityListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
                if (keyboardVisible) {
                    actionBtnWrapOther.setVisibility(View.GONE);
                } else {
                    actionBtnWrapOther.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Puts the configured system company text into the message view that NO_PROFILE_ON_DEVICE
     * displays.
     */
    private void showAlephMessage() {
        profileNotFoundTV.setTrText(AppState.getInitParameters(this).getSystemCompany());
    }

    /**
     * Unregistering on each pause keeps the SMS receiver tied to a visible activity; onResume
     * registers it again only while the activation dialog is still showing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        setSmsReciverRegistred(false);
    }

    /**
     * Restores the SMS receiver for a pending activation, then reloads the stored profile from the
     * server unless the user is creating, editing or choosing a profile type, since initProfile
     * calls setMode, which resets every field.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (activationCodeDialog != null && activationCodeDialog.isOnScreen()) {
            setSmsReciverRegistred(true);
        }
        if (currentMode != ActivityMode.NO_PROFILE_ON_DEVICE && currentMode != ActivityMode.CREATE_NEW && currentMode != ActivityMode.EDIT_PROFILE && !createNewProfile ) {
            Ws_Profile profile = AppState.getCurrentProfile(this);
            // The reload needs a stored custId above 0 and both names; otherwise the start screen
            // is set again, which also resets any sign-in mode such as SIGN_IN_ACCOUNT or
            // SIGN_IN_PHONE_NUM each time the activity resumes.
            if (profile != null && profile.getCustId() > 0 && profile.getNameFirst() != null && profile.getNameLast() != null) {

                // The progress overlay is hidden in both callbacks below, after initProfile has
                // picked the mode.
                showProgress("Loading profile info", 0, null);
                ProfileUtils.getProfileInfo(this, profile.getCustId(), new ProfileUtils.CheckProfileInfoCallback() {
                    @Override
                    public void onSuccess(Ws_Profile p) {
                        AppState.setCurrentProfile(ProfileActivity.this, p);
                        initProfile();
                        hideProgress();
                    }

                    @Override
                    public void onError(String msg) {
                        // On a failed load a toast is shown and the cached profile is still used
                        // to choose the mode.
                        if (ProfileActivity.this != null) {
                            ToastUtils.showToast(ProfileActivity.this, ToastUtils.ToastType.ERROR, "Can not load profile from server", Toast.LENGTH_SHORT);
                        }
                        initProfile();
                        hideProgress();
                    }
                });
            } else {
                Log.e(TAG, "NO PROFILE");
                if (AppState.getInitParameters(this).isAllowLoginWithAcountAndEmployeeId()) {
                    setMode(ActivityMode.NO_PROFILE_ON_DEVICE, null);
                } else {
                    setMode(ActivityMode.SIGN_IN, null);
                }
            }
        }
    }

    /**
     * Chooses PROFILE_FOUND when the stored profile has a way to log in: an Aleph profile with an
     * email under Aleph login, a non-blank username, or a non-blank Facebook UID. Otherwise it
     * opens UNSAVED_PROFILE, where credentials can be added. For example, a profile with only
     * names and a phone number opens UNSAVED_PROFILE.
     */
    private void initProfile() {
        Ws_Profile profile = AppState.getCurrentProfile(this);
        if ((AppState.getInitParameters(this).isUseAlephLogin() && profile.isHasAlephProfile() && profile.getEmail() != null && !profile.getEmail().trim().isEmpty()) ||
                (profile.getUsername() != null && !profile.getUsername().trim().isEmpty()) ||
                (profile.getFacebookUID() != null && !profile.getFacebookUID().trim().isEmpty())) {
            Log.e(TAG, "PROFILE FOUND");
            setMode(ActivityMode.PROFILE_FOUND, profile);
        } else {
            Log.e(TAG, "UNSAVED PROFILE");
            setMode(ActivityMode.UNSAVED_PROFILE, profile);
        }
    }

    /**
     * Builds sign-in options that also request the email, and a GoogleApiClient auto-managed by
     * this activity; connection failures reach an empty listener.
     */
    private void initGoogle() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        if (gso != null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                        }
                    })
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
    }

    /**
     * On success with an account, both the email and the id must be non-empty before anything else
     * happens; then an existing stored profile is linked to the Google id, and otherwise the
     * server sign-in by Google id runs. A failed result shows an error dialog and revokes access.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            // Signed in successfully
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                googleEmail = (!acct.getEmail().isEmpty()) ? acct.getEmail() : "";
                googleUserID = (!acct.getId().isEmpty()) ? acct.getId() : "";
                if (googleEmail != null && !googleEmail.isEmpty() && googleUserID != null && !googleUserID.isEmpty()) {
                    if (doesCurrentProfileExist()) {
                        ConnectGoogle2Cust();
                    } else {
                        signInGoogle();
                    }
                }
            }
        } else {
            MessageDlg messageDlg = new MessageDlg(this);
            messageDlg.show("Google Error", "Unable to successfully sign in");
            revokeGoogleAccess();
        }
    }

    /**
     * Registers the login callback on the LoginManager singleton; success goes on to the Graph /me
     * request, while cancel and error are only logged.
     */
    private void initFacebook() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        makeFacebookMeRequest(loginResult);
                    }

                    @Override
                    public void onCancel() {
                        Log.e(TAG, "onCancel - Facebook");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.e(TAG, "onError - Facebook: " + exception.getMessage());
                    }
                });
    }

    /**
     * Asks the Graph API for id, email and first and last name with the login's access token. Each
     * field is copied only when present, and a non-empty id then leads to linking the existing
     * profile or to Facebook sign-in; a JSON error or a Graph error stops the flow.
     */
    private void makeFacebookMeRequest(LoginResult loginResult) {
        Bundle bundle = new Bundle();
        bundle.putString("fields", "id, email, first_name, last_name");
        GraphRequest request = new GraphRequest(loginResult.getAccessToken(), "/me", bundle,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (response.getError() != null) {
                            MessageDlg messageDlg = new MessageDlg(ProfileActivity.this);
                            messageDlg.show("Facebook Error", "Unable to retrieve Information");
                        } else {
                            try {
                                JSONObject jsonObj = response.getJSONObject();

                                if (jsonObj.has("id")) {
                                    fbUserID = jsonObj.getString("id");
                                }

                                if (jsonObj.has("email")) {
                                    fbEmail = jsonObj.getString("email");
                                }

                                if (jsonObj.has("first_name")) {
                                    fbFirstName = jsonObj.getString("first_name");
                                }

                                if (jsonObj.has("last_name")) {
                                    fbLastName = jsonObj.getString("last_name");
                                }

                                // Only the id decides whether to continue; a missing email or name
                                // still lets the flow proceed with whatever values the fields
                                // hold.
                                if (fbUserID != null && !fbUserID.equals("")) {
                                    Log.e(TAG, "FACEBOOK UID: " + fbUserID);
                                    if (doesCurrentProfileExist()) {
                                        ConnectFB2Cust();
                                    } else {
                                        signInFaceBook();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        );
        request.executeAsync();
    }

    /**
     * The Google result is parsed from the returned intent; every other request code is forwarded
     * to the Facebook SDK, which needs this call to deliver its LoginResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts the Google account picker; its result comes back through onActivityResult under
     * RC_SIGN_IN.
     */
    private void startGoogleSignInFlow() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    //Listeners
    private View.OnClickListener sendActivationCodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String phoneNumber;
            if (signInPhoneNumET.isUSPhoneNumber()) {
                phoneNumber = signInPhoneNumET.getPhoneNum();
            } else {
                phoneNumber = signInPhoneNumET.getInternationalPhoneNum();
            }
            if (ValidationUtils.isPhoneNumberValid(phoneNumber)) {
                requestActivationCode(phoneNumber);
            } else {
                showMsg("Error", "Phone number is invalid");
            }
        }
    };

    /**
     * Phone validation runs before the code check, so an invalid number reports that error even
     * when the code is blank; a code is accepted as long as it is not blank after trimming.
     */
    private View.OnClickListener activationCodeSignIn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String phoneNumber;
            if (signInPhoneNumET.isUSPhoneNumber()) {
                phoneNumber = signInPhoneNumET.getPhoneNum();
            } else {
                phoneNumber = signInPhoneNumET.getInternationalPhoneNum();
            }
            String activationCode = signInActivationCodeET.getText().toString();
            if (ValidationUtils.isPhoneNumberValid(phoneNumber)) {
                if (activationCode != null && !activationCode.trim().isEmpty()) {
                    signInWithPhoneNumber(phoneNumber, activationCode);
                } else {
                    showMsg("Error", "Invalid activation code");
                }
            } else {
                showMsg("Error", "Phone number is invalid");
            }
        }
    };

    /**
     * The next three listeners only switch mode; each push lets the back button return to the
     * screen that offered the choice.
     */
    private View.OnClickListener accountActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setMode(ActivityMode.SIGN_IN_ACCOUNT, null);
        }
    };

    private View.OnClickListener personalActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setMode(ActivityMode.SIGN_IN, null);
        }
    };

    private View.OnClickListener createProfileActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setMode(ActivityMode.CREATE_NEW, null);
        }
    };

    /**
     * isAllProfileFieldsValid runs checkUsernamePassword here because currentMode is SIGN_IN; the
     * progress overlay is shown before the server call and hidden in signIn's callbacks.
     */
    private View.OnClickListener loginActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isAllProfileFieldsValid()) {
                showProgress("Signing In", 0, null);
                signIn();
            }
        }
    };

    private View.OnClickListener signInPhoneNumOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setMode(ActivityMode.REQ_PHONE_NUM_ACTIVATION_CODE, null);
        }
    };


    /**
     * Unlike the create and update listeners, this one shows no progress overlay, and
     * updateUnsavedProfileOnServer calls no hideProgress.
     */
    private View.OnClickListener updateUnsavedProfileActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isAllProfileFieldsValid()) {
                //save with username/password
                updateUnsavedProfileOnServer();
            }
        }
    };

    /**
     * Passes createNew as true, so saveProfileOnServer builds a new profile even when one is
     * already stored.
     */
    private View.OnClickListener saveActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isAllProfileFieldsValid()) {
                //save with username/password
                showProgress("Creating Profile", 0, null);
                saveProfileOnServer(true);
            }
        }
    };

    /**
     * Passing the stored profile makes setMode fill the fields from it and choose the username and
     * password rows from its username.
     */
    private View.OnClickListener editProfileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setMode(ActivityMode.EDIT_PROFILE, AppState.getCurrentProfile(ProfileActivity.this));
        }
    };

    /**
     * Saves the edited fields onto the stored profile; updateProfileOnServer hides the overlay in
     * both outcomes.
     */
    private View.OnClickListener updateProfileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isAllProfileFieldsValid()) {
                showProgress("Updating Profile", 0, null);
                updateProfileOnServer();
            }
        }
    };

    /**
     * Asks for public_profile and email; the result arrives through onActivityResult, the
     * callbackManager and the callback set in initFacebook.
     */
    private View.OnClickListener facebookSignInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LoginManager.getInstance().logInWithReadPermissions(ProfileActivity.this, Arrays.asList("public_profile", "email"));
        }
    };

    private View.OnClickListener googleSignInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startGoogleSignInFlow();
        }
    };

    /**
     * When the profile already has a username, or an email under Aleph login, Google is unlinked
     * at once; otherwise a username and password are collected and saved first, and only that
     * save's success runs the unlink.
     */
    private View.OnClickListener googleDisconnectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (doesCurrentProfileUsernameExist()) {
                DisconnectGoogleFromCust();
            } else {
                CreateUsernamePasswordDlg dlg = new CreateUsernamePasswordDlg(ProfileActivity.this);
                dlg.show(new CreateUsernamePasswordDlg.Callback() {
                    @Override
                    public void onOk(String username, String password) {
                        saveUsernamePasswordOnDisconnectGoogle(username, password);
                    }
                });
            }
        }
    };

    /**
     * Same rule as the Google disconnect: unlink directly when a login exists, otherwise save new
     * credentials first and unlink in that save's success callback.
     */
    private View.OnClickListener facebookDisconnectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (doesCurrentProfileUsernameExist()) {
            DisconnectFBFromCust();
            } else {
                CreateUsernamePasswordDlg dlg = new CreateUsernamePasswordDlg(ProfileActivity.this);
                dlg.show(new CreateUsernamePasswordDlg.Callback() {
                    @Override
                    public void onOk(String username, String password) {
                        saveUsernamePasswordOnDisconnectFB(username, password);
                    }
                });
            }
        }
    };

    /**
     * Uses the same login call as sign-in; because a profile exists in EDIT_PROFILE,
     * makeFacebookMeRequest takes the ConnectFB2Cust branch.
     */
    private View.OnClickListener facebookConnectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LoginManager.getInstance().logInWithReadPermissions(ProfileActivity.this, Arrays.asList("public_profile", "email"));
        }
    };

    /**
     * Same Google flow as sign-in; handleSignInResult links instead of signing in because a stored
     * profile exists.
     */
    private View.OnClickListener googleConnectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startGoogleSignInFlow();
        }
    };

    private View.OnClickListener changePasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog is kept in cpDialog; its OK callback passes the new and the previous
            // password to changePassword.
            cpDialog = new ChangePasswordDlg(ProfileActivity.this);
            cpDialog.show(new ChangePasswordDlg.Callback() {
                @Override
                public void onOk(String password, String prevPassword) {
                    changePassword(password, prevPassword);
                }
            });
        }
    };

    private ChangePasswordDlg cpDialog;

    private View.OnClickListener signOutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            signOut();
        }
    };

    /**
     * Shows a toast, then requires both account and password to be non-blank; the account is
     * trimmed, while the password is passed exactly as typed.
     */
    private View.OnClickListener loginAcctActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ProfileActivity.this != null)
                ToastUtils.showNotification(ProfileActivity.this, "Login with account", Toast.LENGTH_SHORT);
            if (accountET.getText().toString().trim().isEmpty() || passwordET.getText().toString().trim().isEmpty()) {
                showMsg("Error", "Please check entered values");
            } else {
                String accountId = accountET.getText().toString().trim();
                String password = passwordET.getText().toString();
                checkAccount(accountId, password);
            }
        }
    };

    private View.OnClickListener signOutFacebookListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The Facebook session is cleared before the local sign-out.
            LoginManager.getInstance().logOut();
            signOut();
        }
    };

    private View.OnClickListener signOutGoogleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The local sign-out runs only when Google reports a successful sign-out; on failure
            // the profile stays signed in on this screen.
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            if (status.isSuccess()) {
                                signOut();
                            }
                        }
                    });
        }
    };

    private View.OnClickListener forgotPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ForgotPasswordDlg dlg = new ForgotPasswordDlg(ProfileActivity.this);
            dlg.show(new ForgotPasswordDlg.Callback() {
                @Override
                public void onOk(String restoreInfo, Ws_ForgotPasswordParam.RestorType restoreType) {
                    // A blank entry or a missing restore type closes the dialog with no request;
                    // server messages reach showMsg, where a null title shows as "Error".
                    if (restoreInfo != null && !restoreInfo.isEmpty() && restoreType != null) {
                        showProgress("Requesting new password", 0, null);
                        ProfileUtils.forgotPassword(ProfileActivity.this, restoreInfo, restoreType, new ProfileUtils.ForgotPasswordCallback() {
                            @Override
                            public void onSuccess(String msg) {
                                hideProgress();
                                showMsg("Forgot Password", msg);
                            }

                            @Override
                            public void onError(String msg) {
                                hideProgress();
                                showMsg(null, msg);
                            }
                        });
                    }
                }
            });
        }
    };

    private View.OnClickListener sendEmailActivitionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resendEmailActivation();
        }
    };

    /**
     * Asks the server to resend the activation email for the stored profile; both outcomes are
     * only logged, so the user sees no result on screen.
     */
    private void resendEmailActivation(){
        ProfileUtils.ResendActivationEmail(ProfileActivity.this, AppState.getCurrentProfile(this), true, new ProfileUtils.ResendActivationEmailCallback() {
            @Override
            public void onSuccess() {
                Log.e(TAG, "On Success - Email Resent");
            }

            @Override
            public void onError(String msg) {
                Log.e(TAG, "On Error - " + msg);
            }
        });
    }

    //Server calls
    private void saveProfileOnServer(boolean createNew) {
        // Builds a new profile when none is stored, the stored one has custId 0 or less, or
        // createNew is true; the stored profile is otherwise left alone. The new profile starts
        // with custId -1 and a phone in US or international form.
        Ws_Profile profile = AppState.getCurrentProfile(ProfileActivity.this);
        if (profile == null || !(profile.getCustId() > 0) || createNew) {
            Ws_Profile prof = new Ws_Profile(-1, null, emailET.getText().toString().trim(), (phoneNumberET.isUSPhoneNumber())?phoneNumberET.getPhoneNum():phoneNumberET.getInternationalPhoneNum(),
                    firstNameET.getText().toString(), lastNameET.getText().toString());
            // Converts the whole percent to a fraction, e.g. 20 becomes 0.2.
            prof.setDefaultGratuityPct(defaultGratuityPercent / 100.0);
            prof.setChargeAgree(chargeAgreementCb.isChecked());

            String alephPassword = null;
            // Either email-based login requires a password before saving; the progress overlay
            // from saveActionListener is hidden before the message. Only Aleph login sends the
            // password with the profile.
            if ((AppState.getInitParameters(this).isUseAlephLogin() || AppState.getInitParameters(this).isUseEmailAsLogin()) && passwordET.getText().toString().trim().isEmpty()) {
                hideProgress();
                showMsg("Can not save profile", "Can not create profile: password required");
            } else {
                if (AppState.getInitParameters(this).isUseAlephLogin()) {
                    alephPassword = passwordET.getText().toString();
                }
                ProfileUtils.saveProfile(this, prof, alephPassword, new ProfileUtils.SaveProfileCallback() {
                    @Override
                    public void onSuccess(Ws_Profile profile, String serverMessage) {
                        hideProgress();
                        // The saved profile becomes the stored one first, because the later checks
                        // and saveUsernamePassword read it back through AppState; username and
                        // password are captured now for the nested callbacks.
                        AppState.setCurrentProfile(ProfileActivity.this, profile);
                        Log.e(TAG, "" + profile.getCustId());
                        String username = getUserNameFromView();
                        String password = passwordET.getText().toString().trim();

                        // With phone login enabled and a phone on the saved profile, the phone is
                        // checked for an earlier activation; otherwise the flow goes straight to
                        // saving credentials or closing.
                        if (AppState.getInitParameters(ProfileActivity.this).isEnablePhoneNumLogin() && profile.getPhoneNumber() != null && !profile.getPhoneNumber().trim().isEmpty()) {
                            // The server reports the phone as already activated: Yes logs out the
                            // new profile and opens code sign-in with that phone pre-filled; No
                            // saves credentials only when both were entered, so with no
                            // credentials the screen stays as it is.
                            if (profile.isPhoneNumIsAlreadyActivated()) {
                                QuestionYesNoDlg dlg = new QuestionYesNoDlg(ProfileActivity.this);
                                dlg.show("Warning", "Phone number is already assigned to another profile. Do you want to load that profile?", new QuestionYesNoDlg.Callback() {
                                    @Override
                                    public void onOk() {
                                        String phoneNum = profile.getPhoneNumber();
                                        AppState.logoutFromProfile(ProfileActivity.this, profile);
                                        signInPhoneNumET.setPhoneNumber(phoneNum);
                                        setMode(ActivityMode.REQ_PHONE_NUM_ACTIVATION_CODE, null);
                                    }

                                    @Override
                                    public void onCancel() {
                                        if (!username.isEmpty() && !password.isEmpty()) {
                                            saveUsernamePassword(ProfileActivity.this);
                                        }
                                    }
                                });
                            } else {

                                // checkProfile with true may ask for an SMS code
                                // (onActivationCodeSend) or report the profile usable (onOk); both
                                // end by saving credentials when entered or by closing through
                                // preCloseActivity.
                                ProfileUtils.checkProfile(ProfileActivity.this, true, new ProfileUtils.CheckProfileCallback() {
                                    @Override
                                    public void onOk(Ws_Profile profile) {
                                        if (!username.isEmpty() && !password.isEmpty()) {
                                            saveUsernamePassword(ProfileActivity.this);
                                        } else {
                                            preCloseActivity();
                                        }
                                    }

                                    @Override
                                    public void onError(String msg) {
                                        showMsg("Warning", "Could not activate profile");
                                    }

                                    @Override
                                    public void onActivationCodeSend() {
                                        if (ProfileActivity.this != null) {
                                            // The receiver is registered before the dialog opens,
                                            // so a code SMS arriving while it is up reaches
                                            // SMSCallback, which can activate the profile without
                                            // manual entry.
                                            setSmsReciverRegistred(true);
                                            activationCodeDialog = new ActivateProfileDlg(ProfileActivity.this);
                                            activationCodeDialog.show(AppState.getCurrentProfile(ProfileActivity.this), new ActivateProfileDlg.Callback() {
                                                @Override
                                                public void onOk(Ws_Profile profile) {
                                                    // A code entered in the dialog marks the profile
                                                    // active locally and stores it before continuing
                                                    // like onOk above.
                                                    profile.setActive(true);
                                                    AppState.setCurrentProfile(ProfileActivity.this, profile);
                                                    if (!username.isEmpty() && !password.isEmpty()) {
                                                        saveUsernamePassword(ProfileActivity.this);
                                                    } else {
                                                        preCloseActivity();
                                                    }
                                                }

                                                @Override
                                                public void onCancel() {

                                                }

                                                @Override
                                                public void onError(String msg) {
                                                    if (ProfileActivity.this != null) {
                                                        ToastUtils.showError(ProfileActivity.this, "Couldn't activate profile", Toast.LENGTH_SHORT);
                                                    }
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void noProfileOnDevice() {

                                    }
                                });
                            }
                        } else {
                            // Without the phone check, credentials are saved with closeActivity
                            // false, so the screen moves to PROFILE_FOUND instead of closing; with
                            // no credentials the activity closes.
                            if (!username.isEmpty() && !password.isEmpty()) {
                                saveUsernamePassword(ProfileActivity.this, false);
                            } else {
                                preCloseActivity();
                            }
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        hideProgress();
                        showMsg(null, "Can not save profile on server. " + msg);
                    }
                });
            }
        } else {
            // For an existing profile this path sends only credentials, and only when the stored
            // username is null.
            if (profile.getUsername() == null) {
                saveUsernamePassword(this);
            }
        }
    }

    /**
     * Creates a server profile carrying the Facebook UID and the verify dialog's values, but only
     * when no profile with custId above 0 is stored; no password is sent, and success closes the
     * activity at once.
     */
    private void saveFBProfileOnServer(String first_name, String last_name, String phone_number, String email, final String facebookUID, boolean isChargesAccepted) {
        Ws_Profile profile = AppState.getCurrentProfile(ProfileActivity.this);
        if (profile == null || !(profile.getCustId() > 0)) {
            Ws_Profile prof = new Ws_Profile(-1, null, email, phone_number, first_name, last_name);
            prof.setFacebookUID(facebookUID);
            // The gratuity comes from whatever percent the screen currently holds, as the verify
            // dialog does not ask for one.
            prof.setDefaultGratuityPct(defaultGratuityPercent / 100.0);
            prof.setChargeAgree(isChargesAccepted);
            ProfileUtils.saveProfile(this, prof, null, new ProfileUtils.SaveProfileCallback() {
                @Override
                public void onSuccess(Ws_Profile profile, String serverMessage) {
                    AppState.setCurrentProfile(ProfileActivity.this, profile);
                    closeActivity();
                }

                @Override
                public void onError(String msg) {
                    showMsg(null, "Can not save profile on server. " + msg);
                }
            });
        }
    }

    /**
     * Google counterpart of saveFBProfileOnServer: attaches the Google UID, skips the save when a
     * profile is already stored, and closes on success.
     */
    private void saveGoogleProfileOnServer(String first_name, String last_name, String phone_number, String email, final String googleUID, boolean isChargesAccepted) {
            Ws_Profile profile = AppState.getCurrentProfile(ProfileActivity.this);
            if (profile == null || !(profile.getCustId() > 0)) {
                Ws_Profile prof = new Ws_Profile(-1, null, email, phone_number, first_name, last_name);
                prof.setGoogleUID(googleUID);
                prof.setDefaultGratuityPct(defaultGratuityPercent / 100.0);
                prof.setChargeAgree(isChargesAccepted);
                ProfileUtils.saveProfile(this, prof, null, new ProfileUtils.SaveProfileCallback() {
                    @Override
                    public void onSuccess(Ws_Profile profile, String serverMessage) {
                        AppState.setCurrentProfile(ProfileActivity.this, profile);
                        closeActivity();
                    }

                    @Override
                    public void onError(String msg) {
                        showMsg(null, "Can not save profile on server. " + msg);
                    }
                });
            }
    }

    /**
     * Copies the edited names, email, gratuity and phone onto the stored profile object and saves
     * it; the charge agreement can only move from false to true, matching the checkbox that
     * setMode disables once it is accepted.
     */
    private void updateProfileOnServer() {
        Ws_Profile profile = AppState.getCurrentProfile(ProfileActivity.this);
        if (profile != null && profile.getCustId() > 0) {
            Log.e(TAG, "" + profile.getCustId());
            profile.setNameFirst(firstNameET.getText().toString());
            profile.setNameLast(lastNameET.getText().toString());
            profile.setEmail(emailET.getText().toString().trim());
            profile.setDefaultGratuityPct(defaultGratuityPercent / 100.0);
            if (!profile.isChargeAgree()) {
                profile.setChargeAgree(chargeAgreementCb.isChecked());
            }
            // Unlike updateUnsavedProfileOnServer, the phone is overwritten here whether or not
            // one was stored.
            profile.setPhoneNumber((phoneNumberET.isUSPhoneNumber())?phoneNumberET.getPhoneNum():phoneNumberET.getInternationalPhoneNum());
            ProfileUtils.saveProfile(this, profile, null, new ProfileUtils.SaveProfileCallback() {
                @Override
                public void onSuccess(Ws_Profile profile, String serverMessage) {
                    hideProgress();
                    AppState.setCurrentProfile(ProfileActivity.this, profile);
                    // When the server profile still lacks a username and the screen holds a
                    // username and a password, they are saved with closeActivity false, which ends
                    // in PROFILE_FOUND; otherwise PROFILE_FOUND is set here. The "Profile Updated"
                    // message is shown in both cases.
                    if ( profile != null && (profile.getUsername() == null || profile.getUsername().trim().isEmpty())
                            && !getUserNameFromView().isEmpty() && !passwordET.getText().toString().isEmpty()) {
                        saveUsernamePassword(ProfileActivity.this, false);
                    } else {
                        setMode(ActivityMode.PROFILE_FOUND, profile);
                    }
                    showMsg("Profile", "Profile Updated");
                    Log.e(TAG, "" + profile.getCustId());
                }

                @Override
                public void onError(String msg) {
                    hideProgress();
                    showMsg(null, "Can not save profile on server. " + msg);
                }
            });
        }
    }

    /**
     * Email-as-login makes the trimmed email field the username; otherwise the username field is
     * used, trimmed.
     */
    private String getUserNameFromView() {
        return (AppState.getInitParameters(this).isUseEmailAsLogin())? emailET.getText().toString().trim() : usernameET.getText().toString().trim();
    }

    /**
     * Saves the UNSAVED_PROFILE fields onto the stored profile; the phone is filled only when the
     * stored one is blank. After a successful save, credentials are saved and the activity closed
     * only when checkUsernamePassword passes quietly; otherwise the screen stays with "Profile
     * Updated".
     */
    private void updateUnsavedProfileOnServer() {
        Ws_Profile profile = AppState.getCurrentProfile(ProfileActivity.this);
        if (profile != null && profile.getCustId() > 0) {
            Log.e(TAG, "" + profile.getCustId());
            profile.setNameFirst(firstNameET.getText().toString());
            profile.setNameLast(lastNameET.getText().toString());
            profile.setEmail(emailET.getText().toString().trim());
            profile.setDefaultGratuityPct(defaultGratuityPercent / 100.0);
            if (!profile.isChargeAgree()) {
                profile.setChargeAgree(chargeAgreementCb.isChecked());
            }
            if (profile.getPhoneNumber() == null || profile.getPhoneNumber().trim().isEmpty()) {
                profile.setPhoneNumber(phoneNumberET.isUSPhoneNumber() ? phoneNumberET.getPhoneNum() : phoneNumberET.getInternationalPhoneNum());
            }
            ProfileUtils.saveProfile(this, profile, null, new ProfileUtils.SaveProfileCallback() {
                @Override
                public void onSuccess(Ws_Profile profile, String serverMessage) {
                    AppState.setCurrentProfile(ProfileActivity.this, profile);
                    if (checkUsernamePassword(true)) {
                        saveUsernamePassword(ProfileActivity.this);
                    }
                    showMsg("Profile", "Profile Updated");
                    Log.e(TAG, "" + profile.getCustId());
                }

                @Override
                public void onError(String msg) {
                    showMsg(null, "Can not save profile on server. " + msg);
                }
            });
        }
    }

    private void signOut() {
        // Local jobs for the departing customer are deleted before AppState logs the profile out.
        DbProvider db = new DbProvider(ProfileActivity.this);
        Ws_Profile profile = AppState.getCurrentProfile(ProfileActivity.this);
        db.deleteJobs(profile.getCustId());
        AppState.logoutFromProfile(this, profile);
        // If AppState still holds another profile with custId above 0 after logout, it is shown;
        // otherwise the history is cleared and the start screen is set without pushing, so the
        // next back press leaves the activity.
        Ws_Profile curProf = AppState.getCurrentProfile(this);
        if (curProf != null && curProf.getCustId() > 0) {
            setMode(ActivityMode.PROFILE_FOUND, curProf);
        } else {
            prevModeList.clear();
            if ( AppState.getInitParameters(this).isAllowLoginWithAcountAndEmployeeId()) {
                setMode(ActivityMode.NO_PROFILE_ON_DEVICE, null, false);
            } else {
                setMode(ActivityMode.SIGN_IN, null, false);
            }
        }
    }

    /**
     * Sends the username field, not the email field, with the device id; the blank checks trim,
     * while the values sent are untrimmed. If either is blank no call is made and the overlay from
     * loginActionListener stays up.
     */
    private void signIn() {
        if (!usernameET.getText().toString().trim().equals("") && !passwordET.getText().toString().trim().equals("")) {
            ProfileUtils.ProfileSignIn(this, DeviceUtils.getDeviceId(this), usernameET.getText().toString(), passwordET.getText().toString(), new ProfileUtils.ProfileSignInCallback() {
                @Override
                public void onSuccess(Ws_Profile res) {
                    hideProgress();
                    if (res != null) {
                        setProfile(res);
                    } else {
                        showMsg(null, "result null");
                    }
                }

                @Override
                public void onError(String msg) {
                    hideProgress();
                    showMsg(null, msg);
                    // A failed sign-in clears only the password, keeping the username for a retry.
                    passwordET.setText("");
                }
            });
        }
    }

    /**
     * Stores the signed-in profile and shows it, then replaces this customer's local payment rows
     * with the server list and finishes the activity once they are saved; a payment load error
     * leaves the screen open with a message.
     */
    private void setProfile(Ws_Profile res) {
        AppState.setCurrentProfile(ProfileActivity.this, res);
        setMode(ActivityMode.PROFILE_FOUND, res);

        if (AppState.getCurrentProfile(this) != null && AppState.getCurrentProfile(this).getCustId() > 0) {
            showProgress("Loading payments", 0, null);
            PaymentUtils.getPayments(ProfileActivity.this, AppState.getCurrentProfile(this).getCustId(), new PaymentUtils.GetPaymentsCallback() {
                @Override
                public void onSuccess(Ws_Payments payments) {
                    DbProvider db = new DbProvider(ProfileActivity.this);
                    // Existing rows for this customer are deleted first, so the table ends up
                    // holding only what this response lists.
                    db.deletePayments(AppState.getCurrentProfile(ProfileActivity.this).getCustId());
                    boolean paymentsFound = false;
                    boolean defaultFound = false;
                    boolean ccInCar = payments.isCcInCar();
                    // With ccInCar set the server card list is skipped and one in-car card row is
                    // saved; otherwise each entry for which isCreditCard is true is saved with its
                    // default flag, display number, sequence number and type.
                    if (!ccInCar) {
                        if (payments.getCreditCards() != null && !payments.getCreditCards().isEmpty()) {
                            for (Ws_Payment payment : payments.getCreditCards()) {
                                if (payment.isCreditCard()) {
                                    PaymentObj pObj = new PaymentObj();
                                    if (payment.getIsDefault()) {
                                        defaultFound = true;
                                    }
                                    pObj.setDefault(payment.getIsDefault());
                                    pObj.setDisplayStr(payment.getCreditCardInfo().getDisplayNumber());
                                    pObj.setFopSeqNum(payment.getSeqInt());
                                    pObj.setPaymentType(payment.getType());
                                    db.savePayment(AppState.getCurrentProfile(ProfileActivity.this).getCustId(), pObj);
                                    paymentsFound = true;
                                }
                            }
                        }
                    } else {
                        PaymentObj pObj = new PaymentObj();
                        pObj.setDefault(false);
                        pObj.setDisplayStr("Credit card in car");
                        // The in-car row and the cash row use fixed sequence numbers set here, -98
                        // and -99, rather than ones from the server.
                        pObj.setFopSeqNum(-98);
                        pObj.setPaymentType("CC");
                        db.savePayment(AppState.getCurrentProfile(ProfileActivity.this).getCustId(), pObj);
                    }

                    if (payments.isCashEnabled()) {
                        PaymentObj pObj = new PaymentObj();
                        // Cash is the default when no card was saved, when none of them is
                        // default, or with a card in car. Example: cards A (not default) and B
                        // (default) give false; no cards, or ccInCar, give true.
                        pObj.setDefault((!paymentsFound || !defaultFound) || ccInCar);
                        pObj.setDisplayStr("CASH");
                        pObj.setFopSeqNum(-99);
                        pObj.setPaymentType("CA");
                        db.savePayment(AppState.getCurrentProfile(ProfileActivity.this).getCustId(), pObj);
                    }

                    if (payments.getAccounts() != null && !payments.getAccounts().isEmpty()) {
                        for (Ws_MobileAccount acct : payments.getAccounts()) {
                            // Company accounts are saved through the savePayment overload that
                            // takes a Ws_MobileAccount, without a PaymentObj.
                            db.savePayment(AppState.getCurrentProfile(ProfileActivity.this).getCustId(), acct);
                        }
                    }
                    hideProgress();
                    // Closing waits for the rows to be written, so the next screen reads the
                    // refreshed payments.
                    closeActivity();
                }

                @Override
                public void onError(String msg) {
                    hideProgress();
                    new MessageDlg(ProfileActivity.this).show("Error", "Can not load payments from server " + msg);
                }
            });
        }
    }

    /**
     * Signs in by Facebook UID. A result counts only with a blank error string and a non-null
     * code: OK stores the profile, shows it and refreshes payments without closing;
     * NO_PROFILE_CONNECTED_TO_THIS_FACEBOOK opens a verify dialog that creates a linked profile.
     * UNKNOWN, and a result with an error string, show nothing.
     */
    private void signInFaceBook() {
        ProfileUtils.ProfileSignInFacebook(this, DeviceUtils.getDeviceId(this), fbUserID, new ProfileUtils.ProfileSignInFBCallback() {
            @Override
            public void onSuccess(Ws_ProfileSignInFBResult res) {
            if (res != null && ((res.getError() == null || "".equals(res.getError())) && res.getResultCode() != null)) {
                if (res.getResultCode() == Ws_ProfileSignInFBResult.ResultCode.OK) {
                    AppState.setCurrentProfile(ProfileActivity.this, res.getProfile());
                    setMode(ActivityMode.PROFILE_FOUND, res.getProfile());

                    if (AppState.getCurrentProfile(ProfileActivity.this) != null && AppState.getCurrentProfile(ProfileActivity.this).getCustId() > 0) {
                        PaymentUtils.getPayments(ProfileActivity.this, AppState.getCurrentProfile(ProfileActivity.this).getCustId(), new PaymentUtils.GetPaymentsCallback() {
                            @Override
                            public void onSuccess(Ws_Payments payments) {
                                DbProvider db = new DbProvider(ProfileActivity.this);
                                db.deletePayments(AppState.getCurrentProfile(ProfileActivity.this).getCustId());
                                boolean paymentsFound = false;
                                boolean defaultFound = false;
                                boolean ccInCar = payments.isCcInCar();
                                if (!ccInCar) {
                                    if (payments.getCreditCards() != null && !payments.getCreditCards().isEmpty()) {
                                        for (Ws_Payment payment : payments.getCreditCards()) {
                                            if (payment.isCreditCard()) {
                                                PaymentObj pObj = new PaymentObj();
                                                if (payment.getIsDefault()) {
                                                    defaultFound = true;
                                                }
                                                pObj.setDefault(payment.getIsDefault());
                                                pObj.setDisplayStr(payment.getCreditCardInfo().getDisplayNumber());
                                                pObj.setFopSeqNum(payment.getSeqInt());
                                                pObj.setPaymentType(payment.getType());
                                                db.savePayment(AppState.getCurrentProfile(ProfileActivity.this).getCustId(), pObj);
                                                paymentsFound = true;
                                            }
                                        }
                                    }
                                } else {
                                    PaymentObj pObj = new PaymentObj();
                                    pObj.setDefault(false);
                                    pObj.setDisplayStr("Credit card in car");
                                    pObj.setFopSeqNum(-98);
                                    pObj.setPaymentType("CC");
                                    db.savePayment(AppState.getCurrentProfile(ProfileActivity.this).getCustId(), pObj);
                                }

                                if (payments.isCashEnabled()) {
                                    PaymentObj pObj = new PaymentObj();
                                    pObj.setDefault((!paymentsFound || !defaultFound) || ccInCar);
                                    pObj.setDisplayStr("CASH");
                                    pObj.setFopSeqNum(-99);
                                    pObj.setPaymentType("CA");
                                    db.savePayment(AppState.getCurrentProfile(ProfileActivity.this).getCustId(), pObj);
                                }

                                if (payments.getAccounts() != null && !payments.getAccounts().isEmpty()) {
                                    for (Ws_MobileAccount acct : payments.getAccounts()) {
                                        db.savePayment(AppState.getCurrentProfile(ProfileActivity.this).getCustId(), acct);
                                    }
                                }
                            }

                            @Override
                            public void onError(String msg) {
                                new MessageDlg(ProfileActivity.this).show("Error", "Can not load payments from server " + msg);
                            }
                        });
                    }
                } else if (res.getResultCode() == Ws_ProfileSignInFBResult.ResultCode.NO_PROFILE_CONNECTED_TO_THIS_FACEBOOK) {
                    VerifyFacebookDlg verifyDlg = new VerifyFacebookDlg(ProfileActivity.this);
                    // The dialog is pre-filled with the Graph names and email; its values, with
                    // the Facebook UID, go to saveFBProfileOnServer.
                    verifyDlg.show(new VerifyFacebookDlg.Callback() {
                        @Override
                        public void onOk( String first_name, String last_name, String phone_number, String email, boolean isChargesAccepted) {
                            saveFBProfileOnServer(first_name, last_name, phone_number, email, fbUserID, isChargesAccepted);
                        }
                    }, fbFirstName, fbLastName, fbEmail);
                } else if (res.getResultCode() == Ws_ProfileSignInFBResult.ResultCode.UNKNOWN) {
                }
            } else if (res == null) {
                showMsg(null, "result null");
            }
            }

            @Override
            public void onError(String msg) {
                Log.e(TAG, "THIS IS THE ERROR BEING CALLED");
                showMsg(null, msg);
            }
        });
    }

    /**
     * Links the Facebook UID to the stored customer; on success only the returned profile is
     * stored, and the screen stays in its current mode.
     */
    private void ConnectFB2Cust() {
        if (doesCurrentProfileExist()) {
            ProfileUtils.ConnectFB2Cust(this, DeviceUtils.getDeviceId(this), AppState.getCurrentProfile(this).getCustId(), fbUserID, new ProfileUtils.ConnectProfileCallback() {
                @Override
                public void onSuccess(Ws_Profile res) {
                    if (res != null) {
                        AppState.setCurrentProfile(ProfileActivity.this, res);
                    }
                }

                @Override
                public void onError(String msg) {
                    showMsg(null, msg);
                }
            });
        }
    }

    /**
     * Requires a stored profile with a Facebook UID; on success the UID is set to the empty
     * string, which doesFacebookUIDExist treats as absent, and PROFILE_FOUND is shown again.
     */
    private void DisconnectFBFromCust() {
        Ws_Profile prof = AppState.getCurrentProfile(this);
        if (prof != null && prof.getCustId() > 0 && prof.getFacebookUID() != null && !prof.getFacebookUID().isEmpty()) {
            ProfileUtils.DisconnectFBFromCust(this, DeviceUtils.getDeviceId(this), prof.getCustId(), prof.getFacebookUID(), new ProfileUtils.DisconnectProfileCallback() {
                @Override
                public void onSuccess(Ws_Base res) {
                    if (AppState.getCurrentProfile(ProfileActivity.this) != null) {
                        Ws_Profile profile = AppState.getCurrentProfile(ProfileActivity.this);
                        profile.setFacebookUID("");
                        AppState.setCurrentProfile(ProfileActivity.this, profile);
                        setMode(ActivityMode.PROFILE_FOUND, profile);
                    }
                }

                @Override
                public void onError(String msg) {
                    showMsg(null, msg);
                }
            });
        }
    }

    /**
     * Google counterpart of signInFaceBook with the same result rules; the verify dialog is
     * pre-filled only with the Google email, and its values go to saveGoogleProfileOnServer.
     */
    private void signInGoogle() {
        ProfileUtils.ProfileSignInGoogle(this, DeviceUtils.getDeviceId(this), googleUserID, new ProfileUtils.ProfileSignInGoogleCallback() {
            @Override
            public void onSuccess(Ws_ProfileSignInGoogleResult res) {
                if (res != null && ((res.getError() == null || "".equals(res.getError())) && res.getResultCode() != null)) {
                    if (res.getResultCode() == Ws_ProfileSignInGoogleResult.ResultCode.OK) {
                        AppState.setCurrentProfile(ProfileActivity.this, res.getProfile());
                        setMode(ActivityMode.PROFILE_FOUND, res.getProfile());

                        if (AppState.getCurrentProfile(ProfileActivity.this) != null && AppState.getCurrentProfile(ProfileActivity.this).getCustId() > 0) {
                            PaymentUtils.getPayments(ProfileActivity.this, AppState.getCurrentProfile(ProfileActivity.this).getCustId(), new PaymentUtils.GetPaymentsCallback() {
                                @Override
                                public void onSuccess(Ws_Payments payments) {
                                    DbProvider db = new DbProvider(ProfileActivity.this);
                                    db.deletePayments(AppState.getCurrentProfile(ProfileActivity.this).getCustId());
                                    boolean paymentsFound = false;
                                    boolean defaultFound = false;
                                    boolean ccInCar = payments.isCcInCar();
                                    if (!ccInCar) {
                                        if (payments.getCreditCards() != null && !payments.getCreditCards().isEmpty()) {
                                            for (Ws_Payment payment : payments.getCreditCards()) {
                                                if (payment.isCreditCard()) {
                                                    PaymentObj pObj = new PaymentObj();
                                                    if (payment.getIsDefault()) {
                                                        defaultFound = true;
                                                    }
                                                    pObj.setDefault(payment.getIsDefault());
                                                    pObj.setDisplayStr(payment.getCreditCardInfo().getDisplayNumber());
                                                    pObj.setFopSeqNum(payment.getSeqInt());
                                                    pObj.setPaymentType(payment.getType());
                                                    db.savePayment(AppState.getCurrentProfile(ProfileActivity.this).getCustId(), pObj);
                                                    paymentsFound = true;
                                                }
                                            }
                                        }
                                    } else {
                                        PaymentObj pObj = new PaymentObj();
                                        pObj.setDefault(false);
                                        pObj.setDisplayStr("Credit card in car");
                                        pObj.setFopSeqNum(-98);
                                        pObj.setPaymentType("CC");
                                        db.savePayment(AppState.getCurrentProfile(ProfileActivity.this).getCustId(), pObj);
                                    }

                                    if (payments.isCashEnabled()) {
                                        PaymentObj pObj = new PaymentObj();
                                        pObj.setDefault((!paymentsFound || !defaultFound) || ccInCar);
                                        pObj.setDisplayStr("CASH");
                                        pObj.setFopSeqNum(-99);
                                        pObj.setPaymentType("CA");
                                        db.savePayment(AppState.getCurrentProfile(ProfileActivity.this).getCustId(), pObj);
                                    }

                                    if (payments.getAccounts() != null && !payments.getAccounts().isEmpty()) {
                                        for (Ws_MobileAccount acct : payments.getAccounts()) {
                                            db.savePayment(AppState.getCurrentProfile(ProfileActivity.this).getCustId(), acct);
                                        }
                                    }
                                }

                                @Override
                                public void onError(String msg) {
                                    new MessageDlg(ProfileActivity.this).show("Error", "Can not load payments from server " + msg);
                                }
                            });
                        }
                    } else if (res.getResultCode() == Ws_ProfileSignInGoogleResult.ResultCode.NO_PROFILE_CONNECTED_TO_THIS_GOOGLE) {
                        VerifyGoogleDlg verifyDlg = new VerifyGoogleDlg(ProfileActivity.this);
                        verifyDlg.show(new VerifyGoogleDlg.Callback() {
                            @Override
                            public void onOk(String first_name, String last_name, String phone_number, String email, boolean isChargesAccepted) {
                                saveGoogleProfileOnServer(first_name, last_name, phone_number, email, googleUserID, isChargesAccepted);
                            }
                        }, googleEmail);
                    } else if (res.getResultCode() == Ws_ProfileSignInGoogleResult.ResultCode.UNKNOWN) {

                    }
                } else if (res == null) {
                    showMsg(null, "result null");
                }
            }

            @Override
            public void onError(String msg) {
                Log.e(TAG, "THIS IS THE ERROR BEING CALLED");
                showMsg(null, msg);
            }
        });
    }

    /**
     * Links the Google id to the stored customer; on success the returned profile is stored and
     * shown in PROFILE_FOUND.
     */
    private void ConnectGoogle2Cust() {
        if (doesCurrentProfileExist()) {
            ProfileUtils.ConnectGoogle2Cust(this, DeviceUtils.getDeviceId(this), AppState.getCurrentProfile(this).getCustId(), googleUserID, new ProfileUtils.ConnectProfileCallback() {
                @Override
                public void onSuccess(Ws_Profile res) {
                    if (res != null) {
                        AppState.setCurrentProfile(ProfileActivity.this, res);
                        setMode(ActivityMode.PROFILE_FOUND, res);
                    }
                }

                @Override
                public void onError(String msg) {
                    showMsg(null, msg);
                }
            });
        }
    }

    /**
     * Revokes only when the client is connected; the result is not acted on.
     */
    private void revokeGoogleAccess() {
        if (mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                        }
                    }
            );
        }
    }

    /**
     * Access is revoked before the server unlink and whether or not the unlink runs; on success
     * the stored Google UID becomes the empty string, then PROFILE_FOUND is shown.
     */
    private void DisconnectGoogleFromCust() {
        revokeGoogleAccess();
        Ws_Profile prof = AppState.getCurrentProfile(this);
        if (prof != null && prof.getCustId() > 0 && prof.getGoogleUID() != null && !prof.getGoogleUID().isEmpty()) {
            ProfileUtils.DisconnectGoogleFromCust(this, DeviceUtils.getDeviceId(this), prof.getCustId(), prof.getGoogleUID(), new ProfileUtils.DisconnectProfileCallback() {
                @Override
                public void onSuccess(Ws_Base res) {
                    if (AppState.getCurrentProfile(ProfileActivity.this) != null) {
                        Ws_Profile profile = AppState.getCurrentProfile(ProfileActivity.this);
                        profile.setGoogleUID("");
                        AppState.setCurrentProfile(ProfileActivity.this, profile);
                        setMode(ActivityMode.PROFILE_FOUND, profile);
                    }
                }

                @Override
                public void onError(String msg) {
                    showMsg(null, msg);
                }
            });
        }
    }

    //UI

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow hides the keyboard and goes through onBackPressed, so it steps back
        // through prevModeList like the hardware back button.
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                this.onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Default form: the mode being left is pushed onto the history.
     */
    private void setMode(ActivityMode mode, Ws_Profile profile){
        setMode(mode, profile, true);
    }

    /**
     * Switches screens: records the mode being left when putOnStack is true, sets the title, drops
     * all action buttons, hides the keyboard, refills or clears the fields, and then shows,
     * enables and adds buttons for the new mode.
     */
    private void setMode(ActivityMode mode, Ws_Profile profile, boolean putOnStack){
        if (putOnStack ){
            prevModeList.addLast(currentMode);
        }

        currentMode = mode;
        toolbarLayout.setActionBarTitle(mode.getTitle());

        removeAllActionButtons();
        hideKeyboard();

        // Fields are filled only from a profile with custId above 0; the password fields are
        // cleared in both branches, so a mode change never carries a typed password along.
        if (profile != null && profile.getCustId() > 0) {
            firstNameET.setText((profile.getNameFirst() != null) ? profile.getNameFirst() : "");
            lastNameET.setText((profile.getNameLast() != null) ? profile.getNameLast() : "");
            phoneNumberET.setPhoneNumber(profile.getPhoneNumber());
            emailET.setText((profile.getEmail() != null) ? profile.getEmail() : "");
            usernameET.setText((profile.getUsername() != null) ? profile.getUsername() : "");

            passwordET.setText("");
            confirmPasswordET.setText("");

            chargeAgreementCb.setChecked(profile.isChargeAgree());
            // Once the charges agreement is accepted the checkbox is locked, matching the update
            // methods, which never set it back to false.
            if (profile.isChargeAgree()) {
                chargeAgreementCb.setEnabled(false);
            } else {
                chargeAgreementCb.setEnabled(true);
            }

            // Rounding undoes floating error, e.g. 0.15 * 100 is 15.000000000000002 and becomes
            // 15; setProgress then fires onProgressChanged, which writes the same value back.
            defaultGratuityPercent = (int) Math.round(profile.getDefaultGratuityPct() * 100);
            seekBarGratuityPercent.setProgress(defaultGratuityPercent);
        } else {
            firstNameET.setText("");
            lastNameET.setText("");
            String phoneNum = DeviceUtils.getDevicePhoneNumber(this);
            // Without a profile the phone is pre-filled from the device when it reports a number,
            // and left empty otherwise.
            phoneNumberET.setPhoneNumber( (phoneNum == null || phoneNum.trim().isEmpty())?null:phoneNum );
            emailET.setText("");
            usernameET.setText("");
            passwordET.setText("");
            confirmPasswordET.setText("");

            chargeAgreementCb.setEnabled(true);
            chargeAgreementCb.setChecked(false);

            defaultGratuityPercent = 10;
            seekBarGratuityPercent.setProgress(defaultGratuityPercent);
        }

        // The code-sign-in phone is pre-filled only while empty and not in SIGN_IN_PHONE_NUM, so
        // the number a code was sent to stays put; a device number of 15551234567 becomes
        // +15551234567.
        if (mode != ActivityMode.SIGN_IN_PHONE_NUM &&  (signInPhoneNumET.getPhoneNum() == null || signInPhoneNumET.getPhoneNum().isEmpty())) {
            String phoneNum = DeviceUtils.getDevicePhoneNumber(this);
            signInPhoneNumET.setPhoneNumber((phoneNum == null || phoneNum.trim().isEmpty()) ? null : "+" + phoneNum);
        }

        // Syncs the radio buttons, slider and label to the percent just set, so the gratuity
        // controls match the profile or the default of 10.
        setGratuityValueAndRadioButtons();
        profileNotFoundTV.setTrText(AppState.getInitParameters(this).getSystemCompany());


        // Each case sets visibility and enabled state view by view; a view that a case leaves
        // untouched keeps whatever state the previous mode gave it.
        switch (mode) {
            // Account sign-in: only the account and password rows plus the employee layout are
            // shown, with one sign-in button.
            case SIGN_IN_ACCOUNT:

                fieldLinearLayout.setVisibility(View.VISIBLE);
                firstNameLayout.setVisibility(View.GONE);
                lastNameLayout.setVisibility(View.GONE);
                phoneNumberLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                usernameLayout.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.VISIBLE);
                confirmPasswordLayout.setVisibility(View.GONE);
                gratuityLayout.setVisibility(View.GONE);
                profileNotFoundTV.setVisibility(View.GONE);
                chargeAgreementCb.setVisibility(View.GONE);
                readChargeAgreementTV.setVisibility(View.GONE);
                forgotPasswordLayout.setVisibility(View.GONE);
                signOnLayout.setVisibility(View.GONE);
                accountLayout.setVisibility(View.VISIBLE);
                employeeLayout.setVisibility(View.VISIBLE);
                signInPhoneNumReqLayout.setVisibility(View.GONE);
                signInPhoneNumLayout.setVisibility(View.GONE);
                signInActivationCodeLayout.setVisibility(View.GONE);

                signInPhoneNumET.setEnabled(false);
                signInActivationCodeET.setEnabled(false);
                accountET.setEnabled(true);
                firstNameET.setEnabled(false);
                lastNameET.setEnabled(false);
                phoneNumberET.setEnabled(false);
                emailET.setEnabled(false);
                usernameET.setEnabled(false);
                passwordET.setEnabled(true);
                confirmPasswordET.setEnabled(false);
                for (int i = 0; i < gratuityRadioGroup.getChildCount(); i++) {
                    gratuityRadioGroup.getChildAt(i).setEnabled(false);
                }
                seekBarGratuityPercent.setEnabled(false);

                addActionButton("Sign in with account", loginAcctActionListener);
                break;
            case CREATE_NEW:

                fieldLinearLayout.setVisibility(View.VISIBLE);
                firstNameLayout.setVisibility(View.VISIBLE);
                lastNameLayout.setVisibility(View.VISIBLE);
                phoneNumberLayout.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.VISIBLE);
                // With Aleph or email login the username row is hidden; getUserNameFromView then
                // reads the email field when email-as-login is set.
                if (AppState.getInitParameters(this).isUseAlephLogin() || AppState.getInitParameters(this).isUseEmailAsLogin()) {
                    usernameLayout.setVisibility(View.GONE);
                } else {
                    usernameLayout.setVisibility(View.VISIBLE);
                }
                passwordLayout.setVisibility(View.VISIBLE);
                confirmPasswordLayout.setVisibility(View.VISIBLE);
                gratuityLayout.setVisibility(View.VISIBLE);
                profileNotFoundTV.setVisibility(View.GONE);
                chargeAgreementCb.setVisibility(View.VISIBLE);
                readChargeAgreementTV.setVisibility(View.VISIBLE);
                forgotPasswordLayout.setVisibility(View.GONE);
                signOnLayout.setVisibility(View.GONE);
                accountLayout.setVisibility(View.GONE);
                employeeLayout.setVisibility(View.GONE);
                signInPhoneNumReqLayout.setVisibility(View.GONE);
                signInPhoneNumLayout.setVisibility(View.GONE);
                signInActivationCodeLayout.setVisibility(View.GONE);

                signInPhoneNumET.setEnabled(false);
                signInActivationCodeET.setEnabled(false);
                accountET.setEnabled(false);
                firstNameET.setEnabled(true);
                lastNameET.setEnabled(true);
                phoneNumberET.setEnabled(true);
                emailET.setEnabled(true);
                usernameET.setEnabled(true);
                passwordET.setEnabled(true);
                confirmPasswordET.setEnabled(true);
                for (int i = 0; i < gratuityRadioGroup.getChildCount(); i++) {
                    gratuityRadioGroup.getChildAt(i).setEnabled(true);
                }
                seekBarGratuityPercent.setEnabled(true);

                addActionButton("Create Profile", saveActionListener);
                break;
            // Username and password sign-in, with the forgot-password and create-profile links
            // and, when enabled, the phone-login link.
            case SIGN_IN:
                fieldLinearLayout.setVisibility(View.VISIBLE);
                firstNameLayout.setVisibility(View.GONE);
                lastNameLayout.setVisibility(View.GONE);
                phoneNumberLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                usernameLayout.setVisibility(View.VISIBLE);
                passwordLayout.setVisibility(View.VISIBLE);
                confirmPasswordLayout.setVisibility(View.GONE);
                gratuityLayout.setVisibility(View.GONE);
                profileNotFoundTV.setVisibility(View.GONE);
                chargeAgreementCb.setVisibility(View.GONE);
                readChargeAgreementTV.setVisibility(View.GONE);
                forgotPasswordLayout.setVisibility(View.VISIBLE);

                signOnLayout.setVisibility(View.VISIBLE);

                accountLayout.setVisibility(View.GONE);
                employeeLayout.setVisibility(View.GONE);


                if (AppState.getInitParameters(this).isEnablePhoneNumLogin()) {
                    signInPhoneNumReqLayout.setVisibility(View.VISIBLE);
                } else {
                    signInPhoneNumReqLayout.setVisibility(View.GONE);
                }

                signInPhoneNumLayout.setVisibility(View.GONE);
                signInActivationCodeLayout.setVisibility(View.GONE);

                signInPhoneNumET.setEnabled(false);
                signInActivationCodeET.setEnabled(false);
                accountET.setEnabled(false);
                firstNameET.setEnabled(false);
                lastNameET.setEnabled(false);
                phoneNumberET.setEnabled(false);
                emailET.setEnabled(false);
                usernameET.setEnabled(true);
                passwordET.setEnabled(true);
                confirmPasswordET.setEnabled(false);
                for (int i = 0; i < gratuityRadioGroup.getChildCount(); i++) {
                    gratuityRadioGroup.getChildAt(i).setEnabled(false);
                }
                seekBarGratuityPercent.setEnabled(false);

                // Social sign-in buttons appear only when the app is not connected to Aleph, and
                // only for a provider whose UID the stored profile does not already hold.
                if (!AppState.getInitParameters(this).isConnectedToAleph()) {
                    if (!doesFacebookUIDExist()) {
                        addFacebookActionButton("Log in with Facebook", facebookSignInListener);
                    }
                    if (!doesGoogleUIDExist()) {
                        addGoogleActionButton("Log in with Google", googleSignInListener);
                    }
                }
                addActionButton("Sign in", loginActionListener);
                break;
            // First step of phone sign-in: only the phone row is visible and editable, and the
            // button requests a code.
            case REQ_PHONE_NUM_ACTIVATION_CODE:

                fieldLinearLayout.setVisibility(View.VISIBLE);
                firstNameLayout.setVisibility(View.GONE);
                lastNameLayout.setVisibility(View.GONE);
                phoneNumberLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                usernameLayout.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.GONE);
                confirmPasswordLayout.setVisibility(View.GONE);
                gratuityLayout.setVisibility(View.GONE);
                profileNotFoundTV.setVisibility(View.GONE);
                chargeAgreementCb.setVisibility(View.GONE);
                readChargeAgreementTV.setVisibility(View.GONE);
                forgotPasswordLayout.setVisibility(View.GONE);
                signOnLayout.setVisibility(View.GONE);
                accountLayout.setVisibility(View.GONE);
                employeeLayout.setVisibility(View.GONE);
                signInPhoneNumReqLayout.setVisibility(View.GONE);
                signInPhoneNumLayout.setVisibility(View.VISIBLE);
                signInActivationCodeLayout.setVisibility(View.GONE);

                signInPhoneNumET.setEnabled(true);
                signInActivationCodeET.setEnabled(false);
                accountET.setEnabled(false);
                firstNameET.setEnabled(false);
                lastNameET.setEnabled(false);
                phoneNumberET.setEnabled(false);
                emailET.setEnabled(false);
                usernameET.setEnabled(true);
                passwordET.setEnabled(true);
                confirmPasswordET.setEnabled(false);
                for (int i = 0; i < gratuityRadioGroup.getChildCount(); i++) {
                    gratuityRadioGroup.getChildAt(i).setEnabled(false);
                }
                seekBarGratuityPercent.setEnabled(false);

                addActionButton("Send activation code", sendActivationCodeListener);

                break;
            // Second step of phone sign-in: the phone stays visible but locked to the number the
            // code was sent to, and the code field is enabled.
            case SIGN_IN_PHONE_NUM:

                fieldLinearLayout.setVisibility(View.VISIBLE);
                firstNameLayout.setVisibility(View.GONE);
                lastNameLayout.setVisibility(View.GONE);
                phoneNumberLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                usernameLayout.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.GONE);
                confirmPasswordLayout.setVisibility(View.GONE);
                gratuityLayout.setVisibility(View.GONE);
                profileNotFoundTV.setVisibility(View.GONE);
                chargeAgreementCb.setVisibility(View.GONE);
                readChargeAgreementTV.setVisibility(View.GONE);
                forgotPasswordLayout.setVisibility(View.GONE);
                signOnLayout.setVisibility(View.GONE);
                accountLayout.setVisibility(View.GONE);
                employeeLayout.setVisibility(View.GONE);
                signInPhoneNumReqLayout.setVisibility(View.GONE);
                signInPhoneNumLayout.setVisibility(View.VISIBLE);
                signInActivationCodeLayout.setVisibility(View.VISIBLE);

                signInPhoneNumET.setEnabled(false);
                signInActivationCodeET.setEnabled(true);
                accountET.setEnabled(false);
                firstNameET.setEnabled(false);
                lastNameET.setEnabled(false);
                phoneNumberET.setEnabled(false);
                emailET.setEnabled(false);
                usernameET.setEnabled(true);
                passwordET.setEnabled(true);
                confirmPasswordET.setEnabled(false);
                for (int i = 0; i < gratuityRadioGroup.getChildCount(); i++) {
                    gratuityRadioGroup.getChildAt(i).setEnabled(false);
                }
                seekBarGratuityPercent.setEnabled(false);

                addActionButton("Sign in", activationCodeSignIn);
                break;
            // Read-only view of a signed-in profile. The username row is hidden under Aleph or
            // email login, for an Aleph profile, or when the profile has no username.
            case PROFILE_FOUND:
                fieldLinearLayout.setVisibility(View.VISIBLE);
                firstNameLayout.setVisibility(View.VISIBLE);
                lastNameLayout.setVisibility(View.VISIBLE);
                phoneNumberLayout.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.VISIBLE);
                if (AppState.getInitParameters(this).isUseAlephLogin() || AppState.getInitParameters(this).isUseEmailAsLogin() || (profile != null && profile.isHasAlephProfile()) || (profile != null && (profile.getUsername() == null || profile.getUsername().isEmpty()))) {
                    usernameLayout.setVisibility(View.GONE);
                } else {
                    usernameLayout.setVisibility(View.VISIBLE);
                }
                passwordLayout.setVisibility(View.GONE);
                confirmPasswordLayout.setVisibility(View.GONE);
                gratuityLayout.setVisibility(View.VISIBLE);
                profileNotFoundTV.setVisibility(View.GONE);
                chargeAgreementCb.setVisibility(View.VISIBLE);
                readChargeAgreementTV.setVisibility(View.VISIBLE);
                forgotPasswordLayout.setVisibility(View.GONE);
                signOnLayout.setVisibility(View.GONE);
                accountLayout.setVisibility(View.GONE);
                employeeLayout.setVisibility(View.GONE);
                signInPhoneNumReqLayout.setVisibility(View.GONE);
                signInPhoneNumLayout.setVisibility(View.GONE);
                signInActivationCodeLayout.setVisibility(View.GONE);

                signInPhoneNumET.setEnabled(false);
                signInActivationCodeET.setEnabled(false);
                accountET.setEnabled(false);
                firstNameET.setEnabled(false);
                lastNameET.setEnabled(false);
                // The phone stays editable only when the number just loaded is not a valid phone
                // number, so a missing number can be added here.
                if (!phoneNumberET.isValidPhoneNumber()){
                    phoneNumberET.setEnabled(true);
                } else {
                    phoneNumberET.setEnabled(false);
                }
                emailET.setEnabled(false);
                usernameET.setEnabled(false);
                passwordET.setEnabled(false);
                confirmPasswordET.setEnabled(false);
                gratuityRadioGroup.setEnabled(false);
                for (int i = 0; i < gratuityRadioGroup.getChildCount(); i++) {
                    gratuityRadioGroup.getChildAt(i).setEnabled(false);
                }
                seekBarGratuityPercent.setEnabled(false);

                // A resend button is shown first when login is by email and the profile is
                // inactive with its email marked unverified; a null verified flag shows nothing.
                if (AppState.getInitParameters(this).isUseEmailAsLogin() && (profile != null && !profile.isActive()) && (profile.getEmailVerified() != null && !profile.getEmailVerified())){
                    addActionButtonEmailActivation("Resend Email Activation", sendEmailActivitionListener);
                }

                addActionButton("Edit profile", editProfileListener);
                if (!AppState.getInitParameters(this).isConnectedToAleph()) {
                        // The log-out button follows the login type: Facebook when the profile
                        // holds a Facebook UID and the SDK still has an access token, Google when
                        // it holds a Google UID, otherwise a plain sign out; with Aleph only the
                        // plain one appears.
                        if (doesFacebookUIDExist() && AccessToken.getCurrentAccessToken() != null) {
                            addFacebookActionButton("Log Out", signOutFacebookListener);
                        } else if (doesGoogleUIDExist()) {
                            addGoogleActionButton("Log Out", signOutGoogleListener);
                        } else {
                            addActionButton("Sign Out", signOutListener);
                        }
                } else {
                    addActionButton("Sign Out", signOutListener);
                }
                break;
            // The entire field block is hidden, leaving the company message and the Account and
            // Personal choices.
            case NO_PROFILE_ON_DEVICE:
                fieldLinearLayout.setVisibility(View.GONE);
                firstNameLayout.setVisibility(View.GONE);
                lastNameLayout.setVisibility(View.GONE);
                phoneNumberLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                usernameLayout.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.GONE);
                confirmPasswordLayout.setVisibility(View.GONE);
                gratuityLayout.setVisibility(View.GONE);
                chargeAgreementCb.setVisibility(View.GONE);
                profileNotFoundTV.setVisibility(View.VISIBLE);
                readChargeAgreementTV.setVisibility(View.GONE);
                forgotPasswordLayout.setVisibility(View.GONE);
                signOnLayout.setVisibility(View.GONE);
                accountLayout.setVisibility(View.GONE);
                employeeLayout.setVisibility(View.GONE);
                signInPhoneNumReqLayout.setVisibility(View.GONE);
                signInPhoneNumLayout.setVisibility(View.GONE);
                signInActivationCodeLayout.setVisibility(View.GONE);

                signInPhoneNumET.setEnabled(false);
                signInActivationCodeET.setEnabled(false);
                accountET.setEnabled(false);
                firstNameET.setEnabled(false);
                lastNameET.setEnabled(false);
                phoneNumberET.setEnabled(false);
                emailET.setEnabled(false);
                usernameET.setEnabled(false);
                passwordET.setEnabled(false);
                confirmPasswordET.setEnabled(false);
                for (int i = 0; i < gratuityRadioGroup.getChildCount(); i++) {
                    gratuityRadioGroup.getChildAt(i).setEnabled(false);
                }
                seekBarGratuityPercent.setEnabled(false);

                addActionButton("Account", accountActionListener);
                addActionButton("Personal", personalActionListener);
                break;
            // Editable profile that still lacks a login; the password rows let credentials be
            // added. The gratuity radio buttons are not touched here, so they keep their previous
            // enabled state.
            case UNSAVED_PROFILE:
                fieldLinearLayout.setVisibility(View.VISIBLE);
                firstNameLayout.setVisibility(View.VISIBLE);
                lastNameLayout.setVisibility(View.VISIBLE);
                phoneNumberLayout.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.VISIBLE);
                if (AppState.getInitParameters(this).isUseAlephLogin() || AppState.getInitParameters(this).isUseEmailAsLogin() || (profile != null && profile.isHasAlephProfile())) {
                    usernameLayout.setVisibility(View.GONE);
                } else {
                    usernameLayout.setVisibility(View.VISIBLE);
                }
                passwordLayout.setVisibility(View.VISIBLE);
                confirmPasswordLayout.setVisibility(View.VISIBLE);
                gratuityLayout.setVisibility(View.VISIBLE);
                chargeAgreementCb.setVisibility(View.VISIBLE);
                profileNotFoundTV.setVisibility(View.GONE);
                readChargeAgreementTV.setVisibility(View.VISIBLE);
                forgotPasswordLayout.setVisibility(View.GONE);
                signOnLayout.setVisibility(View.GONE);
                accountLayout.setVisibility(View.GONE);
                employeeLayout.setVisibility(View.GONE);
                signInPhoneNumReqLayout.setVisibility(View.GONE);
                signInPhoneNumLayout.setVisibility(View.GONE);
                signInActivationCodeLayout.setVisibility(View.GONE);

                signInPhoneNumET.setEnabled(false);
                signInActivationCodeET.setEnabled(false);
                accountET.setEnabled(false);
                firstNameET.setEnabled(true);
                lastNameET.setEnabled(true);
                phoneNumberET.setEnabled(true);
                emailET.setEnabled(true);
                usernameET.setEnabled(true);
                passwordET.setEnabled(true);
                confirmPasswordET.setEnabled(true);
                seekBarGratuityPercent.setEnabled(true);

                addActionButton("Update Profile", updateUnsavedProfileActionListener);

                // The log-out choice here depends on Aleph login rather than on the Aleph
                // connection, and the Google option uses a plain action button.
                if (!AppState.getInitParameters(this).isUseAlephLogin()) {
                    if (doesFacebookUIDExist()) {
                        addFacebookActionButton("Log Out", signOutFacebookListener);
                    } else if (doesGoogleUIDExist()) {
                        addActionButton("Log Out", signOutGoogleListener);
                    } else {
                        addActionButton("Sign Out", signOutListener);
                    }
                } else {
                    addActionButton("Sign Out", signOutListener);
                }
                break;
            // Editable profile. When the username row applies, an existing username locks it and
            // hides the password rows, while a missing one enables all three so credentials can be
            // added.
            case EDIT_PROFILE:
                fieldLinearLayout.setVisibility(View.VISIBLE);
                firstNameLayout.setVisibility(View.VISIBLE);
                lastNameLayout.setVisibility(View.VISIBLE);
                phoneNumberLayout.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.VISIBLE);
                if (AppState.getInitParameters(this).isUseAlephLogin() || AppState.getInitParameters(this).isUseEmailAsLogin() || (profile != null && profile.isHasAlephProfile())) {
                    usernameLayout.setVisibility(View.GONE);
                } else {
                    if (profile != null) {
                        usernameLayout.setVisibility(View.VISIBLE);
                        if (profile.getUsername() != null && !profile.getUsername().isEmpty()) {
                            usernameET.setEnabled(false);
                            passwordET.setEnabled(false);

                            passwordLayout.setVisibility(View.GONE);
                            confirmPasswordLayout.setVisibility(View.GONE);

                            confirmPasswordET.setEnabled(false);
                        } else {
                            usernameET.setEnabled(true);

                            passwordLayout.setVisibility(View.VISIBLE);
                            passwordET.setEnabled(true);
                            confirmPasswordLayout.setVisibility(View.VISIBLE);

                            confirmPasswordET.setEnabled(true);
                        }
                    } else {
                        passwordLayout.setVisibility(View.GONE);
                        confirmPasswordLayout.setVisibility(View.GONE);
                    }
                }
                profileNotFoundTV.setVisibility(View.GONE);
                gratuityLayout.setVisibility(View.VISIBLE);
                chargeAgreementCb.setVisibility(View.VISIBLE);
                readChargeAgreementTV.setVisibility(View.VISIBLE);
                forgotPasswordLayout.setVisibility(View.GONE);
                signOnLayout.setVisibility(View.GONE);
                accountLayout.setVisibility(View.GONE);
                employeeLayout.setVisibility(View.GONE);
                signInPhoneNumReqLayout.setVisibility(View.GONE);
                signInPhoneNumLayout.setVisibility(View.GONE);
                signInActivationCodeLayout.setVisibility(View.GONE);

                signInPhoneNumET.setEnabled(false);
                signInActivationCodeET.setEnabled(false);
                accountET.setEnabled(false);
                firstNameET.setEnabled(true);
                lastNameET.setEnabled(true);
                phoneNumberET.setEnabled(true);
                // Email stays editable unless Aleph or email login is on and the profile is an
                // Aleph profile with a non-blank email.
                if ((!AppState.getInitParameters(this).isUseAlephLogin() && !AppState.getInitParameters(this).isUseEmailAsLogin()) || (profile == null || !profile.isHasAlephProfile() || profile.getEmail() == null || profile.getEmail().trim().isEmpty()) ) {
                    emailET.setEnabled(true);
                } else {
                    emailET.setEnabled(false);
                }
                for (int i = 0; i < gratuityRadioGroup.getChildCount(); i++) {
                    gratuityRadioGroup.getChildAt(i).setEnabled(true);
                }
                seekBarGratuityPercent.setEnabled(true);
                // Change Password appears only when the profile has a username, or an email under
                // Aleph login.
                if (this.doesCurrentProfileUsernameExist()) {
                    addActionButtonChangePassword("Change Password", changePasswordListener);
                }
                addActionButton("Update Profile", updateProfileListener);
                // Each provider shows Disconnect when linked; Connect is offered only when neither
                // provider is linked. Example: with no links both Connect buttons show, while with
                // Facebook linked only Disconnect Facebook shows.
                if (!AppState.getInitParameters(this).isConnectedToAleph()) {
                    if (doesFacebookUIDExist()) {
                        addFacebookActionButton("Disconnect Facebook", facebookDisconnectListener);
                    } else if (!doesGoogleUIDExist()) {
                        addFacebookActionButton("Connect Facebook", facebookConnectListener);
                    }
                    if (doesGoogleUIDExist()) {
                        addGoogleActionButton("Disconnect Google", googleDisconnectListener);
                    } else if (!doesFacebookUIDExist()){
                        addGoogleActionButton("Connect Google", googleConnectListener);
                    }
                }
                break;
        }
    }//end of setMode()

    /**
     * A null or blank message shows nothing; a missing title falls back to "Error".
     */
    private void showMsg(String title, String msg) {
        if (msg != null && !msg.trim().isEmpty()) {
            if (title != null && !title.isEmpty()) {
                new MessageDlg(ProfileActivity.this).show(title, msg);
            } else {
                new MessageDlg(ProfileActivity.this).show("Error", msg);
            }
        }
    }

    /**
     * Hides the keyboard before finishing.
     */
    private void closeActivity() {
        hideKeyboard();
        finish();
    }

    /**
     * Hides the soft keyboard using the window token of each main input field.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(firstNameET.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(lastNameET.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(emailET.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(phoneNumberET.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(usernameET.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordET.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(confirmPasswordET.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(accountET.getWindowToken(), 0);
    }

    /**
     * Creates a new 50dp button in actionBtnWrap with 10dp side and bottom margins; only the first
     * button gets a 10dp top margin, so stacked buttons are 10dp apart. It must follow
     * removeAllActionButtons, or buttons pile up.
     */
    private TrButton addActionButton(String text, View.OnClickListener listener) {
        TrButton btn = new TrButton(this);
        btn.setOnClickListener(listener);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) DisplayUtils.dp2pixel(this, 50));
        int margin = (int) DisplayUtils.dp2pixel(this, 10);
        lp.setMargins(margin, (actionBtnWrap.getChildCount() > 0) ? 0 : margin, margin, margin);
        btn.setLayoutParams(lp);

        Typeface font = RobotoTypefaceManager.obtainTypeface(ProfileActivity.this, RobotoTypefaceManager.ROBOTO_MEDIUM);
        btn.setTrText(text);
        btn.setTextAppearance(this, R.style.ButtonStyle_ActionButton_Text);
        btn.setTypeface(font);
        btn.setBackgroundResource(R.drawable.selector_button_background_company);
        actionBtnWrap.addView(btn);
        return btn;
    }

    /**
     * Same layout as addActionButton but with the urgent background, marking the resend-activation
     * action.
     */
    private TrButton addActionButtonEmailActivation(String text, View.OnClickListener listener) {
        TrButton btn = new TrButton(this);
        btn.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) DisplayUtils.dp2pixel(this, 50));
        int margin = (int) DisplayUtils.dp2pixel(this, 10);
        lp.setMargins(margin, (actionBtnWrap.getChildCount() > 0) ? 0 : margin, margin, margin);
        btn.setLayoutParams(lp);

        Typeface font = RobotoTypefaceManager.obtainTypeface(ProfileActivity.this, RobotoTypefaceManager.ROBOTO_MEDIUM);
        btn.setTrText(text);
        btn.setTextAppearance(this, R.style.ButtonStyle_ActionButton_Text);
        btn.setTypeface(font);
        btn.setBackgroundResource(R.drawable.selector_button_background_urgent);
        actionBtnWrap.addView(btn);
        return btn;
    }


    /**
     * Goes into the secondary row with no top margin, so it is hidden with that row while the
     * keyboard is open.
     */
    private TrButton addActionButtonChangePassword(String text, View.OnClickListener listener) {
        TrButton btn = new TrButton(this);
        btn.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) DisplayUtils.dp2pixel(this, 50));
        int margin = (int) DisplayUtils.dp2pixel(this, 10);
        lp.setMargins(margin, 0, margin, margin);
        btn.setLayoutParams(lp);

        Typeface font = RobotoTypefaceManager.obtainTypeface(ProfileActivity.this, RobotoTypefaceManager.ROBOTO_MEDIUM);
        btn.setTrText(text);
        btn.setTextAppearance(this, R.style.ButtonStyle_ActionButton_Text);
        btn.setTypeface(font);
        btn.setBackgroundResource(R.drawable.selector_button_background_company);
        actionBtnWrapOther.addView(btn);
        return btn;
    }

    /**
     * Restyles the shared facebookButton and adds it to the secondary row; it must have been
     * removed from its parent first, as removeAllActionButtons does, because addView rejects a
     * view that already has a parent. The icon bounds are raw pixels, not dp.
     */
    private TrButton addFacebookActionButton(String msg, View.OnClickListener listener) {
        facebookButton.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) DisplayUtils.dp2pixel(this, 50));
        int margin = (int) DisplayUtils.dp2pixel(this, 10);
        lp.setMargins(margin, 0, margin, margin);
        facebookButton.setLayoutParams(lp);
        Typeface font = RobotoTypefaceManager.obtainTypeface(ProfileActivity.this, RobotoTypefaceManager.ROBOTO_MEDIUM);
        facebookButton.setTrText(msg);
        facebookButton.setTextAppearance(this, R.style.ButtonStyle_ActionButton_Text);
        facebookButton.setTypeface(font);
        facebookButton.setBackgroundResource(R.drawable.selector_button_background_facebook);
        Drawable img = getResources().getDrawable(R.drawable.facebook_icon);
        img.setBounds(0, 0, 85, 85);
        facebookButton.setCompoundDrawables(img, null, null, null);
        actionBtnWrapOther.addView(facebookButton);
        return facebookButton;
    }

    /**
     * Same reuse rule as the Facebook button, with a 90-pixel Google icon and the Google
     * background.
     */
    private TrButton addGoogleActionButton(String msg, View.OnClickListener listener) {
        googleButton.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) DisplayUtils.dp2pixel(this, 50));
        int margin = (int) DisplayUtils.dp2pixel(this, 10);
        lp.setMargins(margin, 0, margin, margin);
        googleButton.setLayoutParams(lp);
        Typeface font = RobotoTypefaceManager.obtainTypeface(ProfileActivity.this, RobotoTypefaceManager.ROBOTO_MEDIUM);
        googleButton.setTrText(msg);
        googleButton.setTextAppearance(this, R.style.ButtonStyle_ActionButton_Text);
        googleButton.setTypeface(font);
        googleButton.setBackgroundResource(R.drawable.selector_button_background_google);
        Drawable img = getResources().getDrawable(R.drawable.btn_google_light_normal);
        img.setBounds(0, 0, 90, 90);
        googleButton.setCompoundDrawables(img, null, null, null);
        actionBtnWrapOther.addView(googleButton);
        return googleButton;
    }

    /**
     * Clears both rows, which also detaches the reused social buttons so they can be added again.
     */
    private void removeAllActionButtons() {
        actionBtnWrap.removeAllViews();
        actionBtnWrapOther.removeAllViews();
    }

    /**
     * Checks run in order and stop at the first failure with a message: names, phone, SIGN_IN
     * credentials, password rules for a stored profile still lacking a username, the CREATE_NEW
     * password match, and the email. Disabled fields are skipped, so what gets checked follows the
     * mode set by setMode.
     */
    private boolean isAllProfileFieldsValid() {
        boolean valid = false;
        boolean emailReq = AppState.getInitParameters(this).isEmailReq();

        if (firstNameET.getText().toString().trim().isEmpty() && firstNameET.isEnabled()) {
            showMsg(null, "First Name can not be empty");
        } else if (lastNameET.getText().toString().trim().isEmpty() && lastNameET.isEnabled()) {
            showMsg(null, "Last Name can not be empty");
        } else if (!phoneNumberET.isValidPhoneNumber() && phoneNumberET.isEnabled()) {
            showMsg(null, "Phone Number is invalid");
        } else if (currentMode != ActivityMode.SIGN_IN || checkUsernamePassword(false)) {
            if (AppState.getCurrentProfile(this) != null && AppState.getCurrentProfile(this).getCustId() > 0) {
                Ws_Profile profile = AppState.getCurrentProfile(this);
                // Applies when the stored username is null, or blank while the screen holds a
                // username to save.
                if (profile.getUsername() == null || (profile.getUsername().trim().isEmpty() && !getUserNameFromView().isEmpty())) {
                    if (passwordET.getText().toString().trim().isEmpty()  && passwordET.isEnabled()) {
                        showMsg(null, "Password can not be empty");
                        return valid;
                    } else if (confirmPasswordET.getText().toString().trim().isEmpty()  && confirmPasswordET.isEnabled()) {
                        showMsg(null, "Confirm Password can not be empty");
                        return valid;
                    } else if (!ValidationUtils.isPasswordMatching(passwordET.getText().toString().trim(), confirmPasswordET.getText().toString().trim()) && passwordET.isEnabled() && confirmPasswordET.isEnabled()) {
                        showMsg(null, "Passwords do not match");
                        return valid;
                    }
                }
            }

            // In CREATE_NEW a typed password must match its confirmation, even though credentials
            // are optional there.
            if (currentMode == ActivityMode.CREATE_NEW && !passwordET.getText().toString().trim().isEmpty()
                    && !ValidationUtils.isPasswordMatching(passwordET.getText().toString().trim(), confirmPasswordET.getText().toString().trim())) {
                showMsg(null, "Passwords do not match");
                return valid;
            }

            if (emailET.isEnabled()) {
                String emailStr = emailET.getText().toString().trim();
                // With email required it must be present and valid; otherwise an empty email
                // passes and only a non-empty one is validated.
                if (emailReq) {
                    if (emailStr.isEmpty() || !ValidationUtils.isEmailValid(emailStr)) {
                        showMsg(null, "Email required but is it empty or invalid");
                        return valid;
                    }
                } else if (!emailReq) {
                    if (!emailStr.isEmpty() && !ValidationUtils.isEmailValid(emailStr)) {
                        showMsg(null, "Email is invalid");
                        return valid;
                    }
                }
            }

            valid = true;
        }
        return valid;
    }


    /**
     * Returns whether the username and password fields are complete and matching; quiet suppresses
     * the dialogs for callers that only need the answer. A username is demanded only when neither
     * Aleph nor email login is on, so the ternary then checks usernameET.
     */
    private boolean checkUsernamePassword( boolean quiet) {
        boolean valid = false;
        if ((!AppState.getInitParameters(this).isUseAlephLogin() && !AppState.getInitParameters(this).isUseEmailAsLogin()) && getUserNameFromView().isEmpty() && (AppState.getInitParameters(this).isUseEmailAsLogin()?(emailET.isEnabled()):(usernameET.isEnabled()))) {
            if (!quiet){
                showMsg(null, "Username can not be empty");
            }
        } else if (passwordET.getText().toString().trim().isEmpty() && passwordET.isEnabled()) {
            if (!quiet){
                showMsg(null, "Password can not be empty");
            }
        } else if (confirmPasswordET.getText().toString().trim().isEmpty() && confirmPasswordET.isEnabled()) {
            if (!quiet){
                showMsg(null, "Confirm Password can not be empty");
            }
        } else if (!ValidationUtils.isPasswordMatching(passwordET.getText().toString().trim(), confirmPasswordET.getText().toString().trim()) && passwordET.isEnabled() && confirmPasswordET.isEnabled()) {
            if (!quiet){
                showMsg(null, "Passwords do not match");
            }
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Default form: close the activity after a successful save.
     */
    private boolean saveUsernamePassword(Context context) {
        return saveUsernamePassword(context, true);
    }

    /**
     * Under Aleph login nothing is sent and false is returned. Otherwise true is returned at once,
     * whether a request was sent or the stored profile was null; callers in this code do not read
     * the value.
     */
    private boolean saveUsernamePassword(Context context, boolean closeActivity) {
        boolean result;
        if (!AppState.getInitParameters(context).isUseAlephLogin()) {
            final Ws_Profile profile = AppState.getCurrentProfile(ProfileActivity.this);
            if (profile != null) {

                final String username = getUserNameFromView();
                final String password = passwordET.getText().toString().trim();
                ProfileUtils.saveUsernamePassword(this, profile, username, password, null, new ProfileUtils.SaveUsernamePasswordCallback() {
                    @Override
                    public void onSuccess(String serverMessage) {
                        // On success the username is set on the stored profile, then the activity
                        // closes or PROFILE_FOUND is shown; a server message appears afterwards as
                        // a warning.
                        Ws_Profile p = AppState.getCurrentProfile(ProfileActivity.this);
                        p.setUsername(username);
                        AppState.setCurrentProfile(ProfileActivity.this, p);
                        if (closeActivity) {
                            preCloseActivity();
                        } else {
                            setMode(ActivityMode.PROFILE_FOUND, p);
                        }
                        if (serverMessage != null && !serverMessage.isEmpty()) {
                            showMsg("Warning", serverMessage);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        showMsg(null, "Can not save profile on server :" + msg);
                    }
                });
            }
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Posting to the handler runs the close after the current callback has finished. Without
     * email-based login the activity closes at once; with it, a verification dialog is shown, and
     * either OK or dismissal closes the activity.
     */
    private void preCloseActivity() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!AppState.getInitParameters(ProfileActivity.this).isUseAlephLogin() && !AppState.getInitParameters(ProfileActivity.this).isUseEmailAsLogin()) {
                    closeActivity();
                } else {
                    new MessageDlg(ProfileActivity.this).show("Success", "Check your email for Account Verification", new MessageDlg.Callback() {
                        @Override
                        public void onOk() {
                            closeActivity();
                        }

                        @Override
                        public void onDismiss() {
                            closeActivity();
                        }
                    });
                }
            }
        });
    }

    private void saveUsernamePasswordOnDisconnectFB(String username, String password) {
        final Ws_Profile profile = AppState.getCurrentProfile(ProfileActivity.this);
        if (profile != null) {
            // Copied to a final local so the anonymous callback can capture it; on success the
            // username is stored before the Facebook unlink runs, so the profile keeps a login
            // afterwards.
            final String finalUsername = username;
            ProfileUtils.saveUsernamePassword(this, profile, username, password, null, new ProfileUtils.SaveUsernamePasswordCallback() {
                @Override
                public void onSuccess(String serverMessage) {
                    Ws_Profile p = AppState.getCurrentProfile(ProfileActivity.this);
                    p.setUsername(finalUsername);
                    AppState.setCurrentProfile(ProfileActivity.this, p);
                    DisconnectFBFromCust();
                    if (serverMessage != null && !serverMessage.isEmpty()) {
                        showMsg("Warning", serverMessage);
                    }
                }

                @Override
                public void onError(String msg) {
                    showMsg(null, "Can not save profile on server :" + msg);
                }
            });
        }
    }

    private void saveUsernamePasswordOnDisconnectGoogle(String username, String password) {
        final Ws_Profile profile = AppState.getCurrentProfile(ProfileActivity.this);
        if (profile != null) {
            // Same as the Facebook variant: the username is stored first, then
            // DisconnectGoogleFromCust revokes access and unlinks.
            final String finalUsername = username;
            ProfileUtils.saveUsernamePassword(this, profile, username, password, null, new ProfileUtils.SaveUsernamePasswordCallback() {
                @Override
                public void onSuccess(String serverMessage) {
                    Ws_Profile p = AppState.getCurrentProfile(ProfileActivity.this);
                    p.setUsername(finalUsername);
                    AppState.setCurrentProfile(ProfileActivity.this, p);
                    DisconnectGoogleFromCust();
                    if (serverMessage != null && !serverMessage.isEmpty()) {
                        showMsg("Warning", serverMessage);
                    }
                }

                @Override
                public void onError(String msg) {
                    showMsg(null, "Can not save profile on server :" + msg);
                }
            });
        }
    }
    
    /**
     * Sends the stored username with the new and previous passwords; on success the profile is
     * stored again, a confirmation is shown and the screen returns to PROFILE_FOUND.
     */
    private void changePassword(String password, String prevPassword) {
        final Ws_Profile profile = AppState.getCurrentProfile(ProfileActivity.this);
        if (profile != null) {
            final String username = profile.getUsername();
            ProfileUtils.saveUsernamePassword(this, profile, username, password , prevPassword, new ProfileUtils.SaveUsernamePasswordCallback() {
                @Override
                public void onSuccess(String serverMessage) {
                    Ws_Profile p = AppState.getCurrentProfile(ProfileActivity.this);
                    p.setUsername(username);
                    AppState.setCurrentProfile(ProfileActivity.this, p);
                    hideKeyboard();
                    showMsg("Password", "Password Changed");
                    setMode(ActivityMode.PROFILE_FOUND, p);
                    if (serverMessage != null && !serverMessage.isEmpty()) {
                        showMsg("Warning", serverMessage);
                    }
                }

                @Override
                public void onError(String msg) {
                    showMsg(null, "Can not save profile on server :" + msg);
                }
            });
        }
    }

    /**
     * An empty UID counts as absent, matching the empty string written by DisconnectFBFromCust.
     */
    private boolean doesFacebookUIDExist() {
        return AppState.getCurrentProfile(this) != null && AppState.getCurrentProfile(this).getFacebookUID() != null
                && !AppState.getCurrentProfile(this).getFacebookUID().equals("");
    }

    /**
     * Same rule for Google, matching the empty string written by DisconnectGoogleFromCust.
     */
    private boolean doesGoogleUIDExist() {
        return AppState.getCurrentProfile(this) != null && AppState.getCurrentProfile(this).getGoogleUID() != null
                && !AppState.getCurrentProfile(this).getGoogleUID().equals("");
    }

    /**
     * A stored profile counts only with a custId above 0; this decides link-or-sign-in after
     * Facebook and Google logins.
     */
    private boolean doesCurrentProfileExist() {
        return AppState.getCurrentProfile(this) != null && AppState.getCurrentProfile(this).getCustId() > 0;
    }

    /**
     * True for a real profile with a username, or with an email under Aleph login; it decides
     * whether a disconnect first needs new credentials and whether Change Password is shown.
     */
    private boolean doesCurrentProfileUsernameExist() {
        return AppState.getCurrentProfile(this) != null && AppState.getCurrentProfile(this).getCustId() > 0 && ((AppState.getCurrentProfile(this).getUsername() != null
                && !AppState.getCurrentProfile(this).getUsername().isEmpty()) || (AppState.getInitParameters(this).isUseAlephLogin() && AppState.getCurrentProfile(this).getEmail() != null
                && !AppState.getCurrentProfile(this).getEmail().isEmpty()));
    }

    /**
     * Each icon is looked up by name first; setSpecificIcon falls back to a recoloured built-in
     * drawable chosen by the view id.
     */
    private void setAllCompanyIcons() {
        setSpecificIcon(ivFirstName, "user_icon.png");
        setSpecificIcon(ivLastName, "user_icon.png");
        setSpecificIcon(ivPhoneNumber, "phonenumber_icon.png");
        setSpecificIcon(ivEmail, "email_icon.png");
        setSpecificIcon(ivUsername, "user_icon.png");
        setSpecificIcon(ivPassword, "password_icon.png");
        setSpecificIcon(ivConfirmPassword, "password_icon.png");
        setSpecificIcon(ivAccount, "user_icon.png");
        setSpecificIcon(ivSignInPhoneNum, "phonenumber_icon.png");
        setSpecificIcon(ivSignInActivationCode, "password_icon.png");
    }

    /**
     * An exact 10, 15 or 20 selects its radio button and hides the slider; any other value, 0
     * included, selects Other and shows it. Example: 12 checks Other, shows the slider and labels
     * "12 %". setChecked fires onCheckedChanged, which keeps the same value.
     */
    private void setGratuityValueAndRadioButtons() {
        if (defaultGratuityPercent == GRATUITY_PERCENT_10) {
            radio1.setChecked(true);
            gratuitySliderLayout.setVisibility(View.GONE);
        } else if (defaultGratuityPercent == GRATUITY_PERCENT_15) {
            radio2.setChecked(true);
            gratuitySliderLayout.setVisibility(View.GONE);
        } else if (defaultGratuityPercent == GRATUITY_PERCENT_20) {
            radio3.setChecked(true);
            gratuitySliderLayout.setVisibility(View.GONE);
        } else {
            radioOther.setChecked(true);
            gratuitySliderLayout.setVisibility(View.VISIBLE);
        }
        setGratuityPercentTV_Value(defaultGratuityPercent);
    }

    /**
     * Normal label: grey text with the percent, e.g. "15 %".
     */
    private void setGratuityPercentTV_Value(int value) {
        gratuityPercentTV.setTextColor(this.getResources().getColor(R.color.material_grey_700));
        gratuityPercentTV.setTrText( value + " %");
    }

    /**
     * Warning label in red, used by the slider when it reaches 0.
     */
    private void setGratuityPercentTV_Warning() {
        gratuityPercentTV.setTextColor(this.getResources().getColor(R.color.material_red_400));
        gratuityPercentTV.setTrText("Don't forget to set a default tip percent");
    }

    /**
     * Loads the named icon at 35dp square; when that returns null the fallback drawable is picked
     * by the view id, not by iconName, and an id not listed gets no image.
     */
    private void setSpecificIcon(ImageView iv, String iconName) {
        Bitmap icon = IconUtils.loadIcon(this, iconName, (int)DisplayUtils.dp2pixel(this,35), (int)DisplayUtils.dp2pixel(this,35), IconUtils.ScaleMode.EXACTLY);
        int viewId = iv.getId();

        if (viewId == R.id.ap_firstname_imageview) {
            if (icon != null) {
                iv.setImageBitmap(icon);
            } else {
                Drawable d = IconUtils.recolorIcon(this, R.drawable.user_icon);
                iv.setImageDrawable(d);
            }
        } else if (viewId == R.id.ap_lastname_imageview) {
            if (icon != null) {
                iv.setImageBitmap(icon);
            } else {
                Drawable d = IconUtils.recolorIcon(this, R.drawable.user_icon);
                iv.setImageDrawable(d);
            }
        } else if (viewId == R.id.ap_phonenum_imageview) {
            if (icon != null) {
                iv.setImageBitmap(icon);
            } else {
                Drawable d = IconUtils.recolorIcon(this, R.drawable.phonenumber_icon);
                iv.setImageDrawable(d);
            }
        } else if (viewId == R.id.ap_email_imageview) {
            if (icon != null) {
                iv.setImageBitmap(icon);
            } else {
                Drawable d = IconUtils.recolorIcon(this, R.drawable.email_icon);
                iv.setImageDrawable(d);
            }
        } else if (viewId == R.id.ap_username_imageview) {
            if (icon != null) {
                iv.setImageBitmap(icon);
            } else {
                Drawable d = IconUtils.recolorIcon(this, R.drawable.user_icon);
                iv.setImageDrawable(d);
            }
        } else if (viewId == R.id.ap_password_imageview) {
            if (icon != null) {
                iv.setImageBitmap(icon);
            } else {
                Drawable d = IconUtils.recolorIcon(this, R.drawable.password_icon);
                iv.setImageDrawable(d);
            }
        } else if (viewId == R.id.ap_confirm_password_imageview) {
            if (icon != null) {
                iv.setImageBitmap(icon);
            } else {
                Drawable d = IconUtils.recolorIcon(this, R.drawable.password_icon);
                iv.setImageDrawable(d);
            }
        } else if (viewId == R.id.ap_account_imageview) {
            if (icon != null) {
                iv.setImageBitmap(icon);
            } else {
                Drawable d = IconUtils.recolorIcon(this, R.drawable.user_icon);
                iv.setImageDrawable(d);
            }
        } else if (viewId == R.id.ap_sign_in_phone_num_imageview) {
            if (icon != null) {
                iv.setImageBitmap(icon);
            } else {
                Drawable d = IconUtils.recolorIcon(this, R.drawable.phonenumber_icon);
                iv.setImageDrawable(d);
            }
        } else if (viewId == R.id.ap_sign_in_activation_code_imageview) {
            if (icon != null) {
                iv.setImageBitmap(icon);
            } else {
                Drawable d = IconUtils.recolorIcon(this, R.drawable.password_icon);
                iv.setImageDrawable(d);
            }
        }
    }

    /**
     * A preset sets 10, 15 or 20 and hides the slider; Other keeps the current percent and shows
     * the slider. The label and slider are then updated, and setProgress triggers
     * onProgressChanged with the same value, e.g. Other at 15 shows the slider at 15.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.ap_gratuity_radio_1) {
            defaultGratuityPercent = GRATUITY_PERCENT_10;
            gratuitySliderLayout.setVisibility(View.GONE);
        } else if (checkedId == R.id.ap_gratuity_radio_2) {
            defaultGratuityPercent = GRATUITY_PERCENT_15;
            gratuitySliderLayout.setVisibility(View.GONE);
        } else if (checkedId == R.id.ap_gratuity_radio_3) {
            defaultGratuityPercent = GRATUITY_PERCENT_20;
            gratuitySliderLayout.setVisibility(View.GONE);
        } else if (checkedId == R.id.ap_gratuity_radio_other) {
            gratuitySliderLayout.setVisibility(View.VISIBLE);
        }
        setGratuityPercentTV_Value(defaultGratuityPercent);
        seekBarGratuityPercent.setProgress(defaultGratuityPercent);
    }

    /**
     * Asks the server about the account. Not validated: it is added as a payment account.
     * Validated with options: the entered employee id must match one exactly to sign in, else
     * isMust decides between an error and adding the account. Validated without options: error.
     * Null: server error.
     */
    private void checkAccount(final String account, final String password) {
        ProfileUtils.checkAccountForLogin(this, account, password, new ProfileUtils.CheckAccountForLoginCallback() {
            @Override
            public void onSuccess(final Ws_AcctReq res) {
                if (res != null) {
                    if (res.isValidate()) {
                        if (res.getOptions() != null && !res.getOptions().isEmpty()) {
                            String desc = "Employee ID Request";
                            if (res.getDesc() != null && !res.getDesc().isEmpty()) {
                                desc = res.getDesc();
                            }
                            final String fDesc = desc;
                            Logger.print(TAG, "Starting question dlg");
                            new QuestionDlg(ProfileActivity.this).show(fDesc, "Enter your Information", new QuestionDlg.Callback() {
                                @Override
                                public void onOk(String data) {
                                    Logger.print(TAG, "Question dlg data = " + data);
                                    // The blank test trims, but the match does not, so "A12 " with
                                    // a trailing space does not match an option "A12".
                                    if (!data.trim().isEmpty() && res.getOptions().contains(data)) {
                                        loginWithAccount(account, password, data);
                                    } else {
                                        if (res.isMust()) {
                                            showMsg("Error", "Invalid " + fDesc);
                                        } else {
                                            addAccountAsFOP(account, password);
                                        }
                                    }
                                }
                            });
                        } else {
                            showMsg("Error", "Can not validate account");
                        }
                    } else {
                        addAccountAsFOP(account, password);
                    }
                } else {
                    showMsg("Error", "Server error, please try again later");
                }
            }

            @Override
            public void onError(String msg) {
                showMsg("Error", msg);
            }
        });
    }

    /**
     * Confirms the profile through checkProfile and adds the account as a company account under
     * its company and customer ids; success closes the activity. When an SMS code is needed, a
     * confirmed activation calls this method again to retry.
     */
    private void addAccountAsFOP(final String account, final String password) {
        Logger.print(TAG, "addAccountAsFOP for " + account + " was called");
        ProfileUtils.checkProfile(ProfileActivity.this, true, new ProfileUtils.CheckProfileCallback() {
            @Override
            public void onOk(Ws_Profile profile) {
                CompanyAccountUtils.addCompanyAccount(ProfileActivity.this, profile.getCompId(), profile.getCustId(), account, password, true, new CompanyAccountUtils.AddCompanyAccountCallback() {
                    @Override
                    public void onSuccess() {
                        closeActivity();
                    }

                    @Override
                    public void onError(String msg) {
                        new MessageDlg(ProfileActivity.this).show("Error", "Can't add account " + msg);
                    }
                });
            }

            @Override
            public void onError(String msg) {
                new MessageDlg(ProfileActivity.this).show("Error", "Can't check profile " + msg);
            }

            @Override
            public void onActivationCodeSend() {
                if (ProfileActivity.this != null) {
                    setSmsReciverRegistred(true);
                    activationCodeDialog = new ActivateProfileDlg(ProfileActivity.this);
                    activationCodeDialog.show(AppState.getCurrentProfile(ProfileActivity.this), new ActivateProfileDlg.Callback() {
                        @Override
                        public void onOk(Ws_Profile profile) {
                            profile.setActive(true);
                            AppState.setCurrentProfile(ProfileActivity.this, profile);
                            addAccountAsFOP(account, password);
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(String msg) {
                            if (ProfileActivity.this != null) {
                                ToastUtils.showError(ProfileActivity.this, "Couldn't activate profile", Toast.LENGTH_SHORT);
                            }
                        }
                    });
                }
            }

            @Override
            public void noProfileOnDevice() {

            }
        });

    }

    /**
     * Signs in with account, password and employee id; a result without a phone number first asks
     * for one, validates it and saves the profile, then setProfile stores it and refreshes
     * payments.
     */
    private void loginWithAccount(String account, String password, final String employeeId) {
        ProfileUtils.accountSignIn(this, DeviceUtils.getDeviceId(this), account, password,
                employeeId, new ProfileUtils.ProfileSignInCallback() {
                    @Override
                    public void onSuccess(final Ws_Profile res) {
                        if (res == null) {
                            showMsg("Error", "Server error, please try again later");
                        } else if (res.getPhoneNumber() == null || res.getPhoneNumber().trim().isEmpty()) {
                            new QuestionDlg(ProfileActivity.this).show("Phone number required", "Please enter your phone number", new QuestionDlg.Callback() {
                                @Override
                                public void onOk(String data) {
                                    if (ValidationUtils.isPhoneNumberValid(data)) {

                                        res.setPhoneNumber(data);
                                        ProfileUtils.saveProfile(ProfileActivity.this, res, null, new ProfileUtils.SaveProfileCallback() {
                                            @Override
                                            public void onSuccess(Ws_Profile profile, String serverMessage) {
                                                setProfile(profile);
                                            }

                                            @Override
                                            public void onError(String msg) {
                                                showMsg("Error", "Can not update profile");
                                            }
                                        });

                                    } else {
                                        showMsg("Error", "Phone number is invalid");
                                    }
                                }
                            });
                        } else {
                            setProfile(res);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        showMsg("Error", msg);
                    }
                });
    }

    /**
     * On success the user is told the code was sent and SIGN_IN_PHONE_NUM opens; the phone field
     * keeps its number because setMode only fills it when empty.
     */
    private void requestActivationCode(String phoneNum) {
        ProfileUtils.requestActivationCode(this, phoneNum, new ProfileUtils.RequestActivationCodeCallback() {
            @Override
            public void onSuccess() {
                showMsg("Login", "Activation code was sent");
                setMode(ActivityMode.SIGN_IN_PHONE_NUM, null);
            }

            @Override
            public void onError(String msg) {
                showMsg("Error", msg);
            }
        });
    }

    /**
     * Shows progress while signing in with phone and code; success goes through setProfile, and an
     * error clears only the code for another try.
     */
    private void signInWithPhoneNumber(String phoneNum, String activationCode) {
        showProgress("Signing In", 0, null);
        ProfileUtils.ProfileSignInPhoneNum(ProfileActivity.this, DeviceUtils.getDeviceId(this), phoneNum, activationCode, new ProfileUtils.ProfileSignInCallback() {
            @Override
            public void onSuccess(Ws_Profile res) {
                hideProgress();
                if (res != null) {
                    setProfile(res);
                } else {
                    showMsg(null, "Sorry! We've got server problems. Please try again later");
                }
            }

            @Override
            public void onError(String msg) {
                hideProgress();
                showMsg(null, msg);
                signInActivationCodeET.setText("");
            }
        });
    }


    /**
     * Hands the base class the root layout that the progress overlay is attached to.
     */
    @Override
    protected RelativeLayout getRootLayout() {
        return rootLayout;
    }

    @Override
    protected RelativeLayout getProgressLayout() {
        return progressLayout;
    }

    @Override
    protected TrTextView getProgressLayoutTV() {
        return progressLayoutTV;
    }

    @Override
    protected TrTextView getProgressCountdownTV() {
        return progressCountdownTV;
    }

    /**
     * This screen has no fading text, progress bar or fading layout, so these three return null to
     * the base class.
     */
    @Override
    protected TrTextView getFadingTV() {
        return null;
    }

    @Override
    protected ProgressBar getProgressBar() {
        return null;
    }

    @Override
    protected RelativeLayout getFadingProgressLayout() {
        return null;
    }

    @Override
    public void onBackPressed() {
        // The last mode is removed even when it is not used. Back restores it without pushing,
        // except from NO_PROFILE_ON_DEVICE or PROFILE_FOUND, or when it is null, where the
        // activity handles back normally. Example: SIGN_IN to CREATE_NEW, back returns to SIGN_IN,
        // back again leaves.
        ActivityMode previousMode = prevModeList.pollLast();
        if (previousMode != null &&  !(currentMode == ActivityMode.NO_PROFILE_ON_DEVICE) && !(currentMode == ActivityMode.PROFILE_FOUND) ) {
            setMode(previousMode, AppState.getCurrentProfile(this), false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called by SmsReceiver with a code: the stored phone is reduced to digits and plus signs,
     * e.g. "+1 (555) 123-4567" becomes "+15551234567", and the profile is activated. On success
     * the dialog is dismissed, the receiver unregistered, the profile marked active, and
     * credentials saved or the activity closed.
     */
    private SmsReceiver.SmsReceiverCallback SMSCallback = new SmsReceiver.SmsReceiverCallback() {
        @Override
        public void receivedActivationCode(String code) {
            Ws_Profile curProfile = AppState.getCurrentProfile(ProfileActivity.this);
            curProfile.setPhoneNumber(curProfile.getPhoneNumber().replaceAll("[^0-9+]", ""));
            ProfileUtils.activateProfile(ProfileActivity.this, curProfile, code, new ProfileUtils.ActivateProfileCallback() {
                @Override
                public void onSuccess() {
                    if (activationCodeDialog != null && activationCodeDialog.isOnScreen()) {
                        activationCodeDialog.dismissActivationDialog();
                    }
                    setSmsReciverRegistred(false);
                    Ws_Profile profile = AppState.getCurrentProfile(ProfileActivity.this);
                    profile.setActive(true);
                    AppState.setCurrentProfile(ProfileActivity.this, profile);
                    final String username = getUserNameFromView();
                    String password = passwordET.getText().toString().trim();
                    if (username != null && password != null && !username.isEmpty() && !password.isEmpty()) {
                        saveUsernamePassword(ProfileActivity.this);
                    } else {
                        preCloseActivity();
                    }
                    if (ProfileActivity.this != null) {
                        ToastUtils.showNotification(ProfileActivity.this, "Profile has been activated", Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void onError(String msg) {
                    if (ProfileActivity.this != null) {
                        new MessageDlg(ProfileActivity.this).show("Error", msg);
                    }
                }
            });
        }
    };
}
