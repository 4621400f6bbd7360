/*
 * Turns an autocomplete JSON response into a list of GooglePlaceResult items in array order. Each
 * entry of the predictions array has its description copied into address and its place_id into
 * googlePlaceId.
 */
package com.sellarel.jlimomapprototype.utils.google;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressAutoCompleteUtils {
	
	private AddressAutoCompleteUtils() {}
	
	public static List<AddressAutocomplete.GooglePlaceResult> parseGoogleResponse(String response) throws Exception {
		
		JSONObject jsonObject = new JSONObject(response);
		// A missing predictions array throws JSONException to the caller, as does an entry without
		// description or place_id; an empty array yields an empty list.
		JSONArray predsJsonArray = jsonObject.getJSONArray("predictions");
		List<AddressAutocomplete.GooglePlaceResult> resultList = new ArrayList<AddressAutocomplete.GooglePlaceResult>(predsJsonArray.length());
		for(int i = 0; i<predsJsonArray.length(); i++) {
			AddressAutocomplete.GooglePlaceResult item = new AddressAutocomplete.GooglePlaceResult();
			item.address = predsJsonArray.getJSONObject(i).getString("description");
			item.googlePlaceId = predsJsonArray.getJSONObject(i).getString("place_id");
			resultList.add(item);
		}
		return resultList;

	}

}
