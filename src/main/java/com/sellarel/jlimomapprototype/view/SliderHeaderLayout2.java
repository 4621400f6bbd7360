/*
 * Builds the header strip of a sliding panel: it inflates an open/close icon button, a car-class
 * button and a grid of selected options into itself. Clicks on the two buttons ask a
 * SliderPanelListener about the panel state and call expandPane or collapsePane. onMeasure works
 * out how many 50dp option cells fit beside the buttons and how many rows the options need. It
 * reports the resulting height to a SliderHeaderLayoutListener and keeps it for getSliderHeight.
 * Both listener fields start as shared no-op instances and are reset to them when null is passed,
 * so the click and measure code calls them without null checks.
 */
package com.sellarel.jlimomapprototype.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;

public class SliderHeaderLayout2 extends RelativeLayout {


    /**
     * No-op listener that serves as the default, so callers can override only the callback they
     * need.
     */
    public static class SimpleSliderHeaderLayoutListener implements SliderHeaderLayoutListener {
        @Override
        public void onSizeChange(int newWidth, int newHeight) {
        }
    }


    public static interface SliderHeaderLayoutListener {
        public void onSizeChange(int newWidth, int newHeight);
    }

    private static final String TAG = SliderHeaderLayout2.class.getCanonicalName();
    /**
     * Shared no-op instances that stand in whenever no listener, or null, has been set.
     */
    private static final SliderPanelListener EMPTY_SLIDER_PANEL_LISTENER = new SimpleSliderPanelListener();
    private static final SliderHeaderLayoutListener EMPTY_SLIDER_HEADER_LAYOUT_LISTENER = new SimpleSliderHeaderLayoutListener();

    private IconButton sliderOpenCloseBtn;
    private Button sliderCarTypeBtn;
    private TestGridView selectedOptionContainer;
    private SliderPanelListener sliderPanel = EMPTY_SLIDER_PANEL_LISTENER;
    private SliderHeaderLayoutListener sliderHeaderLayoutListener = EMPTY_SLIDER_HEADER_LAYOUT_LISTENER;
    /**
     * Height chosen by the last onMeasure pass; it stays 0 until the view has been measured once.
     */
    private int sliderHeight = 0;

    public SliderHeaderLayout2(Context context) {
        super(context);
        init();
    }

    public SliderHeaderLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SliderHeaderLayout2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Passing this as the inflate root attaches the layout's children to this view and returns
     * this view, so rootView is the header itself.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.slider_header_layout_v2, this);

        sliderOpenCloseBtn = (IconButton) rootView.findViewById(R.id.slider_header_close_open_btn);
        sliderCarTypeBtn = (Button) rootView.findViewById(R.id.slider_header_car_type_btn);
        selectedOptionContainer = (TestGridView) rootView.findViewById(R.id.slider_header_selected_options_container);

        // Must run after the lookups above, because it writes to sliderCarTypeBtn.
        updateCarClass();

        // The car-class button only collapses an expanded panel; when the panel is collapsed a
        // click does nothing.
        sliderCarTypeBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (sliderPanel.isExpanded()) {
                    sliderPanel.collapsePane();
                }
            }
        });

        sliderOpenCloseBtn.setIcon("slider_open.png");
        // Toggles the panel, using the listener's isExpanded to pick the direction.
        sliderOpenCloseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sliderPanel.isExpanded()) {
                    sliderPanel.collapsePane();
                } else {
                    sliderPanel.expandPane();
                }
            }
        });

    }

    public static interface SliderPanelListener {
        public boolean isExpanded();

        public void expandPane();

        public void collapsePane();
    }

    /**
     * Default panel that always reports collapsed and ignores expand and collapse calls, so a
     * click on either button has no effect until a real listener is set.
     */
    public static class SimpleSliderPanelListener implements SliderPanelListener {

        @Override
        public boolean isExpanded() {
            return false;
        }

        @Override
        public void expandPane() {

        }

        @Override
        public void collapsePane() {

        }
    }

    public void setSliderPanelListener(SliderPanelListener l) {
        sliderPanel = (l != null) ? l : EMPTY_SLIDER_PANEL_LISTENER;
    }

    public Button getSliderCarTypeBtn() {
        return sliderCarTypeBtn;
    }

    public IconButton getSliderOpenCloseBtn() {
        return sliderOpenCloseBtn;
    }

    public TestGridView getSliderOptionContainer() {
        return selectedOptionContainer;
    }

    public void setSliderHeaderLayoutListener(SliderHeaderLayoutListener l) {
        sliderHeaderLayoutListener = (l != null) ? l : EMPTY_SLIDER_HEADER_LAYOUT_LISTENER;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With no adapter the option count is 0, which leaves h at the grid's current height
        // before the minimum below is applied.
        int elemCount = (selectedOptionContainer.getAdapter() == null) ? 0
                : selectedOptionContainer.getAdapter().getCount();

        int width = SliderHeaderLayout2.this.getMeasuredWidth();
        int h = selectedOptionContainer.getHeight();

        // Width left after both buttons; getWidth returns 0 before the buttons have been laid out,
        // so the first pass can see the full width.
        int w = width - sliderOpenCloseBtn.getWidth() - sliderCarTypeBtn.getWidth();

        // fit as many 50dp option cells as the remaining width allows
        if (w > 0) {
            // Integer count of whole 50dp cells; with 50dp = 100px and w = 530, (530 - 30) / 100
            // gives 5 columns, while w under one cell gives 0 columns.
            selectedOptionContainer.setNumColumns((w - (w % ((int) DisplayUtils.dp2pixel(getContext(), 50)))) / ((int) DisplayUtils.dp2pixel(getContext(), 50)));
        } else {
            // When the buttons fill the width or more, a fixed 3 columns is used.
            selectedOptionContainer.setNumColumns(3);
        }

        final int numColumns = selectedOptionContainer.getNumColumns();


        // Guarding numColumns > 0 avoids dividing by zero when the width fits no whole cell.
        if (elemCount > 0 && numColumns > 0) {
            // Rounds up: 7 options in 5 columns gives (7 - 2) / 5 + 1 = 2 rows, so h becomes two
            // 50dp rows.
            final int numRows = (elemCount - (elemCount % numColumns)) / numColumns + (((elemCount % numColumns) > 0) ? 1 : 0);
            h = numRows * (int) DisplayUtils.dp2pixel(getContext(), 50);
        }
        // At least one 50dp row high, even with no options.
        if (h <= DisplayUtils.dp2pixel(getContext(), 50)) {
            h = (int) DisplayUtils.dp2pixel(getContext(), 50);
        }


        sliderHeight = h;
        // Fires on every measure pass, which can happen several times per layout, even if the size
        // is unchanged.
        sliderHeaderLayoutListener.onSizeChange(width, h);
        setMeasuredDimension(width, h);
    }

    public int getSliderHeight() {
        return sliderHeight;
    }

    /**
     * Shows the current reservation's car class description with its icon, or "cc_default.png"
     * when the class has no icon; with no car class it shows placeholder text and clears the icon.
     */
    public void updateCarClass() {
        if (AppState.getCurrentReservation(getContext()).getCarClass() != null) {
            sliderCarTypeBtn.setText(AppState.getCurrentReservation(getContext()).getCarClass().getCarClass().getCarClassDesc());

            String iconName;
            if ((AppState.getCurrentReservation(getContext())).getCarClass().getCarClass().getIcon() != null) {
                iconName = (AppState.getCurrentReservation(getContext())).getCarClass().getCarClass().getIcon().getName();
            } else {
                iconName = "cc_default.png";
            }

            IconUtils.setTextViewIcon(getContext(), sliderCarTypeBtn,
                    iconName,
                    IconUtils.loadIcon(this.getContext(), iconName),
                    (int) DisplayUtils.dp2pixel(getContext(), 35), IconUtils.ButtonIconPlace.LEFT);
        } else {
            sliderCarTypeBtn.setText("Select car class");
            IconUtils.setTextViewIcon(getContext(), sliderCarTypeBtn,
                    null,
                    null, 0, IconUtils.ButtonIconPlace.LEFT);
        }
        // Schedules a redraw so the new text and icon appear.
        sliderCarTypeBtn.postInvalidate();

    }
}
