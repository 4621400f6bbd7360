/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps.OnMapReadyCallback): receives
 * the map from MapView.getMapAsync.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
