package com.sellarel.jlimomapprototype.view.movingpanelviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSummaryItemType;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.view.IReservationOptionChangeView;
import com.sellarel.jlimomapprototype.view.IconView;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.ws.obj.car.Ws_CarClass;

/**
 * This class is used to display car class information relative to the selected car class for reservation customization
 */
public class CarClassInfoMovingPanelView extends LinearLayout implements IReservationOptionChangeView {

	// car class icon: shows car icon
	private IconView carIcon;
	
	// view used to display number of passengers
	private TrTextView passangerTextView;

	// view used to display the car class text name (for user display purposes)
	private TrTextView carClassNameTextView;
	
	// view used to display the number of pieces of luggage
	private TrTextView luggageTextView;
	
	// view used to display the luggage icon 
	private ImageView luggageIcon;
	
	// view used to display people icon
	private ImageView peopleIcon;
	
	// car class object (includes: luggage, passengers, icon, etc);
	private Ws_CarClass carClass = null;
	
	public CarClassInfoMovingPanelView(Context context) {
		super(context);
		init();
	}
	
	public CarClassInfoMovingPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	// initialize all components of view
	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext(). getSystemService(Context. LAYOUT_INFLATER_SERVICE );
		// Inflated into this view. The cast holds because the returned root is this LinearLayout.
		LinearLayout rootView =(LinearLayout) inflater.inflate(R. layout.car_info_moving_panel_view,this, true);
		
		carIcon = (IconView) rootView.findViewById(R.id.car_info_icon_moving_panel);
		// Default icon, kept until a car class with a non-blank icon server path is set.
		this.carIcon.setIcon("cc_standard.png");
		
		luggageTextView = (TrTextView) rootView.findViewById(R.id.car_info_luggage_text_view_moving_panel);
		passangerTextView = (TrTextView) rootView.findViewById(R.id.car_info_passangers_text_view_moving_panel);
		carClassNameTextView = (TrTextView) rootView.findViewById(R.id.car_info_class_name_text_view_moving_panel);
		
		peopleIcon = (ImageView) rootView.findViewById(R.id.people_icon_moving_panel);
		peopleIcon.setImageDrawable(IconUtils.recolorIcon(getContext(), "people_icon.png"));
		
		luggageIcon = (ImageView) rootView.findViewById(R.id.luggage_icon_moving_panel);
		luggageIcon.setImageDrawable(IconUtils.recolorIcon(getContext(), "luggage_icon.png"));
		
	}
	
	// setter for car class object
	public void setCarClass(Ws_CarClass carClass) {
		// Replaces the class and refreshes at once. Null leaves every view showing its previous
		// content.
		this.carClass = carClass;
		updateViews();
	}
	
	// update view components based on the car class object
	private void updateViews() {
		if (this.carClass != null) {
			// The icon is only replaced for a non-blank path. Otherwise the icon already shown
			// stays, which may belong to an earlier class rather than the default.
			if (this.carClass.getIcon() != null 
					&& this.carClass.getIcon() != null
					&& this.carClass.getIcon().getServerPath() != null
					&& (!this.carClass.getIcon().getServerPath().trim().isEmpty())) {
					this.carIcon.setIcon(this.carClass.getIcon().getServerPath());
			}
			
			// Counts are shown as plain digits through setText, while the class name below goes
			// through setTrText.
			luggageTextView.setText(String.valueOf(this.carClass.getLuggageQty()));
			passangerTextView.setText(String.valueOf(this.carClass.getPassangerQty()));
			carClassNameTextView.setTrText(this.carClass.getCarClassDesc());
		}
	}

	@Override
	public ReservationSummaryItemType getReservationType() {
		return ReservationSummaryItemType.RESERVATION_OPTIONS;
	}
}
