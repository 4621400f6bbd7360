/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps.CameraUpdateFactory): camera
 * moves to a position, to fit a box, or by a zoom step. Fitting uses web-mercator math with
 * 256-pixel tiles (see Projection).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                return new CameraPosition(cameraPosition.target, Projection.clampZoom(cameraPosition.zoom));
            }
        };
    }

    /**
     * Centers the box and picks the largest zoom at which it fits inside the view less the padding
     * (pixels) on every side. While the view has no size yet, only the center changes.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                double west = Projection.lngToX(bounds.southwest.longitude);
                double east = Projection.lngToX(bounds.northeast.longitude);
                if (east < west) {
                    // The box crosses the 180th meridian.
                    east += 1d;
                }
                double north = Projection.latToY(bounds.northeast.latitude);
                double south = Projection.latToY(bounds.southwest.latitude);
                double centerX = (west + east) / 2d;
                LatLng center = new LatLng(Projection.yToLat((north + south) / 2d), Projection.xToLng(centerX));

                int width = viewWidth - 2 * padding;
                int height = viewHeight - 2 * padding;
                if (width <= 0 || height <= 0) {
                    return new CameraPosition(center, current.zoom);
                }
                double zoomX = log2(width / (Projection.TILE_SIZE * (east - west)));
                double zoomY = log2(height / (Projection.TILE_SIZE * (south - north)));
                return new CameraPosition(center, Projection.clampZoom((float) Math.min(zoomX, zoomY)));
            }
        };
    }

    public static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                return new CameraPosition(current.target, Projection.clampZoom(current.zoom + amount));
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2d);
    }
}
