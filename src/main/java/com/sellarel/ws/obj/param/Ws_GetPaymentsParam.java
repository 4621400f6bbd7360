/*
 * The customer, the device and two filter flags, all fixed by the constructor.
 */
package com.sellarel.ws.obj.param;

/**
 * Request of GetPayments: the customer's cards and accounts.
 */
public class Ws_GetPaymentsParam {

    private String deviceId;
    private int custId;
    /**
     * The two flags are separate; nothing in this class stops both being true at once.
     */
    private boolean ccOnly;
    private boolean acctOnly;

    public Ws_GetPaymentsParam(String deviceId, int custId, boolean ccOnly, boolean acctOnly) {
        this.deviceId = deviceId;
        this.custId = custId;
        this.ccOnly = ccOnly;
        this.acctOnly = acctOnly;
    }
}
