/*
 * Holds one job's charges as separate amounts and derives two sums from them. getSubTotal adds the
 * ride charges and takes off the discount, and getTotal starts from that subtotal and adds or
 * takes off the rest. Both sums are worked out from the fields on every call, so a setter change
 * shows up in the next call with no refresh step. Each percentage field sits beside its amount,
 * but neither sum reads it.
 */
package com.sellarel.ws.obj;

/**
 * The fare of a job, by charge. Amounts are in dollars; percentages are fractions (0.08875 for
 * 8.875%). Discount and coupon are positive amounts taken off.
 */
public class Ws_Fare {

    private double baseFare;
    private double stopsAmount;
    private double waitAmount;
    private double parkingAmount;
    private double meetGreetAmount;
    private double miscAmount;
    private double tollsAmount;
    private double discountAmount;
    private double gratuityAmount;
    /**
     * Neither sum reads this field, so setting only the percent leaves getTotal unchanged; the
     * total changes only when gratuityAmount is set.
     */
    private double gratuityPercent;
    private double couponAmount;
    private double nysFundAmount;
    /**
     * Like the other percent fields, this one is not read by either sum; getTotal adds
     * nysFundAmount only.
     */
    private double nysFundPct;
    private double voucherChargeAmount;
    private double taxAmount;
    private double taxPct;
    private double ccProcessingFeeAmount;
    private double ccProcessingFeePct;
    private String taxDescription;

    /**
     * Every charge starts at 0.0, so getSubTotal and getTotal both return 0 until amounts are set.
     */
    public Ws_Fare() {
    }

    /**
     * With only the base fare set, subtotal and total both equal it; for example, 45.0 gives 45.0
     * for each.
     */
    public Ws_Fare(double baseFare) {
        this.baseFare = baseFare;
    }

    /**
     * The ride itself: base fare, stops, waiting, meet and greet and misc charges, less the
     * discount. Parking, tolls, gratuity, coupon, NYS fund, voucher charge, tax and card fee are
     * not part of it.
     */
    public double getSubTotal() {
        return baseFare + stopsAmount + waitAmount + meetGreetAmount + miscAmount - discountAmount;
    }

    /**
     * The subtotal with every other charge added and the coupon taken off.
     */
    public double getTotal() {
        // Goes through getSubTotal so each subtotal charge is counted once; a new ride charge
        // belongs there, not here. Example: base 50, stops 10 and discount 5 give a subtotal of
        // 55; adding tolls 6, gratuity 11 and tax 4.88 and taking off coupon 4 gives 72.88. The
        // sum is a double, so the result can be off from exact cents by a tiny fraction.
        return getSubTotal() + parkingAmount + tollsAmount + gratuityAmount - couponAmount + nysFundAmount
                + voucherChargeAmount + taxAmount + ccProcessingFeeAmount;
    }

    public double getBaseFare() {
        return baseFare;
    }

    public void setBaseFare(double baseFare) {
        this.baseFare = baseFare;
    }

    public double getStopsAmount() {
        return stopsAmount;
    }

    public void setStopsAmount(double stopsAmount) {
        this.stopsAmount = stopsAmount;
    }

    public double getWaitAmount() {
        return waitAmount;
    }

    public double getParkingAmount() {
        return parkingAmount;
    }

    public double getMeetGreetAmount() {
        return meetGreetAmount;
    }

    public double getMiscAmount() {
        return miscAmount;
    }

    public void setMiscAmount(double miscAmount) {
        this.miscAmount = miscAmount;
    }

    public double getTollsAmount() {
        return tollsAmount;
    }

    public void setTollsAmount(double tollsAmount) {
        this.tollsAmount = tollsAmount;
    }

    public double getDiscountAmount() {
        return discountAmount;
    }

    public double getGratuityAmount() {
        return gratuityAmount;
    }

    public void setGratuityAmount(double gratuityAmount) {
        this.gratuityAmount = gratuityAmount;
    }

    public double getGratuityPercent() {
        return gratuityPercent;
    }

    public void setGratuityPercent(double gratuityPercent) {
        this.gratuityPercent = gratuityPercent;
    }

    public double getCouponAmount() {
        return couponAmount;
    }

    public double getNysFundAmount() {
        return nysFundAmount;
    }

    public void setNysFundAmount(double nysFundAmount) {
        this.nysFundAmount = nysFundAmount;
    }

    public double getNysFundPct() {
        return nysFundPct;
    }

    public void setNysFundPct(double nysFundPct) {
        this.nysFundPct = nysFundPct;
    }

    public double getVoucherChargeAmount() {
        return voucherChargeAmount;
    }

    public void setVoucherChargeAmount(double voucherChargeAmount) {
        this.voucherChargeAmount = voucherChargeAmount;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(double taxAmount) {
        this.taxAmount = taxAmount;
    }

    public double getTaxPct() {
        return taxPct;
    }

    public void setTaxPct(double taxPct) {
        this.taxPct = taxPct;
    }

    public double getCcProcessingFeeAmount() {
        return ccProcessingFeeAmount;
    }

    public double getCcProcessingFeePct() {
        return ccProcessingFeePct;
    }

    public void setTaxDescription(String taxDescription) {
        this.taxDescription = taxDescription;
    }
}
