package com.sellarel.jlimomapprototype.utils.google;

import android.content.Context;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.IOUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.ws.obj.Ws_InitParam;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Address suggestions from the Google Places Autocomplete web service (at the GOOGLE_API_URL
 * setting, like the other Google calls). Blocking: call it off the main thread.
 */
public class AddressAutocomplete {

    public static final String TAG = AddressAutocomplete.class.getCanonicalName();

    private static final String AUTOCOMPLETE_PATH = "/maps/api/place/autocomplete/json";

    /**
     * [msec]
     */
    private static final int TIMEOUT = 3000;

    /**
     * One suggestion: its text and the Google place id for Place Details.
     */
    public static class GooglePlaceResult {
        public String address;
        public String googlePlaceId;

        public GooglePlaceResult() {
        }

        @Override
        public String toString() {
            return address;
        }
    }

    private final Context context;

    public AddressAutocomplete(Context context) {
        this.context = context;
    }

    /**
     * Suggestions for the text, limited to addresses in the regional country ("us" when none is
     * set), as the server-proxied search does.
     *
     * @return the suggestions in Google's order; empty on any failure, never null
     */
    public List<GooglePlaceResult> autocomplete(String input) {
        HttpURLConnection conn = null;
        try {
            Ws_InitParam ip = AppState.getInitParameters(context);
            String country = ip.getRegionalGoogleCountryCode();
            if (country == null || country.isEmpty()) {
                country = "us";
            }
            String url = Config.getGoogleApiUrl() + AUTOCOMPLETE_PATH
                    + "?input=" + URLEncoder.encode(input.trim().replaceAll("\\s+", " "), "UTF-8")
                    + "&components=country:" + country
                    + "&type=address"
                    + "&key=" + URLEncoder.encode(String.valueOf(ip.getGoogleApiKeyBrowser()), "UTF-8");

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            InputStream is = conn.getInputStream();
            String response = IOUtils.toString(is);
            return AddressAutoCompleteUtils.parseGoogleResponse(response);
        } catch (IOException e) {
            Logger.print(TAG, "autocomplete request failed: " + e.getMessage());
        } catch (Exception e) {
            Logger.print(TAG, "autocomplete failed: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return new ArrayList<GooglePlaceResult>();
    }
}
