package com.sellarel.jlimomapprototype.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.profile.ProfileActivityUtils;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.adapter.MenuOption;
import com.sellarel.jlimomapprototype.fragment.NavigationDrawerFragment;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.robolectric.RuntimeEnvironment;

import stubs.booking.BookingServerStandIn;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/** Test support for the jobs reached from the main screen's navigation drawer. */
public final class DrawerJobs {

    private DrawerJobs() {
    }

    /** Opens the drawer, taps the item with that label and builds the activity it starts. */
    public static <T extends Activity> T openFromDrawer(final FragmentActivity main, String label) {
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // what the screen still has pending (the main screen closes the drawer 300 ms after opening the profile)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.openDrawer();
        // The drawer slides by its drag helper on each drawn frame; no frame is drawn here, so the
        // test takes the drawing's part (computeScroll) while the clock moves.
        AppRun.waitUntil("the drawer to open", () -> {
            layout.computeScroll();
            return drawer.isDrawerOpen();
        });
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
        AppRun.waitUntil(label + " to start its screen", () -> {
            layout.computeScroll();
            return shadowOf(main).peekNextStartedActivity() != null;
        });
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

    /** The drawer's item labels. */
    public static java.util.List<String> drawerItems(ReservationActivity2 main) {
        ListAdapter adapter = ((ListView) main.findViewById(R.id.menu_drawer_listview)).getAdapter();
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(((MenuOption) adapter.getItem(i)).getOptionText());
        }
        return out;
    }

    /**
     * A customer made on the stand-in (SaveProfile) and stored on the device the way the app does
     * after a sign-in (ProfileActivityUtils.setProfile, which also loads the payments). Call it
     * before the app starts.
     */
    public static Ws_Profile signedInCustomer(BookingServerStandIn server, String first, String last, String email, String phone) {
        final Ws_Profile saved = AppRun.customer(server, first, last, phone, email);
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
