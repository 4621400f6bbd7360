/*
 * A standalone view that shows one reservation setting as a circular icon: a ring or a filled
 * circle behind a bitmap, plus a numeric badge near the top-right corner for set values that are
 * not boolean. Its data comes from ReservationSettingDetails or from the individual setters.
 * Whether it counts as set depends on the Ws_Value it holds. Measuring derives a square side and a
 * ring radius from the smaller dimension, and drawing lays out every element from that side and
 * the padding.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSettingDetails;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.ws.obj.Ws_Value;

public class SettingView extends View
{
    public final static String TAG = SettingView.class.getCanonicalName();

    public SettingView(Context context)
    {
        super(context);
        init();
    }

    public SettingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SettingView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * Holds an alpha clamped to 0..255, so 300 becomes 255 and -5 becomes 0. setPaintAlpha stores
     * the reference it is given, so one instance can drive several views.
     */
    public static class PaintAlpha
    {
        private int alpha = 255;

        public PaintAlpha()
        {
        }

        public PaintAlpha(int alpha)
        {
            setAlpha(alpha);
        }

        public int getAlpha()
        {
            return alpha;
        }

        public void setAlpha(int alpha)
        {
            if (alpha > 255)
                this.alpha = 255;
            else if (alpha < 0)
                this.alpha = 0;
            else
                this.alpha = alpha;
        }
    }

    /**
     * cos 45°, used to place the badge centre on the ring's upper-right diagonal.
     */
    private static final float COS45 = 0.70710677f;


    private Bitmap icon;
    private Bitmap iconSelected;
    /**
     * Colours default to 0, which is fully transparent in ARGB, until they are set.
     */
    private int backgroundColor = 0;
    private int backgroundColorSelected = 0;
    private int amountBackgroundColor = 0;
    private int amountTextColor = 0;
    private Rect iconPlace = new Rect();
    private Ws_Value value;
    private Paint paint = new Paint();
    private Paint backCirclePaint = new Paint();
    private Paint amountBackPaint = new Paint();
    private Paint amountTextPaint = new Paint();
    /**
     * Starts at 28 dp and is replaced at every measure pass.
     */
    private int backRadius = 0;
    private boolean drawBackground = true;
    /**
     * When true, the unset colours, style and bitmap are always used, although a numeric badge is
     * still drawn.
     */
    private boolean ignoreSetState = false;
    private float densityMultiplier = 0;
    /**
     * Multiplied by display density in init to get the text size in pixels.
     */
    private final float AMOUNT_TEXT_SIZE = 14f;
    private Rect textBounds = new Rect();

    private PaintAlpha paintAlpha = new PaintAlpha();


    private void init()
    {
        paint.setAlpha(paintAlpha.getAlpha());
        paint.setAntiAlias(true);

        backCirclePaint.setAlpha(paintAlpha.getAlpha());
        backCirclePaint.setAntiAlias(true);
        // A 4 dp stroke is centred on the radius that onMeasure shrinks by 4 dp, so the ring stays
        // inside the square.
        backCirclePaint.setStrokeWidth(DisplayUtils.dp2pixel(getContext(), 4));
        backRadius = (int) DisplayUtils.dp2pixel(getContext(), 28);

        amountBackPaint.setAntiAlias(true);
        amountBackPaint.setColor(amountBackgroundColor);
        amountBackPaint.setStyle(Paint.Style.FILL);

        amountTextPaint.setAntiAlias(true);
        amountTextPaint.setColor(amountTextColor);

        densityMultiplier = getContext().getResources().getDisplayMetrics().density;
        amountTextPaint.setTextSize(AMOUNT_TEXT_SIZE * densityMultiplier);
        amountTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

    }

    /**
     * Copies the current PaintAlpha value into all four paints; onDraw calls it on every pass so
     * that changes to the shared PaintAlpha take effect.
     */
    private void setAlpha()
    {
        backCirclePaint.setAlpha(getPaintAlpha().getAlpha());
        paint.setAlpha(getPaintAlpha().getAlpha());
        amountBackPaint.setAlpha(getPaintAlpha().getAlpha());
        amountTextPaint.setAlpha(getPaintAlpha().getAlpha());
    }

    private int height = 0;
    private int width = 0;
    private int size = 0;

    /**
     * The square side is the smaller measured dimension. For example, 120×100 px at density 2
     * gives size 100 and backRadius 50-8=42.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        this.width = getMeasuredWidth();
        this.height = getMeasuredHeight();

        if (width < height)
            size = width;
        else
            size = height;

        backRadius = size / 2 - (int) DisplayUtils.dp2pixel(getContext(), 4);


        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Width and height are both size, so drawing uses the top-left size×size square.
        final int h = size;
        final int w = size;
        final int paddingTop = getPaddingTop();
        final int paddingLeft = getPaddingLeft();
        final int paddingBottom = getPaddingBottom();
        final int paddingRight = getPaddingRight();

        // Nothing is drawn until measuring has produced a size and both bitmaps are present.
        if (h == 0 || w == 0 || icon == null || iconSelected == null) return;

        setAlpha();
        // A set value gets the selected colour with a filled circle; otherwise the plain colour is
        // drawn as a ring.
        if (!ignoreSetState)
        {
            backCirclePaint.setColor(isSet() ? backgroundColorSelected : backgroundColor);
            backCirclePaint.setStyle(isSet() ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        } else
        {
            backCirclePaint.setColor(backgroundColor);
            backCirclePaint.setStyle(Paint.Style.STROKE);
        }

        amountBackPaint.setColor(amountBackgroundColor);
        amountTextPaint.setColor(amountTextColor);

        if (drawBackground)
        {
            canvas.drawCircle(w / 2, h / 2, backRadius, backCirclePaint);
        }
        // The icon fills the square minus the padding on each side.
        iconPlace.left = paddingLeft;
        iconPlace.top = paddingTop;
        iconPlace.right = w - paddingRight;
        iconPlace.bottom = h - paddingBottom;
        IconUtils.drawIcon(canvas, isSet() && !ignoreSetState ? iconSelected : icon, iconPlace, 1, paint);

        // The badge centre sits at 45° on the ring. With size 100 and backRadius 42, amountX is
        // 50+29=79 and amountY is 100-79=21, so the circle of radius 21 touches the top edge.
        if (isSet() && value.getType() != Ws_Value.ValueType.BOOLEAN)
        {
            int valueInt = value.getInt();
            int amountX = w / 2 + (int) (backRadius * COS45);
            int amountY = h - amountX;

            String text = String.valueOf(valueInt);
            // Text whose first character is '1' is drawn 5 px further left.
            int weirdLeftShift = 0;
            if (text != null && !text.equals(""))
                if (text.charAt(0) == '1')
                    weirdLeftShift = 5;

            // Fills textBounds with the pixel box of the text at the current paint size.
            amountTextPaint.getTextBounds(text, 0, text.length(), textBounds);

            // Text wider than 1.2× the badge radius (25.2 px in the example) gets a pill instead:
            // a rectangle sizeX wide extending left from the badge centre, capped by a second
            // circle at its left end, with the text starting at that left circle's centre.
            if (((textBounds.right - textBounds.left) > (amountY * 1.2f)))
            {
                int sizeX = textBounds.right - textBounds.left;
                int sizeY = textBounds.bottom - textBounds.top;
                canvas.drawCircle(amountX, amountY, amountY, amountBackPaint);
                canvas.drawRect(w - amountY - sizeX, 0, w - amountY, amountY * 2, amountBackPaint);
                canvas.drawCircle(w - amountY - sizeX, amountY, amountY, amountBackPaint);
                canvas.drawText(text, (textBounds.left + w - amountY - sizeX) - weirdLeftShift, (int) (sizeY / 2.0f) + amountY, amountTextPaint);
            } else
            {
                // Narrow text is centred in a single circle.
                canvas.drawCircle(amountX, amountY, amountY, amountBackPaint);
                canvas.drawText(text, amountX - ((textBounds.right - textBounds.left) / 2.0f) - weirdLeftShift, amountY + ((textBounds.bottom - textBounds.top) / 2.0f), amountTextPaint);
            }
        }


    }

    /**
     * A null argument is ignored. The amount colours are not taken from the details and keep their
     * current values.
     */
    public void setReservationSettingDetails(ReservationSettingDetails details)
    {
        if (details != null)
        {
            this.icon = details.getIcon();
            this.iconSelected = details.getIconSelected();
            this.backgroundColor = details.getBackgroundColor();
            this.backgroundColorSelected = details.getBackgroundColorSelected();
            this.value = details.getValue();

            // postInvalidate can be called from any thread.
            postInvalidate();
        }
    }

    public void setDrawBackground(boolean drawBackground)
    {
        this.drawBackground = drawBackground;
    }

    public PaintAlpha getPaintAlpha()
    {
        return paintAlpha;
    }

    public void setPaintAlpha(PaintAlpha paintAlpha)
    {
        this.paintAlpha = paintAlpha;
    }

    public boolean isIgnoreSetState()
    {
        return ignoreSetState;
    }

    public void setIgnoreSetState(boolean ignoreSetState)
    {
        this.ignoreSetState = ignoreSetState;
    }


    public Bitmap getIcon()
    {
        return icon;
    }

    public void setIcon(Bitmap icon)
    {
        this.icon = icon;
    }

    public Bitmap getIconSelected()
    {
        return iconSelected;
    }

    public void setIconSelected(Bitmap iconSelected)
    {
        this.iconSelected = iconSelected;
    }

    public void setViewBackgroundColor(int argb)
    {
        this.backgroundColor = argb;
    }

    public int getViewBackgroundColor()
    {
        return this.backgroundColor;
    }

    public int getBackgroundColorSelected()
    {
        return backgroundColorSelected;
    }

    public void setBackgroundColorSelected(int backgroundColorSelected)
    {
        this.backgroundColorSelected = backgroundColorSelected;
    }

    public Ws_Value getValue()
    {
        return value;
    }

    /**
     * Unlike setReservationSettingDetails, this setter and the others below do not request a
     * redraw, so changes appear on the next draw.
     */
    public void setValue(Ws_Value value)
    {
        this.value = value;
    }

    /**
     * A value counts as set when it is present and its type is not UNKNOWN; a BOOLEAN value counts
     * as set but gets no badge.
     */
    public boolean isSet()
    {
        return value == null || value.getType() == Ws_Value.ValueType.UNKNOWN ? false : true;
    }

    public int getAmountBackgroundColor()
    {
        return amountBackgroundColor;
    }

    public void setAmountBackgroundColor(int amountBackgroundColor)
    {
        this.amountBackgroundColor = amountBackgroundColor;
    }

    public int getAmountTextColor()
    {
        return amountTextColor;
    }

    public void setAmountTextColor(int amountTextColor)
    {
        this.amountTextColor = amountTextColor;
    }

}
