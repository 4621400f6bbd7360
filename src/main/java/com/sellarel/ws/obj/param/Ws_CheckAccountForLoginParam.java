package com.sellarel.ws.obj.param;

/**
 * Request of CheckAccountForLogin: checks a company account and its password.
 */
public class Ws_CheckAccountForLoginParam {

    private String accountId;
    private String password;

    public Ws_CheckAccountForLoginParam(String accountId, String password) {
        this.accountId = accountId;
        this.password = password;
    }
}
