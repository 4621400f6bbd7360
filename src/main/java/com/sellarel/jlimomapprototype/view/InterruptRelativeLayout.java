/*
 * Wraps a RelativeLayout that, while its interrupt flag is on, swallows every touch event before
 * any child sees it and reports each ACTION_UP to a single listener. The listener slot holds a
 * no-op object rather than null, so dispatch can call it without checks. Callers toggle the flag
 * with setInterruptTouchEvents, and can fade the layout with setAlphaWithAnimation, which reports
 * completion through an OnAnimationEndListener.
 */
package com.sellarel.jlimomapprototype.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.OnAnimationEndListener;

/**
 * Can interrupt ACTION UP event and set correct listeners to it
 * This layout can't get events while {@link #isInterruptEvents}
 */
public class InterruptRelativeLayout extends RelativeLayout {
    private static final String TAG = InterruptRelativeLayout.class.getCanonicalName();
    /**
     * When true, dispatchTouchEvent consumes all events; it starts false, so the layout first
     * behaves like a plain RelativeLayout.
     */
    private boolean isInterruptEvents = false;

    private InterruptRLListener mListener;
    /**
     * Shared no-op listener set by every constructor and whenever null is passed to the setter, so
     * mListener is never null.
     */
    private static final InterruptRLListener EMPTY_LISTENER = new InterruptRLListener() {
        @Override
        public void actionUpEventOccured() {

        }
    };

    public InterruptRelativeLayout(Context context) {
        super(context);
        mListener = EMPTY_LISTENER;
    }

    public InterruptRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mListener = EMPTY_LISTENER;
    }

    public InterruptRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mListener = EMPTY_LISTENER;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (isInterruptEvents) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Logger.print(TAG, "dispatchTouchEvent has been called for ACTION_UP");
                mListener.actionUpEventOccured();
            }
            // Returning true marks the event as handled, so children never receive it; DOWN and
            // MOVE events are dropped without notice.
            return true;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    public void setInterruptTouchEvents(boolean state) {
        this.isInterruptEvents = state;
    }

    public void setInterruptRLListener(InterruptRLListener listener) {
        this.mListener = listener == null ? EMPTY_LISTENER : listener;
    }

    public void setAlphaWithAnimation(float newAlpha, final OnAnimationEndListener listener) {
        ObjectAnimator alphaAnimator = new ObjectAnimator();
        // Animates a float from the current alpha to newAlpha over 300 ms and applies each frame
        // with setAlpha; e.g. 1.0 to 0.0 fades the layout out.
        ValueAnimator va = ObjectAnimator.ofFloat(this.getAlpha(), newAlpha);
        va.setDuration(300);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setAlpha((float) animation.getAnimatedValue());
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) listener.onAnimationEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Cancellation also notifies the caller, so code waiting on the fade is released
                // even when it does not finish.
                if (listener != null) listener.onAnimationEnd();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        va.start();
    }

    public interface InterruptRLListener {
        void actionUpEventOccured();
    }

}
