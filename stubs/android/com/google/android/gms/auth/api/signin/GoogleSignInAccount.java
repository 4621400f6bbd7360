/*
 * Stand-in for Google Play services auth (com.google.android.gms.auth.api.signin.GoogleSignInAccount):
 * the signed-in account. The stand-in sign-in reads it from the result intent's extras
 * EXTRA_EMAIL and EXTRA_ID, which a test or the user supplies.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    /** String extra of the sign-in result intent: the account's e-mail. */
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.EXTRA_EMAIL";
    /** String extra of the sign-in result intent: the account's id. */
    public static final String EXTRA_ID = "com.google.android.gms.auth.api.signin.EXTRA_ID";

    private final String id;
    private final String email;

    public GoogleSignInAccount(String id, String email) {
        this.id = id;
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }
}
