package com.sellarel.ws.obj.car;

import com.sellarel.ws.obj.Ws_Base;
import com.sellarel.ws.obj.Ws_MiscChargeLkupItem;
import java.util.List;

/**
 * Result of CarClassList: the car classes and the kinds of extra charges.
 */
public class Ws_CarClassList extends Ws_Base {

    private List<Ws_CarClass> carClasses;
    private List<Ws_MiscChargeLkupItem> miscChargeLkupItemList;

    public List<Ws_CarClass> getCarClasses() {
        return carClasses;
    }

    public List<Ws_MiscChargeLkupItem> getMiscChargeLkupItemList() {
        return miscChargeLkupItemList;
    }
}
