package com.sellarel.jlimomapprototype.fragment.reservation;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Toast;
import com.sellarel.jlimomapprototype.activity.reservation.IReservationActivity;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.dialog.AirportInfoDlg;
import com.sellarel.jlimomapprototype.dialog.FareDescriptionDlg;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.dialog.QuestionYesNoDlg;
import com.sellarel.jlimomapprototype.fragment.BackButtonEventHandler;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.MainActionButtonContainer;
import com.sellarel.jlimomapprototype.view.movingpanelviews.PaymentOptionsMovingPanelView;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.airport.Ws_AirportInfo;
import com.sellarel.ws.obj.payment.Ws_Payment;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;

/**
 * Map fragment for the newer UI. It wires payment selection, the results of submitting a
 * reservation, and the action-card buttons (customer arrived, order again, order the ride back) to
 * the current reservation.
 */
public class ReservationMapFragmentNewUI extends ReservationMapFragment implements BackButtonEventHandler {

    public static final String TAG = ReservationMapFragmentNewUI.class.getCanonicalName() ;

    private MainActionButtonContainer mainActionButtonContainer;

    private CardView secondaryActionButtonContainer;
    private PaymentOptionsMovingPanelView paymentOptionsView;

    private Handler handler = new Handler();

    /**
     * Every selection path here builds a Ws_Payment from the chosen PaymentObj and puts it on the
     * reservation. verifyCoupon always runs after setPayment, so the coupon is checked against the
     * new payment.
     */
    private PaymentOptionsMovingPanelView.PaymentOptionsMovingPanelViewListener paymentOptionsMovingPanelViewListener = new PaymentOptionsMovingPanelView.PaymentOptionsMovingPanelViewListener() {
        @Override
        public void onManagePaymentSelected(final boolean continueReservationAfterPaymentSelected) {
            // user clicks on button Payment Options
            if (getInternalContext() instanceof IReservationActivity) {
                ((IReservationActivity)getInternalContext()).showPaymentOptions(new IReservationActivity.PaymentOptionsCallback() {
                    @Override
                    public void onCreditCardSelected(PaymentObj obj) {
                        Ws_Payment p = new Ws_Payment();
                        p.setDetails(obj.getDisplayStr());
                        p.setIsDefault(obj.isDefault());
                        // The sequence number is narrowed to int to fit Ws_Payment.
                        p.setSeq((int)obj.getFopSeqNum());
                        p.setType(obj.getPaymentType());
                        // Only type "CH" keeps the display string as the account display id. Every
                        // other type sets it to "", so an earlier account id does not stay on the
                        // reservation. getPaymentType must not be null here.
                        if (obj .getPaymentType().equals("CH"))
                            getReservation().setAccountDispId(obj.getDisplayStr());
                        else
                            getReservation().setAccountDispId("");
                        getReservation().setPayment(p);
                        verifyCoupon();
                    }

                    @Override
                    public void onAccountSelected(Ws_MobileAccount acct, PaymentObj accountPayment) {
                        Ws_Payment p = new Ws_Payment();
                        p.setDetails(accountPayment.getDisplayStr());
                        p.setIsDefault(accountPayment.isDefault());
                        p.setSeq((int) accountPayment.getFopSeqNum());
                        p.setType(accountPayment.getPaymentType());
                        // On the account path, the display id and requirements come from the
                        // account, while the payment fields come from accountPayment. The
                        // car-class check runs last, after the coupon check.
                        getReservation().setAccountDispId(acct.getAccountDispId());
                        getReservation().setAcctReq(acct.getReqs());
                        getReservation().setPayment(p);
                        verifyCoupon();
                        checkAcctPaymentMatchCarClass(acct);
                    }

                    @Override
                    public void continueAction() {
                        requestACarOnClickListener.onClick(mainActionButtonContainer);
                    }
                }, false,
                        continueReservationAfterPaymentSelected,null);

            }
        }

        @Override
        public void onCreditCardSelected(PaymentObj selectedPayment) {
            Ws_Payment p = new Ws_Payment();
            p.setDetails(selectedPayment.getDisplayStr());
            p.setIsDefault(selectedPayment.isDefault());
            p.setSeq((int)selectedPayment.getFopSeqNum());
            p.setType(selectedPayment.getPaymentType());
            if (selectedPayment .getPaymentType().equals("CH"))
                getReservation().setAccountDispId(selectedPayment.getDisplayStr());
            else
                getReservation().setAccountDispId("");
            getReservation().setPayment(p);
            verifyCoupon();
        }

        @Override
        public void onAccountSelected(final PaymentObj childPayment) {
            // childPayment - payment the user clicked on
            if (getInternalContext() instanceof IReservationActivity) {
                ((IReservationActivity)getInternalContext()).showPaymentOptions(new IReservationActivity.PaymentOptionsCallback() {
                    @Override
                    public void onCreditCardSelected(PaymentObj obj) {
                        Ws_Payment p = new Ws_Payment();
                        p.setDetails(obj.getDisplayStr());
                        p.setIsDefault(obj.isDefault());
                        p.setSeq((int)obj.getFopSeqNum());
                        p.setType(obj.getPaymentType());
                        if (obj .getPaymentType().equals("CH"))
                            getReservation().setAccountDispId(obj.getDisplayStr());
                        else
                            getReservation().setAccountDispId("");
                        getReservation().setPayment(p);
                        // when current reservation

                        if (getReservation() != null && getReservation().getStatus() != Reservation.ReservationStatus.NEW)
                            requestACarOnClickListener.onClick(mainActionButtonContainer);
                        verifyCoupon();
                    }

                    @Override
                    public void onAccountSelected(Ws_MobileAccount acct, PaymentObj accountPayment) {
                        Ws_Payment p = new Ws_Payment();
                        p.setDetails(accountPayment.getDisplayStr());
                        p.setIsDefault(accountPayment.isDefault());
                        p.setSeq((int) accountPayment.getFopSeqNum());
                        p.setType(accountPayment.getPaymentType());
                        getReservation().setAccountDispId(acct.getAccountDispId());
                        getReservation().setAcctReq(acct.getReqs());
                        getReservation().setPayment(p);

                        if (getReservation() != null && getReservation().getStatus() != Reservation.ReservationStatus.NEW)
                            requestACarOnClickListener.onClick(mainActionButtonContainer);
                        verifyCoupon();
                        checkAcctPaymentMatchCarClass(acct);
                    }

                    @Override
                    public void continueAction() {

                    }
                }, true,false, childPayment.getDisplayStr());
            }
        }

        @Override
        public void onMoreInfoButtonClicked() {
            // The fare dialog opens when a fare exists or the reservation is still NEW. In the NEW
            // case the fare passed in may be null.
            if (getReservation().getFare()!=null || getReservation().getStatus() == Reservation.ReservationStatus.NEW)
                new FareDescriptionDlg(getInternalContext()).show(
                        getReservation().getFare(),
                        !getReservation().isRated(),
                        AppState.getInitParameters(getActivity()).isShowSubTotalOnUnfinishedJob()
                );
        }
    };

    private ReservationFragmentUtils.SubmitReservationCallback submitReservationCallback = new ReservationFragmentUtils.SubmitReservationCallback () {
        @Override
        public void showProgress(String message) {
            getProgressActivity().showProgress();
        }

        @Override
        public void hideProgress() {
        }

        @Override
        public void onStartMakingReservation() {
            setMakingReservation(true);

            // Only a NEW ASAP request hides the sliding panel. Future rides keep it visible while
            // saving.
            if (getReservation().getStatus() == Reservation.ReservationStatus.NEW && getReservation().isASAP()) {
                // hide the sliding panel
                hideSlidingPanelWithAnimation();
            }
        }

        @Override
        public void onStopMakingReservation() {
            blockAllViews(false);     // enable all views
            setMakingReservation(false);
        }

        @Override
        public void onSuccess(Reservation r, boolean newReservation) {
            // The returned reservation and the one held here may be different objects, so the flag
            // is cleared on both when the job ids match.
            r.setChangedByUser(false);
            if (getReservation() != null && getReservation().getJobId() == r.getJobId())
                getReservation().setChangedByUser(false);

            // set reservation to monitoring
            if (getInternalContext() instanceof IReservationActivity) {
                // Monitoring is only attached when the host implements IReservationActivity.
                getReservationMonitor().addReservation(r, reservationMonitorListener);
            }

            ReservationUtils.updateReservation(getActivity(), r, r.getJobInfo());

            // Airport pickups override the status before saving. If the customer has arrived and
            // the status is NEW or FUTURE_SUBMITTED, it becomes LOOKING_FOR_A_DRIVER. If not
            // arrived, it is always FUTURE_SUBMITTED. If arrived with any other status, it stays
            // unchanged.
            if (r.isAirportPU()) {
                if (r.isCustomerArrived() && (r.getStatus() == Reservation.ReservationStatus.NEW || r.getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED) ) {
                    r.setStatus(Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER);
                } else if (!r.isCustomerArrived()) {
                    r.setStatus(Reservation.ReservationStatus.FUTURE_SUBMITTED);
                }
            }

            DbProvider db = new DbProvider(getInternalContext());
            // Saved after the status override, so the database holds the adjusted status.
            db.saveReservation(r);

            ReservationFragmentUtils.saveFareIds(getInternalContext(), r, r.getCarPrices());

            // The fragment and the activity both receive r, and the drawer is disabled once a
            // reservation is saved.
            setReservation(r, false);
            if (getActivity() instanceof IReservationActivity) {
                ((IReservationActivity) getActivity()).setReservation(r);
                ((IReservationActivity) getActivity()).enableDrawer(false);
            }
            setTitleGen();

            setUIElementsEnabled(true);
            // The confirmation dialog is shown only for updates, not for new rides.
            if (!newReservation) {
                new MessageDlg(getActivity()).show("Success", "Your ride was updated");
            }

        }

        @Override
        public void onError(String msg) {

            assertNull(getReservation());
            getProgressActivity().hideProgress(false);

            // This branch needs a non-empty message containing "FOP_CD" together with "OT" or "By
            // The Hour". Every other error, including null, takes the general branch below.
            if (msg != null && !msg.isEmpty() && (msg.contains("FOP_CD")) &&
                    (msg.contains("OT") || msg.contains("By The Hour"))
            ) {
                // payment type not accepted: let the user choose another payment
                if (paymentOptionsView != null && paymentOptionsView.isPaymentObjectListHasOptionsToChoose()) {
                    paymentOptionsView.openSelectPaymentDialog("Please select credit card or account", new PaymentOptionsMovingPanelView.SelectedPaymentDialogCallback() {
                        @Override
                        public void onDialogDissmised(boolean isPaymentSelected) {
                            // callback when dialog is dismissed
                            if (isPaymentSelected) {
                                // After a new payment is picked, only a NEW reservation is
                                // submitted again.
                                if (getReservation() != null && getReservation().getStatus() == Reservation.ReservationStatus.NEW)
                                    requestACarOnClickListener.onClick(mainActionButtonContainer);
                            } else {
                                if (getReservation() != null && paymentOptionsView != null) {
                                    // If the dialog is dismissed without a choice, a saved job
                                    // (jobId > 0) is reloaded from the server. An unsaved one only
                                    // refreshes the panel from the reservation.
                                    if (getReservation() != null && getReservation().getJobId() > 0)
                                        updateReservationFromServer(getReservation());
                                    else if (getReservation() != null)
                                        paymentOptionsView.setPaymentInfo(getReservation());

                                    unblockUIAndShowSlidingPanelBack();
                                    setUIElementsEnabled(true);
                                }
                            }
                        }
                    });
                } else {
                    // With no alternatives in the panel, the full payment options are opened
                    // instead, and the submission resumes after a choice.
                    paymentOptionsMovingPanelViewListener.onManagePaymentSelected(true);   // true - continue reservation after payment is selected
                }
            } else {

                // Only jobs that already have a server id are reloaded after a failure.
                if (getReservation() != null && getReservation().getJobId() > 0)
                    updateReservationFromServer(getReservation());

                setUIElementsEnabled(true);

                if (getActivity() != null) {
                    ToastUtils.showError(getActivity(), "Can not save ride", Toast.LENGTH_SHORT);
                }
                unblockUIAndShowSlidingPanelBack();
            }
        }


    };

    private View.OnClickListener secondaryButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // toggle the card with action buttons
            if (secondaryActionButtonContainer.getVisibility() == View.VISIBLE) {
                hideCardViewWithActionButtons();
            } else {
                showCardViewWithActionButtons();
            }


        }
    };

    private View.OnClickListener customerArrivedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The action card is closed before the confirmation dialog appears.
            hideCardViewWithActionButtons();

            QuestionYesNoDlg dlg = new QuestionYesNoDlg(getInternalContext());
            dlg.show("Confirm job changes", "Have you picked your luggage and ready to go?", new QuestionYesNoDlg.Callback() {
                @Override
                public void onOk() {
                    try {
                        getProgressActivity().showProgress();
                        ReservationUtils.setCustomerArrived(getReservation(), new ReservationUtils.CustomerArrivedCallback() {
                            @Override
                            public void onSuccess(Reservation r) {
                                // The reservation returned by the server is stored before the
                                // action button is refreshed. The job map is shown only when the
                                // status is LOOKING_FOR_A_DRIVER.
                                DbProvider db = new DbProvider(getInternalContext());
                                db.saveReservation(r);
                                getProgressActivity().hideProgress();
                                setCurrentActionButton();
                                // осылаем обновленный резервейшн в JobMap
                                if (getInternalContext() instanceof IReservationActivity && r.getStatus() == Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER)
                                    ((IReservationActivity) getInternalContext()).showJobMap(getReservation());
                            }

                            @Override
                            public void onError(String msg) {
                                getProgressActivity().hideProgress();
                                if (getActivity() != null)
                                    ToastUtils.showError(getActivity(), "Server is unavailable, try again later", Toast.LENGTH_SHORT);
                                Logger.print(TAG, "Can not set arrived flag : " + msg);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }
    };

    private View.OnClickListener orderRideOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideCardViewWithActionButtons();
            // The listeners and the monitor are detached before the clone is handed over, so the
            // old reservation no longer drives this fragment. The host must be a
            // ReservationActivity2.
            getReservation().removeReservationListener(reservationListener);
            getReservation().removeReservationStatusListener(reservationStatusListener);
            getReservationMonitor().removeReservation(getReservation(), reservationMonitorListener);
            ((ReservationActivity2)getInternalContext()).reorderRide(getReservation().cloneReservation());
        }
    };

    private View.OnClickListener orderRideBackOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideCardViewWithActionButtons();
            // A non-airport drop-off is reversed directly. An airport drop-off first needs airport
            // details from AirportInfoDlg.
            if (getReservation() != null && getReservation().getAddrList() != null
                    && getReservation().getDOAddress()!= null) {
                if (!getReservation().getDOAddress().isAirport())
                    ((ReservationActivity2) getInternalContext()).reorderRide(getReservation().cloneReservationBack());
                else {
                    // The airport path needs at least two addresses.
                    if (getReservation() != null && getReservation().getAddrList() != null
                            && getReservation().getAddrList().size() > 1 && getReservation().getDOAddress() != null) {

                        Ws_Address dropOfAddress = getReservation().getDOAddress();
                        Ws_AirportInfo airportInfo = null;
                        if (dropOfAddress != null && dropOfAddress.getAirlineCd() != null) {
                            DbProvider db = new DbProvider(getInternalContext());
                            airportInfo = db.getAirportInfo(dropOfAddress.getAirlineCd());
                        }

                        // When there is no airline code or no stored airport info, true is passed
                        // for the third flag.
                        AirportInfoDlg adlg = new AirportInfoDlg(getActivity(),true, airportInfo != null? airportInfo.isNoInsidePickup():true);
                        adlg.show(dropOfAddress, new AirportInfoDlg.Callback() {
                            @Override
                            public void onOk(Ws_Address res) {
                                // A null result leaves everything unchanged. The chosen address is
                                // set on the current reservation before cloneReservationBack, so
                                // it reaches the return ride and also changes the current
                                // reservation.
                                if (res != null) {
                                    getReservation().setDOAddress(res);
                                    getReservation().removeReservationListener(reservationListener);
                                    getReservation().removeReservationStatusListener(reservationStatusListener);
                                    getReservationMonitor().removeReservation(getReservation(), reservationMonitorListener);
                                    ((ReservationActivity2) getInternalContext()).reorderRide(getReservation().cloneReservationBack());
                                }
                            }

                            @Override
                            public void onAirportFieldsNotSet() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                });
                            }
                        });

                    }
                }
            }
        }
    };




}
