package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.service.ReservationMonitorService;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.booking.BookingState;

/** Following a ride requested on the main screen (J13-J18). */
@RunWith(RobolectricTestRunner.class)
public class RideJobTest {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    private ReservationMonitorService monitor;

    @Before
    public void monitorService() throws Exception {
        monitor = RideRun.monitorService();
    }

    @After
    public void stopMonitor() throws Exception {
        RideRun.stop(monitor);
    }

    /** J13: the ride's status as the server moves it on, the driver panel, the car and its route on the map. */
    @Test
    public void trackRide() throws Exception {
        RideRun.signedInCustomer(servers);
        final ReservationActivity2 main = AppRun.startToMainScreen();
        AppRun.waitUntil("the pickup address", () -> RideRun.screen(main).contains("350 5th Avenue"));
        RideRun.assertMainButton(main, "REQUEST A CAR");
        main.findViewById(R.id.main_action_button).performClick();
        AppRun.waitUntil("the ride looking for a driver", () -> RideRun.screen(main).contains("LOOKING FOR A DRIVER"));
        BookingState.Ride ride = servers.booking.rides().get(0);
        assertTrue(RideRun.screen(main).contains("#" + ride.job.getJobId()));

        // the app's next poll finds a car assigned
        AppRun.waitUntil("the car on the way", () -> RideRun.screen(main).contains("ON THE WAY"));
        assertEquals("CAR_ASSIGNED", ride.status());
        View panel = main.findViewById(R.id.driver_view_moving_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        List<String> driver = AppRun.texts(panel);
        assertTrue(driver.toString(), driver.contains(ride.car.get("driverName").getAsString()));
        assertTrue(driver.toString(), driver.contains(ride.car.get("makeYear").getAsString() + " " + ride.car.get("make").getAsString()
                + " " + ride.car.get("color").getAsString()));
        assertTrue(driver.toString(), driver.contains(ride.car.get("plate").getAsString()));
        ImageView picture = panel.findViewById(R.id.dpl_driver_iv);
        AppRun.waitUntil("the driver's picture", () -> picture.getVisibility() == View.VISIBLE);
        assertNotNull(picture.getDrawable());

        AppRun.waitUntil("the car on the map", () -> RideRun.markers(main).size() > 1);
        LatLng car = RideRun.markers(main).get(1).getPosition();
        List<Polyline> lines = RideRun.lines(main);
        assertEquals(1, lines.size());
        List<LatLng> route = RideRun.points(lines.get(0));
        assertEquals(ride.job.getPUAddress().getLat(), route.get(0).latitude, 1e-4);
        assertEquals(car.latitude, route.get(route.size() - 1).latitude, 1e-3);
        assertEquals(car.longitude, route.get(route.size() - 1).longitude, 1e-3);

        // and the next one finds it on location
        AppRun.waitUntil("the car on location", () -> RideRun.screen(main).contains("ON LOCATION"));
        assertEquals("ON_LOCATION", ride.status());
    }
}
