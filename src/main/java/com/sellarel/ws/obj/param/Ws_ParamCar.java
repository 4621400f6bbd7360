package com.sellarel.ws.obj.param;

/**
 * Request of ClosestCarsByCoord: up to maxCars cars of a car class (null for any) within the
 * radius of a point.
 */
public class Ws_ParamCar {

    private Ws_ParamLatLng paramlatlng;
    private String carClass;
    private int maxCars;
    private boolean askAffiliate;

    public Ws_ParamCar(double latitude, double longitude, double radius, String carClass, int maxCars) {
        this.paramlatlng = new Ws_ParamLatLng(latitude, longitude, radius);
        this.carClass = carClass;
        this.maxCars = maxCars;
    }

    public Ws_ParamLatLng getParamlatlng() {
        return paramlatlng;
    }

    public String getCarClass() {
        return carClass;
    }

    public int getMaxCars() {
        return maxCars;
    }

    public void setAskAffiliate(boolean askAffiliate) {
        this.askAffiliate = askAffiliate;
    }
}
