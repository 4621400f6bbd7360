package com.sellarel.ws.obj;

/**
 * Result of VerifyCoupon: the coupon code, the amount it takes off and its verification code.
 */
public class Ws_Coupon extends Ws_Base {

    private double couponAmt;
    private String couponCd;
    private String couponVerification;

    public double getCouponAmt() {
        return couponAmt;
    }

    public String getCouponCd() {
        return couponCd;
    }

    public String getCouponVerification() {
        return couponVerification;
    }
}
