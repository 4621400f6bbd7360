package com.sellarel.ws.obj.param;

/**
 * Request of AddAccountsByEmail: adds the company accounts that match the customer's email.
 */
public class Ws_AddAccountsByEmailParam {

    private int custId;
    private String deviceId;

    public Ws_AddAccountsByEmailParam(int custId, String deviceId) {
        this.custId = custId;
        this.deviceId = deviceId;
    }
}
