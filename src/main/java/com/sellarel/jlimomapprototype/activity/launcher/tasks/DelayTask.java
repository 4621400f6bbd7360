/*
 * Holds the launcher sequence for one second, then reports onSuccess(null) from a Runnable posted
 * on a Handler.
 */
package com.sellarel.jlimomapprototype.activity.launcher.tasks;

import android.content.Context;
import android.os.Handler;

public class DelayTask extends LauncherTask {

    /**
     * Bound to the Looper of the thread that constructs the task.
     */
    private Handler handler = new Handler();

    public DelayTask(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getLauncherTaskListener().onSuccess(null);
            }
        }, 1000);
    }
}
