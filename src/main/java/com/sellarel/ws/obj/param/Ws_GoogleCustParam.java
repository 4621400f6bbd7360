/*
 * Pairs a customer on a device with a Google user id. The same object is used to connect and to
 * disconnect, and its values are fixed at construction.
 */
package com.sellarel.ws.obj.param;

/**
 * Request of ConnectGoogle2Cust and DisconnectGoogleFromCust.
 */
public class Ws_GoogleCustParam {

    private String deviceId;
    private int custId;
    private String googleUID;

    public Ws_GoogleCustParam(String deviceId, int custId, String googleUID) {
        this.deviceId = deviceId;
        this.custId = custId;
        this.googleUID = googleUID;
    }
}
