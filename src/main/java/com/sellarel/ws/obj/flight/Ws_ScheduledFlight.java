package com.sellarel.ws.obj.flight;

/**
 * A scheduled flight: its number, the operating carrier, and the airports and terminals it
 * leaves from and arrives at.
 */
public class Ws_ScheduledFlight {

    private String arrivalAirportFsCode;
    private String arrivalTerminal;
    private String departureAirportFsCode;
    private String departureTerminal;
    private String flightNumber;
    private Operator operator;

    public String getArrivalAirportFsCode() {
        return arrivalAirportFsCode;
    }

    public String getArrivalTerminal() {
        return arrivalTerminal;
    }

    public String getDepartureAirportFsCode() {
        return departureAirportFsCode;
    }

    public String getDepartureTerminal() {
        return departureTerminal;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public Operator getOperator() {
        return operator;
    }

    /**
     * The carrier that operates the flight.
     */
    public static class Operator {

        private String carrierFsCode;

        public String getCarrierFsCode() {
            return carrierFsCode;
        }
    }
}
