/*
 * Each draw pass strokes one line with a shared gray Paint, which every constructor prepares
 * through init.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a horizontal line through the vertical centre over the whole width; the sibling of
 * VerticalLineView.
 */
public class HorizontalLineView extends View {

    private Paint paint = new Paint();

    public HorizontalLineView(Context context) {
        super(context);
        init();
    }

    public HorizontalLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HorizontalLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        paint.setColor(Color.GRAY);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // The width is in canvas pixels, not dp, so the line looks thinner on denser screens.
        paint.setStrokeWidth(2);
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = getHeight();
        int width = getWidth();
        // Integer division rounds down: a height of 5 gives yPos 2, so the 2 px stroke covers y 1
        // to 3.
        int yPos = height/2;

        // Before layout both sizes are zero, so nothing is drawn.
        if(height != 0 && width != 0) {
            canvas.drawLine(0, yPos, width, yPos, paint);
        }
    }

}
