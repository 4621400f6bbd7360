/*
 * Stand-in for Google Play services auth (com.google.android.gms.auth.UserRecoverableAuthException),
 * referred to by google-api-client-android: an auth failure the user can fix by starting getIntent().
 * The stand-in GoogleAuthUtil never throws it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
