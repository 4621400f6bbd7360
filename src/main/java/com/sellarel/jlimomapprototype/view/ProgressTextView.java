/*
 * Inflates a layout holding an address icon, an airport icon and a text view into this
 * RelativeLayout, and routes taps on them to one listener. While a search runs,
 * setProgressVisible(true) swaps the text for a fixed "Looking for address" message and keeps the
 * earlier text in prevText. setProgressVisible(false) puts that text back.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.Logger;

public class ProgressTextView extends RelativeLayout {
	
	public static interface ProgressTextViewListener {
		public void onAddressSearchClicked();
		public void onAirportSearchClicked();
	}
	
	private IconView iconView;
	private IconView airportIconView;
	private TrTextView textTV;
	/**
	 * Text shown before the progress message replaced it; written only by setProgressVisible(true)
	 * and read back by setProgressVisible(false).
	 */
	private String prevText;
	
	/**
	 * No-op listener used whenever none is set, so onClick can call callback without a null check.
	 */
	private static final ProgressTextViewListener EMPTY_CALLBACK = new SimpleProgressTextViewListener();
	private ProgressTextViewListener callback = EMPTY_CALLBACK;
	
	public ProgressTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ProgressTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProgressTextView(Context context) {
		super(context);
		init();
	}

	/**
	 * Each constructor runs this. inflate with this as root attaches the layout's children to this
	 * view, so the lookups below find them here. All three children share one click listener.
	 */
	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
			      Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout rootView = (RelativeLayout)inflater.inflate(R.layout.progress_text_view_layout, this);
		
		iconView = (IconView) rootView.findViewById(R.id.ptv_icon);
		iconView.setOnClickListener(viewOnClickListener);
		airportIconView = (IconView) rootView.findViewById(R.id.ptv_airport_icon);
		airportIconView.setOnClickListener(viewOnClickListener);
		textTV = (TrTextView) rootView.findViewById(R.id.ptv_text);
		textTV.setOnClickListener(viewOnClickListener);
	}


	public void setText(String text) {
		textTV.setTrText(text);
	}
	
	public void setProgressVisible(boolean visible) {
		if (visible) {
			Logger.print("SRCH", "SRCH");
			// Saving only when the message is not already showing means a second
			// setProgressVisible(true) keeps the real text instead of overwriting it with the
			// message.
			if (!textTV.getText().toString().equals("Looking for address")) {
				prevText =  textTV.getText().toString();
			}
			textTV.setTrText("Looking for address");
		}
		else {
			// Restores only if the message is still shown, so text set through setText during the
			// search is kept.
			if (textTV.getText().toString().equals("Looking for address")) {
				textTV.setTrText(prevText);
			}
		}
	}
	
	public void setIcon(Bitmap icon) {
		iconView.setIcon(icon);
	}
	
	public void setAirportIcon(Bitmap icon) {
		airportIconView.setIcon(icon);
	}
	
	public void setProgressTextViewListener(ProgressTextViewListener l) {
		// Passing null restores the no-op listener rather than storing null.
		this.callback = l == null ? EMPTY_CALLBACK : l;
	}
	
	private View.OnClickListener viewOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v != null) {
				// A tap on the icon or the text starts an address search, and a tap on the airport
				// icon starts an airport search; other views are ignored.
				if (v == iconView || v == textTV) {
					callback.onAddressSearchClicked();
				} else if (v == airportIconView) {
					callback.onAirportSearchClicked();
				}
			}
		}
	};
	
	private static class SimpleProgressTextViewListener implements ProgressTextViewListener {
		public void onAddressSearchClicked() {}
		public void onAirportSearchClicked() {}
	}

}
