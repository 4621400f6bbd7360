/*
 * Lets the user pick a gratuity from up to four fixed option buttons plus an "Other" button, or
 * from a seek bar, with a label showing the value followed by "%". setUpUIelementsValueandCallback
 * is the entry point. It builds the buttons from the values, stores the gratuity, derives the mode
 * and sets the listener. Then fixUIElements applies the mode's visibility, and
 * isExistiongOptionButtonClicked checks the button that matches the stored gratuity. Checking a
 * fixed option or dragging the seek bar reports the new value to the listener, and the shared mode
 * field decides which controls show.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;

import java.util.ArrayList;
import java.util.List;

public class GratuityView extends LinearLayout implements IGratuityView {

    private LinearLayout rootView;
    private LinearLayout entireLayout;
    private RadioGroup gratuityRadioGroup;
    private TrRobotoTextView gratuityTv;
    private SeekBar seekbar;
    private TrRadioButton radioButtonOther;
    private int[] values;
    /**
     * Cap on fixed option buttons, so values at index 4 and beyond get no button.
     */
    private int MAX_RADIO_OPTION_BUTTONS = 4;
    private List<TrRadioButton> listOfRadioButtons;
    /**
     * Stays NO_GRATUITY unless setUpUIelementsValueandCallback gets non-null values, a gratuity of
     * 0 or more, and either editing disabled or at least one value.
     */
    private GratuityViewMode mode = GratuityViewMode.NO_GRATUITY;
    /**
     * -1 means no gratuity is set; isExistiongOptionButtonClicked does nothing while it is
     * negative.
     */
    private int gratuity = -1;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Tags hold the index into values. Other carries values.length, so it is matched by
            // identity before the index is used.
            if (buttonView instanceof TrRadioButton && buttonView.getTag() != null) {
                int index = (Integer) buttonView.getTag();
                if (buttonView.equals(radioButtonOther)) {
                    // The seek bar and label show only while Other is checked in
                    // FIXED_OPTIONS_AND_OTHER_BUTTON mode. Checking a fixed option in the group
                    // unchecks Other, which hides them again.
                    if (isChecked && mode == GratuityViewMode.FIXED_OPTIONS_AND_OTHER_BUTTON) {
                        seekbar.setVisibility(VISIBLE);
                        gratuityTv.setVisibility(VISIBLE);
                    } else {
                        seekbar.setVisibility(INVISIBLE);
                        gratuityTv.setVisibility(GONE);
                    }
                } else {
                    // Only the check event of a fixed option acts; its uncheck event is ignored.
                    // Checking the button tagged 1 with values {10, 15, 20} stores and reports 15.
                    if (index >= 0 && isChecked) {
                        if (values != null && values.length > index) {
                            setGratuity(values[index]);
                            getOnGratuityValueChangeCallback().onGratuityValueChange(values[index]);
                            seekbar.setVisibility(INVISIBLE);
                            gratuityTv.setVisibility(GONE);
                        }
                    }
                }
            }
        }
    };
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress set by code, as in setSeekbarProgress, is not echoed back. User drags
            // update the label and seek bar and notify the listener, but leave the gratuity field
            // unchanged.
            if (fromUser) {
                setGratuityToViews(progress);
                getOnGratuityValueChangeCallback().onGratuityValueChange(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private GratuityValueChangeListener onGratuityValueChangeCallback;
    private GratuityValueChangeListener DEFAULT_CALL_BACK = new GratuityValueChangeListener() {
        @Override
        public void onGratuityValueChange(int gratuity) {

        }
    };

    public GratuityView(Context context) {
        super(context);
        init();
    }


    public GratuityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }


    private void init() {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = (LinearLayout) inflater.inflate(R.layout.gratuity_linear_layout, this);
        entireLayout = (LinearLayout) rootView.findViewById(R.id.ap_gratuity_label_layout);
        seekbar = (SeekBar) rootView.findViewById(R.id.ap_gratuity_seekbar);
        gratuityRadioGroup = (RadioGroup) rootView.findViewById(R.id.ap_gratuity_radio_group);
        gratuityTv = (TrRobotoTextView) rootView.findViewById(R.id.ap_gratuity_label_value);
        // The label starts with the default from the init parameters and stays hidden until a mode
        // shows it.
        gratuityTv.setText(getDefaultGratitudeValue() + "%");
        gratuityTv.setVisibility(GONE);
        seekbar.setVisibility(GONE);
        seekbar.setOnSeekBarChangeListener(seekBarChangeListener);


    }

    private int getDefaultGratitudeValue() {
        // Falls back to 15 when there is no context.
        return this.getContext() != null ? AppState.getInitParameters(this.getContext()).getCustMobAppDefaultGratuity() : 15;
    }

    private GratuityValueChangeListener getOnGratuityValueChangeCallback() {
        return onGratuityValueChangeCallback == null ? DEFAULT_CALL_BACK : onGratuityValueChangeCallback;
    }

    /**
     * Returns null without a context, and the caller skips it. The tag records the button's index
     * into values for the check listener.
     */
    private TrRadioButton getRadioButton(int index, int value) {
        TrRadioButton rb = null;
        if (this.getContext() != null) {
            rb = new TrRadioButton(getContext());
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rb.setLayoutParams(lp);
            rb.setTrText(String.valueOf(value) + "%");
            rb.setTag(index);
            rb.setOnCheckedChangeListener(checkedChangeListener);
        }
        return rb;
    }

    public void setGratuityValues(int... values) {

        // Null or empty values add no buttons and leave values and the button list as they were.
        if (values != null && values.length > 0) {
            listOfRadioButtons = new ArrayList<>();
            this.values = values;

            // The index keeps its position in values even when a value is skipped. For {0, 10, 15,
            // 20, 25}, buttons for 10, 15 and 20 get tags 1 to 3, 25 at index 4 is past the cap,
            // and Other gets tag 5.
            for (int index = 0; index < Math.min(values.length, MAX_RADIO_OPTION_BUTTONS); index++) {
                int value = values[index];
                if (value > 0) {
                    TrRadioButton rb = getRadioButton(index, value);
                    if (rb != null) {
                        gratuityRadioGroup.addView(rb);
                        listOfRadioButtons.add(rb);
                    }

                }

            }
            radioButtonOther = new TrRadioButton(getContext());
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            radioButtonOther.setLayoutParams(lp);
            radioButtonOther.setTrText("Other");
            radioButtonOther.setOnCheckedChangeListener(checkedChangeListener);
            radioButtonOther.setTag(values.length);
            gratuityRadioGroup.addView(radioButtonOther);

        }

        // Within setUpUIelementsValueandCallback this runs before setGratuity and the mode change,
        // so the later call there is the one that selects a button for the new mode.
        isExistiongOptionButtonClicked();

    }

    private int getGratuity() {
        return gratuity;
    }

    /**
     * Stores the value and updates the label and seek bar without notifying the listener.
     */
    public void setGratuity(int gratuity) {
        this.gratuity = gratuity;
        setGratuityToViews(gratuity);
    }

    public void setOnGratuityChangeListener(GratuityValueChangeListener listener) {
        this.onGratuityValueChangeCallback = listener;
    }

    private void setGratuityToViews(int gratuity) {
        gratuityTv.setTrText(String.valueOf(gratuity) + "%");
        setSeekbarProgress(gratuity);
    }

    /**
     * Needs a gratuity of 0 or more, the Other button, at least one option button and values. In
     * FIXED_OPTIONS_AND_OTHER_BUTTON mode the first option whose value equals the gratuity is
     * checked, and the check listener then stores and reports it. With no match, Other is checked
     * and the seek bar shows the gratuity, so values {10, 15, 20} with gratuity 18 give Other at
     * progress 18.
     */
    public void isExistiongOptionButtonClicked() {
        if (getGratuity() >= 0 && radioButtonOther != null && seekbar != null && values != null && values.length > 0 && listOfRadioButtons != null && listOfRadioButtons.size() > 0) {
            if (mode == GratuityViewMode.FIXED_OPTIONS_AND_OTHER_BUTTON) {
                for (int i = 0; i < listOfRadioButtons.size(); i++) {
                    int value = values[(Integer) listOfRadioButtons.get(i).getTag()];
                    if (getGratuity() == value) {
                        listOfRadioButtons.get(i).setChecked(true);
                        return;
                    }
                }
            }

            if (mode == GratuityViewMode.FIXED_OPTIONS_AND_OTHER_BUTTON || mode == GratuityViewMode.ONLY_SEEKBAR)
                seekbar.setVisibility(VISIBLE);
            setSeekbarProgress(getGratuity());

            if (mode == GratuityViewMode.FIXED_OPTIONS_AND_OTHER_BUTTON)
                radioButtonOther.setChecked(true);

        }


    }

    /**
     * The seek bar is visible only while "Other" is checked or in ONLY_SEEKBAR mode.
     * Without radioButtonOther (no non-empty values yet), "Other" counts as unchecked.
     */
    private void setSeekbarProgress(int progress) {
        // SeekBar clamps progress to its range, while the label set just before keeps the full
        // value.
        seekbar.setProgress(progress);
        if ((radioButtonOther != null && radioButtonOther.isChecked()) || mode == GratuityViewMode.ONLY_SEEKBAR) {
            seekbar.setVisibility(VISIBLE);

        } else {
            seekbar.setVisibility(INVISIBLE);

        }
    }

    /**
     * NO_GRATUITY only hides the label layout and leaves the other controls as they are.
     */
    private void fixUIElements(GratuityViewMode mode) {
        switch (mode) {
            case ONLY_SEEKBAR:
                seekbar.setVisibility(VISIBLE);
                gratuityTv.setVisibility(VISIBLE);
                gratuityRadioGroup.setVisibility(GONE);
                radioButtonOther.setVisibility(GONE);
                break;
            case FIXED_OPTIONS_AND_OTHER_BUTTON:
                seekbar.setVisibility(INVISIBLE);
                gratuityTv.setVisibility(GONE);
                gratuityRadioGroup.setVisibility(VISIBLE);
                break;
            case DISABLE_CHANGE_GRATUITY:
                gratuityTv.setVisibility(VISIBLE);
                seekbar.setVisibility(INVISIBLE);
                gratuityRadioGroup.setVisibility(GONE);
                break;
            case NO_GRATUITY:
                entireLayout.setVisibility(GONE);
                break;

        }

    }

    /**
     * Disabled editing wins over the value count. With editing on, two or more values give fixed
     * options plus Other, and exactly one value gives the seek bar alone.
     */
    public void setUpUIelementsValueandCallback(boolean isEnableChangeGratuity, int[] values, int gratuity, GratuityValueChangeListener listener) {
        if (values != null && gratuity >= 0) {
            setGratuityValues(values);
            setGratuity(gratuity);
            if (!isEnableChangeGratuity) {
                mode = GratuityViewMode.DISABLE_CHANGE_GRATUITY;
            } else if (isEnableChangeGratuity && values.length > 1) {
                mode = GratuityViewMode.FIXED_OPTIONS_AND_OTHER_BUTTON;
            } else if (isEnableChangeGratuity && values.length == 1) {
                mode = GratuityViewMode.ONLY_SEEKBAR;
            }

            // The listener is set before the final isExistiongOptionButtonClicked, so checking a
            // matching option there reports the value to it.
            setOnGratuityChangeListener(listener);
        }
        // Runs even when the input was rejected, applying whatever mode is current.
        fixUIElements(mode);
        isExistiongOptionButtonClicked();

    }

    public enum GratuityViewMode {
        DISABLE_CHANGE_GRATUITY, FIXED_OPTIONS_AND_OTHER_BUTTON, ONLY_SEEKBAR, NO_GRATUITY
    }


}
