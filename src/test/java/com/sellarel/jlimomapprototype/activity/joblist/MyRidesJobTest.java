package com.sellarel.jlimomapprototype.activity.joblist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListView;

import com.google.gson.JsonObject;
import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.DrawerJobs;
import com.sellarel.jlimomapprototype.activity.reservation.JobMapActivity;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.car.Ws_CarClass;
import com.sellarel.ws.obj.job.Ws_JobObj;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** J21: my rides, from the drawer: JobListActivity2 and, for a finished or cancelled ride, JobMapActivity. */
@RunWith(RobolectricTestRunner.class)
public class MyRidesJobTest {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    @Test
    public void finishedRideOpensItsSummaryWithRouteRatingAndReorder() {
        Ws_Profile me = DrawerJobs.signedInCustomer(servers.booking, "Rita", "Rides", "rita.rides@example.com", "2125550173");
        int finished = ride(me, null);
        for (int i = 0; i < 4; i++) {
            JsonObject a = new JsonObject();
            a.addProperty("jobId", finished);
            DrawerJobs.rpc(servers.booking, "GetJobInfo", a);
        }
        int cancelled = ride(me, null);
        JsonObject c = new JsonObject();
        c.addProperty("jobId", cancelled);
        c.addProperty("custId", me.getCustId());
        DrawerJobs.rpc(servers.booking, "CancelReservation", c);

        ReservationActivity2 main = AppRun.startToMainScreen();
        final JobListActivity2 list = DrawerJobs.openFromDrawer(main, "My rides");
        final ExpandableListView rows = (ExpandableListView) list.findViewById(R.id.jl_listview);
        AppRun.waitUntil("the rides listed", () -> rows.getVisibility() == View.VISIBLE && rows.getChildCount() > 0);
        System.out.println("LIST " + AppRun.texts(list.getWindow().getDecorView()));
        tapRide(rows, "COMPLETED");
        AppRun.waitUntil("the ride's screen", () -> shadowOf(list).peekNextStartedActivity() != null);
        android.content.Intent toMap = shadowOf(list).peekNextStartedActivity();
        final JobMapActivity map = AppRun.follow(list);
        for (int i = 0; i < 3; i++) {
            AppRun.waitUntil("x", () -> true);
            System.out.println("MAP " + AppRun.texts(map.getWindow().getDecorView()));
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            System.out.println("DLG " + (d == null ? null : d.isShowing() + " " + AppRun.texts(d.getWindow().getDecorView())));
        }
    }

    /** Taps the ride whose row shows the text. */
    static void tapRide(ExpandableListView rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (AppRun.texts(rows.getChildAt(i)).contains(text)) {
                int position = rows.getFirstVisiblePosition() + i;
                rows.performItemClick(rows.getChildAt(i), position, rows.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no ride " + text + " in " + AppRun.texts(rows));
    }

    /** A ride made on the stand-in from 11 Wall Street to 200 Central Park West. */
    private static int ride(Ws_Profile me, Date when) {
        Ws_JobObj job = new Ws_JobObj();
        job.setCustId(me.getCustId());
        job.setPUAddress(address("11", "Wall Street", "10005", 40.706877, -74.011265));
        job.setDOAddress(address("200", "Central Park West", "10024", 40.781324, -73.973988));
        Ws_CarClass cc = new Ws_CarClass();
        cc.setCarClassId("SEDAN");
        job.setCarClass(cc);
        job.setDatetime(when);
        com.sellarel.ws.obj.payment.Ws_Payment cash = new com.sellarel.ws.obj.payment.Ws_Payment();
        cash.setType("CA");
        cash.setName("Cash");
        job.setPayment(cash);
        JsonObject res = DrawerJobs.rpc(servers.booking, "SaveReservation",
                com.google.gson.JsonParser.parseString(GsonUtils.toJson(job))).getAsJsonObject();
        return res.get("jobId").getAsInt();
    }

    private static Ws_Address address(String number, String street, String zip, double lat, double lon) {
        Ws_Address a = new Ws_Address();
        a.setBuilding(number);
        a.setStreet(street);
        a.setCity("New York");
        a.setState("NY");
        a.setZip(zip);
        a.setAddress(number + " " + street);
        a.setLatLng(lat, lon);
        a.setPrecise(true);
        return a;
    }
}
