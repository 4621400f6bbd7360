package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroller around the row of car class views; callers scroll it to the chosen car.
 */
public class CarSelectorHorizontalScrollView extends HorizontalScrollView {

    public CarSelectorHorizontalScrollView(Context context) {
        super(context);
    }

    public CarSelectorHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CarSelectorHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
