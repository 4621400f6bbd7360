/*
 * Draws a horizontal bar whose filled share is rating / maxRating over a gray background, with
 * maxRating star icons laid over it in equal-width cells. onMeasure stores the size, derives the
 * cell width and loads the star bitmap, which onDraw and onTouchEvent then use. setMaxRating must
 * be given a nonzero value before a measure pass, or no star is loaded and nothing is drawn. When
 * touch is enabled, a tap sets the rating to the touched cell's whole number and reports it to the
 * listener.
 */
package com.sellarel.jlimomapprototype.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sellarel.jlimomapprototype.utils.IconUtils;

public class RatingBarView extends View {
	
	public static interface RatingListener {
		public void onRatingChanged(float newRating);
	}
	
	private static final RatingListener DEFAULT_RATING_LISTENER = new SimpleRatingListener();
	
	public static final String TAG = RatingBarView.class.getCanonicalName();
	
	private Paint barPaint = new Paint();
	private Paint barBackgroundPaint = new Paint();
	private Paint starPaint = new Paint();
	private Rect iconPlace = new Rect();
	
	private Bitmap starIcon;
	/**
	 * Number of star cells; the default of zero turns off both icon loading and drawing.
	 */
	private int maxRating;
	private float rating;
	/**
	 * height, width and iconWidth come from the measure specs in onMeasure and are read by onDraw
	 * and onTouchEvent.
	 */
	private int height;
	private int width;
	private int iconWidth;
	
	private boolean touchEnabled = false;
	private RatingListener ratingListener = DEFAULT_RATING_LISTENER;

	public RatingBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RatingBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RatingBarView(Context context) {
		super(context);
		init();
	}

	private void init() {
		
		barPaint.setAntiAlias(true);
		barPaint.setStyle(Paint.Style.FILL);
		barPaint.setColor(Color.parseColor("#FFF0B61C"));
		
		barBackgroundPaint.setAntiAlias(true);
		barBackgroundPaint.setStyle(Paint.Style.FILL);
		barBackgroundPaint.setColor(Color.GRAY);
		
		starPaint.setAntiAlias(true);
	}

	public int getMaxRating() {
		return maxRating;
	}

	public float getRating() {
		return rating;
	}
	
	/**
	 * Does not call invalidate, so the bar shows the new value only at the next redraw.
	 */
	public void setRating(float rating) {
		this.rating = rating;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		height = MeasureSpec.getSize(heightMeasureSpec);
		width = MeasureSpec.getSize(widthMeasureSpec);
		
		// Example: width 300 and maxRating 5 give iconWidth 60 and a 60x60 star. Integer division
		// leaves any remainder pixels to the right of the last cell.
		if (height != 0 && width != 0 && maxRating != 0) {
			
			iconWidth = width / maxRating;
			starIcon = IconUtils.loadIcon(
					getContext(), 
					"star_icon.png", 
					iconWidth, 
					iconWidth, 
					IconUtils.ScaleMode.EXACTLY);
		}

		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if (width != 0 && height != 0 && starIcon != null && maxRating != 0) {
			
			// Both rectangles stop 5 px short of their right end. Example: rating 2.5, maxRating 5
			// and width 300 fill from 0 to 145 over a background running to 295.
			final int xNoise = 5;
			
			canvas.drawRect(0f, 0f, width - xNoise, height, barBackgroundPaint);
			canvas.drawRect(0f, 0f, (rating / maxRating) * width - xNoise, height, barPaint);
			
			iconPlace.top = 0;
			iconPlace.bottom = height;
			
			// Star i covers x from i*iconWidth to (i+1)*iconWidth at full height, over the bar.
			for (int i=0; i<maxRating; i++) {
				iconPlace.left = i * iconWidth; 
				iconPlace.right = (i + 1) * iconWidth;
				IconUtils.drawIcon(canvas, starIcon, iconPlace, 1f, starPaint);
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Returning true while touch is enabled keeps the rest of the gesture coming to this view;
		// false lets the event go to other views.
		boolean ret = true;
		if (touchEnabled) {
			if (height != 0 && width != 0 && iconWidth != 0) {
				final int x = (int) e.getX();
				// Example: iconWidth 60 and x 130 give 130/60 = 2, so place 3. The clamps keep a
				// touch left of the bar or past the last cell within 1..maxRating.
				int place = (x / iconWidth) + 1;

				if (place < 1) {
					place = 1;
				}
				if (place > maxRating) {
					place = maxRating;
				}

				// Touch always sets a whole number, unlike setRating.
				rating = place;

				invalidate();
				ratingListener.onRatingChanged(rating);
			}
		}
		else {
			ret = false;
		}

		return ret;
	}

	/**
	 * Takes effect only at the next onMeasure, where iconWidth and the star bitmap are recomputed.
	 */
	public void setMaxRating(int maxRating) {
		this.maxRating = maxRating;
	}

	public boolean isTouchEnabled() {
		return touchEnabled;
	}

	public void setTouchEnabled(boolean touchEnabled) {
		this.touchEnabled = touchEnabled;
	}
	
	public void setRatingListener(RatingListener l) {
		// Passing null restores the no-op listener.
		this.ratingListener = l == null ? DEFAULT_RATING_LISTENER : l;
	}
	
	public static class SimpleRatingListener implements RatingListener {
		@Override
		public void onRatingChanged(float newRating) {}
	}
}
