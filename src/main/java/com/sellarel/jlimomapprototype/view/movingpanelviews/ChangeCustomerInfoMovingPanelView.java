/*
 * Shows a single change-customer-info icon. Construction inflates the layout into this
 * RelativeLayout and finds the IconView. It then loads the icon scaled by height into a square box
 * ICON_SIZE_IN_DP wide and high, converted to pixels.
 */
package com.sellarel.jlimomapprototype.view.movingpanelviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.view.IconView;

public class ChangeCustomerInfoMovingPanelView extends RelativeLayout {
	
	private IconView changeCustInfoIcon;
	
	/**
	 * This size in dp is turned into pixels for both the width and the height of the icon box.
	 */
	private int ICON_SIZE_IN_DP = 30;

	public ChangeCustomerInfoMovingPanelView(Context context) {
		super(context);
		init();
	}
	
	public ChangeCustomerInfoMovingPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext(). getSystemService(Context. LAYOUT_INFLATER_SERVICE );
		RelativeLayout rootView =(RelativeLayout) inflater.inflate(R. layout.change_cust_info_moving_panel_view,this, true);
		changeCustInfoIcon = (IconView) rootView.findViewById(R.id.change_cust_info_moving_panel_view_icon);
		// The (int) casts drop any fraction from the converted pixel sizes before the icon is
		// loaded.
		changeCustInfoIcon.setIcon(IconUtils.loadIcon(getContext(), "ic_change_cust_info.png", 
				(int) DisplayUtils.dp2pixel(getContext(), ICON_SIZE_IN_DP), (int) DisplayUtils.dp2pixel(getContext(), ICON_SIZE_IN_DP), 
				IconUtils.ScaleMode.BY_HEIGHT));
	}

}
