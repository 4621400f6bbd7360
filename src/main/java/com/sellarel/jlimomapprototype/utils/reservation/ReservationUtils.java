/*
 * Static helpers that send reservation requests to the server over JSON-RPC, turn replies into app
 * objects, and map job state to UI status, colour and editability. Each remote method builds a
 * JsonRpcJavaClient from the configured auth token and servlet URL and serializes a request object
 * into the "params" key. It then calls one named server method and decodes the reply into a Ws_
 * type. A non-empty error field in the reply, a transport failure or a decode exception goes to
 * the caller's onError; otherwise the result goes to onSuccess. The passed Reservation is the
 * shared state: several calls change it in place, and cancel and updateReservation also save it
 * through DbProvider.
 */
package com.sellarel.jlimomapprototype.utils.reservation;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSummaryItemType;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.CarClassObj;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.utils.google.GeocoderTask;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcClient;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcException;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcJavaClient;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.Ws_Base;
import com.sellarel.ws.obj.Ws_DriverPicture;
import com.sellarel.ws.obj.Ws_Fare;
import com.sellarel.ws.obj.car.Ws_CarPrice;
import com.sellarel.ws.obj.car.Ws_CarPrices;
import com.sellarel.ws.obj.job.Ws_Confirmation;
import com.sellarel.ws.obj.job.Ws_JobInfo;
import com.sellarel.ws.obj.job.Ws_JobListObj;
import com.sellarel.ws.obj.job.Ws_JobObj;
import com.sellarel.ws.obj.param.Ws_CancelReservationParam;
import com.sellarel.ws.obj.param.Ws_CarPricesParam;
import com.sellarel.ws.obj.param.Ws_GetDriverPicParam;
import com.sellarel.ws.obj.param.Ws_ParamCustomerArrived;
import com.sellarel.ws.obj.param.Ws_ParamJob;
import com.sellarel.ws.obj.param.Ws_ParamJobInfo;
import com.sellarel.ws.obj.param.Ws_ParamJobList;
import com.sellarel.ws.obj.param.Ws_RateRideParam;
import com.sellarel.ws.obj.payment.Ws_Payment;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ReservationUtils {

    /**
     * Log tag used by every Logger.print and Log.e call in this class.
     */
    public static final String TAG = ReservationUtils.class.getCanonicalName();


    /**
     * Private so the class cannot be instantiated; all members are static.
     */
    private ReservationUtils() {}


    /**
     * Fills in defaults on the reservation, sends it to "SaveReservation", and copies the server's
     * confirmation back onto the same object. Defaults: a drop-off address marked as-directed in
     * the pickup city when none is set, one passenger when the count is 0, and a payment when none
     * is set. The payment is the customer's default from the local database, or cash if there is
     * none. Exits early through onError when the device has no current profile. If the reply data
     * is null, neither handler method is called.
     */
    public static void submitReservation(final Reservation reservation, final ReservationUtils.SubmitHandler handler) throws Exception {
        final Ws_Profile currentProfile = AppState.getCurrentProfile(reservation.getContext());
        if (currentProfile == null) {
            handler.onError("No active profile on device");
            return;
        }
        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        // Serial execution is turned on for saves here, and also for price requests and GetJob,
        // but not for the other calls.
        client.setSerialExecution(true);

        final JSONObject params = new JSONObject();
        // Customer and device ids are overwritten on every submit, so the active profile, not the
        // value already on the reservation, decides who owns the job.
        reservation.setCustId(currentProfile.getCustId());
        reservation.setDeviceId(DeviceUtils.getDeviceId(reservation.getContext()));
        // An as-directed drop-off only carries the pickup city. For example, a pickup in Boston
        // with no destination is sent with an as-directed drop-off whose city is Boston.
        if (reservation.getDOAddress() == null) {
            Ws_Address doAddr = new Ws_Address();
            doAddr.setAsDirected(true);
            doAddr.setCity(reservation.getPUAddress().getCity());
            reservation.setDOAddress(doAddr);
        }
        if (reservation.getPassengers() == 0)
            reservation.setPassengers(1);
        // Payment is only filled in when the caller left it null, so an explicit choice is never
        // replaced.
        if (reservation.getPayment() == null) {
            DbProvider db = new DbProvider(reservation.getContext());
            PaymentObj pObj = db.getDefaultPayment(reservation.getCustId());
            if (pObj != null) {
                Ws_Payment payment = new Ws_Payment();
                payment.setDetails(pObj.getDisplayStr());
                payment.setIsDefault(pObj.isDefault());
                payment.setSeq((int) pObj.getFopSeqNum());
                payment.setType(pObj.getPaymentType());
                // "CH" payments keep their display string as the account display id. Any other
                // type clears the id to an empty string, so the account lookup below is skipped
                // for them.
                if (pObj.getPaymentType().equals("CH"))
                    reservation.setAccountDispId(pObj.getDisplayStr());
                else
                    reservation.setAccountDispId("");
                reservation.setPayment(payment);
            }
            else {
                // Fallback used when the customer has no default payment stored: type "CA" with
                // details "CASH" and no sequence number.
                Ws_Payment payment = new Ws_Payment();
                payment.setType("CA");
                payment.setDetails("CASH");
                reservation.setPayment(payment);
            }
        }
        // For "CH" payments, the stored account JSON is read back so that the account's company id
        // can be attached to the job before it is sent.
        if (reservation.getPayment() != null && "CH".equals(reservation.getPayment().getType()) && reservation.getAccountDisplayId() != null) {
            DbProvider db = new DbProvider(reservation.getContext());
            PaymentObj pObj = db.getPaymentObjByName(reservation.getCustId(), reservation.getAccountDisplayId());
            if (pObj.getJsonObj() != null && !pObj.getJsonObj().isEmpty()) {
                Ws_MobileAccount acct = null;
                try {
                    // A parse failure is only printed; acct stays null and the company id is left
                    // unchanged.
                    acct = GsonUtils.fromJson(pObj.getJsonObj(), Ws_MobileAccount.class);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                if (acct != null && acct.getCompId() != null && !acct.getCompId().isEmpty())
                    reservation.getJobObj().setCompId(acct.getCompId());
            }
        }
        // The car price is reset to 0.0 on every submit, so no client-side price reaches the
        // server in the saved job.
        reservation.getJobObj().setCarPrice(0.0);
        params.put("params", reservation.getJobObjJson());

        client.call("SaveReservation", params, new JsonRpcClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    try {
                        Ws_Confirmation obj = GsonUtils.fromJson(data.toString(), Ws_Confirmation.class);
                        if (obj.getError() != null && !obj.getError().equals("")) {
                            Logger.print(TAG, obj.getError());
                            handler.onError(obj.getError());
                            return;
                        }
                        // isNew must be read before setJobId overwrites the id: a job id of 0 or
                        // below means the server had not yet saved this reservation.
                        boolean isNew = reservation.getJobId() <= 0;
                        reservation.setJobId(obj.getJobId());
                        if (obj.getJobInfo() != null)
                            reservation.setJobInfo(obj.getJobInfo());
                        if (obj.getJobObj() != null) {
                            // The server's job object, when present, is merged into the
                            // reservation after the job id and job info have been set.
                            reservation.updateReservation(obj.getJobObj());
                        }

                        handler.onSuccess(reservation, isNew);
                    }
                    catch (Exception e) {
                        handler.onError(e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                Logger.print(TAG, "error " + caught.getMessage());
                handler.onError(caught.getMessage());
            }

        });
    }

    /**
     * Asks the server to cancel an already saved job. On success it marks the reservation
     * CANCELLED and saves it locally before notifying the handler. The reservation must carry both
     * a positive customer id and a positive job id, otherwise onError gets "Invalid reservation
     * data" and no request is sent. The request sends the active profile's customer id, not the
     * one on the reservation.
     */
    public static void cancelReservation(final Reservation reservation, final CancelHandler handler) throws Exception {
        final Ws_Profile currentProfile = AppState.getCurrentProfile(reservation.getContext());
        if (currentProfile == null) {
            handler.onError("No active profile on device");
            return;
        }
        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());

        final JSONObject params = new JSONObject();
        if (reservation.getCustId() > 0 && reservation.getJobId() > 0) {
            Ws_CancelReservationParam cancelParam = new Ws_CancelReservationParam(
                    DeviceUtils.getDeviceId(reservation.getContext()),
                    currentProfile.getCustId(), reservation.getJobId());
            params.put("params", GsonUtils.toJson(cancelParam));

            client.call("CancelReservation", params, new JsonRpcClient.Callback() {
                @Override
                public void onSuccess(Object data) {
                    if (data != null) {
                        try {
                            Ws_Base obj = GsonUtils.fromJson(data.toString(), Ws_Base.class);
                            if (obj.getError() != null && !obj.getError().equals("")) {
                                Logger.print(TAG, obj.getError());
                                handler.onError(obj.getError());
                                return;
                            }
                            // The local status change and save happen only after the server
                            // reports no error, so a failed cancel leaves the stored reservation
                            // as it was.
                            reservation.setStatus(Reservation.ReservationStatus.CANCELLED);
                            DbProvider db = new DbProvider(reservation.getContext());
                            db.saveReservation(reservation);
                            handler.onSuccess(obj);
                        }
                        catch (Exception e) {
                            handler.onError(e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    else {
                        // Unlike most calls in this class, a null reply here is reported to the
                        // handler instead of being ignored.
                        handler.onError("Data object is null");
                    }
                }

                @Override
                public void onError(JsonRpcException caught) {
                    Logger.print(TAG, "error " + caught.getMessage());
                    handler.onError(caught.getMessage());
                }

            });
        }
        else {
            handler.onError("Invalid reservation data");
        }
    }

    /**
     * Requests car prices for the reservation's current job details from "CarPrices" and hands the
     * decoded price list to the handler unchanged. The reservation itself is only touched to set
     * customer id, device id and, when there is no drop-off address, to run fixAddrList.
     */
    public static void recalculatePrices(final Reservation reservation, final ReservationUtils.CarPricesHandler handler) throws Exception {
        final Ws_Profile currentProfile = AppState.getCurrentProfile(reservation.getContext());
        if (currentProfile == null) {
            handler.onError("No active profile on device");
            return;
        }
        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        client.setSerialExecution(true);

        final JSONObject params = new JSONObject();
        reservation.setCustId(currentProfile.getCustId());
        reservation.setDeviceId(DeviceUtils.getDeviceId(reservation.getContext()));
        if (reservation.getDOAddress() == null) {
            reservation.fixAddrList();
        }
        // The price request wraps the whole job object, so any field set on the reservation
        // beforehand is part of the quote.
        Ws_CarPricesParam paramObj = new Ws_CarPricesParam(reservation.getJobObj());
        params.put("params", GsonUtils.toJson(paramObj));

        client.call("CarPrices", params, new JsonRpcClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    try {
                        Ws_CarPrices obj = GsonUtils.fromJson(data.toString(), Ws_CarPrices.class);
                        if (obj.getError() != null && !obj.getError().equals("")) {
                            Logger.print(TAG, obj.getError());
                            handler.onError(obj.getError());
                            return;
                        }

                        handler.onSuccess(obj);
                    }
                    catch (Exception e) {
                        handler.onError(e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                Logger.print(TAG, "error " + caught.getMessage());
                handler.onError(caught.getMessage());
            }

        });
    }

    /**
     * Fetches current job state from "GetJobInfo" for r's job id; getJobRoute is passed through to
     * the request. The reply is handed to the callback along with r, and r itself is not modified.
     * The callback's getSource value is given to the client constructor, so each caller can supply
     * its own value there.
     */
    public static void getReservationInfo(final Reservation r, boolean getJobRoute, final ReservationInfoCallback c) throws JSONException {
        final Ws_Profile currentProfile = AppState.getCurrentProfile(r.getContext());
        if (currentProfile == null) {
            c.onError(r, "No active profile on device");
            return;
        }

        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl(), c.getSource());
        JSONObject params = new JSONObject();
        Ws_ParamJobInfo paramObj = new Ws_ParamJobInfo(r.getJobId(), DeviceUtils.getDeviceId(r.getContext()), true, getJobRoute);
        params.put("params", GsonUtils.toJson(paramObj));
        client.call("GetJobInfo", params, new JsonRpcClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    try {
                        Ws_JobInfo obj = GsonUtils.fromJson(data.toString(), Ws_JobInfo.class);
                        if (obj.getError() != null && !obj.getError().isEmpty()) {
                            c.onError(r, obj.getError());
                            return;
                        }
                        c.onSuccess(r, obj);
                    }
                    catch (Exception e) {
                        c.onError(r, e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                Logger.print(TAG, "error " + caught.getMessage());
                c.onError(r, caught.getMessage());
            }

        });
    }

    /**
     * Fetches the driver photo for r's job through "GetDriverPic". Unlike the other remote calls,
     * there is no profile check: the device id comes from the given context and the customer id
     * from r.
     */
    public static void getDriverPicture(final Context context, final Reservation r, final DriverPictureCallback c) throws JSONException {
        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());

        final JSONObject params = new JSONObject();
        Ws_GetDriverPicParam paramObj = new Ws_GetDriverPicParam(DeviceUtils.getDeviceId(context), r.getCustId(), r.getJobId());

        params.put("params", GsonUtils.toJson(paramObj));

        client.call("GetDriverPic", params, new JsonRpcClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    try {
                        Ws_DriverPicture obj = GsonUtils.fromJson(data.toString(), Ws_DriverPicture.class);
                        if (obj.getError() != null && !obj.getError().isEmpty()) {
                            c.onError(obj.getError());
                            return;
                        }

                        c.onSuccess(obj);
                    }
                    catch (Exception e) {
                        c.onError(e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                // This method logs transport errors with Log.e, while the others use Logger.print.
                Log.e(TAG, "error " + caught.getMessage());
                c.onError(caught.getMessage());
            }

        });

    }

    /**
     * Sends a rating, comment and gratuity for a finished ride to "RateRide", and marks r as rated
     * once the server accepts it. The job info must name a car with both a car id and a company
     * id; otherwise onError gets "No car on this job" and nothing is sent.
     */
    public static void rateReservation(final Reservation r, int rating, String comment, double gratuityPercentage, double gratuityAmount, final RateReservationCallback c) throws Exception {
        final Ws_Profile currentProfile = AppState.getCurrentProfile(r.getContext());
        if (currentProfile == null) {
            c.onError(r, "No active profile on device");
            return;
        }
        if (r.getJobInfo() == null || r.getJobInfo().getCarInfo() == null || r.getJobInfo().getCarInfo().getCarId() == null || r.getJobInfo().getCarInfo().getCompId() == null) {
            c.onError(r, "No car on this job");
            return;
        }
        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        final JSONObject params = new JSONObject();
        // An affiliate billing id of 0 or less is sent as null. For example, an id of 0 becomes
        // null, while 12 is sent as 12.
        Ws_RateRideParam param = new Ws_RateRideParam(r.getJobId(), r.getJobInfo().getCarInfo().getCompId(), r.getJobInfo().getCarInfo().getCarId(), r.getJobInfo().getCarInfo().getAffBlngId() <= 0 ? null : r.getJobInfo().getCarInfo().getAffBlngId());
        param.setCustId(currentProfile.getCustId());
        param.setDeviceId(DeviceUtils.getDeviceId(r.getContext()));
        param.setRating(rating);
        param.setComment(comment);
        // Amount and percentage are both passed as given; the server receives both fields.
        param.setGratuityAmount(gratuityAmount);
        param.setGratuityPercentage(gratuityPercentage);

        params.put("params", GsonUtils.toJson(param));

        client.call("RateRide", params, new JsonRpcClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    try {
                        Ws_Base obj = GsonUtils.fromJson(data.toString(), Ws_Base.class);
                        if (obj.getError() != null && !obj.getError().isEmpty()) {
                            c.onError(r, obj.getError());
                            return;
                        }
                        r.setRated(true);
                        c.onSuccess(r);
                    }
                    catch (Exception e) {
                        c.onError(r, e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                Logger.print(TAG, "error " + caught.getMessage());
                c.onError(r, caught.getMessage());
            }

        });
    }

    /**
     * Tells the server through "SetCustomerArrived" that the customer is at the pickup. The
     * returned job info replaces r's job info. The status is not recomputed here;
     * updateReservation does that from job info.
     */
    public static void setCustomerArrived(final Reservation r, final CustomerArrivedCallback c) throws Exception {
        final Ws_Profile currentProfile = AppState.getCurrentProfile(r.getContext());
        if (currentProfile == null) {
            c.onError("No active profile on device");
            return;
        }

        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        final JSONObject params = new JSONObject();
        Ws_ParamCustomerArrived param = new Ws_ParamCustomerArrived(DeviceUtils.getDeviceId(r.getContext()), currentProfile.getCustId(), r.getJobId());
        params.put("params", GsonUtils.toJson(param));

        client.call("SetCustomerArrived", params, new JsonRpcClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    try {
                        Ws_JobInfo obj = GsonUtils.fromJson(data.toString(), Ws_JobInfo.class);
                        if (obj.getError() != null && !obj.getError().isEmpty()) {
                            c.onError(obj.getError());
                            return;
                        }
                        r.setJobInfo(obj);
                        c.onSuccess(r);
                    }
                    catch (Exception e) {
                        c.onError(e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                Logger.print(TAG, "error " + caught.getMessage());
                c.onError(caught.getMessage());
            }

        });
    }

    /**
     * Requests the job list for custId through "GetJobList". historyJobs, maxJobDtm and
     * futureUnfinishedOnly are passed into the request unchanged. The active profile is only
     * checked for presence; the customer id sent is the argument.
     */
    public static void getJobList(Context context, int custId, int historyJobs, Date maxJobDtm, boolean futureUnfinishedOnly, final GetJobListCallback c) throws Exception {
        final Ws_Profile currentProfile = AppState.getCurrentProfile(context);
        if (currentProfile == null) {
            // Without a profile the callback gets onSuccess(null) rather than an error, so callers
            // must accept a null list.
            c.onSuccess(null);
            return;
        }

        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        final JSONObject params = new JSONObject();
        Ws_ParamJobList param = new Ws_ParamJobList(custId, DeviceUtils.getDeviceId(context));
        param.setHistoryJobs(historyJobs);
        param.setMaxJobDtm(maxJobDtm);
        param.setFutureNotFinishedOnly(futureUnfinishedOnly);
        params.put("params", GsonUtils.toJson(param));

        client.call("GetJobList", params, new JsonRpcClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    try {
                        Ws_JobListObj obj = GsonUtils.fromJson(data.toString(), Ws_JobListObj.class);
                        if (obj.getError() != null && !obj.getError().isEmpty()) {
                            c.onError(obj.getError());
                            return;
                        }
                        c.onSuccess(obj);
                    }
                    catch (Exception e) {
                        c.onError(e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                Logger.print(TAG, "error " + caught.getMessage());
                c.onError(caught.getMessage());
            }

        });
    }

    /**
     * Derives a display status from the job-info flags, checked in priority order: cancelled, then
     * car assigned with no later progress, then looking for a car, on location, picked up,
     * finished, and otherwise future submitted. Returns null when jobInfo is null. r is only used
     * to check whether the pickup is an airport.
     */
    public static Reservation.ReservationStatus getStatus(Reservation r, Ws_JobInfo jobInfo) {
        if (jobInfo == null)
            return null;

        Reservation.ReservationStatus newStatus = null;
        if (jobInfo.isJobCancelled())
            newStatus = Reservation.ReservationStatus.CANCELLED;
        else if (jobInfo.isCarAssigned() && !jobInfo.isOnLocation() && !jobInfo.isPickedUp() && !jobInfo.isLookingForACar() && !jobInfo.isFinished())
            newStatus = Reservation.ReservationStatus.CAR_ASSIGNED;
        else if (jobInfo.isLookingForACar()) {
            // At an airport pickup a search for a car shows as future submitted until the customer
            // has arrived. For example, with lookingForACar true, an airport pickup and
            // custArrived false, the status is FUTURE_SUBMITTED; once custArrived is true it
            // becomes LOOKING_FOR_A_DRIVER.
            if (r.getPUAddress().isAirport() && jobInfo.isCustArrived())
                newStatus = Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER;
            else if (r.getPUAddress().isAirport() && !jobInfo.isCustArrived())
                newStatus = Reservation.ReservationStatus.FUTURE_SUBMITTED;
            else
                newStatus = Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER;
        }
        else if (jobInfo.isOnLocation())
            newStatus = Reservation.ReservationStatus.ON_LOCATION;
        else if (jobInfo.isPickedUp() && !jobInfo.isFinished() && !jobInfo.isJobCancelled())
            newStatus = Reservation.ReservationStatus.PICKED_UP;
        else if (jobInfo.isFinished())
            newStatus = Reservation.ReservationStatus.DROPPED_OFF;
        else
            newStatus = Reservation.ReservationStatus.FUTURE_SUBMITTED;

        // Post-checks that only change FUTURE_SUBMITTED, the airport result above or the
        // fall-through case. An arrived customer at an airport pickup, or car info present with a
        // null or empty car id, turns it into LOOKING_FOR_A_DRIVER. For example, no flags set but
        // car info with car id "" gives LOOKING_FOR_A_DRIVER.
        if (newStatus == Reservation.ReservationStatus.FUTURE_SUBMITTED && r.getPUAddress().isAirport() && jobInfo.isCustArrived())
            newStatus = Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER;
        if (newStatus == Reservation.ReservationStatus.FUTURE_SUBMITTED && jobInfo.getCarInfo() != null && (jobInfo.getCarInfo().getCarId() == null || jobInfo.getCarInfo().getCarId().isEmpty()))
            newStatus = Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER;
        return newStatus;
    }

    /**
     * Applies fresh job info to r, recomputes its status, refreshes its car class from the local
     * database, and saves r locally. Job info is stored even when null, but the status is then
     * left unchanged. For a dropped-off as-directed trip with drop-off coordinates, the save waits
     * until reverse geocoding fills in the real drop-off address.
     */
    public static void updateReservation(Context context, final Reservation r, Ws_JobInfo jobInfo) {
        Logger.print(TAG, "updateReservation was called");
        r.setJobInfo(jobInfo);
        if (jobInfo != null) {
            Reservation.ReservationStatus newStatus = getStatus(r, jobInfo);
            r.setStatus(newStatus);
        }
        if (r.getJobObj() != null && r.getJobObj().getCarClass() != null) {
            DbProvider db = new DbProvider(context);
            // The car class is looked up by the job's car class id and only replaced when the
            // stored one differs from what r holds.
            CarClassObj carClassObj = db.getCarClass(r.getJobObj().getCarClass().getCarClassId());
            if (carClassObj != null && !carClassObj.equals(r.getCarClass()))
                r.setCarClass(carClassObj);
        }
        // All of these conditions must hold: status DROPPED_OFF, an as-directed drop-off address,
        // and both drop-off latitude and longitude present. Otherwise the else branch saves at
        // once.
        if (r.getStatus() == Reservation.ReservationStatus.DROPPED_OFF && r.getDOAddress() != null && r.getDOAddress().isAsDirected() && jobInfo != null && jobInfo.getDoLat() != null && jobInfo.getDoLon() != null) {
            Logger.print(TAG, "Starting geocoder task for DO address");
            GeocoderTask geocoder = new GeocoderTask(context, jobInfo.getDoLat(), jobInfo.getDoLon(), new GeocoderTask.Callback() {
                @Override
                public void onSuccess(Ws_Address addr) {
                    if (addr != null) {
                        Logger.print(TAG, "geocoder success. " + addr.toString());
                        // The geocoded address replaces the as-directed one and is marked not
                        // as-directed, so it is not geocoded again on a later update.
                        addr.setAsDirected(false);
                        r.setDOAddress(addr);
                    }
                    else
                        Logger.print(TAG, "geocoder success, but addr = null");
                    DbProvider db = new DbProvider(r.getContext());
                    db.saveReservation(r);
                }

                @Override
                public void onError(String msg) {
                    // The reservation is saved even when geocoding fails, so the status and job
                    // info changes are not lost.
                    DbProvider db = new DbProvider(r.getContext());
                    db.saveReservation(r);
                    Logger.print(TAG, "geocoder error " + (msg == null ? "null" : msg));
                }
            });
            geocoder.execute();
        }
        else {
            DbProvider db = new DbProvider(r.getContext());
            db.saveReservation(r);
        }
        // On the geocoding path this log line runs before the geocoder callback, so the save may
        // not have happened yet.
        Logger.print(TAG, r.getJobId() + " - " + r.getStatus());
    }

    /**
     * Loads a future job by id from "GetFutureJob". A server-reported error is logged and
     * delivered as onSuccess(null), so onError only sees transport failures and decode exceptions.
     */
    public static void GetFutureJob(Context context, String deviceId, int custId, int jobId, final GetJobCallback c) {
        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        final JSONObject params = new JSONObject();
        final Ws_ParamJob job = new Ws_ParamJob(deviceId, custId, jobId);
        try {
            // If serializing the request fails, the error is only printed and the call is still
            // made without a "params" entry.
            params.put("params", GsonUtils.toJson(job));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        client.call("GetFutureJob", params, new JsonRpcClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    try {
                        Ws_JobObj obj = GsonUtils.fromJson(data.toString(), Ws_JobObj.class);
                        if (obj.getError() != null && !obj.getError().equals("")) {
                            Logger.print(TAG, obj.getError());
                            c.onSuccess(null);
                            return;
                        }
                        c.onSuccess(obj);
                    } catch (Exception e) {
                        c.onError(e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                Logger.print(TAG, "error " + caught.getMessage());
                c.onError(caught.getMessage());
            }
        });
    }

    /**
     * Same as GetFutureJob but calls "GetJob" with serial execution on. Server errors are again
     * delivered as onSuccess(null).
     */
    public static void GetJob(Context context, String deviceId, int custId, int jobId, final GetJobCallback c) {
        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        client.setSerialExecution(true);
        final JSONObject params = new JSONObject();
        final Ws_ParamJob job = new Ws_ParamJob(deviceId, custId, jobId);
        try {
            params.put("params", GsonUtils.toJson(job));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        client.call("GetJob", params, new JsonRpcClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    try {
                        Ws_JobObj obj = GsonUtils.fromJson(data.toString(), Ws_JobObj.class);
                        if (obj.getError() != null && !obj.getError().equals("")) {
                            Logger.print(TAG, obj.getError());
                            c.onSuccess(null);
                            return;
                        }
                        c.onSuccess(obj);
                    } catch (Exception e) {
                        c.onError(e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                Logger.print(TAG, "error " + caught.getMessage());
                c.onError(caught.getMessage());
            }
        });
    }

    /**
     * Decides whether a summary item of the given type is locked for editing. NEW and
     * FUTURE_SUBMITTED allow editing everything. LOOKING_FOR_A_DRIVER unlocks options and
     * otherwise goes on to the item check. CAR_ASSIGNED, ON_LOCATION and PICKED_UP go straight to
     * the item check. Every other status locks everything, and so does a null reservation.
     */
    public static boolean isReadOnly(Reservation r, ReservationSummaryItemType type) {
        boolean result = true;
        if (r != null) {
            switch (r.getStatus()) {
                case NEW:
                case FUTURE_SUBMITTED:
                    return false;
                case LOOKING_FOR_A_DRIVER:
                    // For example, LOOKING_FOR_A_DRIVER with RESERVATION_OPTIONS returns false,
                    // but with TIME it falls through to the item switch below, which returns true.
                    if (type == ReservationSummaryItemType.RESERVATION_OPTIONS)
                        return false;
                    break;
                case CAR_ASSIGNED:
                case ON_LOCATION:
                case PICKED_UP:
                    break;
                default:
                    return result;
            }
            // once a car is being dispatched, only these items stay locked
            switch (type) {
                case PICKUP_ADDRESS:
                case AIRPORT_INFO:
                case AIRPORT_MEET_AND_GREET:
                case TIME:
                case RESERVATION_OPTIONS:
                    break;
                // Any item type not listed above is editable in these in-progress statuses. For
                // example, CAR_ASSIGNED with an item type outside the list returns false.
                default:
                    result = false;
                    break;
            }
        }

        return result;
    }

    /**
     * Builds the job number shown to the user. When isConnectedToAleph is true and a reference id
     * exists, it is the last four characters of that reference id; otherwise it is the numeric job
     * id. It is empty when the reservation has no job object.
     */
    public static String getFormattedJobId(Context context, Reservation reservation) {
        String jobIdStr = "";
        if (reservation.getJobObj() != null) {
            // The start index is clamped at 0, so short ids are shown whole. For example,
            // "AB123456" gives "3456" and "12" gives "12".
            if (AppState.getInitParameters(context).isConnectedToAleph() && reservation.getJobObj().getRefInJobId() != null)
                jobIdStr = reservation.getJobObj().getRefInJobId().substring(reservation.getJobObj().getRefInJobId().length() - 4 >= 0 ? reservation.getJobObj().getRefInJobId().length() - 4 : 0, reservation.getJobObj().getRefInJobId().length());
            else
                jobIdStr = String.valueOf(reservation.getJobId());
        }
        return jobIdStr;
    }

    /**
     * True for any status other than NEW, LOOKING_FOR_A_DRIVER, CANCELLED and DROPPED_OFF. That
     * includes FUTURE_SUBMITTED as well as the assigned, on-location and picked-up states. False
     * for a null reservation.
     */
    public static boolean isReservationInProcessWithCar(Reservation r) {
        return r != null && r.getStatus() != Reservation.ReservationStatus.NEW && r.getStatus() != Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER && r.getStatus() != Reservation.ReservationStatus.CANCELLED && r.getStatus() != Reservation.ReservationStatus.DROPPED_OFF;
    }

    /**
     * Copies a car price quote into a fare object one field at a time: price becomes base fare,
     * and stops, additional, tax, fund, voucher and toll amounts carry over. Returns null for a
     * null quote.
     */
    public static Ws_Fare carPrice2Fare(Ws_CarPrice cp) {
        Ws_Fare res = null;
        if (cp != null) {
            res = new Ws_Fare();
            res.setBaseFare(cp.getPrice());
            res.setStopsAmount(cp.getStopsAmt());
            res.setMiscAmount(cp.getAddlAmt());
            res.setTaxAmount(cp.getTaxAmt());
            res.setTaxDescription(cp.getTaxDesc());
            res.setNysFundAmount(cp.getNysFundAmt());
            res.setNysFundPct(cp.getNysFundPct());
            res.setVoucherChargeAmount(cp.getVoucherChargeAmt());
            res.setTaxPct(cp.getTaxPct());
            res.setTollsAmount(cp.getTollAmt());
        }
        return res;
    }

    /**
     * Maps a status to a colour: blue for not-yet-dispatched states, green while a car is engaged,
     * red for cancelled and gray for dropped off. Any status not listed keeps the gray default.
     */
    public static int getStatusColor(Reservation.ReservationStatus status) {
        int res = Color.GRAY;
        switch (status) {
            case NEW:
            case FUTURE_SUBMITTED:
            case LOOKING_FOR_A_DRIVER:
                res = Color.BLUE;
                break;
            case CAR_ASSIGNED:
            case ON_LOCATION:
            case PICKED_UP:
                res = Color.GREEN;
                break;
            case CANCELLED:
                res = Color.RED;
                break;
            case DROPPED_OFF:
                res = Color.GRAY;
                break;
        }
        return res;
    }

    /**
     * True only for a non-null reservation whose status is exactly NEW.
     */
    public static boolean isNewReservation(Reservation r) {
        return r != null && r.getStatus() == Reservation.ReservationStatus.NEW;
    }


    /**
     * Result of submitReservation. isNew is true when the reservation had no positive job id
     * before the save.
     */
    public interface SubmitHandler {
        void onSuccess(Reservation reservation, boolean isNew);
        void onError(String error);
    }

    /**
     * Result of cancelReservation; onSuccess receives the decoded server reply after the local
     * save.
     */
    public interface CancelHandler {
        void onSuccess(Ws_Base obj);
        void onError(String error);
    }

    /**
     * Result of recalculatePrices; onSuccess receives the server's price list as decoded.
     */
    public interface CarPricesHandler {
        void onSuccess(Ws_CarPrices carPrices);
        void onError(String error);
    }

    /**
     * Result of getReservationInfo. Both methods receive the reservation that was queried, and
     * getSource supplies the value passed to the RPC client.
     */
    public interface ReservationInfoCallback {
        void onSuccess(Reservation r, Ws_JobInfo obj);
        void onError(Reservation r, String error);
        String getSource();
    }

    /**
     * Result of getDriverPicture; onSuccess receives the decoded picture reply.
     */
    public interface DriverPictureCallback {
        void onSuccess(Ws_DriverPicture pic);
        void onError(String error);
    }

    /**
     * Result of rateReservation. Both methods receive the reservation, which is marked rated on
     * success.
     */
    public interface RateReservationCallback {
        void onSuccess(Reservation reservation);
        void onError(Reservation reservation, String error);
    }

    /**
     * Result of setCustomerArrived; onSuccess receives the reservation with its job info already
     * replaced.
     */
    public interface CustomerArrivedCallback {
        void onSuccess(Reservation r);
        void onError(String error);
    }

    /**
     * Result of getJobList. onSuccess may receive null when the device has no active profile.
     */
    public interface GetJobListCallback {
        void onSuccess(Ws_JobListObj obj);
        void onError(String error);
    }

    /**
     * Result of GetJob and GetFutureJob. onSuccess receives null when the server reports an error.
     */
    public interface GetJobCallback {
        void onSuccess(Ws_JobObj job);
        void onError(String error);
    }

}
