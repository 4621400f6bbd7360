/*
 * Runs the older reservation UI under OldUiJobBase's rules, which set Config.NEW_UI false and pace
 * frames at 16 ms. Each test starts the app to ReservationActivity. The tests check which map
 * fragment loads for the server's init parameters, and follow AddressSearchActivity, handing its
 * result back by hand. They send a driver message from JobMapActivity for a ride booked by
 * OldUi.signedInWithFutureRide. They also reach private fields by reflection to check the
 * translation manager's callbacks and the car-list store.
 */
package com.sellarel.jlimomapprototype.activity.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.activity.AddressSearchActivity;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.carlist.impl.CarKey;
import com.sellarel.jlimomapprototype.appdata.carlist.impl.CarListStoreFactory;
import com.sellarel.jlimomapprototype.fragment.reservation.ReservationSummaryFragment2;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.fragment.reservation.ReservationMapFragment6;
import com.sellarel.jlimomapprototype.fragment.reservation.ReservationMapFragmentDial7;
import com.sellarel.jlimomapprototype.translator.TranslatorFactory;
import com.sellarel.jlimomapprototype.translator.impl.TranslationManagerImpl;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.ws.obj.Ws_LatLng;
import com.sellarel.ws.obj.car.Ws_CarInfo;
import com.sellarel.ws.obj.car.Ws_CarList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.booking.BookingState;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

/** The older UI (Config.NEW_UI = false): ReservationActivity and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class OldUiJobTest extends OldUiJobBase {
    /**
     * With the default init parameters the map fragment is ReservationMapFragment6.
     */
    @Test
    public void mainScreenIsReservationActivityWithMapFragment6() {
        final ReservationActivity main = AppRun.startToMainScreen();
        AppRun.waitUntil("the map fragment", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.reservation_fragment) instanceof ReservationMapFragment6);
        // The pickup defaults to the device's location, shown as 350 5th Avenue.
        AppRun.waitUntil("the pickup address", () -> AppRun.texts(main.getWindow().getDecorView()).toString().contains("350 5th Avenue"));
        System.out.println("On screen: " + AppRun.texts(main.getWindow().getDecorView()));
    }

    @Test
    public void dial7ServerGetsMapFragmentDial7() {
        // servers is a class rule shared by every test of the class, so this flag must be undone.
        servers.booking.initParam().addProperty("dial7", true);
        // The finally block turns dial7 off even when a wait below fails.
        try {
            final ReservationActivity main = AppRun.startToMainScreen();
            AppRun.waitUntil("the Dial7 map fragment", () -> main.getSupportFragmentManager()
                    .findFragmentById(R.id.reservation_fragment) instanceof ReservationMapFragmentDial7);
            AppRun.waitUntil("the pickup address", () -> AppRun.texts(main.getWindow().getDecorView()).toString().contains("350 5th Avenue"));
            System.out.println("On screen: " + AppRun.texts(main.getWindow().getDecorView()));
        } finally {
            // Resets the flag so later tests get ReservationMapFragment6 again.
            servers.booking.initParam().addProperty("dial7", false);
        }
    }

    @Test
    public void fullScreenAddressSearchSetsThePickupAndOpensTheSummary() {
        final ReservationActivity main = AppRun.startToMainScreen();
        // The pickup text must be loaded before it is tapped.
        AppRun.waitUntil("the pickup address", () -> AppRun.texts(main.getWindow().getDecorView()).contains("350 5th Avenue"));
        main.findViewById(R.id.ptv_text).performClick();
        // The outgoing intent is captured before follow, so the search result can be matched back
        // to it below.
        Intent asked = shadowOf(main).peekNextStartedActivity();
        final AddressSearchActivity search = AppRun.follow(main);
        ((EditText) search.findViewById(R.id.sa_search_et)).setText("Wall Street");
        final ListView suggestions = (ListView) search.findViewById(R.id.sa_suggestions_lv);
        // Suggestions arrive after typing, so the test waits for the wanted one.
        AppRun.waitUntil("a suggestion", () -> AppRun.texts(suggestions).toString().contains("11 Wall Street"));
        // Searches child rows for the matching suggestion; the wait above means one is present.
        int row = 0;
        while (!AppRun.texts(suggestions.getChildAt(row)).toString().contains("11 Wall Street")) {
            row++;
        }
        suggestions.performItemClick(suggestions.getChildAt(row), row, suggestions.getItemIdAtPosition(row));
        // The search finishes once a suggestion is picked, leaving its result code and intent set.
        AppRun.waitUntil("the search to return its address", search::isFinishing);
        // Robolectric does not deliver the result on its own, so the search's code and intent are
        // handed to the main screen here.
        shadowOf(main).receiveResult(asked, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // Both the summary fragment and the new address must be present before checking the
        // reservation.
        AppRun.waitUntil("the summary with the new pickup", () -> main.getSupportFragmentManager()
                .findFragmentByTag(ReservationSummaryFragment2.TAG) != null
                && AppRun.texts(main.getWindow().getDecorView()).toString().contains("11 Wall Street"));
        // The chosen suggestion became the reservation's pickup, not merely displayed text.
        assertEquals("11 Wall Street", AppState.getCurrentReservation(main).getPUAddress().getBuildingStreetAddress());

        // back closes the summary and shows the map again
        main.onBackPressed();
        // The summary fragment disappears from the fragment manager once back is pressed.
        AppRun.waitUntil("the map again", () -> main.getSupportFragmentManager()
                .findFragmentByTag(ReservationSummaryFragment2.TAG) == null);
    }

    /** A ride wanted now opens in JobMapActivity at the start; its "Message driver" sends the typed text to the ride's car (SendMsgToDriver). */
    @Test
    public void messageDriverOfTheActiveRide() {
        // new Date() makes the booked ride due now; jobId is kept to match the sent message.
        int jobId = OldUi.signedInWithFutureRide(servers.booking, "ann.text@example.com", new Date());
        // A ride due now takes the app straight to JobMapActivity, which follow picks up from the
        // started intent.
        final JobMapActivity ride = AppRun.follow(AppRun.startToMainScreen());
        final android.view.Menu toolbar = ((Toolbar) ride.findViewById(R.id.general_toolbar)).getMenu();
        // The menu item may be added or shown only after load, so both its presence and visibility
        // are awaited.
        AppRun.waitUntil("Message driver in the toolbar", () -> toolbar.findItem(R.id.action_message_driver) != null
                && toolbar.findItem(R.id.action_message_driver).isVisible());
        shadowOf(ride).clickMenuItem(R.id.action_message_driver);
        // The latest dialog is accepted only once it shows the Message for driver text.
        AppRun.waitUntil("the message question", () -> ShadowDialog.getLatestDialog() != null
                && AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Message for driver"));
        Dialog question = ShadowDialog.getLatestDialog();
        ((EditText) question.findViewById(R.id.question_et)).setText("I am by the door");
        // Confirming sends the typed text.
        question.findViewById(R.id.question_dlg_yes_btn).performClick();
        // Sending may complete after the click, so the test waits for the server to record it.
        AppRun.waitUntil("the message at the stand-in", () -> !servers.booking.driverMessages().isEmpty());
        BookingState.DriverMessage sent = servers.booking.driverMessages().get(0);
        // The message must name the ride booked above.
        assertEquals(jobId, sent.jobId);
        assertEquals("I am by the door", sent.text);
    }

    /** The Now and Later buttons leave the shared translation manager when they are taken off the screen. */
    @Test
    public void nowAndLaterButtonsTakenOffTheScreenNoLongerTakeLanguageChanges() throws Exception {
        final ReservationActivity main = AppRun.startToMainScreen();
        AppRun.waitUntil("the map fragment", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.reservation_fragment) instanceof ReservationMapFragment6);
        // callbackSet is private, so reflection is needed to see which callbacks the manager
        // holds.
        Field set = TranslationManagerImpl.class.getDeclaredField("callbackSet");
        set.setAccessible(true);
        // The manager comes from TranslatorFactory for the activity, the same one the buttons
        // register with.
        Set<?> callbacks = (Set<?>) set.get(TranslatorFactory.getTranslationManager(main));
        // The same check runs for the Now button and for the Later button.
        for (int id : new int[] {R.id.map_now_view, R.id.map_later_view}) {
            View button = main.findViewById(id);
            // Each button keeps its own callback in a private field, read by reflection.
            Field f = button.getClass().getDeclaredField("translationManagerCallback");
            f.setAccessible(true);
            // Registered while the button is on screen.
            assertTrue(callbacks.contains(f.get(button)));
            ((ViewGroup) button.getParent()).removeView(button);
            // The message names the button's class, so a failure shows which of the two kept its
            // callback.
            assertFalse(button.getClass().getSimpleName(), callbacks.contains(f.get(button)));
        }
    }

    /** The map merges a car's reports into one for its marker; the reports the store keeps stay as they came. */
    @Test
    public void carReportsInTheStoreStayAsReceivedWhenTheMapMergesThem() {
        final ReservationActivity main = AppRun.startToMainScreen();
        AppRun.waitUntil("the map fragment", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.reservation_fragment) instanceof ReservationMapFragment6);
        // Drops the milliseconds, e.g. 12345 becomes 12000, so the two report times are whole
        // seconds.
        long now = System.currentTimeMillis() / 1000 * 1000;
        // The cars use the current reservation's car class, the one the map is showing.
        String carClass = AppState.getCurrentReservation(main).getCarClass().getCarClass().getCarClassId();
        // Both reports carry the same car id and tag, making them two reports of one car.
        Ws_CarInfo first = new Ws_CarInfo("9", "T1", carClass);
        first.setLat(AppRun.HERE_LAT + 0.001);
        first.setLng(AppRun.HERE_LNG);
        // The first report is 10 s older than the second and 0.001 degrees nearer in latitude.
        first.setGpsDtm(new Date(now - 10000));
        first.setCoordList(new ArrayList<>(Arrays.asList(new Ws_LatLng(first.getLat(), first.getLng()))));
        Ws_CarInfo second = new Ws_CarInfo("9", "T1", carClass);
        second.setLat(AppRun.HERE_LAT + 0.002);
        second.setLng(AppRun.HERE_LNG);
        second.setGpsDtm(new Date(now));
        second.setCoordList(new ArrayList<>(Arrays.asList(new Ws_LatLng(second.getLat(), second.getLng()))));
        // Serialising both reports and parsing them back as the cars array builds a Ws_CarList of
        // new objects, not first and second themselves.
        Ws_CarList reports = GsonUtils.fromJson("{\"cars\":" + GsonUtils.toJson(Arrays.asList(first, second)) + "}", Ws_CarList.class);
        // the store calls the map, which merges both reports of the car
        CarListStoreFactory.getInstance().updateCarList(reports);
        // Reads back the first report the store keeps for car 9 / T1.
        Ws_CarInfo kept = CarListStoreFactory.getInstance().getCar(new CarKey("9", "T1", null), false).getFirst().getCarInfo();
        // The kept report still has the first report's latitude, HERE_LAT + 0.001, not the merged
        // or second value of + 0.002.
        assertEquals(AppRun.HERE_LAT + 0.001, kept.getLat(), 1e-9);
        // Its coordinate list still holds its own single point, not both reports' points.
        assertEquals(1, kept.getCoordList().size());
    }
}
