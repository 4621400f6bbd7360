/*
 * Converts between collections of LatLng points and the encoded polyline text format at five
 * decimal places. encode writes each point as its change from the previous point, packing each
 * signed delta into 5-bit chunks shifted into printable characters. decode reads the same chunks
 * back, adds up the deltas and rounds each coordinate to five decimals.
 */
package com.sellarel.jlimomapprototype.utils;

import com.google.android.gms.maps.model.LatLng;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PolylineEncoder {

    // Encoded polyline format with 5-digit precision.
    private static StringBuffer encodeSignedNumber(int num) {

        // Folds the sign into the low bit: shift left, then invert if negative. For example, -1
        // gives -2 and then ~(-2) = 1, while 3 gives 6.
        int sgn_num = num << 1;

        if (num < 0) {
            sgn_num = ~(sgn_num);
        }

        return encodeNumber(sgn_num);
    }

    private static StringBuffer encodeNumber(int num) {

        StringBuffer encodeString = new StringBuffer();

        // Emits 5 bits per character, lowest bits first, and sets 0x20 on every chunk except the
        // last. For example, 200 gives (32|8)+63 = 103 'g', then 6+63 = 69 'E'.
        while (num >= 0x20) {
            int nextValue = (0x20 | (num & 0x1f)) + 63;
            encodeString.append((char)(nextValue));
            num >>= 5;
        }

        num += 63;
        encodeString.append((char)(num));

        return encodeString;
    }

    public static String encode(final Collection<LatLng> polyline) {

        StringBuffer encodedPoints = new StringBuffer();

        int prev_lat = 0;
        int prev_lng = 0;

        for (LatLng trackpoint : polyline) {
            // The cast truncates toward zero, so 37.123456 becomes 3712345, and decoded points can
            // differ from the input beyond the fifth decimal.
            int lat = (int) (trackpoint.latitude * 1e5);
            int lng = (int) (trackpoint.longitude * 1e5);

            encodedPoints.append(encodeSignedNumber(lat - prev_lat));
            encodedPoints.append(encodeSignedNumber(lng - prev_lng));

            prev_lat = lat;
            prev_lng = lng;
        }

        return encodedPoints.toString();

    }

    public static List<LatLng> decode(String encoded) {

        List<LatLng> poly = new ArrayList<LatLng>();

        int index = 0;
        int len = encoded.length();
        int lat = 0;
        int lng = 0;
        LatLng p;

        while (index < len) {

            int b;
            int shift = 0;
            int result = 0;
            int dlat;
            int dlng;

            do {
                // Reads chunks until one lacks the 0x20 continuation bit; a string cut off
                // mid-number makes charAt throw StringIndexOutOfBoundsException.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);

            // Reverses the sign folding of encodeSignedNumber.
            dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);

            dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            p = new LatLng(round(lat / 1e5, 5), round(lng / 1e5, 5));
            poly.add(p);
        }

        return poly;

    }

    /**
     * new BigDecimal(double) takes the exact binary value, and HALF_UP rounding to precision
     * places then removes the division noise.
     */
    public static double round(double unrounded, int precision) {
        BigDecimal bd = new BigDecimal(unrounded);
        BigDecimal rounded = bd.setScale(precision, BigDecimal.ROUND_HALF_UP);
        return rounded.doubleValue();
    }



}
