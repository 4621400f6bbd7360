/*
 * Requests one chained route for up to minCarQuantity cars from an OSRM viaroute service and
 * slices its geometry into per-car paths. getUrl lists each car's previous and current positions
 * as loc parameters, and doInBackground reads the whole response. parseJsonData uses the via
 * indices to cut the decoded polyline and appends each slice to the matching car's coordinate
 * list. The list is changed in place and returned for onSuccess.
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

class CarDirectionsTaskOSRM extends
	CarDirectionsTask {
	
	public static final String TAG = CarDirectionsTaskOSRM.class.getCanonicalName();

	/**
	 * Caps how many cars go into one request; cars past this index keep their coordinate lists
	 * unchanged.
	 */
	int minCarQuantity = 10;
	
	public CarDirectionsTaskOSRM(Context context, Callback c) {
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
	            
				URL url = new URL(getUrl(plFull));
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

				String OSRMResponse = sb.toString(); // Parsing the data in non-ui thread
				parseJsonData(plFull, OSRMResponse);
	        } catch (Exception e) { 
	            // Network errors and runtime failures from parsing, such as an index out of range,
	            // arrive here and go to onError. The list is still returned and passed to
	            // onSuccess.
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
	
	private void parseJsonData(List<Ws_CarInfo> plFull, String OSRMResponse) {
		
		try {
			JSONObject jObj = new JSONObject(OSRMResponse);
			// The status must be the string "200"; any other value leaves every car unchanged with
			// no error callback. A JSONException from here down is only printed.
			if (jObj != null && jObj.getString("status").equals("200")) {
				String polyline = jObj.getString("route_geometry");
				if (polyline != null) {
					JSONArray indexJSONArray = jObj.getJSONArray("via_indices");
					if (indexJSONArray != null && indexJSONArray.length() > 0) {
						List<Integer> indexArray = new ArrayList<Integer>();
						for (int i = 0; i < indexJSONArray.length(); i++) {
							indexArray.add(indexJSONArray.getInt(i));
						}
						
						// OSRM geometry is decoded at 1e6 precision, unlike the 1e5 used for
						// Google polylines.
						List<Ws_LatLng> latLngList = GPSUtils.decodePoly(polyline, MathUtils.PolylinePresisionMultiplier.P_1E6);
						
						for (int i = 0; i < Math.min(minCarQuantity, plFull.size()); i++) {
							// via_indices holds one decoded-point index per loc, so car i spans
							// entries 2i to 2i+1, and the +1 makes the end inclusive. With [0, 12,
							// 20, 31], car 0 gets points 0-12 and car 1 gets points 20-31; points
							// 13-19 are the connector between them.
							List<Ws_LatLng> currentCarLatLngList = latLngList.subList(indexArray.get(i * 2).intValue(), (indexArray.get(i * 2 + 1).intValue() + 1));							
							if (currentCarLatLngList != null) {
								Ws_CarInfo currentCar = plFull.get(i);								
                                if (currentCar.getCoordList() == null) currentCar.setCoordList(new ArrayList<Ws_LatLng>());
								currentCar.getCoordList().addAll(currentCarLatLngList);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private String getUrl(List<Ws_CarInfo> carInfoList) {
		
		String params = "";
		
		// Each car contributes its previous and current position as a pair of loc parameters
		for (int i = 0; i < Math.min(minCarQuantity, carInfoList.size()); i++) {
			Ws_CarInfo carInfo = carInfoList.get(i);
			
			double prevLat = carInfo.getPrevLat();
			double prevLng = carInfo.getPrevLng();
			double actLat = carInfo.getLat();
			double actLng = carInfo.getLng();
			
			// Every pair ends with &, so instructions=false follows directly. For two cars the
			// query is loc=p0&loc=c0&loc=p1&loc=c1&instructions=false.
			params += 
					"loc=" + prevLat + "," + prevLng + "&" +
					"loc=" + actLat + "," + actLng + "&";
		}
		
		String instructions = "instructions=false";
		String serivice = "viaroute";
		String url = Config.getOsrmUrl() + "/" + serivice + "?" + params + instructions;
			
		Logger.print(TAG, "url = " + url);
		
		return url;
	}
	
	
}
