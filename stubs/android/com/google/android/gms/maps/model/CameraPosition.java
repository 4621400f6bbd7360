/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps.model.CameraPosition): the
 * camera's target and zoom level as an immutable value. Tilt and bearing are not modelled.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    /**
     * A null target is stored as given, so build() without target() yields one, unlike Play
     * services, whose constructor throws on a null target.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CameraPosition)) {
            return false;
        }
        CameraPosition other = (CameraPosition) o;
        return Float.floatToIntBits(zoom) == Float.floatToIntBits(other.zoom)
                && (target == null ? other.target == null : target.equals(other.target));
    }

    @Override
    public int hashCode() {
        return 31 * (target == null ? 0 : target.hashCode()) + Float.floatToIntBits(zoom);
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }

    public static final class Builder {

        private LatLng target;
        private float zoom;

        public Builder() {
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
