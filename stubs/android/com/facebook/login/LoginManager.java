/*
 * Stand-in for the Facebook Android SDK 4.x (com.facebook.login.LoginManager): logs in without
 * Facebook. logInWithReadPermissions starts an activity for result with action ACTION_LOGIN and
 * request code REQUEST_CODE (no app handles it; a test or the user answers it). The result,
 * forwarded through CallbackManager.onActivityResult, goes to the registered callback:
 * RESULT_CANCELED -> onCancel; RESULT_OK with extra EXTRA_USER_ID -> the stand-in account (user id,
 * plus EXTRA_EMAIL and EXTRA_NAME when given) becomes the current AccessToken and onSuccess runs;
 * anything else -> onError.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public final class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.login.STAND_IN_LOGIN";
    public static final int REQUEST_CODE = 0xface;
    /** String array list extra of the login intent: the requested permissions. */
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.EXTRA_PERMISSIONS";
    /** String extras of the login result intent. */
    public static final String EXTRA_USER_ID = "com.facebook.login.EXTRA_USER_ID";
    public static final String EXTRA_EMAIL = "com.facebook.login.EXTRA_EMAIL";
    public static final String EXTRA_NAME = "com.facebook.login.EXTRA_NAME";

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                deliver(resultCode, data, callback);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static void deliver(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }
        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
        if (resultCode != Activity.RESULT_OK || userId == null) {
            callback.onError(new FacebookException("login result without a user id"));
            return;
        }
        AccessToken token = new AccessToken(userId, data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_NAME));
        AccessToken.setCurrentAccessToken(token);
        callback.onSuccess(new LoginResult(token));
    }
}
