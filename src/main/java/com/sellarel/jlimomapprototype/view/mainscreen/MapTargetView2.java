/*
 * Draws a map-centre marker: a pointer bitmap whose bottom edge sits on the view's vertical
 * centre, under a rounded box in the primary colour. The box carries the translated message of the
 * current ViewState and, when that state shows an ETA, the ETA number with a minutes label beside
 * a white circle. setViewState drives animationRatio through a 200 ms ValueAnimator, collapsing
 * the box toward its centre on entering ADDRESS_SEARCH and reopening it on leaving. draw and
 * onTouchEvent read that ratio, and text, circle and tap handling happen only when it is exactly
 * 1. A tap inside the pointer rectangle reaches the touch listener on release.
 */
package com.sellarel.jlimomapprototype.view.mainscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.translator.TranslationManager;
import com.sellarel.jlimomapprototype.translator.TranslatorFactory;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.nineoldandroids.animation.ValueAnimator;

public class MapTargetView2 extends AbstractMapTargetView {

    public static final String TAG = MapTargetView2.class.getCanonicalName();

    /**
     * Loaded once in init; when it is null, draw returns right after super.draw.
     */
    private Bitmap targetIcon;
    /**
     * Pointer size in pixels, from 172 x 80 dp; the info box, its corner radius, the white circle
     * and the tap area are all derived from these two values.
     */
    private int targetIconW;
    private int targetIconH;
    /**
     * The fully open info box spans the icon width and the upper half of the icon height.
     */
    private int infoBoxW;
    private int infoBoxH;
    private int textPositionY;
    private int etaLeftShift;
    /**
     * etaVShift serves twice: as the vertical gap between the message baseline and the ETA lines,
     * and as the rightward nudge of the message when an ETA is shown.
     */
    private int etaVShift;

    private Paint paint;
    private Paint textPaint;
    private Paint etaPaint;
    private Paint etaPaintComment;
    private Paint whitePaint;
    private Paint rectPaint;


    private Rect targetIconPlace = new Rect();
    private RectF targetBackgroundPlace = new RectF();
    private Rect textBox = new Rect();

    private ValueAnimator animator;
    /**
     * Open fraction of the info box: 1 is fully open, 0 is collapsed to a point at its centre;
     * only the animator update listeners write it.
     */
    private float animationRatio = 1f;

    public MapTargetView2(final Context context) {
        super(context);
        init();
    }

    public MapTargetView2(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapTargetView2(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Fetched lazily through getTranslationManager, then reused on every draw and state change.
     */
    private TranslationManager translationManager;

    private TranslationManager getTranslationManager(Context context) {
        if (translationManager == null) {
            translationManager = TranslatorFactory.getTranslationManager(context);
        }
        return translationManager;
    }

    /**
     * Skips the super call when the visibility already has the requested value.
     */
    public void setVisibility(int visibility) {
        if (getVisibility() != visibility) {
            super.setVisibility(visibility);
        }
    }
    
    private void init() {
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setAntiAlias(true);


        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(4f);
        textPaint.setTextSize(50f);
        textPaint.setAntiAlias(true);

        etaPaint = new Paint();
        etaPaint.setColor(Color.BLACK);
        etaPaint.setStrokeWidth(4f);
        etaPaint.setTextSize(35f);
        etaPaint.setAntiAlias(true);
         etaPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        etaPaintComment = new Paint();
        etaPaintComment.setColor(Color.BLACK);
        etaPaintComment.setStrokeWidth(4f);
        etaPaintComment.setTextSize(30f);
        etaPaintComment.setAntiAlias(true);


        rectPaint = new Paint();
        rectPaint.setColor(getContext().getResources().getColor(R.color.company_primary));
        rectPaint.setAntiAlias(true);

        whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        whitePaint.setAntiAlias(true);

        targetIcon = IconUtils.loadIcon(getContext(), "location_pointer2.png");
        targetIconW = (int) DisplayUtils.dp2pixel(getContext(), 172f);
        targetIconH = (int) DisplayUtils.dp2pixel(getContext(), 80f);

        infoBoxW = targetIconW;
        infoBoxH = targetIconH / 2;
        textPositionY = (int) DisplayUtils.dp2pixel(getContext(), 55f);
        etaLeftShift = (int) DisplayUtils.dp2pixel(getContext(), 66f);
        etaVShift = (int) DisplayUtils.dp2pixel(getContext(), 5f);

        // Placeholder that the first rebuildAnimator call cancels and replaces.
        animator = new ValueAnimator();

        // Sizes only the ETA fonts; the message font stays at 50 until setViewState resizes it.
        adjustFontSize();

    }

    /**
     * Sizes the minutes label and the ETA number so that "min" and "NA" each reach one eighth of
     * the icon width; the integer division drops the remainder, e.g. a 344 px icon gives 43 px.
     */
    private void adjustFontSize() {
        etaPaintComment.setTextSize(determineMaxTextSize("min", targetIconW / 8));
        etaPaint.setTextSize(determineMaxTextSize("NA", targetIconW / 8));
    }


    /**
     * Counts the size up from 1 on a fresh default Paint and returns the first size at which str
     * measures at least maxWidth, so the text can be slightly wider than maxWidth. The caller's
     * bold typeface is not taken into account, and a maxWidth of zero or less returns 1.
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


    /**
     * The rectangles are rebuilt on every frame from the current size and animationRatio, so
     * neither resizing nor animating needs other state.
     */
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final int h = getHeight();
        final int w = getWidth();
        if (h == 0 || w == 0 || targetIcon == null) {
            return;
        }
        targetIconPlace.top = h / 2 - targetIconH;
        targetIconPlace.bottom = h / 2;
        targetIconPlace.left = w / 2 - targetIconW / 2;
        targetIconPlace.right = w / 2 + targetIconW / 2;

        // The box bottom stays at the icon's vertical middle while its top moves down by infoBoxH
        // times (1 - ratio). With targetIconH 160, infoBoxH is 80, so ratio 0.5 gives a 40 px tall
        // box and ratio 0 a zero-height one.
        targetBackgroundPlace.top = h / 2 - targetIconH + (infoBoxH - (int) (infoBoxH * animationRatio));
        targetBackgroundPlace.bottom = h / 2 - targetIconH / 2;
        // Each side moves inward by half the box width times (1 - ratio), so the box shrinks
        // evenly toward the icon's centre line.
        targetBackgroundPlace.left = w / 2 - targetIconW / 2 + (infoBoxW / 2 - (int) (infoBoxW / 2 * animationRatio ));
        targetBackgroundPlace.right = w / 2 + targetIconW / 2 - (infoBoxW / 2 - (int) (infoBoxW / 2 * animationRatio ));

        // A corner radius of half the icon height equals the open box height, which gives a pill
        // shape; the box is drawn before the icon so the bitmap lies on top.
        canvas.drawRoundRect(targetBackgroundPlace, targetIconH / 2, targetIconH / 2, rectPaint);
        if (animationRatio == 1f && getViewState().isShowEta()) {
            // The circle sits a quarter icon height in from the box's left and top edges, which is
            // the box's vertical middle when open; its radius is 10 px less than that quarter.
            canvas.drawCircle(targetBackgroundPlace.left + targetIconH / 4, targetBackgroundPlace.top + targetIconH / 4, targetIconH / 4 - 10, whitePaint);
        }

        IconUtils.drawIcon(canvas, targetIcon, targetIconPlace, 1, paint);
        // Text is drawn only at full size; during the animation and while collapsed, only the box
        // and icon appear.
        if (animationRatio == 1f) {
            String msg = getViewState().getMessage();
            // Show translation
            if (this.getContext() != null) {
                msg = getTranslationManager(this.getContext()).getTranslation(AppState.getCurrentLangCode(this.getContext()), msg);
            }
            String minutes = "min";
            // English keeps the literal "min"; every other language code gets its translation.
            if(this.getContext() != null && !("EN".equals( AppState.getCurrentLangCode(this.getContext())) ) ){
                minutes = getTranslationManager(this.getContext()).getTranslation(AppState.getCurrentLangCode(this.getContext()), minutes);
            }


            // textBox is shared by all three measurements, so each width is read right after its
            // own getTextBounds call.
            textPaint.getTextBounds(msg, 0, msg.length(), textBox);

            // The message is centred on the view, shifted right by etaVShift when an ETA is shown,
            // with its baseline textPositionY above the centre.
            canvas.drawText(msg, w / 2 - (textBox.right - textBox.left) / 2 + (getViewState().isShowEta() ? etaVShift : 0), h / 2 - textPositionY, textPaint);

            if (getViewState().isShowEta()) {
                etaPaintComment.getTextBounds(minutes, 0, minutes.length(), textBox);
                // The minutes label is centred etaLeftShift left of the view centre, with its
                // baseline etaVShift below the message's.
                canvas.drawText(minutes, w / 2 - etaLeftShift - (textBox.right - textBox.left) / 2, h / 2 - textPositionY + etaVShift, etaPaintComment);

                //  determine 1 in 11,12,13,14
                int weirdLeftShift = 0;
                // ETA strings that start with '1' (for example 11 to 14) are moved 5 px further
                // left.
                if (getEtaStr() != null && !getEtaStr().equals("") && getEtaStr().charAt(0) == '1') {
                    weirdLeftShift = 5;
                }
                etaPaint.getTextBounds(getEtaStr(), 0, getEtaStr().length(), textBox);
                // The ETA number shares the minutes label's centre line, with its baseline
                // etaVShift above the message's.
                canvas.drawText(getEtaStr(), w / 2 - etaLeftShift  - (textBox.right - textBox.left) / 2 - weirdLeftShift, h / 2 - textPositionY - etaVShift, etaPaint);
            }

        }
    }


    @Override
    public void setViewState(final ViewState newState) {


        // Read before super stores newState, so the transition can be compared.
        final ViewState prevState = getViewState();
        super.setViewState(newState);
        if (prevState != newState) {
            // Collapses from the current ratio rather than from 1, so interrupting an opening
            // animation reverses it without a jump.
            if (newState == ViewState.ADDRESS_SEARCH) {
                rebuildAnimator(animationRatio, 0f, 200l, new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                        // Reads the animator field, which rebuildAnimator has just replaced, and
                        // redraws on every frame.
                        animationRatio = (float) animator.getAnimatedValue();
                        invalidate();
                    }
                });
                animator.start();
            } else if (prevState == ViewState.ADDRESS_SEARCH) {
                rebuildAnimator(animationRatio, 1f, 200l, new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                        animationRatio = (float) animator.getAnimatedValue();
                        invalidate();
                    }
                });
                animator.start();
            } else {
                // find good font size
                String msg = newState.getMessage();
                // Show translation
                if (this.getContext() != null) {
                    msg = getTranslationManager(this.getContext()).getTranslation(AppState.getCurrentLangCode(this.getContext()), msg);
                }
                // Other transitions change the message, so its font is resized until the
                // translated text reaches two fifths of the icon width, e.g. 137 px for a 344 px
                // icon.
                textPaint.setTextSize(determineMaxTextSize(msg,  targetIconW * 2 / 5));
                invalidate();
            }

        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean touchProcessed = false;
        int w = getWidth();
        int h = getHeight();
        // Taps are taken only while the box is fully open; otherwise every event goes to super.
        if (animationRatio == 1f) {
            int clickX;
            int clickY;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if(w != 0 && h != 0) {
                        clickX = (int) event.getX();
                        clickY = (int) event.getY();
                        // The hit area is the pointer rectangle: with w 1000, h 1600 and a 344 x
                        // 160 px icon, x must be in 329..671 and y in 641..800.
                        if (Math.abs(clickX - w / 2) < targetIconW / 2 && h / 2 - clickY < targetIconH && h / 2 - clickY >= 0) {
                            // Claiming ACTION_DOWN makes the view receive the matching ACTION_UP.
                            touchProcessed = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if(w != 0 && h != 0){
                        clickX = (int) event.getX();
                        clickY = (int) event.getY();
                        if (Math.abs(clickX - w / 2) < targetIconW / 2 && h / 2 - clickY < targetIconH && h / 2 - clickY >= 0) {
                            touchProcessed = true;
                            // Only a release inside the area fires the listener, which gets the
                            // state current at that moment.
                            getTouchListener().onTouch(this, getViewState());
                        }
                    }
                    break;
            }
        }
        if (!touchProcessed) {
            // Events this view did not claim keep the default View handling.
            touchProcessed = super.onTouchEvent(event);
        }
        return touchProcessed;
    }

    /**
     * Cancels the running animator so that two animators never write animationRatio at once, then
     * builds the new one; the caller must call start.
     */
    private synchronized void rebuildAnimator(final float start, final float finish, final long duration, final ValueAnimator.AnimatorUpdateListener listener) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(start, finish);
        animator.setDuration(duration);
        animator.addUpdateListener(listener);
    }


}
