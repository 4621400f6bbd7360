package com.sellarel.jlimomapprototype.utils.reservation;

/**
 * The reservation monitor service as its bound clients see it.
 */
public interface IMonitorService {

    void addReservationInfoCallback(ReservationUtils.ReservationInfoCallback callback);

    void removeReservationInfoCallback(ReservationUtils.ReservationInfoCallback callback);
}
