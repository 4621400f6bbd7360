/*
 * Draws a floating toggle button in the bottom-right corner that opens a vertical column of
 * available reservation settings above it, plus a row of chosen settings along the bottom edge.
 * Touch handling drives a four-value ViewState: tapping the toggle starts the nested
 * MenuOpenAnimation, whose end listener settles the state, and tapping an available item while the
 * menu is open moves it from availableSettingViewList into choosenSettingViewList. onMeasure
 * recomputes every SettingView's resting and drawn coordinates from the new size, then refreshes
 * the animators' y ranges, so the column is only placed correctly after the first measure. onDraw
 * paints available items, chosen items and the toggle, reading each item's animated currentX,
 * currentY and alpha.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSetting;
import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSettingDetails;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.ws.obj.Ws_Value;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReservationDetailsView extends View{

	public static final String TAG = ReservationDetailsView.class.getCanonicalName();

	/**
	 * The toggle (ADD) is twice the width of an item icon, and the column layout relies on that to
	 * centre items over it.
	 */
	private static final int ICON_SIZE_DP = 50;

	private static final int ADD_ICON_SIZE_DP = 100;

	/**
	 * Zero, so every padding term in the layout math drops out; the worked layout numbers below
	 * assume that.
	 */
	private static final int PADDING_DP = 0;

	/**
	 * Items that can still be picked; each has a null value, which is how onTouchEvent tells them
	 * from chosen copies.
	 */
	private List<SettingView> availableSettingViewList = new ArrayList<SettingView>();

	/**
	 * Chosen items, each a new SettingView sharing details with the picked item and holding a
	 * value, laid out left to right along the bottom.
	 */
	private List<SettingView> choosenSettingViewList = new ArrayList<SettingView>();

	/**
	 * The menu toggle; its isAddSetting flag gives it the larger hit box and makes equals match
	 * it.
	 */
	private SettingView addSettingView = new SettingView(true);

	/**
	 * Set on ACTION_DOWN when a touch lands on the toggle or, with the menu open, on an available
	 * item; read on ACTION_UP.
	 */
	private SettingView tappedSettingView = null;

	/**
	 * Last measured size, kept so onMeasure can pass the old size to recalcViewCoords and touch
	 * handling can re-run layout at the current size.
	 */
	private int width = 0;
	private int height = 0;
	/**
	 * INITIAL means closed; the animation states are set by openMenu and closeMenu and replaced in
	 * the listener's onAnimationEnd.
	 */
	private ViewState viewState = ViewState.INITIAL;

	private Paint addSettingPaint;
	private Paint availableSettingPaint;

	private MenuOpenAnimation menuOpenAnimation;

	/**
	 * Scratch rectangle shared by all draw methods; each sets all four edges before use because
	 * drawIcon can shrink it in place.
	 */
	private Rect iconDrawRect = new Rect();

	/**
	 * When either bitmap is null, drawAddSettingIcon draws a circle with lines instead.
	 */
	private Bitmap menuOpenBitmap;
	private Bitmap menuCloseBitmap;

	/**
	 * Set after an item leaves the available list so the next recalcViewCoords re-stacks the whole
	 * column instead of shifting it; cleared there.
	 */
	private boolean isAvailableSettingListChanged = false;

	private final int iconSizePx;
	private final int addIconSizePx;
	private final int paddingPx;

	public ReservationDetailsView(Context context) {
		super(context);
		iconSizePx = (int) DisplayUtils.dp2pixel(getContext(), ICON_SIZE_DP);
		addIconSizePx = (int) DisplayUtils.dp2pixel(getContext(), ADD_ICON_SIZE_DP);
		paddingPx = (int) DisplayUtils.dp2pixel(getContext(), PADDING_DP);
		// init builds MenuOpenAnimation while every coordinate is still zero, so the animators
		// only get real y ranges from the initAnimation call in onMeasure.
		init();
	}

	public ReservationDetailsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		iconSizePx = (int) DisplayUtils.dp2pixel(getContext(), ICON_SIZE_DP);
		addIconSizePx = (int) DisplayUtils.dp2pixel(getContext(), ADD_ICON_SIZE_DP);
		paddingPx = (int) DisplayUtils.dp2pixel(getContext(), PADDING_DP);
		init();
	}

	public ReservationDetailsView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		iconSizePx = (int) DisplayUtils.dp2pixel(getContext(), ICON_SIZE_DP);
		addIconSizePx = (int) DisplayUtils.dp2pixel(getContext(), ADD_ICON_SIZE_DP);
		paddingPx = (int) DisplayUtils.dp2pixel(getContext(), PADDING_DP);
		init();
	}

	private void init() {
		// The order returned here fixes each item's slot in the column and its animation duration.
		List<ReservationSettingDetails> availableSettings = ReservationSetting.getAvailableSettings(getContext());
		for (ReservationSettingDetails details : availableSettings) {
			SettingView view = new SettingView();
			view.details = details;
			availableSettingViewList.add(view);
		}
		addSettingPaint = new Paint();
		addSettingPaint.setStyle(Paint.Style.STROKE);
		addSettingPaint.setStrokeWidth(5);
		addSettingPaint.setColor(Color.BLUE);
		addSettingPaint.setAntiAlias(true);
		availableSettingPaint = new Paint();
		availableSettingPaint.setStyle(Paint.Style.STROKE);
		availableSettingPaint.setAntiAlias(true);
		availableSettingPaint.setStrokeWidth(5);
		availableSettingPaint.setColor(Color.YELLOW);
		availableSettingPaint.setTextSize(35);
		menuOpenAnimation = new MenuOpenAnimation();

		menuOpenBitmap = IconUtils.loadIcon(getContext(), "menu_open.png");
		menuCloseBitmap = IconUtils.loadIcon(getContext(), "menu_close.png");

	}

	/**
	 * Items never placed (target still 0,0), or all items after a list change, get fresh
	 * positions; otherwise everything is shifted by the size change, so a height change from 1000
	 * to 1200 moves each item 200 px down. A zero new width or height skips the whole pass.
	 */
	private void recalcViewCoords(int oldW, int oldH, int newW, int newH) {
		Logger.print(TAG, "recalcViewCoords() has been called. Height = " + height + ", width = " + width);
		if ((newW != 0) && (newH != 0)) {
			// i starts at 2 so the first item's target y is newH - A - I, right above the toggle.
			// With I=100, A=200, newH=1000: targets 700, 600, 500, and x = newW - 150 centres a
			// 100 px item over the 200 px toggle at newW - 200.
			int i = 2;
			int deltaX = newW - oldW;
			int deltaY = newH - oldH;
			for (SettingView v : availableSettingViewList) {
				if ((v.getTargetX() == 0 && v.getTargetY() == 0) || isAvailableSettingListChanged) {
					v.setTargetX(newW - (addIconSizePx * 3 / 4));
					v.setTargetY(newH -  (2 * paddingPx + iconSizePx) * i - addIconSizePx + iconSizePx);
					v.setCurrentX(newW - (addIconSizePx * 3 / 4));
					// The drawn y is the target when the menu is open, else the collapsed y newH -
					// I - A, which equals the first target when padding is zero; a closed item is
					// also made fully transparent.
					v.setCurrentY(viewState == ViewState.MENU_OPEN ?
							v.getTargetY() : newH -  paddingPx - iconSizePx - addIconSizePx);
					v.setAlpha(viewState == ViewState.MENU_OPEN ? 255 : 0);
				} else {
					v.setTargetX(v.getTargetX() + deltaX);
					v.setTargetY(v.getTargetY() + deltaY);
					v.setCurrentX(v.getCurrentX() + deltaX);
					v.setCurrentY(v.getCurrentY() + deltaY);
				}
				i++;
			}
			isAvailableSettingListChanged = false;
			recalcChoosenSettingViewCoords(oldW, oldH, newW, newH);
			if ((addSettingView.getTargetX() == 0) && (addSettingView.getTargetY() == 0)) {
				// The setters return what they store, so current and target get the same spot: the
				// toggle's top-left at (newW - A, newH - A).
				addSettingView.setTargetX(addSettingView.setCurrentX(newW - paddingPx - addIconSizePx));
				addSettingView.setTargetY(addSettingView.setCurrentY(newH - paddingPx - addIconSizePx));
			} else {
				addSettingView.setTargetX(addSettingView.getTargetX() + deltaX);
				addSettingView.setTargetY(addSettingView.getTargetY() + deltaY);
				addSettingView.setCurrentX(addSettingView.getCurrentX() + deltaX);
				addSettingView.setCurrentY(addSettingView.getCurrentY() + deltaY);
			}
		}
	}

	/**
	 * Slot i goes at x = i * (I + 2p) and y = newH - I - p, fully opaque; with I=100 the third
	 * item sits at x 200. Only newH is read, so callers may pass the current size for both pairs.
	 */
	private void recalcChoosenSettingViewCoords(int oldW, int oldH,
			int newW, int newH) {
		int i = 0;
		for (SettingView v : choosenSettingViewList) {
			v.setTargetX((2 * paddingPx + iconSizePx) * i);
			v.setTargetY(newH - (paddingPx + iconSizePx));
			v.setCurrentX((2 * paddingPx + iconSizePx) * i);
			v.setCurrentY(newH - (paddingPx + iconSizePx));
			v.setAlpha(255);
			i++;
		}
	}

	/**
	 * Takes the spec sizes whatever their mode, re-lays out from the previous size to the new one,
	 * then refreshes the animator ranges, which read the updated height field.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int oH = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
		int oW = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
		int oldH = height;
		int oldW = width;
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
		recalcViewCoords(oldW, oldH, width, height);
		menuOpenAnimation.initAnimation();
		setMeasuredDimension(oW, oH);
	}

	/**
	 * A touch is claimed on ACTION_DOWN only when it hits the toggle or, with the menu open, an
	 * available item; returning true there is what delivers the matching ACTION_UP here. Anything
	 * else goes to View's own handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (addSettingView.isTargeted(x, y)) {
				tappedSettingView = addSettingView;
				return true;
			} else if (viewState == ViewState.MENU_OPEN) {
				for (SettingView sv : availableSettingViewList) {
					if (sv.isTargeted(x, y)) {
						tappedSettingView = sv;
						Logger.print(TAG, "tappedSettingView = " + tappedSettingView.toString());
						return true;
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			Logger.print(TAG, "Action up");
			if (tappedSettingView != null) {
				// The toggle opens from INITIAL or closes from MENU_OPEN; in the animation states
				// neither call acts, so taps during an animation are dropped.
				if (tappedSettingView.equals(addSettingView)) {
					if (viewState == ViewState.INITIAL) {
						menuOpenAnimation.openMenu();
					} else if (viewState == ViewState.MENU_OPEN) {
						menuOpenAnimation.closeMenu();
					}
					return true;
				} else if (tappedSettingView.value == null) {
					// A chosen item with the same code is dropped first, so picking a setting
					// again replaces its entry instead of adding a second one.
					Iterator<SettingView> it = choosenSettingViewList.iterator();
					while (it.hasNext()) {
						SettingView sv = it.next();
						if (sv.details.getCode() == tappedSettingView.details.getCode()) {
							it.remove();
							break;
						}
					}
					Logger.print(TAG, "creating new choosend setting view");
					SettingView newSV = new SettingView();
					newSV.details = tappedSettingView.details;
					// The chosen copy starts with the first allowed value, or Ws_Value.EMPTY_VALUE
					// when that list is empty.
					newSV.value =
							tappedSettingView.details.getAvailableValues().size() > 0 ? (Ws_Value) tappedSettingView.details.getAvailableValues().get(0) : Ws_Value.EMPTY_VALUE;
					choosenSettingViewList.add(newSV);
					recalcChoosenSettingViewCoords(width, height, width, height);
					// The picked item leaves the column; the flag makes the next layout re-stack
					// the remaining items without a gap, and initAnimation then retargets their y
					// ranges.
					it = availableSettingViewList.iterator();
					while (it.hasNext()) {
						SettingView sv = it.next();
						if (sv.details.getCode() == tappedSettingView.details.getCode()) {
							it.remove();
							break;
						}
					}
					isAvailableSettingListChanged = true;
					recalcViewCoords(width, height, width, height);
					menuOpenAnimation.initAnimation();
					postInvalidate();
					return true;
				}
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Painted back to front: the column, then the chosen row, then the toggle on top.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (SettingView v : availableSettingViewList) {
			drawAvailableSettingView(canvas, v);
		}
		for (SettingView v : choosenSettingViewList) {
			drawChoosenSettingView(canvas, v);
		}
		drawAddSettingIcon(canvas);
	}

	private void drawChoosenSettingView(Canvas canvas, SettingView v) {
		// The condition lists every ViewState value, so chosen items are drawn in any state, with
		// the same drawing code as available items.
		if ((viewState == ViewState.MENU_CLOSE_ANIMATION)
				|| (viewState == ViewState.MENU_OPEN)
				|| (viewState == ViewState.MENU_OPEN_ANIMATION)
				|| (viewState == ViewState.INITIAL)) {
			availableSettingPaint.setAlpha(v.getAlpha());
			availableSettingPaint.setColor(v.details.getBackgroundColor());
			iconDrawRect.left = v.getCurrentX();
			iconDrawRect.top = v.getCurrentY();
			iconDrawRect.right = iconDrawRect.left + iconSizePx;
			iconDrawRect.bottom = iconDrawRect.top + iconSizePx;
			// Items whose details give no icon are drawn as an outlined circle in the setting's
			// colour with the first letter of its name inside.
			if (v.getIcon() != null) {
				drawIcon(canvas, v.getIcon(), iconDrawRect, 1, availableSettingPaint);
			} else {
				canvas.drawCircle(v.getCurrentX() + iconSizePx/2, v.getCurrentY() + iconSizePx/2, iconSizePx/2, availableSettingPaint);
				canvas.drawText(v.details.getName().substring(0, 1), v.getCurrentX() + iconSizePx/3, v.getCurrentY() + iconSizePx*2/3, availableSettingPaint);
			}
		}
	}

	private void drawAvailableSettingView(Canvas canvas, SettingView v) {
		// Available items are hidden in INITIAL and shown during both animations and while open.
		if ((viewState == ViewState.MENU_CLOSE_ANIMATION)
				|| (viewState == ViewState.MENU_OPEN)
				|| (viewState == ViewState.MENU_OPEN_ANIMATION)) {
			availableSettingPaint.setAlpha(v.getAlpha());
			availableSettingPaint.setColor(v.details.getBackgroundColor());
			iconDrawRect.left = v.getCurrentX();
			iconDrawRect.top = v.getCurrentY();
			iconDrawRect.right = iconDrawRect.left + iconSizePx;
			iconDrawRect.bottom = iconDrawRect.top + iconSizePx;
			if (v.getIcon() != null) {
				drawIcon(canvas, v.getIcon(), iconDrawRect, 1, availableSettingPaint);
			} else {
				canvas.drawCircle(v.getCurrentX() + iconSizePx/2, v.getCurrentY() + iconSizePx/2, iconSizePx/2, availableSettingPaint);
				canvas.drawText(v.details.getName().substring(0, 1), v.getCurrentX() + iconSizePx/3, v.getCurrentY() + iconSizePx*2/3, availableSettingPaint);
			}
		}
	}

	/**
	 * Draws the whole bitmap scaled into iconPlace after shrinking that rect in place about its
	 * centre by ratio; negative ratios clamp to 0 and 0 draws nothing. For a 100 px square and
	 * ratio 0.5, d is 25 and each edge moves in 25 px. Only the width is measured, so the rect is
	 * treated as square; every caller here passes 1.
	 */
	private void drawIcon(Canvas canvas, Bitmap bitmap, Rect iconPlace, float ratio, Paint paint) {
		if (ratio < 0) {
			ratio = 0;
		}
		if (ratio != 0) {
			int iconSize = iconPlace.right - iconPlace.left;
			int newIconSize = (int) (iconSize * ratio);
			if (iconSize != newIconSize) {
				int d = (iconSize - newIconSize) / 2;
				if (d != 0) {
					iconPlace.left += d;
					iconPlace.top += d;
					iconPlace.right -= d;
					iconPlace.bottom -= d;
				}
			}
			canvas.drawBitmap(bitmap, null, iconPlace, paint);
		}
	}

	/**
	 * The open bitmap shows while closed and during either animation; the close bitmap only once
	 * the menu is fully open.
	 */
	private void drawAddSettingIcon(Canvas canvas) {
		if ((viewState == ViewState.INITIAL) || (viewState == ViewState.MENU_OPEN_ANIMATION) || (viewState == ViewState.MENU_CLOSE_ANIMATION)) {
			if (menuOpenBitmap != null) {
				iconDrawRect.left = addSettingView.getCurrentX();
				iconDrawRect.top = addSettingView.getCurrentY();
				iconDrawRect.right = iconDrawRect.left + addIconSizePx;
				iconDrawRect.bottom = iconDrawRect.top + addIconSizePx;
				drawIcon(canvas, menuOpenBitmap, iconDrawRect, 1, addSettingPaint);
			} else {
				// fallback "+" sign
				canvas.drawCircle(addSettingView.getCurrentX() + iconSizePx/2, addSettingView.getCurrentY() + iconSizePx/2, iconSizePx/2, addSettingPaint);
				// One horizontal and one vertical segment through the centre of an icon-sized box,
				// four floats each.
				canvas.drawLines(new float[] {
					addSettingView.getCurrentX() + paddingPx, addSettingView.getCurrentY() + iconSizePx/2,
					addSettingView.getCurrentX() + iconSizePx - paddingPx, addSettingView.getCurrentY() + iconSizePx/2,
					addSettingView.getCurrentX() + iconSizePx/2, addSettingView.getCurrentY() + paddingPx,
					addSettingView.getCurrentX() + iconSizePx/2, addSettingView.getCurrentY() + iconSizePx - paddingPx
				}, addSettingPaint);
			}
		} else if (viewState == ViewState.MENU_OPEN) {
			if (menuCloseBitmap != null) {
				iconDrawRect.left = addSettingView.getCurrentX();
				iconDrawRect.top = addSettingView.getCurrentY();
				iconDrawRect.right = iconDrawRect.left + addIconSizePx;
				iconDrawRect.bottom = iconDrawRect.top + addIconSizePx;
				drawIcon(canvas, menuCloseBitmap, iconDrawRect, 1, addSettingPaint);
			} else {
				// fallback "x" sign
				canvas.drawCircle(addSettingView.getCurrentX() + iconSizePx/2, addSettingView.getCurrentY() + iconSizePx/2, iconSizePx/2, addSettingPaint);
				// The two diagonals of the box, each inset by a quarter of the icon size at both
				// ends.
				canvas.drawLines(new float[] {
					addSettingView.getCurrentX() + iconSizePx/4, addSettingView.getCurrentY() + iconSizePx/4,
					addSettingView.getCurrentX() + iconSizePx - iconSizePx/4, addSettingView.getCurrentY() + iconSizePx - iconSizePx/4,
					addSettingView.getCurrentX() + iconSizePx - iconSizePx/4, addSettingView.getCurrentY() + iconSizePx/4,
					addSettingView.getCurrentX() + iconSizePx/4, addSettingView.getCurrentY() + iconSizePx - iconSizePx/4
				} , addSettingPaint);
			}
		}
	}

	/**
	 * Holds one set that opens and one that closes, each playing every item's own show or hide set
	 * together; both share one listener that moves viewState on to MENU_OPEN or INITIAL when a run
	 * finishes.
	 */
	class MenuOpenAnimation {
		private AnimatorSet expandAvailableOptions = new AnimatorSet();
		private AnimatorSet collapseAvailableOptions = new AnimatorSet();
		/**
		 * Set by onAnimationCancel; the animator then calls onAnimationEnd, which sees it, skips
		 * the state change and clears it.
		 */
		private boolean animationCancelled = false;

		/**
		 * True until the first initAnimation builds the animators; later calls only retarget them.
		 */
		private boolean newInstance = true;

		private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!animationCancelled) {
					// These animators never move the toggle, so this keeps its target x equal to
					// its current x.
					addSettingView.setTargetX(addSettingView.getCurrentX());
					switch (viewState) {
					case MENU_OPEN_ANIMATION:
						viewState = ViewState.MENU_OPEN;
						break;
					case MENU_CLOSE_ANIMATION:
						viewState = ViewState.INITIAL;
						break;
					default:
						break;
					}
				}
				animationCancelled = false;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				addSettingView.setCurrentX(addSettingView.getTargetX());
				animationCancelled = true;
			}
		};

		/**
		 * Attached only to the alpha animators; each runs as long as its paired y animator, so
		 * these per-frame redraws also show the y movement.
		 */
		private ValueAnimator.AnimatorUpdateListener animatorUpdateListener =
				new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				postInvalidate();
			}
		};

		public MenuOpenAnimation() {
			initAnimation();
		}

		/**
		 * The first call builds the animators. Later calls only refresh the y ranges, between the
		 * collapsed y and each item's target y.
		 */
		public void initAnimation() {
			if (newInstance) {
				// delay is used as each item's duration, not a start delay: 100 ms for the first
				// item, 150 ms for the second, and so on, so with all sets started together the
				// higher items finish later.
				int delay = 100;
				List<Animator> showList = new ArrayList<Animator>();
				List<Animator> hideList = new ArrayList<Animator>();
				for (SettingView view : availableSettingViewList) {
				    // The property names must match SettingView's setAlpha/getAlpha and
				    // setCurrentY/getCurrentY, which ObjectAnimator looks up by name.
				    ObjectAnimator alpha = ObjectAnimator.ofInt(view, "alpha", 0, 255);
				    alpha.addUpdateListener(animatorUpdateListener);
				    ObjectAnimator reverseAlpha = ObjectAnimator.ofInt(view, "alpha", 255, 0);
				    reverseAlpha.addUpdateListener(animatorUpdateListener);
				    // When this runs from the constructor these y values are still zero; the else
				    // branch below replaces them.
				    ObjectAnimator expand = ObjectAnimator.ofInt(view, "currentY", view.getCurrentY(), view.getTargetY());
				    ObjectAnimator collapse = ObjectAnimator.ofInt(view, "currentY", view.getTargetY(), view.getCurrentY());
				    // Now play them together.
				    view.showAnimator = new AnimatorSet();
				    ((AnimatorSet) view.showAnimator).play(alpha).with(expand);
				    ((AnimatorSet) view.showAnimator).setDuration(delay);
				    showList.add(view.showAnimator);
				    view.hideAnimator = new AnimatorSet();
				    ((AnimatorSet) view.hideAnimator).play(reverseAlpha).with(collapse);
				    ((AnimatorSet) view.hideAnimator).setDuration(delay);
				    hideList.add(view.hideAnimator);
				    delay += 50;
				}
				expandAvailableOptions.playTogether(showList);
				collapseAvailableOptions.playTogether(hideList);
				expandAvailableOptions.addListener(animatorListener);
				collapseAvailableOptions.addListener(animatorListener);
				newInstance = false;
			} else {
				for (SettingView view : availableSettingViewList) {
					// The collapsed y is the spot just above the toggle; show runs from it to the
					// target and hide runs back, while the alpha ranges stay 0 to 255.
					int collapsedY = height - paddingPx - iconSizePx - addIconSizePx;
					AnimatorSet animator = (AnimatorSet) view.showAnimator;
					List<Animator> childs = animator.getChildAnimations();
					for (Animator child : childs) {
						// Every child is an ObjectAnimator, since only those were added to these
						// sets.
						ObjectAnimator oa = (ObjectAnimator) child;
						if (oa.getPropertyName().equals("currentY")) {
							oa.setIntValues(collapsedY, view.getTargetY());
						}
					}
					animator = (AnimatorSet) view.hideAnimator;
					childs = animator.getChildAnimations();
					for (Animator child : childs) {
						ObjectAnimator oa = (ObjectAnimator) child;
						if (oa.getPropertyName().equals("currentY")) {
							oa.setIntValues(view.getTargetY(), collapsedY);
						}
					}
				}
			}
		}

		/**
		 * Starts only from INITIAL, so a repeated tap while opening or open does nothing.
		 */
		public void openMenu() {
			if (viewState == ViewState.INITIAL) {
				viewState = ViewState.MENU_OPEN_ANIMATION;
				expandAvailableOptions.start();
			}
		}

		/**
		 * Starts only from MENU_OPEN.
		 */
		public void closeMenu() {
			if (viewState == ViewState.MENU_OPEN) {
				viewState = ViewState.MENU_CLOSE_ANIMATION;
				collapseAvailableOptions.start();
			}
		}
	}

	/**
	 * One icon slot: details and value describe the setting, current position and alpha are what
	 * gets drawn and animated, and target position is where it rests.
	 */
	class SettingView {
		private int currentX;
		private int currentY;
		ReservationSettingDetails details;
		private int alpha = 255;
		/**
		 * Null for available items and set for chosen copies; onTouchEvent relies on this.
		 */
		Ws_Value value = null;
		private boolean isAddSetting = false;

		Animator showAnimator;

		Animator hideAnimator;

		/**
		 * Resting position; recalcViewCoords reads (0, 0) as never placed.
		 */
		private int targetX;
		private int targetY;


		public SettingView() {
		}
		
		public SettingView(boolean isAddSetting) {
			this.isAddSetting = isAddSetting;
		}
		
		public boolean isAddSetting() {
			return isAddSetting;
		}
		/**
		 * Hit test against the square at the current position with edges excluded: for a 100 px
		 * item at (50, 50), x and y must be in 51 to 149.
		 */
		public boolean isTargeted(int x, int y) {
			return (x - getCurrentX() > 0) && (x - getCurrentX() < (isAddSetting ? addIconSizePx : iconSizePx)) &&
					(y - getCurrentY() > 0) && (y - getCurrentY() < (isAddSetting ? addIconSizePx : iconSizePx));
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof SettingView) {
				SettingView s = (SettingView) o;
				return (isAddSetting() && s.isAddSetting()) || (this.details == s.details); 
			}
			return false;
		}

		public int getCurrentX() {
			return currentX;
		}

		/**
		 * Returns the stored value so the call can feed another setter, as recalcViewCoords does
		 * for the toggle.
		 */
		public int setCurrentX(int currentX) {
			this.currentX = currentX;
			return currentX;
		}

		public int getCurrentY() {
			return currentY;
		}

		public int setCurrentY(int currentY) {
			this.currentY = currentY;
			return currentY;
		}

		public int getAlpha() {
			return alpha;
		}

		public void setAlpha(int alpha) {
			this.alpha = alpha;
		}

		public int getTargetX() {
			return targetX;
		}

		public void setTargetX(int targetX) {
			this.targetX = targetX;
		}

		public int getTargetY() {
			return targetY;
		}

		public void setTargetY(int targetY) {
			this.targetY = targetY;
		}
		public Bitmap getIcon() {
			return details != null ? details.getIcon() : null;
		}
	}

	/**
	 * Cycle: INITIAL, MENU_OPEN_ANIMATION, MENU_OPEN, MENU_CLOSE_ANIMATION, then back to INITIAL.
	 */
	enum ViewState {INITIAL, MENU_OPEN, MENU_OPEN_ANIMATION, MENU_CLOSE_ANIMATION}

}
