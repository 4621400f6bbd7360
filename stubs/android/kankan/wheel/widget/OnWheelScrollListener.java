/*
 * Stand-in for the android-wheel widget library (kankan.wheel.widget.OnWheelScrollListener): told
 * when a WheelView starts and stops scrolling.
 */
package kankan.wheel.widget;

public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
