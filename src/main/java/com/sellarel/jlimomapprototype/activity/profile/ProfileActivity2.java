/*
 * Hosts the profile screens of the app in one frame and drives social sign-in for them. On start
 * it shows either a login fragment or a read-only profile editor, chosen from the stored current
 * profile and two launch flags. Fragments call back through IProfileActivity to set the title,
 * show the options fragment, close the screen or start Facebook and Google linking. Sign-in
 * results arrive through onActivityResult or the Facebook callback. They then either link the
 * social ID to the existing customer or sign in by it, load payments into the local database and
 * hand the profile to setProfile. AppState's current profile and the profileOptionsFragment
 * reference are the state these paths share.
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
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;
import com.sellarel.ws.obj.profile.Ws_Profile;
import com.sellarel.ws.obj.profile.Ws_ProfileSignInFBResult;
import com.sellarel.ws.obj.profile.Ws_ProfileSignInGoogleResult;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies the progress overlay to AbstractProgressActivity through the getter overrides below,
 * and carries out the IProfileActivity requests made by its fragments.
 */
public class ProfileActivity2 extends AbstractProgressActivity implements
        IProfileActivity {

    public static final String TAG = ProfileActivity2.class.getCanonicalName();
    private RelativeLayout rootLayout;
    private Toolbar toolbar;
    private RelativeLayout progressLayout;
    private TrTextView progressLayoutTV;
    private TrTextView progressCountdownTV;
    private ToolbarLayout toolbarLayout;
    private Menu menu;
    private Fragment profileOptionsFragment;

    //Facebook
    private CallbackManager callbackManager;

    /**
     * Created lazily so that registerCallback in initSocialMediaCallbacks and the forwarding in
     * onActivityResult use the same instance; the Facebook login result only reaches the
     * registered callback through that shared manager.
     */
    private CallbackManager getCallbackManager() {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        return callbackManager;
    }

    //Google
    protected static final int RC_SIGN_IN = 8888;
    /**
     * Built in initSocialMediaCallbacks and exposed to fragments through getMGoogleApiClient;
     * revokeGoogleAccess uses it and acts only while it is connected.
     */
    private GoogleApiClient mGoogleApiClient = null;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Set from the launch ARGS bundle; when true, setRequiredFragment opens the login fragment
     * even if a profile with a positive customer id is stored.
     */
    private boolean createNewProfile = false;
    /**
     * Also read from ARGS; besides forcing the login fragment, it makes closeActivity report
     * RESULT_OK to the launching activity.
     */
    private boolean addPaymentCaller = false;

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of steps matters: the toolbar and progress views are found first, then the
        // launch flags are read, because setRequiredFragment at the end depends on both flags.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_v3);
        //Setting the toolbar as the ActionBar with setSupportActionBar() call
        //ToolBar
        toolbarLayout = (ToolbarLayout) findViewById(R.id.primary_toolbar_layout);
        toolbar = (Toolbar) toolbarLayout.findViewById(R.id.general_toolbar);
        // Any tap on the toolbar finishes the activity outright, without the fragment back-stack
        // handling that onBackPressed performs.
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

        Bundle mBundle = getIntent().getExtras();
        // ARGS is optional; without it both flags stay false and the start fragment depends only
        // on the stored profile. refreshActivity removes ARGS before restarting, so a restart
        // falls back to this default.
        if (mBundle != null && mBundle.containsKey("ARGS")) {
            Bundle args = mBundle.getBundle("ARGS");
            createNewProfile = args.getBoolean(ProfileActivityUtils.CREATE_NEW_PROFILE, false);
            addPaymentCaller = args.getBoolean(ProfileActivityUtils.CHECK_PROFILE_CALLER, false);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        LayoutInflater inflater = LayoutInflater.from(this);
        rootLayout = (RelativeLayout) findViewById(R.id.profile_activity_root_rl);
        // Inflated with no parent, which is why InflateParams is suppressed; the view is only
        // handed to the base class through getProgressLayout.
        progressLayout = (RelativeLayout) inflater.inflate(R.layout.progress_layout, null);
        progressLayoutTV = (TrTextView) progressLayout.findViewById(R.id.progress_textview);
        progressCountdownTV = (TrTextView) progressLayout.findViewById(R.id.progress_countdown);
        // Registered here and removed in onDestroy; the listener pushes keyboard visibility to
        // every visible ProfileFragment.
        KeyboardUtils.setKeyboardVisibilityListener(this, keyboardVisibilityListener);
        // Must run before any social login starts, since it builds the Google client and registers
        // the Facebook callback that later results are delivered to.
        initSocialMediaCallbacks();
        setRequiredFragment();
    }

    /**
     * Chooses the first fragment. Login is shown when there is no profile, when the customer id is
     * zero or negative, or when either launch flag is set. For example, a stored profile with id
     * 42 and no flags opens the read-only editor, and the same profile with createNewProfile true
     * opens login.
     */
    private void setRequiredFragment() {
        Ws_Profile prof = AppState.getCurrentProfile(this);
        ProfileFragment startFragment;
        if (prof == null || prof.getCustId() <= 0 || createNewProfile || addPaymentCaller) {
            startFragment = ProfileFragmentFactory.getLoginFragment(true);
        } else {
            startFragment = ProfileFragmentFactory.getProfileEditorFragment(ProfileEditorFragment.ProfileEditorMode.ReadOnly, prof);
        }


        // When the back stack empties, for example after the options fragment is popped, the first
        // fragment the manager lists gets onResume called again. It must be non-null, visible and
        // showing its menu, so it can refresh what the popped fragment changed.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager manager = getSupportFragmentManager();
                if (manager.getBackStackEntryCount() == 0 && manager.getFragments().size() > 0) {
                    if (manager.getFragments().get(0) != null && manager.getFragments().get(0).isVisible()
                            && manager.getFragments().get(0).isMenuVisible())
                        manager.getFragments().get(0).onResume();
                }
            }
        });

        // The start fragment is added without addToBackStack, so back from it finishes the
        // activity rather than leaving an empty frame.
        getSupportFragmentManager().beginTransaction().add(R.id.profile_frame,
                startFragment.getFragment(), startFragment.getFragmentTag()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Respond to the action bar's Up/Home button
        boolean result = false;
        // The toolbar's Up arrow goes through onBackPressed, so it hides the keyboard and clears
        // the options reference just as the hardware back key does.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so the listener holding this activity does not outlive
        // it.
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
        // This screen supplies no fading text, progress bar or fading layout, so the base class
        // receives null for these three.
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
     * Listen keyboard status.
     */
    private KeyboardUtils.KeyboardVisibilityListener keyboardVisibilityListener = new KeyboardUtils.KeyboardVisibilityListener() {
        @Override
        public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
            // Forwards the change only to fragments that are visible and are ProfileFragment
            // instances; null entries from getFragments are skipped.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible() && fragment instanceof ProfileFragment) {
                    ((ProfileFragment) fragment).setKeyboardVisible(keyboardVisible);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // The keyboard is hidden on every visible profile fragment before the back stack is
        // popped, so it does not stay open over the next screen.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isVisible() && fragment instanceof ProfileFragment) {
                ((ProfileFragment) fragment).hideKeyboard();
            }
        }
        // Any back press while the options reference is set clears it before super pops the stack,
        // so isOptionsFragmentRunning turns false and updateOptionProfileFragmentUI stops reaching
        // it.
        if (isOptionsFragmentRunning()) {
            profileOptionsFragment = null;
        }
        super.onBackPressed();
    }

    @Override
    public void setActivityTitle(String title) {
        // The title is drawn by the custom ToolbarLayout, because onCreate turns off the action
        // bar's own title.
        toolbarLayout.setActionBarTitle(title);
    }

    @Override
    public void showMenu(boolean show) {
        // Does nothing before the options menu has been stored in the menu field; otherwise it
        // shows or hides every item.
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(show);
            }
        }
    }

    @Override
    public void showOptions() {
        // The options fragment is added on top of the start fragment, not in its place, and goes
        // on the back stack so back removes it. A second factory call supplies only the tag.
        profileOptionsFragment = ProfileFragmentFactory.getOptionsFragment().getFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.profile_frame,
                profileOptionsFragment,
                ProfileFragmentFactory.getOptionsFragment().getFragmentTag()).addToBackStack(null).commit();
    }

    @Override
    public void startLogin() {
    }

    @Override
    public void startSignUp() {
    }

    @Override
    public void closeActivity() {
        // Only a launch that set CHECK_PROFILE_CALLER gets RESULT_OK; otherwise no result is set
        // before finishing.
        if(addPaymentCaller)
            setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void openCreateProfilePage() {
    }

    /**
     * Final step for a profile obtained by sign-in or creation. In legend mode with a valid
     * account stored on the device, the company account is first added on the server. On success
     * that account becomes the default payment in the local database, the profile is applied, and
     * the stored device account is replaced with an empty AccountHolder so it is not added again.
     * On error a dialog is shown and the activity stays open.
     */
    @Override
    public void setProfile(final Ws_Profile res) {
        if (AppState.getInitParameters(this).isLegend()) {
            PaymentUtils.AccountHolder accountHolder = DeviceUtils.getAccount(this);
            if (accountHolder.isValid()) {
                CompanyAccountUtils.addCompanyAccount(this, res.getCompId(), res.getCustId(), accountHolder.accountId, accountHolder.password, true, new CompanyAccountUtils.AddCompanyAccountCallback() {
                    @Override
                    public void onSuccess() {
                        DbProvider db = new DbProvider(ProfileActivity2.this);
                        db.setDefaultPayment(res.getCustId(), accountHolder.accountId);
                        setProfileInt(res);
                        DeviceUtils.setAccount(ProfileActivity2.this, new PaymentUtils.AccountHolder());
                    }

                    @Override
                    public void onError(String msg) {
                        new MessageDlg(ProfileActivity2.this).show("Error", "Can't add account " + msg);
                    }
                });
            } else {
                setProfileInt(res);
            }
        } else {
            setProfileInt(res);
        }
    }

    private void setProfileInt(Ws_Profile res) {
        // ProfileActivityUtils.setProfile may report loadingPayments first, which shows the
        // progress overlay. Both success and error end in close, so the activity finishes either
        // way; error only adds a toast.
        ProfileActivityUtils.setProfile(this, res, new ProfileActivityUtils.SetProfileCallback() {
            @Override
            public void onSuccess() {
                close();
            }

            @Override
            public void onError(String msg) {
                if (ProfileActivity2.this != null) {
                    ToastUtils.showError(ProfileActivity2.this, "Can not load payments from server", Toast.LENGTH_SHORT);
                }
                close();
            }

            @Override
            public void loadingPayments() {
                showProgress("Loading Payments", 0, null);
            }
        });

    }

    /**
     * Hides the overlay that loadingPayments may have shown before closing, so the progress view
     * is not left up during finish.
     */
    private void close() {
        hideProgress();
        closeActivity();
    }

    @Override
    public void refreshActivity(boolean isFullRefresh) {
        // A false argument does nothing. A full refresh relaunches the same intent without ARGS,
        // so the new instance picks its fragment from the stored profile alone.
        if (isFullRefresh) {
            Intent intent = getIntent();
            intent.removeExtra("ARGS");
            finish();
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RC_SIGN_IN marks the Google sign-in result; every other request code is passed to the
        // Facebook callback manager. super is called in both cases so fragments still receive the
        // result.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing profile, a missing application context or a customer id of zero or less restarts
     * the screen through refreshActivity. Otherwise the frame's fragment is replaced by the
     * read-only editor for the profile.
     */
    private void openProfileInEditorFragmentAfterSocialSignIn(Ws_Profile profile) {
        if (profile == null || getApplicationContext() == null || profile.getCustId() <= 0) {
            refreshActivity(true);
            return;
        } else {
            ProfileFragment startFragment = ProfileFragmentFactory.getProfileEditorFragment(ProfileEditorFragment.ProfileEditorMode.ReadOnly, profile);
            getSupportFragmentManager().beginTransaction().replace(R.id.profile_frame,
                    startFragment.getFragment(), startFragment.getFragmentTag()).commit();
        }
    }

    private void initSocialMediaCallbacks() {
        // Configure sign-in to request the user's ID, email address, and basic profile. ID and
        // basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        if (gso != null) {
            // enableAutoManage ties the client's connection to this activity's lifecycle.
            // Connection failures are ignored, so later code checks isConnected before using it.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            //Connection.Google Error
                            ///Nothing to do here
                        }
                    })
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }

        // The callback is registered on the lazily created CallbackManager. Success starts the
        // Graph request, cancel resets the options switches with no specific network, and errors
        // only show a dialog.
        LoginManager.getInstance().registerCallback(getCallbackManager(), new FacebookCallback<LoginResult>() {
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
                new MessageDlg(ProfileActivity2.this).show("Error", "Something went wrong.");
            }
        });
    }

    /*
     * update the social media switches in the options fragment
     */
    protected void updateOptionProfileFragmentUI(boolean isConnected, final OptionsFragment.SocialMedia socialMedia) {
        // Reaches the options fragment only while showOptions has set the reference and it is an
        // OptionsFragment; otherwise the switch update is dropped silently.
        if (profileOptionsFragment != null && profileOptionsFragment instanceof OptionsFragment) {
            ((OptionsFragment) profileOptionsFragment).updateSocialSwitches(isConnected, socialMedia);
        }
    }

    private void makeFacebookMeRequest(LoginResult loginResult) {

        // Using the access token , we make the request
        Bundle bundle = new Bundle();
        // Asks the Graph "/me" endpoint for exactly these four fields; any that are absent in the
        // reply stay null below.
        bundle.putString("fields", "id, email, first_name, last_name");

        GraphRequest request = new GraphRequest(loginResult.getAccessToken(), "/me", bundle,
                HttpMethod.GET, new GraphRequest.Callback() {
            public void onCompleted(GraphResponse response) {

                // A Graph error only shows a dialog; the options switch is left as it was.
                if (response.getError() != null) {
                    new MessageDlg(ProfileActivity2.this).show("Facebook Error", "Unable to retrieve Information");
                } else {
                    try {
                        // Read the user's fields from the response
                        JSONObject jsonObj = response.getJSONObject();
                        if (jsonObj != null) {

                            String fbUserID = null;
                            String fbEmail = null;
                            String fbFirstName = null;
                            String fbLastName = null;

                            if (jsonObj.has("id"))
                                fbUserID = jsonObj.getString("id");
                            if (jsonObj.has("email"))
                                fbEmail = jsonObj.getString("email");
                            if (jsonObj.has("first_name"))
                                fbFirstName = jsonObj.getString("first_name");
                            if (jsonObj.has("last_name"))
                                fbLastName = jsonObj.getString("last_name");

                            // Without a user ID nothing happens. With one, an existing customer
                            // gets the Facebook ID linked to it, and anyone else is signed in by
                            // that ID, with the optional email and names carried along for the
                            // verify dialog.
                            if (fbUserID != null && !fbUserID.equals("")) {
                                if (doesCurrentProfileExist()) {
                                    ConnectFB2Cust(fbUserID);
                                } else {
                                    signInFaceBook(fbUserID, fbEmail, fbFirstName,
                                            fbLastName);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        });
        // Runs off the UI thread; onCompleted is delivered back later, so this method returns
        // before any linking or sign-in starts.
        request.executeAsync();
    }

    /**
     * A profile counts as existing only when it is stored and its customer id is positive; a
     * placeholder id such as -1 counts as no profile.
     */
    private boolean doesCurrentProfileExist() {
        if (AppState.getCurrentProfile(ProfileActivity2.this) != null
                && AppState.getCurrentProfile(ProfileActivity2.this)
                .getCustId() > 0)
            return true;

        return false;
    }

    private void ConnectFB2Cust(String fbUserID) {
        // Checked again because the profile may have changed while the Graph request was running.
        if (doesCurrentProfileExist()) {
            ProfileUtils.ConnectFB2Cust(this, DeviceUtils.getDeviceId(this),
                    AppState.getCurrentProfile(ProfileActivity2.this)
                            .getCustId(), fbUserID, new ProfileUtils.ConnectProfileCallback() {
                        @Override
                        public void onSuccess(Ws_Profile resultProfile) {
                            // update current profile
                            if (resultProfile != null) {
                                // Only the Facebook UID from the server result is copied into the
                                // stored profile, which is then saved back; other fields of the
                                // result are not applied. A null result leaves the profile and
                                // switches unchanged.
                                Ws_Profile currentProfile = AppState
                                        .getCurrentProfile(ProfileActivity2.this);
                                currentProfile.setFacebookUID(resultProfile
                                        .getFacebookUID());

                                AppState.setCurrentProfile(
                                        ProfileActivity2.this, currentProfile);

                                // Update fragment ui
                                updateOptionProfileFragmentUI(true, OptionsFragment.SocialMedia.Facebook);
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            // Failure
                            // update switch - disable button
                            updateOptionProfileFragmentUI(false, OptionsFragment.SocialMedia.Error);
                            // show message
                            new MessageDlg(ProfileActivity2.this).show("Error", msg);
                        }
                    });
        }
    }

    private void signInFaceBook(final String fbUserID, final String fbEmail,
                                final String fbFirstName, final String fbLastName) {
        ProfileUtils.ProfileSignInFacebook(this, DeviceUtils.getDeviceId(this),
                fbUserID, new ProfileUtils.ProfileSignInFBCallback() {

                    @Override
                    public void onSuccess(Ws_ProfileSignInFBResult res) {
                        // A result with a null or empty error text is treated as valid. A result
                        // that carries an error text falls through with no message, and only a
                        // null result shows a dialog.
                        if (res != null
                                && (res.getError() == null || "".equals(res
                                .getError()))) {
                            if (res.getResultCode() != null) {
                                if (res.getResultCode() == Ws_ProfileSignInFBResult.ResultCode.OK) {
                                    // On OK the returned profile becomes current at once; payments
                                    // are then fetched only if it has a positive customer id.
                                    AppState.setCurrentProfile(
                                            ProfileActivity2.this, res.getProfile());
                                    if (AppState
                                            .getCurrentProfile(ProfileActivity2.this) != null
                                            && AppState
                                            .getCurrentProfile(ProfileActivity2.this)
                                            .getCustId() > 0) {
                                        PaymentUtils.getPayments(ProfileActivity2.this, AppState
                                                .getCurrentProfile(ProfileActivity2.this)
                                                .getCustId(), new PaymentUtils.GetPaymentsCallback() {
                                            @Override
                                            public void onSuccess(Ws_Payments payments) {
                                                DbProvider db = new DbProvider(ProfileActivity2.this);
                                                // The customer's stored payments are deleted first,
                                                // so the local table holds only the list returned
                                                // now.
                                                db.deletePayments(AppState
                                                        .getCurrentProfile(ProfileActivity2.this).getCustId());
                                                boolean paymentsFound = false;
                                                boolean defaultFound = false;

                                                //Check credit card in car
                                                boolean ccInCar = payments.isCcInCar();
                                                // When credit card in car is on, cards from the
                                                // server are skipped and a single non-default
                                                // placeholder row with a fixed negative sequence
                                                // number is stored instead.
                                                if (ccInCar == false) {
                                                    if (payments.getCreditCards() != null && !payments.getCreditCards().isEmpty()) {
                                                        for (Ws_Payment payment : payments.getCreditCards()) {
                                                            // Only entries that report isCreditCard are saved;
                                                            // each saved one sets paymentsFound, and a default
                                                            // one also sets defaultFound.
                                                            if (payment.isCreditCard()) {
                                                                PaymentObj pObj = new PaymentObj();
                                                                if (payment.getIsDefault())
                                                                    defaultFound = true;
                                                                pObj.setDefault(payment.getIsDefault());
                                                                pObj.setDisplayStr(payment.getCreditCardInfo().getDisplayNumber());
                                                                pObj.setFopSeqNum(payment.getSeqInt());
                                                                pObj.setPaymentType(payment.getType());
                                                                db.savePayment(AppState.getCurrentProfile(ProfileActivity2.this).getCustId(), pObj);
                                                                paymentsFound = true;
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    PaymentObj pObj = new PaymentObj();
                                                    pObj.setDefault(false);
                                                    pObj.setDisplayStr("Credit card in car");
                                                    pObj.setFopSeqNum(-98L);
                                                    pObj.setPaymentType("CC");
                                                    db.savePayment(AppState.getCurrentProfile(ProfileActivity2.this).getCustId(), pObj);
                                                }

                                                if (payments.isCashEnabled()) {
                                                    PaymentObj pObj = new PaymentObj();
                                                    // Cash becomes default when no card was saved, when
                                                    // no saved card is default, or when credit card in
                                                    // car is on. For example, two cards with neither
                                                    // marked default gives paymentsFound true and
                                                    // defaultFound false, so cash is default; one
                                                    // default card with ccInCar false leaves cash
                                                    // non-default.
                                                    pObj.setDefault(((!paymentsFound || !defaultFound || ccInCar) ? true : false));
                                                    pObj.setDisplayStr("CASH");
                                                    pObj.setFopSeqNum(-99L);
                                                    pObj.setPaymentType("CA");
                                                    db.savePayment(AppState.getCurrentProfile(ProfileActivity2.this).getCustId(), pObj);
                                                }

                                                // Mobile accounts are saved through the savePayment
                                                // overload that takes the account object, after the
                                                // cards and cash rows.
                                                if (payments.getAccounts() != null && !payments.getAccounts().isEmpty()) {
                                                    for (Ws_MobileAccount acct : payments.getAccounts()) {
                                                        db.savePayment(AppState.getCurrentProfile(ProfileActivity2.this).getCustId(), acct);
                                                    }
                                                }
                                                // Hands the profile to setProfile, which ends by
                                                // closing the activity, so after a successful load
                                                // the editor opened below is only shown until then.
                                                setProfile(res.getProfile());
                                            }

                                            @Override
                                            public void onError(String msg) {
                                                if (ProfileActivity2.this != null) {
                                                    ToastUtils.showError(ProfileActivity2.this, "Can not load payments from server ", Toast.LENGTH_SHORT);
                                                }
                                                // A failed payment load still goes on to setProfile
                                                // after a toast, so sign-in completes without
                                                // refreshed local payments.
                                                setProfile(res.getProfile());
                                            }
                                        });
                                    }
                                    // Runs right after the payment request is started, without
                                    // waiting for it, so the read-only editor appears while
                                    // payments are still loading.
                                    openProfileInEditorFragmentAfterSocialSignIn(res.getProfile());
                                } else if (res.getResultCode() == Ws_ProfileSignInFBResult.ResultCode.NO_PROFILE_CONNECTED_TO_THIS_FACEBOOK) {
                                    // new customer no profile
                                    // verify name, telephone and email
                                    VerifyFacebookDlg2 verifyDlg = new VerifyFacebookDlg2(
                                            ProfileActivity2.this);
                                    // For a Facebook ID with no linked profile, the verify dialog
                                    // is prefilled with the Graph names and email. Its OK sends
                                    // the entered details and the Facebook ID to
                                    // saveFBProfileOnServer.
                                    verifyDlg.show(new VerifyFacebookDlg2.Callback() {
                                                       @Override
                                                       public void onOk(String first_name, String last_name, String phone_number, String email, boolean isChargesAccepted) {
                                                           saveFBProfileOnServer(first_name, last_name, phone_number, email, fbUserID, isChargesAccepted);
                                                       }
                                                   }, fbFirstName, fbLastName, fbEmail);
                                } else if (res.getResultCode() == Ws_ProfileSignInFBResult.ResultCode.UNKNOWN) {
                                }
                            }
                        } else if (res == null) {
                            // Only a null result reaches this dialog; an UNKNOWN result code and a
                            // null result code both end silently.
                            new MessageDlg(ProfileActivity2.this).show(null, "result null");
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        new MessageDlg(ProfileActivity2.this).show(null, msg);
                    }
                });
    }

    /**
     * Creates a new customer only when no stored profile with a positive id exists. The new
     * profile starts with id -1, the Facebook UID and the charge agreement. The default gratuity
     * is the configured percentage divided by 100, so 15 becomes 0.15.
     */
    private void saveFBProfileOnServer(String first_name, String last_name, String phone_number,
                                       String email, String facebookUID, boolean isChargesAccepted) {
        Ws_Profile profile = AppState.getCurrentProfile(this);

        if (profile == null || profile.getCustId() <= 0) {
            Ws_Profile prof = new Ws_Profile(-1, null, email,
                    phone_number, first_name, last_name);
            prof.setFacebookUID(facebookUID);
            prof.setDefaultGratuityPct(AppState.getInitParameters(this).getCustMobAppDefaultGratuity() / 100.0F);
            prof.setChargeAgree(isChargesAccepted);
            ProfileUtils.saveProfile(this, prof, null,
                    new ProfileUtils.SaveProfileCallback() {

                        @Override
                        public void onSuccess(Ws_Profile profile,
                                              String serverMessage) {
                            // set current profile
                            Ws_Profile currentProfile = AppState
                                    .getCurrentProfile(ProfileActivity2.this);
                            // The stored profile receives the new Facebook UID and is then
                            // replaced outright by the profile the server returned.
                            currentProfile.setFacebookUID(profile
                                    .getFacebookUID());

                            AppState.setCurrentProfile(ProfileActivity2.this,
                                    profile);

                            // setProfile runs before the branch. In a global app the affiliate
                            // preferences are set next; otherwise the read-only editor is opened.
                            setProfile(profile);
                            if (AppState.getInitParameters(ProfileActivity2.this).isGlobalApp()) {
                                setAffiliatesForNewProfile();
                            } else {
                                openProfileInEditorFragmentAfterSocialSignIn(profile);
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            new MessageDlg(ProfileActivity2.this).show(
                                    null, "Can not save profile on server. " + msg);
                        }
                    });
        }
    }

    /**
     * Handling Google sign in Result
     */
    private void handleSignInResult(GoogleSignInResult result) {
        // A failed result resets the switches, shows a dialog and revokes Google access, so the
        // next attempt starts from a fresh account choice.
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            String googleEmail = "";
            String googleUserID = "";

            if (acct != null) {
                // Both email and ID must end up non-empty; if either is empty the successful
                // result is dropped without a message.
                if (!acct.getEmail().isEmpty())
                    googleEmail = acct.getEmail();
                if (!acct.getId().isEmpty())
                    googleUserID = acct.getId();
                if (googleEmail != null && !googleEmail.isEmpty() && googleUserID != null && !googleUserID.isEmpty()) {
                    // The same split as the Facebook path: an existing customer gets the Google ID
                    // linked, and anyone else is signed in by it.
                    if (doesCurrentProfileExist()) {
                        ConnectGoogle2Cust(googleUserID);
                    } else {
                        signInGoogle(googleEmail, googleUserID);
                    }
                }
            }
        } else {
            // Signed out, show unauthenticated UI.
            updateOptionProfileFragmentUI(false, null);
            new MessageDlg(ProfileActivity2.this).show("Google Error", "Unable to successfully sign in");
            revokeGoogleAccess();
        }
    }

    private void signInGoogle(final String googleEmail, final String googleUserID) {
        // Follows the Facebook sign-in flow: OK stores the profile, rebuilds local payments and
        // opens the editor, and a missing link shows the verify dialog.
        ProfileUtils.ProfileSignInGoogle(this, DeviceUtils.getDeviceId(this),
                googleUserID, new ProfileUtils.ProfileSignInGoogleCallback() {

                    @Override
                    public void onSuccess(Ws_ProfileSignInGoogleResult res) {
                        if (res != null
                                && (res.getError() == null || "".equals(res
                                .getError()))) {
                            if (res.getResultCode() != null) {
                                if (res.getResultCode() == Ws_ProfileSignInGoogleResult.ResultCode.OK) {
                                    AppState.setCurrentProfile(
                                            ProfileActivity2.this, res.getProfile());
                                    if (AppState
                                            .getCurrentProfile(ProfileActivity2.this) != null
                                            && AppState
                                            .getCurrentProfile(ProfileActivity2.this)
                                            .getCustId() > 0) {
                                        PaymentUtils.getPayments(ProfileActivity2.this, AppState
                                                .getCurrentProfile(ProfileActivity2.this)
                                                .getCustId(), new PaymentUtils.GetPaymentsCallback() {
                                            @Override
                                            public void onSuccess(Ws_Payments payments) {
                                                DbProvider db = new DbProvider(ProfileActivity2.this);
                                                // Clears the stored payments before rebuilding them,
                                                // so only the server's current list remains.
                                                db.deletePayments(AppState
                                                        .getCurrentProfile(ProfileActivity2.this).getCustId());
                                                boolean paymentsFound = false;
                                                boolean defaultFound = false;

                                                //Check credit card in car
                                                boolean ccInCar = payments.isCcInCar();
                                                // Credit card in car replaces all cards with one
                                                // non-default placeholder row, just as in the
                                                // Facebook flow.
                                                if (ccInCar == false) {
                                                    if (payments.getCreditCards() != null && !payments.getCreditCards().isEmpty()) {
                                                        for (Ws_Payment payment : payments.getCreditCards()) {
                                                            if (payment.isCreditCard()) {
                                                                PaymentObj pObj = new PaymentObj();
                                                                if (payment.getIsDefault())
                                                                    defaultFound = true;
                                                                pObj.setDefault(payment.getIsDefault());
                                                                pObj.setDisplayStr(payment.getCreditCardInfo().getDisplayNumber());
                                                                pObj.setFopSeqNum(payment.getSeqInt());
                                                                pObj.setPaymentType(payment.getType());
                                                                db.savePayment(AppState.getCurrentProfile(ProfileActivity2.this).getCustId(), pObj);
                                                                paymentsFound = true;
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    PaymentObj pObj = new PaymentObj();
                                                    pObj.setDefault(false);
                                                    pObj.setDisplayStr("Credit card in car");
                                                    pObj.setFopSeqNum(-98L);
                                                    pObj.setPaymentType("CC");
                                                    db.savePayment(AppState.getCurrentProfile(ProfileActivity2.this).getCustId(), pObj);
                                                }

                                                if (payments.isCashEnabled()) {
                                                    PaymentObj pObj = new PaymentObj();
                                                    // The cash default uses the same rule as the
                                                    // Facebook flow: true unless at least one saved card
                                                    // is default and credit card in car is off.
                                                    pObj.setDefault(((!paymentsFound || !defaultFound || ccInCar) ? true : false));
                                                    pObj.setDisplayStr("CASH");
                                                    pObj.setFopSeqNum(-99L);
                                                    pObj.setPaymentType("CA");
                                                    db.savePayment(AppState.getCurrentProfile(ProfileActivity2.this).getCustId(), pObj);
                                                }

                                                if (payments.getAccounts() != null && !payments.getAccounts().isEmpty()) {
                                                    for (Ws_MobileAccount acct : payments.getAccounts()) {
                                                        db.savePayment(AppState.getCurrentProfile(ProfileActivity2.this).getCustId(), acct);
                                                    }
                                                }
                                                // Passing the profile to setProfile leads to the
                                                // activity closing once its own payment handling
                                                // ends.
                                                setProfile(res.getProfile());
                                            }

                                            @Override
                                            public void onError(String msg) {
                                                // A failed payment load here shows a dialog and
                                                // hides progress, but does not call setProfile. The
                                                // profile is already current and the editor opened
                                                // below stays on screen.
                                                new MessageDlg(ProfileActivity2.this).show("Error", "Can not load payments from server " + msg);
                                                hideProgress();
                                            }
                                        });
                                    }
                                    openProfileInEditorFragmentAfterSocialSignIn(res.getProfile());
                                } else if (res.getResultCode() == Ws_ProfileSignInGoogleResult.ResultCode.NO_PROFILE_CONNECTED_TO_THIS_GOOGLE) {
                                    // new customer no profile
                                    // verify name, telephone and email
                                    VerifyGoogleDlg2 verifyDlg = new VerifyGoogleDlg2(
                                            ProfileActivity2.this);
                                    // The Google verify dialog is prefilled with the email only;
                                    // OK passes the entered details and the Google ID to
                                    // saveGoogleProfileOnServer.
                                    verifyDlg.show(new VerifyGoogleDlg2.Callback() {
                                                       @Override
                                                       public void onOk(String first_name, String last_name, String phone_number, String email, boolean isChargesAccepted) {
                                                           saveGoogleProfileOnServer(first_name, last_name, phone_number, email, googleUserID, isChargesAccepted);
                                                       }
                                                   }, googleEmail);
                                } else if (res.getResultCode() == Ws_ProfileSignInGoogleResult.ResultCode.UNKNOWN) {
                                }
                            }
                        } else if (res == null) {
                            // Reached only for a null result; a result carrying an error text or
                            // an UNKNOWN code ends with no message.
                            new MessageDlg(ProfileActivity2.this).show("Error", "res is null");
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        // A failed sign-in call resets the options switch using the Error value
                        // and shows the server message.
                        updateOptionProfileFragmentUI(false, OptionsFragment.SocialMedia.Error);
                        new MessageDlg(ProfileActivity2.this).show("Error", msg);
                    }
                });
    }

    /**
     * Mirrors saveFBProfileOnServer with the Google UID. It runs only when no profile with a
     * positive id is stored, and the gratuity percentage is divided by 100 in the same way.
     */
    private void saveGoogleProfileOnServer(String first_name,
                                           String last_name, String phone_number, String email,
                                           String googleUID, boolean isChargesAccepted) {
        Ws_Profile profile = AppState.getCurrentProfile(this);

        if (profile == null || profile.getCustId() <= 0) {
            Ws_Profile prof = new Ws_Profile(-1, null, email,
                    phone_number, first_name, last_name);
            prof.setGoogleUID(googleUID);
            prof.setDefaultGratuityPct(AppState.getInitParameters(this).getCustMobAppDefaultGratuity() / 100.0F);
            prof.setChargeAgree(isChargesAccepted);
            ProfileUtils.saveProfile(this, prof, null,
                    new ProfileUtils.SaveProfileCallback() {

                        @Override
                        public void onSuccess(Ws_Profile profile,
                                              String serverMessage) {
                            // set current profile
                            Ws_Profile currentProfile = AppState
                                    .getCurrentProfile(ProfileActivity2.this);
                            // The Google UID is copied onto the stored profile, which is then
                            // replaced by the server's returned profile.
                            currentProfile.setGoogleUID(profile.getGoogleUID());

                            AppState.setCurrentProfile(ProfileActivity2.this,
                                    profile);
                            // Unlike the Facebook path, setProfile is called only when the app is
                            // not global, and after the editor has been opened; a global app goes
                            // straight to affiliate setup.
                            if (AppState.getInitParameters(ProfileActivity2.this).isGlobalApp()) {
                                setAffiliatesForNewProfile();
                            } else {
                                openProfileInEditorFragmentAfterSocialSignIn(profile);
                                setProfile(profile);
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            new MessageDlg(
                                    ProfileActivity2.this)
                                    .show("Error",
                                            "Can not save profile on server. "
                                                    + msg);
                        }
                    });
        }
    }

    private void ConnectGoogle2Cust(final String googleUserID) {
        // Runs only while a profile with a positive customer id exists. The server links the
        // Google ID to that customer, and on success only the Google UID is copied into the stored
        // profile.
        if (doesCurrentProfileExist()) {
            ProfileUtils.ConnectGoogle2Cust(this, DeviceUtils.getDeviceId(this),
                    AppState.getCurrentProfile(ProfileActivity2.this)
                            .getCustId(), googleUserID,
                    new ProfileUtils.ConnectProfileCallback() {
                        @Override
                        public void onSuccess(Ws_Profile resultProfile) {
                            // update current profile
                            if (resultProfile != null) {
                                Ws_Profile currentProfile = AppState
                                        .getCurrentProfile(ProfileActivity2.this);
                                currentProfile.setGoogleUID(resultProfile
                                        .getGoogleUID());

                                AppState.setCurrentProfile(
                                        ProfileActivity2.this, currentProfile);

                                // Update fragment ui
                                updateOptionProfileFragmentUI(true, OptionsFragment.SocialMedia.Google);
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            // Failure
                            // update switch - disable button
                            updateOptionProfileFragmentUI(false, OptionsFragment.SocialMedia.Error);
                            // show message
                            new MessageDlg(
                                    ProfileActivity2.this)
                                    .show("Error", msg);
                        }
                    });
        }
    }

    private void revokeGoogleAccess() {
        // Skipped when the client is not connected; the revoke result is ignored, so this never
        // blocks the caller.
        if (mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi
                    .revokeAccess(mGoogleApiClient)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            // Safe to show sign in UI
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
        Ws_Profile prof = AppState.getCurrentProfile(this);

        // Acts only for a stored customer with a positive id and a non-empty Facebook UID;
        // otherwise nothing is sent and no switch changes.
        if (prof != null && prof.getCustId() > 0
                && prof.getFacebookUID() != null
                && !prof.getFacebookUID().isEmpty()) {
            ProfileUtils.DisconnectFBFromCust(this,
                    DeviceUtils.getDeviceId(this), prof.getCustId(),
                    prof.getFacebookUID(), new ProfileUtils.DisconnectProfileCallback() {
                        @Override
                        public void onSuccess(Ws_Base res) {
                            if (AppState.getCurrentProfile(ProfileActivity2.this) != null) {
                                Ws_Profile profile = AppState
                                        .getCurrentProfile(ProfileActivity2.this);
                                // Clearing to an empty string rather than null still fails the
                                // non-empty guard above, so a second disconnect is skipped.
                                profile.setFacebookUID("");

                                AppState.setCurrentProfile(
                                        ProfileActivity2.this, profile);

                                // The Facebook switch is turned off only after the stored profile
                                // has been saved without the UID.
                                updateOptionProfileFragmentUI(false, OptionsFragment.SocialMedia.Facebook);
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            updateOptionProfileFragmentUI(false, OptionsFragment.SocialMedia.Error);

                            new MessageDlg(
                                    ProfileActivity2.this)
                                    .show("Error", msg);
                        }
                    });
        }
    }

    @Override
    public void disconectCustomerFromGoogle() {
        // Google access is revoked first in every case, even when no linked Google UID exists to
        // disconnect on the server.
        revokeGoogleAccess();

        Ws_Profile prof = AppState.getCurrentProfile(this);

        // As with Facebook, the server call needs a positive customer id and a non-empty Google
        // UID.
        if (prof != null && prof.getCustId() > 0
                && prof.getGoogleUID() != null && !prof.getGoogleUID().isEmpty()) {
            ProfileUtils.DisconnectGoogleFromCust(this, DeviceUtils
                            .getDeviceId(this), prof.getCustId(), prof.getGoogleUID(),
                    new ProfileUtils.DisconnectProfileCallback() {
                        @Override
                        public void onSuccess(Ws_Base res) {
                            if (AppState.getCurrentProfile(ProfileActivity2.this) != null) {
                                Ws_Profile profile = AppState
                                        .getCurrentProfile(ProfileActivity2.this);
                                // The empty UID written here makes later disconnect attempts skip
                                // the server call.
                                profile.setGoogleUID("");

                                AppState.setCurrentProfile(
                                        ProfileActivity2.this, profile);

                                updateOptionProfileFragmentUI(false, OptionsFragment.SocialMedia.Google);
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            updateOptionProfileFragmentUI(false, OptionsFragment.SocialMedia.Error);

                            new MessageDlg(
                                    ProfileActivity2.this)
                                    .show("Error", msg);
                        }
                    });
        }
    }

    @Override
    public boolean isOptionsFragmentRunning() {
        // True from showOptions until the next back press; it does not check whether the fragment
        // is still attached.
        return profileOptionsFragment != null;
    }

    @Override
    public void setAffiliatesForNewProfile() {
        // Shows progress, fetches the new customer's affiliate preferences and marks every item
        // checked. It then saves them and opens the read-only editor for the current profile.
        showProgress("Configuration Affiliates", 0, null);
        try {
            // Uses the current profile's customer id, so it must be called only after a profile
            // with a real id has been stored, as both save paths do.
            CustAffiliatePrefUtils.getCustAffPrefByCustId(ProfileActivity2.this, AppState.getCurrentProfile(ProfileActivity2.this).getCustId(), new CustAffiliatePrefUtils.CustAffPrefCallback() {
                @Override
                public void onSuccess(Ws_CustAffPref custAffPref) {
                    if (custAffPref != null) {
                        // Every affiliate item is set checked, so a new profile starts opted in to
                        // all affiliates returned by the server.
                        for (Ws_CustAffPrefItem item : custAffPref.getAffiliateCustPrefItems()) {
                            item.setChecked(true);
                        }

                        try {
                            CustAffiliatePrefUtils.SaveCustAffPrefByCustId(ProfileActivity2.this,
                                    AppState.getCurrentProfile(ProfileActivity2.this).getCustId(),
                                    custAffPref.getAffiliateCustPrefItems(),
                                    new CustAffiliatePrefUtils.SaveCustAffPrefCallback() {
                                        @Override
                                        public void onSuccess() {
                                            // Progress is hidden before the editor opens; if the
                                            // profile lookup yields null or a non-positive id, the
                                            // open step restarts the screen instead.
                                            hideProgress();
                                            openProfileInEditorFragmentAfterSocialSignIn(ProfileActivity2.this != null ? AppState.getCurrentProfile(ProfileActivity2.this)
                                                    : null);
                                        }

                                        @Override
                                        public void onError(String msg) {
                                            // A failed save hides progress and shows a generic
                                            // toast; the current fragment stays in place.
                                            hideProgress();
                                            if (ProfileActivity2.this != null) {
                                                ToastUtils.showError(ProfileActivity2.this, "Error", Toast.LENGTH_LONG);
                                            }
                                        }
                                    });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(String msg) {
                    // A failed fetch hides progress and shows a toast, leaving the screen as it
                    // was.
                    hideProgress();
                    ToastUtils.showError(ProfileActivity2.this, "Error", Toast.LENGTH_LONG);
                }
            });
        } catch (JSONException e) {
            // A JSONException from the fetch call is only printed, and the progress shown above is
            // not hidden on this path.
            e.printStackTrace();
        }
    }
}
