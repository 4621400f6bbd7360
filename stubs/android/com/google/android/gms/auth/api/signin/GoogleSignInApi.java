/*
 * Stand-in for Google Play services auth (com.google.android.gms.auth.api.signin.GoogleSignInApi):
 * Google sign-in as the app calls it through Auth.GoogleSignInApi. The sign-in intent is a plain
 * Intent with action ACTION_SIGN_IN (no app handles it; a test or the user answers it), and the
 * result is read from the returned intent's GoogleSignInAccount extras.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface GoogleSignInApi {

    String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    Intent getSignInIntent(GoogleApiClient client);

    /**
     * Successful only when the intent carries both GoogleSignInAccount.EXTRA_EMAIL and EXTRA_ID;
     * a null intent or missing extras give an unsuccessful result.
     */
    GoogleSignInResult getSignInResultFromIntent(Intent data);

    PendingResult<Status> signOut(GoogleApiClient client);

    PendingResult<Status> revokeAccess(GoogleApiClient client);
}
