/*
 * Displays a reservation's coupon as a code line, a discount amount and a verification line, or
 * shows a "Promo code here" hint when there is no coupon. init inflates the layout, tints the gift
 * card icon and sets the initial hint. refreshPromoCodeCouponView then fills or clears the three
 * text views from a Ws_Coupon, and getPromoCode reads back the code view's displayed text.
 */
package com.sellarel.jlimomapprototype.view.movingpanelviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSummaryItemType;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.view.IReservationOptionChangeView;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.ws.obj.Ws_Coupon;

public class PromoCodeMovingPanelView extends LinearLayout implements IReservationOptionChangeView {

    private TrTextView promoCode;
    private TrTextView promoCodeAmountTextView;
    private TrTextView verificationTextView;
    private ImageView giftCardIcon;
    private static final int ICON_SIZE_DP = 18;

    public PromoCodeMovingPanelView(Context context) {
        super(context);
        init();
    }

    public PromoCodeMovingPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    /**
     * Refreshes the Promo code coupon view
     */
    public void refreshPromoCodeCouponView(Ws_Coupon couponCodeFromScheduledRes) {
        // A null coupon restores the empty state: the hint comes back and all three text views are
        // cleared.
        if (couponCodeFromScheduledRes != null) {
            if(couponCodeFromScheduledRes.getCouponCd() != null) {
                promoCode.setTrText("CODE : " + couponCodeFromScheduledRes.getCouponCd());
            } else {
                promoCode.setTrText("");
            }
            // The amount is always shown as a negative dollar value with two decimals, taken from
            // its absolute value, so an amount of 12.5 or -12.5 both display as "-$12.50". The
            // hint is cleared because the view now holds text.
            promoCodeAmountTextView.setTrText("-$" + String.format("%.2f", Math.abs(couponCodeFromScheduledRes.getCouponAmt())));
            promoCodeAmountTextView.setHint("");
            // A null verification value blanks the line instead of showing the prefix alone.
            if(couponCodeFromScheduledRes.getCouponVerification() != null) {
                verificationTextView.setTrText("VER : " + couponCodeFromScheduledRes.getCouponVerification());
            } else {
                verificationTextView.setTrText("");
            }
        } else {
            promoCodeAmountTextView.setTrHint("Promo code here");
            promoCodeAmountTextView.setTrText("");
            verificationTextView.setTrText("");
            promoCode.setTrText("");
        }
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the layout with this view as the root, so the lookups below search this panel's
        // own children.
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.promo_code_moving_panel_view, this);
        promoCode = (TrTextView) rootView.findViewById(R.id.promo_code_moving_panel);
        giftCardIcon = (ImageView) rootView.findViewById(R.id.gift_card_icon_moving_panel);
        giftCardIcon.setImageDrawable(IconUtils.recolorIcon(getContext(), "gift_card_icon.png"));
        // The code text is forced to black at full opacity, overriding whatever the layout sets.
        promoCode.setTextColor(Color.BLACK);
        promoCode.setAlpha(1);

        promoCodeAmountTextView = (TrTextView) rootView.findViewById(R.id.promo_code_amount_moving_panel);
        verificationTextView = (TrTextView) rootView.findViewById(R.id.promo_code_verification_moving_panel);

        promoCodeAmountTextView.setTrHint("Promo code here");
    }

    /**
     * Returns the code view's text as displayed, which carries the "CODE : " prefix set in
     * refreshPromoCodeCouponView and is empty when there is no coupon.
     */
    public String getPromoCode() {
        return promoCode.getText().toString();
    }

    @Override
    public ReservationSummaryItemType getReservationType() {
        return ReservationSummaryItemType.COUPON_CODE;
    }

}
