/*
 * A list row for one affiliate showing its name, an Active or Inactive state label, and either a
 * logo or a colored placeholder with the name's first letter. setAffName fills the name and the
 * placeholder letter. setPlaceholderColor picks the placeholder background from a fixed palette by
 * index, and setAffIcon swaps the placeholder for a bitmap. setChecked stores the flag read by
 * isChecked, updates the label and flashes the row background.
 */
package com.sellarel.jlimomapprototype.view;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellarel.jlimomapprototype.R;

public class AffiliateItemView extends RelativeLayout {
    private RelativeLayout rootView;
    private TrTextView affName;
    private TrTextView state;
    private IconView affIconView;
    private TextView plaholderTV;
    private RelativeLayout placeholderLayout;
    private String placeholderText;

    /**
     * Package-private, and read directly by AffiliateLinearLayoutView.
     */
    boolean isChecked;
    /**
     * Eleven color resources that placeholders cycle through by index.
     */
    private static final int[] colorArray = new int[]
            {
                    R.color.material_blue_400, R.color.material_red_300,
                    R.color.material_brown_100, R.color.material_blue_500,
                    R.color.material_blue_100, R.color.material_deep_purple_400,
                    R.color.material_deep_purple_300, R.color.material_blue_grey_400,
                    R.color.material_light_green_A200, R.color.material_light_green_500, R.color.material_indigo_A400};

    /**
     * The index wraps by the palette length. For example, index 13 gives 13 % 11 = 2, the brown
     * entry.
     */
    public void setPlaceholderColor(int index) {
            if (getContext() != null) {
                placeholderLayout.setBackgroundColor(ContextCompat.getColor(getContext(), colorArray[index % colorArray.length]));
            }
        }

    public AffiliateItemView(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = (RelativeLayout) inflater.inflate(R.layout.list_item_affiliate, this);
        affName = (TrTextView) rootView.findViewById(R.id.tvAffiliateName);
        state = (TrTextView) rootView.findViewById(R.id.tvState);
        affIconView = (IconView) rootView.findViewById(R.id.aff_icon_view);
        plaholderTV = (TextView) rootView.findViewById(R.id.place_holder_aff_tv);
        placeholderLayout = (RelativeLayout) rootView.findViewById(R.id.icon_aff_placeholder);
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Both branches run the same pair of 200 ms animations and differ only in label text and
     * color. The first animation goes from white to light grey at once. The second starts 200 ms
     * later and goes from a slightly lighter grey back to white.
     */
    public void setChecked(boolean isChecked) {

        this.isChecked = isChecked;
        if (isChecked == true) {
            ValueAnimator va = animateColorChange("#ffffff", "#F5F5F5",findViewById(R.id.list_item_affiliate));
            va.start();
            state.setTrText("Active");
            state.setTextColor(getContext().getResources().getColor(R.color.material_green_500));
            va = animateColorChange("#FAFAFA", "#ffffff",findViewById(R.id.list_item_affiliate));
            va.setStartDelay(200);
            va.start();

        } else {
            ValueAnimator va = animateColorChange("#ffffff", "#F5F5F5",findViewById(R.id.list_item_affiliate));
            va.start();
            state.setTrText("Inactive");
            state.setTextColor(getContext().getResources().getColor(R.color.material_red_500));
            va = animateColorChange("#FAFAFA", "#ffffff",findViewById(R.id.list_item_affiliate));
            va.setStartDelay(200);
            va.start();
        }
    }

    public String getAffName() {
        return (String) affName.getText();
    }

    /**
     * A null bitmap leaves the placeholder showing.
     */
    public void setAffIcon(Bitmap bm) {
        if (bm != null) {
            affIconView.setVisibility(VISIBLE);
            affIconView.setIcon(bm);
            placeholderLayout.setVisibility(View.GONE);
        }
    }

    public void setAffName(String name) {
        if (name != null) {
            // The placeholder shows the first character of the name.
            plaholderTV.setText(name.substring(0, 1));
            affName.setTrText(name);
        }
    }
    /**
     * Returns the animator unstarted so callers can set a delay first. ArgbEvaluator blends each
     * color channel separately instead of the raw ints.
     */
    private ValueAnimator animateColorChange(String colorFrom, String colorTo, final View anmtView) {
        ValueAnimator anim = new ValueAnimator();
        anim.setIntValues(Color.parseColor(colorFrom), Color.parseColor(colorTo));
        anim.setEvaluator(new ArgbEvaluator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                anmtView.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
            }
        });
        anim.setDuration(200);
        return anim;
    }

}
