/*
 * Inflates a fixed layout holding a main action button and a secondary button, then lets callers
 * set the main button's label, click handler and enabled look, and toggle the secondary button's
 * visibility. The child views are looked up once in init, so every other method relies on init
 * having run. The enabled state is stored separately so that reconfiguring the main button keeps
 * the last requested look.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.font.RobotoTypefaceManager;
import com.sellarel.jlimomapprototype.view.LSReservationActionButton.ActionButtonType;

public class MainActionButtonContainer extends RelativeLayout {
    private RelativeLayout rootView;
    private TrButton mainButton;

    public boolean isMainButtonSet() {
        return mainButtonSetted;
    }

    public void setMainButtonSet(boolean mainButtonSet) {
        this.mainButtonSetted = mainButtonSet;
    }

    private ActionButtonType actionButtonType;
    private TrButton secondaryButton;

    /**
     * Set to true by addNewMainButton so callers can tell whether the main button has been
     * configured yet.
     */
    private boolean mainButtonSetted = false;
    /**
     * Last requested enabled state, reapplied by addNewMainButton after it resets the background.
     */
    private boolean isMainButtonEnabled = true;
    private boolean isOnScreen = false;

    public void setMainButtonEnable(boolean isEnable) {
        isMainButtonEnabled = isEnable;
        // Disabled buttons get a flat color and enabled ones the company selector drawable;
        // clickability follows the same flag.
        if (!isEnable) {
            mainButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.disabled_button_color));
        } else {
            mainButton.setBackgroundResource(R.drawable.selector_button_background_company);
        }
        mainButton.setClickable(isEnable);
        mainButton.setEnabled(isEnable);
    }

    public boolean isOnScreen() {
        return isOnScreen;
    }

    public void setOnScreen(boolean onScreen) {
        isOnScreen = onScreen;
    }

    public MainActionButtonContainer(Context context) {
        super(context);
        init();
    }

    public MainActionButtonContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as parent attaches the inflated views directly to this container, so the
        // lookups below find them.
        rootView = (RelativeLayout) inflater.inflate(R.layout.main_action_button_container, this);
        mainButton = (TrButton) rootView.findViewById(R.id.main_action_button);
        secondaryButton = (TrButton) rootView.findViewById(R.id.show_secondary_view_button);
    }

    public void addNewMainButton(ActionButtonType actionButtonType, OnClickListener onClickListener, boolean shouldBeBig) {
        mainButton.setOnClickListener(onClickListener);
        mainButton.setTrText(actionButtonType.title);
        Typeface font = RobotoTypefaceManager.obtainTypeface(getContext(), RobotoTypefaceManager.ROBOTO_MEDIUM);
        mainButton.setTypeface(font);
        mainButton.setTextAppearance(getContext(), R.style.ButtonStyle_ActionButton_Text);
        mainButton.setBackgroundResource(R.drawable.selector_button_background_company);
        setMainButtonSet(true);
        // The background set above is always the enabled selector, so the stored state is
        // reapplied to keep an earlier disabled look.
        setMainButtonEnable(isMainButtonEnabled);
    }

    public void showSecondaryButton(boolean showSecondaryButton) {
        if (showSecondaryButton) {
            secondaryButton.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the button from layout rather than only hiding it, so neighbouring
            // views can take its space.
            secondaryButton.setVisibility(View.GONE);
        }
    }

    /**
     * No-op listener installed when null is passed, so a click does nothing.
     */
    private OnClickListener DEFAULT_ON_CLICK_LISTENER = new OnClickListener() {
        @Override
        public void onClick(View view) {

        }
    };

    public void setSecondaryButtonOnClickListener(OnClickListener listener) {
        secondaryButton.setOnClickListener(listener == null ? DEFAULT_ON_CLICK_LISTENER : listener);
    }

    public ActionButtonType getActionButtonType() {
        return actionButtonType;
    }

    public void setActionButtonType(ActionButtonType actionButtonType) {
        this.actionButtonType = actionButtonType;
    }
}
