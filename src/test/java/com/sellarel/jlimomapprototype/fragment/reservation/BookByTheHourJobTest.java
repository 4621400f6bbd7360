package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.view.CarListItemView;
import com.sellarel.jlimomapprototype.view.addressbar.LSByTheHourAddStopButton;
import com.sellarel.ws.obj.Ws_Address;
import com.wefika.horizontalpicker.HorizontalPicker;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.booking.BookingState;

/** Book a car by the hour (CarByHoursDlg2 from the address bar's By The Hour button). */
@RunWith(RobolectricTestRunner.class)
public class BookByTheHourJobTest {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    /** The user opens By The Hour, picks Brooklyn from the server's towns, the SUV and 4 hours, and requests the car. */
    @Test
    public void bookBrooklynForFourHours() {
        servers.booking.initParam().addProperty("BTHEnabled", true);
        MainScreen.activated(servers, "Hal", "Owen", "2125550131", "hal@example.com");
        ReservationActivity2 main = MainScreen.start();
        Dialog dlg = openByTheHour(main);
        Spinner towns = dlg.findViewById(R.id.city_spinner_by_the_hour_2_dialog_view);
        assertEquals(5, towns.getAdapter().getCount());
        assertEquals("MAN", towns.getSelectedItem());
        towns.setSelection(1);
        MainScreen.idle();
        View loading = dlg.findViewById(R.id.car_class_views_progress_bar);
        RideRun.waitUntil(main, "Brooklyn's prices", () -> loading.getVisibility() == View.GONE);
        pickCar(dlg, "SUV");
        tapHoursRight(main, dlg, 2, "$300");
        MainScreen.click(dlg, R.id.cp_dlg_yes_btn);
        RideRun.waitUntil(main, "the hours as the drop-off", () -> RideRun.screen(main).contains("To:, By the hours, 4 hours")
                && MainScreen.shows(main, "SUV") && MainScreen.shows(main, "$300"));

        BookingState.Ride ride = MainScreen.request(servers, main);
        Ws_Address dropOff = ride.job.getDOAddress();
        assertTrue(dropOff.isBthAddress());
        assertEquals(4.0, dropOff.getHours(), 0);
        assertEquals("BKN", dropOff.getApTown());
        assertEquals("SUV", ride.job.getCarClass().getCarClassId());
        assertEquals(300.0, ride.job.getFare().getBaseFare(), 0);
        RideRun.waitUntil(main, "the ride's status on screen", () -> MainScreen.shows(main, "#" + ride.job.getJobId() + " - LOOKING FOR A DRIVER"));
    }

    /** Rule: a car class booked by the hour takes at least its minimum hours; the Luxury sedan (3 hours min) picked at 2 hours gets 3. */
    @Test
    public void carClassMinimumHoursApply() {
        MainScreen.activated(servers, "Jo", "Quinn", "2125550133", "jo@example.com");
        ReservationActivity2 main = MainScreen.start();
        Dialog dlg = openByTheHour(main);
        RideRun.waitUntil(main, "the sedan for 2 hours", () -> AppRun.texts(dlg.getWindow().getDecorView()).contains("$110"));
        pickCar(dlg, "Luxury sedan");
        String shown = AppRun.texts(dlg.getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains("$270, $90/Hr 3 Hrs min"));
        MainScreen.click(dlg, R.id.cp_dlg_yes_btn);
        RideRun.waitUntil(main, "3 hours as the drop-off", () -> RideRun.screen(main).contains("To:, By the hours, 3 hours")
                && MainScreen.shows(main, "$270"));
    }

    /** The pickup taken from the map, the address bar's By The Hour button tapped: the dialog, with the town list loaded. */
    static Dialog openByTheHour(ReservationActivity2 main) {
        MainScreen.tapPin(main);
        LSByTheHourAddStopButton button = MainScreen.all(main.getWindow().getDecorView(), LSByTheHourAddStopButton.class).get(0);
        RideRun.waitUntil(main, "the By The Hour button", () -> button.getVisibility() == View.VISIBLE
                && button.getMode() == LSByTheHourAddStopButton.LSAddressBarButtonMode.BY_THE_HOUR);
        button.performClick();
        Dialog dlg = MainScreen.dialog("the by-the-hour dialog");
        Spinner towns = dlg.findViewById(R.id.city_spinner_by_the_hour_2_dialog_view);
        RideRun.waitUntil(main, "the towns", () -> towns.getVisibility() == View.VISIBLE && towns.getAdapter() != null);
        return dlg;
    }

    static void pickCar(Dialog dlg, String name) {
        for (CarListItemView car : MainScreen.all(dlg.findViewById(R.id.slider_car_class_container), CarListItemView.class)) {
            if (AppRun.texts(car).contains(name)) {
                car.performClick();
            }
        }
        MainScreen.idle();
    }

    /**
     * Taps the hour shown that many places right of the selected one in the hours picker and waits for the price.
     * No surface draws the dialog under Robolectric: its frames are drawn on a canvas, which scrolls the picker.
     */
    static void tapHoursRight(ReservationActivity2 main, Dialog dlg, int places, String price) {
        HorizontalPicker hours = dlg.findViewById(R.id.rs_counter_picker);
        float item = hours.getWidth() / (hours.getSideItems() * 2f + 1);
        long t = SystemClock.uptimeMillis();
        float x = hours.getWidth() / 2f + places * item, y = hours.getHeight() / 2f;
        hours.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        hours.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        View counter = dlg.findViewById(R.id.by_hours_picker_view);
        Canvas frame = new Canvas(Bitmap.createBitmap(counter.getWidth(), counter.getHeight(), Bitmap.Config.ARGB_8888));
        RideRun.waitUntil(main, "the price " + price, () -> {
            counter.draw(frame);
            return AppRun.texts(dlg.getWindow().getDecorView()).contains(price);
        });
    }
}
