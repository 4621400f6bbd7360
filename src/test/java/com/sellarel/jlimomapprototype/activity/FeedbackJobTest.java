package com.sellarel.jlimomapprototype.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.booking.BookingState;

import java.util.List;

/** Feedback sent from the drawer's Feedback screen, and the earlier feedback listed. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobTest {
    /**
     * One server for the class, so feedback stored by one test stays visible to the other.
     */
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    @Test
    public void complaintIsSentAndListedUnderTheEarlierFeedback() {
        // Each test uses a different name and phone, so each creates its own customer on the
        // shared server.
        Ws_Profile me = DrawerJobs.signedInCustomer(servers.booking, "Ann", "Feed", "ann.feed@example.com", "2125550171");
        JsonObject earlier = new JsonObject();
        earlier.addProperty("custId", me.getCustId());
        earlier.addProperty("type", "Suggestion");
        earlier.addProperty("feedback", "Please add a child seat option");
        // Stored on the server before the app starts, so the screen can only have this entry from
        // the server.
        AppRun.rpc(servers.booking, "SaveMobileFeedback", earlier);

        ReservationActivity2 main = AppRun.startToMainScreen();
        final FeedbackActivity feedback = DrawerJobs.openFromDrawer(main, "Feedback");
        AppRun.waitUntil("the earlier feedback", () -> AppRun.texts(feedback.getWindow().getDecorView()).contains("Please add a child seat option"));

        Spinner type = (Spinner) feedback.findViewById(R.id.feedback_type_spinner);
        // Spinner position 3 is the type the server records as Complaint, as the later asserts
        // check.
        type.setSelection(3);
        ((EditText) feedback.findViewById(R.id.feedback_feedback_et)).setText("The driver was late");
        ((LinearLayout) feedback.findViewById(R.id.feedback_action_btn_wrap)).getChildAt(0).performClick();

        // The send shows a thank-you dialog, whose text is read from the dialog's own window.
        AppRun.waitUntil("the thank-you message", () -> ShadowDialog.getLatestDialog() != null
                && AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Thank you for your Feedback"));
        List<BookingState.Feedback> stored = servers.booking.feedback();
        // Two stored entries: the seeded suggestion at index 0 and the new complaint at index 1.
        assertEquals(2, stored.size());
        assertEquals("Complaint", stored.get(1).type);
        assertEquals("The driver was late", stored.get(1).feedback);
        assertEquals(me.getCustId(), stored.get(1).custId);
        // After the dialog is dismissed, the list shows the new entry next to the earlier one, and
        // the text box is left empty.
        ShadowDialog.getLatestDialog().dismiss();
        AppRun.waitUntil("the new feedback in the list", () -> AppRun.texts(feedback.getWindow().getDecorView()).contains("The driver was late"));
        assertTrue(AppRun.texts(feedback.getWindow().getDecorView()).contains("Please add a child seat option"));
        assertEquals("", ((EditText) feedback.findViewById(R.id.feedback_feedback_et)).getText().toString());
    }

    @Test
    public void emptyFeedbackIsRefusedAndWithoutAProfileTheProfileFormComesFirst() {
        // Signed in so that the first send reaches the blank-text check rather than the profile
        // form.
        Ws_Profile me = DrawerJobs.signedInCustomer(servers.booking, "Eve", "Empty", "eve.empty@example.com", "2125550175");
        ReservationActivity2 main = AppRun.startToMainScreen();
        FeedbackActivity feedback = DrawerJobs.openFromDrawer(main, "Feedback");
        // Counted after the screen opens, so only sends made from here on are compared.
        int before = servers.booking.feedback().size();

        ((EditText) feedback.findViewById(R.id.feedback_feedback_et)).setText("   ");
        ((LinearLayout) feedback.findViewById(R.id.feedback_action_btn_wrap)).getChildAt(0).performClick();
        // Three spaces count as empty, so the text is judged after trimming.
        AppRun.waitUntil("the refusal", () -> ShadowDialog.getLatestDialog() != null
                && AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Feedback cannot be empty"));
        ShadowDialog.getLatestDialog().dismiss();

        // signed out: the profile form instead of sending
        AppState.logoutFromProfile(feedback, me);
        ((EditText) feedback.findViewById(R.id.feedback_feedback_et)).setText("Where is my receipt?");
        ((LinearLayout) feedback.findViewById(R.id.feedback_action_btn_wrap)).getChildAt(0).performClick();
        // Once signed out, sending opens the profile form, recognized by its charges-agreement
        // text.
        AppRun.waitUntil("the profile form", () -> ShadowDialog.getLatestDialog() != null
                && AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Read charges agreement"));
        // The condition holds at once; the call only gives any pending send a turn to run before
        // the count is compared.
        AppRun.waitUntil("nothing sent", () -> true);
        assertEquals(before, servers.booking.feedback().size());
    }
}
