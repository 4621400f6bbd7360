/*
 * Shows an icon beside a text field for a comment to the driver. Construction inflates the layout,
 * finds both child views and shows a hint. setTextComment either writes a comment or clears the
 * field and puts the hint back. getCommentText reads the field's current text, and
 * getReservationType reports COMMENT_FOR_DRIVER.
 */
package com.sellarel.jlimomapprototype.view.movingpanelviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSummaryItemType;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.view.IReservationOptionChangeView;
import com.sellarel.jlimomapprototype.view.TrTextView;

public class AddCommentMovingPanelView extends LinearLayout implements IReservationOptionChangeView {
	
	private ImageView addCommentIcon;
	
	private TrTextView commentTextView;
	
	private static final int ICON_SIZE_DP = 18;

	public AddCommentMovingPanelView(Context context) {
		super(context);
		init();
	}
	
	public AddCommentMovingPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext(). getSystemService(Context. LAYOUT_INFLATER_SERVICE );
		// With attachToRoot set to true, inflate adds the layout's children to this view and
		// returns this view, so rootView is this same LinearLayout.
		LinearLayout rootView =(LinearLayout) inflater.inflate(R. layout.add_comment_moving_panel_view,this, true);
		
		commentTextView = (TrTextView) rootView.findViewById(R.id.edit_text_comment_moving_panel);
		addCommentIcon = (ImageView) rootView.findViewById(R.id.add_comment_moving_panel_icon);
		
		addCommentIcon.setImageDrawable(IconUtils.recolorIcon(getContext(), "comments_icon.png"));
		
		commentTextView.setTrHint("Add comment here");
		commentTextView.setTextColor(Color.BLACK);
		// Alpha 1.0 makes the text fully opaque.
		commentTextView.setAlpha(1.0F);
	}
	
	public void setTextComment(String comment) {
		// Both null and "" take the else branch, but a string of only spaces such as " " counts as
		// a comment and is shown as it is.
		if (comment != null && !"".equals(comment)) {
			commentTextView.setTrText(comment);
		}
		else {
			commentTextView.setTrText("");
			// The hint is set again after the text is cleared, so an empty field shows the prompt.
			commentTextView.setTrHint("Add comment here");
		}
	}
	
	public String getCommentText() {
		// This reads whatever the field holds now; after setTextComment(null) it gives back "".
		return commentTextView.getText().toString();
	}

	@Override
	public ReservationSummaryItemType getReservationType() {
		return ReservationSummaryItemType.COMMENT_FOR_DRIVER;
	}

}
