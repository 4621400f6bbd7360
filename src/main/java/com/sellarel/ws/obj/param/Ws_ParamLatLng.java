/*
 * A latitude and a longitude that setters can change, plus a radius that can be set only through
 * the three-argument constructor.
 */
package com.sellarel.ws.obj.param;

/**
 * A point, and for car searches the radius around it. Request of AirportByCoord.
 */
public class Ws_ParamLatLng {

    private double latitude;
    private double longitude;
    private double radius;

    /**
     * Leaves radius at the double default of 0.0, so a plain point reports a radius of 0.
     */
    public Ws_ParamLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Ws_ParamLatLng(double latitude, double longitude, double radius) {
        // Delegates to the two-argument constructor so the coordinates are assigned in one place,
        // then adds the radius.
        this(latitude, longitude);
        this.radius = radius;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * No setter exists, so the radius stays whatever the constructor set.
     */
    public double getRadius() {
        return radius;
    }
}
