/*
 * Wraps the profile and account calls of a JSON-RPC server as static methods that report back
 * through the small callback interfaces declared at the end of the class. Most methods build a
 * JsonRpcJavaClient from Config's auth token and servlet URL, serialize a Ws_ parameter object
 * with GsonUtils under the key params, call a named remote method, and parse the reply into a Ws_
 * result type. A non-empty error field, a null reply, a transport JsonRpcException or a
 * JSONException while building the request all end in the caller's onError with a message string.
 * A few methods also write local state: verification cache rows and the default payment customer
 * through DbProvider, and the current profile through AppState. checkProfile is the one multi-step
 * flow: it can show a terms dialog or a create-profile dialog, then calls saveProfile and
 * checkProfileActive, which in turn calls reqProfileActivation.
 */
package com.sellarel.jlimomapprototype.utils;

import android.content.Context;
import android.webkit.WebView;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.dialog.CreateProfileDlg;
import com.sellarel.jlimomapprototype.dialog.OneButtonViewBodyQuestionDlg;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcClient;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcException;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcJavaClient;
import com.sellarel.ws.obj.Ws_Base;
import com.sellarel.ws.obj.param.Ws_AccountSignInParam;
import com.sellarel.ws.obj.param.Ws_ActivateProfileParam;
import com.sellarel.ws.obj.param.Ws_AddAccountsByEmailParam;
import com.sellarel.ws.obj.param.Ws_CheckAccountForLoginParam;
import com.sellarel.ws.obj.param.Ws_CheckAlephLoginParam;
import com.sellarel.ws.obj.param.Ws_FacebookCustParam;
import com.sellarel.ws.obj.param.Ws_FacebookParam;
import com.sellarel.ws.obj.param.Ws_ForgotPasswordParam;
import com.sellarel.ws.obj.param.Ws_GetProfileInfoParam;
import com.sellarel.ws.obj.param.Ws_GoogleCustParam;
import com.sellarel.ws.obj.param.Ws_GoogleParam;
import com.sellarel.ws.obj.param.Ws_ProfileSignInPhoneNumParam;
import com.sellarel.ws.obj.param.Ws_ReqActivationParam;
import com.sellarel.ws.obj.param.Ws_ReqProfileSignInByPhoneNumParam;
import com.sellarel.ws.obj.param.Ws_ResendActivationEmailParam;
import com.sellarel.ws.obj.param.Ws_UsernamePasswordParam;
import com.sellarel.ws.obj.payment.account.Ws_AccountSignInVerificationParam;
import com.sellarel.ws.obj.payment.account.Ws_AcctReq;
import com.sellarel.ws.obj.payment.account.Ws_AddAccountsByEmailResult;
import com.sellarel.ws.obj.payment.account.Ws_VerifyAccountByEmailParam;
import com.sellarel.ws.obj.payment.account.Ws_VerifyAccountByEmailResult;
import com.sellarel.ws.obj.profile.Ws_ForgotPasswordResult;
import com.sellarel.ws.obj.profile.Ws_Profile;
import com.sellarel.ws.obj.profile.Ws_ProfileActivationResult;
import com.sellarel.ws.obj.profile.Ws_ProfileSignInFBResult;
import com.sellarel.ws.obj.profile.Ws_ProfileSignInGoogleResult;
import com.sellarel.ws.obj.profile.Ws_SaveUsernamePasswordResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields. Each method that talks to the server creates its own JsonRpcJavaClient for that
 * one call, so calls never share a client object. The only state the methods share is what
 * AppState and the DbProvider database hold.
 */
public class ProfileUtils {

    /**
     * Sends the account id and password to the remote CheckAccountForLogin method. The reply is
     * parsed as a Ws_AcctReq and handed to the callback whole. Nothing is stored locally on
     * success.
     */
    public static void checkAccountForLogin(final Context context, String accountId, String password, CheckAccountForLoginCallback c) {
        // Token and URL are read from Config on every call, so a changed server setting applies to
        // the next request without further setup.
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {
            Ws_CheckAccountForLoginParam param = new Ws_CheckAccountForLoginParam(accountId, password);

            // Every request in this class has the same outer shape: one JSON object whose only
            // key, params, carries the serialized parameter object.
            final JSONObject params = new JSONObject();
            params.put("params", GsonUtils.toJson(param));

            // A final copy of the callback lets the anonymous JSON-RPC callback below capture it.
            final CheckAccountForLoginCallback callback = c;
            client.call("CheckAccountForLogin", params, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(final Object data) {
                    // A null reply is reported with a fixed message instead of being parsed.
                    if(data != null){
                        try {
                            // The server signals failure inside a normal reply through the error
                            // field. A null or empty error counts as success. For example, error
                            // "" leads to onSuccess, while error "bad login" leads to onError("bad
                            // login").
                            Ws_AcctReq res = GsonUtils.fromJson(data.toString(), Ws_AcctReq.class);
                            if(res.getError() != null && !"".equals(res.getError())){
                                callback.onError(res.getError());
                            } else {
                                callback.onSuccess(res);
                            }
                        } catch(Exception e){
                            callback.onError(e.getMessage());
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    // Transport and protocol failures surface here as JsonRpcException, and only
                    // the message text is forwarded.
                    callback.onError(caught.getMessage());
                }
            });
        } catch (JSONException e) {
            c.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * requests verification of the account by email or phone number;
     * when a verification code was sent, the returned custId is cached locally
     *
     * @param context
     * @param accountId
     * @param email
     * @param phoneNumber
     * @param c
     */
    public static void verifyAccountByEmailOrPhone(final Context context, final String accountId, final String email, final String phoneNumber, VerifyAccountByEmailCallback c) {
        // Sends this device's id together with the account id, email and phone number to the
        // remote VerifyAccountByEmail method.
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {
            Ws_VerifyAccountByEmailParam param = new Ws_VerifyAccountByEmailParam(
                    DeviceUtils.getDeviceId(context), accountId, email, phoneNumber);

            final JSONObject params = new JSONObject();
            params.put("params", GsonUtils.toJson(param));

            final VerifyAccountByEmailCallback callback = c;
            client.call("VerifyAccountByEmail", params, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(final Object data) {
                    if(data != null){
                        try {
                            Ws_VerifyAccountByEmailResult res = GsonUtils.fromJson(data.toString(), Ws_VerifyAccountByEmailResult.class);
                            if(res.getError() != null && !"".equals(res.getError())){
                                callback.onError(res.getError());
                            } else {
                                // The cache is written only when the server both reports that a
                                // code was sent and returns a positive customer id. With custId 0,
                                // no row is written, but onSuccess is still called.
                                if(res.isVerificationCodeSent() && res.getCustId() > 0){
                                    // The row is keyed by the accountId and email passed in here.
                                    // AccountSignInVerification deletes the row under the same
                                    // pair once verification succeeds, so both calls must use
                                    // identical values.
                                    DbProvider db = new DbProvider(context);
                                    db.updateAccountVerifyCacheRecord(accountId, email, res.getCustId());
                                }
                                callback.onSuccess(res);
                            }
                        } catch(Exception e){
                            callback.onError(e.getMessage());
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());
                }
            });
        } catch (JSONException e) {
            c.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Signs in with an account id, password and employee id. The device id is the caller's
     * argument rather than DeviceUtils'. The reply is parsed as a Ws_Profile, and this method
     * stores nothing in AppState.
     */
    public static void accountSignIn(final Context context, String deviceId, String accountId, String password, String employeeId, ProfileSignInCallback c) {
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {
            Ws_AccountSignInParam param = new Ws_AccountSignInParam(deviceId, accountId, password, employeeId);

            final JSONObject params = new JSONObject();
            params.put("params", GsonUtils.toJson(param));

            final ProfileSignInCallback callback = c;
            client.call("AccountSignIn", params, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(final Object data) {
                    if(data != null){
                        try {
                            Ws_Profile res = GsonUtils.fromJson(data.toString(), Ws_Profile.class);
                            if(res.getError() != null && !"".equals(res.getError())){
                                callback.onError(res.getError());
                            } else {
                                callback.onSuccess(res);
                            }
                        } catch(Exception e){
                            callback.onError(e.getMessage());
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());
                }
            });
        } catch (JSONException e) {
            c.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * saves the profile on the server (server side SaveProfile);
     * for a new profile, accounts may also be added by email afterwards
     *
     * @param context
     * @param profile
     * @param alephPassword
     * @param callback
     */
    public static void saveProfile(final Context context, final Ws_Profile profile, final String alephPassword, final SaveProfileCallback callback) {
        // The server's reply is parsed as a Ws_Profile and passed on. For a new profile, an
        // AddAccountsByEmail call may run before the caller hears back.
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        // Computed from the profile as passed in, before the server assigns an id. A custId of 0
        // or less means new, for example 0 means new and 57 means existing. A null profile counts
        // as not new.
        final boolean isNewProfile = (profile!=null && profile.getCustId() <=0);
        try {
            // The arguments are assembled by hand as a JSONObject instead of a Ws_ param class, so
            // their keys are fixed here: deviceId, profile and optionally alephPassword.
            JSONObject args = new JSONObject();
            args.put("deviceId",		DeviceUtils.getDeviceId(context));
            args.put("profile",		GsonUtils.toJson(profile));
            // When alephPassword is null, the key is left out of the request entirely.
            // checkProfile always passes null.
            if(alephPassword != null){
                args.put("alephPassword",		alephPassword);
            }

            final JSONObject params = new JSONObject();
            // Unlike the other methods, params holds the args object itself rather than a
            // GsonUtils-serialized param class.
            params.put("params", args);

            client.call("SaveProfile", params, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(final Object data) {
                    if(data != null){
                        Ws_Profile res = GsonUtils.fromJson(data.toString(), Ws_Profile.class);
                        if(res.getError() != null && !"".equals(res.getError())){
                            callback.onError(res.getError());
                        } else if (isNewProfile && AppState.getInitParameters(context).isAddAccountSimpleLogicEnabled() && res.getCustId() > 0){
                            // The save itself has already succeeded, so both outcomes of this
                            // follow-up call end in onSuccess with the saved profile. A failure
                            // here only drops the server message.
                            addAccountsByEmail(context, res.getCustId(), new AddAccountsByEmailCallback() {
                                @Override
                                public void onSuccess(Ws_AddAccountsByEmailResult result) {
                                    // Only a non-empty server message is forwarded. Both null and
                                    // "" become null, so callers can test serverMessage against
                                    // null alone.
                                    callback.onSuccess(res, (result.getServerMessage() !=null && !result.getServerMessage().isEmpty()) ? result.getServerMessage() : null);
                                }

                                @Override
                                public void onError(String msg) {
                                    callback.onSuccess(res, null);
                                }
                            });
                        } else {
                            callback.onSuccess(res, null);
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());
                }
            });
        } catch (JSONException e) {
            callback.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Asks the server, through AddAccountsByEmail, to attach accounts to the customer id for this
     * device. saveProfile calls it right after a new profile is saved, but it can also be called
     * directly.
     */
    public static void addAccountsByEmail(final Context context, int custId, final AddAccountsByEmailCallback callback) {
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {
            Ws_AddAccountsByEmailParam args = new Ws_AddAccountsByEmailParam(custId, DeviceUtils.getDeviceId(context));

            final JSONObject params = new JSONObject();
            params.put("params", GsonUtils.toJson(args));

            client.call("AddAccountsByEmail", params, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(final Object data) {
                    if(data != null){
                        Ws_AddAccountsByEmailResult res = GsonUtils.fromJson(data.toString(), Ws_AddAccountsByEmailResult.class);
                        if(res.getError() != null && !"".equals(res.getError())){
                            callback.onError(res.getError());
                        } else {
                            callback.onSuccess(res);
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());
                }
            });
        } catch (JSONException e) {
            callback.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Defaults onlyCheck to false.
     */
    public static void reqProfileActivation(final Context context, Ws_Profile profile, final ReqProfileActivationCallback callback) {
        reqProfileActivation(context, profile, false, callback);
    }

    /**
     * Sends the profile, device id and onlyCheck flag to ReqProfileActivation. The reply's two
     * flags, active and activation code sent, are passed on raw. checkProfileActive turns them
     * into a single outcome.
     */
    public static void reqProfileActivation(final Context context, final Ws_Profile profile, boolean onlyCheck, final ReqProfileActivationCallback callback) {
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {
            Ws_ReqActivationParam args = new Ws_ReqActivationParam(profile, DeviceUtils.getDeviceId(context), onlyCheck);

            final JSONObject params = new JSONObject();
            params.put("params", GsonUtils.toJson(args));

            client.call("ReqProfileActivation", params, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(final Object data) {
                    if(data != null){
                        Ws_ProfileActivationResult res = GsonUtils.fromJson(data.toString(), Ws_ProfileActivationResult.class);
                        if(res.getError() != null && !"".equals(res.getError())){
                            callback.onError(res.getError());
                        } else {
                            // Both flags are passed through unchanged, and the callback decides
                            // what the combination means.
                            callback.onSuccess(res.isActive(), res.isActivateCodeSent());
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());
                }
            });
        } catch (JSONException e) {
            callback.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends the profile, device id and the activation code the user entered to ActivateProfile.
     * Only the error field of the Ws_ProfileActivationResult is read. A clean reply becomes an
     * argument-free onSuccess.
     */
    public static void activateProfile(final Context context, Ws_Profile profile, String activationCode, final ActivateProfileCallback callback) {
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {
            Ws_ActivateProfileParam args = new Ws_ActivateProfileParam(profile, DeviceUtils.getDeviceId(context), activationCode);

            final JSONObject params = new JSONObject();
            params.put("params", GsonUtils.toJson(args));

            client.call("ActivateProfile", params, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(final Object data) {
                    if(data != null){
                        try {
                            Ws_ProfileActivationResult res = GsonUtils.fromJson(data.toString(), Ws_ProfileActivationResult.class);
                            if(res.getError() != null && !"".equals(res.getError())){
                                callback.onError(res.getError());
                            } else {
                                callback.onSuccess();
                            }
                        } catch(Exception e){
                            callback.onError(e.getMessage());
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());
                }
            });
        } catch (JSONException e) {
            callback.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends the profile, new username and password, previous password and device id to
     * SaveUsernamePassword. On success the server message is passed on unchanged, whatever it is.
     */
    public static void saveUsernamePassword(final Context context, Ws_Profile profile, String username, String password, String prevPassword, final SaveUsernamePasswordCallback callback) {
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {
            Ws_UsernamePasswordParam args = new Ws_UsernamePasswordParam(profile, username, password, prevPassword, DeviceUtils.getDeviceId(context));

            final JSONObject params = new JSONObject();
            params.put("params", GsonUtils.toJson(args));

            client.call("SaveUsernamePassword", params, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(final Object data) {
                    if(data != null){
                        Ws_SaveUsernamePasswordResult res = GsonUtils.fromJson(data.toString(), Ws_SaveUsernamePasswordResult.class);
                        if(res.getError() != null && !"".equals(res.getError())){
                            callback.onError(res.getError());
                        } else {
                            callback.onSuccess(res.getServerMessage());
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());
                }
            });
        } catch (JSONException e) {
            callback.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Makes sure there is a current profile that has agreed to the charge terms and is active. An
     * existing profile (custId > 0) goes through the terms check or an automatic charge agreement,
     * then an activation check. Without one, the create-profile dialog is shown when
     * useCreateProfileDialog is true, and otherwise noProfileOnDevice is reported.
     */
    public static void checkProfile(final Context context, boolean useCreateProfileDialog, final CheckProfileCallback c) {
        // Adapter that turns the activation outcome into CheckProfileCallback calls. onOk receives
        // the profile read from AppState at the moment the check finishes, which is the one just
        // saved or created.
        final CheckProfileActiveCallback callback = new CheckProfileActiveCallback() {
            @Override
            public void onSuccess(boolean isActive) {
                if (isActive)
                    c.onOk(AppState.getCurrentProfile(context));
                else
                    c.onError("Profile is inactive");
            }

            @Override
            public void onActivationCodeSend() {
                c.onActivationCodeSend();
            }

            @Override
            public void onError(String msg) {
                c.onError(msg);
            }
        };

        // A profile counts as existing only with a positive customer id. A stored profile with
        // custId 0 falls through to the dialog or noProfileOnDevice branch.
        if (AppState.getCurrentProfile(context) != null &&
                AppState.getCurrentProfile(context).getCustId() > 0){
            // The init parameters decide whether the user must see the terms. When they do not,
            // charge agreement is set and saved without asking.
            if (AppState.getInitParameters(context).isShowTermsAndConditions()) {
                if (!AppState.getCurrentProfile(context).isChargeAgree()) {
                    //показываем условия для юзверя
                    WebView webView = new WebView(context);
                    webView.loadUrl(Config.getTermsFileUrl());
                    OneButtonViewBodyQuestionDlg dlg = new OneButtonViewBodyQuestionDlg(context);
                    dlg.show("Terms and conditions", "I agree", webView,
                            new OneButtonViewBodyQuestionDlg.Callback() {
                                @Override
                                public void onOk() {
                                    // The current profile is read again when the user agrees,
                                    // since the dialog may have stayed open for a while. If there
                                    // is no longer a profile with a positive custId, the flow
                                    // stops here without invoking any callback.
                                    Ws_Profile profile = AppState.getCurrentProfile(context);
                                    if (profile != null && profile.getCustId() > 0) {
                                        // chargeAgree is set on the profile before it is sent, so
                                        // the saved copy on the server carries the agreement.
                                        profile.setChargeAgree(true);
                                        ProfileUtils.saveProfile(context,
                                                profile,
                                                null,
                                                new SaveProfileCallback() {
                                                    @Override
                                                    public void onSuccess(Ws_Profile profile, String serverMessage) {
                                                        // The reply is accepted only if it names the same
                                                        // customer as the current profile. For example, with
                                                        // current custId 42, a reply of 42 is stored and
                                                        // checked for activation, while 0 or 43 gives the
                                                        // "Can not update profile" error.
                                                        if (profile != null &&
                                                                profile.getCustId() > 0 &&
                                                                AppState.getCurrentProfile(context) != null &&
                                                                profile.getCustId() == AppState.getCurrentProfile(context).getCustId()) {
                                                            // Storing comes first so that checkProfileActive and
                                                            // the adapter's onOk both read the server's version
                                                            // of the profile.
                                                            AppState.setCurrentProfile(context, profile);
                                                            checkProfileActive(context, AppState.getCurrentProfile(context), callback);
                                                        } else {
                                                            callback.onError("Can not update profile on server. Please try again later");
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(String msg) {
                                                        callback.onError(msg);
                                                    }
                                                });
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    // Declining the terms is reported as an error, so the caller
                                    // cannot proceed.
                                    callback.onError("You must agree with service Terms and Conditions to proceed with ride");
                                }
                            });
                } else {
                    //условия уже выпонены раньше - проверяем активацию
                    checkProfileActive(context, AppState.getCurrentProfile(context), callback);
                }
            } else {
                // не нужны условия - сохранием на сервере чарж агрии и едем дальше
                Ws_Profile profile = AppState.getCurrentProfile(context);
                // With terms not required, the charge agreement is recorded on the server
                // automatically, followed by the same customer-id match and activation check as in
                // the dialog branch.
                if (profile != null && profile.getCustId() > 0) {
                    profile.setChargeAgree(true);
                    ProfileUtils.saveProfile(context,
                            profile,
                            null,
                            new SaveProfileCallback() {
                                @Override
                                public void onSuccess(Ws_Profile profile, String serverMessage) {
                                    // Same acceptance rule as the terms branch: the reply must
                                    // carry a positive custId equal to the current profile's.
                                    if (profile != null &&
                                            profile.getCustId() > 0 &&
                                            AppState.getCurrentProfile(context) != null &&
                                            profile.getCustId() == AppState.getCurrentProfile(context).getCustId()) {
                                        AppState.setCurrentProfile(context, profile);
                                        checkProfileActive(context, AppState.getCurrentProfile(context), callback);
                                    } else {
                                        callback.onError("Can not update profile on server. Please try again later");
                                    }
                                }

                                @Override
                                public void onError(String msg) {
                                    callback.onError(msg);
                                }
                            });
                }
            }
        } else if (useCreateProfileDialog) {
            // No usable stored profile, and the caller allows creating one, so the create-profile
            // dialog produces it.
            CreateProfileDlg dlg = new CreateProfileDlg(context);
            dlg.show(new CreateProfileDlg.Callback() {
                @Override
                public void onOk(Ws_Profile profile) {
                    if (profile != null) {
                        // The new profile becomes current before the database update, which reads
                        // the custId back from AppState.
                        AppState.setCurrentProfile(context, profile);
                        DbProvider db = new DbProvider(context);
                        // The freshly created customer becomes the default payment customer in the
                        // local database.
                        db.updatePaymentDefaultCustomer(AppState.getCurrentProfile(context).getCustId());
                        checkProfileActive(context, profile, callback);
                    } else {
                        // A dialog that finishes without a profile is reported as an error rather
                        // than as noProfileOnDevice.
                        c.onError("Profile doesn't exist");
                    }
                }

                @Override
                public void onError(String msg) {
                    c.onError(msg);
                }
            });
        } else
            c.noProfileOnDevice();
    }

    /**
     * asks the server for the activation state of the profile and reports
     * it as active, as an activation code sent, or as an error
     */
    public static void checkProfileActive(final Context context, Ws_Profile profile, final CheckProfileActiveCallback c) {
        // Same default as the two-argument reqProfileActivation overload.
        checkProfileActive(context, profile, false, c);
    }

    /**
     * Reduces the server's two activation flags to exactly one callback call. Active takes
     * priority: (true, true) and (true, false) give onSuccess(true), (false, true) gives
     * onActivationCodeSend, and (false, false) gives the "Call dispatcher" error.
     */
    public static void checkProfileActive(final Context context, Ws_Profile profile, boolean onlyCheck, final CheckProfileActiveCallback c) {
        final CheckProfileActiveCallback callback = c;

        reqProfileActivation(context, profile, onlyCheck, new ReqProfileActivationCallback() {
            @Override
            public void onSuccess(boolean isActive, boolean activationCodeSent) {
                if (isActive) {
                    // isActive is always true in this branch, so onSuccess is only ever called
                    // with true from here.
                    callback.onSuccess(isActive);
                } else if (activationCodeSent) {
                    callback.onActivationCodeSend();
                } else {
                    callback.onError("Profile is not active. Call dispatcher");
                }
            }

            @Override
            public void onError(String msg) {
                callback.onError(msg);
            }
        });
    }


    /**
     * Sends the device id and customer id, in the same Ws_GetProfileInfoParam used by
     * getProfileInfo, to the remote LogOut method. The returned profile goes to the caller.
     * AppState and the local database are not changed here.
     */
    public static void profileLogout(final Context context, int custId, final ProfileLogOutCallback c) {
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {
            Ws_GetProfileInfoParam param = new Ws_GetProfileInfoParam(DeviceUtils.getDeviceId(context), custId);

            final JSONObject params = new JSONObject();
            params.put("params", GsonUtils.toJson(param));

            final ProfileLogOutCallback callback = c;
            client.call("LogOut", params, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(final Object data) {
                    if(data != null){
                        Ws_Profile res = GsonUtils.fromJson(data.toString(), Ws_Profile.class);
                        if(res.getError() != null && !"".equals(res.getError())){
                            callback.onError(res.getError());
                        } else {
                            callback.onSuccess(res);
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());
                }
            });
        } catch (JSONException e) {
            c.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fetches the server's current data for a customer id on this device and returns it as a
     * Ws_Profile. Nothing is cached locally, so callers decide whether to store it in AppState.
     */
    public static void getProfileInfo(final Context context, int custId, final CheckProfileInfoCallback c) {
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {
            Ws_GetProfileInfoParam param = new Ws_GetProfileInfoParam(DeviceUtils.getDeviceId(context), custId);

            final JSONObject params = new JSONObject();
            params.put("params", GsonUtils.toJson(param));

            final CheckProfileInfoCallback callback = c;
            client.call("GetProfileInfo", params, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(final Object data) {
                    if(data != null){
                        Ws_Profile res = GsonUtils.fromJson(data.toString(), Ws_Profile.class);
                        if(res.getError() != null && !"".equals(res.getError())){
                            callback.onError(res.getError());
                        } else {
                            callback.onSuccess(res);
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());
                }
            });
        } catch (JSONException e) {
            c.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Username and password sign-in. The Ws_UsernamePasswordParam carries no profile and no
     * previous password, and its device id comes from DeviceUtils.
     */
    public static void ProfileSignIn(final Context context, String deviceId, String username, String password, ProfileSignInCallback c) {
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {
            Ws_UsernamePasswordParam args = new Ws_UsernamePasswordParam(null, username, password, null, DeviceUtils.getDeviceId(context));

            final JSONObject params = new JSONObject();
            params.put("params", GsonUtils.toJson(args));

            final ProfileSignInCallback callback = c;
            client.call("ProfileSignIn", params, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(final Object data) {
                    if(data != null){
                        try {
                            Ws_Profile res = GsonUtils.fromJson(data.toString(), Ws_Profile.class);
                            // Stricter than the usual check: with a non-null error, an empty error
                            // string still fails when custId is 0 or less. For example, error ""
                            // and custId 0 gives onError(""), while error "" and custId 12 gives
                            // onSuccess.
                            if(res.getError() != null && (!"".equals(res.getError()) || res.getCustId()<=0)){
                                callback.onError(res.getError());
                            } else {
                                callback.onSuccess(res);
                            }
                        } catch(Exception e){
                            callback.onError(e.getMessage());
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());
                }
            });
        } catch (JSONException e) {
            c.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Completes account verification by sending the code the user received, along with the device
     * id, customer id, account id, email and phone number, to AccountSignInVerification. On
     * success the signed-in Ws_Profile is returned.
     */
    public static void AccountSignInVerification(final Context context, String accountId, int custId, String email, String phoneNumber, String verificationCode, AccountSignInVerificationCallback c) {
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {

            Ws_AccountSignInVerificationParam param = new Ws_AccountSignInVerificationParam(DeviceUtils.getDeviceId(context), custId, accountId, email, phoneNumber, verificationCode);

            final JSONObject args = new JSONObject();
            args.put("params", GsonUtils.toJson(param));

            final AccountSignInVerificationCallback callback = c;
            client.call("AccountSignInVerification", args, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(final Object data) {
                    if(data != null){
                        try {
                            Ws_Profile res = GsonUtils.fromJson(data.toString(), Ws_Profile.class);
                            if(res.getError() != null && !"".equals(res.getError())){
                                callback.onError(res.getError());
                            } else {
                                // Removes the cache row that verifyAccountByEmailOrPhone wrote for
                                // the same accountId and email. This happens before onSuccess, so
                                // the caller sees the cache already cleared.
                                DbProvider db = new DbProvider(context);
                                db.deleteAccountVerifyCache(accountId, email);
                                callback.onSuccess(res);
                            }
                        } catch(Exception e){
                            callback.onError(e.getMessage());
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());
                }
            });
        } catch (JSONException e) {
            c.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Signs in by the UID named facebookUID, sent together with the caller-supplied device id to
     * ProfileSignInFB. The whole result object is handed on, and the profile is not stored.
     */
    public static void ProfileSignInFacebook(final Context context, String deviceId, String facebookUID, ProfileSignInFBCallback c) {
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {
            Ws_FacebookParam param = new Ws_FacebookParam(facebookUID, deviceId);

            final JSONObject args = new JSONObject();
            args.put("params", GsonUtils.toJson(param));

            final ProfileSignInFBCallback callback = c;
            client.call("ProfileSignInFB", args, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(final Object data) {
                    if(data != null){
                        try {
                            Ws_ProfileSignInFBResult res = GsonUtils.fromJson(data.toString(), Ws_ProfileSignInFBResult.class);
                            if(res.getError() != null && !"".equals(res.getError())){
                                callback.onError(res.getError());
                            } else {
                                callback.onSuccess(res);
                            }
                        } catch(Exception e){
                            callback.onError(e.getMessage());
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());
                }
            });
        } catch (JSONException e) {
            c.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Links the UID named facebookUID to an existing customer id through ConnectFB2Cust. The reply
     * is the updated Ws_Profile.
     */
    public static void ConnectFB2Cust(final Context context, String deviceId, int custId, String facebookUID, ConnectProfileCallback c) {
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {
            Ws_FacebookCustParam param = new Ws_FacebookCustParam(deviceId, custId, facebookUID);

            final JSONObject args = new JSONObject();
            args.put("params", GsonUtils.toJson(param));

            final ConnectProfileCallback callback = c;
            client.call("ConnectFB2Cust", args, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(final Object data) {
                    if(data != null){
                        try {
                            Ws_Profile res = GsonUtils.fromJson(data.toString(), Ws_Profile.class);
                            // Same stricter rule as ProfileSignIn: with a non-null error field, a
                            // reply with custId of 0 or less fails even when the error string is
                            // empty.
                            if(res.getError() != null && (!"".equals(res.getError()) || res.getCustId()<=0)){
                                callback.onError(res.getError());
                            } else {
                                callback.onSuccess(res);
                            }
                        } catch(Exception e){
                            callback.onError(e.getMessage());
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());
                }
            });
        } catch (JSONException e) {
            c.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Unlinks the UID from the customer, using the same parameter type as ConnectFB2Cust. The
     * reply is a plain Ws_Base, so only its error field carries meaning.
     */
    public static void DisconnectFBFromCust(final Context context, String deviceId, int custId, String facebookUID, DisconnectProfileCallback c) {
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {
            Ws_FacebookCustParam param = new Ws_FacebookCustParam(deviceId, custId, facebookUID);

            final JSONObject args = new JSONObject();
            args.put("params", GsonUtils.toJson(param));

            final DisconnectProfileCallback callback = c;
            client.call("DisconnectFBFromCust", args, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(final Object data) {
                    if(data != null){
                        try {
                            Ws_Base res = GsonUtils.fromJson(data.toString(), Ws_Base.class);
                            if(res.getError() != null && !"".equals(res.getError())){
                                callback.onError(res.getError());
                            } else {
                                callback.onSuccess(res);
                            }
                        } catch(Exception e){
                            callback.onError(e.getMessage());
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());
                }
            });
        } catch (JSONException e) {
            c.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Signs in by the UID named googleUID through ProfileSignInGoogle, the counterpart of
     * ProfileSignInFacebook. The whole Ws_ProfileSignInGoogleResult is handed to the caller.
     */
    public static void ProfileSignInGoogle(final Context context, String deviceId, String googleUID, ProfileSignInGoogleCallback c) {
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {
            Ws_GoogleParam param = new Ws_GoogleParam(googleUID, deviceId);

            final JSONObject args = new JSONObject();
            args.put("params", GsonUtils.toJson(param));

            final ProfileSignInGoogleCallback callback = c;
            client.call("ProfileSignInGoogle", args, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(final Object data) {
                    if(data != null){
                        try {
                            Ws_ProfileSignInGoogleResult res = GsonUtils.fromJson(data.toString(), Ws_ProfileSignInGoogleResult.class);
                            if(res.getError() != null && !"".equals(res.getError())){
                                callback.onError(res.getError());
                            } else {
                                callback.onSuccess(res);
                            }
                        } catch(Exception e){
                            callback.onError(e.getMessage());
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());
                }
            });
        } catch (JSONException e) {
            c.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Links googleUID to a customer through ConnectGoogle2Cust and returns the updated profile.
     */
    public static void ConnectGoogle2Cust(final Context context, String deviceId, int custId, String googleUID, ConnectProfileCallback c) {
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {
            Ws_GoogleCustParam param = new Ws_GoogleCustParam(deviceId, custId, googleUID);

            final JSONObject args = new JSONObject();
            args.put("params", GsonUtils.toJson(param));

            final ConnectProfileCallback callback = c;
            client.call("ConnectGoogle2Cust", args, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(final Object data) {
                    if(data != null){
                        try {
                            Ws_Profile res = GsonUtils.fromJson(data.toString(), Ws_Profile.class);
                            // Same rule as the other connect call: with a non-null error, an empty
                            // error string still fails when custId is 0 or less.
                            if(res.getError() != null && (!"".equals(res.getError()) || res.getCustId()<=0)){
                                callback.onError(res.getError());
                            } else {
                                callback.onSuccess(res);
                            }
                        } catch(Exception e){
                            callback.onError(e.getMessage());
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());
                }
            });
        } catch (JSONException e) {
            c.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Unlinks googleUID from the customer through DisconnectGoogleFromCust. Success means only
     * that the Ws_Base reply had no error.
     */
    public static void DisconnectGoogleFromCust(final Context context, String deviceId, int custId, String googleUID, DisconnectProfileCallback c) {
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {
            Ws_GoogleCustParam param = new Ws_GoogleCustParam(deviceId, custId, googleUID);

            final JSONObject args = new JSONObject();
            args.put("params", GsonUtils.toJson(param));

            final DisconnectProfileCallback callback = c;
            client.call("DisconnectGoogleFromCust", args, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(final Object data) {
                    if(data != null){
                        try {
                            Ws_Base res = GsonUtils.fromJson(data.toString(), Ws_Base.class);
                            if(res.getError() != null && !"".equals(res.getError())){
                                callback.onError(res.getError());
                            } else {
                                callback.onSuccess(res);
                            }
                        } catch(Exception e){
                            callback.onError(e.getMessage());
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());
                }
            });
        } catch (JSONException e) {
            c.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * call to check Aleph login for the customer
     * @param context
     * @param custId
     * @param callback
     */
    public static void checkAlephLogin(final Context context, int custId, final CheckAlephLoginCallback callback) {
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {
            // The request carries this device's id and the customer id. The reply carries no data
            // beyond the error field, so success is signalled by an argument-free onSuccess.
            Ws_CheckAlephLoginParam args = new Ws_CheckAlephLoginParam(DeviceUtils.getDeviceId(context), custId);

            final JSONObject params = new JSONObject();
            params.put("params", GsonUtils.toJson(args));

            client.call("CheckAlephLogin", params, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(final Object data) {
                    if(data != null){
                        try {
                            Ws_Base res = GsonUtils.fromJson(data.toString(), Ws_Base.class);
                            if(res.getError() != null && !"".equals(res.getError())){
                                callback.onError(res.getError());
                            } else {
                                callback.onSuccess();
                            }
                        } catch(Exception e){
                            callback.onError(e.getMessage());
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());
                }
            });
        } catch (JSONException e) {
            callback.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * restoreInfo and restoreType are optional; each is sent only when given
     * @param restoreInfo
     * @param restoreType
     * @param callback
     */
    public static void forgotPassword(final Context context, String restoreInfo, Ws_ForgotPasswordParam.RestorType restoreType, final ForgotPasswordCallback callback) {
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {
            Ws_ForgotPasswordParam args = new Ws_ForgotPasswordParam();
            // An empty restoreInfo is treated the same as null and leaves the field unset on the
            // parameter object.
            if(restoreInfo != null && !restoreInfo.isEmpty()){
                args.setRestoreInfo(restoreInfo);
            }
            if(restoreType != null){
                args.setRestoreType(restoreType);
            }

            final JSONObject params = new JSONObject();
            params.put("params", GsonUtils.toJson(args));

            client.call("ForgotPassword", params, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(final Object data) {
                    if(data != null){
                        try {
                            // On success only the server message is passed on, and the rest of the
                            // Ws_ForgotPasswordResult is dropped.
                            Ws_ForgotPasswordResult res = GsonUtils.fromJson(data.toString(), Ws_ForgotPasswordResult.class);
                            if(res.getError() != null && !"".equals(res.getError())){
                                callback.onError(res.getError());
                            } else {
                                callback.onSuccess(res.getServerMessage());
                            }
                        } catch(Exception e){
                            callback.onError(e.getMessage());
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());
                }
            });
        } catch (JSONException e) {
            callback.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Activation Code Sign-In - шаг один - запрос код активации
     * @param context
     * @param phoneNum
     * @param callback
     */
    public static void requestActivationCode(final Context context, String phoneNum, final RequestActivationCodeCallback callback){
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try{
            // Only the phone number is sent, with no device id. The code itself goes to the user
            // outside the app, and the reply confirms only that the request was accepted.
            Ws_ReqProfileSignInByPhoneNumParam args = new Ws_ReqProfileSignInByPhoneNumParam(phoneNum);

            final JSONObject params = new JSONObject();
            params.put("params", GsonUtils.toJson(args));

            client.call("ReqProfileSignInByPhoneNum", params , new JsonRpcClient.Callback() {

                @Override
                public void onSuccess(final Object data) {
                    if(data != null){
                        try {
                            Ws_Base res = GsonUtils.fromJson(data.toString(), Ws_Base.class);
                            if(res.getError() != null && !"".equals(res.getError())){
                                callback.onError(res.getError());
                            } else {
                                callback.onSuccess();
                            }
                        } catch(Exception e){
                            callback.onError(e.getMessage());
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());
                }
            });
        } catch (JSONException e) {
            callback.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Activation Code Sign-In - шаг 2 - авторизироваться с номером телефона и кодом активации, полученным на предыдущем шаге
     * @param context
     * @param deviceId
     * @param phoneNum
     * @param activationCode
     * @param c
     */
    public static void ProfileSignInPhoneNum(final Context context, String deviceId, String phoneNum, String activationCode, ProfileSignInCallback c) {
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {
            // The remote method is named ProfileSignInPhoneNumber. The code from
            // requestActivationCode and the caller-supplied device id are sent with the phone
            // number, and a successful reply is parsed as the signed-in Ws_Profile.
            Ws_ProfileSignInPhoneNumParam param = new Ws_ProfileSignInPhoneNumParam(phoneNum, activationCode, deviceId);

            final JSONObject args = new JSONObject();
            args.put("params", GsonUtils.toJson(param));

            final ProfileSignInCallback callback = c;
            client.call("ProfileSignInPhoneNumber", args, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(final Object data) {
                    if(data != null){
                        try {
                            Ws_Profile res = GsonUtils.fromJson(data.toString(), Ws_Profile.class);
                            if(res.getError() != null && !"".equals(res.getError())){
                                callback.onError(res.getError());
                            } else {
                                callback.onSuccess(res);
                            }
                        } catch(Exception e){
                            callback.onError(e.getMessage());
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());
                }
            });
        } catch (JSONException e) {
            c.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends the profile and the resend flag to ResendActivationEmail. The parameter object is
     * filled through setters rather than a constructor, and success carries no data.
     */
    public static void ResendActivationEmail(final Context context, Ws_Profile profile, boolean resend, ResendActivationEmailCallback c) {
        final JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        try {
            Ws_ResendActivationEmailParam param = new Ws_ResendActivationEmailParam();
            param.setProfile(profile);
            param.setResendActivationEmail(resend);

            final JSONObject args = new JSONObject();
            args.put("params", GsonUtils.toJson(param));

            final ResendActivationEmailCallback callback = c;
            client.call("ResendActivationEmail", args, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(final Object data) {
                    if(data != null){
                        try {
                            Ws_Base res = GsonUtils.fromJson(data.toString(), Ws_Base.class);
                            if(res.getError() != null && !"".equals(res.getError())){
                                callback.onError(res.getError());
                            } else {
                                callback.onSuccess();
                            }
                        } catch(Exception e){
                            callback.onError(e.getMessage());
                        }
                    } else {
                        callback.onError("Unknown error - data is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    callback.onError(caught.getMessage());
                }
            });
        } catch (JSONException e) {
            c.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    // INNER TYPES

    public interface ResendActivationEmailCallback {
        void onSuccess();
        void onError(String msg);
    }

    /**
     * Used by profileLogout, which passes the Ws_Profile returned by the LogOut call.
     */
    public interface ProfileLogOutCallback {
        void onSuccess(Ws_Profile profile);
        void onError(String msg);
    }

    /**
     * onSuccess receives the full Ws_AcctReq, and onError receives the server's error text, an
     * exception message, or the fixed null-reply message. The same three sources feed onError in
     * every callback here.
     */
    public interface CheckAccountForLoginCallback {
        void onSuccess(Ws_AcctReq result);
        void onError(String msg);
    }

    /**
     * Used by getProfileInfo for the profile fetched from the server.
     */
    public interface CheckProfileInfoCallback {
        void onSuccess(Ws_Profile profile);
        void onError(String msg);
    }

    /**
     * Used by checkAlephLogin, where success carries no data.
     */
    public interface CheckAlephLoginCallback {
        void onSuccess();
        void onError(String msg);
    }

    /**
     * Step one of phone sign-in. Success only means the server accepted the code request.
     */
    public interface RequestActivationCodeCallback {
        void onSuccess();
        void onError(String msg);
    }

    /**
     * Receives the server message from ForgotPassword, unchanged.
     */
    public interface ForgotPasswordCallback {
        void onSuccess(String serverMessage);
        void onError(String msg);
    }

    /**
     * Shared by accountSignIn, ProfileSignIn and ProfileSignInPhoneNum, so one handler can serve
     * all three sign-in paths.
     */
    public interface ProfileSignInCallback {
        void onSuccess(Ws_Profile profile);
        void onError(String msg);
    }

    /**
     * Called after the local verification cache row has already been deleted.
     */
    public interface AccountSignInVerificationCallback {
        void onSuccess(Ws_Profile profile);
        void onError(String msg);
    }

    /**
     * onSuccess fires even when no code was sent, so the handler must check the result's flags
     * itself.
     */
    public interface VerifyAccountByEmailCallback {
        void onSuccess(Ws_VerifyAccountByEmailResult result);
        void onError(String msg);
    }

    /**
     * Receives the whole FB sign-in result, not just a profile.
     */
    public interface ProfileSignInFBCallback {
        void onSuccess(Ws_ProfileSignInFBResult result);
        void onError(String msg);
    }

    /**
     * Receives the whole Google sign-in result, mirroring the FB callback.
     */
    public interface ProfileSignInGoogleCallback {
        void onSuccess(Ws_ProfileSignInGoogleResult result);
        void onError(String msg);
    }

    /**
     * Shared by ConnectFB2Cust and ConnectGoogle2Cust. onSuccess always receives a profile with a
     * positive custId or a null error field.
     */
    public interface ConnectProfileCallback {
        void onSuccess(Ws_Profile profile);
        void onError(String msg);
    }

    /**
     * Shared by both disconnect calls, whose reply is a bare Ws_Base.
     */
    public interface DisconnectProfileCallback {
        void onSuccess(Ws_Base result);
        void onError(String msg);
    }

    /**
     * Outcomes of checkProfile. onOk means an active profile with charge agreement.
     * onActivationCodeSend means the server sent a code and is waiting for it. noProfileOnDevice
     * means there is no stored profile and no dialog was allowed. Every other result arrives as
     * onError text.
     */
    public interface CheckProfileCallback {
        void onOk(Ws_Profile profile);
        void onError(String msg);
        void onActivationCodeSend();
        void noProfileOnDevice();
    }

    /**
     * Outcomes of checkProfileActive. When it comes from that method, onSuccess only ever receives
     * true.
     */
    public interface CheckProfileActiveCallback {
        void onActivationCodeSend();
        void onSuccess(boolean isActive);
        void onError(String msg);
    }

    /**
     * Receives the server message from SaveUsernamePassword, unchanged.
     */
    public interface SaveUsernamePasswordCallback {
        void onSuccess(String serverMessage);
        void onError(String msg);
    }

    /**
     * Carries the two raw flags from ReqProfileActivation. Any combination, including both false,
     * arrives through onSuccess.
     */
    public interface ReqProfileActivationCallback {
        void onSuccess(boolean isActive, boolean activationCodeSent);
        void onError(String msg);
    }

    /**
     * saveProfile uses this for its follow-up call, and there both outcomes end in a successful
     * save.
     */
    public interface AddAccountsByEmailCallback {
        void onSuccess(Ws_AddAccountsByEmailResult result);
        void onError(String msg);
    }

    /**
     * serverMessage is non-null only when a new profile triggered AddAccountsByEmail and that call
     * returned a non-empty message. Every other success passes null.
     */
    public interface SaveProfileCallback {
        void onSuccess(Ws_Profile profile, String serverMessage);
        void onError(String msg);
    }

    /**
     * Used by activateProfile, where a clean reply is reported without data.
     */
    public interface ActivateProfileCallback {
        void onSuccess();
        void onError(String msg);
    }
}
