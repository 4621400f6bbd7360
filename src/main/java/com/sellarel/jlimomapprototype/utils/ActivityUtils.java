package com.sellarel.jlimomapprototype.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityUtils {

    /**
     * The started activity finds the arguments as a Bundle under this extra.
     */
    public static final String ARGS = "ARGS";

    private ActivityUtils() {
    }

    public static void startActivity(Activity activity, Class<? extends Activity> activityClass) {
        startActivity(activity, activityClass, null, false, 0);
    }

    public static void startActivity(Activity activity, Class<? extends Activity> activityClass, Bundle args) {
        startActivity(activity, activityClass, args, false, 0);
    }

    /**
     * @param args        put under the "ARGS" extra; null puts no extra
     * @param forResult   true starts with startActivityForResult and requestCode
     */
    public static void startActivity(Activity activity, Class<? extends Activity> activityClass, Bundle args,
                                     boolean forResult, int requestCode) {
        Intent intent = new Intent(activity, activityClass);
        if (args != null) {
            intent.putExtra(ARGS, args);
        }
        if (forResult) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }
}
