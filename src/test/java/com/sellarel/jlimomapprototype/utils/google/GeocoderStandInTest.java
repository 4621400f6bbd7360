/*
 * Checks three address lookups. GeocoderTask turns coordinates into the nearest place through
 * callbacks. Geocoder turns free text into a place, and a place id into a place. Each test asserts
 * on the fields of the resulting Ws_Address: formatted address, building, street, city, zip,
 * airport code and coordinates.
 */
package com.sellarel.jlimomapprototype.utils.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.ws.obj.Ws_Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeocoderStandInTest extends GoogleStandInTestBase {

    /** What moving the map does: GeocoderTask BY_GPS, the result on the main looper. */
    @Test
    public void coordinatesGiveTheNearestPlace() {
        final Ws_Address[] got = new Ws_Address[1];
        final String[] error = new String[1];
        // Runs asynchronously; the callback fills one of the two arrays, and the wait below ends
        // on either.
        new GeocoderTask(app, 40.7485, -73.9860, new GeocoderTask.Callback() {
            @Override
            public void onSuccess(Ws_Address addr) {
                got[0] = addr;
            }

            @Override
            public void onError(String msg) {
                error[0] = msg;
            }
        }).execute();
        AppRun.waitUntil("the reverse geocoding", () -> got[0] != null || error[0] != null);

        assertNull(error[0]);
        // Besides the formatted address, the result is split into building, street, city and zip.
        assertEquals("350 5th Avenue, New York, NY 10118, USA", got[0].getAddress());
        assertEquals("350", got[0].getBuilding());
        assertEquals("5th Avenue", got[0].getStreet());
        assertEquals("New York", got[0].getCity());
        assertEquals("10118", got[0].getZip());
        assertEquals(EMPIRE_STATE[0], got[0].getLat(), 1e-6);
    }

    @Test
    public void textFindsAnAirportWithItsCode() throws Exception {
        // The text is padded and lower-case, and is still expected to find the airport.
        Ws_Address a = new Geocoder(app).reverse("  jfk ");

        // The airport code has its own field, apart from the address text.
        assertEquals("JFK", a.getAirport());
        assertEquals("John F. Kennedy International Airport (JFK), Queens, NY 11430, USA", a.getAddress());
        assertEquals(JFK[1], a.getLon(), 1e-6);
    }

    @Test
    public void placeIdGivesThatPlace() throws Exception {
        // A place id of the same form AddressAutocomplete returns.
        Ws_Address a = new Geocoder(app).byPlaceId("nyc-p03");

        assertEquals("11", a.getBuilding());
        assertEquals("Wall Street", a.getStreet());
        assertEquals(WALL_STREET[0], a.getLat(), 1e-6);
    }
}
