/*
 * A pair of mutually exclusive checkboxes, meet-and-greet and curbside, with an optional text
 * under them. One shared change listener keeps the two boxes opposite, and it reports only
 * meet-and-greet changes to the ActionCallback together with that box's tag. The curbside box is
 * shown only when the app's init parameters say legend; in that case the under text is suppressed.
 * The curbside box keeps toggling even while hidden.
 */
package com.sellarel.jlimomapprototype.adapter.summary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.view.TrCheckBox;
import com.sellarel.jlimomapprototype.view.TrTextView;

/**
 * Checkbox "Meet&Greet"
 */
public class RSCheckBoxView extends RelativeLayout {

    /**
     * Receives the meet-and-greet tag and its new checked state.
     */
    public interface ActionCallback {
        void onCheckBoxCheckChanged(Object tag, boolean isChecked);
    }

    /**
     * No-op default, so callback is never null when the listener calls it.
     */
    private static final ActionCallback DEFAULT_ACTION_CALLBACK = new RSCheckBoxView.SimpleActionCallback();

    private TrCheckBox cbMeetAndGreet;
    private TrCheckBox cbCurbside;
    private TrTextView checkBoxUnderText;
    private boolean showUnderText = true;

    /**
     * Whenever one box changes, it sets the other to the opposite state. The mismatch check stops
     * the recursion: if meet-and-greet becomes true, curbside is set false, and the re-entrant
     * call then sees meet-and-greet already true and does nothing.
     */
    private CompoundButton.OnCheckedChangeListener ccListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView != null) {
                if (buttonView == cbMeetAndGreet) {
                    if (cbCurbside.isChecked() != (!isChecked)) {
                        cbCurbside.setChecked((isChecked)?false:true);
                    }
                    // A click on curbside also reaches here, through the setChecked on
                    // meet-and-greet above, so the callback hears about user actions on either
                    // box.
                    callback.onCheckBoxCheckChanged(cbMeetAndGreet != null? cbMeetAndGreet.getTag() : null, isChecked);
                } else if (buttonView == cbCurbside) {
                    if (cbMeetAndGreet.isChecked() != (!isChecked)) {
                        cbMeetAndGreet.setChecked((isChecked)?false:true);
                    }
                }
            }
        }
    };
    private ActionCallback callback = DEFAULT_ACTION_CALLBACK;

    public RSCheckBoxView(Context context) {
        super(context);
        init();
    }

    public RSCheckBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RSCheckBoxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.rs_checkbox_layout, this);

        cbMeetAndGreet = (TrCheckBox) rootView.findViewById(R.id.rs_checkbox);
        cbCurbside = (TrCheckBox) rootView.findViewById(R.id.rs_checkbox_curbside);
        checkBoxUnderText = (TrTextView) rootView.findViewById(R.id.rs_checkbox_under_text);
        cbMeetAndGreet.setOnCheckedChangeListener(ccListener);
        cbCurbside.setOnCheckedChangeListener(ccListener);

        // hide curbside for not legend
        if (!AppState.getInitParameters(getContext()).isLegend()) {
            cbCurbside.setVisibility(GONE);
        } else {
            showUnderText = false;
        }
    }

    public void setCheckBoxTag(Object tag) {
        if (cbMeetAndGreet != null) {
            cbMeetAndGreet.setTag(tag);
        }
    }

    /**
     * Setting meet-and-greet first already flips curbside through the listener when the state
     * changes; the explicit set covers the case where meet-and-greet was already in the requested
     * state. A change here also fires the callback.
     */
    public void setCheckBoxChecked(boolean isChecked) {
        if (cbMeetAndGreet != null) {
            cbMeetAndGreet.setChecked(isChecked);
        }
        if (cbCurbside != null) {
            cbCurbside.setChecked((isChecked)?false:true );
        }
    }

    public void setCheckBoxText(String text) {
        if (cbMeetAndGreet != null) {
            cbMeetAndGreet.setTrText(text);
        }
    }

    public void setCheckBoxCurbsideText(String text) {
        if (cbCurbside != null) {
            cbCurbside.setTrText(text);
        }
    }

    public void setCheckBoxUnderText(String text) {
        if (checkBoxUnderText != null) {
            checkBoxUnderText.setTrText(text);
        }
    }

    public void setActionCallback(ActionCallback callback) {
        // Passing null restores the no-op callback.
        this.callback = callback == null? DEFAULT_ACTION_CALLBACK : callback;
    }

    public void setCheckBoxTextColor(int color) {
        if (cbMeetAndGreet != null) {
            cbMeetAndGreet.setTextColor(color);
        }
        if (cbCurbside != null) {
            cbCurbside.setTextColor(color);
        }
    }

    public void setCheckBoxBlocked(boolean blocked) {
        if (cbMeetAndGreet != null) {
            cbMeetAndGreet.setEnabled(!blocked);
        }
        if (cbCurbside != null) {
            cbCurbside.setEnabled(!blocked);
        }
    }

    /**
     * Visible only when asked for and when showUnderText is still true, which means the non-legend
     * case.
     */
    public void setUnderTextVisible(boolean visible) {
        if (checkBoxUnderText != null) {
            checkBoxUnderText.setVisibility(visible && showUnderText ? VISIBLE : GONE);
        }
    }

    /**
     * Curbside is kept opposite to meet-and-greet, so this normally returns the inverse of
     * getGretAndMeetCBValue.
     */
    public boolean getCurbSideCBValue() {
        return cbCurbside.isChecked();
    }

    public boolean getGretAndMeetCBValue() {
        return cbMeetAndGreet.isChecked();
    }

    public static class SimpleActionCallback implements ActionCallback {
        @Override
        public void onCheckBoxCheckChanged(Object tag, boolean isChecked) {
            //NOP
        }
    }
}
