/*
 * Helpers for the profile screens: one picks which profile activity class to use from a version in
 * Config, the other stores a profile as the current one and then loads its payments.
 */
package com.sellarel.jlimomapprototype.activity.profile;

import android.app.Activity;
import android.content.Context;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.PaymentUtils;
import com.sellarel.ws.obj.profile.Ws_Profile;

public class ProfileActivityUtils {

    private static String TAG = ProfileActivityUtils.class.getCanonicalName();

    /**
     * Each key is prefixed with TAG, the class's canonical name, which keeps these strings
     * distinct from keys defined elsewhere.
     */
    public static final String CREATE_NEW_PROFILE = TAG + ".CREATE_NEW_PROFILE";
    public static final String SHOW_ALEPH_MESSAGE = TAG + ".SHOW_ALEPH_MESSAGE";
    public static final String CHECK_PROFILE_CALLER = TAG + ".CHECK_PROFILE_CALLER";

    private ProfileActivityUtils(){}

    public static Class<? extends Activity> getProfileActivityClass() {
        Class<? extends Activity> c;
        // Each configured version maps to exactly one activity class; any other value throws
        // IllegalArgumentException, and a null version throws NullPointerException from the
        // switch.
        switch (Config.getProfileActivityVersion()) {
            case V1:
                c = ProfileActivity.class;
                break;
            case V2:
                c = ProfileActivity2.class;
                break;
            case V3:
                c = ProfileActivity3.class;
                break;
            default: throw new IllegalArgumentException();
        }

        return c;
    }

    public interface SetProfileCallback {
        void onSuccess();
        void onError(String msg);
        void loadingPayments();
    }

    /**
     * The profile is stored first and then read back through AppState. Callbacks fire only when
     * the stored profile has a customer id above zero. Example: a null profile or custId 0 stores
     * the value and returns without calling any callback, so a caller waiting on this must handle
     * that case itself.
     */
    public static void setProfile(final Context context, final Ws_Profile res, final SetProfileCallback callback) {

        AppState.setCurrentProfile(context, res);

        // loadingPayments is signalled before the payment request starts, so the caller can show
        // progress.
        if (AppState.getCurrentProfile(context) != null && AppState.getCurrentProfile(context).getCustId() > 0) {
            // we have the profile, so load payments
            callback.loadingPayments();
            // The payment load's success or error is forwarded unchanged to the caller's callback.
            PaymentUtils.loadPayments(context, AppState.getCurrentProfile(context).getCustId(),
                    new PaymentUtils.LoadPaymentsCallback() {
                        @Override
                        public void onSuccess() {
                            callback.onSuccess();
                        }

                        @Override
                        public void onError(String msg) {
                            callback.onError(msg);
                        }
                    });
        }

    }

}
