package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.sellarel.jlimomapprototype.utils.DisplayUtils;

/**
 * Button that draws a small filled triangle in its bottom right corner while drawCorner is set,
 * in the current text colour, to show that tapping it opens a choice.
 */
public class CornerMarkButton extends TrButton {

    /**
     * Length of the triangle's sides along the edges, in dp.
     */
    private int cornerSize = 10;
    private Paint cornerPaint = new Paint();
    private Path cornerPath = new Path();
    private boolean drawCorner = true;

    public CornerMarkButton(Context context) {
        super(context);
        init();
    }

    public CornerMarkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CornerMarkButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        cornerPaint.setAntiAlias(true);
        cornerPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int h = getHeight();
        final int w = getWidth();
        // Before layout the size is zero, so there is no corner to draw in.
        if (h == 0 || w == 0 || !drawCorner) {
            return;
        }
        final int cornerSizePx = (int) DisplayUtils.dp2pixel(getContext(), cornerSize);
        cornerPath.reset();
        cornerPath.moveTo(w, h - cornerSizePx);
        cornerPath.lineTo(w, h);
        cornerPath.lineTo(w - cornerSizePx, h);
        cornerPath.close();
        cornerPaint.setColor(getCurrentTextColor());
        canvas.drawPath(cornerPath, cornerPaint);
    }

    public void setDrawCorner(boolean drawCorner) {
        this.drawCorner = drawCorner;
        invalidate();
    }
}
