/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps.model.VisibleRegion): the part
 * of the world the map view shows, as a latitude/longitude box (the camera has no tilt or bearing
 * in the stand-in, so the region is that box).
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
