/*
 * Draws one bitmap, loaded from the assets through IconUtils or set directly, inside the view's
 * padded area over a background paint. onMeasure sizes the view from the bitmap and the measure
 * specs and keeps the result in fields that onDraw reads. Nothing is drawn until a bitmap is set
 * and the view has been measured to a non-zero size. Setting a bitmap requests a new layout and a
 * redraw.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.sellarel.jlimomapprototype.utils.IconUtils;

public class IconView extends View {
    public static final String TAG = IconView.class.getCanonicalName();
    private Bitmap icon = null;
    private Rect iconPlace = new Rect();
    private Paint paint = new Paint();
    /**
     * Last measured size, written by onMeasure and read by onDraw.
     */
    private int h, w;
    private Paint iconBackPaint = new Paint();
    /**
     * Opaque white by default; applied to the background paint on each draw.
     */
    private int backPaintColor = Color.parseColor("#ffffffff");

    public IconView(Context context) {
        super(context);
        init();
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {
        paint.setAntiAlias(true);
        iconBackPaint.setAntiAlias(true);
        iconBackPaint.setColor(backPaintColor);
        iconBackPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (icon == null || h == 0 || w == 0) {
            return;
        }
        // The box is the measured size minus padding, and the Rect is reused on every draw.
        iconPlace.top = getPaddingTop();
        iconPlace.left = getPaddingLeft();
        iconPlace.right = w - getPaddingRight();
        iconPlace.bottom = h - getPaddingBottom();
        iconBackPaint.setColor(backPaintColor);
        IconUtils.drawIcon(canvas, icon, iconPlace, 1f, paint, iconBackPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int w_mode = MeasureSpec.getMode(widthMeasureSpec);
        final int w_size = MeasureSpec.getSize(widthMeasureSpec);
        final int h_mode = MeasureSpec.getMode(heightMeasureSpec);
        final int h_size = MeasureSpec.getSize(heightMeasureSpec);
        int icon_h = 0;
        int icon_w = 0;
        if (icon != null) {
            icon_h = icon.getHeight();
            icon_w = icon.getWidth();
        }
        int w, h;
        if (w_mode == MeasureSpec.EXACTLY) {
            w = w_size;
        } else if (w_mode == MeasureSpec.AT_MOST) {
            // Keeps the icon's aspect ratio against the height spec size, capped at the width spec
            // size. A 100x50 icon with a height size of 200 gives a width of 400 when the width
            // size allows it. An icon of height 0 gives 0.
            w = Math.min(w_size, icon_h != 0 ? (int) (((float) icon_w) * h_size / icon_h) : 0);
        } else {
            // An unspecified width takes the bitmap's own width; EXACTLY uses the spec size.
            w = icon_w;
        }
        if (h_mode == MeasureSpec.EXACTLY) {
            h = h_size;
        } else if (h_mode == MeasureSpec.AT_MOST) {
            // Height follows the width spec size at the icon's ratio and is not limited by the
            // height size: a 100x50 icon with a width size of 300 gives 150.
            h = icon_w != 0 ? (int) (((float) icon_h) * w_size / icon_w) : 0;
        } else {
            h = icon_h;
        }

        this.h = h;
        this.w = w;
        setMeasuredDimension(w, h);
    }

    public void setIcon(String assets) {
        // Without a context or with a null name the icon is cleared, but no layout or redraw is
        // requested.
        if (getContext() == null || assets == null) {
            icon = null;
        } else {
            icon = IconUtils.loadIcon(getContext(), assets);
            requestLayout();
            postInvalidate();
        }

    }

    public void setIcon(Bitmap b) {
        icon = b;
        requestLayout();
        postInvalidate();
    }

    public int getBackPaintColor() {
        return backPaintColor;
    }

    /**
     * Takes effect on the next draw, as no redraw is requested here.
     */
    public void setBackPaintColor(int backPaintColor) {
        this.backPaintColor = backPaintColor;
    }
}
