package com.sellarel.ws.obj.airport;

import com.sellarel.ws.obj.Ws_Base;
import java.util.List;

/**
 * Result of GetTerminalByGps: the terminals of an airport, nearest to the point first.
 */
public class Ws_TerminalByGpsList extends Ws_Base {

    private List<TerminalItem> terminalList;

    public List<TerminalItem> getTerminalList() {
        return terminalList;
    }

    /**
     * A terminal and its distance from the point, in miles.
     */
    public static class TerminalItem {

        private String terminalName;
        private double distance;

        public String getTerminalName() {
            return terminalName;
        }

        public double getDistance() {
            return distance;
        }
    }
}
