/*
 * Drives the main reservation screen under Robolectric: a ride is booked, the navigation drawer is
 * opened and its "New ride" row is tapped. The test then checks that the screen holds a fresh,
 * unsaved ride while the server still keeps the first ride looking for a driver. The class rule
 * shares one set of servers across the class, and the rule field gives each test a new process.
 * slideUntil moves the drawer on inside every wait, because nothing draws frames in this test.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.booking.BookingState;

import java.util.function.BooleanSupplier;

/** Start a new ride from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class NewRideJobTest {
    /**
     * Static, so it wraps the whole class: the servers and their booking state are shared by every
     * test here.
     */
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    /** While a ride looks for a driver, the user picks "New ride" in the drawer and gets a fresh ride to book; the first one stays booked. */
    @Test
    public void newRideFromTheDrawer() {
        MainScreen.activated(servers, "Fay", "Gu", "2125550128", "fay@example.com");
        ReservationActivity2 main = MainScreen.start();
        BookingState.Ride first = MainScreen.request(servers, main);
        // Kept so the test can check later that this line is gone; a job id of 7 would give "#7 -
        // LOOKING FOR A DRIVER".
        String status = "#" + first.job.getJobId() + " - LOOKING FOR A DRIVER";
        AppRun.waitUntil("the first ride on screen", () -> MainScreen.shows(main, status));

        DrawerLayout drawerLayout = MainScreen.all(main.getWindow().getDecorView(), DrawerLayout.class).get(0);
        drawerLayout.openDrawer(GravityCompat.START);
        // openDrawer only starts the slide, so the wait has to step the drawer until it reports
        // open.
        slideUntil(drawerLayout, "the drawer open", () -> drawerLayout.isDrawerOpen(GravityCompat.START));
        ListView drawer = null;
        // The drawer list is the one whose texts contain "New ride"; if no list matches, drawer
        // stays null and the lines below fail the test.
        for (ListView l : MainScreen.all(main.getWindow().getDecorView(), ListView.class)) {
            if (AppRun.texts(l).contains("New ride")) {
                drawer = l;
            }
        }
        int row = MainScreen.position(drawer, "New ride");
        // Passes the row's child view, its position and its adapter id, which is what a real tap
        // on that row would report.
        drawer.performItemClick(drawer.getChildAt(row), row, drawer.getAdapter().getItemId(row));
        // Both conditions must hold together: the main button must be back to REQUEST A CAR and
        // the first ride's status line must be gone. The drawer keeps sliding shut while the test
        // waits.
        slideUntil(drawerLayout, "a new ride to book", () -> "REQUEST A CAR".equals(MainScreen.mainButton(main).getText().toString())
                && !MainScreen.shows(main, status));
        assertFalse(MainScreen.shows(main, "CANCEL RIDE"));
        // A job id of 0 on the fragment's reservation means the new ride has not been saved on the
        // server.
        assertEquals(0, MainScreen.fragment(main).getReservation().getJobId());
        // The first ride on the server keeps its status; opening a new ride did not cancel it.
        assertEquals("LOOKING_FOR_A_DRIVER", servers.booking.rides().get(0).status());
    }

    /** Waits while the drawer slides: the frames' computeScroll moves it on, as drawing does on a device. */
    private static void slideUntil(DrawerLayout drawer, String what, BooleanSupplier condition) {
        // computeScroll runs before every check, so each poll moves the drawer one step further.
        AppRun.waitUntil(what, () -> {
            drawer.computeScroll();
            return condition.getAsBoolean();
        });
    }
}
