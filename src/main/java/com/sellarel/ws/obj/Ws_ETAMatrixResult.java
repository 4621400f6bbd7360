package com.sellarel.ws.obj;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of GetETAMatrix: for each car, the time it needs to reach the point.
 */
public class Ws_ETAMatrixResult extends Ws_Base {

    private List<Ws_CarETA> carETAList = new ArrayList<Ws_CarETA>();

    public List<Ws_CarETA> getCarETAList() {
        return carETAList;
    }

    /**
     * One car's way to the point: the distance and the time, in minutes and in seconds.
     */
    public static class Ws_CarETA {

        private String compId;
        private String carId;
        private String affSysComp;
        private short timeMin;
        private double distance;
        private int timeSec;

        public Ws_CarETA(String compId, String carId, String affSysComp, short timeMin, double distance, int timeSec) {
            this.compId = compId;
            this.carId = carId;
            this.affSysComp = affSysComp;
            this.timeMin = timeMin;
            this.distance = distance;
            this.timeSec = timeSec;
        }

        public int getTimeMin() {
            return timeMin;
        }
    }
}
