/*
 * An account request whose six values are all fixed by the constructor; the class has no getters
 * or setters.
 */
package com.sellarel.ws.obj.param;

/**
 * Request of AddCompanyAccount and CheckCompanyAccount (the latter with no company and customer 0).
 */
public class Ws_AddCompanyAccountParam {

    private String compId;
    private String deviceId;
    /**
     * A primitive int, so "no customer" is passed as 0 rather than left out.
     */
    private int custId;
    private String accountId;
    private String password;
    private boolean isDefault;

    public Ws_AddCompanyAccountParam(String compId, String deviceId, int custId, String accountId, String password, boolean isDefault) {
        this.compId = compId;
        this.deviceId = deviceId;
        this.custId = custId;
        this.accountId = accountId;
        this.password = password;
        this.isDefault = isDefault;
    }
}
