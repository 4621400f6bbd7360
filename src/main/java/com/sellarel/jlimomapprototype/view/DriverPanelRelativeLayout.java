/*
 * Inflates driver_panel_layout and shows the assigned driver from a Reservation: name, car, plate,
 * base or car number, rating, photo and an ETA panel. setData stores the car info in ci, which
 * both the call button and setEtaValue read, so setEtaValue can only compare against the server
 * ETA after setData has run. The AppState init parameters decide whether the plate, the driver
 * name, the messaging option and the car number appear. onMeasure forces a fixed height that
 * depends on whether the ETA layout is visible and on the isTablet resource. Taps on the call
 * button go to the listener from setCallback, or to a no-op default when none is set.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.IRecyclable;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.ws.obj.car.Ws_CarInfoExt;

/**
 * Panel with the assigned driver's picture, car details, rating and ETA.
 * Its height depends on whether the ETA panel is shown and on "isTablet".
 */
public class DriverPanelRelativeLayout extends RelativeLayout implements IRecyclable {

	public static String TAG = DriverPanelRelativeLayout.class.getCanonicalName();

	private RelativeLayout driverEtaLayout;
	private LinearLayout etaInfoLayout;
	private ImageView driverImage;
	private TrRobotoTextView carTV;
	private TrTextView carNumberTV;
	private TrRobotoTextView baseTV;
	private TrRobotoTextView carPlateTV;
	private TrRobotoTextView callDriverTV;
	private TrRobotoTextView driverNameTV;
	private TrRobotoTextView ratingTV;
	private TrRobotoTextView etaValueTV;
	private RatingBarView ratingRB;
	private ProgressBar pbImage;

	/**
	 * Null until setData receives a reservation with car info, and reset to null whenever it does
	 * not.
	 */
	private Ws_CarInfoExt ci;

	private DriverPanelActionListener callback;
	private ImageView etaIconIV;
	
	/**
	 * No-op fallback that keeps getCallback from returning null, so taps are ignored until
	 * setCallback is called.
	 */
	private DriverPanelActionListener DEFAULT_CALLBACK  = new DriverPanelActionListener() {

		@Override
		public void onCallOrTextDriver() {	
		}

		@Override
		public void onCallDriver() {	
			
		}
	};

	public DriverPanelRelativeLayout(Context context) {
		super(context);
		init();
	}

	public DriverPanelRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DriverPanelRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.driver_panel_layout, this);
		driverEtaLayout = (RelativeLayout) rootView.findViewById(R.id.dpl_driver_eta_layout);
		etaInfoLayout = (LinearLayout) rootView.findViewById(R.id.dpl_eta_info_layout);
		driverImage = (ImageView) rootView.findViewById(R.id.dpl_driver_iv);
		pbImage = (ProgressBar) rootView.findViewById(R.id.dpl_progress_bar);
		pbImage.setIndeterminate(true);
		driverNameTV = (TrRobotoTextView) rootView.findViewById(R.id.dpl_driver_name_tv);
		carTV = (TrRobotoTextView) rootView.findViewById(R.id.dpl_driver_car_tv);
		carPlateTV = (TrRobotoTextView) rootView.findViewById(R.id.dpl_driver_car_plate_tv);
		baseTV = (TrRobotoTextView) rootView.findViewById(R.id.dpl_driver_car_base_num_tv);
		etaValueTV = (TrRobotoTextView) rootView.findViewById(R.id.dpl_driver_eta_value);
		etaIconIV  = (ImageView) rootView.findViewById(R.id.dpl_driver_eta_imageview);		

		callDriverTV = (TrRobotoTextView) rootView.findViewById(R.id.dpl_call_driver_tv);
		carNumberTV = (TrTextView) rootView.findViewById(R.id.dpl_driver_car_number_tv);
		callDriverTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap acts only when the stored car info has a non-empty driver cell number;
				// isCustCanSendMsgsToDriver then chooses between the call-or-text and the
				// call-only callback.
				if (ci != null && ci.getDriverCell() != null && !ci.getDriverCell().isEmpty()){
					if (getContext()!=null && AppState.getInitParameters(getContext()).isCustCanSendMsgsToDriver()){						
						getCallback().onCallOrTextDriver();
					} else {
						getCallback().onCallDriver();
					}					
				}
			}
		});

		ratingTV = (TrRobotoTextView) rootView.findViewById(R.id.dpl_driver_rating_tv);
		ratingRB = (RatingBarView) rootView.findViewById(R.id.dpl_driver_rating_rb);
		// Placeholder rating of 5 out of 5, shown until setData supplies the driver's rating.
		ratingRB.setMaxRating(5);
		ratingRB.setRating(5);
		ratingTV.setTrText("5");
		// The photo stays hidden until setData or setDriverPicture picks an image or the
		// placeholder.
		driverImage.setVisibility(View.INVISIBLE);
		if (getContext()!=null){
			// INVISIBLE rather than GONE, so the hidden plate and name still take up their space
			// in the layout.
			if (!AppState.getInitParameters(getContext()).isMobileShowCarPlate()){
				carPlateTV.setVisibility(View.INVISIBLE);
			}
			if (AppState.getInitParameters(getContext()).isMobileHideDriverName()){
				driverNameTV.setVisibility(View.INVISIBLE);
			}
		}

		setImageIcons();

	}

	/**
	 * Shows the driver image, a placeholder after two failed image requests,
	 * or a progress bar while the image is still loading.
	 * 
	 * @param r reservation holding the driver image
	 */
	public void setDriverPicture(Reservation r) {
		// Three cases: the downloaded image; the no_profile_image placeholder once two or more
		// image calls have been made; otherwise a spinner, as for a count of 1 with no image yet.
		// r must not be null.
		if (r.getDriverImage() != null) {
			pbImage.setVisibility(View.INVISIBLE);
			driverImage.setImageBitmap(r.getDriverImage());
			driverImage.setVisibility(View.VISIBLE);
		} else if (r.getImageCallCount() >= 2) {
			pbImage.setVisibility(View.INVISIBLE);
			driverImage.setImageBitmap(IconUtils.loadIcon(getContext(), "no_profile_image.png"));
			driverImage.setVisibility(View.VISIBLE);
		} else {
			pbImage.setVisibility(View.VISIBLE);
			driverImage.setVisibility(View.INVISIBLE);
		}
	}

	public void setData(Reservation r) {

		Log.e(TAG, "SET DATA");
		if (r != null && r.getJobInfo() != null && r.getJobInfo().getCarInfo() != null) {
			ci = r.getJobInfo().getCarInfo();

			driverNameTV.setTrText(ci.getDriverName() == null ? "" : ci.getDriverName());
			// The year gets a trailing space only when present. Year "2018", make "Sedan" and a
			// null colour give "2018 Sedan ", and with all three null the text is a single space.
			carTV.setTrText((ci.getMakeYear() == null ? "" : ci.getMakeYear() + " ") + (ci.getMake() == null ? "" : ci.getMake()) + " " + (ci.getColor() == null ? "" : ci.getColor()));
			carPlateTV.setTrText(ci.getPlate() == null ? "" : ci.getPlate());
			baseTV.setTrText((ci.getCompName() == null ? "" : ci.getCompName()) + " " + (ci.getTlcBaseNumber() == null ? "" : ci.getTlcBaseNumber()));
			// Shown as company-carId, so a null company name with car id "12" gives "-12"; the
			// text is empty when the car id is null.
			carNumberTV.setTrText(ci.getCarId() == null ? "" : ((ci.getCompName() == null ? "" : ci.getCompName()) + "-" + ci.getCarId()));

			ratingTV.setTrText(String.valueOf(r.getJobInfo().getCarInfo().getDriverRating()));
			ratingRB.setRating(r.getJobInfo().getCarInfo().getDriverRating());

			// The label changes only when messaging is allowed; otherwise the label from the
			// layout stays.
			if (getContext() != null && AppState.getInitParameters(getContext()).isCustCanSendMsgsToDriver() && callDriverTV != null) {
				callDriverTV.setTrText("Contact Driver");
			}

			if (r.getDriverImage() != null) {
				pbImage.setVisibility(View.INVISIBLE);
				driverImage.setImageBitmap(r.getDriverImage());
				driverImage.setVisibility(View.VISIBLE);
			} else if (r.getImageCallCount() >= 2) {
				pbImage.setVisibility(View.INVISIBLE);
				driverImage.setImageBitmap(IconUtils.loadIcon(getContext(), "no_profile_image.png"));
				driverImage.setVisibility(View.VISIBLE);
			} else {
				pbImage.setVisibility(View.VISIBLE);
				driverImage.setVisibility(View.INVISIBLE);
			}

			// Shown again here because hideETAValue may have hidden it during an earlier
			// ON_LOCATION update.
			etaInfoLayout.setVisibility(View.VISIBLE);
			// CAR_ASSIGNED shows the ETA panel. ON_LOCATION keeps the panel only when a driver
			// cell number exists, and then hides just the ETA value. Every other status hides the
			// panel.
			if (r.getStatus() == Reservation.ReservationStatus.CAR_ASSIGNED) {			
				setETAPanelVisible(true);				
			}else if (r.getStatus() == Reservation.ReservationStatus.ON_LOCATION) {				
				
				if (ci.getDriverCell() != null && !ci.getDriverCell().isEmpty()) {
					setETAPanelVisible(true);
					hideETAValue();
				}else{
					setETAPanelVisible(false);					
				}
			}else{
				setETAPanelVisible(false);
			}

			// setData never shows the call button again; only setCallDriverVisible does.
			if (ci.getDriverCell() == null || ci.getDriverCell().isEmpty()) {
				callDriverTV.setVisibility(View.GONE);
			}

			if (AppState.getInitParameters(getContext()).isShowCarNumberInsteadOfBaseInfo()){
				carNumberTV.setVisibility(View.VISIBLE);
				baseTV.setVisibility(View.GONE);
			}else{
				carNumberTV.setVisibility(View.GONE);
				baseTV.setVisibility(View.VISIBLE);
			}
			
		} else {
			// Without car info only the texts and the rating are cleared; the photo, the
			// visibilities and carNumberTV keep their previous state.
			driverNameTV.setTrText("");
			carTV.setTrText("");
			carPlateTV.setTrText("");
			baseTV.setTrText("");
			ratingTV.setTrText("");
			ratingRB.setRating(0);
			etaValueTV.setTrText("");
			ci = null;
		}
		this.postInvalidate();
	}

	/**
	 * 0 shows "Arriving". A positive v is shown when there is no car info, the server ETA is 0, or
	 * v is below the server ETA; otherwise the server ETA is shown. With a server ETA of 10, v=7
	 * shows "7 Minutes" and v=12 shows "10 Minutes".
	 */
	public void setEtaValue(int v) {
		if (v < 0) {
			try {
				// For a negative v the panel is hidden only if the current text parses as a
				// negative integer. Texts such as "7 Minutes" or "Arriving" fail to parse, so the
				// catch hides the panel as well.
				if (Integer.valueOf(etaValueTV.getText().toString()) < 0) {
					setETAPanelVisible(false);
				}
			} catch (Exception e) {
				setETAPanelVisible(false);
			}
		} else if (v == 0) {
			setETAPanelVisible(true);
			etaValueTV.setTrText("Arriving");
		} else if (v > 0) {
			if (ci == null || (ci != null && ci.getETA() == 0) || (ci != null && v < ci.getETA())) {
				setETAPanelVisible(true);
				etaValueTV.setTrText(String.valueOf(v) + " Minutes");
			} else {
				setETAPanelVisible(true);
				etaValueTV.setTrText(String.valueOf(ci.getETA()) + " Minutes");
			}
		}
	}

	private void setImageIcons() {		
		// Tries the 300x300 eta_icon.png asset first, and falls back to a recoloured bundled
		// drawable when it does not load.
		Bitmap img = IconUtils.loadIcon(getContext(), "eta_icon.png", 300, 300, IconUtils.ScaleMode.EXACTLY);
		if (img != null){
			etaIconIV.setImageBitmap(img);
		} else {
			etaIconIV.setImageDrawable(IconUtils.recolorIcon(this.getContext(), R.drawable.eta_icon));
		}
	}

	public void hideETAValue() {
		// Hides only the value row and keeps its space; driverEtaLayout itself, which onMeasure
		// checks, stays visible.
		etaInfoLayout.setVisibility(View.INVISIBLE);
	}

	public void setETAPanelVisible(boolean b) {
		if (driverEtaLayout != null) {
			// GONE changes the height that onMeasure picks on the next layout pass.
			driverEtaLayout.setVisibility(b ? View.VISIBLE : View.GONE);
		}
	}

	public void setCallDriverVisible(boolean b) {
		if (callDriverTV != null) {
			callDriverTV.setVisibility(b ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		MeasureSpec.getSize(heightMeasureSpec);
		int measuredHeight;

		// Fixed heights: with the ETA panel visible, 200 dp on tablets and 180 dp otherwise;
		// without it, 140 dp and 120 dp. A phone showing no ETA is therefore 120 dp tall.
		if (driverEtaLayout.getVisibility() == View.VISIBLE) {
			if (getResources().getBoolean(R.bool.isTablet)) {
				measuredHeight = (int) (DisplayUtils.dp2pixel(getContext(), 200));
			} else {
				measuredHeight = (int) (DisplayUtils.dp2pixel(getContext(), 180));
			}
		} else {
			if (getResources().getBoolean(R.bool.isTablet)) {
				measuredHeight = (int) (DisplayUtils.dp2pixel(getContext(), 140));
			} else {
				measuredHeight = (int) (DisplayUtils.dp2pixel(getContext(), 120));
			}
		}

		// Writing the layout params requires the view to already have them, which is the case once
		// it has been added to a parent.
		getLayoutParams().height = measuredHeight;
		getLayoutParams().width = measuredWidth;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void recycle() {
		// Releases the reference to the driver bitmap so the panel no longer holds the image.
		if (driverImage != null) {
			driverImage.setImageBitmap(null);
		}
	}

	/**
	 * Receives call-button taps; which method is called depends on whether customers may message
	 * the driver.
	 */
	public interface DriverPanelActionListener {
		public void onCallOrTextDriver();

		public void onCallDriver();
	}

	public DriverPanelActionListener getCallback() {
		return callback == null ? DEFAULT_CALLBACK : callback;
	}

	public void setCallback(DriverPanelActionListener callback) {
		this.callback = callback;
	}

}
