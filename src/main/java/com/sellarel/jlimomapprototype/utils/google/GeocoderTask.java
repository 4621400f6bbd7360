/*
 * Runs one Geocoder lookup on a background AsyncTask and reports the outcome on the UI thread. The
 * coordinate constructor fixes the BY_GPS mode, while the string constructor takes an explicit
 * type and treats toSearch as an address or a place id. onPreExecute increments a usage counter
 * named GEOCODER_TASK through DbProvider. doInBackground dispatches on type and turns any
 * exception into a null result, which onPostExecute routes to onError. A null callback is replaced
 * by a shared no-op instance.
 */
package com.sellarel.jlimomapprototype.utils.google;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.ws.obj.Ws_Address;

public class GeocoderTask extends AsyncTask<Void, Void, Ws_Address> {

    private static final String TAG = GeocoderTask.class.getCanonicalName();
    /**
     * A shared no-op instance that is safe to share because it keeps no state.
     */
    private static final Callback DEFAULT_CALLBACK = new SimpleCallback();
    private final String TASK_NAME = "GEOCODER_TASK";

    private Context context;
    private double lat;
    private double lon;
    private String toSearch;
    private GeocoderType type;
    private final Callback callback;

    public GeocoderTask(Context context, double lat, double lon, Callback callback) {
        this.lat = lat;
        this.lon = lon;
        this.context = context;
        this.type = GeocoderType.BY_GPS;
        this.callback = callback == null ? DEFAULT_CALLBACK : callback;
    }

    /**
     * If BY_GPS is passed here, lat and lon keep their default 0.0 and those coordinates are
     * geocoded.
     */
    public GeocoderTask(Context context, String toSearch, GeocoderType type, Callback callback) {
        this.context = context;
        this.toSearch = toSearch;
        this.type = type;
        this.callback = callback == null ? DEFAULT_CALLBACK : callback;
    }

    @Override
    protected Ws_Address doInBackground(Void... voids) {
        Logger.print(TAG, "Address search has been started");
        Ws_Address result = null;
        try {
            Geocoder geocoder = new Geocoder(context);
            // A null type throws NullPointerException at the switch, which the catch below turns
            // into a null result.
            switch (type) {
                case BY_GPS:
                    result = geocoder.reverse(lat, lon);
                    break;
                case BY_PLACEID:
                    result = geocoder.byPlaceId(toSearch);
                    break;
                case BY_STR:
                    result = geocoder.reverse(toSearch);
                    break;
                default:
                    throw new Exception("Unknown geocoder  type");
            }
        } catch (Exception e) {
            // Failures and null results from Geocoder look the same to the callback, since both
            // reach onError with "result is null".
            Log.e(TAG, "Something went wrong: ", e);
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the request, so the counter rises even when the lookup
        // later fails.
        new DbProvider(context).increaseStatCount(TASK_NAME);
    }

    @Override
    protected void onPostExecute(Ws_Address address) {
        if (address != null) {
            callback.onSuccess(address);
        } else {
            callback.onError("result is null");
        }
    }


    public enum GeocoderType {
        BY_GPS, BY_STR, BY_PLACEID
    }

    public interface Callback {
        void onSuccess(Ws_Address addr);

        void onError(String msg);
    }

    public static class SimpleCallback implements Callback {
        @Override
        public void onSuccess(Ws_Address addr) {

        }

        @Override
        public void onError(String msg) {

        }
    }
}
