/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps.GoogleMapOptions): only the
 * type the MapView constructor takes; the stand-in map has no options.
 */
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    public GoogleMapOptions() {
    }
}
