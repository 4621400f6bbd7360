/*
 * Pairs one payment with the device and customer ids. All three are fixed in the constructor and
 * none has a getter.
 */
package com.sellarel.ws.obj.param;

import com.sellarel.ws.obj.payment.Ws_Payment;

/**
 * Request of SavePayment.
 */
public class Ws_SavePaymentParam {

    private Ws_Payment payment;
    private String deviceId;
    private int custId;

    public Ws_SavePaymentParam(Ws_Payment payment, String deviceId, int custId) {
        this.payment = payment;
        this.deviceId = deviceId;
        this.custId = custId;
    }
}
