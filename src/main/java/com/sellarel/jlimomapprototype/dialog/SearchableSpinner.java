package com.sellarel.jlimomapprototype.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner whose choice list has a title (CarByHoursDlg2's town or area list).
 */
public class SearchableSpinner extends Spinner {

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchableSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The title is shown over the list of choices.
     */
    public void setTitle(String title) {
        setPrompt(title);
    }
}
