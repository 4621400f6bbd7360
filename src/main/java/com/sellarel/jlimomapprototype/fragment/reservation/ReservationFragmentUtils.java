/*
 * Static checks and submission steps for a reservation before it is sent. checkCarClass validates
 * the chosen car class against the app's init parameters and price data, shows a dialog and
 * returns false on the first failure, or returns true when the reservation may go ahead; it can
 * hand a later pickup time back through CheckCarClassCallback. submitReservation passes the
 * reservation through checkAirportPU, asks about arrival for an ASAP airport pickup, then submits
 * it while reporting progress and start/stop events to a SubmitReservationCallback. saveFareIds
 * stores returned car price rows for a job in the local database.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

import android.content.Context;
import android.text.Html;
import android.view.View;

import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.dialog.QuestionYesNoDlg;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.ws.obj.car.Ws_CarPrices;

import java.util.Date;

public class ReservationFragmentUtils {
    private ReservationFragmentUtils() {}

    /**
     * Checks run in order: mobile availability of the class, then a missing or non-positive price
     * when a destination is required and isUseAlephPricing is on, then negative waiting minutes,
     * then a block that ends after the requested time. Each failure shows one dialog and returns
     * false at once, and the dialog's OK button dials the dispatch number.
     */
    public static boolean checkCarClass(final Context context, Reservation reservation, View.OnClickListener originalListener, View button, final CheckCarClassCallback callback) {
        // The dispatch number and company name are read once and captured by the dialog callbacks
        // below.
        final String phoneNum = AppState.getInitParameters(context).getDispatchPhoneNumber();
        final String compName = AppState.getInitParameters(context).getSystemCompany();

        // result stays false; every early return uses it, and only the final statement returns
        // true.
        boolean result = false;
        // With a destination required, a price check follows the mobile-class check; otherwise
        // only the mobile-class check runs in this block.
        if (AppState.getInitParameters(context).isRequireDestination()) { //destinationRequired
            if (!reservation.getCarClass().getCarClass().isCarClassMobile()) {
                MessageDlg dlg = new MessageDlg(context);
                dlg.show("Can not request a car",
                        Html.fromHtml("Unfortunatelly you can not request a car for selected type of car from mobile app. But " +
                                "you always can call <a href=\"tel:" + phoneNum + "\">" + AppState.getInitParameters(context).getDispatchPhoneNumber() + "</a> " +
                                "to proceed with selected car class."),
                        "Call " + compName,
                        new MessageDlg.Callback() {
                            @Override
                            public void onOk() {
                                DeviceUtils.callNumber(context, phoneNum);
                            }

                            @Override
                            public void onDismiss() {
                            }
                        });
                return result;
            }


            // The price is looked up by the selected class id; a null entry or a price of zero or
            // less fails, but only when isUseAlephPricing is on. For example, a price of 0 with
            // that flag off passes on to the waiting-minutes check.
            if ((reservation.getPrice(reservation.getCarClass().getCarClass().getCarClassId()) == null || reservation.getPrice(reservation.getCarClass().getCarClass().getCarClassId()).getPrice() <= 0) && AppState.getInitParameters(context).isUseAlephPricing()) {
                MessageDlg dlg = new MessageDlg(context);
                dlg.show("Can not request a car",
                        Html.fromHtml("Unfortunatelly we could not calculate the price for your ride, please verify the addresses " +
                                "or call <a href=\"tel:" + phoneNum + "\">" + AppState.getInitParameters(context).getDispatchPhoneNumber() + "</a> " +
                                "to proceed with your ride."),
                        "Call " + compName,
                        new MessageDlg.Callback() {
                            @Override
                            public void onOk() {
                                DeviceUtils.callNumber(context, phoneNum);
                            }

                            @Override
                            public void onDismiss() {
                            }
                        });
                return result;
            }
        } else {//destinationNotRequired!!!
            // Without a required destination the price is not checked here, and a missing price
            // entry later skips the availability checks too.
            if (!reservation.getCarClass().getCarClass().isCarClassMobile()) {
                MessageDlg dlg = new MessageDlg(context);
                dlg.show("Can not request a car",
                        Html.fromHtml("Unfortunatelly you can not request a car for selected type of car from mobile app. But " +
                                "you always can call <a href=\"tel:" + phoneNum + "\">" + AppState.getInitParameters(context).getDispatchPhoneNumber() + "</a> " +
                                "to proceed with selected car class."),
                        "Call " + compName,
                        new MessageDlg.Callback() {
                            @Override
                            public void onOk() {
                                DeviceUtils.callNumber(context, phoneNum);
                            }

                            @Override
                            public void onDismiss() {
                            }
                        });
                return result;
            }
        }

        //check is waitingMinutes > 0

        //Car Class is blocked or not
        if (reservation.getPrice(reservation.getCarClass().getCarClass().getCarClassId()) != null) {
            // Negative waiting minutes mark the class as unavailable and stop the request with a
            // call offer. Zero waiting minutes skip both this check and the blocked-time check.
            if (reservation.getPrice(reservation.getCarClass().getCarClass().getCarClassId()).getWaitingMinutes() < 0) {
                MessageDlg dlg = new MessageDlg(context);
                dlg.show("Car class is not available now", Html.fromHtml("Unfortunately selected car class is not available for " +
                                "ride time and pick up location, please select another one or call <a href=\"tel:" + phoneNum + "\">" + AppState.getInitParameters(context).getDispatchPhoneNumber() + "</a> to " +
                                "proceed with your ride."),
                        "Call " + compName,
                        new MessageDlg.Callback() {
                            @Override
                            public void onOk() {
                                DeviceUtils.callNumber(context, phoneNum);
                            }

                            @Override
                            public void onDismiss() {
                            }
                        });
                return result;
            } else if (reservation.getPrice(reservation.getCarClass().getCarClass().getCarClassId()).getWaitingMinutes() > 0 && reservation.getPrice(reservation.getCarClass().getCarClass().getCarClassId()).getBlockedTillDtm() != null) {//check is blockedTill > reservationTime
                // The block end is held in a final local so the yes/no callback can pass it on.
                final Date blockedTillDtm = reservation.getPrice(reservation.getCarClass().getCarClass().getCarClassId()).getBlockedTillDtm();
                if (reservation.getReqDatetime() == null) {//ASAP
                    reservation.setReqDatetime(null);
                }
                // an ASAP ride has no request time, so it is compared as starting now
                Date reqDatetime = reservation.getReqDatetime() != null ? reservation.getReqDatetime() : new Date();
                // If the requested time, or now for an ASAP ride, is before the block end, the
                // user is offered that end time; for example, a request at 10:00 against a block
                // until 10:30 proposes 10:30. Equal times pass, since before is strict.
                if (reqDatetime.before(blockedTillDtm)) {
                    QuestionYesNoDlg dlg = new QuestionYesNoDlg(context);
                    dlg.show("Car class is not available now", "Unfortunatelly selected car class is not available for " +
                            "this pick up location until " + blockedTillDtm.toString() + ". Would you like to set ride time to " + blockedTillDtm.toString() + "?",
                            new QuestionYesNoDlg.Callback() {
                                @Override
                                public void onOk() {
                                    // Accepting only forwards the new time to the caller; the
                                    // reservation is not changed here, and this path has already
                                    // returned false.
                                    callback.onChangeReservationReqDtm(blockedTillDtm);
                                }

                                @Override
                                public void onCancel() {
                                }
                            }
                    );
                    return result;
                }
            }
        }
        // Reached only when no check failed, including when no price entry exists for the class or
        // the block has already ended.
        return true;
    }

    /**
     * Does the submission once custArrived is known: it picks a progress message, signals start,
     * then submits. On success, on error and on a thrown exception it calls stop, then hides
     * progress, then reports the outcome, in that order.
     */
    private static void submitReservation(Context context, final Reservation r, boolean custArrived, final SubmitReservationCallback callback) {
        // Scheduled rides, and ASAP airport pickups where the customer has not arrived, show the
        // saving message; other ASAP rides show a requesting message unless isDial7 is set.
        if (!r.isASAP() || (r.isASAP() && r.getPUAddress().isAirport() && !custArrived))
            callback.showProgress("Saving your ride");
        else
            callback.showProgress(AppState.getInitParameters(context).isDial7() ? "Saving your ride" : "Requesting A Car");

        callback.onStartMakingReservation();

        try {
            r.setCustArrived(custArrived);

            r.submit(new Reservation.SubmitCallback() {

                @Override
                public void onSuccess(Reservation reservation, boolean newReservation) {
                    callback.onStopMakingReservation();

                    callback.hideProgress();
                    callback.onSuccess(reservation, newReservation);
                }

                @Override
                public void onError(String msg) {
                    callback.onStopMakingReservation();

                    callback.hideProgress();
                    callback.onError(msg);
                }
            });
        } catch (Exception e) {
            // An exception from setCustArrived or submit is reported the same way as an onError
            // from submit, using the exception message, which may be null.
            callback.onStopMakingReservation();

            callback.hideProgress();
            callback.onError(e.getMessage());
        }
    }

    /**
     * Public entry point: after checkAirportPU accepts the reservation, an ASAP airport pickup
     * asks whether the user has arrived and picked up luggage, and submits with custArrived true
     * for yes and false for no; any other reservation submits with false. Nothing is submitted
     * until the dialog is answered.
     */
    public static void submitReservation(final Context context, final Reservation reservation, final SubmitReservationCallback callback) {
        checkAirportPU(reservation, new CheckAirportPuCallback() {

            @Override
            public void onSuccess(Reservation res) {
                if (res.getPUAddress().isAirport() &&
                        res.isASAP()) {
                    QuestionYesNoDlg d = new QuestionYesNoDlg(context);
                    d.show("Asap Airport Pick-up", "Did you arrive and pick up your luggage?", new QuestionYesNoDlg.Callback() {
                        @Override
                        public void onOk() {
                            submitReservation(context, res, true, callback);
                        }

                        @Override
                        public void onCancel() {
                            submitReservation(context, res, false, callback);
                        }
                    });
                } else {
                    submitReservation(context, res, false, callback);
                }
            }

            @Override
            public void onError(String msg) {
                // An airport check error goes straight to onError without showProgress or the
                // start/stop events, so those calls do not come in pairs on this path.
                callback.onError(msg);
            }
        });
    }

    private static void checkAirportPU(Reservation r, CheckAirportPuCallback c) {
        // no airport check is done, the reservation is passed on as is
        c.onSuccess(r);
    }

    /**
     * Persists fare ids only for an existing job: a null reservation, a job id of zero or less, or
     * a null or empty price list each return without opening the database.
     */
    public static void saveFareIds(Context context, Reservation reservation, Ws_CarPrices carPrices) {
        if (reservation == null) return;
        if (reservation.getJobId() <= 0) return;
        if (carPrices != null) {
            if (carPrices.getCarPrices() != null && carPrices.getCarPrices().size() > 0) {
                DbProvider db = new DbProvider(context);
                db.saveFareId(reservation.getJobId(), carPrices.getCarPrices());
            }
        }
    }

    /**
     * Receives the block end time when the user agrees to move the ride to it.
     */
    interface CheckCarClassCallback {
        void onChangeReservationReqDtm(Date dtm);
    }
    /**
     * Result of the airport pickup check, which passes on the reservation to submit.
     */
    interface CheckAirportPuCallback {
        void onSuccess(Reservation r);
        void onError(String msg);
    }

    /**
     * Progress and lifecycle hooks for a submission; on the submit path showProgress and
     * onStartMakingReservation come first, then onStopMakingReservation, hideProgress and one of
     * onSuccess or onError.
     */
    interface SubmitReservationCallback {
        void showProgress(String msg);

        void hideProgress();

        void onStartMakingReservation();

        void onStopMakingReservation();

        void onSuccess(Reservation reservation, boolean newReservation);

        void onError(String msg);
    }
}
