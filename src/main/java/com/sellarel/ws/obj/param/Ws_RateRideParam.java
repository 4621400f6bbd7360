/*
 * Filled in two steps. The constructor fixes which job, company, car and affiliate the rating
 * belongs to; setters then add who rates and what they give. Any value not set keeps its Java
 * default: 0, 0.0 or null.
 */
package com.sellarel.ws.obj.param;

/**
 * Request of RateRide: the customer's rating, comment and gratuity for the car of a job.
 */
public class Ws_RateRideParam {

    private int jobId;
    private String compId;
    private String carId;
    /**
     * Boxed, so unlike the other ids it can be null.
     */
    private Integer affBlngId;
    private int custId;
    private String deviceId;
    /**
     * Stored as given; no range check is made here.
     */
    private int rating;
    private String comment;
    /**
     * The amount and the percentage are separate values. Both are kept as given, and no link
     * between them is enforced here.
     */
    private double gratuityAmount;
    private double gratuityPercentage;

    public Ws_RateRideParam(int jobId, String compId, String carId, Integer affBlngId) {
        this.jobId = jobId;
        this.compId = compId;
        this.carId = carId;
        this.affBlngId = affBlngId;
    }

    public void setCustId(int custId) {
        this.custId = custId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setGratuityAmount(double gratuityAmount) {
        this.gratuityAmount = gratuityAmount;
    }

    public void setGratuityPercentage(double gratuityPercentage) {
        this.gratuityPercentage = gratuityPercentage;
    }
}
