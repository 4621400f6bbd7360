package com.sellarel.ws.obj.param;

/**
 * Request of GetTerminalByGps and GetAirportTerminalByGps (the latter with no airport).
 */
public class Ws_GetTerminalByGpsParam {

    private String airportCd;
    private double lat;
    private double lon;

    public Ws_GetTerminalByGpsParam(String airportCd, double lat, double lon) {
        this.airportCd = airportCd;
        this.lat = lat;
        this.lon = lon;
    }
}
