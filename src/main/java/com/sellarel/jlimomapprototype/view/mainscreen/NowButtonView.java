/*
 * Draws the "Now" reservation button: a bitmap scaled exactly to 170 x 45 dp in the view's
 * top-left corner, an ETA number above a "min" label left of centre, and the translated button
 * label. Each constructor builds a language callback that retranslates the label, resizes the
 * fonts and redraws. init then registers that callback with the shared translation manager; the
 * view adds it again on attach and removes it on detach. setEta stores the minutes as the text
 * that draw shows, and getEta parses that text back.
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
import com.sellarel.jlimomapprototype.translator.TranslationManager;
import com.sellarel.jlimomapprototype.translator.TranslationManagerCallback;
import com.sellarel.jlimomapprototype.translator.TranslatorFactory;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;

public class NowButtonView extends AbstractReservationButton {

    public static final String TAG = NowButtonView.class.getCanonicalName();

    private Bitmap targetIcon;
    /**
     * ETA as display text; "-" means unknown.
     */
    private String eta = "-";

    private int targetIconW;
    private int targetIconH;
    private int textPositionY;
    private int etaLeftShift;
    private int etaVShift;

    private Paint paint;
    private Paint textPaint;
    private Paint etaPaint;
    private Paint etaPaintComment;

    private Rect targetIconPlace = new Rect();
    private Rect textBox = new Rect();

    /**
     * Created in each constructor before init registers it, so it is never null at registration.
     */
    private TranslationManagerCallback translationManagerCallback;


    /**
     * English label; it is the translation key and also the string that sets the label font size
     * in every language.
     */
    private final String viewTextOrig = "Now";
    /**
     * Label actually drawn, retranslated from viewTextOrig on each language change.
     */
    private String viewText = viewTextOrig;

    public NowButtonView(final Context context) {
        super(context);
        // Assigned before init runs, because init registers this callback with the manager.
        this.translationManagerCallback = new TranslationManagerCallback() {
            @Override
            public void onCurrentLanguageChanged(final String newLangCode) {
                viewText = TranslatorFactory.getTranslationManager(getContext()).getTranslation(newLangCode, viewTextOrig);
                adjustFontSize();
                invalidate();
            }
        };
        init();
    }

    public NowButtonView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.translationManagerCallback = new TranslationManagerCallback() {
            @Override
            public void onCurrentLanguageChanged(final String newLangCode) {
                viewText = TranslatorFactory.getTranslationManager(getContext()).getTranslation(newLangCode, viewTextOrig);
                adjustFontSize();
                invalidate();
            }
        };
        init();
    }

    public NowButtonView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.translationManagerCallback = new TranslationManagerCallback() {
            @Override
            public void onCurrentLanguageChanged(final String newLangCode) {
                viewText = TranslatorFactory.getTranslationManager(getContext()).getTranslation(newLangCode, viewTextOrig);
                adjustFontSize();
                invalidate();
            }
        };
        init();
    }


    private void init() {
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setAntiAlias(true);


        etaPaint = new Paint();
        etaPaint.setColor(getContext().getResources().getColor(R.color.company_primary));
        etaPaint.setStrokeWidth(4f);
        etaPaint.setTextSize(50f);
        etaPaint.setAntiAlias(true);
        etaPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        etaPaintComment = new Paint();
        etaPaintComment.setColor(getContext().getResources().getColor(R.color.company_primary));
        etaPaintComment.setStrokeWidth(4f);
        etaPaintComment.setTextSize(45f);
        etaPaintComment.setAntiAlias(true);


        textPaint = new Paint();
        textPaint.setColor(getContext().getResources().getColor(R.color.company_primary));
        textPaint.setStrokeWidth(6f);
        textPaint.setTextSize(45f);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));


        targetIconW = (int) DisplayUtils.dp2pixel(getContext(), 170f);
        targetIconH = (int) DisplayUtils.dp2pixel(getContext(), 45f);
        // Scaled to exactly the button size, so draw can place it in a rectangle of the same size.
        targetIcon = IconUtils.loadIcon(getContext(), "now_button.png", targetIconW, targetIconH, IconUtils.ScaleMode.EXACTLY);


        textPositionY = (int) DisplayUtils.dp2pixel(getContext(), 5f);
        etaLeftShift = (int) DisplayUtils.dp2pixel(getContext(), 60f);
        etaVShift = (int) DisplayUtils.dp2pixel(getContext(), 5f);


        TranslationManager tm = TranslatorFactory.getTranslationManager(getContext());
        tm.addTranslationManagerCallback(translationManagerCallback);
        // Sets the label for the language current at creation; later changes arrive through the
        // callback.
        viewText = TranslatorFactory.getTranslationManager(getContext()).getTranslation(AppState.getCurrentLangCode(getContext()), viewTextOrig);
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
        // "min" and "NA" reach one sixth of the icon width and the label one quarter, always
        // measured on the English "Now" even when another language is shown.
        etaPaintComment.setTextSize(determineMaxTextSize("min", targetIconW / 6));
        etaPaint.setTextSize(determineMaxTextSize("NA", targetIconW / 6));
        textPaint.setTextSize(determineMaxTextSize(viewTextOrig, targetIconW / 4));
    }

    /**
     * Returns the first integer size, counting up from 1 on a default Paint, at which str measures
     * at least maxWidth; bold typefaces are ignored, and a maxWidth of zero or less gives 1.
     */
    private int determineMaxTextSize(String str, float maxWidth) {
        int size = 0;
        Paint paint = new Paint();

        do {
            size++;
            paint.setTextSize(size);
        } while (paint.measureText(str) < maxWidth);

        return size;
    }


    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final int h = getHeight();
        final int w = getWidth();
        if (h == 0 || w == 0 || targetIcon == null) {
            return;
        }
        // The bitmap is pinned to the top-left at its own size whatever the view's size, while the
        // text is placed relative to the view's width and height.
        targetIconPlace.top = 0;
        targetIconPlace.bottom = targetIconH;
        targetIconPlace.left = 0;
        targetIconPlace.right = targetIconW;

        IconUtils.drawIcon(canvas, targetIcon, targetIconPlace, 1, paint);

        String msg = "min";
        etaPaintComment.getTextBounds(msg, 0, msg.length(), textBox);
        // With etaVShift and textPositionY both 10 px (5 dp at density 2), the "min" baseline is
        // at h - 18 and the ETA baseline above it at h - 45; both are centred etaLeftShift left of
        // the view centre.
        canvas.drawText(msg, w / 2 - etaLeftShift - (textBox.right - textBox.left) / 2, h - textPositionY - (int)(etaVShift * .8), etaPaintComment);

        //  determine 1 in 11,12,13,14
        int weirdLeftShift = 0;
        // ETA values that start with '1' are nudged 5 px left.
        if (eta != null && !eta.equals("") && eta.charAt(0) == '1') {
            weirdLeftShift = 5;
        }
        etaPaint.getTextBounds(eta, 0, eta.length(), textBox);
        canvas.drawText(eta, w / 2 - etaLeftShift - (textBox.right - textBox.left) / 2 - weirdLeftShift, h - textPositionY - (int)(etaVShift * 3.5), etaPaint);


        textPaint.getTextBounds(viewText, 0, viewText.length(), textBox);
        // The label starts at one third of the width plus etaVShift, with its baseline three
        // etaVShift above the bottom; it is left-aligned at that x, not centred.
        canvas.drawText(viewText, w / 3 + etaVShift, h - etaVShift * 3 , textPaint);

    }


    /**
     * Negative means unknown and shows "-"; zero is shown as 1, so setEta(0) followed by getEta
     * returns 1.
     */
    public void setEta(final int eta) {
        if (eta < 0) {
            this.eta = "-";
        } else if (eta == 0) {
            this.eta = "1";
        } else {
            this.eta = String.valueOf(eta);
        }
        invalidate();
    }

    /**
     * Parses the stored text; "-" fails to parse and yields -1, as does any other non-number.
     */
    public int getEta() {
        int res;
        try {
            res = eta != null ? Integer.valueOf(eta) : -1;
        } catch (Exception e) {
            res = -1;
        }
        return res;
    }


    @Override
    public ReservationButtonType getType() {
        return ReservationButtonType.NOW;
    }

}
