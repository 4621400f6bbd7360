/*
 * Draws a round Stops badge by hand: each onDraw stretches the stops.png bitmap over the whole
 * view and writes the translated word Stops centred on it, sized to fit the width.
 * determineMaxTextSize finds the text size by stepping upward one size at a time. Nothing is
 * cached, so the bitmap, the translation and the text size are all worked out again on every draw.
 */
package com.sellarel.jlimomapprototype.view.addressbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.translator.TranslationManager;
import com.sellarel.jlimomapprototype.translator.TranslatorFactory;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.view.TrTextView;

public class ToggleAddressBarButton extends View {

    private TrTextView buttonTitle;

    public ToggleAddressBarButton(Context context) {
        super(context);
        init();
    }

    public ToggleAddressBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init()
    {
        ImageView icon = new ImageView(getContext());
        icon.setImageBitmap(IconUtils.loadIcon(getContext(), "stops.png", (int) DisplayUtils.dp2pixel(getContext(), 44), (int) DisplayUtils.dp2pixel(getContext(), 44), IconUtils.ScaleMode.BY_HEIGHT));
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        icon.setLayoutParams(iconParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The null source rect takes the whole bitmap, which is stretched to the view's full
        // bounds whatever its own aspect ratio.
        Bitmap circleBitmap = IconUtils.loadIcon(getContext(), "stops.png", (int) DisplayUtils.dp2pixel(getContext(), 44), (int) DisplayUtils.dp2pixel(getContext(), 44), IconUtils.ScaleMode.BY_HEIGHT);
        Rect bitmapRect = new Rect(0,0,getWidth(), getHeight());
        canvas.drawBitmap(circleBitmap, null, bitmapRect, null);

        String title = "Stops";
        // Without a context the untranslated key is drawn; otherwise Stops is looked up for the
        // current language code.
        if(getContext() != null)
        {
            TranslationManager translationManager = TranslatorFactory.getTranslationManager(getContext());
            title = translationManager.getTranslation(AppState.getCurrentLangCode(getContext()), title);
        }

            Paint blackPaint = new Paint();
            blackPaint.setColor(Color.BLACK);
            blackPaint.setTextAlign(Paint.Align.CENTER);
            // The text may span the width minus 12dp, about 6dp per side since it is centred; e.g.
            // a 132 px view at density 3 allows 96 px.
            blackPaint.setTextSize( determineMaxTextSize(title, getWidth() - DisplayUtils.dp2pixel(getContext(), 12)) );
            // Baseline y is (height − ascent/2)/2, and ascent is negative: with height 132 and
            // ascent −40 it is (132 + 20)/2 = 76, a little below the middle.
            canvas.drawText(title, getWidth()/2, (getHeight() - (blackPaint.ascent()) / 2) / 2, blackPaint);
    }

    // Find the maximum text size for constraint
    private int determineMaxTextSize(String str, float maxWidth)
    {
        // A fresh default Paint measures with the same typeface as blackPaint; colour and
        // alignment do not change the measured width.
        int size = 0;
        Paint paint = new Paint();

        // Steps up one whole size at a time. It returns the largest size whose measured width is at
        // most maxWidth, and the result is never below 1.
        do {
            paint.setTextSize(++size);
        } while(paint.measureText(str) <= maxWidth);

        // If size 20 fits and 21 is too wide, the loop exits at 21 and returns 20; if even size 1
        // is too wide, it exits at 1 and returns 1.
        return Math.max(1, size - 1);
    }
}
