package com.sellarel.ws.obj.param;

import com.sellarel.ws.obj.job.Ws_JobObj;

/**
 * Request of CarPrices: the job to price.
 */
public class Ws_CarPricesParam {

    private Ws_JobObj jobObj;

    public Ws_CarPricesParam(Ws_JobObj jobObj) {
        this.jobObj = jobObj;
    }
}
