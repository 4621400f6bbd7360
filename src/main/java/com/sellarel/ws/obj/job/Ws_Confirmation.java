package com.sellarel.ws.obj.job;

import com.sellarel.ws.obj.Ws_Base;

/**
 * Result of SaveReservation: the id of the saved job, the job as saved and its state.
 */
public class Ws_Confirmation extends Ws_Base {

    private int jobId;
    private Ws_JobInfo jobInfo;
    private Ws_JobObj jobObj;

    public int getJobId() {
        return jobId;
    }

    public Ws_JobInfo getJobInfo() {
        return jobInfo;
    }

    public Ws_JobObj getJobObj() {
        return jobObj;
    }
}
