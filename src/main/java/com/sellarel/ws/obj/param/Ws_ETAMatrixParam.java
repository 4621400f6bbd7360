package com.sellarel.ws.obj.param;

import com.sellarel.ws.obj.car.Ws_CarGps;
import java.util.List;

/**
 * Request of GetETAMatrix: the times the cars need to reach a point.
 */
public class Ws_ETAMatrixParam {

    private double lat;
    private double lon;
    private List<Ws_CarGps> cars;

    public Ws_ETAMatrixParam(double lat, double lon, List<Ws_CarGps> cars) {
        this.lat = lat;
        this.lon = lon;
        this.cars = cars;
    }
}
