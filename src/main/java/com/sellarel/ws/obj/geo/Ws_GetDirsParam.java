package com.sellarel.ws.obj.geo;

import com.sellarel.ws.obj.Ws_LatLng;
import java.util.List;

/**
 * Request of GetDirs: the points to route between, in pairs.
 */
public class Ws_GetDirsParam {

    private List<Ws_LatLng> latLngList;

    public void setLatLngList(List<Ws_LatLng> latLngList) {
        this.latLngList = latLngList;
    }
}
