package com.sellarel.jlimomapprototype.utils.google;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.ws.obj.Ws_InitParam;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubs.google.GoogleWebStandIn;

/**
 * Starts the Google web services stand-in on 127.0.0.1:18081 around each test. The app's Config
 * (read from res/raw/config by the Application) must point GOOGLE_API_URL and OSRM_URL at it.
 */
public abstract class GoogleStandInTestBase {

    /** Places of stubs/server/data/places.json. */
    static final double[] EMPIRE_STATE = {40.74844, -73.985664};   // 350 5th Avenue
    static final double[] GRAND_CENTRAL = {40.752726, -73.977229};  // 89 East 42nd Street
    static final double[] WALL_STREET = {40.706877, -74.011265};    // 11 Wall Street
    static final double[] JFK = {40.641311, -73.778139};

    private GoogleWebStandIn standIn;
    Context app;

    @Before
    public void startStandIn() throws Exception {
        standIn = GoogleWebStandIn.start(GoogleWebStandIn.DEFAULT_PORT);
        app = RuntimeEnvironment.getApplication();
        assertEquals("http://127.0.0.1:18081", Config.getGoogleApiUrl());
        assertEquals("http://127.0.0.1:18081/osrm", Config.getOsrmUrl());
        // The browser key comes from the booking server's GetInitParam; the stand-in ignores it.
        AppState.setInitParameters(app, GsonUtils.fromJson("{\"googleApiKeyBrowser\":\"stand-in-key\"}", Ws_InitParam.class));
    }

    @After
    public void stopStandIn() throws Exception {
        standIn.stop();
    }
}
