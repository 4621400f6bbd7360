/*
 * Hosts the profile screens (start, login, sign-up, profile editor and options) in one frame, and
 * completes the Facebook and Google sign-in flows those screens start. onCreate reads the ARGS
 * flags and picks the first fragment from the profile stored in AppState; fragments then call back
 * through the IProfileActivity methods, which push more fragments onto the back stack or close the
 * activity. A social login runs Facebook's /me request or onActivityResult → handleSignInResult,
 * then either links the account to the existing customer or signs in, creating a profile through a
 * verify dialog when none is linked. A successful sign-in stores the profile in AppState, rebuilds
 * the local payment cache in DbProvider, and ends in setProfile (close) or refreshActivity(true)
 * (restart). AppState's current profile, profileOptionsFragment and the account held by
 * DeviceUtils are the state these paths share.
 */
package com.sellarel.jlimomapprototype.activity.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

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
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.AbstractProgressActivity;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.dialog.VerifyFacebookDlg2;
import com.sellarel.jlimomapprototype.dialog.VerifyGoogleDlg2;
import com.sellarel.jlimomapprototype.fragment.IBackButtonHandler;
import com.sellarel.jlimomapprototype.fragment.profile.OptionsFragment;
import com.sellarel.jlimomapprototype.fragment.profile.ProfileEditorFragment;
import com.sellarel.jlimomapprototype.fragment.profile.ProfileFragment;
import com.sellarel.jlimomapprototype.fragment.profile.ProfileFragmentFactory;
import com.sellarel.jlimomapprototype.utils.CompanyAccountUtils;
import com.sellarel.jlimomapprototype.utils.CustAffiliatePrefUtils;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.KeyboardUtils;
import com.sellarel.jlimomapprototype.utils.PaymentUtils;
import com.sellarel.jlimomapprototype.utils.ProfileUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.ToolbarLayout;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.ws.obj.Ws_Base;
import com.sellarel.ws.obj.affiliate.Ws_CustAffPref;
import com.sellarel.ws.obj.affiliate.Ws_CustAffPrefItem;
import com.sellarel.ws.obj.payment.Ws_Payment;
import com.sellarel.ws.obj.payment.Ws_Payments;
import com.sellarel.ws.obj.payment.account.Ws_AddAccountWithEmailVerificationResult;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;
import com.sellarel.ws.obj.profile.Ws_Profile;
import com.sellarel.ws.obj.profile.Ws_ProfileSignInFBResult;
import com.sellarel.ws.obj.profile.Ws_ProfileSignInGoogleResult;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains fragments for signin, signup, edit profile
 */
public class ProfileActivity3 extends AbstractProgressActivity implements IProfileActivity {

    public static final String TAG = ProfileActivity3.class.getCanonicalName();
    /**
     * onActivityResult sends results with this request code to the Google sign-in handling;
     * results with any other code go to the Facebook CallbackManager.
     */
    protected final static int RC_SIGN_IN = 8888;

    private Toolbar toolbar;
    /**
     * Holds the title view; setActivityTitle writes to it, because the action bar's own title
     * display is turned off in onCreate.
     */
    private ToolbarLayout toolbarLayout;

    /**
     * showMenu does nothing while this is null.
     */
    private Menu menu;

    // progress layout
    private RelativeLayout rootLayout;
    /**
     * Inflated in onCreate without a parent; the base class receives it through getProgressLayout,
     * together with rootLayout and the two text views below.
     */
    private RelativeLayout progressLayout;
    private TrTextView progressLayoutTV;
    private TrTextView progressCountdownTV;

    // social media
    private CallbackManager callbackManager;

    /**
     * Built in initSocialMediaCallbacks, exposed to fragments through getMGoogleApiClient, and
     * used by revokeGoogleAccess.
     */
    private GoogleApiClient mGoogleApiClient = null;

    /**
     * Read from the ARGS bundle; when true the start or login fragment is shown even if a
     * signed-in profile exists.
     */
    private boolean createNewProfile = false;
    /**
     * Also forces the start or login fragment, and makes closeActivity report RESULT_OK to the
     * caller.
     */
    private boolean addPaymentCaller = false;        // requests add new payment
    /**
     * Divided by 100.0 before storing, so the value 10 becomes a gratuity of 0.1 on profiles
     * created through Facebook or Google.
     */
    private int defaultGratuityPercent = 10;         // use this percent value in case profile is created from social media
    /**
     * Set by showOptions and cleared in onBackPressed; while it is non-null
     * isOptionsFragmentRunning returns true and social connect results reach the options switches.
     */
    private Fragment profileOptionsFragment;

    // keyboard
    private KeyboardUtils.KeyboardVisibilityListener keyboardVisibilityListener = new KeyboardUtils.KeyboardVisibilityListener() {
        @Override
        public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
            // The list returned by the fragment manager can hold null slots, hence the null check
            // before isVisible.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if(fragment != null && fragment.isVisible()) {
                    if (fragment instanceof ProfileFragment) {
                        ((ProfileFragment) fragment).setKeyboardVisible(keyboardVisible);
                    }
                }
            }
        }
    };

    /**
     * Created lazily so that the instance registered with LoginManager and the one fed results in
     * onActivityResult are the same object; Facebook results reach the registered callback only
     * through that shared instance.
     */
    private CallbackManager getCallbackManager(){
        if(callbackManager == null){
            callbackManager = CallbackManager.Factory.create();
        }
        return callbackManager;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_v3);

        // ToolBar
        toolbarLayout = (ToolbarLayout) findViewById(R.id.primary_toolbar_layout);
        toolbar = (Toolbar) toolbarLayout.findViewById(R.id.general_toolbar);
        // A tap anywhere on the toolbar finishes the activity at once, without going through the
        // back stack or the back handlers.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        setTitle("");

        // Both flags stay false when the intent has no extras or no ARGS bundle.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("ARGS")) {
                Bundle args = extras.getBundle("ARGS");
                createNewProfile = args.getBoolean(ProfileActivityUtils.CREATE_NEW_PROFILE, false);
                addPaymentCaller = args.getBoolean(ProfileActivityUtils.CHECK_PROFILE_CALLER, false);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        LayoutInflater inflater = LayoutInflater.from(this);

        rootLayout = (RelativeLayout) findViewById(R.id.profile_activity_root_rl);
        // Inflated with a null parent, so it is not attached to the view tree here.
        progressLayout = (RelativeLayout) inflater.inflate(R.layout.progress_layout, null);
        progressLayoutTV = (TrTextView) progressLayout.findViewById(R.id.progress_textview);
        progressCountdownTV = (TrTextView) progressLayout.findViewById(R.id.progress_countdown);

        // The same listener instance is removed in onDestroy.
        KeyboardUtils.setKeyboardVisibilityListener(this, keyboardVisibilityListener);

        setRequiredFragment();
        initSocialMediaCallbacks();
    }

    /**
     * Shows the read-only profile editor when a stored profile has a positive customer id and
     * neither flag is set; otherwise the corporate start fragment or the login fragment. Example:
     * a stored profile with id 42 and no ARGS gives the read-only editor; the same profile with
     * createNewProfile true gives the login fragment.
     */
    private void setRequiredFragment() {
        ProfileFragment startFragment;

        Ws_Profile prof = AppState.getCurrentProfile(this);
        if (prof == null || prof.getCustId()<=0 || createNewProfile || addPaymentCaller) {
            if (AppState.getInitParameters(this).isCorporateAccountProfileLogic()) {
                // corporate account logic
                startFragment = ProfileFragmentFactory.getStartProfileFragment();
            } else {
                // global logic
                startFragment = ProfileFragmentFactory.getLoginFragment(!AppState.getInitParameters(this).isCorporateAccountProfileLogic());
            }
        }else{
            startFragment = ProfileFragmentFactory.getProfileEditorFragment(ProfileEditorFragment.ProfileEditorMode.ReadOnly, prof);
        }

        // Fragments are pushed with add, not replace, so the bottom fragment is never paused or
        // resumed when they are popped; once the back stack empties, its onResume is called by
        // hand if it is visible with its menu shown, letting it redo its resume work.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager manager = getSupportFragmentManager();
                int backStackEntryCount = manager.getBackStackEntryCount();
                if (backStackEntryCount == 0 && manager.getFragments().size() > 0) {
                    if (manager.getFragments().get(0) != null
                            && manager.getFragments().get(0).isVisible()
                            && manager.getFragments().get(0).isMenuVisible()) {
                        manager.getFragments().get(0).onResume();
                    }
                }
            }
        });
        // The start fragment is added without addToBackStack, so it stays at the bottom and a back
        // press on it finishes the activity.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.profile_frame, startFragment.getFragment(), startFragment.getFragmentTag())
                .commit();

    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so the keyboard hiding and fragment back
     * handlers apply to it too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean is_done = true;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            is_done = super.onOptionsItemSelected(item);
        }
        return is_done;
    }

    @Override
    protected void onDestroy() {
        KeyboardUtils.removeKeyboardVisibilityListener(this, keyboardVisibilityListener);
        super.onDestroy();
    }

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

    /**
     * Each visible fragment gets its keyboard hidden; the first visible IBackButtonHandler that
     * returns true consumes the press, and the loop and the normal back handling stop there.
     */
    @Override
    public void onBackPressed() {
        // if keyboard is visible, just hide it
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fr : fragments) {
            if(fr != null && fr.isVisible()) {
                if(fr instanceof ProfileFragment){
                    ((ProfileFragment) fr).hideKeyboard();
                }
                if(fr instanceof IBackButtonHandler){
                    if(((IBackButtonHandler) fr).handleBackButton()){
                        return;
                    }
                }
            }
        }

        // Any back press that reaches this point drops the options reference, whichever fragment
        // is popped, so later connect results no longer update its switches.
        if(isOptionsFragmentRunning()){
            profileOptionsFragment = null;
        }

        // Pops the top back-stack entry, or finishes the activity when only the start fragment
        // remains.
        super.onBackPressed();

    }

    @Override
    public void setActivityTitle(String title) {
        toolbarLayout.setActionBarTitle(title);
    }

    @Override
    public void showMenu(boolean show) {
        // Shows or hides every item of the stored menu together.
        if(menu != null){
            for(int i=0; i < menu.size() ; i++){
                menu.getItem(i).setVisible(show);
            }
        }
    }

    @Override
    public void showOptions() {
        // The factory is called twice, once for the fragment and once for its tag; only the first
        // result is kept in profileOptionsFragment.
        profileOptionsFragment = ProfileFragmentFactory.getOptionsFragment().getFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.profile_frame, profileOptionsFragment, ProfileFragmentFactory.getOptionsFragment().getFragmentTag())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void closeActivity(){
        // Without the add-payment flag no result is set, so the caller receives Android's default
        // RESULT_CANCELED.
        if(addPaymentCaller){
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    @Override
    public void startLogin(){
        // Pushed onto the back stack so back returns to the fragment underneath; the login
        // fragment gets the negation of the corporate-logic flag.
        ProfileFragment loginFragment = ProfileFragmentFactory.getLoginFragment(!AppState.getInitParameters(this).isCorporateAccountProfileLogic());
        getSupportFragmentManager().beginTransaction()
                .add(R.id.profile_frame, loginFragment.getFragment(), loginFragment.getFragmentTag())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void startSignUp(){
        // Pushed onto the back stack like the login fragment.
        ProfileFragment signUpFragment = ProfileFragmentFactory.getSignUpContainerFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.profile_frame, signUpFragment.getFragment(), signUpFragment.getFragmentTag())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void openCreateProfilePage(){
        // Opens the editor in NewProfile mode with no profile to prefill.
        ProfileFragment createProfile = ProfileFragmentFactory.getProfileEditorFragment(ProfileEditorFragment.ProfileEditorMode.NewProfile, null);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.profile_frame, createProfile.getFragment(), createProfile.getFragmentTag())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void setProfile(final Ws_Profile res){
        // Enters the account branch when the Legend flag is set or the device holds an account id.
        if(AppState.getInitParameters(this).isLegend() || !DeviceUtils.getAccount(this).accountId.isEmpty()){
            // set account for Legend, or the one the account wizard validated for a new profile
            PaymentUtils.AccountHolder accountHolder = DeviceUtils.getAccount(this);
            // The account stored on the device is attached to the customer first. The profile is
            // applied only if that call succeeds; on failure the activity stays open.
            if(accountHolder.isValid()){
                // if that existing customer has account, we need to create it
                CompanyAccountUtils.addCompanyAccount(ProfileActivity3.this, res.getCompId(), res.getCustId(), accountHolder.accountId, accountHolder.password, true, new CompanyAccountUtils.AddCompanyAccountCallback() {
                    @Override
                    public void onSuccess() {
                        setProfileInt(res);
                        // The stored account is replaced with an empty AccountHolder only after
                        // the add succeeds, so it is not attached a second time; on error it stays
                        // stored and the activity stays open.
                        DeviceUtils.setAccount(ProfileActivity3.this, new PaymentUtils.AccountHolder());
                    }

                    @Override
                    public void onError(String msg) {
                        new MessageDlg(ProfileActivity3.this).show("Error", "Can't add account " + msg);
                    }
                });
            }else if(!accountHolder.accountId.isEmpty()){
                // An account the wizard validated by e-mail domain has no password: the server
                // adds it by a link sent to the profile's e-mail, as AddAccountFragment does.
                CompanyAccountUtils.addAccountWithEmailVerification(this, res.getCustId(), accountHolder.accountId, new CompanyAccountUtils.AddAccountWithEmailVerificationCallback() {
                    @Override
                    public void onSuccess(Ws_AddAccountWithEmailVerificationResult result) {
                        setProfileInt(res);
                        // Cleared on success for the same reason as after addCompanyAccount.
                        DeviceUtils.setAccount(ProfileActivity3.this, new PaymentUtils.AccountHolder());
                    }

                    @Override
                    public void onError(String msg) {
                        new MessageDlg(ProfileActivity3.this).show("Error", "Can't add account " + msg);
                    }
                });
            }else{
                // Legend with no stored account id: the profile is applied directly.
                setProfileInt(res);
            }
        }else{
            // set account for other companies
            setProfileInt(res);
        }
    }

    /**
     * Every outcome ends in close(): success closes, a payment-load failure shows a toast and
     * still closes, and loadingPayments shows a progress overlay that close() hides.
     */
    private void setProfileInt(Ws_Profile res) {
        ProfileActivityUtils.setProfile(ProfileActivity3.this, res, new ProfileActivityUtils.SetProfileCallback() {
            @Override
            public void onSuccess() {
                close();
            }

            @Override
            public void onError(String msg) {
                // The activity closes even when payments could not be loaded.
                if(ProfileActivity3.this != null) ToastUtils.showError(ProfileActivity3.this, "Can not load payments from server ", Toast.LENGTH_SHORT);
                close();
            }

            @Override
            public void loadingPayments() {
                showProgress("Loading Payments", 0, null);
            }
        });
    }

    private void close() {
        // Hides the progress overlay started by loadingPayments before the activity finishes.
        hideProgress();
        closeActivity();
    }

    @Override
    public void refreshActivity(boolean isFullRefresh){
        // A full refresh restarts the activity with the same intent, minus the ARGS extras, and
        // onCreate rereads AppState, so the start screen follows the current profile.
        if (isFullRefresh) {
            Intent intent = getIntent();
            intent.removeExtra("ARGS");
            finish();
            // Started after finish with the modified intent, so the new instance has no
            // createNewProfile or addPaymentCaller flag.
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }else {
            getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Asks Google sign-in for the user's email; enableAutoManage ties the client's connect and
     * disconnect to this activity's lifecycle, and connection failures are ignored.
     */
    private void initSocialMediaCallbacks(){
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();


        if(gso != null){
            // Build a GoogleApiClient with access to the Google Sign-In API and the
            // options specified by gso.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                        }
                    })
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }

        // Facebook success continues with the /me request; cancel resets the options switches with
        // a null media; error shows a dialog only, leaving the switches as they are.
        LoginManager.getInstance().registerCallback(getCallbackManager(),
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        makeFacebookMeRequest(loginResult);
                    }

                    @Override
                    public void onCancel() {
                        updateOptionProfileFragmentUI(false, null);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        new MessageDlg(ProfileActivity3.this).show("Error", "Something went wrong.");
                    }
                });

    }

    /**
     * The instanceof test also covers null, so results that arrive after the options screen is
     * gone are dropped.
     */
    protected void updateOptionProfileFragmentUI(boolean isConnected, OptionsFragment.SocialMedia socialMedia){
        if(profileOptionsFragment != null && profileOptionsFragment instanceof OptionsFragment) {
            ((OptionsFragment) profileOptionsFragment).updateSocialSwitches(isConnected, socialMedia);
        }
    }

    /**
     * Reads id, email and names from the Graph /me response; a non-empty id leads to linking when
     * a customer profile is stored, otherwise to sign-in. Missing email or names stay null and are
     * passed on as prefill for the verify dialog. A missing or empty id, a null JSON body or a
     * JSONException ends the flow with no message to the user.
     */
    private void makeFacebookMeRequest(LoginResult loginResult) {
        Bundle bundle = new Bundle();
        bundle.putString("fields", "id, email, first_name, last_name");
        GraphRequest request = new GraphRequest(loginResult.getAccessToken(), "/me",
                bundle, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // A Graph error shows a dialog; the options switches are not reset here.
                if (response.getError() != null) {
                    new MessageDlg(ProfileActivity3.this).show("Facebook Error", "Unable to retrieve Information");
                }
                else {
                    try{
                        JSONObject jsonObj = response.getJSONObject();
                        if(jsonObj != null){

                            String fbUserID = null;
                            String fbEmail = null;
                            String fbFirstName = null;
                            String fbLastName = null;

                            // extract info and
                            // call sign in

                            if (jsonObj.has("id"))
                                fbUserID = jsonObj.getString("id");

                            if(jsonObj.has("email"))
                                fbEmail = jsonObj.getString("email");

                            if(jsonObj.has("first_name"))
                                fbFirstName = jsonObj.getString("first_name");

                            if(jsonObj.has("last_name"))
                                fbLastName = jsonObj.getString("last_name");

                            if(fbUserID != null && !fbUserID.equals("")) {
                                // execute Sign In FB web service
                                if (doesCurrentProfileExist()) {
                                    ConnectFB2Cust(fbUserID);
                                } else {
                                    signInFaceBook(fbUserID, fbEmail, fbFirstName, fbLastName);
                                }
                            }
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        });
        request.executeAsync();
    }

    /**
     * True only for a stored profile with a positive customer id; the same test decides between
     * linking and signing in.
     */
    private boolean doesCurrentProfileExist() {
        return AppState.getCurrentProfile(this) != null && AppState.getCurrentProfile(this).getCustId() > 0;
    }

    /**
     * On success only the Facebook UID from the server result is copied into the stored profile,
     * so its other fields are kept; a null result leaves the profile and the switches unchanged.
     */
    private void ConnectFB2Cust(String fbUserID) {
        if (doesCurrentProfileExist()) {
            ProfileUtils.ConnectFB2Cust(ProfileActivity3.this, DeviceUtils.getDeviceId(ProfileActivity3.this), AppState.getCurrentProfile(ProfileActivity3.this).getCustId(),  fbUserID, new ProfileUtils.ConnectProfileCallback() {
                @Override
                public void onSuccess(Ws_Profile resultProfile) {
                    if(resultProfile != null){
                        Ws_Profile currentProfile = AppState.getCurrentProfile(ProfileActivity3.this);
                        currentProfile.setFacebookUID(resultProfile.getFacebookUID());
                        AppState.setCurrentProfile(ProfileActivity3.this, currentProfile);
                        updateOptionProfileFragmentUI(true, OptionsFragment.SocialMedia.Facebook);
                    }
                }

                @Override
                public void onError(String msg) {
                    updateOptionProfileFragmentUI(false, OptionsFragment.SocialMedia.Error);
                    new MessageDlg(ProfileActivity3.this).show("Error", msg);
                }

            });

        }
    }

    /**
     * The result counts only when it is non-null with an empty or null error and a result code. OK
     * stores the profile, starts the payment fetch and then requests a restart;
     * NO_PROFILE_CONNECTED_TO_THIS_FACEBOOK opens a verify dialog prefilled from Facebook, whose
     * OK creates the profile. UNKNOWN, or a result carrying an error text, shows nothing.
     */
    private void signInFaceBook(final String fbUserID, final String fbEmail, final String fbFirstName, final String fbLastName) {
        ProfileUtils.ProfileSignInFacebook(this, DeviceUtils.getDeviceId(this), fbUserID, new ProfileUtils.ProfileSignInFBCallback() {
            @Override
            public void onSuccess(final Ws_ProfileSignInFBResult res){
                if (res != null && (res.getError() == null || "".equals(res.getError())) && res.getResultCode() != null ) {
                    if(res.getResultCode() == Ws_ProfileSignInFBResult.ResultCode.OK){
                        AppState.setCurrentProfile(ProfileActivity3.this, res.getProfile());

                        // The payment fetch runs only for a profile with a positive customer id.
                        if (AppState.getCurrentProfile(ProfileActivity3.this) != null && AppState.getCurrentProfile(ProfileActivity3.this).getCustId() > 0) {
                            PaymentUtils.getPayments(ProfileActivity3.this, AppState.getCurrentProfile(ProfileActivity3.this).getCustId(), new PaymentUtils.GetPaymentsCallback() {
                                @Override
                                public void onSuccess(Ws_Payments payments) {

                                    Ws_Payment payment;

                                    DbProvider db = new DbProvider(ProfileActivity3.this);
                                    // The customer's cached payments are deleted first, so the
                                    // cache ends up holding only what this response lists.
                                    db.deletePayments(AppState.getCurrentProfile(ProfileActivity3.this).getCustId());
                                    boolean paymentsFound = false;
                                    boolean defaultFound = false;
                                    boolean ccInCar = payments.isCcInCar();
                                    // When the credit card is paid in the car, the card list is
                                    // ignored and one placeholder card entry, never default, is
                                    // saved with sequence number -98 instead.
                                    if(!ccInCar) {
                                        if (payments.getCreditCards() != null && payments.getCreditCards().isEmpty() == false) {
                                            for (Iterator<Ws_Payment> iterator = payments.getCreditCards().iterator(); iterator.hasNext(); ) {
                                                payment = iterator.next();
                                                // Only entries that report isCreditCard are cached;
                                                // each keeps its own default flag, display number,
                                                // sequence number and type.
                                                if (payment.isCreditCard()) {
                                                    PaymentObj pObj = new PaymentObj();
                                                    if (payment.getIsDefault()) defaultFound = true;
                                                    pObj.setDefault(payment.getIsDefault());
                                                    pObj.setDisplayStr(payment.getCreditCardInfo().getDisplayNumber());
                                                    pObj.setFopSeqNum(payment.getSeqInt());
                                                    pObj.setPaymentType(payment.getType());
                                                    db.savePayment(AppState.getCurrentProfile(ProfileActivity3.this).getCustId(), pObj);
                                                    paymentsFound = true;
                                                }
                                            }
                                        }
                                    }else{
                                        PaymentObj pObj = new PaymentObj();
                                        pObj.setDefault(false);
                                        pObj.setDisplayStr("Credit card in car");
                                        pObj.setFopSeqNum(-98L);
                                        pObj.setPaymentType("CC");
                                        db.savePayment(AppState.getCurrentProfile(ProfileActivity3.this).getCustId(), pObj);
                                    }
                                    if(payments.isCashEnabled()) {
                                        PaymentObj pObj = new PaymentObj();
                                        // Cash becomes the default when no card was cached, when
                                        // no cached card is default, or when the card is paid in
                                        // the car. Example: two cards, one default, gives cash
                                        // false; one card that is not default gives cash true.
                                        pObj.setDefault(!paymentsFound || !defaultFound || ccInCar ? true : false);
                                        pObj.setDisplayStr("CASH");
                                        pObj.setFopSeqNum(-99L);
                                        pObj.setPaymentType("CA");
                                        db.savePayment(AppState.getCurrentProfile(ProfileActivity3.this).getCustId(), pObj);
                                    }
                                    // Company accounts are saved as they come, after the cards and
                                    // cash.
                                    if(payments.getAccounts() != null && payments.getAccounts().isEmpty() == false) {
                                        for (Iterator<Ws_MobileAccount> iterator = payments.getAccounts().iterator(); iterator.hasNext(); ) {
                                            Ws_MobileAccount acct = iterator.next();
                                            db.savePayment(AppState.getCurrentProfile(ProfileActivity3.this).getCustId(), acct);
                                        }
                                    }

                                    // Called only once the cache is rebuilt; setProfile may attach
                                    // a stored device account and then closes the activity.
                                    setProfile(res.getProfile());
                                }

                                @Override
                                public void onError(String msg) {
                                    if(ProfileActivity3.this != null) ToastUtils.showError(ProfileActivity3.this, "Can not load payments from server ", Toast.LENGTH_SHORT);
                                    // A failed payment load still applies the profile, after a
                                    // short error toast.
                                    setProfile(res.getProfile());
                                }
                            });
                        }
                        // Runs right after the fetch is started, without waiting for it, and also
                        // when the stored profile has no positive customer id.
                        refreshActivity(true);
                    }else if(res.getResultCode() == Ws_ProfileSignInFBResult.ResultCode.NO_PROFILE_CONNECTED_TO_THIS_FACEBOOK){
                        VerifyFacebookDlg2 verifyDlg = new VerifyFacebookDlg2(ProfileActivity3.this);
                        verifyDlg.show(new VerifyFacebookDlg2.Callback() {
                            @Override
                            public void onOk(String first_name, String last_name, String phone_number, String email, boolean isChargesAccepted) {
                                saveFBProfileOnServer(first_name, last_name, phone_number, email,fbUserID, isChargesAccepted);
                            }
                        }, fbFirstName, fbLastName, fbEmail);
                    }else if(res.getResultCode() == Ws_ProfileSignInFBResult.ResultCode.UNKNOWN){
                    }
                }else if(res == null) {
                    new MessageDlg(ProfileActivity3.this).show(null, "result null");
                }
            }

            @Override
            public void onError(String msg) {
                new MessageDlg(ProfileActivity3.this).show(null, msg);
            }

        });
    }

    /**
     * Acts only when no customer profile is stored; the new profile goes out with customer id -1,
     * the Facebook UID, the 0.1 gratuity and the charge agreement from the dialog.
     */
    private void saveFBProfileOnServer(String first_name, String last_name, String phone_number, String email, String facebookUID, boolean isChargesAccepted) {
        Ws_Profile profile = AppState.getCurrentProfile(this);
        if(profile == null || profile.getCustId() <= 0){
            Ws_Profile prof = new Ws_Profile(-1, null, email, phone_number, first_name, last_name);
            prof.setFacebookUID(facebookUID);
            prof.setDefaultGratuityPct(defaultGratuityPercent/100.0);
            prof.setChargeAgree(isChargesAccepted);
            ProfileUtils.saveProfile(this, prof, null,  new ProfileUtils.SaveProfileCallback() {
                @Override
                public void onSuccess(Ws_Profile profile, String serverMessage) {
                    // The profile read before the update gets the server's Facebook UID, then
                    // AppState is replaced by the server's profile.
                    Ws_Profile currentProfile = AppState.getCurrentProfile(ProfileActivity3.this);
                    currentProfile.setFacebookUID(profile.getFacebookUID());
                    AppState.setCurrentProfile(ProfileActivity3.this, profile);
                    // Applied before the affiliate step; in the global app the affiliate save then
                    // requests the restart, otherwise the restart follows at once.
                    setProfile(profile);
                    if(AppState.getInitParameters(ProfileActivity3.this).isGlobalApp()) {
                        // set affiliates
                        setAffiliatesForNewProfile();
                    }else{
                        refreshActivity(true);
                    }
                }

                @Override
                public void onError(String msg) {
                    new MessageDlg(ProfileActivity3.this).show(null, "Can not save profile on server. " + msg);
                }
            });
        }
    }

    /**
     * Continues only when both the email and the id are non-empty; a successful result without
     * them ends silently. A failed sign-in resets the options switches, shows a dialog and revokes
     * Google access.
     */
    private void handleSignInResult(GoogleSignInResult result) {

        if (result.isSuccess()) {
            // Signed in successfully
            GoogleSignInAccount acct = result.getSignInAccount();
            if(acct != null) {
                // Starts as empty strings so the empty tests below also cover a missing value.
                String googleEmail = "";
                if(acct.getEmail().isEmpty() == false)
                    googleEmail = acct.getEmail();
                String googleUserID = "";
                if(acct.getId().isEmpty() == false)
                    googleUserID = acct.getId();
                // TODO: add more fields like first name, last name

                // get Profile info and call sign in
                if(googleEmail != null && googleEmail.isEmpty() == false && googleUserID != null && googleUserID.isEmpty() == false) {
                    // execute Sign In Google web service
                    if(doesCurrentProfileExist()){
                        ConnectGoogle2Cust(googleUserID);
                    }else{
                        signInGoogle(googleEmail, googleUserID);
                    }
                }
            }

        } else {
            // Sign in failed
            updateOptionProfileFragmentUI(false, null);
            new MessageDlg(this).show("Google Error", "Unable to successfully sign in");
            revokeGoogleAccess();
        }
    }

    /**
     * Same result checks as the Facebook path, but on OK the restart is requested before the
     * payment fetch, and a successful fetch only rebuilds the local cache without calling
     * setProfile. A fetch error shows a dialog and hides progress.
     */
    private void signInGoogle(final String googleEmail, final String googleUserID) {
        ProfileUtils.ProfileSignInGoogle(ProfileActivity3.this, DeviceUtils.getDeviceId(ProfileActivity3.this), googleUserID, new ProfileUtils.ProfileSignInGoogleCallback() {
            @Override
            public void onSuccess(Ws_ProfileSignInGoogleResult res) {

                if (res != null && (res.getError() == null || "".equals(res.getError())) && res.getResultCode() != null ) {
                    if(res.getResultCode() == Ws_ProfileSignInGoogleResult.ResultCode.OK){
                        AppState.setCurrentProfile(ProfileActivity3.this, res.getProfile());
                        // Requested right after storing the profile, so the fetch below runs after
                        // the restart has been started.
                        refreshActivity(true);

                        if (AppState.getCurrentProfile(ProfileActivity3.this) != null && AppState.getCurrentProfile(ProfileActivity3.this).getCustId() > 0) {
                            PaymentUtils.getPayments(ProfileActivity3.this, AppState.getCurrentProfile(ProfileActivity3.this).getCustId(), new PaymentUtils.GetPaymentsCallback() {
                                @Override
                                public void onSuccess(Ws_Payments payments) {

                                    Ws_Payment payment;

                                    DbProvider db = new DbProvider(ProfileActivity3.this);
                                    // The same rebuild as in the Facebook path: delete the cached
                                    // payments, then save the cards or the card-in-car
                                    // placeholder, optional cash and the accounts.
                                    db.deletePayments(AppState.getCurrentProfile(ProfileActivity3.this).getCustId());
                                    boolean paymentsFound = false;
                                    boolean defaultFound = false;
                                    boolean ccInCar = payments.isCcInCar();
                                    if(!ccInCar) {
                                        if (payments.getCreditCards() != null && payments.getCreditCards().isEmpty() == false) {
                                            for (Iterator<Ws_Payment> iterator = payments.getCreditCards().iterator(); iterator.hasNext(); ) {
                                                payment = iterator.next();
                                                if (payment.isCreditCard()) {
                                                    PaymentObj pObj = new PaymentObj();
                                                    if (payment.getIsDefault()) defaultFound = true;
                                                    pObj.setDefault(payment.getIsDefault());
                                                    pObj.setDisplayStr(payment.getCreditCardInfo().getDisplayNumber());
                                                    pObj.setFopSeqNum(payment.getSeqInt());
                                                    pObj.setPaymentType(payment.getType());
                                                    db.savePayment(AppState.getCurrentProfile(ProfileActivity3.this).getCustId(), pObj);
                                                    paymentsFound = true;
                                                }
                                            }
                                        }
                                    }else{
                                        PaymentObj pObj = new PaymentObj();
                                        pObj.setDefault(false);
                                        pObj.setDisplayStr("Credit card in car");
                                        pObj.setFopSeqNum(-98L);
                                        pObj.setPaymentType("CC");
                                        db.savePayment(AppState.getCurrentProfile(ProfileActivity3.this).getCustId(), pObj);
                                    }
                                    if(payments.isCashEnabled()) {
                                        PaymentObj pObj = new PaymentObj();
                                        // Same default rule for cash as the Facebook path: true
                                        // unless at least one cached card is default and the card
                                        // is not paid in the car.
                                        pObj.setDefault(!paymentsFound || !defaultFound || ccInCar ? true : false);
                                        pObj.setDisplayStr("CASH");
                                        pObj.setFopSeqNum(-99L);
                                        pObj.setPaymentType("CA");
                                        db.savePayment(AppState.getCurrentProfile(ProfileActivity3.this).getCustId(), pObj);
                                    }
                                    if(payments.getAccounts() != null && payments.getAccounts().isEmpty() == false) {
                                        for (Iterator<Ws_MobileAccount> iterator = payments.getAccounts().iterator(); iterator.hasNext(); ) {
                                            Ws_MobileAccount acct = iterator.next();
                                            db.savePayment(AppState.getCurrentProfile(ProfileActivity3.this).getCustId(), acct);
                                        }
                                    }
                                }

                                @Override
                                public void onError(String msg) {
                                    new MessageDlg(ProfileActivity3.this).show("Error", "Can not load payments from server " + msg);
                                    hideProgress();
                                }
                            });
                        }
                    }else if(res.getResultCode() == Ws_ProfileSignInGoogleResult.ResultCode.NO_PROFILE_CONNECTED_TO_THIS_GOOGLE){

                        // Prefilled only with the Google email, since no name fields are read from
                        // the Google account.
                        VerifyGoogleDlg2 verifyDlg = new VerifyGoogleDlg2(ProfileActivity3.this);
                        verifyDlg.show(new VerifyGoogleDlg2.Callback() {
                            @Override
                            public void onOk(String first_name, String last_name, String phone_number, String email, boolean isChargesAccepted) {
                                saveGoogleProfileOnServer(first_name, last_name, phone_number, email,googleUserID,isChargesAccepted);
                            }
                        }, googleEmail);
                    }else if(res.getResultCode() == Ws_ProfileSignInGoogleResult.ResultCode.UNKNOWN) {
                    }
                }else if(res == null){
                    new MessageDlg(ProfileActivity3.this).show("Error", "res is null");
                }

            }

            @Override
            public void onError(String msg) {
                // A failed sign-in call marks the options switches with the Error value and shows
                // the message.
                updateOptionProfileFragmentUI(false, OptionsFragment.SocialMedia.Error);
                new MessageDlg(ProfileActivity3.this).show("Error", msg);
            }
        });
    }

    /**
     * Mirrors saveFBProfileOnServer with the Google UID, but setProfile is not called; the flow
     * ends in the affiliate step or a restart.
     */
    private void saveGoogleProfileOnServer(String first_name, String last_name, String phone_number, String email, String googleUID, boolean isChargesAccepted) {
        Ws_Profile profile = AppState.getCurrentProfile(this);
        if(profile == null || profile.getCustId() <= 0){
            Ws_Profile prof = new Ws_Profile(-1, null, email, phone_number, first_name, last_name);
            prof.setGoogleUID(googleUID);
            prof.setDefaultGratuityPct(defaultGratuityPercent/100.0);
            prof.setChargeAgree(isChargesAccepted);
            ProfileUtils.saveProfile(this, prof, null,  new ProfileUtils.SaveProfileCallback() {
                @Override
                public void onSuccess(Ws_Profile profile, String serverMessage) {
                    // The old stored profile gets the server's Google UID before AppState is
                    // replaced with the server profile.
                    Ws_Profile currentProfile = AppState.getCurrentProfile(ProfileActivity3.this);
                    currentProfile.setGoogleUID(profile.getGoogleUID());
                    AppState.setCurrentProfile(ProfileActivity3.this, profile);
                    if(AppState.getInitParameters(ProfileActivity3.this).isGlobalApp()) {
                        // set affiliates
                        setAffiliatesForNewProfile();
                    }else{
                        refreshActivity(true);
                    }
                }

                @Override
                public void onError(String msg) {
                    new MessageDlg(ProfileActivity3.this).show("Error", "Can not save profile on server. " + msg);
                }

            });
        }
    }

    /**
     * Links Google to the stored customer; only the Google UID from the result is copied, and the
     * Google switch is turned on.
     */
    private void ConnectGoogle2Cust(String googleUserID) {
        if (doesCurrentProfileExist()) {
            ProfileUtils.ConnectGoogle2Cust(ProfileActivity3.this, DeviceUtils.getDeviceId(ProfileActivity3.this), AppState.getCurrentProfile(ProfileActivity3.this).getCustId(),  googleUserID, new ProfileUtils.ConnectProfileCallback() {
                @Override
                public void onSuccess(Ws_Profile resultProfile) {
                    if(resultProfile != null){
                        Ws_Profile currentProfile = AppState.getCurrentProfile(ProfileActivity3.this);
                        currentProfile.setGoogleUID(resultProfile.getGoogleUID());
                        AppState.setCurrentProfile(ProfileActivity3.this, currentProfile);
                        updateOptionProfileFragmentUI(true, OptionsFragment.SocialMedia.Google);
                    }
                }

                @Override
                public void onError(String msg) {
                    updateOptionProfileFragmentUI(false, OptionsFragment.SocialMedia.Error);
                    new MessageDlg(ProfileActivity3.this).show("Error", msg);
                }

            });

        }
    }

    private void revokeGoogleAccess() {
        // Revokes only while the client is connected; otherwise nothing happens, and the revoke
        // result is ignored.
        if (mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {

                        }
                    });
        }
    }

    @Override
    public GoogleApiClient getMGoogleApiClient() {
        return mGoogleApiClient;
    }

    @Override
    public void disconectCustomerFromFacebook() {
        Ws_Profile prof = AppState.getCurrentProfile(ProfileActivity3.this);
        if (prof != null && prof.getCustId() > 0 && prof.getFacebookUID() != null && !prof.getFacebookUID().isEmpty()) {
            ProfileUtils.DisconnectFBFromCust(ProfileActivity3.this, DeviceUtils.getDeviceId(ProfileActivity3.this), prof.getCustId(), prof.getFacebookUID(), new ProfileUtils.DisconnectProfileCallback() {
                @Override
                public void onSuccess(Ws_Base res) {
                    if(AppState.getCurrentProfile(ProfileActivity3.this) != null) {
                        Ws_Profile profile = AppState.getCurrentProfile(ProfileActivity3.this);
                        profile.setFacebookUID("");
                        AppState.setCurrentProfile(ProfileActivity3.this, profile);
                        updateOptionProfileFragmentUI(false, OptionsFragment.SocialMedia.Facebook);
                    }
                }

                @Override
                public void onError(String msg) {
                    updateOptionProfileFragmentUI(false, OptionsFragment.SocialMedia.Error);
                    new MessageDlg(ProfileActivity3.this).show("Error", msg);
                }

            });
        }
    }

    @Override
    public void disconectCustomerFromGoogle() {
        // Google access is revoked first whether or not the server disconnect runs below.
        revokeGoogleAccess();
        Ws_Profile prof = AppState.getCurrentProfile(ProfileActivity3.this);
        // Same guard and empty-UID reset as the Facebook disconnect, applied to the Google UID.
        if (prof != null && prof.getCustId() > 0 && prof.getGoogleUID() != null && !prof.getGoogleUID().isEmpty()) {
            ProfileUtils.DisconnectGoogleFromCust(ProfileActivity3.this, DeviceUtils.getDeviceId(ProfileActivity3.this), prof.getCustId(), prof.getGoogleUID(), new ProfileUtils.DisconnectProfileCallback() {
                @Override
                public void onSuccess(Ws_Base res) {
                    if(AppState.getCurrentProfile(ProfileActivity3.this) != null) {
                        Ws_Profile profile = AppState.getCurrentProfile(ProfileActivity3.this);
                        profile.setGoogleUID("");
                        AppState.setCurrentProfile(ProfileActivity3.this, profile);
                        updateOptionProfileFragmentUI(false, OptionsFragment.SocialMedia.Google);
                    }
                }

                @Override
                public void onError(String msg) {
                    updateOptionProfileFragmentUI(false, OptionsFragment.SocialMedia.Error);
                    new MessageDlg(ProfileActivity3.this).show("Error", msg);
                }

            });
        }
    }

    @Override
    public boolean isOptionsFragmentRunning() {
        // True from showOptions until a back press clears the reference.
        return profileOptionsFragment != null;
    }

    /**
     * Shows progress, loads the affiliate preferences for the stored customer, marks every item
     * checked and saves them; a successful save hides progress and restarts the activity. Load or
     * save errors hide progress and show a toast; a JSONException from either call is only
     * printed, and a null preference object leads to no save.
     */
    @Override
    public void setAffiliatesForNewProfile() {
        showProgress("Configuration Affiliates", 0, null);
        try {
            CustAffiliatePrefUtils.getCustAffPrefByCustId(this, AppState.getCurrentProfile(this).getCustId(), new CustAffiliatePrefUtils.CustAffPrefCallback() {
                @Override
                public void onSuccess(Ws_CustAffPref custAffPref) {
                    if(custAffPref != null) {
                        // Every affiliate is switched on for the new profile, whatever its state
                        // on the server.
                        for (Ws_CustAffPrefItem item : custAffPref.getAffiliateCustPrefItems()) {
                            item.setChecked(true);
                        }
                        try {
                            CustAffiliatePrefUtils.SaveCustAffPrefByCustId(ProfileActivity3.this, AppState.getCurrentProfile(ProfileActivity3.this).getCustId(), custAffPref.getAffiliateCustPrefItems(), new CustAffiliatePrefUtils.SaveCustAffPrefCallback() {
                                @Override
                                public void onSuccess() {
                                    hideProgress();
                                    refreshActivity(true);
                                }

                                @Override
                                public void onError(String msg) {
                                    hideProgress();
                                    if(ProfileActivity3.this != null) ToastUtils.showError(ProfileActivity3.this, "Error", Toast.LENGTH_LONG);
                                }
                            });
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(String msg) {
                    hideProgress();
                    ToastUtils.showError(ProfileActivity3.this, "Error", Toast.LENGTH_LONG);
                }
            });
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
