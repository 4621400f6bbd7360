/*
 * Stand-in for Google Play services auth (com.google.android.gms.auth.api.Auth): the entry points
 * for Google sign-in (see GoogleSignInApi for how the stand-in signs in). Sign-out and revoke
 * always succeed.
 */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new StandInSignInApi();

    private Auth() {
    }

    private static final class StandInSignInApi implements GoogleSignInApi {

        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            // Only an action intent here, unlike Play services, whose sign-in intent opens its own
            // sign-in activity.
            return new Intent(ACTION_SIGN_IN);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) {
                return new GoogleSignInResult(null);
            }
            String email = data.getStringExtra(GoogleSignInAccount.EXTRA_EMAIL);
            String id = data.getStringExtra(GoogleSignInAccount.EXTRA_ID);
            if (email == null || id == null) {
                return new GoogleSignInResult(null);
            }
            return new GoogleSignInResult(new GoogleSignInAccount(id, email));
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return new PendingResult<Status>(new Status(true));
        }

        @Override
        public PendingResult<Status> revokeAccess(GoogleApiClient client) {
            return new PendingResult<Status>(new Status(true));
        }
    }
}
