package com.sellarel.ws.obj.param;

/**
 * Request of GetActiveJob: the device and the customer.
 */
public class Ws_ParamCustDevice {

    private String deviceId;
    private int custId;

    public Ws_ParamCustDevice(String deviceId, int custId) {
        this.deviceId = deviceId;
        this.custId = custId;
    }
}
