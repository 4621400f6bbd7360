/*
 * A plain mutable bean for one car class: each field has a getter and a setter, and the class has
 * no logic of its own. Its extra charges use the same Ws_MiscChargeLkupItem type as the charge
 * kinds listed in Ws_CarClassList, so the two lists can be matched by item code.
 */
package com.sellarel.ws.obj.car;

import com.sellarel.ws.obj.Ws_Icon;
import com.sellarel.ws.obj.Ws_MiscChargeLkupItem;
import java.util.List;

/**
 * A car class (sedan, van, ...): its id, descriptions, capacity, icon, the extra charges it
 * offers and the forms of payment it does not take.
 */
public class Ws_CarClass {

    private String assignCarClassCode;
    private String carClassDesc;
    private String carClassDescDetail;
    private String carClassId;
    /**
     * The sort key for ordering classes. It is an int, so it reads 0 when the server does not send
     * it, and unsorted classes then tie at 0.
     */
    private int carClassSortSeq;
    private Ws_Icon icon;
    private int luggageQty;
    /**
     * The extra charges this class offers. The field is null until it is set, and the getter
     * returns the list itself, so callers should check for null before iterating and must not
     * assume they hold a copy.
     */
    private List<Ws_MiscChargeLkupItem> miscChargeList;
    private int passangerQty;
    /**
     * Like the other boolean fields, this starts false.
     */
    private boolean carClassMobile;
    private boolean meetAndGreetInd;
    /**
     * noCash, noCC and noCh are exclusion flags. Each one is true when the class refuses that form
     * of payment. All three start false, so a class accepts every form unless the server sets a
     * flag.
     */
    private boolean noCash;
    private boolean noCC;
    private boolean noCh;

    public String getAssignCarClassCode() {
        return assignCarClassCode;
    }

    public void setAssignCarClassCode(String assignCarClassCode) {
        this.assignCarClassCode = assignCarClassCode;
    }

    public String getCarClassDesc() {
        return carClassDesc;
    }

    public void setCarClassDesc(String carClassDesc) {
        this.carClassDesc = carClassDesc;
    }

    public String getCarClassDescDetail() {
        return carClassDescDetail;
    }

    public void setCarClassDescDetail(String carClassDescDetail) {
        this.carClassDescDetail = carClassDescDetail;
    }

    public String getCarClassId() {
        return carClassId;
    }

    public void setCarClassId(String carClassId) {
        this.carClassId = carClassId;
    }

    public int getCarClassSortSeq() {
        return carClassSortSeq;
    }

    public void setCarClassSortSeq(int carClassSortSeq) {
        this.carClassSortSeq = carClassSortSeq;
    }

    public Ws_Icon getIcon() {
        return icon;
    }

    public void setIcon(Ws_Icon icon) {
        this.icon = icon;
    }

    public int getLuggageQty() {
        return luggageQty;
    }

    public void setLuggageQty(int luggageQty) {
        this.luggageQty = luggageQty;
    }

    public List<Ws_MiscChargeLkupItem> getMiscChargeList() {
        return miscChargeList;
    }

    public void setMiscChargeList(List<Ws_MiscChargeLkupItem> miscChargeList) {
        this.miscChargeList = miscChargeList;
    }

    public int getPassangerQty() {
        return passangerQty;
    }

    public void setPassangerQty(int passangerQty) {
        this.passangerQty = passangerQty;
    }

    public boolean isCarClassMobile() {
        return carClassMobile;
    }

    public void setCarClassMobile(boolean carClassMobile) {
        this.carClassMobile = carClassMobile;
    }

    public boolean isMeetAndGreetInd() {
        return meetAndGreetInd;
    }

    public void setMeetAndGreetInd(boolean meetAndGreetInd) {
        this.meetAndGreetInd = meetAndGreetInd;
    }

    public boolean isNoCash() {
        return noCash;
    }

    public void setNoCash(boolean noCash) {
        this.noCash = noCash;
    }

    public boolean isNoCC() {
        return noCC;
    }

    public void setNoCC(boolean noCC) {
        this.noCC = noCC;
    }

    public boolean isNoCh() {
        return noCh;
    }

    public void setNoCh(boolean noCh) {
        this.noCh = noCh;
    }
}
