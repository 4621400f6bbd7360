package com.sellarel.jlimomapprototype.utils.google;

import android.content.Context;
import android.os.AsyncTask;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the Distance Matrix service for travel times from one origin to one or more destinations,
 * and reports the shortest one, in whole minutes, to the callback.
 */
public class DistanceMatrixTask extends AsyncTask<DistanceMatrixObj, Void, DistanceMatrixTask.DistanceMatrixResult> {

	private static final String TAG = DistanceMatrixTask.class.getCanonicalName();
	
	private static final Callback DEFAULT_CALLBACK = new SimpleCallback();
	private static final String DISTANCE_MATRIX_API_BASE = "/maps/api/distancematrix/json";
	
	private DistanceMatrixObj distMatrixObj;
	private String ORIGIN_STR;
	private String DESTINATION_STR;
	private final String TASK_NAME = "DISTANCE_MATRIX_TASK";

	private final Callback callback;
	private Context context;

	public DistanceMatrixTask(final Context context, final Callback callback) {
		this.context = context;
		// A null callback is replaced by the shared no-op SimpleCallback.
		this.callback = callback == null ? DEFAULT_CALLBACK : callback;
		
	}

	/**
	 * Records one use of this task under TASK_NAME before the request starts.
	 */
	@Override
    protected void onPreExecute() {
		final DbProvider dbProvider = new DbProvider(context);
		dbProvider.increaseStatCount(TASK_NAME);
	}
	
	@Override
	protected DistanceMatrixResult doInBackground(DistanceMatrixObj... params) {

		// Exactly one DistanceMatrixObj is expected. It must have a current location and either
		// cars or an end location; otherwise DESTINATION_STR stays null and encoding it below
		// throws.
		distMatrixObj = params[0];
		
		DistanceMatrixResult res;
		
		// first create origin string according to currentLoc
		ORIGIN_STR = distMatrixObj.locationToString(distMatrixObj.getCurrentLocation());
		// then create destination string according to carList/endDest
		if(distMatrixObj.getCarList() != null && distMatrixObj.getCarList().size() > 0)
		{
			DESTINATION_STR = distMatrixObj.carListToString();
		}
		else if(distMatrixObj.getEndLocation() != null)
		{
			DESTINATION_STR = distMatrixObj.locationToString(distMatrixObj.getEndLocation());
		}

		res = new DistanceMatrixResult();
		// build the request URL
		StringBuilder sb = new StringBuilder(Config.getGoogleApiUrl() + DISTANCE_MATRIX_API_BASE);

		try {
			// add origins to request
			sb.append("?origins=").append(URLEncoder.encode(ORIGIN_STR, "UTF-8"));
			// add destinations to request
			sb.append("&destinations=").append(URLEncoder.encode(DESTINATION_STR, "UTF-8"));
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			res.setErrorMsg(e.getMessage());
		}
		// add key to request
		sb.append("&key="+AppState.getInitParameters(context).getGoogleApiKeyBrowser());

		// The key is appended last, so cutting at the last "&key=" hides it in the log.
		String uri = sb.toString();
		// log the URL without the key
		Logger.print(TAG, "URL = " + uri.substring(0, uri.lastIndexOf("&key=")) + "&key=***");

		// make a GET call to request url
		HttpGet httpGet = new HttpGet(uri);
		HttpClient client = new DefaultHttpClient();
		StringBuilder stringBuilder = new StringBuilder();
		InputStream stream = null;

		try {
			HttpResponse response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			stream = entity.getContent();
			InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
			int b;
			while ((b = reader.read()) != -1) {
				stringBuilder.append((char) b);
			}
		} 
		catch (ClientProtocolException e) {
			e.printStackTrace();
			res.setErrorMsg(e.getMessage());
		} 
		catch (IOException e) {
			e.printStackTrace();
			res.setErrorMsg(e.getMessage());
		} 
		finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			client.getConnectionManager().shutdown();
		}

		JSONObject jsonObjectFull;
		JSONObject jsonObjectElements;
		JSONObject jsonObjectIndElement;
		JSONObject jsonElementDurationObject;
		JSONArray jsonArrayRows;
		JSONArray jsonArrayElements;
		// The start value is larger than any expected duration, so the first element always
		// replaces it. Only row 0 is read because there is a single origin.
		int currentETA = 500000; // seconds before vehicle will arrive to location

		try {
			// create JSONObject 'jsonObjectFull' from stringBuilder string
			jsonObjectFull = new JSONObject(stringBuilder.toString());
			// Create JSONArray jsonArrayRows from "rows" property of jsonObjectFull
			// rows property is the outer-most in response, our object is within 
			jsonArrayRows = jsonObjectFull.getJSONArray("rows");
			// Create JSONObject jsonObjectElements from jsonArrayRows; it is the row with the index 0 and it contains "elements" property
			jsonObjectElements = jsonArrayRows.getJSONObject(0); 
			// Create jsonArrayElements array from jsonObjectElements object's property "elements"
			jsonArrayElements = jsonObjectElements.getJSONArray("elements");

			// RESULTS: there should be same number of elements in elements array as the number of destinations
			for(int i = 0; i < jsonArrayElements.length(); i++)
			{
				// Get JSONObject 'jsonObjectIndElement' from 'jsonArrayElements'
				jsonObjectIndElement = jsonArrayElements.getJSONObject(i);

				// Get jsonElementDurationObject object from jsonObjectIndElement object
				jsonElementDurationObject = jsonObjectIndElement.getJSONObject("duration");

				// Get "value" property from 'jsonElementDurationObject' object
				int seconds = jsonElementDurationObject.getInt("value");
				// An element without a "duration" object throws, and the whole response is then
				// treated as an error.
				if(seconds <= currentETA)
				{
					currentETA = seconds;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			if (res.isSuccess()) {
				res.setErrorMsg(stringBuilder.toString());
			}
			// -1 keeps the ETA from being set below, and the raw response becomes the error
			// message unless an earlier step already set one.
			currentETA = -1;
		}

		// At the end we should have the shortest ETA
		// divide seconds by 60 to get minutes
		if(currentETA > 0)
			res.setEta( (int)(currentETA/60.0));
		
		// Seconds are truncated to minutes, so 450 s gives 7. A zero or failed ETA leaves eta at
		// 0.
		return res;
		
	}

	/**
	 * Routing follows isSuccess, which any setErrorMsg call clears. A failure in an earlier step
	 * still reports onError even if later steps succeeded.
	 */
	@Override
	protected void onPostExecute(DistanceMatrixResult res) {
		
		if(res.isSuccess()){
			callback.onSuccess(res.getEta());
		}
		else{
			callback.onError(res.getErrorMsg());
		}
		
	}

	/**
	 * This interface declares the methods
	 * which should be implemented in order for correct
	 * process of the task
	 */
	public interface Callback {
		void onSuccess(int eta);
		void onError(String msg);

	}
	
	/**
	 * Simple dummy implementation of the interface
	 */
	public static class SimpleCallback implements Callback{

		@Override
		public void onSuccess(int eta) {
			
		}
		
		@Override
		public void onError(String msg) {
			
		}
		
	}
	
	
	/**
	 * Class representing DistanceMatrixTask result data
	 */
	static class DistanceMatrixResult {
		
		/**
		 * Starts as successful with an empty message. Only setErrorMsg marks a failure.
		 */
		private int eta;
		private boolean isSuccess;
		private String errorMsg;
		
		public DistanceMatrixResult(){
			isSuccess = true;
			errorMsg = "";
		}
		
		public DistanceMatrixResult(int eta){
			this();
			setEta(eta);
		}
		
		public boolean isSuccess() {
			return isSuccess;
		}
		public void setSuccess(boolean isSuccess) {
			this.isSuccess = isSuccess;
		}
		public String getErrorMsg() {
			return errorMsg;
		}
		public void setErrorMsg(String errorMsg) {
			this.isSuccess = false;
			this.errorMsg = errorMsg;
		}
		public int getEta() {
			return eta;
		}
		public void setEta(int eta) {
			this.eta = eta;
		}
		
	}

}
