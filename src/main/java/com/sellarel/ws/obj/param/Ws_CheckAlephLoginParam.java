package com.sellarel.ws.obj.param;

/**
 * Request of CheckAlephLogin: checks that the customer's login is still valid.
 */
public class Ws_CheckAlephLoginParam {

    private String deviceId;
    private int custId;

    public Ws_CheckAlephLoginParam(String deviceId, int custId) {
        this.deviceId = deviceId;
        this.custId = custId;
    }
}
