/*
 * Turns GPS coordinates, free-text addresses or place ids into a Ws_Address by calling Google's
 * geocode and place-details JSON web services. Each public lookup first requires the non-empty
 * manifest map key read in the constructor. It then builds a URL from the Config base and the
 * browser key from AppState, logs that URL without the key part, fetches the body with makeRequest
 * and hands it to jsonStr2Address. Parsing takes the first "results" entry or the single "result"
 * object, maps address components by type, then fills gaps from formatted_address, detects
 * three-letter airport codes and sets coordinates and precision. Network and parse failures reach
 * callers as GeocoderException.
 */
package com.sellarel.jlimomapprototype.utils.google;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.ws.obj.Ws_Address;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Geocoder {

    private static final String TAG = Geocoder.class.getCanonicalName();
    private Context context;
    /**
     * Stays null when the manifest entry is missing; it only gates the lookups, while the key sent
     * in requests comes from AppState.
     */
    private String apiKey = null;

    public Geocoder(Context context) {
        this.context = context;
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            // Only NameNotFoundException is caught, so a missing entry leaves apiKey null and
            // every lookup then fails with "apikey is empty".
            apiKey = ai.metaData.getString("com.google.android.maps.v2.API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            Logger.print(TAG, "apikey com.google.android.maps.v2.API_KEY parameter wasn't found in manifest");
        }
    }

    protected Context getContext() {
        return context;
    }

    public Ws_Address reverse(double lat, double lon) throws GeocoderException {
        // Checked before any network work, so a missing manifest key never produces a request.
        if (apiKey == null || "".equals(apiKey)) {
            throw new GeocoderException("apikey is empty");
        }

        // Coordinates are written with String.valueOf, so 40.7 and -74.0 become latlng=40.7,-74.0.
        String url = Config.getGoogleApiUrl() + "/maps/api/geocode/json?latlng=" + String.valueOf(lat) + ","
                + String.valueOf(lon) + "&key=" + AppState.getInitParameters(context).getGoogleApiKeyBrowser();
        // the key part of the url is not logged
        Logger.print(TAG, "url = " + url.substring(0, url.indexOf("&key=")));
        String res = makeRequest(url);
        try {
            // Any exception here, including the GeocoderException thrown for a non-OK status, is
            // rewrapped with the raw response text appended.
            return jsonStr2Address(res);
        } catch (Exception e) {
            e.printStackTrace();
            throw new GeocoderException("Geocode parse exception " + e.getMessage() + " for string = " + res);
        }
    }

    public Ws_Address reverse(String addr) throws GeocoderException {
        if (apiKey == null || "".equals(apiKey)) {
            throw new GeocoderException("apikey is empty");
        }
        if (addr == null) {
            // A null address makes no request; GeocoderTask turns this null into onError.
            return null;
        }
        String query;
        try {
            // Whitespace is collapsed before UTF-8 encoding, so "  12   Main St " becomes "12 Main
            // St" and then "12+Main+St".
            query = URLEncoder.encode(addr.trim().replaceAll("\\s+", " "), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new GeocoderException(e.getMessage());
        }
        // Adds region=us to the address query, which the coordinate and place-id requests do not
        // send.
        String url = Config.getGoogleApiUrl() + "/maps/api/geocode/json?address=" + query + "&region=us&key=" + AppState.getInitParameters(context).getGoogleApiKeyBrowser();
        // the key part of the url is not logged
        Logger.print(TAG, "url = " + url.substring(0, url.indexOf("&key=")));
        String res = makeRequest(url);
        try {
            return jsonStr2Address(res);
        } catch (Exception e) {
            e.printStackTrace();
            throw new GeocoderException("Geocode parse exception " + e.getMessage() + " for string = " + res);
        }
    }

    public Ws_Address byPlaceId(String placeId) throws GeocoderException {
        if (apiKey == null || "".equals(apiKey)) {
            throw new GeocoderException("apikey is empty");
        }
        if (placeId == null) {
            return null;
        }
        // The place id is appended as given, without the URL encoding applied to address queries.
        String url = Config.getGoogleApiUrl() + "/maps/api/place/details/json?placeid=" + placeId + "&key=" + AppState.getInitParameters(context).getGoogleApiKeyBrowser();
        // the key part of the url is not logged
        Logger.print(TAG, "url = " + url.substring(0, url.indexOf("&key=")));
        String res = makeRequest(url);
        try {
            // A place-details response carries one "result" object instead of a "results" array;
            // jsonStr2Address handles both shapes.
            return jsonStr2Address(res);
        } catch (Exception e) {
            e.printStackTrace();
            throw new GeocoderException("Geocode parse exception " + e.getMessage() + " for string = " + res);
        }
    }

    /**
     * Performs a blocking GET with 3-second connect and read timeouts, so it must run off the UI
     * thread. An HTTP error status makes getInputStream throw IOException, which ends up as a
     * GeocoderException carrying only the message.
     */
    private String makeRequest(String URLString) throws GeocoderException {
        try {

            URL url = new URL(URLString);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(false);
            c.setReadTimeout(3000);
            c.setConnectTimeout(3000);
            c.connect();

            InputStream inputStream = new BufferedInputStream(c.getInputStream());
            StringBuilder outputString = new StringBuilder();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(
                        new InputStreamReader(inputStream));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, which is harmless for JSON because
                    // newlines are only whitespace.
                    outputString.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Rethrown so that the outer catch converts it into a GeocoderException after the
                // finally block closes the reader.
                throw e;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return outputString.toString();
        } catch (IOException e) {

            throw new GeocoderException(e.getMessage());

        }

    }

    private Ws_Address jsonStr2Address(String jsonStr) throws Exception {
        Logger.print(TAG, "Processing json = " + jsonStr);
        JSONObject obj = new JSONObject(jsonStr);
        // Only the exact status "OK" continues; "ZERO_RESULTS" or a missing status both throw.
        if (!obj.has("status") || !obj.getString("status").equals("OK")) {
            GeocoderException exception;
            throw exception = new GeocoderException("Response is not OK, reponse status is"
                    + (obj.has("status") ? obj.getString("status") : "null"));

        }
        JSONObject result = null;//Response//results/0/address_components
        // Only the first entry of "results" is used, and only if it has address_components. The
        // "result" branch is tried only when "results" is absent.
        if (obj.has("results")) {
            if (obj.getJSONArray("results").length() > 0 && obj.getJSONArray("results").getJSONObject(0).has("address_components")) {
                result = obj.getJSONArray("results").getJSONObject(0);
            }
        } else if (obj.has("result")) {
            result = obj.getJSONObject("result");
        }
        if (result == null) {
            throw new GeocoderException("Response doesn't contain results");
        }
        JSONArray addressComponents = result.getJSONArray("address_components");
        Ws_Address address = new Ws_Address();
        address.setAddress("");
        // One set is reused for every component and cleared before its types are loaded.
        Set<String> typesSet = new HashSet<String>();
        for (int i = 0; i < addressComponents.length(); i++) {
            JSONObject component = addressComponents.getJSONObject(i);
            if (component.has("types")) {
                JSONArray types = component.getJSONArray("types");
                if (types.length() != 0) {
                    typesSet.clear();
                    for (int typeIndex = 0; typeIndex < types.length(); typeIndex++) {
                        typesSet.add(types.getString(typeIndex));
                    }
                    // In this else-if chain each component sets at most one field, and the first
                    // matching branch wins. For example, types [locality, political] set only the
                    // city.
                    if (typesSet.contains("street_number")) {
                        address.setBuilding(component.getString("long_name"));
                    } else if (typesSet.contains("premise") && (address.getBuilding() == null || address.getBuilding().trim().isEmpty())) {
                        String longName = component.getString("long_name");
                        if (longName.split(" ").length > 1) {
                            address.setBuilding(longName.split(" ")[0]);
                            address.setStreet(longName.split(address.getBuilding() + " ")[1]);
                        }
                    } else if (typesSet.contains("route")) {
                        address.setStreet(component.getString("long_name"));
                    } else if (typesSet.contains("street_address") && address.getBuilding() == null) {
                        address.setStreet(component.getString("long_name"));
                        // Runs only when no street_number component came earlier in the array.
                        address.parseAddress();
                    } else if (address.getCity() == null &&
                            (typesSet.contains("locality")
                                    || typesSet.contains("sublocality")
                                    || typesSet.contains("sublocality_level_1")
                                    || typesSet.contains("administrative_area_level_3"))) {
                        address.setCity(component.getString("long_name"));
                    } else if (typesSet.contains("administrative_area_level_1")) {
                        // The state takes short_name (e.g. "NY"), as does country further down,
                        // while most other fields take long_name.
                        address.setState(component.getString("short_name"));
                    } else if (typesSet.contains("postal_code")) {
                        address.setZip(component.getString("long_name"));
                    } else if (typesSet.contains("establishment")) {
                        address.setAddress(component.getString("long_name") + " (" + component.getString("short_name") + ")");
                    } else if (typesSet.contains("airport")) {
                        address.setAddress(component.getString("long_name") + " (" + component.getString("short_name") + ")");
                    } else if (typesSet.contains("country")) {
                        address.setCountry(component.getString("short_name"));
                    } else if (typesSet.contains("administrative_area_level_2")) {
                        address.setCounty(component.getString("long_name"));
                    }
                }
            }
        }

        // Overrides any text set by the establishment or airport branches above.
        if (result.has("formatted_address")) {
            address.setAddress(result.getString("formatted_address"));
        }

        boolean airportFound = false;
        if (result.has("types")) {
            JSONArray typesArr = result.getJSONArray("types");
            String type;
            for (int i = 0; i < typesArr.length(); i++) {
                type = typesArr.getString(i);
                if ("airport".equals(type)) {
                    if (result.has("formatted_address")) {
                        String fa = result.getString("formatted_address");
                        // Captures exactly three non-')' characters in parentheses, so "Kennedy
                        // International Airport (JFK), Queens" yields "JFK".
                        Pattern pattern = Pattern.compile("\\(([^)]{3})\\)");
                        Matcher matcher = pattern.matcher(fa);
                        if (matcher.find()) {
                            address.setAirport(matcher.group(1));
                            airportFound = true;
                            Logger.print(TAG, "Address is airport " + address.getAirport());
                        }
                    }
                    // Stops at the first "airport" type whether or not a code was found.
                    break;
                }
            }
        }

        // Fallback for results not typed as airport: a case-insensitive "AIRPORT" in the formatted
        // text triggers the same code extraction.
        if (!airportFound && result.has("formatted_address") && result.getString("formatted_address").toUpperCase(Locale.US).contains("AIRPORT")) {
            String fa = result.getString("formatted_address");
            Pattern pattern = Pattern.compile("\\(([^)]{3})\\)");
            Matcher matcher = pattern.matcher(fa);
            if (matcher.find()) {
                address.setAirport(matcher.group(1));
                airportFound = true;
                Logger.print(TAG, "Address is airport " + address.getAirport());
            }
        }

        // Runs only when neither building nor street was filled from components. It then parses
        // the part of formatted_address before the first ", ".
        if (!airportFound && (address.getBuilding() == null || address.getBuilding().isEmpty()) && (address.getStreet() == null || address.getStreet().isEmpty()) && result.has("formatted_address")) {
            String fa = result.getString("formatted_address");
            if (fa.split(", ").length > 1) {
                String streetBuilding = fa.split(", ")[0];
                String[] sbSplit = streetBuilding.split(" ");
                if (sbSplit.length > 1) {
                    // A leading word in letters means the number is at the end: "Main Street 12"
                    // gives building "12" and street "Main Street". Otherwise "12 Main Street"
                    // gives building "12" and street "Main Street".
                    if (sbSplit[0].matches("[a-zA-Z]+")) {
                        address.setBuilding(sbSplit[sbSplit.length - 1]);
                        address.setStreet(streetBuilding.split(" " + address.getBuilding())[0]);
                    } else {
                        address.setBuilding(sbSplit[0]);
                        if (streetBuilding.split(address.getBuilding() + " ").length > 1) {
                            address.setStreet(streetBuilding.split(address.getBuilding() + " ")[1]);
                        }
                    }
                }
            }
        }


        if (result.has("geometry")) {
            if (result.getJSONObject("geometry").has("location")) {
                address.setLatLng(result.getJSONObject("geometry").getJSONObject("location").getDouble("lat"), result.getJSONObject("geometry").getJSONObject("location").getDouble("lng"));
            }
            // In effect, precise becomes false only when location_type exists and is not
            // "ROOFTOP". It becomes true when location_type is absent or "ROOFTOP", and stays
            // unset when there is no geometry at all.
            if (result.getJSONObject("geometry").has("location_type") && (!result.getJSONObject("geometry").has("location_type") || !result.getJSONObject("geometry").get("location_type").equals("ROOFTOP"))) {
                Logger.print(TAG, "set precise = false");
                address.setPrecise(false);
            } else {
                Logger.print(TAG, "set precise = true");
                address.setPrecise(true);
            }
        }

        return address;
    }


    /**
     * Checked exception carrying only a message; every failure path of Geocoder reports through
     * it.
     */
    public static class GeocoderException extends Exception {

        private static final long serialVersionUID = 1L;

        public GeocoderException(String msg) {
            super(msg);
        }


    }


}
