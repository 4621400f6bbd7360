/*
 * Exposes two custom permission names as string constants, each prefixed with the package name.
 */
package com.talnodex.mobile.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.talnodex.mobile.android.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.talnodex.mobile.android.permission.MAPS_RECEIVE";
    }
}
