package com.sellarel.ws.obj;

/**
 * A point: latitude and longitude in degrees.
 */
public class Ws_LatLng {

    private double lat;
    private double lon;

    public Ws_LatLng(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
