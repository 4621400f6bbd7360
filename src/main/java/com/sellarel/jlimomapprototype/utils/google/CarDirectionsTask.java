/*
 * Base for asynchronous tasks that fill each car's coordinate list with the road path from its
 * previous position to its current one. getCarDirectionsTask picks a subclass by
 * CarDirectionsTaskType. onPreExecute bumps a stats counter in DbProvider before the subclass's
 * doInBackground runs, and the default onPostExecute hands the returned list to the callback's
 * onSuccess. Subclasses report failures through getCallback().onError.
 */
package com.sellarel.jlimomapprototype.utils.google;

import android.content.Context;
import android.os.AsyncTask;

import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.ws.obj.car.Ws_CarInfo;

import java.util.List;

public abstract class CarDirectionsTask extends AsyncTask<List<Ws_CarInfo>, Void, List<Ws_CarInfo>> {

    public static final String TAG = CarDirectionsTask.class.getCanonicalName();

    private final String TASK_NAME = "CAR_DIRECTIONS_TASK";

    public static enum CarDirectionsTaskType {
        GOOGLE_LOCAL, OSRM, GOOGLE_ENTERPRISE
    }

    public interface Callback {
        public void onSuccess(List<Ws_CarInfo> carInfo);
        public void onError(String msg);
    }

    final Context context;
    private final Callback callback;

    protected CarDirectionsTask(Context context, Callback c) {
        this.context = context;
        // A null callback is replaced by one that ignores both calls, so subclasses can call
        // getCallback() without null checks.
        this.callback = c == null ?
                new Callback() {
                    @Override
                    public void onSuccess(List<Ws_CarInfo> carInfo) {}
                    @Override
                    public void onError(String msg) {}
                } :
                c;
    }

    protected Context getContext() {
        return context;
    }

    protected Callback getCallback() {
        return callback;
    }

    public static CarDirectionsTask getCarDirectionsTask(Context context, Callback c, CarDirectionsTaskType type) {

        // A null type throws NullPointerException at the switch.
        switch(type) {
            case OSRM:
                return new CarDirectionsTaskOSRM(context, c);
            case GOOGLE_LOCAL:
                return new CarDirectionsTaskGoogle(context, c);
            case GOOGLE_ENTERPRISE:
                return new CarDirectionsTaskGoogleEnterprise(context, c);
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    protected void onPreExecute() {
        //Increase global stats counter
        new DbProvider(getContext()).increaseStatCount(TASK_NAME);
    }

    @Override
    protected abstract List<Ws_CarInfo> doInBackground(List<Ws_CarInfo>... params);

    @Override
    protected void onPostExecute(List<Ws_CarInfo> res) {
        // A subclass that delivers its result elsewhere overrides this method so that onSuccess is
        // not called a second time.
        callback.onSuccess(res);
    }

}
