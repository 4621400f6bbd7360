/*
 * Stand-in for Google Play services auth (com.google.android.gms.auth.GoogleAuthUtil), which
 * google-api-client-android's GoogleAccountCredential calls at run time. There is no Google account
 * service here: getToken returns a stand-in token made from the account name,
 * "stand-in-token:" + accountName (Google's servers do not accept it), and invalidateToken does
 * nothing.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        return "stand-in-token:" + accountName;
    }

    public static void invalidateToken(Context context, String token) {
    }
}
