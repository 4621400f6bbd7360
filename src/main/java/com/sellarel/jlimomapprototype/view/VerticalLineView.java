/*
 * Draws a vertical grey line through the horizontal centre and an optional circle centred in the
 * view. The line covers the top half, the bottom half, the full height or nothing, depending on
 * the line type. Its fill and border circles are drawn separately and use a halved radius when the
 * tablet flag is set. Each setter that changes what is drawn requests a redraw through
 * postInvalidate, so the setters can be called from any thread.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class VerticalLineView extends View {

    private Paint paint = new Paint();
    private CenterLineViewType viewType = CenterLineViewType.BOTH;

    private boolean drawCircle = false;
    private boolean drawCircleBorder = false;
    private Paint circlePaint = new Paint();
    private Paint circleBorderPaint = new Paint();
    /**
     * The radius is in pixels and applies to both the filled circle and the border circle.
     */
    private int circleRadiusPx = 20;

    /**
     * The draw pass only reads this flag. Setting it triggers no redraw, so the change shows on
     * the next invalidation.
     */
    private boolean isTabletSize;



    public VerticalLineView(Context context) {
        super(context);
        init();
    }

    public VerticalLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VerticalLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        paint.setColor(Color.GRAY);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);

        circlePaint.setColor(Color.GRAY);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        circleBorderPaint.setColor(Color.GRAY);
        circleBorderPaint.setAntiAlias(true);
        circleBorderPaint.setStyle(Paint.Style.STROKE);
        circleBorderPaint.setStrokeWidth(2);
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = getHeight();
        int width = getWidth();
        int startY = 0;
        int stopY = height;
        int xPos = width/2;

        // Before layout the size is zero, and the whole draw is skipped.
        if(height != 0 && width != 0) {
            // For a height of 100, BOTTOM draws the line from y 50 to 100, TOP from 0 to 50, and
            // BOTH from 0 to 100.
            if(CenterLineViewType.BOTTOM == viewType){
                startY = height/2;
            }else if(CenterLineViewType.TOP == viewType){
                stopY = height/2;
            }

            if(viewType != CenterLineViewType.NONE) {
                canvas.drawLine(xPos, startY, xPos, stopY, paint);
            }

            if (drawCircle) {
                // Tablets draw the circle at half the radius
                if(getIsTablet()) canvas.drawCircle(width/2, height/2, circleRadiusPx/2, circlePaint);
                else canvas.drawCircle(width/2, height/2, circleRadiusPx, circlePaint);
            }

            // The border is drawn after the fill, so it sits on top of it. Either circle can be
            // drawn on its own.
            if (isDrawCircleBorder()){
                if (getIsTablet()) canvas.drawCircle(width/2, height/2, circleRadiusPx/2, getCircleBorderPaint());
                else canvas.drawCircle(width/2, height/2, circleRadiusPx, getCircleBorderPaint());

            }
        }

    }


    public void setCenterLineViewType(CenterLineViewType type){
        viewType = type;
        postInvalidate();
    }

    public boolean isDrawCircle() {
        return drawCircle;
    }

    public void setDrawCircle(boolean drawCircle) {
        this.drawCircle = drawCircle;
        postInvalidate();
    }

    public int getCircleRadiusPx() {
        return circleRadiusPx;
    }

    public void setCircleRadiusPx(int circleRadiusPx) {
        this.circleRadiusPx = circleRadiusPx;
        postInvalidate();
    }

    public boolean isDrawCircleBorder() {
        return drawCircleBorder;
    }

    public void setDrawCircleBorder(boolean drawCircleBorder) {
        this.drawCircleBorder = drawCircleBorder;
        postInvalidate();
    }

    public Paint getCircleBorderPaint() {
        return circleBorderPaint;
    }

    /**
     * The paint is used as given, not copied, so later changes to it affect the next draw.
     */
    public void setCircleBorderPaint(Paint circleBorderPaint) {
        this.circleBorderPaint = circleBorderPaint;
        postInvalidate();
    }

    public void setCirclePaint(Paint circlePaint) {
        this.circlePaint = circlePaint;
        postInvalidate();
    }

    public void setIsTablet(Boolean bool) {
        this.isTabletSize = bool;
    }

    public Boolean getIsTablet() {
        return this.isTabletSize;
    }

    public enum CenterLineViewType{
        TOP,
        BOTTOM,
        BOTH,
        NONE
    }

}
