/*
 * Stand-in for the Facebook Android SDK 4.x (com.facebook.appevents.AppEventsLogger): app events
 * are not sent anywhere; activateApp does nothing.
 */
package com.facebook.appevents;

import android.app.Application;

public final class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
    }
}
