package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An IconView used as a button: the icon is set with setIcon(String) from assets or
 * setIcon(Bitmap), the action with setOnClickListener.
 */
public class IconButton extends IconView {

    public IconButton(Context context) {
        super(context);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
