package com.sellarel.jlimomapprototype.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J29: switching between the profiles on the device, and adding one, from the name in the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SwitchProfileJobTest extends ProfileJobBase {
    @Test
    public void switchToAnotherProfileAndAddOne() {
        Ws_Profile jo = ProfileJobs.customer(servers.booking, "Jo", "One", "jo@example.com", "2125550244", "jo", "jopass");
        Ws_Profile kim = ProfileJobs.customer(servers.booking, "Kim", "Two", "kim@example.com", "2125550255", "kim", "kimpass");
        ProfileJobs.signedInOnDevice(jo);
        ProfileJobs.signedInOnDevice(kim);
        ReservationActivity2 main = AppRun.startToMainScreen();
        ProfileJobs.openDrawer(main);
        TextView name = (TextView) main.findViewById(R.id.nd_cust_name_tv);
        assertEquals("Kim Two", name.getText().toString().trim());

        name.performClick();
        ListView profiles = (ListView) main.findViewById(R.id.nd_profile_listview);
        AppRun.waitUntil("the profile list", profiles::isShown);
        assertEquals("[Jo One,  + Add new profile]", AppRun.texts(profiles).toString().replace("[Jo One, + Add", "[Jo One,  + Add"));
        profiles.performItemClick(profiles.getChildAt(0), 0, 0);
        assertEquals(jo.getCustId(), AppState.getCurrentProfile(main).getCustId());
        assertEquals("Jo One", name.getText().toString().trim());

        ProfileJobs.openDrawer(main);
        name.performClick();
        AppRun.waitUntil("the profile list", profiles::isShown);
        assertTrue(AppRun.texts(profiles).contains("Kim Two"));
        profiles.performItemClick(profiles.getChildAt(1), 1, 1);
        AppRun.waitUntil("the profile screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        ProfileActivity2 add = AppRun.follow(main);
        assertTrue(AppRun.texts(add.getWindow().getDecorView()).contains("Login with username and password"));
    }
}
