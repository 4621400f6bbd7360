/*
 * GridView that measures its own height as the number of 50dp rows its adapter needs, with one row
 * as the minimum, so every item gets room inside the parent.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.sellarel.jlimomapprototype.utils.DisplayUtils;

public class TestGridView extends GridView {

	public static final String TAG = TestGridView.class.getCanonicalName();
	


	public TestGridView(Context context) {
		super(context);

	}

	public TestGridView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public TestGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int elemCount = (getAdapter() == null) ? 0 : getAdapter().getCount();
		int h = 0;
		int numColumns = getNumColumns();

		// With no adapter, no items or no columns, h stays 0 and is raised to the one-row minimum
		// below.
		if (elemCount > 0 && numColumns > 0) {
			// Ceiling division: 11 items in 4 columns gives (11 - 3) / 4 + 1 = 3 rows.
			int numRows = (elemCount - (elemCount%numColumns))/numColumns + (((elemCount%numColumns) > 0 )? 1 : 0) ; 
			h = numRows*(int)DisplayUtils.dp2pixel(getContext(), 50);
		} 
		if (h <= DisplayUtils.dp2pixel(getContext(), 50)) {
			h = (int)DisplayUtils.dp2pixel(getContext(), 50);
		} 
		// EXACTLY tells the parent this height is fixed, whatever heightMeasureSpec allowed.
		final int height = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		setMeasuredDimension(widthMeasureSpec, height);
	}

    
}
