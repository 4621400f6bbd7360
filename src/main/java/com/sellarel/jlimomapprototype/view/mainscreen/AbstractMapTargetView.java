/*
 * Holds the ETA text, the view state and two listeners that map target views share, with listener
 * setters that accept null and a callback fired on each view state change. setEta stores a display
 * string and redraws, and getEta parses that string back, so the numeric getter only returns
 * values that survive the text form. Subclasses draw from getEtaStr and getViewState and fire the
 * stored touch listener themselves.
 */
package com.sellarel.jlimomapprototype.view.mainscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base class targetViews with default implementations
 */
public abstract class AbstractMapTargetView extends View implements IMapTargetView {

    private String eta = "-";
    private ViewState state = ViewState.PU;
    private TouchListener listener = EMPTY_TOUCH_LISTENER;
    private TargetViewStateListener targetViewStateListener = EMPTY_TARGET_VIEW_STATE_LISTENER;

    public AbstractMapTargetView(Context context) {
        super(context);
    }

    public AbstractMapTargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractMapTargetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEta(final int eta) {
        // Minutes map to text: a negative value gives "-", zero is shown as "1", anything above 60
        // gives "NA", and any other value is the number itself; for example 0 becomes "1" and 75
        // becomes "NA".
        if (eta < 0) {
            this.eta = "-";
        } else if (eta == 0) {
            this.eta = "1";
        } else if (eta > 60) {
            this.eta = "NA";
        } else {
            this.eta = String.valueOf(eta);
        }
        invalidate();
    }

    @Override
    public int getEta() {
        int res = -1;
        // Parsing fails for "-" and "NA" and leaves -1, so setEta(-5) and setEta(75) both read
        // back as -1, while setEta(0) reads back as 1.
        try {
            if (eta != null) {
                res = Integer.valueOf(eta);
            }
        } catch (Exception e) {

        }
        return res;
    }

    @Override
    public ViewState getViewState() {
        return state;
    }

    @Override
    public void setViewState(ViewState state) {
        final ViewState oldState = this.state;
        this.state = state;
        // The listener is told even when the old and new states are equal; nothing is redrawn
        // here, so subclasses invalidate themselves.
        targetViewStateListener.onViewStateChanged(oldState, this.state);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setTouchListener(TouchListener l) {
        listener = (l != null) ? l : EMPTY_TOUCH_LISTENER;
    }

    protected TouchListener getTouchListener() {
        return listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTargetViewStateListener(TargetViewStateListener l) {
        targetViewStateListener = (l != null) ? l : EMPTY_TARGET_VIEW_STATE_LISTENER;
    }

    protected TargetViewStateListener getTargetViewStateListener() {
        return targetViewStateListener;
    }


    protected String getEtaStr() {
        return eta;
    }
}
