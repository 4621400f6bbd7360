/*
 * Runs an address search in one of two ways and reports the results through the
 * SearchPlacesCallback given at construction. GOOGLE_LOCAL hands the text to a
 * SearchPlacesGoogleLocal background task. GOOGLE_ENTERPRISE builds a places-autocomplete query
 * string and sends it through SellarelUtils.callApiProxy. apiProxyCallback then parses the proxied
 * response with AddressAutoCompleteUtils and forwards either the parsed list or an error message.
 */
package com.sellarel.jlimomapprototype.utils.google;

import android.content.Context;

import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.SellarelUtils;
import com.sellarel.ws.obj.geo.ApiType;
import com.sellarel.ws.obj.geo.Ws_ApiProxyParam;
import com.sellarel.ws.obj.geo.Ws_ApiProxyResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class SearchPlaces {
	
	public enum SearchPlacesType{GOOGLE_LOCAL, GOOGLE_ENTERPRISE};
	
	public interface SearchPlacesCallback{
		public void onSuccess(List<AddressAutocomplete.GooglePlaceResult> results);
		public void onError(String message);
	}
	
	private final Context context;
	private final SearchPlacesCallback callback;
	
	protected Context getContext() {
	    return context;
	}

	public SearchPlaces(Context context, SearchPlacesCallback callback) {
		this.context = context;
		this.callback = callback;
	}
	
	public void execute(SearchPlacesType type, String toSearch){
		switch(type){
		case GOOGLE_LOCAL:
			SearchPlacesGoogleLocal searchPlaces = new SearchPlacesGoogleLocal(getContext(), toSearch, callback);
			searchPlaces.execute();
			break;
		case GOOGLE_ENTERPRISE:
			String regGoogleCountryCode = AppState.getInitParameters(context).getRegionalGoogleCountryCode();
			// Falls back to "us" when the init parameters give no regional country code.
			if (regGoogleCountryCode == null || regGoogleCountryCode.isEmpty()){
				regGoogleCountryCode = "us";
			}
			
			StringBuilder sb=new StringBuilder();
			
			sb.append("components=country:" + regGoogleCountryCode);
			sb.append("&type=address");
			
			try {
				// Trims the text and collapses runs of whitespace before encoding, e.g. "  12
				// Main St " becomes "12 Main St" and then "12+Main+St".
				sb.append("&input=" + URLEncoder.encode(toSearch.trim().replaceAll("\\s+", " "), "UTF-8"));
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				callback.onError(e.getMessage());
				// Leaves the switch after reporting the error, so no proxy call is made.
				break;
			}
			
			  Ws_ApiProxyParam param = new Ws_ApiProxyParam(
			          DeviceUtils.getDeviceId(getContext()),
			          ApiType.PLACES_AUTOCOMPLETE,
			          sb.toString(),
			          AppState.getCurrentProfile(getContext()).getCustId() > 0 ? AppState.getCurrentProfile(getContext()).getCustId() : 0);
			  
			  SellarelUtils.callApiProxy(getContext(), param, apiProxyCallback);
			break;
		default:
			throw new IllegalArgumentException("Type not implemented " + type == null ? "null" : type.toString());
		}
		
		
	}
	private SellarelUtils.ApiProxyCallback apiProxyCallback = new SellarelUtils.ApiProxyCallback()
    {
        @Override
        public void onSuccess(Ws_ApiProxyResult res)
        {
            // Only a non-null result with an empty or null error string is parsed; parse
            // exceptions are reported through onError.
            if(res != null && (res.getError() == null || res.getError().isEmpty())) {

                try {
                    List<AddressAutocomplete.GooglePlaceResult> resultList = AddressAutoCompleteUtils.parseGoogleResponse(res.getApiCallResult());
                    callback.onSuccess(resultList);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(e.getMessage());
                }
            }
            else{
                callback.onError(res == null ? "Null result" : res.getError());
            }
        }

        @Override
        public void onError(String msg)
        {
            callback.onError(msg);
        }
    };
}
