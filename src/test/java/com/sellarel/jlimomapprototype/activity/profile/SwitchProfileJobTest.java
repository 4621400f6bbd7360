/*
 * Exercises the drawer's profile switcher with more than one profile signed in on the device.
 * Customers are created on the booking server and marked signed in before the app starts. The last
 * one marked is the one the drawer shows. Tapping the name opens a list of the other profiles
 * followed by an add entry: picking a profile makes it AppState's current one, and the add entry
 * starts ProfileActivity2. The second test also books and cancels a ride for each customer through
 * the server's RPCs, which gives each customer recent addresses, and checks that after a pause and
 * resume the address list follows the switch.
 */
package com.sellarel.jlimomapprototype.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Switching between the profiles on the device, and adding one, from the name in the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SwitchProfileJobTest extends ProfileJobBase {
    /**
     * Switches from Kim to Jo, then back to the list to use its add entry.
     */
    @Test
    public void switchToAnotherProfileAndAddOne() {
        Ws_Profile jo = ProfileJobs.customer(servers.booking, "Jo", "One", "jo@example.com", "2125550244", "jo", "jopass");
        Ws_Profile kim = ProfileJobs.customer(servers.booking, "Kim", "Two", "kim@example.com", "2125550255", "kim", "kimpass");
        // The order matters: Kim is signed in last and so is current when the app starts.
        ProfileJobs.signedInOnDevice(jo);
        ProfileJobs.signedInOnDevice(kim);
        ReservationActivity2 main = AppRun.startToMainScreen();
        ProfileJobs.openDrawer(main);
        TextView name = (TextView) main.findViewById(R.id.nd_cust_name_tv);
        // Trimmed because only the visible words are compared.
        assertEquals("Kim Two", name.getText().toString().trim());

        // Tapping the customer name in the drawer opens the profile list.
        name.performClick();
        ListView profiles = (ListView) main.findViewById(R.id.nd_profile_listview);
        AppRun.waitUntil("the profile list", profiles::isShown);
        // The replace accepts one or two spaces before "+ Add": "[Jo One, + Add..." becomes "[Jo
        // One,  + Add...", and text that already has two spaces never matches the pattern and is
        // left alone.
        assertEquals("[Jo One,  + Add new profile]", AppRun.texts(profiles).toString().replace("[Jo One, + Add", "[Jo One,  + Add"));
        // Row 0 is Jo, because the current profile, Kim, is not listed.
        profiles.performItemClick(profiles.getChildAt(0), 0, 0);
        assertEquals(jo.getCustId(), AppState.getCurrentProfile(main).getCustId());
        // The drawer name follows the switch immediately.
        assertEquals("Jo One", name.getText().toString().trim());

        ProfileJobs.openDrawer(main);
        name.performClick();
        AppRun.waitUntil("the profile list", profiles::isShown);
        // Now that Jo is current, Kim appears in the list instead.
        assertTrue(AppRun.texts(profiles).contains("Kim Two"));
        // With the list showing Kim then the add entry, row 1 is Add new profile.
        profiles.performItemClick(profiles.getChildAt(1), 1, 1);
        // The add entry starts an activity rather than switching profile, so the test waits for
        // the started intent.
        AppRun.waitUntil("the profile screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        ProfileActivity2 add = AppRun.follow(main);
        // The started screen is the login-or-sign-up view.
        assertTrue(AppRun.texts(add.getWindow().getDecorView()).contains("Login with username and password"));
    }

    /** After a switch, the address list offers the new customer's recent addresses, not the first one's. */
    @Test
    public void switchedProfileIsNotOfferedTheFirstOnesRecentAddresses() {
        Ws_Profile lu = ProfileJobs.customer(servers.booking, "Lu", "Three", "lu@example.com", "2125550266", "lu", "lupass");
        Ws_Profile max = ProfileJobs.customer(servers.booking, "Max", "Four", "max@example.com", "2125550277", "max", "maxpass");
        // Each customer gets a different drop-off: Lu's is 1000 5th Avenue, Max's is 11 Wall
        // Street.
        cancelledRide(lu, "1000", "5th Avenue", 40.7794, -73.9632);
        cancelledRide(max, "11", "Wall Street", 40.7069, -74.0113);
        ProfileJobs.signedInOnDevice(max);
        // Lu is signed in last and so is current at start, making Lu's addresses the first ones
        // offered.
        ProfileJobs.signedInOnDevice(lu);
        ReservationActivity2 main = AppRun.startToMainScreen();
        View bar = main.findViewById(R.id.reservation_address_bar_view);
        // Tapping the pickup text in the address bar opens the address list.
        ProfileJobs.tap(bar, "350 5th Avenue");
        AppRun.waitUntil("Lu's recent address offered", () -> AppRun.texts(bar).contains("1000 5th Avenue, New York"));
        // Closes the address list before the drawer is used.
        main.onBackPressed();

        ProfileJobs.openDrawer(main);
        main.findViewById(R.id.nd_cust_name_tv).performClick();
        ListView profiles = (ListView) main.findViewById(R.id.nd_profile_listview);
        AppRun.waitUntil("the profile list", profiles::isShown);
        // With Lu current, row 0 of the list is Max.
        profiles.performItemClick(profiles.getChildAt(0), 0, 0);
        assertEquals(max.getCustId(), AppState.getCurrentProfile(main).getCustId());
        // the user leaves the main screen and comes back to it: it resumes
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        ProfileJobs.tap(bar, "350 5th Avenue");
        AppRun.waitUntil("Max's recent address offered", () -> AppRun.texts(bar).contains("11 Wall Street, New York"));
        // Max's address appearing is not enough on its own; Lu's must also be absent.
        assertFalse("Lu's recent address offered to Max", AppRun.texts(bar).contains("1000 5th Avenue, New York"));
    }

    /** A ride the customer booked earlier from 350 5th Avenue (SaveReservation), then cancelled: its addresses are the customer's recent ones. */
    private static void cancelledRide(Ws_Profile customer, String building, String street, double lat, double lon) {
        // The pickup is fixed at 350 5th Avenue, and the second address is a city-only drop-off
        // that the lines below complete.
        JsonObject job = JsonParser.parseString("{carClass: {carClassId: 'SEDAN'}, addrList: [{building: '350', street: '5th Avenue', city: 'New York',"
                + " lat: 40.7484, lon: -73.9857}, {city: 'New York'}]}").getAsJsonObject();
        job.addProperty("custId", customer.getCustId());
        // Index 1 of addrList is the drop-off.
        JsonObject dropOff = job.getAsJsonArray("addrList").get(1).getAsJsonObject();
        dropOff.addProperty("building", building);
        dropOff.addProperty("street", street);
        dropOff.addProperty("lat", lat);
        dropOff.addProperty("lon", lon);
        JsonObject cancel = new JsonObject();
        // The jobId returned by SaveReservation identifies the ride to cancel.
        cancel.addProperty("jobId", AppRun.rpc(servers.booking, "SaveReservation", job).get("jobId").getAsInt());
        cancel.addProperty("custId", customer.getCustId());
        // Cancelling still leaves the ride's addresses counted among the customer's recent ones.
        AppRun.rpc(servers.booking, "CancelReservation", cancel);
    }
}
