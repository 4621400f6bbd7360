/*
 * Stand-in for Google Play services common (com.google.android.gms.common.ConnectionResult): the
 * status code SUCCESS and the type GoogleApiClient reports failures with (the stand-in never fails).
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
