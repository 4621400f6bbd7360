/*
 * Stand-in for Google Play services auth (com.google.android.gms.auth.api.signin.GoogleSignInResult):
 * successful when it carries an account.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInResult {

    private final GoogleSignInAccount account;

    /** account is null for an unsuccessful sign-in. */
    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
