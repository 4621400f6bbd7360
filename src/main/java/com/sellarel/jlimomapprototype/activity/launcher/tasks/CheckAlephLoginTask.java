/*
 * Runs a launcher step that, when the init parameters enable Aleph login and a current profile has
 * a positive customer id, asks ProfileUtils.checkAlephLogin to verify that customer. If the check
 * fails, it deletes the stored jobs for the customer and logs the profile out. Every branch ends
 * with onSuccess(null), so the launcher sequence goes on whether the check ran, passed or failed.
 */
package com.sellarel.jlimomapprototype.activity.launcher.tasks;

import android.content.Context;

import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.ProfileUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.ws.obj.profile.Ws_Profile;

public class CheckAlephLoginTask extends LauncherTask {

    private static final String TAG = CheckAlephLoginTask.class.getCanonicalName();

    public CheckAlephLoginTask(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        if (AppState.getInitParameters(getContext()).isUseAlephLogin()) {
            final Ws_Profile profile = AppState.getCurrentProfile(getContext());
            // A missing profile or a customer id of zero or less skips the check, and nothing is
            // logged out.
            if (profile != null && profile.getCustId() > 0) {
                ProfileUtils.checkAlephLogin(getContext(), profile.getCustId(), new ProfileUtils.CheckAlephLoginCallback() {
                    @Override
                    public void onSuccess() {
                        Logger.print(TAG, "Check aleph login success");
                        getLauncherTaskListener().onSuccess(null);
                    }

                    @Override
                    public void onError(String msg) {
                        Logger.print(TAG, "Check aleph login error");
                        DbProvider db = new DbProvider(getContext());
                        // Stored jobs are deleted before the logout call below, using the customer
                        // id of the profile that AppState holds at this point.
                        db.deleteJobs(AppState.getCurrentProfile(getContext()).getCustId());
                        AppState.logoutFromProfile(getContext(), profile);
                        getLauncherTaskListener().onSuccess(null);
                    }
                });
            } else {
                getLauncherTaskListener().onSuccess(null);
            }
        } else {
            getLauncherTaskListener().onSuccess(null);
        }
    }
}
