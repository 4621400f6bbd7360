package com.sellarel.jlimomapprototype.utils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Converts density-independent pixels to pixels for the context's screen.
     */
    public static float dp2pixel(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float dp2pixel(Context context, int dp) {
        return dp2pixel(context, (float) dp);
    }

    public static float dp2pixel(Context context, long dp) {
        return dp2pixel(context, (float) dp);
    }

    /**
     * Puts the display's width and height in pixels into size.
     */
    public static void getDisplaySize(Display display, Point size) {
        display.getSize(size);
    }

    /**
     * The default display's width and height in pixels.
     */
    public static Point getDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        getDisplaySize(wm.getDefaultDisplay(), size);
        return size;
    }

    /**
     * View.setBackground where it exists (API 16), setBackgroundDrawable before. null removes the
     * background.
     */
    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable background) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }
}
