/*
 * Picks out one account by company id and display id, together with the customer and the device.
 * Every value is set once in the constructor.
 */
package com.sellarel.ws.obj.param;

/**
 * Request of GetAccountInfo: one company account of the customer.
 */
public class Ws_GetAccountInfoParam {

    private int custId;
    private String deviceId;
    private String compId;
    private String accountDispId;

    public Ws_GetAccountInfoParam(int custId, String deviceId, String compId, String accountDispId) {
        this.custId = custId;
        this.deviceId = deviceId;
        this.compId = compId;
        this.accountDispId = accountDispId;
    }
}
