/*
 * Draws a map location pointer centered on the view, labelled with the current view state's
 * message and an ETA with a "min" caption, and reports taps on the pointer. The pointer's bottom
 * edge sits at the vertical center, so its tip marks the view center, and draw and onTouchEvent
 * use the same rectangle derived from the view size and the fixed dp icon size. Font sizes are
 * fitted to fractions of the icon width: once at construction for the ETA and its caption, and
 * again for the message on every view state change.
 */
package com.sellarel.jlimomapprototype.view.mainscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;

public class MapTargetView extends AbstractMapTargetView {

    public static final String TAG = MapTargetView.class.getCanonicalName();

    private Rect targetIconPlace = new Rect();
    private Rect textBox = new Rect();
    private Paint textPaint;
    private Paint paint;
    private Paint etaPaint;
    private Paint etaPaintComment;
    private Bitmap targetIcon;
    private int targetIconW;
    private int targetIconH;
    private int textPositionY;
    private int etaLeftShift;
    private int etaVShift;

    public MapTargetView(Context context) {
        super(context);
        init();
    }

    public MapTargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapTargetView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(4);
        textPaint.setTextSize(50);
        textPaint.setAntiAlias(true);

        etaPaint = new Paint();
        etaPaint.setColor(Color.BLACK);
        etaPaint.setStrokeWidth(4);
        etaPaint.setTextSize(35);
        etaPaint.setAntiAlias(true);
        etaPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        etaPaintComment = new Paint();
        etaPaintComment.setColor(Color.BLACK);
        etaPaintComment.setStrokeWidth(4);
        etaPaintComment.setTextSize(30);
        etaPaintComment.setAntiAlias(true);

        targetIcon = IconUtils.loadIcon(getContext(), "location_pointer.png");
        targetIconW = (int) DisplayUtils.dp2pixel(getContext(), 172);
        targetIconH = (int) DisplayUtils.dp2pixel(getContext(), 80);
        // Distance from the vertical center up to the text baselines; the message, "min" and the
        // ETA are all placed around it.
        textPositionY = (int) DisplayUtils.dp2pixel(getContext(), 55);


        etaLeftShift = (int) DisplayUtils.dp2pixel(getContext(), 65);
        etaVShift = (int) DisplayUtils.dp2pixel(getContext(), 5);

        adjustFontSize();
    }

    private void adjustFontSize() {
        // Both ETA texts fit about an eighth of the icon width; the ETA font is sized on "NA" and
        // then used for whatever ETA string is drawn.
        etaPaintComment.setTextSize(determineMaxTextSize("min", targetIconW / 8));
        etaPaint.setTextSize(determineMaxTextSize("NA", targetIconW / 8));
    }

    private int determineMaxTextSize(String str, float maxWidth) {
        int size = 0;
        Paint paint = new Paint();

        do {
            paint.setTextSize(++size);
        } while (paint.measureText(str) < maxWidth);

        return size;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // draw target icon on the center of the view
        final int height = getHeight();
        final int width = getWidth();

        if ((height == 0) || (width == 0) || (targetIcon == null)) return;

        // The icon spans from targetIconH above the center down to the center and is centered
        // horizontally; with a 1080x1920 view and a 516x240 px icon it covers x 282..798 and y
        // 720..960.
        targetIconPlace.top = height / 2 - targetIconH;
        targetIconPlace.bottom = height / 2;
        targetIconPlace.left = width / 2 - targetIconW / 2;
        targetIconPlace.right = width / 2 + targetIconW / 2;
        IconUtils.drawIcon(canvas, targetIcon, targetIconPlace, 1, paint);

        // draw the message on a target icon
        textPaint.getTextBounds(getViewState().getMessage(), 0, getViewState().getMessage().length(), textBox);
        // The message is centered on the view using its measured bounds, then moved right by
        // etaVShift.
        canvas.drawText(getViewState().getMessage(), width / 2 - (textBox.right - textBox.left) / 2 + etaVShift, height / 2 - textPositionY, textPaint);



        etaPaintComment.getTextBounds("min", 0, "min".length(), textBox);
        // The caption is centered on a point etaLeftShift left of center and sits etaVShift below
        // the message baseline, while the ETA sits etaVShift above it, so the number stacks over
        // "min".
        canvas.drawText("min", width / 2 - etaLeftShift - (textBox.right - textBox.left) / 2, height / 2 - textPositionY + etaVShift, etaPaintComment);

        //draw ETA with little weird shifts
        int  extraLeftShift = 0;
        // An ETA text starting with '1' is moved a further 5 px to the left.
        if (getEtaStr() != null && !getEtaStr().equals("") && getEtaStr().charAt(0) == '1'){
            extraLeftShift = 5;
        }
        etaPaint.getTextBounds(getEtaStr(), 0, getEtaStr().length(), textBox);
        canvas.drawText(getEtaStr(), width / 2 - etaLeftShift - (textBox.right - textBox.left) / 2 - extraLeftShift, height / 2 - textPositionY - etaVShift, etaPaint);


    }

    @Override
    public void setViewState(ViewState state) {
        super.setViewState(state);
        // The message font is refit to about two fifths of the icon width after the base class has
        // stored the state and notified its listener.
        textPaint.setTextSize(determineMaxTextSize(state.getMessage(), targetIconW * 2 / 5));
        invalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = true;
        final int width = getWidth();
        final int height = getHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if ((width != 0) && (height != 0)) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // The hit area matches the drawn icon: within half the icon width of the
                    // horizontal center, and from the center up to, but not including, targetIconH
                    // above it; in the example above that is x 283..797 and y 721..960.
                    if ((Math.abs(x - width / 2) < targetIconW / 2) && ((height / 2 - y) < targetIconH) && ((height / 2 - y) >= 0)) {
                        return consumed;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if ((width != 0) && (height != 0)) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    if ((Math.abs(x - width / 2) < targetIconW / 2) && ((height / 2 - y) < targetIconH) && ((height / 2 - y) >= 0)) {
                        // Passes the current view state to the listener along with the view.
                        getTouchListener().onTouch(this, getViewState());
                        return consumed;
                    }
                }
                break;
            default:
                break;
        }

        consumed = super.onTouchEvent(event);
        return consumed;
    }

}
