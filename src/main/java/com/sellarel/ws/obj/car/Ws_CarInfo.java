/*
 * Identifies a map car by its company, car id and affiliate system company, and carries its latest
 * fix plus an optional earlier one. Equality and hashing use only those three ids, so the same car
 * at a new position still matches; class, coordinates, times and path are ignored.
 * Ws_CarInfoExt.createWsCarInfo builds one from a job's car and fills in the previous fix when it
 * is known.
 */
package com.sellarel.ws.obj.car;

import com.sellarel.ws.obj.Ws_LatLng;
import java.util.Date;
import java.util.List;

/**
 * A car on the map: which car it is (company, car id, affiliate), its class and the classes it
 * can also serve, its GPS fix with time and bearing, and for the animation the previous fix and
 * the points of the way between them.
 */
public class Ws_CarInfo {

    private String affSysComp;
    private double bearing;
    private String carClass;
    private String carId;
    private List<String> childCarClassList;
    private String compId;
    private List<Ws_LatLng> coordList;
    private Date gpsDtm;
    private double lat;
    private double lng;
    private Date prevGpsDtm;
    private double prevLat;
    private double prevLng;
    /**
     * Tells whether prevLat, prevLng and prevGpsDtm hold a real fix. Without it they read 0, 0 and
     * null, so check this flag first.
     */
    private boolean hasPrevValues;

    /**
     * affSysComp stays null here and has no setter. Cars built this way therefore match only cars
     * whose affiliate is also null.
     */
    public Ws_CarInfo(String compId, String carId, String carClass) {
        this.compId = compId;
        this.carId = carId;
        this.carClass = carClass;
    }

    /**
     * The same car: same company, car id and affiliate system company (nulls match nulls).
     */
    public boolean equals(Ws_CarInfo other) {
        // The typed overload. A null argument gives false rather than an exception.
        return other != null && same(compId, other.compId) && same(carId, other.carId)
                && same(affSysComp, other.affSysComp);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        // Delegates to the typed overload after the instanceof check, which also rejects null.
        return o instanceof Ws_CarInfo && equals((Ws_CarInfo) o);
    }

    @Override
    public int hashCode() {
        // Combines the same three ids as equals, with null counting as 0. Equal cars therefore
        // hash alike, and HashSet and HashMap lookups stay consistent.
        return ((compId == null ? 0 : compId.hashCode()) * 31 + (carId == null ? 0 : carId.hashCode())) * 31
                + (affSysComp == null ? 0 : affSysComp.hashCode());
    }

    @Override
    public String toString() {
        // The affiliate part appears only when it is set. For example, compId C1, carId 42 and
        // affiliate A give "C1-42@A", followed by the class, the coordinates and the fix time,
        // which prints as null when unset.
        return compId + "-" + carId + (affSysComp != null ? "@" + affSysComp : "") + " " + carClass
                + " (" + lat + ", " + lng + ") at " + gpsDtm;
    }

    public String getAffSysComp() {
        return affSysComp;
    }

    public double getBearing() {
        return bearing;
    }

    public String getCarClass() {
        return carClass;
    }

    public String getCarId() {
        return carId;
    }

    public List<String> getChildCarClassList() {
        return childCarClassList;
    }

    public String getCompId() {
        return compId;
    }

    public List<Ws_LatLng> getCoordList() {
        return coordList;
    }

    public void setCoordList(List<Ws_LatLng> coordList) {
        this.coordList = coordList;
    }

    public Date getGpsDtm() {
        return gpsDtm;
    }

    public void setGpsDtm(Date gpsDtm) {
        this.gpsDtm = gpsDtm;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public Date getPrevGpsDtm() {
        return prevGpsDtm;
    }

    public void setPrevGpsDtm(Date prevGpsDtm) {
        this.prevGpsDtm = prevGpsDtm;
    }

    public double getPrevLat() {
        return prevLat;
    }

    public void setPrevLat(double prevLat) {
        this.prevLat = prevLat;
    }

    public double getPrevLng() {
        return prevLng;
    }

    public void setPrevLng(double prevLng) {
        this.prevLng = prevLng;
    }

    public boolean isHasPrevValues() {
        return hasPrevValues;
    }

    public void setHasPrevValues(boolean hasPrevValues) {
        this.hasPrevValues = hasPrevValues;
    }
}
