/*
 * A RelativeLayout that paints a white rounded rectangle across its whole bounds before its own
 * drawing and its children, which gives it a rounded card background with 40 dp corners.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.utils.DisplayUtils;

public class SettingValueDlgView extends RelativeLayout
{
    public SettingValueDlgView(Context context)
    {
        super(context);
        init();
    }

    public SettingValueDlgView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SettingValueDlgView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private Paint paint = new Paint();
    private float cornerRadius;
    private RectF rect = new RectF();

    private void init()
    {
        // ViewGroups skip draw() by default, so this flag has to be cleared for the override below
        // to run.
        setWillNotDraw(false);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.WHITE);
        cornerRadius = DisplayUtils.dp2pixel(getContext(), 40);
    }

    @Override
    public void draw(Canvas canvas)
    {
        int h = getHeight();
        int w = getWidth();

        // Before the first layout, when the size is zero, only the normal drawing runs.
        if (h != 0 && w != 0)
        {
            rect.top = 0;
            rect.bottom = h;
            rect.left = 0;
            rect.right = w;

            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        }

        // Calling super afterwards draws the view's own background and its children over the
        // rounded shape.
        super.draw(canvas);
    }
}
