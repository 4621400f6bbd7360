package com.sellarel.ws.obj.job;

import com.sellarel.ws.obj.Ws_Base;

/**
 * Result of GetActiveJob: the id of the customer's job in progress, 0 or less for none.
 */
public class Ws_GetActiveJobResult extends Ws_Base {

    private int jobId;

    public int getJobId() {
        return jobId;
    }
}
