/*
 * An immutable car position passed to the server. Its five fields are set once in the constructor,
 * and the class has no getters or setters.
 */
package com.sellarel.ws.obj.car;

/**
 * The position of one car, as sent in GetETAMatrix.
 */
public class Ws_CarGps {

    private String compId;
    private String carId;
    private String affSysComp;
    private double lat;
    private double lng;

    public Ws_CarGps(String compId, String carId, String affSysComp, double lat, double lng) {
        this.compId = compId;
        this.carId = carId;
        this.affSysComp = affSysComp;
        this.lat = lat;
        this.lng = lng;
    }
}
