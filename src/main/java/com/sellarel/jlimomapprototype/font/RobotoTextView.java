package com.sellarel.jlimomapprototype.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn in Roboto Regular (with the layout's textStyle); setTypeface can change it afterwards.
 */
public class RobotoTextView extends TextView {

    public RobotoTextView(Context context) {
        super(context);
        init();
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The layout editor has no assets to load fonts from.
        if (!isInEditMode()) {
            // A textStyle from the layout (bold, italic) is kept on top of Roboto Regular.
            Typeface current = getTypeface();
            int style = current != null ? current.getStyle() : Typeface.NORMAL;
            setTypeface(RobotoTypefaceManager.obtainTypeface(getContext(), RobotoTypefaceManager.ROBOTO_REGULAR), style);
        }
    }
}
