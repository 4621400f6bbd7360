/*
 * A label plus a horizontal picker listing every integer from min to max as text. setData clamps
 * the range and the selection, then fills the picker. A selection comes back as an index, which
 * minValue turns into a value for the listener.
 */
package com.sellarel.jlimomapprototype.adapter.summary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.wefika.horizontalpicker.HorizontalPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Counter view for reservation summary listview item
 */
public class RSCounterView extends RelativeLayout {

    public interface RSCounterViewListener {
        /**
         * On value was modified
         * @param value - new value
         */
        void onValueChanged(int value);
    }

    /**
     * No-op default, so listener is never null inside the picker callback.
     */
    private static final RSCounterViewListener DEFAULT_LISTENER = new RSCounterViewListener(){
        @Override
        public void onValueChanged(int value) {
            //NOP
        }
    };

    private TrTextView counterText;
    private HorizontalPicker picker;

    private List<String> values = new ArrayList<String>();

    /**
     * Offset that turns a picker index back into a value; it must match the min last passed to
     * setData.
     */
    private int minValue = 0;
    private int maxValue = 1;

    private RSCounterViewListener listener = DEFAULT_LISTENER;

    public RSCounterView(Context context) {
        super(context);
        init();
    }

    public RSCounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RSCounterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.rs_counter_layout, this);

        counterText = (TrTextView) rootView.findViewById(R.id.rs_counter_text);
        picker = (HorizontalPicker) rootView.findViewById(R.id.rs_counter_picker);

        picker.setSideItems(3);
        picker.setOnItemSelectedListener(new HorizontalPicker.OnItemSelected() {
            @Override
            public void onItemSelected(int index) {
                // Index 2 with minValue 1 reports 3.
                listener.onValueChanged(minValue + index);
            }
        });
    }

    /**
     * Negative min becomes 0, max is raised to at least min, and a max of 0 becomes 1, so the
     * picker lists at least two values. The selection is clamped into the range; for example,
     * setData(-2, 0, 5) gives values "0","1" with index 1 selected.
     */
    public void setData(int min, int max, int selected) {
        if (min < 0) {
            min = 0;
        }
        if (max < min) {
            max = min;
        }
        if (max == 0) {
            max = 1;
        }
        minValue = min;
        maxValue = max;

        if (selected < minValue) {
            selected = minValue;
        } else if (selected > maxValue) {
            selected = maxValue;
        }

        values.clear();
        for (int i = min; i <= max; i++) {
            values.add(String.valueOf(i));
        }

        picker.setValues(values.toArray(new String[values.size()]));
        picker.setSelectedItem(selected - min);
    }

    public void setCounterText(String text) {
        if (counterText != null) {
            counterText.setTrText(text);
        }
    }

    public void setRSCounterViewListener(RSCounterViewListener listener) {
        // Passing null restores the no-op listener.
        this.listener = listener == null ? DEFAULT_LISTENER : listener;
    }
}
