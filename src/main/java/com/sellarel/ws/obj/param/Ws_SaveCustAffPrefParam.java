/*
 * Holds a customer's affiliate preferences for one device. The constructor sets the two ids, and
 * the preference list is given afterwards through its setter.
 */
package com.sellarel.ws.obj.param;

import com.sellarel.ws.obj.affiliate.Ws_CustAffPrefItem;
import java.util.List;

/**
 * Request of SaveCustAffPref: the customer's affiliate preferences.
 */
public class Ws_SaveCustAffPrefParam {

    private int custId;
    private String deviceId;
    /**
     * Null until setAffiliateCustPrefItems runs. The list passed in is kept as the same reference,
     * so later changes to it show here.
     */
    private List<Ws_CustAffPrefItem> affiliateCustPrefItems;

    public Ws_SaveCustAffPrefParam(int custId, String deviceId) {
        this.custId = custId;
        this.deviceId = deviceId;
    }

    public void setAffiliateCustPrefItems(List<Ws_CustAffPrefItem> affiliateCustPrefItems) {
        this.affiliateCustPrefItems = affiliateCustPrefItems;
    }
}
