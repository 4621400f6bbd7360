package com.sellarel.jlimomapprototype.activity.launcher.tasks;

import android.content.Context;

import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.AddressUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.ws.obj.Ws_BTHTownList;

/**
 * Startup step that loads the towns and areas offered for by-the-hour rides into the cache of
 * AddressUtils, when the init parameters enable by-the-hour rides. A failure only means the list
 * is loaded later, when the by-the-hour dialog asks for it.
 */
public class LoadBTHCitiesTask extends LauncherTask {

    private static final String TAG = LoadBTHCitiesTask.class.getCanonicalName();

    public LoadBTHCitiesTask(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        if (AppState.getInitParameters(getContext()).isBTHEnabled()) {
            AddressUtils.getBTHCityCached(new AddressUtils.GetBTHCityCallback() {
                @Override
                public void onSuccess(Ws_BTHTownList townList) {
                    Logger.print(TAG, "By-the-hour towns loaded");
                    getLauncherTaskListener().onSuccess(townList);
                }

                @Override
                public void onError(String msg) {
                    Logger.print(TAG, "error " + msg);
                    getLauncherTaskListener().onFail("Can't load by-the-hour towns");
                }
            });
        } else {
            getLauncherTaskListener().onSuccess(null);
        }
    }
}
