/*
 * Identifies the job and its driver by the ids passed in and carries the message text. All seven
 * fields are set once by the constructor, and none has a getter.
 */
package com.sellarel.ws.obj.param;

/**
 * Request of SendMsgToDriver: a text to the driver of a job.
 */
public class Ws_SendMsgToDriverParam {

    private String deviceId;
    private int jobId;
    private int custId;
    private String compId;
    private int affBlngId;
    private String carId;
    private String msg;

    public Ws_SendMsgToDriverParam(String deviceId, int jobId, int custId, String compId, int affBlngId, String carId, String msg) {
        this.deviceId = deviceId;
        this.jobId = jobId;
        this.custId = custId;
        this.compId = compId;
        this.affBlngId = affBlngId;
        this.carId = carId;
        this.msg = msg;
    }
}
