/*
 * Stand-in for Google Play services auth
 * (com.google.android.gms.auth.GooglePlayServicesAvailabilityException), referred to by
 * google-api-client-android: Play services missing or outdated. The stand-in GoogleAuthUtil never
 * throws it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
