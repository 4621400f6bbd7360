package com.sellarel.ws.obj.flight;

import com.sellarel.ws.obj.Ws_Base;
import java.util.List;

/**
 * Result of CheckFlight: the scheduled flights that match the airline, number and date.
 */
public class Ws_ScheduledFlightList extends Ws_Base {

    private List<Ws_ScheduledFlight> list;

    public List<Ws_ScheduledFlight> getList() {
        return list;
    }
}
