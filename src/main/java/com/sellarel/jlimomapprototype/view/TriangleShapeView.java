/*
 * Draws a downward-pointing triangle filled with the app's primary colour. The top corners sit at
 * (0,0) and (width,0), and the point is at the bottom centre. The path returns from the right
 * corner along a curve that sags below the top edge, so the top edge is concave.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.sellarel.jlimomapprototype.R;

public class TriangleShapeView extends View {

    public TriangleShapeView(Context context) {
        super(context);
        init();
    }

    public TriangleShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    private void init(){

    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(getContext() != null) {
            Path path = new Path();
            // With even-odd filling, any region the outline encloses twice would be left empty.
            path.setFillType(Path.FillType.EVEN_ODD);
            path.moveTo(0, 0);
            path.lineTo(getWidth()/2, getHeight());
            path.lineTo(getWidth(), 0);
            // The sag is measured from the width, not the height. For a width of 200, the points
            // run from (190,12) down to (100,22) at the middle and back up to (10,12), then close
            // to (0,0).
            path.lineTo((int) (getWidth() - getWidth() * 0.05), (int) (getWidth() * 0.06));
            path.lineTo((int) (getWidth() - getWidth() * 0.2), (int) (getWidth() * 0.07));
            path.lineTo((int) (getWidth() - getWidth() * 0.3), (int) (getWidth() * 0.09));
            path.lineTo((int) (getWidth() - getWidth() * 0.4), (int) (getWidth() * 0.1));
            path.lineTo((int) (getWidth() - getWidth() * 0.5), (int) (getWidth() * 0.11));
            path.lineTo((int) (getWidth() - getWidth() * 0.6), (int) (getWidth() * 0.1));
            path.lineTo((int) (getWidth() - getWidth() * 0.7), (int) (getWidth() * 0.09));
            path.lineTo((int) (getWidth() - getWidth() * 0.8), (int) (getWidth() * 0.07));
            path.lineTo((int) (getWidth() - getWidth() * 0.95), (int) (getWidth() * 0.06));
            path.close();

            Paint paint = new Paint();
            paint.setColor(ContextCompat.getColor(getContext(), R.color.company_primary));

            canvas.drawPath(path, paint);
        }
        super.onDraw(canvas);
    }

}
