/*
 * Says which company account to remove, for which customer and device. All four fields are set
 * once in the constructor and none has a getter.
 */
package com.sellarel.ws.obj.param;

/**
 * Request of RemoveCompanyAccount.
 */
public class Ws_RemoveCompanyAccountParam {

    private String compId;
    private String deviceId;
    private int custId;
    private String accountDispId;

    public Ws_RemoveCompanyAccountParam(String compId, String deviceId, int custId, String accountDispId) {
        this.compId = compId;
        this.deviceId = deviceId;
        this.custId = custId;
        this.accountDispId = accountDispId;
    }
}
