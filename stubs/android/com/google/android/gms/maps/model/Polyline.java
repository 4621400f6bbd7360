/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps.model.Polyline): a line kept
 * by the stand-in's in-memory map. Nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {

    private final Collection<Polyline> polylinesOnMap;
    final List<LatLng> points;
    final int color;
    final float width;
    private boolean visible = true;

    /**
     * Made by the stand-in GoogleMap.addPolyline, which passes the collection the line lives in;
     * remove() takes it out of that collection.
     */
    public Polyline(PolylineOptions options, Collection<Polyline> polylinesOnMap) {
        this.polylinesOnMap = polylinesOnMap;
        this.points = new ArrayList<LatLng>(options.points);
        this.color = options.color;
        this.width = options.width;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        polylinesOnMap.remove(this);
    }
}
