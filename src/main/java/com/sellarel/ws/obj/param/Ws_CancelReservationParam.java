/*
 * Names one job of one customer on one device; all three values are set once by the constructor,
 * and the class has no accessors.
 */
package com.sellarel.ws.obj.param;

/**
 * Request of CancelReservation.
 */
public class Ws_CancelReservationParam {

    private String deviceId;
    private int custId;
    private int jobId;

    public Ws_CancelReservationParam(String deviceId, int custId, int jobId) {
        this.deviceId = deviceId;
        this.custId = custId;
        this.jobId = jobId;
    }
}
