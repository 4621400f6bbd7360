/*
 * Fetches a route through a list of points from the Google Directions web service in the
 * background and hands the decoded route points, plus the raw encoded step polylines, to a
 * callback on the main thread. onPreExecute bumps a usage counter in the database. doInBackground
 * splits the points into chunks of eight, builds one request per chunk with getUrl, parses each
 * reply with parseJsonData and appends every chunk's lists to one shared result. onPostExecute
 * passes both lists to the callback. An exception inside the loop ends it, and whatever was
 * gathered so far is returned.
 */
package com.sellarel.jlimomapprototype.utils.google;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.utils.GPSUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.MathUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.ws.obj.Ws_LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsTask extends AsyncTask<List<LatLng>, Void, DirectionsTask.DirectionsTaskResult> {

    /**
     * Key under which DbProvider counts how often this task is started.
     */
    private static final String TASK_NAME = "DIRECTIONS_TASK";
    public static final String TAG = DirectionsTask.class.getCanonicalName();
    private final Callback callback;


    /**
     * This interface declares onSuccess method
     * which should be implemented by caller
     * to parse result of the task
     */
    public interface Callback {
        /**
         *
         * @param res - {@link List} of {@link LatLng} objects
         * @param polylineList - encoded polylines of the route steps
         */
        void onSuccess(List<LatLng> res, List<String> polylineList);


    }


    final Context context;

    /**
     * Keeping callback non-null lets onPostExecute call it without a null check.
     */
    public DirectionsTask(final Context context, final Callback callback) {

        this.context = context;

        // if callback is not set - set dummy callback
        this.callback = callback != null ? callback : new Callback() {

            @Override
            public void onSuccess(List<LatLng> res,  List<String> polylineList) {

            }

        };

    }

    
    protected Context getContext(){
    	return context;
    }

    @Override
    protected DirectionsTaskResult doInBackground(List<LatLng>... params) {


        Logger.print(TAG, "Directions task was called");

        DirectionsTaskResult res = new DirectionsTaskResult();

        // With no arguments the result holds two empty lists, and the callback still runs with
        // them.
        if ((params == null || params.length <= 0)) return res;

        InputStream is = null;
        HttpURLConnection urlConnection = null;

        try {

            // Only the first list is used; any further varargs are ignored.
            final List<LatLng> plFull = params[0];

            // split the points into groups of 8 and send a request for each group
            for (int i = 0; i < (plFull.size() + 7) / 8; i++) {

                // Chunks are consecutive slices of at most eight points; for 19 points the loop
                // runs (19+7)/8 = 3 times, giving [0,8), [8,16) and [16,19). An empty list gives
                // no chunks and no requests.
                final List<LatLng> plToProcess = plFull.subList(i * 8, ((i + 1) * 8 > plFull.size() ? plFull.size() : (i + 1) * 8));
                final URL url = new URL(getUrl(plToProcess));

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();

                is = urlConnection.getInputStream();

                final BufferedReader br = new BufferedReader(new InputStreamReader(is));
                final StringBuffer sb = new StringBuffer();
                String line = "";
                while ((line = br.readLine()) != null) {

                    sb.append(line);

                }

                // Closing the reader also closes the wrapped stream.
                br.close();

                final String data = sb.toString();

                // Chunk results are appended in request order, so points keep the order of the
                // input chunks.
                final DirectionsTaskResult part = parseJsonData(data);
                res.getResList().addAll(part.getResList());
                res.getPolylineList().addAll(part.getPolylineList());

            }


        } catch (Exception e) {

            // The exception is only printed, so the caller gets the partial result rather than an
            // error.
            e.printStackTrace();

        } finally {

            try {

                if (is != null) {

                    is.close();

                }

                if (urlConnection != null) {

                    urlConnection.disconnect();

                }

            } catch (IOException e) {

            }

        }

        return res;

    }

    /**
     * Runs on the main thread before doInBackground starts.
     */
    @Override
    protected void onPreExecute() {

        final DbProvider dbProvider = new DbProvider(getContext());
        dbProvider.increaseStatCount(TASK_NAME);

    }

    @Override
    protected void onPostExecute(final DirectionsTaskResult res) {

        // res is never null here, because doInBackground always returns an object.
        callback.onSuccess(res.getResList(), res.getPolylineList());

    }


    /**
     * The first point becomes the origin, the last point (capped at the eighth) becomes the
     * destination, and any points between become waypoints in their given order. For three points
     * p0, p1, p2 this gives origin=p0&destination=p2&waypoints=optimize:false|p1&sensor=false. A
     * single point is both origin and destination.
     */
    private String getUrl(List<LatLng> pList) {

        String waypoints = "waypoints=optimize:false|";
        String sensor = "sensor=false";
        String origin = "origin=";
        String destination = "destination=";

        boolean waypointsPresent = false;

        for (int i = 0; i < (pList.size() > 8 ? 8 : pList.size()); i++) {

            if (i == 0) {
			
                origin += String.valueOf(pList.get(i).latitude) + "," + String.valueOf(pList.get(i).longitude);
				
            }

            // Index of the last point used: the list size minus one, or 7 when more than eight
            // points are passed.
            if (i == (pList.size() > 8 ? 7 : pList.size() - 1)) {

                destination += String.valueOf(pList.get(i).latitude) + "," + String.valueOf(pList.get(i).longitude);

            }

            if (i > 0 && i < (pList.size() > 8 ? 7 : pList.size() - 1)) {

                waypoints += (waypointsPresent ? "|" : "") + String.valueOf(pList.get(i).latitude) + "," + String.valueOf(pList.get(i).longitude);
                waypointsPresent = true;

            }


        }

        // The waypoints part is left out entirely when there are only one or two points.
        String param = origin + "&" + destination + "&" +
                (waypointsPresent ? waypoints + "&" : "") + sensor;

        String output = "json";
        String url = Config.getGoogleApiUrl() + "/maps/api/directions/" + output + "?" + param;

        Logger.print(TAG, "url = " + url);

        return url;

    }

    /**
     * A reply that is not valid JSON throws from the first line and is handled by doInBackground.
     * Errors after that are caught here, so routes may be partly filled.
     */
    private DirectionsTaskResult parseJsonData(final String data) throws JSONException {

        final JSONObject jObject = new JSONObject(data);
        final List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>();
        DirectionsTaskResult obj = new DirectionsTaskResult();
        try {

            JSONArray jRoutes = jObject.getJSONArray("routes");

            /** Traversing all routes */
            for (int i = 0; i < jRoutes.length(); i++) {

                JSONArray jLegs = ((JSONObject) jRoutes.get(i)).getJSONArray("legs");
                List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();

                /** Traversing all legs */
                for (int j = 0; j < jLegs.length(); j++) {

                    JSONArray jSteps = ((JSONObject) jLegs.get(j)).getJSONArray("steps");

                    /** Traversing all steps */
                    for (int k = 0; k < jSteps.length(); k++) {

                        String polyline = "";
                        polyline = (String) ((JSONObject) ((JSONObject) jSteps.get(k)).get("polyline")).get("points");
                        // Polylines are gathered from every step of every route, while resList
                        // below takes points from the first route only.
                        obj.getPolylineList().add(polyline);

                        List<Ws_LatLng> list = null;

                        // Decodes the step's encoded polyline at 1e5 precision into coordinate
                        // points.
                        list = GPSUtils.decodePoly(polyline, MathUtils.PolylinePresisionMultiplier.P_1E5);

                        /** Traversing all points */
                        for (int l = 0; l < list.size(); l++) {

                            HashMap<String, String> hm = new HashMap<String, String>();
                            hm.put("lat", Double.toString(((Ws_LatLng) list.get(l)).getLat()));
                            hm.put("lng", Double.toString(((Ws_LatLng) list.get(l)).getLon()));
                            path.add(hm);

                        }
                    }
                    // The same path object is added once per leg, so routes.get(0) holds the
                    // points of every leg of the first route that has legs.
                    routes.add(path);
                }
            }
        } catch (JSONException e) {

            e.printStackTrace();

        } catch (Exception e) {

        }

        List<LatLng> res = new ArrayList<LatLng>();

        // If no route was parsed, resList stays empty, but polylines already gathered are still
        // returned.
        if (routes.size() > 0) {

            ArrayList<LatLng> points = new ArrayList<LatLng>();

            List<HashMap<String, String>> path = routes.get(0);

            // Fetching the points of the first route
            for (int j = 0; j < path.size(); j++) {
                HashMap<String, String> point = path.get(j);

                // Values go through strings in the maps and are parsed back to doubles here.
                double lat = Double.parseDouble(point.get("lat"));
                double lng = Double.parseDouble(point.get("lng"));
                LatLng position = new LatLng(lat, lng);

                points.add(position);
            }

            res.addAll(points);
        }

        obj.getResList().addAll(res);

        return obj;

    }


    /**
     * Both lists start empty, so the getters return a non-null list unless a setter was given
     * null.
     */
    public static class DirectionsTaskResult{
        private List<LatLng> resList = new ArrayList<LatLng>();
        private List<String> polylineList = new ArrayList<String>();

        public List<LatLng> getResList() {
            return resList;
        }

        public void setResList(List<LatLng> resList) {
            this.resList = resList;
        }

        public List<String> getPolylineList() {
            return polylineList;
        }

        public void setPolylineList(List<String> polylineList) {
            this.polylineList = polylineList;
        }
    }
}
