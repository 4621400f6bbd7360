/*
 * Requests a ride from the main screen and follows it as each monitor poll moves it on at the
 * booking server. The test checks the screen text against the ride's status in servers.booking,
 * then the driver panel against ride.car, then the map's markers and route line. Polls happen only
 * when the test calls RideRun.poll, so each status change comes after a known round.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.booking.BookingState;

/** Following a ride requested on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TrackRideJobTest extends RideJobBase {

    /** The status as the server moves the ride on, the driver panel, the car and its route on the map. */
    @Test
    public void trackRide() throws Exception {
        // The customer is only signed in, with no ride booked, so the main screen offers to
        // request one.
        RideRun.signedInCustomer(servers);
        final ReservationActivity2 main = AppRun.startToMainScreen();
        RideRun.waitUntil(main, "the pickup address", () -> RideRun.screen(main).contains("350 5th Avenue"));
        RideRun.assertMainButton(main, "REQUEST A CAR");
        main.findViewById(R.id.main_action_button).performClick();
        RideRun.waitUntil(main, "the ride looking for a driver", () -> RideRun.screen(main).contains("LOOKING FOR A DRIVER"));
        // No ride was booked before, so the requested one is the first and only ride in
        // servers.booking.
        BookingState.Ride ride = servers.booking.rides().get(0);
        assertTrue(RideRun.screen(main).contains("#" + ride.job.getJobId()));
        assertEquals("LOOKING_FOR_A_DRIVER", ride.status());

        // the monitor's next poll finds a car assigned
        RideRun.poll(monitor);
        RideRun.waitUntil(main, "the car on the way", () -> RideRun.screen(main).contains("ON THE WAY"));
        assertEquals("CAR_ASSIGNED", ride.status());
        View panel = main.findViewById(R.id.driver_view_moving_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        List<String> driver = AppRun.texts(panel);
        assertTrue(driver.toString(), driver.contains(ride.car.get("driverName").getAsString()));
        // The car line is built as year, make and colour joined by spaces.
        assertTrue(driver.toString(), driver.contains(ride.car.get("makeYear").getAsString() + " " + ride.car.get("make").getAsString()
                + " " + ride.car.get("color").getAsString()));
        assertTrue(driver.toString(), driver.contains(ride.car.get("plate").getAsString()));
        ImageView picture = panel.findViewById(R.id.dpl_driver_iv);
        // The picture loads after the panel shows, so the test waits for it to become visible.
        RideRun.waitUntil(main, "the driver's picture", () -> picture.getVisibility() == View.VISIBLE);
        assertNotNull(picture.getDrawable());

        // A second marker means the car is on the map; the test takes marker 1 as the car below.
        RideRun.waitUntil(main, "the car on the map", () -> RideRun.markers(main).size() > 1);
        List<Polyline> lines = RideRun.lines(main);
        assertEquals(1, lines.size());
        List<LatLng> route = RideRun.points(lines.get(0));
        // The single route line must start at the pickup, within 1e-4 degrees of latitude.
        assertEquals(ride.job.getPUAddress().getLat(), route.get(0).latitude, 1e-4);
        // the car's marker moves (animated) to where the route ends
        LatLng end = route.get(route.size() - 1);
        // The marker is animated, so the test waits and accepts positions within 1e-3 degrees of
        // the route's last point.
        RideRun.waitUntil(main, "the car at the route's end", () -> {
            LatLng car = RideRun.markers(main).get(1).getPosition();
            return Math.abs(car.latitude - end.latitude) < 1e-3 && Math.abs(car.longitude - end.longitude) < 1e-3;
        });

        // and the next one finds it on location
        RideRun.poll(monitor);
        // The second round moves CAR_ASSIGNED to ON_LOCATION.
        RideRun.waitUntil(main, "the car on location", () -> RideRun.screen(main).contains("ON LOCATION"));
        assertEquals("ON_LOCATION", ride.status());
    }
}
