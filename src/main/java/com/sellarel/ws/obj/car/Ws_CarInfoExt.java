package com.sellarel.ws.obj.car;

import java.util.Date;

/**
 * The car assigned to a job, as GetJobInfo reports it: the car and its company, the driver, the
 * car's look and plate, its estimated time to the next point (ETA, minutes) and its position with
 * the time of the fix (ms). For the animation a previous position can be set too.
 */
public class Ws_CarInfoExt {

    private String compId;
    private String compName;
    private String tlcBaseNumber;
    private int affBlngId;
    private String carId;
    private String carClass;
    private String drvrDsplId;
    private String driverName;
    private String driverCell;
    private float driverRating;
    private String make;
    private String makeYear;
    private String color;
    private String plate;
    private int ETA;
    private boolean locationSet;
    private double lat;
    private double lon;
    private long locationTimeStamp;
    private boolean prevLocationSet;
    private double prevLat;
    private double prevLon;
    private long prevLocationTimeStamp;

    public Ws_CarInfoExt() {
    }

    public void setLocation(double lat, double lon, long locationTimeStamp) {
        this.lat = lat;
        this.lon = lon;
        this.locationTimeStamp = locationTimeStamp;
        this.locationSet = true;
    }

    public void setPrevLocation(double prevLat, double prevLon, long prevLocationTimeStamp) {
        this.prevLat = prevLat;
        this.prevLon = prevLon;
        this.prevLocationTimeStamp = prevLocationTimeStamp;
        this.prevLocationSet = true;
    }

    /**
     * The same car as a map car: the position becomes the GPS fix (no time when the time stamp is
     * 0) and a previous position set here becomes the previous fix.
     */
    public Ws_CarInfo createWsCarInfo() {
        Ws_CarInfo res = new Ws_CarInfo(compId, carId, carClass);
        res.setLat(lat);
        res.setLng(lon);
        res.setGpsDtm(locationTimeStamp > 0 ? new Date(locationTimeStamp) : null);
        if (prevLocationSet) {
            res.setPrevLat(prevLat);
            res.setPrevLng(prevLon);
            res.setPrevGpsDtm(prevLocationTimeStamp > 0 ? new Date(prevLocationTimeStamp) : null);
            res.setHasPrevValues(true);
        }
        return res;
    }

    public boolean isLocationSet() {
        return locationSet;
    }

    public String getCompId() {
        return compId;
    }

    public String getCompName() {
        return compName;
    }

    public String getTlcBaseNumber() {
        return tlcBaseNumber;
    }

    public int getAffBlngId() {
        return affBlngId;
    }

    public String getCarId() {
        return carId;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public void setCarClass(String carClass) {
        this.carClass = carClass;
    }

    public String getDrvrDsplId() {
        return drvrDsplId;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverCell() {
        return driverCell;
    }

    public float getDriverRating() {
        return driverRating;
    }

    public String getMake() {
        return make;
    }

    public String getMakeYear() {
        return makeYear;
    }

    public String getColor() {
        return color;
    }

    public String getPlate() {
        return plate;
    }

    public int getETA() {
        return ETA;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public long getLocationTimeStamp() {
        return locationTimeStamp;
    }
}
