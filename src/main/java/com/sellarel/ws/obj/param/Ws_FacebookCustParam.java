/*
 * Pairs a customer on a device with a Facebook user id. One object serves both connecting and
 * disconnecting, and its values are fixed at construction.
 */
package com.sellarel.ws.obj.param;

/**
 * Request of ConnectFB2Cust and DisconnectFBFromCust.
 */
public class Ws_FacebookCustParam {

    private String deviceId;
    private int custId;
    private String facebookUID;

    public Ws_FacebookCustParam(String deviceId, int custId, String facebookUID) {
        this.deviceId = deviceId;
        this.custId = custId;
        this.facebookUID = facebookUID;
    }
}
