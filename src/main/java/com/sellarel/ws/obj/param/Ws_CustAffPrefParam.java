package com.sellarel.ws.obj.param;

/**
 * Request of GetCustAffPref: the customer's affiliate preferences.
 */
public class Ws_CustAffPrefParam {

    private int custId;
    private String deviceId;

    public Ws_CustAffPrefParam(int custId, String deviceId) {
        this.custId = custId;
        this.deviceId = deviceId;
    }
}
