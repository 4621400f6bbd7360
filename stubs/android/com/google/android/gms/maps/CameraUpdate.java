/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps.CameraUpdate): a camera move
 * made by CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /**
     * Returns the camera after this update, from the current camera and the map view's size in
     * pixels.
     */
    abstract CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight);
}
