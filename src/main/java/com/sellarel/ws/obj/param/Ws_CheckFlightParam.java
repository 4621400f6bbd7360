package com.sellarel.ws.obj.param;

import java.util.Date;

/**
 * Request of CheckFlight: the airline, the flight number and the date of travel.
 */
public class Ws_CheckFlightParam {

    private String airlineCd;
    private String flight;
    private Date date;

    public Ws_CheckFlightParam(String airlineCd, String flight, Date date) {
        this.airlineCd = airlineCd;
        this.flight = flight;
        this.date = date;
    }
}
