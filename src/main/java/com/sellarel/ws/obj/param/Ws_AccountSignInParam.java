package com.sellarel.ws.obj.param;

/**
 * Request of AccountSignIn: signs in with a company account, its password and an employee id.
 */
public class Ws_AccountSignInParam {

    private String deviceId;
    private String accountId;
    private String password;
    private String employeeId;

    public Ws_AccountSignInParam(String deviceId, String accountId, String password, String employeeId) {
        this.deviceId = deviceId;
        this.accountId = accountId;
        this.password = password;
        this.employeeId = employeeId;
    }
}
