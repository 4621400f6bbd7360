/*
 * Builds a white, left-aligned text button for one reservation action, taking its label and left
 * icon from the ActionButtonType it is created with. Each enum constant pairs a display title with
 * an icon asset name that IconUtils.recolorIcon turns into the drawable.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.Gravity;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.font.RobotoTypefaceManager;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;

public class LSReservationActionButton extends TrButton {
    /**
     * Two luggage-related states share the same icon file, so they differ only by title.
     */
    public enum ActionButtonType {
        CREATE_RESERVATION("CREATE RESERVATION", "ic_save_24dp.png"),
        REQUEST_A_CAR("REQUEST A CAR", "ic_send_24dp.png"),
        ARRIVED_AND_GOT_LUGGAGE("Arrived and got luggage", "ic_luggage_24dp.png"),
        READY_TO_GO("Ready To go", "ic_luggage_24dp.png"),
        REORDER_RIDE("REORDER RIDE", "ic_reodrer_24dp.png"),
        ORDER_A_RIDE_BACK("ORDER A RIDE BACK", "ic_reorder_back_24dp.png"),
        CANCEL_RIDE("CANCEL RIDE", "ic_cancel_24dp.png"),
        SHOW_PLACE_HOLDER("OPTIONS", "");

        public final String title;
        public final String iconName;

        ActionButtonType(String title, String iconName) {
            this.title = title;
            this.iconName = iconName;
        }
    }

    private ActionButtonType actionButtonType;

    public LSReservationActionButton(Context context, ActionButtonType actionButtonType) {
        super(context);
        this.actionButtonType = actionButtonType;
        Typeface font = RobotoTypefaceManager.obtainTypeface(context, RobotoTypefaceManager.ROBOTO_MEDIUM);
        this.setTrText(actionButtonType.title);
        this.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // 24 dp converted to pixels separates the left icon from the title text.
        this.setCompoundDrawablePadding((int) DisplayUtils.dp2pixel(context, 24));

        this.setTextColor(ActivityCompat.getColor(context, R.color.company_primary));
        this.setTypeface(font);
        this.setBackgroundColor(Color.WHITE);
        // The icon goes into the left slot at its intrinsic size; the top, right and bottom slots
        // are cleared.
        this.setCompoundDrawablesWithIntrinsicBounds(IconUtils.recolorIcon(context, actionButtonType.iconName), null, null, null);
    }

    public ActionButtonType getActionButtonType() {
        return actionButtonType;
    }

    /**
     * Only stores the type; the title and icon applied in the constructor stay as they are.
     */
    public void setActionButtonType(ActionButtonType actionButtonType) {
        this.actionButtonType = actionButtonType;
    }

    /**
     * These constructors skip the styling above and leave actionButtonType null until
     * setActionButtonType is called.
     */
    public LSReservationActionButton(Context context) {
        super(context);
    }

    public LSReservationActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LSReservationActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
