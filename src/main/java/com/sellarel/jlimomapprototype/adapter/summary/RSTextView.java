/*
 * Displays two text lines and a delete icon. Tapping the icon passes the tag stored by
 * setStopButtonTag to the ActionCallback, so one callback can tell rows apart. The default
 * callback does nothing, and passing null to setActionCallback restores it.
 */
package com.sellarel.jlimomapprototype.adapter.summary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.font.RobotoTypefaceManager;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.view.IconView;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;

public class RSTextView extends RelativeLayout {

    private IconView stopIV;
    private TrRobotoTextView line1TV;
    private TrRobotoTextView line2TV;

    public RSTextView(Context context) {
        super(context);
        init();
    }

    public RSTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RSTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The icon's click handler reads the callback field at tap time, so a callback set later still
     * receives taps.
     */
    private void init() {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.rs_text_layout, this);

        line1TV = (TrRobotoTextView) rootView.findViewById(R.id.rs_line1_tv);
        line2TV = (TrRobotoTextView) rootView.findViewById(R.id.rs_line2_tv);
        stopIV = (IconView) rootView.findViewById(R.id.rs_delete_button);
        stopIV.setIcon(IconUtils.loadIcon(getContext(), "rs_delete_stop.png"));
        stopIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // v is the icon itself, so the tag passed is whatever setStopButtonTag stored, or
                // null if it was never set.
                callback.onStopButton(v.getTag());
            }
        });
    }

    public void setLine1Text(String string) {
        line1TV.setTrText(string);
    }

    public void setLine2Text(String string) {
        line2TV.setTrText(string);
    }

    public void setLine2Visibility(int visibility) {
        line2TV.setVisibility(visibility);
    }

    /**
     * Expects a RobotoTypefaceManager style constant of the same kind as ROBOTO_REGULAR, which is
     * resolved to a Typeface here.
     */
    public void setLine1Typeface(int typeface) {
        line1TV.setTypeface(RobotoTypefaceManager.obtainTypeface(getContext(), typeface));
    }

    /**
     * A hidden icon uses GONE, so it takes no layout space.
     */
    public void setStopButtonVisible(boolean visible) {
        if (visible) {
            stopIV.setVisibility(VISIBLE);
        } else {
            stopIV.setVisibility(GONE);
        }
    }

    /**
     * This tag is the value onStopButton receives on each tap.
     */
    public void setStopButtonTag(Object tag) {
        stopIV.setTag(tag);
    }

    public interface ActionCallback {
        void onStopButton(Object tag);
    }

    public static class SimpleActionCallback implements ActionCallback {
        @Override
        public void onStopButton(Object tag) {
        }
    }

    private static final ActionCallback DEFAULT_ACTION_CALLBACK = new SimpleActionCallback();
    private ActionCallback callback = DEFAULT_ACTION_CALLBACK;

    /**
     * Null restores the shared no-op callback instead of storing null.
     */
    public void setActionCallback(ActionCallback callback) {
        if (null == callback) {
            this.callback = DEFAULT_ACTION_CALLBACK;
        } else {
            this.callback = callback;
        }
    }

    public void setLine1TextColor(int color) {
        if (null != line1TV) {
            line1TV.setTextColor(color);
        }
    }

    public void setLine2TextColor(int color) {
        if (null != line2TV) {
            line2TV.setTextColor(color);
        }
    }
}
