package com.sellarel.jlimomapprototype.view.mainscreen;

/**
 * A button on the main screen that starts a reservation.
 */
public interface IReservationButton {

    public enum ReservationButtonType {
        NOW,
        LATER
    }

    public interface TouchListener {
        public void onTouch(IReservationButton button);
    }

    public ReservationButtonType getType();
    public void setTouchListener(TouchListener l);
}
