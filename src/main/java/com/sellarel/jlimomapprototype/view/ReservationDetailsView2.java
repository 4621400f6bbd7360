/*
 * A custom view that draws a round add button in its bottom-right corner and switches between a
 * closed and an opened state when that button is tapped. While opened, a vertical menu with one
 * icon per available reservation setting is drawn above the button. Tapping a menu icon adds that
 * setting to the selected set, gives it a true value and closes the menu. While closed, the
 * selected settings are drawn in a horizontal strip to the left of the button. The layout
 * rectangles are computed from the view size during measuring and stored on the icon objects, so
 * hit-testing and drawing read the same rectangles.
 */
package com.sellarel.jlimomapprototype.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSetting;
import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSettingDetails;
import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSettingValue;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReservationDetailsView2 extends View
{
    public static final String TAG = ReservationDetailsView2.class.getCanonicalName();

    /**
     * Sizes are given in density-independent pixels and converted once to pixels by the final
     * fields below.
     */
    private static final int ICON_SIZE_DP = 50;
    private static final int ADD_ICON_SIZE_DP = 70;
    private static final int PADDING_DP = 3;



    public ReservationDetailsView2(Context context)
    {
        super(context);
        init();
    }

    public ReservationDetailsView2(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ReservationDetailsView2(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * Holds one icon per available setting, in the order ReservationSetting returns them; the menu
     * stacks them upward from the add button in this order.
     */
    private List<SettingView>           availableSettingViewList = new ArrayList<>();
    /**
     * Holds the settings the user has picked. Being a HashSet, adding one twice has no effect, and
     * the strip's right-to-left order follows the set's iteration order rather than the order of
     * picking.
     */
    private Set<SettingView>            selectedSettingViewSet = new HashSet<>();
    /**
     * Records the icon hit by the last ACTION_DOWN; ACTION_UP reads it to decide between toggling
     * the menu and selecting a setting.
     */
    private IconView                    tappedSettingView = null;
    private AddButtonView               addButtonView;

    /**
     * Last measured size, reused by calcSelectedItems when a setting is added during touch
     * handling, outside a measure pass.
     */
    private int                         width = 0;
    private int                         height = 0;

    private ViewState                   viewState = ViewState.MENU_CLOSED;

    private RectF                       menuRect = new RectF();
    private RectF                       selectedItemsRect = new RectF();


    private Paint                       addSettingPaint;
    private Paint                       availableSettingPaint;

    private Paint                       menuBackgroundPaint;
    private Paint                       valueBackgroundPaint;


    /**
     * Field initializers run after super(context) and before init(), so getContext() is already
     * usable here.
     */
    private final int                   iconSizePx = (int) DisplayUtils.dp2pixel(getContext(), ICON_SIZE_DP);
    private final int                   addIconSizePx = (int) DisplayUtils.dp2pixel(getContext(), ADD_ICON_SIZE_DP);
    private final int                   paddingPx = (int) DisplayUtils.dp2pixel(getContext(), PADDING_DP);

    private void init()
    {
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

        menuBackgroundPaint = new Paint();
        menuBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        menuBackgroundPaint.setAntiAlias(true);
        menuBackgroundPaint.setColor(Color.WHITE);

        valueBackgroundPaint = new Paint();
        valueBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        valueBackgroundPaint.setAntiAlias(true);
        valueBackgroundPaint.setColor(Color.GRAY);


        // Each SettingView created here shares the same yellow stroke paint.
        List<ReservationSettingDetails> availableSettings = ReservationSetting.getAvailableSettings(getContext());
        for (ReservationSettingDetails details : availableSettings)
        {
            SettingView sv = new SettingView(details);
            sv.setPaint(availableSettingPaint);
            availableSettingViewList.add(sv);
        }
        addButtonView = new AddButtonView(IconUtils.loadIcon(getContext(), "menu_open.png"));
        addButtonView.setPaint(addSettingPaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Each dimension is the spec's size whatever its mode, so the view takes all the space the
        // parent offers.
        int w = widthMeasureSpec;
        int h = heightMeasureSpec;

        int oldHeight = this.height;
        int oldWidth = this.width;

        this.width = MeasureSpec.getSize(w);
        this.height = MeasureSpec.getSize(h);

        // Positions are recomputed on every measure pass so that they follow size changes.
        calcViewPosition(this.width, this.height);

        int oW = MeasureSpec.makeMeasureSpec(this.width, MeasureSpec.EXACTLY);
        int oH = MeasureSpec.makeMeasureSpec(this.height, MeasureSpec.EXACTLY);

        setMeasuredDimension(oW, oH);
    }

    private void calcViewPosition(int w, int h)
    {
        // Nothing is positioned until both dimensions are non-zero; until then the rectangles keep
        // their previous values.
        if (w == 0 || h == 0) return;

        calcAddView(w, h);
        calcMenuView(w, h);
        calcSelectedItems(w, h);
    }

    /**
     * Lays the selected icons out right to left, ending at the button's left edge. With iconSizePx
     * 50, addIconSizePx 70, paddingPx 3, two selected settings, w 1000 and h 800: menuW is
     * 100+6+35=141, so the background spans 824..965 × 730..800 and reaches the button's
     * horizontal centre. With delta 10, icon 0 gets 880..930 × 740..790 and icon 1 gets 830..880.
     */
    private void calcSelectedItems(int w, int h)
    {
        int settingSize = selectedSettingViewSet.size();
        // With nothing selected, selectedItemsRect keeps its old value; drawSelectedSetting
        // returns before drawing it in that case.
        if (settingSize == 0) return;

        int menuH = addIconSizePx;
        int menuW = iconSizePx * settingSize + paddingPx * 2 + addIconSizePx / 2;
        selectedItemsRect.left = w - menuW - addIconSizePx / 2;
        selectedItemsRect.top = h - menuH;
        selectedItemsRect.right = w - addIconSizePx / 2;
        selectedItemsRect.bottom = h;

        int i = 0;
        int delta = (addIconSizePx - iconSizePx) / 2;
        for (SettingView sv : selectedSettingViewSet)
        {
            Rect r = sv.getSelectedRect();
            r.top = h - addIconSizePx + delta;
            r.left = w - addIconSizePx - iconSizePx * (i + 1);
            r.bottom = h - delta;
            r.right = w - addIconSizePx - iconSizePx * i;
            i++;
        }
    }

    /**
     * Stacks the menu icons upward from the button's top edge. With the same sizes, three settings
     * and h 800: menuH is 150+6+35=191, so the background spans 574..765 vertically over the right
     * 70 px and overlaps the top half of the button. Icon 0 takes rows 680..730 and icon 2 takes
     * 580..630, each inset by delta 10 from the right edge.
     */
    private void calcMenuView(int w, int h)
    {
        int settingSize = availableSettingViewList.size();
        if (settingSize == 0) return;

        int menuH = iconSizePx * settingSize + paddingPx * 2 + addIconSizePx / 2;
        int menuW = addIconSizePx;
        menuRect.left = w - menuW;
        menuRect.top = h - menuH - addIconSizePx / 2;
        menuRect.right = w;
        menuRect.bottom = h - addIconSizePx / 2;

        int i = 0;
        int delta = (addIconSizePx - iconSizePx) / 2;
        for (SettingView sv : availableSettingViewList)
        {
            Rect r = sv.getIconPlace();
            r.top = h - addIconSizePx - iconSizePx * (i + 1);
            r.left = w - iconSizePx - delta;
            r.bottom = h - addIconSizePx - iconSizePx * i;
            r.right = w - delta;
            i++;
        }
    }

    /**
     * The add button occupies a square of side addIconSizePx in the bottom-right corner.
     */
    private void calcAddView(int w, int h)
    {
        Rect r = addButtonView.getIconPlace();
        r.top = h - addIconSizePx;
        r.left = w - addIconSizePx;
        r.bottom = h;
        r.right = w;
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // The add button is tested before the menu, so it wins on the shared edge row,
                // which both hit tests include.
                if (addButtonView.isTargeted(x, y))
                {
                    tappedSettingView = addButtonView;
                    return true;
                }

                // Menu rectangles stay set while the menu is closed, so this state check keeps
                // taps on the hidden menu area from picking settings.
                if (viewState == ViewState.MENU_OPENED)
                {
                    for (SettingView sv : availableSettingViewList)
                        if (sv.isTargeted(x, y))
                        {
                            tappedSettingView = sv;
                            Logger.print(TAG, "tappedSettingView = " + tappedSettingView.toString());
                            return true;
                        }
                }

                // An unhandled down falls through to View.onTouchEvent.
                break;
            case MotionEvent.ACTION_UP:
                Logger.print(TAG, "Action up");
                if (tappedSettingView != null)
                {
                    // The add button only toggles between the two states.
                    if (tappedSettingView instanceof AddButtonView)
                    {
                        if (viewState == ViewState.MENU_CLOSED)
                            viewState = ViewState.MENU_OPENED;
                        else if (viewState == ViewState.MENU_OPENED)
                            viewState = ViewState.MENU_CLOSED;
                        postInvalidate();
                        return true;
                    }

                    // A setting that is already selected is ignored here, so tapping it again
                    // leaves the menu open and falls through to super.
                    if (!selectedSettingViewSet.contains(tappedSettingView) && tappedSettingView instanceof SettingView)
                    {
                        selectedSettingViewSet.add((SettingView) tappedSettingView);
                        ((SettingView) tappedSettingView).setValue(ReservationSettingValue.fromBoolean(true));
                        // The strip width depends on how many settings are selected, and
                        // postInvalidate does not trigger a new measure, so the strip is
                        // recomputed here.
                        calcSelectedItems(width, height);
                        viewState = ViewState.MENU_CLOSED;
                        postInvalidate();
                        return true;
                    }
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (viewState == ViewState.MENU_OPENED)
            drawMenu(canvas);
        else if (viewState == ViewState.MENU_CLOSED)
        {
            drawSelectedSetting(canvas);
        }

        // The button is drawn last so it sits over the menu or strip background that overlaps half
        // of it.
        addButtonView.drawIcon(canvas);
    }

    private void drawSelectedSetting(Canvas canvas)
    {
        if (selectedSettingViewSet.size() == 0) return;

        canvas.drawRoundRect(selectedItemsRect, 20, 20, menuBackgroundPaint);

        for (SettingView sv : selectedSettingViewSet)
        {
            sv.drawSelectedIcon(canvas);
        }
    }

    private void drawMenu(Canvas canvas)
    {
        int settingSize = availableSettingViewList.size();
        if (settingSize == 0) return;

        canvas.drawRoundRect(menuRect, 20, 20, menuBackgroundPaint);

        for (SettingView sv : availableSettingViewList)
        {
            // drawAmount adds a badge only for settings that have been given a value.
            sv.drawIcon(canvas);
            sv.drawAmount(canvas);
        }
    }

    /**
     * Base for every hit-testable icon: a bitmap, its target rectangle and a paint. The outer calc
     * methods write into the rectangle object returned by getIconPlace.
     */
    abstract class IconView
    {
        private Bitmap icon;
        private Rect iconPlace;
        private Paint paint;
        /**
         * Scale for the drawn icon; drawIcon treats 1 as full size and returns without drawing at
         * 0 or below.
         */
        private float ratio = 1;
        private int alpha = 255;

        public IconView(Bitmap icon)
        {
            this.icon = icon;
            iconPlace = new Rect();
        }

        public void setPaint(Paint paint)
        {
            this.paint = paint;
        }

        public void setIconPlace(Rect rect)
        {
            iconPlace = rect;
        }

        public Rect getIconPlace()
        {
            return iconPlace;
        }

        public void setRatio(float ratio)
        {
            this.ratio = ratio;
        }

        public float getRatio()
        {
            return ratio;
        }

        /**
         * A ratio below 1 shrinks iconPlace toward its centre in place. For example, width 50 with
         * ratio 0.5 gives newIconSize 25 and d 12, so each edge moves in by 12 px. The bitmap is
         * then scaled into rect, and the null source means the whole bitmap is used.
         */
        protected void drawIcon(Canvas canvas, Rect rect)
        {
            if (ratio < 0) ratio = 0;
            if (ratio == 0) return;

            // Only the width is measured, so the scaling assumes a square rectangle.
            int iconSize = iconPlace.right - iconPlace.left;
            int newIconSize = (int) (iconSize * ratio);

            if (iconSize != newIconSize)
            {
                int d = (iconSize - newIconSize) / 2;
                if (d != 0)
                {
                    iconPlace.left += d;
                    iconPlace.top += d;
                    iconPlace.right -= d;
                    iconPlace.bottom -= d;
                }
            }

            // The paint may be shared, so this alpha also applies to every other icon that uses
            // it.
            paint.setAlpha(alpha);

            canvas.drawBitmap(icon, null, rect, paint);
        }

        public void drawIcon(Canvas canvas)
        {
            drawIcon(canvas, iconPlace);
        }

        public boolean isTargeted(int x, int y)
        {
            return isTargeted(this.iconPlace, x, y);
        }

        /**
         * Edges count as hits, and a null rectangle never matches.
         */
        protected boolean isTargeted(Rect rect, int x, int y)
        {
            return rect != null &&
                    x >= rect.left &&
                    x <= rect.right &&
                    y >= rect.top &&
                    y <= rect.bottom;
        }

    }

    /**
     * Adds no behaviour; the separate type lets onTouchEvent tell the add button apart from
     * settings.
     */
    class AddButtonView extends IconView
    {
        public AddButtonView(Bitmap icon)
        {
            super(icon);
        }
    }

    /**
     * Each setting owns two rectangles: iconPlace for its slot in the vertical menu and
     * selectedRect for its slot in the horizontal strip.
     */
    class SettingView extends IconView
    {
        private ReservationSettingDetails   details;
        /**
         * Stays null until the setting is picked; drawAmount draws a badge only when this is
         * non-null.
         */
        private ReservationSettingValue     value = null;
        private Rect selectedRect = new Rect();

        public SettingView(ReservationSettingDetails details)
        {
            super(details.getIcon());
        }

        public void drawAmount(Canvas canvas)
        {
            if (this.value == null) return;

            // No badge is drawn while the rectangle is still empty, that is, before layout.
            if (getIconPlace().left == getIconPlace().right) return;
            if (getIconPlace().top == getIconPlace().bottom) return;

            Rect r = getIconPlace();
            // The badge is a circle of a quarter icon size, set in from the top-right corner by
            // its radius; a 50 px icon gives radius 12.5.
            float radius = iconSizePx / 4f;
            canvas.drawCircle(r.right - radius, r.top + radius, radius, valueBackgroundPaint);
        }

        public void setSelectedIconPlace(Rect rect)
        {
            this.selectedRect = rect;
        }

        public void drawSelectedIcon(Canvas canvas)
        {
            drawIcon(canvas, this.selectedRect);
        }

        public boolean isSelectedTargeted(int x, int y)
        {
            return isTargeted(selectedRect, x, y);
        }


        public boolean isSelected()
        {
            return this.value == null;
        }

        public ReservationSettingValue getValue()
        {
            return value;
        }

        public void setValue(ReservationSettingValue value)
        {
            this.value = value;
        }

        public Rect getSelectedRect()
        {
            return selectedRect;
        }
    }

    /**
     * Only the add button toggles between these states, and picking a setting returns the view to
     * MENU_CLOSED.
     */
    enum ViewState
    {
        MENU_CLOSED,
        MENU_OPENED
    }



}
