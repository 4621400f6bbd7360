package com.sellarel.ws.obj.param;

import com.sellarel.ws.obj.job.Ws_JobObj;

/**
 * Request of VerifyCoupon: the coupon code and the job it is for.
 */
public class Ws_CouponParam {

    private String couponCode;
    private Ws_JobObj ws_JobObj;

    public Ws_CouponParam() {
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public void setWs_JobObj(Ws_JobObj ws_JobObj) {
        this.ws_JobObj = ws_JobObj;
    }
}
