/*
 * Fetches road paths from the Google Directions service in batches of up to five cars, one request
 * URL per batch. The step polylines of the first returned route are decoded into each car's
 * coordinate list. Each batch is one route chaining the cars' previous and current positions. Its
 * even-numbered legs are the cars' own movements, and the odd ones connect consecutive cars. The
 * input list is changed in place and returned, and the base onPostExecute passes it to onSuccess.
 */
package com.sellarel.jlimomapprototype.utils.google;

import android.content.Context;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.utils.GPSUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.MathUtils;
import com.sellarel.ws.obj.Ws_LatLng;
import com.sellarel.ws.obj.car.Ws_CarInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CarDirectionsTaskGoogle extends
		CarDirectionsTask {
	
	public static final String TAG = CarDirectionsTaskGoogle.class.getCanonicalName();

	public CarDirectionsTaskGoogle(Context context, Callback c) {
		super(context, c);
	}
	
	@Override
	protected List<Ws_CarInfo> doInBackground(List<Ws_CarInfo>... params) {
		
		Logger.print(TAG, "Car directions task was called");
		
		
		if (params != null && params.length > 0) {
			
			InputStream iStream = null; 
	        HttpURLConnection urlConnection = null; 
	        try { 
	        	
	        	List<Ws_CarInfo> plFull = params[0];
	            
	        	// Cars are requested in batches of 5
	            for (int i = 0; i < (plFull.size() - (plFull.size() % 5)) / 5 + 1; i++) {
	            	// The loop bound is size/5 + 1 and the end index is clamped to the size. For 7
	            	// cars that gives (7 - 2)/5 + 1 = 2 batches, sublists 0-5 and 5-7 with the end
	            	// exclusive. The sublists are views, so parsing writes into the caller's
	            	// objects.
	            	List<Ws_CarInfo> plToProcess = plFull.subList(i * 5, (i + 1) * 5 > plFull.size() ? plFull.size() : (i + 1) * 5);
	            	
		            URL url = new URL(getUrl(plToProcess));
		            urlConnection = (HttpURLConnection) url.openConnection(); // Creating an http connection to communicate with url 
		            urlConnection.connect(); // Connecting to url 
		            iStream = urlConnection.getInputStream(); 
		
		            BufferedReader br = new BufferedReader(new InputStreamReader(iStream)); 
		            StringBuffer sb = new StringBuffer(); 
		            String line = ""; 
		            while ((line = br.readLine()) != null) { 
		                sb.append(line); 
		            } 
		
		            br.close(); 
		
		            String data = sb.toString(); // Parsing the data in non-ui thread 
		            parseJsonData(plToProcess, data);
	            }
	
	        } catch (Exception e) { 
	            // Any failure stops the remaining batches and goes to onError from the background
	            // thread. The list is still returned, so onPostExecute also calls onSuccess with
	            // whatever was filled.
	            e.printStackTrace();
	            getCallback().onError(e.getMessage());
	        } finally { 
	            try { 
	                if (iStream != null) iStream.close(); 
	                if (urlConnection != null) urlConnection.disconnect(); 
	            } catch (IOException e) {} 
	        } 
		}
		
		return params[0];
	}
	
	/**
	 * Chains origin, waypoints and destination through every position. For cars A, B and C the
	 * origin is A's previous position and the waypoints are A current, B previous, B current and C
	 * previous; the destination is C's current position. optimize:false keeps that order, so leg
	 * order matches car order; one car gives a single leg with no waypoints.
	 */
	private String getUrl(List<Ws_CarInfo> pList) {
		
		String waypoints = "waypoints=optimize:false|",
				origin = "origin=",
				destination = "destination=";
		
		// Becomes true once a waypoint is added. After that, later waypoints get a separator and
		// the waypoints parameter is included in the URL.
		boolean isFirstWaypointParameter = false;
		
		for (int i = 0; i < (pList.size() > 5 ? 5 : pList.size()); i++) {
			
			if (i == 0) {
				origin +=  String.valueOf(pList.get(i).getPrevLat()) + "," + String.valueOf(pList.get(i).getPrevLng());
				
				if (pList.size() > 1) {
					waypoints +=
							(isFirstWaypointParameter ? "|" : "") + 
							String.valueOf(pList.get(i).getLat()) + "," + String.valueOf(pList.get(i).getLng());
					
					isFirstWaypointParameter = true;
				}
			}
			
			// The last car gives its previous position as a waypoint and its current position as
			// the destination; with one car, this branch and the i == 0 branch both run.
			if (i == (pList.size() > 5 ? 4 : pList.size() - 1)) {
				if (pList.size() > 1) {
					waypoints +=
							(isFirstWaypointParameter ? "|" : "") +
							String.valueOf(pList.get(i).getPrevLat()) + "," + String.valueOf(pList.get(i).getPrevLng());
				}
				
				destination += String.valueOf(pList.get(i).getLat()) + "," + String.valueOf(pList.get(i).getLng());
			}
			
			if (i > 0 && i < (pList.size() > 5 ? 4 : pList.size() - 1)) {
				waypoints +=
						(isFirstWaypointParameter ? "|" : "") + 
						String.valueOf(pList.get(i).getPrevLat()) + "," + String.valueOf(pList.get(i).getPrevLng());
				
				waypoints +=
						(isFirstWaypointParameter ? "|" : "") +
						String.valueOf(pList.get(i).getLat()) + "," + String.valueOf(pList.get(i).getLng());
			}
		}
		
		String sensor = "sensor=false";
		String params = origin + "&" + destination + "&" + (isFirstWaypointParameter ? waypoints + "&" : "") + sensor;
		String output = "json";
		String url = Config.getGoogleApiUrl() + "/maps/api/directions/" + output + "?" + params;
			
		Logger.print(TAG, "url = " + url);
		
		return url;
	}
	
	/**
	 * Reads only the first route. Step polylines of even legs are decoded at 1e5 precision and
	 * appended to the current car's list, so leg 0 feeds the first car and leg 2 the second, while
	 * odd legs are skipped. Errors go to onError without stopping later batches.
	 */
	private void parseJsonData(List<Ws_CarInfo> carList, String data) {
		
		try {
			
			JSONObject jObject = new JSONObject(data);
			int currentCarInd = 0;
			JSONArray jRoutes = jObject.getJSONArray("routes");
			if (jRoutes.length() > 0) {
				for (int i = 0; i < 1; i++) {
					JSONArray jLegs = ((JSONObject) jRoutes.get(i)).getJSONArray("legs");
					
					for (int j = 0; j < jLegs.length(); j++) {
						JSONArray jSteps = ((JSONObject) jLegs.get(j)).getJSONArray("steps");
						
						for (int k = 0; k < jSteps.length(); k++) {
							String polyline = (String)((JSONObject)((JSONObject)jSteps.get(k)).get("polyline")).get("points");						
					       	if (j % 2 == 0 && currentCarInd < carList.size()) {
					       		if (carList.get(currentCarInd).getCoordList() == null) carList.get(currentCarInd).setCoordList(new ArrayList<Ws_LatLng>());
					       		carList.get(currentCarInd).getCoordList().addAll(GPSUtils.decodePoly(polyline, MathUtils.PolylinePresisionMultiplier.P_1E5));
							}
						}
						
						if (j % 2 == 0) currentCarInd++;
					}
				}
			}
		} catch (JSONException jEx) {
			jEx.printStackTrace();
			getCallback().onError(jEx.getMessage());
		} catch (Exception ex) {
		    getCallback().onError(ex.getMessage());
        }
	}
}
