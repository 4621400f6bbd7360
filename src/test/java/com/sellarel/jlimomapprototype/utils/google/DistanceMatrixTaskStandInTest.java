/*
 * Checks that DistanceMatrixTask, given a pick-up point and two cars, reports through its callback
 * the ETA in minutes of the nearer car. The result or the error lands in a one-element array, and
 * the test waits for either before asserting.
 */
package com.sellarel.jlimomapprototype.utils.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.LatLng;
import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.ws.obj.car.Ws_CarInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DistanceMatrixTaskStandInTest extends GoogleStandInTestBase {

    /** ETA of the closest car: 5100 m at 40 km/h = 459 s, whole minutes 7 (the JFK car is farther). */
    @Test
    public void etaOfTheClosestCar() {
        Ws_CarInfo wallStreet = new Ws_CarInfo("1", "1", "SEDAN");
        wallStreet.setLat(WALL_STREET[0]);
        wallStreet.setLng(WALL_STREET[1]);
        // This car is placed at JFK, far from the pick-up, so it must lose to the Wall Street car.
        Ws_CarInfo airport = new Ws_CarInfo("1", "2", "SEDAN");
        airport.setLat(JFK[0]);
        airport.setLng(JFK[1]);
        final Integer[] eta = new Integer[1];
        final String[] error = new String[1];
        new DistanceMatrixTask(app, new DistanceMatrixTask.Callback() {
            @Override
            public void onSuccess(int minutes) {
                eta[0] = minutes;
            }

            @Override
            public void onError(String msg) {
                error[0] = msg;
            }
        }).execute(new DistanceMatrixObj(new LatLng(EMPIRE_STATE[0], EMPIRE_STATE[1]), null, Arrays.asList(wallStreet, airport)));
        // Waits on either field, so an error also ends the wait and then fails assertNull.
        AppRun.waitUntil("the distance matrix", () -> eta[0] != null || error[0] != null);

        assertNull(error[0]);
        // 459 / 60 = 7.65, and the expected 7 means the minutes are truncated; rounding would give
        // 8.
        assertEquals(7, eta[0].intValue());
    }
}
