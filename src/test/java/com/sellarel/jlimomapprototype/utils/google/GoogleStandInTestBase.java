package com.sellarel.jlimomapprototype.utils.google;

import android.content.Context;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.ws.obj.Ws_InitParam;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the Google web services stand-in where res/raw/config's GOOGLE_API_URL and OSRM_URL point.
 */
public abstract class GoogleStandInTestBase {

    /** Places of stubs/server/data/places.json. */
    static final double[] EMPIRE_STATE = {40.74844, -73.985664};   // 350 5th Avenue
    static final double[] GRAND_CENTRAL = {40.752726, -73.977229};  // 89 East 42nd Street
    static final double[] WALL_STREET = {40.706877, -74.011265};    // 11 Wall Street
    static final double[] JFK = {40.641311, -73.778139};

    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    Context app;

    @Before
    public void storeInitParameters() {
        app = RuntimeEnvironment.getApplication();
        // The browser key comes from the booking server's GetInitParam; the stand-in ignores it.
        AppState.setInitParameters(app, GsonUtils.fromJson("{\"googleApiKeyBrowser\":\"stand-in-key\"}", Ws_InitParam.class));
    }
}
