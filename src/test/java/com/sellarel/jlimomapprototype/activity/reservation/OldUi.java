package com.sellarel.jlimomapprototype.activity.reservation;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.activity.launcher.LauncherActivity;
import com.sellarel.jlimomapprototype.fragment.AppFragmentFactory;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Config.NEW_UI = false for each test of a class (restored after), and the start up to ReservationActivity. */
public class OldUi extends ExternalResource {
    private boolean saved;

    @Override
    protected void before() {
        saved = Config.NEW_UI;
        Config.NEW_UI = false;
    }

    @Override
    protected void after() {
        Config.NEW_UI = saved;
    }

    /**
     * AppRun.startToMainScreen's steps; the map fragment the factory keeps in a static field is made anew once
     * the launcher has the server's settings, as it would be in a fresh process.
     */
    public static ReservationActivity startToMainScreen() {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(AppRun.HERE_LAT);
        here.setLongitude(AppRun.HERE_LNG);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        AppRun.waitUntil("the launcher to start the main screen", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        AppFragmentFactory.getReservationMapFragment(app, true, null);
        return AppRun.follow(launcher);
    }
}
