package com.sellarel.ws.obj.param;

/**
 * Request of RemovePayment: the card with this sequence number.
 */
public class Ws_RemovePaymentParam {

    private int custId;
    private String deviceId;
    private int seq;

    public Ws_RemovePaymentParam(int custId, String deviceId, int seq) {
        this.custId = custId;
        this.deviceId = deviceId;
        this.seq = seq;
    }
}
