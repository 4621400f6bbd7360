package com.sellarel.jlimomapprototype.activity.reservation;

/**
 * Marks the reservation activity of the new UI; fragments check for it with instanceof.
 */
public interface ICustomReservationActivity {
}
