/*
 * Downloads the given icons in parallel with a Loader of ten threads, queueing one LoadIconBatch
 * per Ws_Icon. A countdown of outstanding batches starts at the list size and is decremented in
 * the loader listener. The launcher listener receives onSuccess(null) when the countdown reaches
 * zero.
 */
package com.sellarel.jlimomapprototype.activity.launcher.tasks;

import android.content.Context;

import com.sellarel.jlimomapprototype.utils.loader.Batch;
import com.sellarel.jlimomapprototype.utils.loader.Loader;
import com.sellarel.jlimomapprototype.utils.loader.impl.LoadIconBatch;
import com.sellarel.ws.obj.Ws_Icon;

import java.util.List;

public class LoadIcons extends LauncherTask {

    /**
     * Outstanding batch count: for three icons it goes 3, 2, 1, 0, and only the call that brings
     * it to 0 reports success.
     */
    private int toLoad;
    private final List<Ws_Icon> iconList;
    private Loader loader;

    public LoadIcons(Context context, List<Ws_Icon> iconList) {
        super(context);
        this.iconList = iconList;
        this.toLoad = iconList.size();
    }

    @Override
    public void execute() {
        this.loader = new Loader();
        loader.setThreadCount(10);
        loader.startQueue();
        loader.setListener(loaderListener);
        for (Ws_Icon icon : iconList) {
            loader.queueBatch(new LoadIconBatch(getContext(), icon));
        }
    }

    // Reports success once every queued icon batch has completed
    private Loader.LoaderListener loaderListener = new Loader.LoaderListener() {
        @Override
        public void batchCompleted(Batch b) {
            int k;
            synchronized (this) {
                toLoad--;
                k = toLoad;
            }
            if (k == 0) {
                getLauncherTaskListener().onSuccess(null);
            }
        }
    };
}
