/*
 * A read-only snapshot of a saved job's state. Only doTime, puTime and latLngList have setters;
 * every other value can only be read. Coordinates are boxed Doubles and times boxed Longs, so they
 * are null when unset instead of 0. The status is a set of separate boolean flags, each false
 * unless set, and nothing here checks that they agree with one another.
 */
package com.sellarel.ws.obj.job;

import com.sellarel.ws.obj.Ws_Base;
import com.sellarel.ws.obj.Ws_LatLng;
import com.sellarel.ws.obj.car.Ws_CarInfoExt;
import java.util.List;

/**
 * The state of a saved job, from GetJobInfo: its status flags, the assigned car, the pickup and
 * drop-off points and times (ms), the route so far and the rating given.
 */
public class Ws_JobInfo extends Ws_Base {

    private Ws_CarInfoExt carInfo;
    /**
     * Boxed values: null when there is no drop-off point, so unboxing them without a check throws
     * NullPointerException.
     */
    private Double doLat;
    private Double doLon;
    /**
     * Milliseconds; null when unset, the same as puTime.
     */
    private Long doTime;
    /**
     * Null when no route was given; a caller-built list can replace it through setLatLngList.
     */
    private List<Ws_LatLng> latLngList;
    private Double puLat;
    private Double puLon;
    private Long puTime;
    /**
     * A primitive float, so "no rating yet" reads as 0 and cannot be told apart from a rating of
     * 0.
     */
    private float rating;
    /**
     * These flags are independent: more than one can be true at the same time, and none of them is
     * derived from another.
     */
    private boolean carAssigned;
    private boolean custArrived;
    private boolean finished;
    private boolean jobCancelled;
    private boolean jobFinalized;
    private boolean lookingForACar;
    private boolean onLocation;
    private boolean pickedUp;
    private boolean airpotPU;

    public Ws_CarInfoExt getCarInfo() {
        return carInfo;
    }

    public Double getDoLat() {
        return doLat;
    }

    public Double getDoLon() {
        return doLon;
    }

    public Long getDoTime() {
        return doTime;
    }

    public void setDoTime(Long doTime) {
        this.doTime = doTime;
    }

    public List<Ws_LatLng> getLatLngList() {
        return latLngList;
    }

    public void setLatLngList(List<Ws_LatLng> latLngList) {
        this.latLngList = latLngList;
    }

    public Double getPuLat() {
        return puLat;
    }

    public Double getPuLon() {
        return puLon;
    }

    public Long getPuTime() {
        return puTime;
    }

    public void setPuTime(Long puTime) {
        this.puTime = puTime;
    }

    public float getRating() {
        return rating;
    }

    public boolean isCarAssigned() {
        return carAssigned;
    }

    public boolean isCustArrived() {
        return custArrived;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isJobCancelled() {
        return jobCancelled;
    }

    public boolean isJobFinalized() {
        return jobFinalized;
    }

    public boolean isLookingForACar() {
        return lookingForACar;
    }

    public boolean isOnLocation() {
        return onLocation;
    }

    public boolean isPickedUp() {
        return pickedUp;
    }

    /**
     * True when the pickup is at an airport.
     */
    public boolean isAirpotPU() {
        return airpotPU;
    }
}
