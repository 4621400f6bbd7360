/*
 * Value key for one car, made of three strings, any of which may be null. equals and hashCode use
 * the same three fields, so two keys built from equal parts find the same map entry.
 */
package com.sellarel.jlimomapprototype.appdata.carlist.impl;

import com.sellarel.ws.obj.car.Ws_CarInfo;

/**
 * Identifies one car: company, car id and the affiliate system company. Used as a map key.
 */
public class CarKey {

    private final String compId;
    private final String carId;
    private final String affSysComp;

    public CarKey(Ws_CarInfo carInfo) {
        this(carInfo.getCompId(), carInfo.getCarId(), carInfo.getAffSysComp());
    }

    public CarKey(String compId, String carId, String affSysComp) {
        this.compId = compId;
        this.carId = carId;
        this.affSysComp = affSysComp;
    }

    public String getCompId() {
        return compId;
    }

    public String getCarId() {
        return carId;
    }

    public String getAffSysComp() {
        return affSysComp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CarKey)) {
            return false;
        }
        CarKey other = (CarKey) o;
        return equal(compId, other.compId) && equal(carId, other.carId) && equal(affSysComp, other.affSysComp);
    }

    @Override
    public int hashCode() {
        // Each field is folded in as 31 times the running value plus its hash, with null counting
        // as 0, so a key with all three parts null hashes to 0.
        int h = compId == null ? 0 : compId.hashCode();
        h = 31 * h + (carId == null ? 0 : carId.hashCode());
        h = 31 * h + (affSysComp == null ? 0 : affSysComp.hashCode());
        return h;
    }

    /**
     * Null-aware string equality: two nulls are equal, and a null and a non-null are not.
     */
    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
