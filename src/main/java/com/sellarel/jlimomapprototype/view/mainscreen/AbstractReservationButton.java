/*
 * Base reservation button that turns a tap inside the view's bounds into one call to the stored
 * touch listener. A press down inside the view is consumed so that the matching release reaches
 * this view, and a release inside fires the listener; every other event goes to the default View
 * handling.
 */
package com.sellarel.jlimomapprototype.view.mainscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public abstract class AbstractReservationButton extends View implements IReservationButton {

    /**
     * No-op listener that setTouchListener falls back to when given null, so onTouchEvent can call
     * the listener without a null check.
     */
    private static final TouchListener EMPTY_TOUCH_LISTENER = new TouchListener() {
        @Override
        public void onTouch(IReservationButton view) {
        }
    };

    private TouchListener listener = EMPTY_TOUCH_LISTENER;

    public AbstractReservationButton(Context context) {
        super(context);
    }

    public AbstractReservationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractReservationButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setTouchListener(TouchListener l) {
        listener = (l != null) ? l : EMPTY_TOUCH_LISTENER;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = true;
        final int width = getWidth();
        final int height = getHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if ((width != 0) && (height != 0)) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // The bounds are strict, so a touch exactly on the left or top edge (x or y
                    // equal to 0) does not count as inside.
                    if ((x > 0) && (x < width) && (y > 0) && (y < height)) {
                        return consumed;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if ((width != 0) && (height != 0)) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    if ((x > 0) && (x < width) && (y > 0) && (y < height)) {
                        listener.onTouch(this);
                        return consumed;
                    }
                }
                break;
            default:
                break;
        }

        // Reached for other actions, for down or up events outside the bounds, and for any event
        // before the view has a size.
        consumed = super.onTouchEvent(event);
        return consumed;
    }

}
