/*
 * Bundles the device, the customer and the edited account. The fields are set only by the
 * constructor and have no accessors.
 */
package com.sellarel.ws.obj.param;

import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;

/**
 * Request of EditCompanyAccount: the whole account as edited.
 */
public class Ws_EditCompanyAccountParam {

    private String deviceId;
    private int custId;
    private Ws_MobileAccount account;

    public Ws_EditCompanyAccountParam(String deviceId, int custId, Ws_MobileAccount account) {
        this.deviceId = deviceId;
        this.custId = custId;
        // The reference is stored as given, so any change made to that account object afterwards
        // also appears here.
        this.account = account;
    }
}
