/*
 * Computes the signed whole-day difference d1 minus d2 in the default time zone. Both dates are
 * first cut back to local midnight, so the time of day never counts.
 */
package com.sellarel.jlimomapprototype.utils;

import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    private TimeUtils() {
    }


    public static int getDayDiff(Date d1, Date d2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        c1.set(Calendar.MILLISECOND, 0);
        c1.set(Calendar.SECOND, 0);
        c1.set(Calendar.MINUTE, 0);
        c1.set(Calendar.HOUR_OF_DAY, 0);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        c2.set(Calendar.MILLISECOND, 0);
        c2.set(Calendar.SECOND, 0);
        c2.set(Calendar.MINUTE, 0);
        c2.set(Calendar.HOUR_OF_DAY, 0);

        long dayCount = 86400000L;
        // For example, d1 on the 2nd at 01:00 and d2 on the 1st at 23:00 give 1, not 0.
        long diff = c1.getTimeInMillis() - c2.getTimeInMillis();
        // Both times are midnights, so rounding absorbs daylight saving shifts
        return (int) Math.round((double) diff / dayCount);
    }
}
