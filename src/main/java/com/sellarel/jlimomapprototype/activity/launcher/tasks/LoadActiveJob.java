/*
 * Loads the job with the given job id for a customer and device through
 * ReservationUtils.GetFutureJob, then relays the outcome to the launcher listener. On success it
 * passes the Ws_JobObj as the result; on failure it passes the callback's error message to onFail,
 * unchanged.
 */
package com.sellarel.jlimomapprototype.activity.launcher.tasks;

import android.content.Context;

import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
import com.sellarel.ws.obj.job.Ws_JobObj;

public class LoadActiveJob extends LauncherTask {

    private static final String TAG = LoadActiveJob.class.getCanonicalName();

    private int custId;
    private String deviceId;
    private int jobId;

    public LoadActiveJob(Context context, String deviceId, int custId, int jobId) {
        super(context);
        this.deviceId = deviceId;
        this.custId = custId;
        this.jobId = jobId;
    }

    @Override
    public void execute() {
        ReservationUtils.GetFutureJob(getContext(), deviceId, custId, jobId, new ReservationUtils.GetJobCallback() {
            @Override
            public void onSuccess(Ws_JobObj jobObj) {
                getLauncherTaskListener().onSuccess(jobObj);
            }

            @Override
            public void onError(String msg) {
                getLauncherTaskListener().onFail(msg);
            }
        });
    }
}
