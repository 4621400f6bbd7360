/*
 * Builds a marker icon file name from a car class code: "SD" maps to car_marker.png, and any other
 * code X maps to car_marker_X.png.
 */
package com.sellarel.jlimomapprototype.utils.anim.carmarker;

public class AnimationItemUtils {
    
    private AnimationItemUtils() {
    }
    
    public static String getCarClassIconName(String carClassId) {
        return "car_marker" + (("SD".equals(carClassId)) ? "" : "_" + carClassId) + ".png";
    }
    
}
