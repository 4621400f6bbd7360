/*
 * The device, customer and job ids, all fixed by the constructor; one class serves two lookups.
 */
package com.sellarel.ws.obj.param;

/**
 * Request of GetJob and GetFutureJob.
 */
public class Ws_ParamJob {

    private String deviceId;
    private int custId;
    private int jobId;

    public Ws_ParamJob(String deviceId, int custId, int jobId) {
        this.deviceId = deviceId;
        this.custId = custId;
        this.jobId = jobId;
    }
}
