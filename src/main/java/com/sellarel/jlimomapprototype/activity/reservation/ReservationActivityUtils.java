/*
 * Returns the reservation screen class to launch: ReservationActivity2 when Config.NEW_UI is set
 * and ReservationActivity otherwise, so callers need not check the flag.
 */
package com.sellarel.jlimomapprototype.activity.reservation;

import android.app.Activity;

import com.sellarel.jlimomapprototype.Config;

public class ReservationActivityUtils {

    private ReservationActivityUtils() {

    }

    public static Class<? extends Activity> getReservationActivityClass() {
        return Config.NEW_UI ? ReservationActivity2.class : ReservationActivity.class;
    }

}
