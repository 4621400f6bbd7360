/*
 * Builds a static-map request URL from a reservation's first route polyline and its list of
 * addresses, downloads the image on a background thread and decodes it into a Bitmap.
 * doInBackground checks the reservation, calls createUrl, runs the HTTP GET and wraps the outcome
 * in a GoogleStaticMapTaskResult. onPostExecute then passes that result to the callback on the UI
 * thread as either onSuccess or onError. A null callback is replaced by a shared no-op
 * SimpleCallback, so result delivery needs no null check.
 */
package com.sellarel.jlimomapprototype.utils.google;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.ws.obj.Ws_Address;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GoogleStaticMapTask extends AsyncTask<Reservation, Void, GoogleStaticMapTask.GoogleStaticMapTaskResult> {

	public static final String TAG = GoogleStaticMapTask.class.getCanonicalName();
	
	public interface Callback{
		public void onSuccess(Bitmap bmp);
		public void onError(String msg);
	}
	
	public static class SimpleCallback implements Callback{
		@Override
		public void onSuccess(Bitmap bmp) {
		}
		@Override
		public void onError(String msg) {
		}
	}
	
	public static class GoogleStaticMapTaskResult{
		private Bitmap bitmap;
		/**
		 * Starts out true, so a result counts as successful until an error is recorded.
		 */
		private boolean isSuccess = true;
		private String error;

		public GoogleStaticMapTaskResult(){
		}
		
		public GoogleStaticMapTaskResult(Bitmap bmp){
			this.setBitmap(bmp);
		}
		
		public GoogleStaticMapTaskResult(String error){
			this.setSuccess(false);
			this.setError(error);
		}
		
		public Bitmap getBitmap() {
			return bitmap;
		}
		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
		public boolean isSuccess() {
			return isSuccess;
		}
		public void setSuccess(boolean isSuccess) {
			this.isSuccess = isSuccess;
		}
		public String getError() {
			return error;
		}
		/**
		 * Recording an error also marks the result failed, so doInBackground only needs setError
		 * to report a failure.
		 */
		public void setError(String error) {
			this.error = error;
			this.setSuccess(false);
		}
	}
	
	/**
	 * Shared no-op instance that the constructor uses in place of a null callback.
	 */
	private static SimpleCallback DEFAULT_CALLBACK = new SimpleCallback();
	
	/**
	 * The path is appended to Config.getGoogleApiUrl(), and each icon name is appended to
	 * Config.getIconUrlPath() in createUrl.
	 */
	private static final String	BASE_URL = "/maps/api/staticmap?";
	private static final String PU_ICON = "/pu_marker_64.png";
	private static final String DO_ICON = "/do_marker_64.png";
	private static final String STOP_ICON = "/stop_marker_64.png";
	private final int sizeX;
	private final int sizeY;
	private final int scale;
	private final Callback callback; 
	private final Context context;
	
	/**
	 * 
	 * @param sizeX
	 *            in pixels
	 * @param sizeY
	 *            in pixels
	 */
	public GoogleStaticMapTask(Context context, int sizeX, int sizeY, int scale, Callback callback) {
		// Substituting the no-op callback lets onPostExecute call the callback without checking it
		// first.
		if(callback == null)
			this.callback = DEFAULT_CALLBACK;
		else
			this.callback = callback;
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		this.scale = scale;
		this.context = context;
	}

	@Override
	protected GoogleStaticMapTaskResult doInBackground(Reservation... params) {
		
		// Only the first reservation passed to execute is used.
		Reservation r = params[0];
		GoogleStaticMapTaskResult res = new GoogleStaticMapTaskResult();
		
		// Rejects a missing reservation, a missing pickup or drop-off address, or a drop-off
		// flagged as directed, before any URL is built.
		if(r == null || r.getDOAddress() == null || r.getPUAddress() == null || r.getDOAddress().isAsDirected()){
			res.setError("Incorrect data in reservation object");
		}
		else{
			
			String URL = null; 
			try {
				URL = createUrl(r);
			} catch (Exception e) {
				// URL stays null after this, so the request is skipped and the result carries the
				// exception message.
				res.setError(e.getMessage());
			}
			
			if(URL != null){
				Logger.print(TAG, "URL = " + URL);
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet request = new HttpGet(URL);

				HttpResponse response;
				try {
					response = httpClient.execute(request);
					Logger.print(TAG, "response is " + response.getStatusLine().getReasonPhrase() + ", code = " + response.getStatusLine().getStatusCode());
					InputStream in = response.getEntity().getContent();

					// decodeStream returns null when the body is not a decodable image; the result
					// then stays successful with a null bitmap, and onPostExecute reports that as
					// an error.
					Bitmap bmp = BitmapFactory.decodeStream(in);
					
					if(bmp != null)
						Logger.print(TAG, "BMP is not nill");
					else
						Logger.print(TAG, "BMP is nill");
					
					in.close();
					res.setBitmap(bmp);
				} catch (Exception e) {
					res.setError(e.getMessage());
				} finally {
					// Shutting down in finally releases the client's connections whether the
					// request succeeded or threw.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}
		return res;
	}
	
	private String createUrl(Reservation r) throws UnsupportedEncodingException{
		
		List<Ws_Address> addrList = r.getAddrList();
		if(r.getJobInfo() != null)
			r.getJobInfo().getLatLngList();
		
		// baseUrl holds the size and format parameters; url below collects the path and marker
		// parameters, and the two are joined at the end.
		StringBuilder baseUrl = new StringBuilder(Config.getGoogleApiUrl() + BASE_URL);
		baseUrl.append("size=").append(sizeX).append("x").append(sizeY);
		baseUrl.append("&format=png");

		StringBuilder url = new StringBuilder("");
		
		//add route path
		if(r.getPolylines() != null && r.getPolylines().size() > 0 && r.getPolylines().get(0) != null){
			url.append("&path=");
			// Each pipe separator is encoded as %7C, giving for example
			// "&path=weight:8%7Ccolor:blue%7Cenc:" followed by the URL-encoded first polyline.
			url.append("weight:8" + URLEncoder.encode("|", "UTF-8") + "color:blue" + URLEncoder.encode("|", "UTF-8") + "enc:" + URLEncoder.encode((String) r.getPolylines().get(0), "UTF-8"));
		}
		
		//add markers
		//put markers on right points and use lat/lng while it is possible
		for(int i = 0; i < addrList.size(); i++){
			String iconUrl;
			// The first address gets the pickup icon, the last gets the drop-off icon and any in
			// between get the stop icon; with one address only the pickup icon is used.
			if(i == 0)
				iconUrl = Config.getIconUrlPath() + PU_ICON;
			else if(i == addrList.size() - 1)
				iconUrl = Config.getIconUrlPath() + DO_ICON;
			else
				iconUrl = Config.getIconUrlPath() + STOP_ICON;
			
			Logger.print(TAG, "iconUrl = " + iconUrl);
			
			iconUrl = URLEncoder.encode(iconUrl, "UTF-8");
			
			String place = "";
			Ws_Address addr = addrList.get(i);
			
			// Coordinates are used when both are nonzero, otherwise the text address; for the
			// first and last address, pickup or drop-off coordinates from the job info take
			// precedence when both are present.
			if(i > 0 && i < addrList.size() - 1){ //intermediate stop
				if(addr.getLat() == 0D || addr.getLon() == 0D)
					place = addr.getAddress();
				else
					place = addr.getLat() + "," + addr.getLon();
			}
			else if(i == 0){ //start
				if(r.getJobInfo() == null || r.getJobInfo().getPuLat() == null || r.getJobInfo().getPuLon() == null){
					if(addr.getLat() == 0D || addr.getLon() == 0D)
						place = addr.getAddress();
					else
						place = addr.getLat() + "," + addr.getLon();
				}
				else
					place = r.getJobInfo().getPuLat() + "," + r.getJobInfo().getPuLon();
			}
			else if(i == addrList.size() - 1){ //finish
				if(r.getJobInfo() == null || r.getJobInfo().getDoLat() == null || r.getJobInfo().getDoLon() == null){
					if(addr.getLat() == 0D || addr.getLon() == 0D)
						place = addr.getAddress();
					else
						place = addr.getLat() + "," + addr.getLon();
				}
				else
					place = r.getJobInfo().getDoLat() + "," + r.getJobInfo().getDoLon();
			}
			
			// Each address gets its own markers parameter, e.g. three addresses yield three
			// "&markers=" entries.
			url.append("&markers=");
			// From the second marker on, an encoded pipe comes first, giving e.g.
			// "&markers=%7Cicon%3A<icon>%7C<place>".
			url.append(i == 0 ? "" : URLEncoder.encode("|", "UTF-8"));
			url.append(URLEncoder.encode("icon:", "UTF-8")).append(iconUrl);
			url.append(URLEncoder.encode("|", "UTF-8")).append(URLEncoder.encode(place, "UTF-8"));
		}
		
		String res = baseUrl.toString() + url.toString();
		
		Logger.print(TAG, res);
		
		return res;
	}
	
	@Override
	protected void onPostExecute(GoogleStaticMapTaskResult res) {
		// A null result, a failed result and a successful result without a bitmap all end in
		// onError; only a non-null bitmap reaches onSuccess.
		if(res == null)
			callback.onError("Unknown result");
		else if(res.isSuccess()){
			if(res.getBitmap() != null)
				callback.onSuccess(res.getBitmap());
			else
				callback.onError("Result is success, but bitmap is null");
		}
		else
			callback.onError(res.getError());
	}

}
