/*
 * A clickable row that shows a reservation's coupon. With an applied coupon it shows the negative
 * amount, the code and an optional verification code; otherwise it shows a grey italic "Add Coupon
 * Code" prompt. A click anywhere on the row goes to the listener. disableAddCouponText greys the
 * text and stops clicks.
 */
package com.sellarel.jlimomapprototype.adapter.summary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.font.RobotoTypefaceManager;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.jlimomapprototype.view.TrTextView;

/**
 * Coupon Code view
 */
public class RSCouponCodeView extends RelativeLayout {

    public interface RSCouponCodeViewListener {
        void onCouponCodePressed();
    }

    /**
     * No-op default so clicks never hit a null listener.
     */
    private static final RSCouponCodeViewListener DEFAULT_LISTENER = new RSCouponCodeView.SimpleRSCouponCodeViewListener();
    private RSCouponCodeViewListener listener;

    private TrRobotoTextView tvAddCouponCode;
    private TrTextView tvCouponAmount;
    private TrRobotoTextView tvCouponVerCode;
    private Reservation reservation;
    /**
     * inflate with this as the root returns this view itself, so the click listener and
     * setClickable act on the whole row.
     */
    RelativeLayout rootView;

    public RSCouponCodeView(Context context) {
        super(context);
        init();
    }

    public RSCouponCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RSCouponCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        listener = DEFAULT_LISTENER;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = (RelativeLayout) inflater.inflate(R.layout.rs_coupon_code_layout, this);

        // Setting a click listener also makes the row clickable, which disableAddCouponText later
        // turns off.
        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCouponCodePressed();
            }
        });

        tvCouponAmount = (TrTextView) rootView.findViewById(R.id.rs_coupon_amount_textview);
        tvAddCouponCode = (TrRobotoTextView) rootView.findViewById(R.id.rs_coupon_code_add);
        tvCouponVerCode = (TrRobotoTextView) rootView.findViewById(R.id.rs_coupon_ver_code);
    }

    public void setRSCouponCodeViewListener(RSCouponCodeViewListener listener) {
        this.listener = listener == null? DEFAULT_LISTENER : listener;
    }

    public void setReservation(Reservation reservation) {
        this.reservation = reservation;
        buildCouponUI();
    }

    private void buildCouponUI(){

        // A null reservation leaves every child exactly as it was.
        if (reservation != null){

            // Only a positive amount counts as an applied coupon; zero or a negative amount falls
            // to the prompt branch.
            if(reservation.getCoupon() != null && reservation.getCoupon().getCouponAmt() > 0d){

                tvCouponAmount.setVisibility(View.VISIBLE);
                // An amount of 12.5 shows as "-$12.50"; String.format without a locale uses the
                // device default, so the decimal separator can differ.
                tvCouponAmount.setTrText("-$" + String.format("%.2f", Math.abs(reservation.getCoupon().getCouponAmt())));

                tvAddCouponCode.setTrText("CODE : "+reservation.getCoupon().getCouponCd());
                tvAddCouponCode.setTextColor(getContext().getResources().getColor(R.color.material_grey_700));
                tvAddCouponCode.setTypeface(RobotoTypefaceManager.obtainTypeface(getContext(), RobotoTypefaceManager.ROBOTO_REGULAR));

                // A null or empty verification code hides the VER line.
                if(reservation.getCoupon().getCouponVerification() != null && !"".equals(reservation.getCoupon().getCouponVerification())){
                    tvCouponVerCode.setVisibility(View.VISIBLE);
                    tvCouponVerCode.setTrText("VER : "+reservation.getCoupon().getCouponVerification());
                }
                else{
                    tvCouponVerCode.setVisibility(View.GONE);
                }


            }
            /*No coupon*/
            else{
                tvCouponAmount.setVisibility(View.GONE);
                tvCouponVerCode.setVisibility(View.GONE);
                tvAddCouponCode.setTextColor(getContext().getResources().getColor(R.color.material_grey_400));
                tvAddCouponCode.setTrText("Add Coupon Code");
                tvAddCouponCode.setTypeface(RobotoTypefaceManager.obtainTypeface(getContext(), RobotoTypefaceManager.ROBOTO_ITALIC));
            }
        }
    }

    /**
     * Leaves the text and typeface unchanged; a later setReservation recolors the text but does
     * not make the row clickable again.
     */
    public void disableAddCouponText() {
        tvAddCouponCode.setTextColor(getContext().getResources().getColor(R.color.material_grey_400));
        rootView.setClickable(false);
    }

    public static class SimpleRSCouponCodeViewListener implements RSCouponCodeViewListener {
        @Override
        public void onCouponCodePressed() {
            //NOP
        }
    }
}
