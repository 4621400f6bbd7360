/*
 * Runs AddressAutocomplete.autocomplete for the given text on a background thread, logs each
 * result and passes the list to the callback's onSuccess on the UI thread. It never calls onError,
 * so failures depend on what autocomplete itself returns.
 */
package com.sellarel.jlimomapprototype.utils.google;

import android.content.Context;
import android.os.AsyncTask;

import com.sellarel.jlimomapprototype.utils.Logger;

import java.util.List;

public class SearchPlacesGoogleLocal extends AsyncTask<Void, Void, List<AddressAutocomplete.GooglePlaceResult>> {

	public static final String TAG = SearchPlacesGoogleLocal.class.getCanonicalName();

	private Context context;
	private String toSearch;
	private SearchPlaces.SearchPlacesCallback callback;

	public SearchPlacesGoogleLocal(Context context, String toSearch, SearchPlaces.SearchPlacesCallback callback) {
		this.context = context;
		this.toSearch = toSearch;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute(){
	}

	@Override
	protected List<AddressAutocomplete.GooglePlaceResult> doInBackground(Void... voids) {
		Logger.print(TAG, "Address search has been started");
		AddressAutocomplete aa = new AddressAutocomplete(context);
		List<AddressAutocomplete.GooglePlaceResult> result = aa.autocomplete(toSearch);
		// The loop counts down from the last index, so results are logged in reverse order.
		for (int i = result.size() - 1; i >= 0; i--)
			Logger.print(TAG, "result " + i + " " + String.valueOf(result.get(i)));
		return result;
	}

	@Override
	protected void onPostExecute(List<AddressAutocomplete.GooglePlaceResult> addressList) {
		callback.onSuccess(addressList);
	}
}
