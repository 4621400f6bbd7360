package com.sellarel.ws.obj.payment.account;

import com.sellarel.ws.obj.Ws_Base;
import java.util.HashSet;
import java.util.List;

/**
 * A company account of the customer: its display id and company, the requirements a ride on
 * it must fill in, the car classes it may not use, the forms of payment it allows, and whether
 * it is the default.
 */
public class Ws_MobileAccount extends Ws_Base {

    private String accountDispId;
    private String compId;
    private List<Ws_AcctReq> reqs;
    private HashSet<String> restrictedCarClasses;
    private boolean activeForUser;
    private boolean cashAccount;
    private boolean ccAccount;
    private boolean ccInCar;
    private boolean chargeAccount;
    private boolean isDefault;

    public String getAccountDispId() {
        return accountDispId;
    }

    public void setAccountDispId(String accountDispId) {
        this.accountDispId = accountDispId;
    }

    public String getCompId() {
        return compId;
    }

    public void setCompId(String compId) {
        this.compId = compId;
    }

    public List<Ws_AcctReq> getReqs() {
        return reqs;
    }

    public void setReqs(List<Ws_AcctReq> reqs) {
        this.reqs = reqs;
    }

    public HashSet<String> getRestrictedCarClasses() {
        return restrictedCarClasses;
    }

    public boolean isActiveForUser() {
        return activeForUser;
    }

    public boolean isCashAccount() {
        return cashAccount;
    }

    public boolean isCcAccount() {
        return ccAccount;
    }

    public boolean isCcInCar() {
        return ccInCar;
    }

    public boolean isChargeAccount() {
        return chargeAccount;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
