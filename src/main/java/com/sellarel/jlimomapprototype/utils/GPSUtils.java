package com.sellarel.jlimomapprototype.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.sellarel.ws.obj.Ws_LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Distances on the earth, encoded polylines and the spherical (web) Mercator projection.
 */
public class GPSUtils {

    /**
     * Mean earth radius [m], for distances.
     */
    public static final double EARTH_RADIUS_M = 6371008.8;

    /**
     * Equatorial radius [m] of the web Mercator projection.
     */
    public static final double MERCATOR_RADIUS_M = 6378137.0;

    /**
     * Smallest diagonal [m] of the bounds from createBoundsWithMinDiagonal, so that points close
     * together aren't zoomed in on too far.
     */
    public static final double MIN_BOUNDS_DIAGONAL_M = 500;

    private static final double METERS_PER_DEGREE_LAT = Math.PI * EARTH_RADIUS_M / 180.0;

    private GPSUtils() {
    }

    /**
     * Great-circle distance (haversine) between two points, in metres.
     */
    public static double distFrom(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return EARTH_RADIUS_M * c;
    }

    /**
     * Decodes an encoded polyline (Google's format) whose coordinates were multiplied by
     * 1e5 (Google) or 1e6 (OSRM) before encoding.
     */
    public static List<Ws_LatLng> decodePoly(String encoded, MathUtils.PolylinePresisionMultiplier multiplier) {
        List<Ws_LatLng> poly = new ArrayList<Ws_LatLng>();
        int index = 0;
        int len = encoded.length();
        long lat = 0;
        long lng = 0;
        double mult = multiplier.getMult();

        while (index < len) {
            int b;
            int shift = 0;
            long result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (long) (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20 && index < len);
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            if (index >= len) {
                break;
            }
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (long) (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20 && index < len);
            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            poly.add(new Ws_LatLng(lat / mult, lng / mult));
        }
        return poly;
    }

    /**
     * Latitude [deg] to the projected north coordinate [m] of the web Mercator projection.
     */
    public static double lat2X(double lat) {
        return MERCATOR_RADIUS_M * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    /**
     * Longitude [deg] to the projected east coordinate [m] of the web Mercator projection.
     */
    public static double lng2Y(double lng) {
        return MERCATOR_RADIUS_M * Math.toRadians(lng);
    }

    /**
     * Inverse of {@link #lat2X(double)}.
     */
    public static double X2Lat(double x) {
        return Math.toDegrees(2 * Math.atan(Math.exp(x / MERCATOR_RADIUS_M)) - Math.PI / 2);
    }

    /**
     * Inverse of {@link #lng2Y(double)}.
     */
    public static double Y2Lng(double y) {
        return Math.toDegrees(y / MERCATOR_RADIUS_M);
    }

    /**
     * Builds the bounds and, when their diagonal is shorter than {@link #MIN_BOUNDS_DIAGONAL_M},
     * widens them around their centre to that diagonal.
     *
     * @return the bounds, or null when the builder holds no point
     */
    public static LatLngBounds createBoundsWithMinDiagonal(LatLngBounds.Builder builder) {
        LatLngBounds bounds;
        try {
            bounds = builder.build();
        } catch (IllegalStateException e) {
            return null;
        }
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        if (distFrom(sw.latitude, sw.longitude, ne.latitude, ne.longitude) >= MIN_BOUNDS_DIAGONAL_M) {
            return bounds;
        }

        double centerLat = (sw.latitude + ne.latitude) / 2;
        double centerLng = (sw.longitude + ne.longitude) / 2;
        // Half the diagonal split evenly between north-south and east-west.
        double halfSideM = MIN_BOUNDS_DIAGONAL_M / 2 / Math.sqrt(2);
        double dLat = halfSideM / METERS_PER_DEGREE_LAT;
        double dLng = halfSideM / (METERS_PER_DEGREE_LAT * Math.max(Math.cos(Math.toRadians(centerLat)), 0.01));

        builder.include(new LatLng(centerLat - dLat, centerLng - dLng));
        builder.include(new LatLng(centerLat + dLat, centerLng + dLng));
        return builder.build();
    }
}
