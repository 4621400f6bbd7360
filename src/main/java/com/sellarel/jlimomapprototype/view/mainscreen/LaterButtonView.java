/*
 * Draws the LATER reservation button as a fixed-size icon in the top-left corner with a bold
 * caption over it, and keeps the caption in the current app language. The caption comes from the
 * shared translation manager at construction and is refreshed through a callback when the language
 * changes; that callback is registered on attach and removed on detach. Touch handling is
 * inherited, so a tap inside the view reaches the listener set through setTouchListener.
 */
package com.sellarel.jlimomapprototype.view.mainscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.translator.TranslationManagerCallback;
import com.sellarel.jlimomapprototype.translator.TranslatorFactory;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;

/**
 * Reservation button of type LATER, drawn as an icon with a translated caption.
 */

public class LaterButtonView extends AbstractReservationButton {


    public static final String TAG = LaterButtonView.class.getCanonicalName();


    private Rect targetIconPlace = new Rect();
    private Rect textBox = new Rect();
    private Paint textPaint;
    private Paint paint;

    private Bitmap targetIcon;
    private int targetIconW;
    private int targetIconH;
    private int etaVShift;

    /**
     * Untranslated caption, used both as the lookup key for translations and as the text the font
     * size is measured from.
     */
    private final String viewTextOrig = "Later";
    private String viewText = viewTextOrig;

    public LaterButtonView(Context context) {
        super(context);
        init();
    }

    public LaterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LaterButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(getContext().getResources().getColor(R.color.company_primary));
        textPaint.setStrokeWidth(6);
        textPaint.setTextSize(45);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // The icon size is fixed in dp and converted to pixels once; draw uses these sizes, not
        // the view's measured size.
        targetIconW = (int) DisplayUtils.dp2pixel(getContext(), 170);
        targetIconH = (int) DisplayUtils.dp2pixel(getContext(), 45);

        targetIcon = IconUtils.loadIcon(getContext(), "later_button.png", targetIconW, targetIconH, IconUtils.ScaleMode.EXACTLY);


        etaVShift = (int) DisplayUtils.dp2pixel(getContext(), 5);


        // Needs translationManagerCallback to be non-null here; field initializers run after
        // super() returns and before init() is called, so it already is.
        TranslatorFactory.getTranslationManager(getContext()).addTranslationManagerCallback(this.translationManagerCallback);

        final String langCode = AppState.getCurrentLangCode(getContext());
        viewText = TranslatorFactory.getTranslationManager(getContext()).getTranslation(langCode, viewTextOrig);
        adjustFontSize();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered again when the view comes back after a detach.
        TranslatorFactory.getTranslationManager(getContext()).addTranslationManagerCallback(translationManagerCallback);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The manager is shared, so it would keep a removed view and its bitmap alive.
        TranslatorFactory.getTranslationManager(getContext()).removeTranslationManagerCallback(translationManagerCallback);
        super.onDetachedFromWindow();
    }

    private void adjustFontSize() {
        // The size is computed from the untranslated caption, not from viewText, so the caption
        // keeps the same size in every language and fits about a quarter of the icon width.
        this.textPaint.setTextSize(this.determineMaxTextSize(viewTextOrig, targetIconW / 4));
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // draw the button icon at the top-left corner of the view
        final int height = getHeight();
        final int width = getWidth();

        // Nothing is drawn until the view has been laid out, or when the icon could not be loaded.
        if ((height == 0) || (width == 0) || (targetIcon == null)) return;

        targetIconPlace.top = 0;
        targetIconPlace.bottom = targetIconH;
        targetIconPlace.left = 0;
        targetIconPlace.right = targetIconW;
        IconUtils.drawIcon(canvas, targetIcon, targetIconPlace, 1, paint);

        textPaint.getTextBounds(viewText, 0, viewText.length(), textBox);
        // The baseline sits a third of the way across plus etaVShift, and three etaVShift above
        // the bottom; with width 600, height 150 and etaVShift 15 px this is (215, 105).
        canvas.drawText(viewText, width / 3 + etaVShift, height - 3 * etaVShift, textPaint);


    }

    @Override
    public ReservationButtonType getType() {
        return ReservationButtonType.LATER;
    }

    private int determineMaxTextSize(String str, float maxWidth) {
        int size = 0;
        Paint paint = new Paint();

        // Grows the size one step at a time from 1 and stops at the first size whose measured
        // width reaches maxWidth, so the result is the smallest size at least maxWidth wide and is
        // never below 1; for example, if sizes 20 and 21 measure 39 and 41 px against a limit of
        // 40, it returns 21.
        do {
            paint.setTextSize(++size);
        } while (paint.measureText(str) < maxWidth);

        return size;
    }

    private TranslationManagerCallback translationManagerCallback = new TranslationManagerCallback() {
        @Override
        public void onCurrentLanguageChanged(String newLangCode) {
            // Translates the original caption again with the new language code, refits the font
            // and redraws.
            viewText = TranslatorFactory.getTranslationManager(getContext()).getTranslation(newLangCode, viewTextOrig);
            adjustFontSize();
            invalidate();
        }
    };


}
