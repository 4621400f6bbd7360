/*
 * Names the job, customer and device for the arrival notice; all three values are set once by the
 * constructor.
 */
package com.sellarel.ws.obj.param;

/**
 * Request of SetCustomerArrived.
 */
public class Ws_ParamCustomerArrived {

    private String deviceId;
    private int custId;
    private int jobId;

    public Ws_ParamCustomerArrived(String deviceId, int custId, int jobId) {
        this.deviceId = deviceId;
        this.custId = custId;
        this.jobId = jobId;
    }
}
