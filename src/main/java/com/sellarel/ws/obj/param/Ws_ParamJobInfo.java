package com.sellarel.ws.obj.param;

/**
 * Request of GetJobInfo: the job's status, with the car info and, when asked, the route.
 */
public class Ws_ParamJobInfo {

    private int jobId;
    private String deviceId;
    private boolean withCarInfo;
    private boolean withJobRoute;

    public Ws_ParamJobInfo(int jobId, String deviceId, boolean withCarInfo, boolean withJobRoute) {
        this.jobId = jobId;
        this.deviceId = deviceId;
        this.withCarInfo = withCarInfo;
        this.withJobRoute = withJobRoute;
    }
}
