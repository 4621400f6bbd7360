/*
 * A compound view that inflates a layout holding one CornerMarkButton into itself and sets it to
 * Roboto Regular. Its public setters pass text, text size, colour, click listener and the corner
 * flag straight to that button.
 */
package com.sellarel.jlimomapprototype.adapter.summary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.font.RobotoTypefaceManager;
import com.sellarel.jlimomapprototype.view.CornerMarkButton;

public class RSTimeView extends RelativeLayout {

    /**
     * Assigned in init(), which every constructor calls, so the setters can assume it is non-null
     * once the view exists.
     */
    private CornerMarkButton button;

    public RSTimeView(Context context) {
        super(context);
        init();
    }

    public RSTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RSTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init () {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with this as the root attaches the layout's views to this view and returns
        // this view, which is why the cast to RelativeLayout holds.
        RelativeLayout rootView = (RelativeLayout)inflater.inflate(R.layout.rs_time_layout, this);
        button = (CornerMarkButton)rootView.findViewById(R.id.rs_time_btn);
        button.setTypeface(RobotoTypefaceManager.obtainTypeface(getContext(), RobotoTypefaceManager.ROBOTO_REGULAR));
    }

    public void setTimeViewText(String sText) {
        // Text goes through the button's own setTrText, not the plain setText.
        button.setTrText(sText);
    }


    public void setTimeViewTextSize (int textSizeSp) {
        button.setTextSize(textSizeSp);
    }

    public void setBtnOnClickListener(View.OnClickListener l) {

        button.setOnClickListener(l);
    }

    public void setTextColor(int color) {
        button.setTextColor(color);
    }

    public void setDrawCorner(boolean d) {
        button.setDrawCorner(d);
    }

}
