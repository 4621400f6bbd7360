package com.sellarel.ws.obj.job;

import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.Ws_Base;
import com.sellarel.ws.obj.Ws_Coupon;
import com.sellarel.ws.obj.Ws_Fare;
import com.sellarel.ws.obj.Ws_MiscCharge;
import com.sellarel.ws.obj.car.Ws_CarClass;
import com.sellarel.ws.obj.payment.Ws_Payment;
import com.sellarel.ws.obj.payment.account.Ws_AcctReq;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A job (a ride): the addresses (pickup first, drop-off last, stops between), the time (none for
 * as soon as possible), the car class, passengers and luggage, the payment, the extra charges,
 * the fare, the coupon, and once saved its id and status (jobInfo).
 */
public class Ws_JobObj extends Ws_Base {

    private String accountDispId;
    private List<Ws_Address> addrList = new ArrayList<Ws_Address>();
    private String alephFareId;
    private Ws_CarClass carClass;
    private String comments;
    private Ws_Coupon coupon;
    private int custId;
    private Date datetime;
    private Ws_Fare fare;
    private int jobId;
    private Ws_JobInfo jobInfo;
    private int luggage;
    private List<Ws_MiscCharge> miscChargeSelectedList;
    private String nameFirst;
    private String nameLast;
    private int passengers;
    private Ws_Payment payment;
    private String phoneNumber;
    private List<String> polylines;
    private String refInJobId;
    private Boolean jobFinalized;
    private boolean rated;
    private List<Ws_AcctReq> acctReq;
    private double carPrice;
    private String compId;
    private boolean custArrived;
    private String deviceId;
    /** Set by the server on a saved job: it was wanted as soon as possible (it then has the time it was booked). */
    private Boolean asap;

    public Ws_JobObj() {
    }

    /**
     * A job with no requested time is a ride wanted as soon as possible; a saved one says so itself.
     */
    public boolean isASAP() {
        return asap != null ? asap : datetime == null;
    }

    /**
     * The pickup: the first address of the list, or null when the list is empty.
     */
    public Ws_Address getPUAddress() {
        return addrList != null && !addrList.isEmpty() ? addrList.get(0) : null;
    }

    public void setPUAddress(Ws_Address address) {
        if (addrList == null) {
            addrList = new ArrayList<Ws_Address>();
        }
        if (addrList.isEmpty()) {
            addrList.add(address);
        } else {
            addrList.set(0, address);
        }
    }

    /**
     * The drop-off: the last address of the list when the list has more than the pickup, or null.
     */
    public Ws_Address getDOAddress() {
        return addrList != null && addrList.size() > 1 ? addrList.get(addrList.size() - 1) : null;
    }

    /**
     * Replaces the drop-off, or appends it after the pickup (and any stops) when there is none
     * yet. Without a pickup, an empty pickup entry (null) is put before it.
     */
    public void setDOAddress(Ws_Address address) {
        if (addrList == null) {
            addrList = new ArrayList<Ws_Address>();
        }
        if (addrList.isEmpty()) {
            addrList.add(null);
        }
        if (addrList.size() == 1) {
            addrList.add(address);
        } else {
            addrList.set(addrList.size() - 1, address);
        }
    }

    /**
     * True when the job has a pickup address.
     */
    public boolean hasAddress() {
        return getPUAddress() != null;
    }

    /**
     * Makes the list a pickup followed by a drop-off: empty entries after the pickup are dropped,
     * and a pickup without a drop-off gets an "as directed" one. Returns true when the list
     * changed.
     */
    public boolean fixAddrList() {
        boolean changed = false;
        if (addrList == null) {
            addrList = new ArrayList<Ws_Address>();
            changed = true;
        }
        for (int i = addrList.size() - 1; i > 0; i--) {
            if (addrList.get(i) == null) {
                addrList.remove(i);
                changed = true;
            }
        }
        if (addrList.size() == 1 && addrList.get(0) != null) {
            addrList.add(new Ws_Address(true));
            changed = true;
        }
        return changed;
    }

    /**
     * Adds a stop just before the drop-off. A job with only a pickup first gets its drop-off (see
     * fixAddrList), so the stop does not take the drop-off's place.
     */
    public void addStopAddress(Ws_Address address) {
        fixAddrList();
        if (addrList.size() >= 2) {
            addrList.add(addrList.size() - 1, address);
        } else {
            addrList.add(address);
        }
    }

    /**
     * Stops are counted from 0: stop i is entry i + 1 of the list. An index outside the stops is
     * ignored.
     */
    public void removeStopAddress(int index) {
        if (isStopIndex(index)) {
            addrList.remove(index + 1);
        }
    }

    /**
     * Removes the stop equal to the address; the pickup and the drop-off are never removed here.
     */
    public void removeStopAddress(Ws_Address address) {
        if (addrList == null) {
            return;
        }
        for (int i = 1; i < addrList.size() - 1; i++) {
            if (addrList.get(i) == address) {
                addrList.remove(i);
                return;
            }
        }
        for (int i = 1; i < addrList.size() - 1; i++) {
            if (addrList.get(i) != null && addrList.get(i).equals(address)) {
                addrList.remove(i);
                return;
            }
        }
    }

    /**
     * Stops are counted from 0, as in removeStopAddress(int).
     */
    public void replaceStopAddress(int index, Ws_Address address) {
        if (isStopIndex(index)) {
            addrList.set(index + 1, address);
        }
    }

    private boolean isStopIndex(int index) {
        return addrList != null && index >= 0 && index + 1 < addrList.size() - 1;
    }

    public String getAccountDispId() {
        return accountDispId;
    }

    public void setAccountDispId(String accountDispId) {
        this.accountDispId = accountDispId;
    }

    public List<Ws_Address> getAddrList() {
        return addrList;
    }

    public String getAlephFareId() {
        return alephFareId;
    }

    public void setAlephFareId(String alephFareId) {
        this.alephFareId = alephFareId;
    }

    public Ws_CarClass getCarClass() {
        return carClass;
    }

    public void setCarClass(Ws_CarClass carClass) {
        this.carClass = carClass;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public Ws_Coupon getCoupon() {
        return coupon;
    }

    public void setCoupon(Ws_Coupon coupon) {
        this.coupon = coupon;
    }

    public int getCustId() {
        return custId;
    }

    public void setCustId(int custId) {
        this.custId = custId;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public Ws_Fare getFare() {
        return fare;
    }

    public void setFare(Ws_Fare fare) {
        this.fare = fare;
    }

    public int getJobId() {
        return jobId;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public Ws_JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(Ws_JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public int getLuggage() {
        return luggage;
    }

    public void setLuggage(int luggage) {
        this.luggage = luggage;
    }

    public List<Ws_MiscCharge> getMiscChargeSelectedList() {
        return miscChargeSelectedList;
    }

    public void setMiscChargeSelectedList(List<Ws_MiscCharge> miscChargeSelectedList) {
        this.miscChargeSelectedList = miscChargeSelectedList;
    }

    public String getNameFirst() {
        return nameFirst;
    }

    public void setNameFirst(String nameFirst) {
        this.nameFirst = nameFirst;
    }

    public String getNameLast() {
        return nameLast;
    }

    public void setNameLast(String nameLast) {
        this.nameLast = nameLast;
    }

    public int getPassengers() {
        return passengers;
    }

    public void setPassengers(int passengers) {
        this.passengers = passengers;
    }

    public Ws_Payment getPayment() {
        return payment;
    }

    public void setPayment(Ws_Payment payment) {
        this.payment = payment;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public List<String> getPolylines() {
        return polylines;
    }

    public void setPolylines(List<String> polylines) {
        this.polylines = polylines;
    }

    public String getRefInJobId() {
        return refInJobId;
    }

    public Boolean isJobFinalized() {
        return jobFinalized;
    }

    public boolean isRated() {
        return rated;
    }

    public void setRated(boolean rated) {
        this.rated = rated;
    }

    public void setAcctReq(List<Ws_AcctReq> acctReq) {
        this.acctReq = acctReq;
    }

    public void setCarPrice(double carPrice) {
        this.carPrice = carPrice;
    }

    public void setCompId(String compId) {
        this.compId = compId;
    }

    public void setCustArrived(boolean custArrived) {
        this.custArrived = custArrived;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
