package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.booking.BookingState;

/** Rule: a rating the server refuses is told to the user and nothing is stored. */
@RunWith(RobolectricTestRunner.class)
public class RideRatingRulesTest extends RideJobBase {

    /** OK without any star: RateRide answers an error, shown as "Can not rate ride ..."; the ride stays unrated. */
    @Test
    public void ratingRefusedByTheServer() throws Exception {
        int jobId = RideRun.bookedRide(servers, RideRun.signedInCustomer(servers), RideRun.HERE, RideRun.MUSEUM);
        final ReservationActivity2 main = AppRun.startToMainScreen();
        RideRun.waitUntil(main, "the active ride", () -> RideRun.screen(main).contains("#" + jobId));
        RideRun.followToRating(main, monitor);

        ShadowDialog.getLatestDialog().findViewById(R.id.srr_dlg_ok_btn).performClick();
        RideRun.waitUntil(main, "the refusal", () -> RideRun.dialog().contains("Can not rate ride"));
        assertEquals("[Error, Can not rate ride Please rate the ride from 1 to 5 stars, OK]", RideRun.dialog());
        BookingState.Ride ride = RideRun.ride(servers, jobId);
        assertFalse(ride.job.isRated());
        assertEquals(0, ride.rating, 0);
        assertFalse(RideRun.toast().contains("is rated"));
    }
}
