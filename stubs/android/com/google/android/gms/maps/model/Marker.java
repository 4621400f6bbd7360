/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps.model.Marker): a marker kept
 * by the stand-in's in-memory map. It holds what the code sets; nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> markersOnMap;
    private LatLng position;
    private BitmapDescriptor icon;
    private float rotation;
    private float alpha = 1f;
    private boolean visible = true;
    final float anchorU;
    final float anchorV;
    final float zIndex;

    /**
     * Made by the stand-in GoogleMap.addMarker, which passes the collection the marker lives in;
     * remove() takes it out of that collection.
     */
    public Marker(MarkerOptions options, Collection<Marker> markersOnMap) {
        this.markersOnMap = markersOnMap;
        this.position = options.position;
        this.icon = options.icon;
        this.rotation = options.rotation;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.zIndex = options.zIndex;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        markersOnMap.remove(this);
    }
}
