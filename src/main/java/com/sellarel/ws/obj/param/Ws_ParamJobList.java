package com.sellarel.ws.obj.param;

import java.util.Date;

/**
 * Request of GetJobList: a page of the customer's jobs older than maxJobDtm (null for the newest),
 * or only the future unfinished ones.
 */
public class Ws_ParamJobList {

    private int custId;
    private String deviceId;
    private int historyJobs;
    private Date maxJobDtm;
    private boolean futureNotFinishedOnly;

    public Ws_ParamJobList(int custId, String deviceId) {
        this.custId = custId;
        this.deviceId = deviceId;
    }

    public void setHistoryJobs(int historyJobs) {
        this.historyJobs = historyJobs;
    }

    public void setMaxJobDtm(Date maxJobDtm) {
        this.maxJobDtm = maxJobDtm;
    }

    public void setFutureNotFinishedOnly(boolean futureNotFinishedOnly) {
        this.futureNotFinishedOnly = futureNotFinishedOnly;
    }
}
