package com.sellarel.ws.obj.airport;

import com.sellarel.ws.obj.Ws_Base;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Result of AirlineTerminalByAirport: the airlines that fly from an airport and, by airline code,
 * the terminals each of them uses there.
 */
public class Ws_AirportAirlineTerminal extends Ws_Base {

    private List<Ws_Airline> airlines;
    private Map<String, Set<String>> terminals;

    public List<Ws_Airline> getAirlines() {
        return airlines;
    }

    /**
     * The terminals of the airline at this airport, or null when the airline (code and name) is
     * not listed for it. A listed airline without known terminals gives an empty set.
     */
    public Set<String> getTerminals(Ws_Airline airline) {
        if (airlines == null || !airlines.contains(airline)) {
            return null;
        }
        Set<String> res = terminals != null ? terminals.get(airline.getAirlineCd()) : null;
        return res != null ? res : new HashSet<String>();
    }
}
