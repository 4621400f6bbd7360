package com.sellarel.ws.obj.airport;

import com.sellarel.ws.obj.Ws_Base;
import java.util.List;

/**
 * Result of GetAirportTerminalByGps: the airport terminals near a point, nearest first.
 */
public class Ws_AirportTerminalList extends Ws_Base {

    private List<AirportTerminalItem> airportTerminalList;

    public List<AirportTerminalItem> getAirportTerminalList() {
        return airportTerminalList;
    }

    /**
     * An airport terminal and its distance from the point, in miles.
     */
    public static class AirportTerminalItem {

        private String airportCd;
        private String terminal;
        private double distance;

        public String getAirportCd() {
            return airportCd;
        }

        public String getTerminal() {
            return terminal;
        }

        public double getDistance() {
            return distance;
        }
    }
}
