/*
 * A mutable keyframe of a car path: position, time offset in milliseconds from the start of the
 * path, and bearing in degrees. AnimationItem first stores projected x/y in latitude and
 * longitude, then overwrites them with real coordinates. ObjectAnimator writes to curPosition
 * through these setters by property name.
 */
package com.sellarel.jlimomapprototype.utils.anim.carmarker;

public class MarkerPosition {
    
    private float latitude;
    
    private float longitude;
    
    private long timeStamp;
    
    private float bearing;

    public MarkerPosition() {
        
    }
    
    public MarkerPosition(float latitude, float longitude, long timeStamp, float bearing) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timeStamp = timeStamp;
        this.bearing = bearing;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public float getBearing() {
        return bearing;
    }
    
    public void setLatitude(float lat) {
        latitude = lat;
    }

    public void setLongitude(float lon) {
        longitude = lon;
    }
    
    public void setTimeStamp(long time) {
        timeStamp = time;
    }
    
    public void setBearing(float bearing) {
        this.bearing = bearing;
    }
}
