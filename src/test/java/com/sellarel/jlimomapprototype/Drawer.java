package com.sellarel.jlimomapprototype;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;

/** The main screen's navigation drawer. */
public final class Drawer {
    private Drawer() {
    }

    /** Opens the drawer and taps the item with this text (the drawer slides without animation here). */
    public static void tap(ReservationActivity2 main, String text) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ListView list = (ListView) main.findViewById(R.id.menu_drawer_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppRun.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                drawer.closeDrawer(GravityCompat.START, false);
                return;
            }
        }
        throw new AssertionError("no drawer item " + text + " in " + AppRun.texts(list));
    }
}
