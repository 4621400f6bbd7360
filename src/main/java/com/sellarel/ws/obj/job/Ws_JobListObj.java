package com.sellarel.ws.obj.job;

import com.sellarel.ws.obj.Ws_Base;
import java.util.List;

/**
 * Result of GetJobList: one page of the customer's jobs and the number of jobs in all.
 */
public class Ws_JobListObj extends Ws_Base {

    private List<Ws_JobObj> jobList;
    private int totalJobs;

    public List<Ws_JobObj> getJobList() {
        return jobList;
    }

    public int getTotalJobs() {
        return totalJobs;
    }
}
