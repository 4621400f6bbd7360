/*
 * Stand-in for the Facebook Android SDK 4.x (com.facebook.FacebookSdk): the stand-in SDK needs no
 * set-up, so sdkInitialize does nothing.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
