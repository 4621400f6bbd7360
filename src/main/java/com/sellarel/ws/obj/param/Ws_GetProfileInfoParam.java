/*
 * Identifies a customer on a device. Both values are set by the constructor, and one class serves
 * two requests.
 */
package com.sellarel.ws.obj.param;

/**
 * Request of GetProfileInfo and LogOut.
 */
public class Ws_GetProfileInfoParam {

    private String deviceId;
    private int custId;

    public Ws_GetProfileInfoParam(String deviceId, int custId) {
        this.deviceId = deviceId;
        this.custId = custId;
    }
}
