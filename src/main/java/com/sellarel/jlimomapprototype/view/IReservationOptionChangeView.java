package com.sellarel.jlimomapprototype.view;

import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSummaryItemType;

/**
 * A view that edits one reservation option.
 */
public interface IReservationOptionChangeView {
    /**
     * The reservation option this view edits.
     */
    public ReservationSummaryItemType getReservationType();
}
