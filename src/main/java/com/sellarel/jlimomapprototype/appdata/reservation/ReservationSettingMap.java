package com.sellarel.jlimomapprototype.appdata.reservation;

import java.util.HashMap;

/**
 * The reservation options chosen for a ride, by option code.
 */
public class ReservationSettingMap extends HashMap<ReservationSettingCode, ReservationSettingDetails> {
}
