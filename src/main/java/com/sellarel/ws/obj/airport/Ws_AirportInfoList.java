package com.sellarel.ws.obj.airport;

import com.sellarel.ws.obj.Ws_Base;
import java.util.List;

/**
 * Result of AirportByCoord and AirportByAutoComplete: the airports found.
 */
public class Ws_AirportInfoList extends Ws_Base {

    private List<Ws_AirportInfo> airports;

    public List<Ws_AirportInfo> getAirports() {
        return airports;
    }
}
