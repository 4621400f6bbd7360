/*
 * Checks whether Google Play services can be used, in a silent variant and in a variant that shows
 * the library's error dialog. Both treat only user-resolvable status codes as a failure.
 * Dismissing the dialog finishes the calling activity.
 */
package com.sellarel.jlimomapprototype.utils.google;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.google.android.gms.common.GoogleApiAvailability;

public class GoogleApiUtils {

    public static boolean checkGooglePlayServicesAvailableNoDialog(Activity activity) {
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = googleApi.isGooglePlayServicesAvailable(activity);
        // Returns true for success and also for errors the user cannot resolve, because only
        // user-resolvable codes give false.
        return !googleApi.isUserResolvableError(connectionStatusCode);
    }

    public static boolean checkGooglePlayServicesAvailable(Activity activity) {
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = googleApi.isGooglePlayServicesAvailable(activity);
        // Shows the dialog only for resolvable errors and returns false without waiting for the
        // user.
        if (googleApi.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(activity, connectionStatusCode);
            return false;
        }
        return true;
    }

    public static void showGooglePlayServicesAvailabilityErrorDialog(final Activity activity,
                                                                     final int connectionStatusCode) {
        final GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        // Posting to the UI thread lets callers invoke this from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses request code 0. Cancelling the dialog finishes the activity, so the screen
                // cannot continue without the services.
                Dialog dialog = googleApi.getErrorDialog(activity, connectionStatusCode, 0,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.finish();
                            }
                        }
                );
                dialog.show();
            }
        });
    }


}
