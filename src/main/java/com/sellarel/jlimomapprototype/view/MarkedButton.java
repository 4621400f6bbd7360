/*
 * Draws a TrButton with an optional filled band along one edge and thin grey separator lines at
 * its left and right sides. onDraw lets the superclass paint the button first, then overlays the
 * band when marked and the separators unless the button is flagged as first or last in a row.
 * Sizes are held in dp and converted to pixels; the band size is converted on every draw, the
 * separator inset once in init. Only setMarked forces a redraw; the other setters take effect on
 * the next draw.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;

public class MarkedButton extends TrButton {

    private int markColor;
    private MarkDirection markDirection = MarkDirection.BOTTOM;
    /**
     * Band thickness in dp; e.g. at density 2 it becomes 16 px.
     */
    private int markSize = 8;
    private Paint markPaint = new Paint();
    private Rect markRect = new Rect();
    private boolean marked = false;

    private Paint sideLinesPaint = new Paint();
    /**
     * Inset in dp that shortens the separator lines at top and bottom; converted once into
     * sideLinesPaddingPx.
     */
    private int sideLinesPadding = 15;
    private int sideLinesPaddingPx = 0;
    /**
     * When true the left separator is not drawn; isLast does the same for the right one, so
     * buttons at the ends have no outer line.
     */
    private boolean isFirst = false;
    private boolean isLast = false;

    public MarkedButton(Context context) {
        super(context);
        init();
    }

    public MarkedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MarkedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        markPaint.setAntiAlias(true);
        markPaint.setStyle(Paint.Style.FILL);

        sideLinesPaint.setAntiAlias(true);
        sideLinesPaint.setStyle(Paint.Style.STROKE);
        sideLinesPaint.setColor(Color.parseColor("#ffa1a1a1"));
        sideLinesPaint.setStrokeWidth(2);
        sideLinesPaddingPx = (int) DisplayUtils.dp2pixel(getContext(), sideLinesPadding);

        markColor = getContext().getResources().getColor(R.color.company_primary);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int h = getHeight();
        final int w = getWidth();
        // Before layout the size is zero, so there is nothing to place the band or lines against.
        if (h == 0 || w == 0) {
            return;
        }

        if (isMarked()) {
            markPaint.setColor(markColor);
            final int markSizePx = (int) DisplayUtils.dp2pixel(getContext(), markSize);

            switch (markDirection) {
                case TOP:
                    markRect.top = 0;
                    markRect.bottom = markSizePx;
                    markRect.left = 0;
                    markRect.right = w;
                    break;
                case LEFT:
                    markRect.top = 0;
                    markRect.bottom = h;
                    markRect.left = 0;
                    markRect.right = markSizePx;
                    break;
                case RIGHT:
                    markRect.top = 0;
                    markRect.bottom = h;
                    markRect.left = w - markSizePx;
                    markRect.right = w;
                    break;
                // Default direction; e.g. h = 100 px and markSizePx = 16 give a band from y = 84
                // to 100 across the full width.
                case BOTTOM:
                    markRect.top = h - markSizePx;
                    markRect.bottom = h;
                    markRect.left = 0;
                    markRect.right = w;
                    break;
            }
            canvas.drawRect(markRect, markPaint);
        }

        if (!isFirst) {
            // x = 1 with a 2 px stroke keeps the line inside the view; with h = 100 px and a 30 px
            // inset it runs from y = 30 to 70.
            canvas.drawLine(1, sideLinesPaddingPx, 1, h - sideLinesPaddingPx, sideLinesPaint);
        }
        if (!isLast) {
            canvas.drawLine(w - 1, sideLinesPaddingPx, w - 1, h - sideLinesPaddingPx, sideLinesPaint);
        }
    }

    public MarkDirection getMarkDirection() {
        return markDirection;
    }

    public void setMarkDirection(MarkDirection markDirection) {
        this.markDirection = markDirection;
    }

    public int getMarkColor() {
        return markColor;
    }

    public void setMarkColor(int markColor) {
        this.markColor = markColor;
    }

    public int getMarkSize() {
        return markSize;
    }

    public void setMarkSize(int markSize) {
        this.markSize = markSize;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
        invalidate();
    }

    public boolean isLast() {
        return isLast;
    }

    public void setLast(boolean isLast) {
        this.isLast = isLast;
    }

    public boolean isFirst() {
        return isFirst;
    }

    public void setFirst(boolean isFirst) {
        this.isFirst = isFirst;
    }

    public static enum MarkDirection {
        TOP, BOTTOM, LEFT, RIGHT
    }
}
