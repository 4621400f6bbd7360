/*
 * Draws a 25 x 50 dp pin bitmap, centred horizontally with its bottom edge on the view's vertical
 * centre. Its rectangle is recomputed on every draw from the current size. Nothing beyond super's
 * drawing appears while the view has no size or the bitmap is null.
 */
package com.sellarel.jlimomapprototype.view.mainscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;

public class PinView extends View {

    public static final String TAG = PinView.class.getCanonicalName();

    private Bitmap targetIcon;
    private int targetIconW;
    private int targetIconH;

    private Paint paint;


    private Rect targetIconPlace = new Rect();

    public PinView(final Context context) {
        super(context);
        init();
    }

    public PinView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PinView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setAntiAlias(true);

        // Loaded once; if loadIcon returns null, draw skips the pin.
        targetIcon = IconUtils.loadIcon(getContext(), "pin.png");

        targetIconW = (int) DisplayUtils.dp2pixel(getContext(), 25f);
        // At density 2 these give a 50 x 100 px pin.
        targetIconH = (int) DisplayUtils.dp2pixel(getContext(), 50f);
    }


    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final int h = getHeight();
        final int w = getWidth();
        // A view with zero width or height, or without a bitmap, keeps only what super drew.
        if (h == 0 || w == 0 || targetIcon == null) {
            return;
        }

        // The bottom is at h/2 and the top targetIconH above it, so with h 1600 and a 100 px tall
        // pin the bitmap spans y 700 to 800.
        targetIconPlace.top = h / 2 - targetIconH;
        targetIconPlace.bottom =  h / 2;
        targetIconPlace.left = w / 2 - targetIconW/ 2;
        targetIconPlace.right =  w / 2 + targetIconW / 2;


        IconUtils.drawIcon(canvas, targetIcon, targetIconPlace, 1, paint);

    }

}
