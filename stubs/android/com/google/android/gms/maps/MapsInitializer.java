/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps.MapsInitializer): the
 * stand-in map needs no set-up, so initialize does nothing.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
