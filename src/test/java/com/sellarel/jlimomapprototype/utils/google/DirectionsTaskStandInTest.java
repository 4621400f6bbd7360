/*
 * Checks two route requests that report through callbacks: DirectionsTask given three points, and
 * CarDirectionsTask of the OSRM type given one car. Since both finish asynchronously, each test
 * collects its results into final lists or one-element arrays and waits for a done flag before
 * asserting.
 */
package com.sellarel.jlimomapprototype.utils.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.LatLng;
import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.ws.obj.Ws_LatLng;
import com.sellarel.ws.obj.car.Ws_CarInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DirectionsTaskStandInTest extends GoogleStandInTestBase {

    /** Pick-up, one stop, drop-off: one step polyline per leg, the points run from PU to DO. */
    @Test
    @SuppressWarnings("unchecked")
    public void routeThroughAStop() {
        final List<LatLng> points = new ArrayList<>();
        final List<String> polylines = new ArrayList<>();
        // A one-element array, so the callback can set a flag that the test thread then reads.
        final boolean[] done = new boolean[1];
        new DirectionsTask(app, (res, polylineList) -> {
            points.addAll(res);
            polylines.addAll(polylineList);
            done[0] = true;
        }).execute(Arrays.asList(new LatLng(EMPIRE_STATE[0], EMPIRE_STATE[1]),
                new LatLng(GRAND_CENTRAL[0], GRAND_CENTRAL[1]), new LatLng(WALL_STREET[0], WALL_STREET[1])));
        AppRun.waitUntil("the directions", () -> done[0]);

        // Three points make two legs, so two polylines are expected.
        assertEquals(2, polylines.size());
        // The route must start at the first point, within 1e-5 degrees.
        assertEquals(EMPIRE_STATE[0], points.get(0).latitude, 1e-5);
        assertEquals(WALL_STREET[1], points.get(points.size() - 1).longitude, 1e-5);
    }

    /** OSRM (car movement): the car's coordinates run from its previous to its current position. */
    @Test
    @SuppressWarnings("unchecked")
    public void osrmRouteOfACar() {
        // Both the previous and the current position are set; the route is computed between them.
        Ws_CarInfo car = new Ws_CarInfo("1", "1", "SEDAN");
        car.setPrevLat(EMPIRE_STATE[0]);
        car.setPrevLng(EMPIRE_STATE[1]);
        car.setLat(GRAND_CENTRAL[0]);
        car.setLng(GRAND_CENTRAL[1]);
        final String[] error = new String[1];
        final boolean[] done = new boolean[1];
        CarDirectionsTask.getCarDirectionsTask(app, new CarDirectionsTask.Callback() {
            @Override
            public void onSuccess(List<Ws_CarInfo> carInfo) {
                done[0] = true;
            }

            @Override
            public void onError(String msg) {
                error[0] = msg;
            }
        }, CarDirectionsTask.CarDirectionsTaskType.OSRM).execute(Collections.singletonList(car));
        // Only onSuccess sets done; onError only records the message.
        AppRun.waitUntil("the OSRM route", () -> done[0]);

        assertNull(error[0]);
        // The route is read from the car object itself, not from the list passed to the callback.
        List<Ws_LatLng> coords = car.getCoordList();
        // The first coordinate must be the previous position and the last the current one, within
        // 1e-6.
        assertEquals(EMPIRE_STATE[0], coords.get(0).getLat(), 1e-6);
        assertEquals(GRAND_CENTRAL[1], coords.get(coords.size() - 1).getLon(), 1e-6);
    }
}
