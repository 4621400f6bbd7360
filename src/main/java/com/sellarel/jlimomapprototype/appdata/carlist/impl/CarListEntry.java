/*
 * Pairs one car-info record with a marked flag. Stores and lists skip marked entries when asked
 * for unmarked cars only. The flag starts false.
 */
package com.sellarel.jlimomapprototype.appdata.carlist.impl;

import com.sellarel.ws.obj.car.Ws_CarInfo;

public class CarListEntry {
    private Ws_CarInfo carInfo;
    private boolean isMarked = false;

    public CarListEntry(Ws_CarInfo carInfo) {
        this.carInfo = carInfo;
    }

    public Ws_CarInfo getCarInfo() {
        return carInfo;
    }

    public void setCarInfo(Ws_CarInfo carInfo) {
        this.carInfo = carInfo;
    }

    @Override
    public String toString() {
        return "carId = " + carInfo.toString() + ", marked = " + isMarked + "}";
    }

    public boolean isMarked() {
        return isMarked;
    }

    public void setMarked(boolean marked) {
        isMarked = marked;
    }
}
