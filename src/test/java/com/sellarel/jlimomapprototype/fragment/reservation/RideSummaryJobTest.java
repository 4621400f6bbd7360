/*
 * Drives a booked ride to drop-off through the monitor service's polls and then checks the ride
 * summary and the rating dialog against the state kept in servers.booking. In each test,
 * RideRun.bookedRide books the ride and AppRun.startToMainScreen launches the app, which finds the
 * ride active. RideRun.followToRating then runs the poll rounds that end with the rating dialog.
 * The Ride object read from servers.booking is the one the test waits on, so isRated, the rating
 * and the gratuity fields are read after RateRide has changed them.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.GPSUtils;
import com.sellarel.jlimomapprototype.utils.MathUtils;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.ws.obj.Ws_LatLng;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.List;

import stubs.booking.BookingState;

/** The summary when the ride ends, and rating it. */
@RunWith(RobolectricTestRunner.class)
public class RideSummaryJobTest extends RideJobBase {

    /** The finished ride's summary (times, fare, driver) and SetRideRatingDlg: stars, comment and tip to RateRide. */
    @Test
    public void summaryAndRating() throws Exception {
        // The card payment (VI) matters here: the rating dialog's tip choice is checked against
        // this ride's fare.
        int jobId = RideRun.bookedRide(servers, RideRun.signedInCustomer(servers), RideRun.HERE, RideRun.MUSEUM, "VI", "VISA ...1111");
        final ReservationActivity2 main = AppRun.startToMainScreen();
        RideRun.waitUntil(main, "the active ride", () -> RideRun.screen(main).contains("#" + jobId));
        RideRun.followToRating(main, monitor);
        // The same object is read again after rating: the waitUntil at the end polls
        // ride.job.isRated() on it.
        BookingState.Ride ride = RideRun.ride(servers, jobId);
        assertEquals("DROPPED_OFF", ride.status());

        // the summary: the times of pickup and drop-off, the car class booked, further down the fare and the driver
        Fragment summary = main.getSupportFragmentManager().findFragmentByTag(ReservationSummaryFragment2.TAG);
        assertNotNull("the summary", summary);
        List<String> rows = AppRun.texts(summary.getView());
        // The ride was booked with no time, so it is for now and the drop-off row ends in "Today".
        assertTrue(rows.toString(), rows.toString().contains("1000 5th Avenue, New York, Today"));
        assertTrue(rows.toString(), rows.contains(ride.job.getCarClass().getCarClassDesc()));
        ListView list = summary.getView().findViewById(R.id.reservation_summary_listview);
        // A ListView has child views only for the rows on screen, and AppRun.texts reads views, so
        // scrolling to the last row makes the fare and driver rows exist.
        list.setSelection(list.getAdapter().getCount() - 1);
        // The expected text is base fare plus tax with two decimals, for example 22.5 + 2.5 gives
        // "$25.00".
        String fare = "$" + new DecimalFormat("0.00").format(ride.job.getFare().getBaseFare() + ride.job.getFare().getTaxAmount());
        RideRun.waitUntil(main, "the fare", () -> AppRun.texts(list).contains(fare));
        assertTrue(AppRun.texts(list).toString(), AppRun.texts(list).contains(ride.car.get("driverName").getAsString()));

        // rating it: four stars, a comment and a 15% tip
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.srr_ratingbar)).setRating(4);
        ((TrEditText) rating.findViewById(R.id.srr_et)).setText("Clean car");
        // Yes opens the gratuity choice; the second radio button is the 15% one, as the assertions
        // at the end confirm (0.15).
        rating.findViewById(R.id.srr_dlg_radioyes).performClick();
        rating.findViewById(R.id.srr_gratuity_radio_2).performClick();
        // The amounts shown imply a pre-tip amount of 25.00: 25.00 × 0.15 = 3.75, and 25.00 + 3.75
        // = 28.75.
        assertTrue(RideRun.dialog(), RideRun.dialog().contains("Gratuity $, 3.75, Total $, 28.75"));
        rating.findViewById(R.id.srr_dlg_ok_btn).performClick();
        RideRun.waitUntil(main, "the ride rated", () -> ride.job.isRated());
        assertEquals(4, ride.rating, 0);
        assertEquals("Clean car", ride.ratingComment);
        assertEquals(0.15, ride.job.getFare().getGratuityPercent(), 1e-9);
        assertEquals(3.75, ride.job.getFare().getGratuityAmount(), 1e-9);
        // The dialog closes only once RateRide has succeeded.
        assertFalse(rating.isShowing());

        // then the route image (the summary asks for it once GetJob has refreshed the rated ride):
        // the Google stand-in's static map of the route from the pickup to the drop-off
        RideRun.waitUntil(main, "the route image", () -> {
            // The scroll is repeated on each check because the image row only shows once GetJob
            // has refreshed the ride, after the list was first built.
            list.setSelection(list.getAdapter().getCount() - 1);
            ImageView map = summary.getView().findViewById(R.id.rs_map_image);
            return map != null && map.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) map.getDrawable()).getBitmap() != null;
        });
        String staticMap = URLDecoder.decode(servers.google.requested().stream()
                .filter(t -> t.startsWith("/maps/api/staticmap?")).findFirst().get(), "UTF-8");
        Bitmap image = ((BitmapDrawable) ((ImageView) summary.getView().findViewById(R.id.rs_map_image)).getDrawable()).getBitmap();
        // The regex keeps only the "WxH" of the size parameter, for example "...&size=640x320&..."
        // gives "640x320", which must equal the bitmap's width by height.
        assertEquals(staticMap, staticMap.replaceAll(".*[?&]size=([0-9]+x[0-9]+).*", "$1"), image.getWidth() + "x" + image.getHeight());
        // The route is the encoded polyline after "enc:" in the blue path of weight 8, up to the
        // next '&'.
        String route = staticMap.replaceAll(".*&path=weight:8\\|color:blue\\|enc:([^&]*).*", "$1");
        // P_1E5 decodes at five decimal places, the precision of Google's encoded polyline format.
        List<Ws_LatLng> points = GPSUtils.decodePoly(route, MathUtils.PolylinePresisionMultiplier.P_1E5);
        // The first point of the route must be the pickup and the last the drop-off, within 1e-4
        // degrees of latitude.
        assertEquals(staticMap, RideRun.HERE.get("lat").getAsDouble(), points.get(0).getLat(), 1e-4);
        assertEquals(staticMap, RideRun.MUSEUM.get("lat").getAsDouble(), points.get(points.size() - 1).getLat(), 1e-4);
    }

    /** The profile's 15% default tip is offered; the rider taps No, then OK: RateRide carries no tip. */
    @Test
    public void declinedDefaultTipIsNotCharged() throws Exception {
        Ws_Profile customer = RideRun.signedInCustomer(servers);
        // The profile's default tip makes the dialog offer 15% before the rider touches anything.
        customer.setDefaultGratuityPct(0.15);
        // The profile is stored again after it was changed, so the app reads the 15% default from
        // the device.
        AppState.setCurrentProfile(RuntimeEnvironment.getApplication(), customer);
        int jobId = RideRun.bookedRide(servers, customer, RideRun.HERE, RideRun.MUSEUM, "VI", "VISA ...1111");
        final ReservationActivity2 main = AppRun.startToMainScreen();
        RideRun.waitUntil(main, "the active ride", () -> RideRun.screen(main).contains("#" + jobId));
        RideRun.followToRating(main, monitor);

        Dialog rating = ShadowDialog.getLatestDialog();
        // The same 3.75 on 25.00 as in summaryAndRating, here preselected from the profile rather
        // than chosen.
        assertTrue(RideRun.dialog(), RideRun.dialog().contains("Gratuity $, 3.75, Total $, 28.75"));
        ((RatingBar) rating.findViewById(R.id.srr_ratingbar)).setRating(5);
        rating.findViewById(R.id.srr_dlg_radiono).performClick();
        // After No, neither the tip nor a total that includes it is shown.
        assertFalse(RideRun.dialog(), RideRun.dialog().contains("3.75"));
        rating.findViewById(R.id.srr_dlg_ok_btn).performClick();
        BookingState.Ride ride = RideRun.ride(servers, jobId);
        RideRun.waitUntil(main, "the ride rated", () -> ride.job.isRated());
        assertEquals(5, ride.rating, 0);
        // Both amount and percent are zero: the declined default must not reach RateRide at all.
        assertEquals(0, ride.job.getFare().getGratuityAmount(), 0);
        assertEquals(0, ride.job.getFare().getGratuityPercent(), 0);
    }
}
