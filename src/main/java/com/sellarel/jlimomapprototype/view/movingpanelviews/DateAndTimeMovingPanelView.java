package com.sellarel.jlimomapprototype.view.movingpanelviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSummaryItemType;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.StringUtils;
import com.sellarel.jlimomapprototype.utils.TimeUtils;
import com.sellarel.jlimomapprototype.view.IReservationOptionChangeView;
import com.sellarel.jlimomapprototype.view.TrTextView;

import java.util.Date;

/**
 * This class is used for displaying date and time on moving panel view
 *
 */
public class DateAndTimeMovingPanelView extends RelativeLayout implements IReservationOptionChangeView {
	
	/**
	 * Left icon (clock) view
	 */
	private ImageView leftIcon;
	
	/**
	 * This view is used to be shown when date is today and is displayed as a normal text
	 */
	private TrTextView singleLineTimeTextView;
	
	/**
	 * This view is used to display time text information in case if date is not today
	 */
	private TrTextView timeTextView;
	
	/**
	 * This view is used to display date text information in case if date is not today
	 */
	private TrTextView dateTextView;
	
	/**
	 * The date object
	 */
	private Date date = null;
	
	/**
	 * Enum for icon types
	 */
	public enum IconType {
		CALENDAR,
		CLOCK;
	}
	
	@Override
	public ReservationSummaryItemType getReservationType() {
		return ReservationSummaryItemType.TIME;
	}
	
	public DateAndTimeMovingPanelView(Context context) {
		super(context);
		init();
	}
	
	public DateAndTimeMovingPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * This method is used to initialize all UI elements of this view
	 */
	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext(). getSystemService(Context. LAYOUT_INFLATER_SERVICE );
		RelativeLayout rootView =(RelativeLayout) inflater.inflate(R. layout.time_or_date_moving_panel_view ,this, true);
		
		leftIcon = (ImageView) rootView.findViewById(R.id.left_icon_time_or_date_moving_panel_view);
		leftIcon.setImageDrawable(IconUtils.recolorIcon(getContext(), "clock_icon.png"));
		
		timeTextView = (TrTextView) rootView.findViewById(R.id.double_time_text_moving_panel_view);
		// Both lines of the two-line layout start hidden, and updateView decides which layout is
		// visible.
		timeTextView.setAlpha(0.54F);
		timeTextView.setVisibility(View.GONE);
		timeTextView.setTextColor(Color.BLACK);
		
		dateTextView = (TrTextView) rootView.findViewById(R.id.double_date_text_moving_panel);
		dateTextView.setAlpha(0.54F);
		dateTextView.setTextColor(Color.BLACK);
		dateTextView.setVisibility(View.GONE);
		
		singleLineTimeTextView = (TrTextView) rootView.findViewById(R.id.single_text_moving_panel_view);
		singleLineTimeTextView.setAlpha(0.54F);
		
		// Starts in the "Now" state, so the view has content before any date is set.
		setDate(null);
	}
	
	/**
	 * Setter for date object
	 * @param date
	 */
	public void setDate(Date date) {
		this.date = date;
		updateView();
	}
	
	/**
	 * Getter for date object
	 * @return
	 */
	public Date getDate() {
		// Null while the view is in the "Now" state.
		return this.date;
	}
	
	/**
	 * Depending on selected date object, this method will update UI components accordingly.
	 */
	//TODO extract strings
	private void updateView() {
		// Null means no chosen time: a single red "Now" line, with the two-line layout hidden.
		if (this.date == null) {
			singleLineTimeTextView.setVisibility(View.VISIBLE);
			singleLineTimeTextView.setTextColor(Color.RED);
			singleLineTimeTextView.setTrText("Now");
			
			timeTextView.setVisibility(View.GONE);
			dateTextView.setVisibility(View.GONE);
		}
		else {
			// Clears the red left by the "Now" state, because the same single-line view is reused
			// for a time today.
			singleLineTimeTextView.setTextColor(Color.BLACK);
			
			// The comparison uses the clock at the moment setDate runs. The layout is not
			// recomputed when the day changes, only on the next setDate.
			Date now = new Date();
			int diffDays = TimeUtils.getDayDiff(now, this.date);
		
			//Update UI to single line
			if (diffDays == 0) {
				singleLineTimeTextView.setVisibility(View.VISIBLE);
				
				timeTextView.setVisibility(View.GONE);
				dateTextView.setVisibility(View.GONE);
				
				singleLineTimeTextView.setTrText(StringUtils.date2StringTime(getContext(), date));
			}
			//Update UI to multiple lines
			else {
				dateTextView.setVisibility(View.VISIBLE);
				timeTextView.setVisibility(View.VISIBLE);
				singleLineTimeTextView.setVisibility(View.GONE);
				
				dateTextView.setTrText(StringUtils.date2StringDateLongVersion(getContext(), date));
				timeTextView.setTrText(StringUtils.date2StringTime(getContext(), date));
			}
		}
	}
	

}
