package com.sellarel.ws.obj.car;

import java.util.Date;

/**
 * The price of a job in one car class (carType): the fare, the charges that come with it, the
 * hourly rate and minimum hours for by-the-hour rides, and the fare id the price is held under
 * (alephPriceId) with the time it is held till. A negative waitingMinutes means no car is
 * available.
 */
public class Ws_CarPrice {

    private String carType;
    private double price;
    private String alephPriceId;
    private int waitingMinutes;
    private Date blockedTillDtm;
    private double hourlyRate;
    private int hourlyMinBth;
    private double stopsAmt;
    private double addlAmt;
    private double taxAmt;
    private double taxPct;
    private double nysFundAmt;
    private double nysFundPct;
    private double voucherChargeAmt;
    private double tollAmt;
    private String taxDesc;

    public Ws_CarPrice(String carType, double price, String alephPriceId, int waitingMinutes, Date blockedTillDtm) {
        this.carType = carType;
        this.price = price;
        this.alephPriceId = alephPriceId;
        this.waitingMinutes = waitingMinutes;
        this.blockedTillDtm = blockedTillDtm;
    }

    public String getCarType() {
        return carType;
    }

    public double getPrice() {
        return price;
    }

    public String getAlephPriceId() {
        return alephPriceId;
    }

    public int getWaitingMinutes() {
        return waitingMinutes;
    }

    public Date getBlockedTillDtm() {
        return blockedTillDtm;
    }

    public double getHourlyRate() {
        return hourlyRate;
    }

    public int getHourlyMinBth() {
        return hourlyMinBth;
    }

    public double getStopsAmt() {
        return stopsAmt;
    }

    public double getAddlAmt() {
        return addlAmt;
    }

    public double getTaxAmt() {
        return taxAmt;
    }

    public double getTaxPct() {
        return taxPct;
    }

    public double getNysFundAmt() {
        return nysFundAmt;
    }

    public double getNysFundPct() {
        return nysFundPct;
    }

    public double getVoucherChargeAmt() {
        return voucherChargeAmt;
    }

    public double getTollAmt() {
        return tollAmt;
    }

    public String getTaxDesc() {
        return taxDesc;
    }
}
