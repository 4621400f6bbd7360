/*
 * Builds one car-class entry by inflating car_class_item_layout into itself and filling it from a
 * Ws_CarClass: icon, description, passenger and luggage counts, and an info icon that opens
 * CarClassInfoDlg. setViewSelected draws selection by swapping the backgrounds of the two nested
 * layouts. setEmpty turns the item into a blank placeholder, and after that setViewSelected does
 * nothing. The info icon has no click listener until setCarClassData has run, and getCarClassData
 * stays null until then.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.dialog.CarClassInfoDlg;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.ws.obj.car.Ws_CarClass;

import java.text.DecimalFormat;

/**
 * Individual car class entry in the list of car types
 */
public class CarListItemView extends RelativeLayout {
	
	/**
	 * Outer layout whose background setViewSelected switches between the company-coloured and grey
	 * rounded shapes.
	 */
	private RelativeLayout parentView;
	
	private RelativeLayout subParentView;

	private IconView carClassImage;
	private TrRobotoTextView carClassDescTV;

	private IconView moreInfoIcon;

	private TrRobotoTextView passCapacityTV;
	private TrRobotoTextView luggCapacityTV;
	
	private TrTextView perHourRateTv;
	/**
	 * Changed only by setViewSelected, so an empty item always reports the value it had before
	 * setEmpty.
	 */
	private boolean isSelected = false;

	/**
	 * Stays null until setCarClassData gets a non-null class; the info dialog reads it at click
	 * time.
	 */
	private Ws_CarClass carClassData = null;
	
	/**
	 * Set once by setEmpty and never cleared, so an emptied item cannot be selected again.
	 */
	private boolean isEmpty = false;
	
	public CarListItemView(Context context) {
		super(context);
		init();
	}

	public CarListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CarListItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Inflating with this as the root attaches the layout's views under this item, so the lookups
	 * below find them as children.
	 */
	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.car_class_item_layout, this);
		parentView = (RelativeLayout) rootView.findViewById(R.id.cli_parent_view);
		subParentView = (RelativeLayout) rootView.findViewById(R.id.cli_subparent_view);
		carClassImage = (IconView) rootView.findViewById(R.id.cli_car_class_image);
		carClassDescTV = (TrRobotoTextView) rootView.findViewById(R.id.cli_car_class_desc);
		moreInfoIcon = (IconView) rootView.findViewById(R.id.cli_more_info);
		passCapacityTV = (TrRobotoTextView) rootView.findViewById(R.id.cli_pass_capacity_tv);
		luggCapacityTV = (TrRobotoTextView) rootView.findViewById(R.id.cli_lugg_capacity_tv);
		perHourRateTv = (TrTextView) rootView.findViewById(R.id.cli_by_hour_for_new_ui_only);		
		
		
		// Only hides the icon at construction; showInfoButton can still make it visible later.
		if (Config.NEW_UI){			
			moreInfoIcon.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * The null check covers a layout without the hourly-rate view. The "0.#" pattern keeps at most
	 * one decimal, so 45.0 shows as "45$/Hr" and 45.5 as "45.5$/Hr".
	 */
	public void setPricePerHourForNewUIDialog(double p){
		if (perHourRateTv!=null){
			perHourRateTv.setVisibility(View.VISIBLE);		
			DecimalFormat f = new DecimalFormat("0.#"); 
			perHourRateTv.setText( f.format(p) + "$/Hr");
		}
	}
	
	/**
	 * Fills the item with the car class icon, description and passenger/luggage capacity.
	 * 
	 * @param carClass car class to show; ignored when null
	 */
	public void setCarClassData(final Ws_CarClass carClass){
		
		if (carClass==null){
			return;
		}
		carClassData = carClass;
		// Without a server path the previous image stays, so a reused item can keep an older
		// class's icon.
		if ((carClass.getIcon() != null) && (carClass.getIcon().getServerPath() != null)) {
			carClassImage.setIcon(carClass.getIcon().getServerPath());
		}
		carClassDescTV.setTrText(carClass.getCarClassDesc());
		moreInfoIcon.setIcon("rs_more_info.png");
		passCapacityTV.setTrText(String.valueOf(carClass.getPassangerQty()));
		luggCapacityTV.setTrText(String.valueOf(carClass.getLuggageQty()));

		// The capacity icons are drawn left of the text at 50 dp, converted to pixels for this
		// display.
		IconUtils.setTextViewIcon(getContext(), passCapacityTV, "setting_passengers.png",
				IconUtils.loadIcon(getContext(), "setting_passengers.png"), (int) DisplayUtils.dp2pixel(getContext(), 50),
				IconUtils.ButtonIconPlace.LEFT);

		IconUtils.setTextViewIcon(getContext(), luggCapacityTV, "setting_luggage.png", IconUtils.loadIcon(getContext(),
				"setting_luggage.png"), (int) DisplayUtils.dp2pixel(getContext(), 50), IconUtils.ButtonIconPlace.LEFT);

		moreInfoIcon.setIcon("rs_more_info.png");
		// The listener reads the field rather than the parameter, so after a later setCarClassData
		// call the dialog shows the newest class.
		moreInfoIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CarClassInfoDlg carClassInfoDlg = new CarClassInfoDlg(getContext());
				carClassInfoDlg.show(carClassData);
			}
		});
		
		this.postInvalidate();	
	}
	
	/**
	 * true puts the company shape on both layouts; false puts the grey shape on the outer layout
	 * and the plain rounded shape on the inner one.
	 */
	public void setViewSelected(boolean isValid){
		if (!isEmpty){
			DisplayUtils.setBackground(parentView, isValid ? getContext().getResources().getDrawable(R.drawable.round_corners_shape_company_5dp) : getContext().getResources().getDrawable(R.drawable.round_corners_shape_grey_5dp));
			DisplayUtils.setBackground(subParentView, isValid ? getContext().getResources().getDrawable(R.drawable.round_corners_shape_company_5dp) : getContext().getResources().getDrawable(R.drawable.round_corners_shape));
			isSelected = isValid;
			this.postInvalidate();
		}
	}
	
	public boolean isViewSelected(){
		return isSelected ;
	}
	
	public Ws_CarClass getCarClassData(){
		return carClassData ;
		
	}

	public void showInfoButton(boolean isValid){
		moreInfoIcon.setVisibility(isValid ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Hides every content view and clears the outer background, leaving an empty slot that keeps
	 * its place in the list.
	 */
	public void setEmpty(){
		isEmpty  = true;
		DisplayUtils.setBackground(parentView, null);
		subParentView.setVisibility(GONE);
		carClassImage.setVisibility(GONE);
		carClassDescTV.setVisibility(GONE);
		moreInfoIcon.setVisibility(GONE);
		passCapacityTV.setVisibility(GONE);
		luggCapacityTV.setVisibility(GONE);
	}
}
