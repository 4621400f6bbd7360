package com.sellarel.jlimomapprototype;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sellarel.jlimomapprototype.activity.launcher.LauncherActivity;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.fragment.AppFragmentFactory;
import com.sellarel.jlimomapprototype.translator.TranslatorFactory;
import com.sellarel.jlimomapprototype.utils.database.AppDb;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.SmsReceiver;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.booking.BookingServerStandIn;
import stubs.google.GoogleWebStandIn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Drives the app the way Android would: the launcher first, then each activity it starts. */
public final class AppRun {

    static {
        // -Dapp.log=true shows the app's log on the console
        if (Boolean.getBoolean("app.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
    }

    /**
     * One JSON-RPC call to the booking stand-in, {"params": params} as the app's client sends it;
     * returns the result, which must not be an error.
     */
    public static JsonObject rpc(BookingServerStandIn server, String method, JsonElement params) {
        JsonObject args = new JsonObject();
        args.add("params", params);
        JsonObject req = new JsonObject();
        req.addProperty("jsonrpc", "2.0");
        req.addProperty("method", method);
        req.add("params", args);
        req.addProperty("id", 1);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/jlimowsjson").openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            try (OutputStream out = c.getOutputStream()) {
                out.write(req.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                JsonObject res = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                JsonElement result = res.get("result");
                assertTrue(method + " answered " + res, result != null && result.isJsonObject()
                        && (!result.getAsJsonObject().has("error") || result.getAsJsonObject().get("error").isJsonNull()));
                return result.getAsJsonObject();
            }
        } catch (IOException e) {
            throw new AssertionError(method, e);
        }
    }

    /** A new customer saved on the booking stand-in (SaveProfile, as the app's sign-up does); the profile it stored. */
    public static Ws_Profile customer(BookingServerStandIn server, String first, String last, String phone, String email) {
        JsonObject args = new JsonObject();
        args.addProperty("deviceId", "test-device");
        args.add("profile", JsonParser.parseString(GsonUtils.toJson(new Ws_Profile(0, null, email, phone, first, last))));
        return GsonUtils.fromJson(rpc(server, "SaveProfile", args).toString(), Ws_Profile.class);
    }

    /** Where the device is: by 350 5th Avenue, a place the Google stand-in knows. */
    public static final double HERE_LAT = 40.7484;
    public static final double HERE_LNG = -73.9857;

    private AppRun() {
    }

    /** The booking server and Google stand-ins on the ports res/raw/config names, for one test class. */
    public static class Servers extends ExternalResource {
        public BookingServerStandIn booking;
        public GoogleWebStandIn google;

        @Override
        protected void before() throws Throwable {
            booking = BookingServerStandIn.start(port("SERVER_URL"));
            google = GoogleWebStandIn.start(port("GOOGLE_API_URL"));
        }

        /** The port of the URL res/raw/config gives under that key (on this machine). */
        public static int port(String key) throws IOException {
            String config = new String(Files.readAllBytes(Paths.get("src/main/res/raw/config")), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"http://127\\.0\\.0\\.1:(\\d+)").matcher(config);
            assertTrue(key + " in res/raw/config points at this machine", m.find());
            return Integer.parseInt(m.group(1));
        }

        @Override
        protected void after() {
            booking.stop();
            try {
                google.stop();
            } catch (java.io.IOException ignored) {
            }
        }
    }

    /**
     * Runs the main looper (where the app's callbacks land) until the condition holds; the looper's
     * clock moves on with real time, so the app's delayed posts run too.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Starts the activity that {@code from} asked Android to start, with the intent it gave. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started no activity", next);
        try {
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Forgets what the app keeps in memory in static fields from an earlier test, as a new process
     * would; what it stored (database, preferences) stays: the fragments AppFragmentFactory keeps,
     * the SMS receiver with the callbacks of earlier screens, the current profile, reservation and
     * server settings, the ride monitors, the main screen's instance, the open database, the
     * translation manager and the recent addresses cached.
     */
    public static void newProcess() {
        try {
            for (Field f : AppFragmentFactory.class.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
                    forget(f);
                }
            }
            forget(SmsReceiver.class.getDeclaredField("smsReciver"));
            forget(AppState.class.getDeclaredField("profile"));
            forget(AppState.class.getDeclaredField("currentReservation"));
            forget(AppState.class.getDeclaredField("initParam"));
            Field monitors = AppState.class.getDeclaredField("reservationMonitorMap");
            monitors.setAccessible(true);
            ((java.util.Map<?, ?>) monitors.get(null)).clear();
            forget(ReservationActivity2.class.getDeclaredField("instance"));
            ReservationActivity2.isStarted = false;
            forget(AppDb.class.getDeclaredField("database"));
            forget(AppDb.class.getDeclaredField("instance"));
            Field clients = AppDb.class.getDeclaredField("clientCount");
            clients.setAccessible(true);
            clients.setInt(null, 0);
            forget(TranslatorFactory.class.getDeclaredField("managerInstance"));
            forget(com.sellarel.jlimomapprototype.utils.AddressUtils.class.getDeclaredField("cacheList"));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void forget(Field f) throws IllegalAccessException {
        f.setAccessible(true);
        f.set(null, null);
    }

    /** {@link #newProcess()} before each test: as a @Rule beside the Servers @ClassRule. */
    public static class NewProcess extends ExternalResource {
        @Override
        protected void before() {
            newProcess();
        }
    }

    /** The launcher with the location providers on, run until it has started the main screen. */
    public static <T extends Activity> T startToMainScreen() {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(HERE_LAT);
        here.setLongitude(HERE_LNG);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitUntil("the launcher to start the main screen", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        return follow(launcher);
    }

    /** The texts of the shown text views under a view, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
