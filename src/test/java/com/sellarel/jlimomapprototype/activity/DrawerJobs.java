package com.sellarel.jlimomapprototype.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.profile.ProfileActivityUtils;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.adapter.MenuOption;
import com.sellarel.jlimomapprototype.fragment.NavigationDrawerFragment;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.ws.obj.profile.Ws_Profile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

import stubs.booking.BookingServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/** Test support for the jobs reached from the main screen's navigation drawer. */
public final class DrawerJobs {

    private DrawerJobs() {
    }

    /** Opens the drawer, taps the item with that label and builds the activity it starts. */
    public static <T extends Activity> T openFromDrawer(final FragmentActivity main, String label) {
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        drawer.openDrawer();
        AppRun.waitUntil("the drawer to open", () -> drawn(main) && drawer.isDrawerOpen());
        ListView list = (ListView) main.findViewById(R.id.menu_drawer_listview);
        ListAdapter adapter = list.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (label.equals(((MenuOption) adapter.getItem(i)).getOptionText())) {
                position = i;
            }
        }
        assertTrue("drawer item " + label, position >= 0);
        list.performItemClick(list.getChildAt(position), position, adapter.getItemId(position));
        AppRun.waitUntil(label + " to start its screen", () -> drawn(main) && shadowOf(main).peekNextStartedActivity() != null);
        return AppRun.follow(main);
    }

    /**
     * Draws the screen once, as the device does on each frame: the drawer slides on only in
     * DrawerLayout.computeScroll, which a draw calls, and Robolectric draws nothing by itself.
     */
    public static boolean drawn(Activity activity) {
        android.view.View root = activity.getWindow().getDecorView();
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(b));
        b.recycle();
        return true;
    }

    /**
     * What a new app process starts with: no fragments cached by AppFragmentFactory and no
     * TranslationManager (it keeps the context it was made with), no current reservation. Robolectric runs every test in
     * one process, so these statics would carry the last test's activities and application over.
     */
    public static void freshProcess() {
        for (String[] f : new String[][]{
                {"com.sellarel.jlimomapprototype.fragment.AppFragmentFactory", null},
                {"com.sellarel.jlimomapprototype.translator.TranslatorFactory", "managerInstance"}}) {
            try {
                Class<?> type = Class.forName(f[0]);
                for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
                            && !java.lang.reflect.Modifier.isFinal(field.getModifiers()) && (f[1] == null || f[1].equals(field.getName()))) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        com.sellarel.jlimomapprototype.appdata.AppState.resetCurrentReservation();
    }

    /** The drawer's item labels. */
    public static java.util.List<String> drawerItems(ReservationActivity2 main) {
        ListAdapter adapter = ((ListView) main.findViewById(R.id.menu_drawer_listview)).getAdapter();
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(((MenuOption) adapter.getItem(i)).getOptionText());
        }
        return out;
    }

    /** One JSON-RPC call to the booking stand-in, {"params": params} as the app sends it; returns the result. */
    public static JsonElement rpc(BookingServerStandIn server, String method, JsonElement params) {
        try {
            JsonObject args = new JsonObject();
            args.add("params", params);
            JsonObject req = new JsonObject();
            req.addProperty("jsonrpc", "2.0");
            req.addProperty("method", method);
            req.add("params", args);
            req.addProperty("id", 1);
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/jlimowsjson").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(req.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
            }
            JsonObject res = JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
            assertTrue(method + ": " + res, res.has("result"));
            return res.get("result");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A customer made on the stand-in (SaveProfile) and stored on the device the way the app does
     * after a sign-in (ProfileActivityUtils.setProfile, which also loads the payments). Call it
     * before the app starts.
     */
    public static Ws_Profile signedInCustomer(BookingServerStandIn server, String first, String last, String email, String phone) {
        Ws_Profile p = new Ws_Profile();
        p.setNameFirst(first);
        p.setNameLast(last);
        p.setEmail(email);
        p.setPhoneNumber(phone);
        JsonObject args = new JsonObject();
        args.addProperty("profile", GsonUtils.toJson(p));
        final Ws_Profile saved = GsonUtils.fromJson(rpc(server, "SaveProfile", args).toString(), Ws_Profile.class);
        assertTrue("customer saved", saved.getCustId() > 0);
        Context app = RuntimeEnvironment.getApplication();
        final AtomicBoolean done = new AtomicBoolean();
        ProfileActivityUtils.setProfile(app, saved, new ProfileActivityUtils.SetProfileCallback() {
            @Override
            public void loadingPayments() {
            }

            @Override
            public void onSuccess() {
                done.set(true);
            }

            @Override
            public void onError(String msg) {
                done.set(true);
            }
        });
        AppRun.waitUntil("the payments of the signed-in customer", done::get);
        return saved;
    }
}
