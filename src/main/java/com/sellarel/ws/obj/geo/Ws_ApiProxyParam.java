package com.sellarel.ws.obj.geo;

/**
 * Request of ApiProxy: a Google web call the server makes for the app.
 */
public class Ws_ApiProxyParam {

    private String deviceId;
    private ApiType apiType;
    private String params;
    private int custId;

    public Ws_ApiProxyParam(String deviceId, ApiType apiType, String params, int custId) {
        this.deviceId = deviceId;
        this.apiType = apiType;
        this.params = params;
        this.custId = custId;
    }
}
