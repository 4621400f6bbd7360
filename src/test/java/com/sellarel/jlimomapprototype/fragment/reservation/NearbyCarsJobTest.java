/*
 * Checks the nearby cars drawn around the pickup on the main screen, on a screen of fixed size.
 * The test waits until the map holds at least one marker and the pin reports a positive ETA. It
 * then requires every marker to lie inside the map's visible bounds and within a small box around
 * some car listed in the file that BookingState.SEED_FILE names. map gets the GoogleMap from the
 * window's first MapView, and markers reads its private markers list by reflection.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.android.gms.maps.model.Marker;
import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.view.mainscreen.IMapTargetView;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.booking.BookingState;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Nearby cars and the pickup ETA on the map. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class NearbyCarsJobTest {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    /** On the main screen the cars around the pickup appear on the map and the pin shows the nearest car's ETA. */
    @Test
    public void carsAroundThePickupAndTheirEta() {
        servers.booking.initParam().addProperty("maxCarsOnMap", 10);
        ReservationActivity2 main = MainScreen.start();
        GoogleMap map = map(main);
        IMapTargetView pin = (IMapTargetView) main.findViewById(R.id.map_target_view);
        // One wait covers both conditions, so neither check below runs before both have arrived.
        AppRun.waitUntil("a car on the map and the ETA on the pin", () -> !markers(map).isEmpty() && pin.getEta() > 0);
        assertTrue(pin.getViewState().isShowEta());
        // The visible region follows from the screen size fixed in @Config, so the in-view check
        // is made for that size.
        LatLngBounds inView = map.getProjection().getVisibleRegion().latLngBounds;
        List<Marker> cars = markers(map);
        for (Marker car : cars) {
            assertTrue(car.getPosition() + " in view", inView.contains(car.getPosition()));
            // A marker outside the view, or away from every seed car, fails with its position in
            // the message.
            assertTrue(car.getPosition() + " is a car the stand-in drives", nearSeedCar(car.getPosition()));
        }
        // the stand-in's car D102 circles within 0.7 km of the pickup, always in view on this screen
        assertTrue(cars.size() >= 1);
    }

    /** Near the circle (0.002 by 0.0026 degrees) a free car of the stand-in's seed drives around. */
    private static boolean nearSeedCar(LatLng p) {
        try {
            // The seed is read again on each call, as UTF-8 JSON whose cars array holds objects
            // with lat and lng.
            JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(BookingState.SEED_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : seed.getAsJsonArray("cars")) {
                JsonObject c = e.getAsJsonObject();
                // The tolerances, 0.0025 in latitude and 0.0031 in longitude, are a little wider
                // than the circle described above. For example, a car 0.002 degrees north of its
                // seed point differs by 0.002, which is below 0.0025, so it passes.
                if (Math.abs(p.latitude - c.get("lat").getAsDouble()) < 0.0025 && Math.abs(p.longitude - c.get("lng").getAsDouble()) < 0.0031) {
                    return true;
                }
            }
            return false;
        } catch (java.io.IOException e) {
            // An unreadable seed file becomes a test failure rather than a checked exception.
            throw new AssertionError(e);
        }
    }

    static GoogleMap map(ReservationActivity2 main) {
        // A one-element array lets the lambda store the map, since a lambda may only capture
        // effectively final locals.
        final GoogleMap[] map = new GoogleMap[1];
        MapView view = MainScreen.all(main.getWindow().getDecorView(), MapView.class).get(0);
        // The callback may run later, so the wait below keeps going until it has filled the slot.
        view.getMapAsync(m -> map[0] = m);
        AppRun.waitUntil("the map", () -> map[0] != null);
        return map[0];
    }

    /** The markers the map stand-in keeps. */
    @SuppressWarnings("unchecked")
    static List<Marker> markers(GoogleMap map) {
        try {
            // Reads the field named markers declared on GoogleMap, which has no public accessor
            // here.
            Field f = GoogleMap.class.getDeclaredField("markers");
            f.setAccessible(true);
            // Copying the list keeps the caller's loop apart from any later changes the map makes
            // to its own list.
            return new ArrayList<>((List<Marker>) f.get(map));
        } catch (ReflectiveOperationException e) {
            // A missing field or refused access turns into a test failure.
            throw new AssertionError(e);
        }
    }
}
