/*
 * A right-aligned button, half the screen wide and 50dp tall, that shows a translated label with
 * an icon at its right edge and switches between three modes: add a stop, book by the hour, or
 * show how many stops are open. showWithAnimation sets the mode's label and icon, then grows the
 * button to 50dp if it is not already visible. hideWithAnimation shrinks it to zero height and
 * then marks it GONE, and hide does the same at once. The running hide animator is kept in a field
 * so that a later show call can cancel it before growing. getMode reports the mode last set, which
 * starts as ADD_STOP.
 */
package com.sellarel.jlimomapprototype.view.addressbar;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.view.TrTextView;

public class LSByTheHourAddStopButton extends RelativeLayout {

    /**
     * Label keys passed to setTrText for the BY_THE_HOUR and ADD_STOP modes.
     */
    private static String BY_THE_HOUR = "By The Hour";
    private static String ADD_STOP = "Add Stop";
    /**
     * Set only by init and the three set...Mode methods, each of which also sets the matching
     * label and icon, so the mode and what is shown stay in step.
     */
    private LSAddressBarButtonMode mode;

    public enum LSAddressBarButtonMode
    {
        BY_THE_HOUR,
        ADD_STOP,
        OPEN_STOPS
    }

    private TrTextView buttonTitleView = null;
    private ImageView rightIcon = null;
    /**
     * Last animator started by hideWithAnimation, kept so showWithAnimation can cancel it; only
     * showWithAnimation clears it.
     */
    private ValueAnimator hideAnimator = null;


    public LSByTheHourAddStopButton(Context context) {
        super(context);
        init();
    }

    public LSByTheHourAddStopButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LSAddressBarButtonMode getMode(){
        return mode;
    }

    private void init()
    {

        // Reads the display width so the button can be half of it, e.g. 540 px wide on a 1080 px
        // display.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(displayMetrics.widthPixels/2, (int) DisplayUtils.dp2pixel(getContext(), 50));
        // Margins are 10dp left and right and 2dp on top; each dp2pixel float is truncated to
        // whole pixels.
        itemLayoutParams.setMargins((int) DisplayUtils.dp2pixel(getContext(), 10), (int) DisplayUtils.dp2pixel(getContext(), 2), (int)DisplayUtils.dp2pixel(getContext(), 10), 0);
        setBackgroundResource(R.drawable.add_item_address_view_gradient);
        itemLayoutParams.gravity = Gravity.RIGHT;
        // These are LinearLayout.LayoutParams because hideWithAnimation, showWithAnimation and
        // hide cast getLayoutParams() to that type, so the params must keep it.
        setLayoutParams(itemLayoutParams);

        buttonTitleView = new TrTextView(getContext());
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        buttonTitleView.setTrText(ADD_STOP);
        buttonTitleView.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        buttonTitleView.setTextSize(16);
        mode = LSAddressBarButtonMode.ADD_STOP;

        rightIcon = new ImageView(getContext());

        rightIcon.setImageBitmap(IconUtils.loadIcon(getContext(), "add_icon_black.png", (int) DisplayUtils.dp2pixel(getContext(), 18), (int) DisplayUtils.dp2pixel(getContext(), 24), IconUtils.ScaleMode.BY_HEIGHT));
        rightIcon.setAlpha(0.54f);

        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // The label is pinned to the right edge with a 40dp right margin, while the icon sits 8dp
        // from that same edge.
        labelParams.addRule(RelativeLayout.LEFT_OF,rightIcon.getId());
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
        labelParams.rightMargin = (int) DisplayUtils.dp2pixel(getContext(), 40);
        imageParams.rightMargin = (int) DisplayUtils.dp2pixel(getContext(), 8);

        rightIcon.setLayoutParams(imageParams);
        buttonTitleView.setLayoutParams(labelParams);

        // The icon is added before the label, so the label draws on top wherever the two overlap.
        addView(rightIcon);
        addView(buttonTitleView);
    }

    public void hideWithAnimation()
    {
        if (getVisibility() != View.GONE)
        {
            // Shrinks from the last laid-out height to 0 over 250 ms by writing a new height into
            // the layout params on each frame.
            ValueAnimator va = ValueAnimator.ofFloat(getHeight(), 0);
            hideAnimator = va;
            int mDuration = 250;
            va.setDuration(mDuration);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
                    params.height = (int) ((float)animation.getAnimatedValue());
                    setLayoutParams(params);
                }
            });
            va.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // GONE is set only once the height has reached zero, so the collapse can be
                    // seen while it runs.
                    setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            va.start();
        }
    }

    public void showWithAnimation() {
        // The no-argument form always goes back to ADD_STOP; the stop count has no effect in that
        // mode.
        showWithAnimation(LSAddressBarButtonMode.ADD_STOP,0);
    }

        public void showWithAnimation(LSAddressBarButtonMode mode, int stopCount)
    {
        // Label and icon change first, even when the button is already visible and no animation
        // follows, so a mode switch on a shown button takes effect at once.
        switch(mode)
        {
            case ADD_STOP:
                setAddStopMode();
                break;
            case BY_THE_HOUR:
                setByTheHourMode();
                break;
            case OPEN_STOPS:
                setOpenStopsMode(stopCount);
                break;
            default:
                break;
        }

        // A running hide animation is cancelled here; its end listener sets GONE, so the growth
        // below still runs.
        if (hideAnimator != null) {
            hideAnimator.cancel();
            hideAnimator = null;
        }

        // Only a GONE or INVISIBLE button is grown, from getHeight() to 50dp over 250 ms. It is
        // made VISIBLE when the animation starts so that the growth can be seen. The grow animator
        // is not stored, so it is not cancelled by a later hide.
        if (getVisibility() != View.VISIBLE) {
            ValueAnimator va = ValueAnimator.ofFloat(getHeight(), DisplayUtils.dp2pixel(getContext(), 50));
            int mDuration = 250;
            va.setDuration(mDuration);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
                    params.height = (int) ((float) animation.getAnimatedValue());
                    setLayoutParams(params);
                }
            });
            va.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            va.start();
        }
    }

    private void setOpenStopsMode(int stopCount)
    {
        mode = LSAddressBarButtonMode.OPEN_STOPS;
        // Counts of 1 or less use the singular format, so 0 and 1 read as Stop and 3 reads as
        // Stops; the count fills the %d.
        buttonTitleView.setFormatTrText(stopCount > 1 ? "%d Stops" : "%d Stop", stopCount);
        if(rightIcon != null)
        {
            // Each mode method reloads its own icon at the same 18 by 24 dp size that init uses.
            rightIcon.setImageBitmap(IconUtils.loadIcon(getContext(), "ic_keyboard_arrow_down_black_24dp.png", (int) DisplayUtils.dp2pixel(getContext(), 18), (int) DisplayUtils.dp2pixel(getContext(), 24), IconUtils.ScaleMode.BY_HEIGHT));
        }
    }

    private void setByTheHourMode()
    {
        mode = LSAddressBarButtonMode.BY_THE_HOUR;
        buttonTitleView.setTrText(BY_THE_HOUR);
        if(rightIcon != null)
        {
            rightIcon.setImageBitmap(IconUtils.loadIcon(getContext(), "time.png", (int) DisplayUtils.dp2pixel(getContext(), 18), (int) DisplayUtils.dp2pixel(getContext(), 24), IconUtils.ScaleMode.BY_HEIGHT));
        }

    }

    private void setAddStopMode()
    {
        mode = LSAddressBarButtonMode.ADD_STOP;
        buttonTitleView.setTrText(ADD_STOP);
        if(rightIcon != null)
        {
            rightIcon.setImageBitmap(IconUtils.loadIcon(getContext(), "add_icon_black.png", (int) DisplayUtils.dp2pixel(getContext(), 18), (int) DisplayUtils.dp2pixel(getContext(), 24), IconUtils.ScaleMode.BY_HEIGHT));
        }
    }

    public void hide()
    {
        // Collapses at once without animating. Unlike showWithAnimation, it leaves any running
        // hide animator alone, and that animator's end callback sets GONE again.
        if (getVisibility() != View.GONE)
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
            params.height = 0;
            setLayoutParams(params);
            setVisibility(View.GONE);
        }
    }


}
