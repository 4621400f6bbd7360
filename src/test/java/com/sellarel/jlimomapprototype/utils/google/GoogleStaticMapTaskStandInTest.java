package com.sellarel.jlimomapprototype.utils.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleStaticMapTaskStandInTest extends GoogleStandInTestBase {

    /** The ride summary's map: a 600x600 image for a PU and a DO. */
    @Test
    public void mapOfARide() {
        Reservation r = new Reservation(app, "{\"addrList\":["
                + "{\"address\":\"350 5th Avenue, New York, NY 10118, USA\",\"lat\":40.74844,\"lon\":-73.985664},"
                + "{\"address\":\"11 Wall Street, New York, NY 10005, USA\",\"lat\":40.706877,\"lon\":-74.011265}],"
                + "\"jobInfo\":{}}");
        // One-element arrays let the anonymous callback hand its results to the test thread, since
        // captured locals must be effectively final.
        final Bitmap[] map = new Bitmap[1];
        final String[] error = new String[1];
        new GoogleStaticMapTask(app, 600, 600, 1, new GoogleStaticMapTask.Callback() {
            @Override
            public void onSuccess(Bitmap bmp) {
                map[0] = bmp;
            }

            @Override
            public void onError(String msg) {
                error[0] = msg;
            }
        }).execute(r);
        AppRun.waitUntil("the static map", () -> map[0] != null || error[0] != null);

        // The error is checked first, so a failure shows its message instead of a
        // NullPointerException on map[0].
        assertNull(error[0]);
        assertEquals(600, map[0].getWidth());
        assertEquals(600, map[0].getHeight());
    }
}
