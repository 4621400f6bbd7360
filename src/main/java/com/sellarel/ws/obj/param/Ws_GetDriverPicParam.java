package com.sellarel.ws.obj.param;

/**
 * Request of GetDriverPic: the picture of the driver of a job.
 */
public class Ws_GetDriverPicParam {

    private String deviceId;
    private int custId;
    private int jobId;

    public Ws_GetDriverPicParam(String deviceId, int custId, int jobId) {
        this.deviceId = deviceId;
        this.custId = custId;
        this.jobId = jobId;
    }
}
