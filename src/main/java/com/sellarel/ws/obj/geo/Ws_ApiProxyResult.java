package com.sellarel.ws.obj.geo;

import com.sellarel.ws.obj.Ws_Base;

/**
 * Result of ApiProxy: the raw answer of the Google web call.
 */
public class Ws_ApiProxyResult extends Ws_Base {

    private String apiCallResult;

    public String getApiCallResult() {
        return apiCallResult;
    }
}
