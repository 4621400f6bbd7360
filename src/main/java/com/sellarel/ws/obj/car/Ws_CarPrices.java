package com.sellarel.ws.obj.car;

import com.sellarel.ws.obj.Ws_Base;
import com.sellarel.ws.obj.Ws_MiscCharge;
import java.util.List;

/**
 * Result of CarPrices: the price of the job in each car class, and the extra charges priced.
 */
public class Ws_CarPrices extends Ws_Base {

    private List<Ws_CarPrice> carPrices;
    private List<Ws_MiscCharge> miscCharges;

    public List<Ws_CarPrice> getCarPrices() {
        return carPrices;
    }

    public List<Ws_MiscCharge> getMiscCharges() {
        return miscCharges;
    }
}
