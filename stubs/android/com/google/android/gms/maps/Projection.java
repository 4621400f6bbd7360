/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps.Projection): answers the
 * visible region from the camera and the map view's size. Web-mercator: at zoom z the world is
 * 256 * 2^z pixels square; the camera target is the view's center. Map padding, tilt and bearing
 * are not modelled.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    static final double TILE_SIZE = 256d;
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final CameraPosition camera;
    private final int viewWidth;
    private final int viewHeight;

    Projection(CameraPosition camera, int viewWidth, int viewHeight) {
        this.camera = camera;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public VisibleRegion getVisibleRegion() {
        double worldSize = TILE_SIZE * Math.pow(2d, camera.zoom);
        double centerX = lngToX(camera.target.longitude) * worldSize;
        double centerY = latToY(camera.target.latitude) * worldSize;
        double west;
        double east;
        if (viewWidth >= worldSize) {
            // The whole width of the world is in view (LatLng would wrap 180 to -180).
            west = -180d;
            east = 180d - 1e-9;
        } else {
            west = xToLng((centerX - viewWidth / 2d) / worldSize);
            east = xToLng((centerX + viewWidth / 2d) / worldSize);
        }
        double north = yToLat(Math.max(0d, centerY - viewHeight / 2d) / worldSize);
        double south = yToLat(Math.min(worldSize, centerY + viewHeight / 2d) / worldSize);
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** Longitude to a world fraction, 0 at -180 and 1 at 180. */
    static double lngToX(double lng) {
        return (lng + 180d) / 360d;
    }

    /** Latitude to a world fraction, 0 at the top (north) edge and 1 at the bottom. */
    static double latToY(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5d - Math.log((1d + sin) / (1d - sin)) / (4d * Math.PI);
    }

    /** World fraction to longitude; LatLng wraps values past the edges. */
    static double xToLng(double x) {
        return x * 360d - 180d;
    }

    static double yToLat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1d - 2d * y))));
    }
}
