/*
 * A LinearLayout subclass that only passes each constructor to its parent, so its measuring and
 * layout are those of LinearLayout.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CustHeightLinearLayout extends LinearLayout {
	
	public static final String TAG = CustHeightLinearLayout.class.getCanonicalName();
	
	public CustHeightLinearLayout(Context context) {
		super(context);
	}

	public CustHeightLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustHeightLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
