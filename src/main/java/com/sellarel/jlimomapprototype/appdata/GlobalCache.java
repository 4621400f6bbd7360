package com.sellarel.jlimomapprototype.appdata;

import com.sellarel.ws.obj.airport.Ws_AirportAirlineTerminal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide cache of data fetched from the server that doesn't change while the app runs.
 */
public class GlobalCache {

    /**
     * Airline and terminal data by airport code.
     */
    private static final Map<String, Ws_AirportAirlineTerminal> airlineTerminalMap =
            Collections.synchronizedMap(new HashMap<String, Ws_AirportAirlineTerminal>());

    private GlobalCache() {
    }

    /**
     * null when the airport's data isn't cached.
     */
    public static Ws_AirportAirlineTerminal getAirlineTerminalInfo(String airportCd) {
        return airlineTerminalMap.get(airportCd);
    }

    public static void addAirlineTerminalInfo(String airportCd, Ws_AirportAirlineTerminal info) {
        airlineTerminalMap.put(airportCd, info);
    }
}
