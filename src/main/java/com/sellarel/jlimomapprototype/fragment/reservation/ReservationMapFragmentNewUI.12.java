package com.sellarel.jlimomapprototype.fragment.reservation;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.IReservationActivity;
import com.sellarel.jlimomapprototype.activity.reservation.JobMapActivity;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSummaryItemType;
import com.sellarel.jlimomapprototype.dialog.QuestionDlg;
import com.sellarel.jlimomapprototype.fragment.BackButtonEventHandler;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.OnAnimationEndListener;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.CarClassObj;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.InterruptRelativeLayout;
import com.sellarel.jlimomapprototype.view.LSReservationActionButton;
import com.sellarel.jlimomapprototype.view.MainActionButtonContainer;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.movingpanelviews.PaymentOptionsMovingPanelView;
import com.sellarel.ws.obj.job.Ws_JobObj;
import com.sellarel.ws.obj.payment.Ws_Payment;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * This fragment is responsible for showing the reservation map and it controls
 * the sliding bottom panel with reservation fields
 */
public class ReservationMapFragmentNewUI extends ReservationMapFragment implements BackButtonEventHandler {
    public static final String TAG = ReservationMapFragmentNewUI.class.getCanonicalName();

    private Handler handler = new Handler();
    private Set<ActionButtonWrapper> actionButtonSet = new HashSet<>();

    private InterruptRelativeLayout mainRelativeLayout;
    private CardView secondaryActionButtonContainer;
    private LinearLayout secondaryActionButtonLinearLayout;
    private PaymentOptionsMovingPanelView paymentOptionsView;
    private MainActionButtonContainer mainActionButtonContainer;

    private void requestCarInternal(final View view) {
        //Check that payment and dropoff information are OK and complete before continue with car request submission
        Reservation.CheckStatusResult checkStatusResult = getReservation().checkReservationRequirements();
        // Overrides the result of checkReservationRequirements. When the setting is on, any
        // payment type other than "CH" and "CA" with no drop-off, or an as-directed one, is
        // rejected as DESTINATION_REQUIRED.
        if (AppState.getInitParameters(getActivity()).isCustMobAppDORequiredForCCFormOfPayment() &&
                getReservation() != null &&
                (getReservation().getDOAddress() == null || getReservation().getDOAddress().isAsDirected()) &&
                getReservation().getPayment() != null &&
                getReservation().getPayment().getType() != null &&
                !"CH".equals(getReservation().getPayment().getType()) &&
                !"CA".equals(getReservation().getPayment().getType())) {
            //Drop off address is required for credit card payment
            checkStatusResult = new Reservation.CheckStatusResult();
            checkStatusResult.setError(true);
            checkStatusResult.setMsg("Drop off address required if you use Credit Card");
            checkStatusResult.setType(Reservation.CheckStatusResult.CheckRequirementsErrorType.DESTINATION_REQUIRED);
        }
        if (checkStatusResult != null && checkStatusResult.isError()) {
            if (checkStatusResult.getType() == Reservation.CheckStatusResult.CheckRequirementsErrorType.DESTINATION_REQUIRED) {
                //No dropoff address. Show toast nortification to the user
                if (getActivity() != null)
                    ToastUtils.showToast(getActivity(), ToastUtils.ToastType.ERROR,
                            checkStatusResult.getMsg() == null ? "Unknown reason" : checkStatusResult.getMsg(), Toast.LENGTH_LONG);
                // A job id above zero means the job exists on the server, so the reservation is
                // reloaded from it.
                if (getReservation() != null && getReservation().getJobId() > 0) {
                    updateReservationFromServer(getReservation());
                }
            } else if (checkStatusResult.getType() == Reservation.CheckStatusResult.CheckRequirementsErrorType.CASH_FORBIDDEN) {
                //Show payment options to the user. User should select CC or account.
                if (getInternalContext() != null && getInternalContext() instanceof IReservationActivity && !ReservationUtils.isReadOnly(getReservation(), ReservationSummaryItemType.PAYMENT_OPTIONS)) {
                    ((IReservationActivity) getInternalContext()).showPaymentOptions(new IReservationActivity.PaymentOptionsCallback() {
                        @Override
                        public void onCreditCardSelected(PaymentObj paymentObj) {
                            //User selected credit card, now request car could be continued
                            Ws_Payment paymentObject = new Ws_Payment();
                            paymentObject.setDetails(paymentObj.getDisplayStr());
                            paymentObject.setIsDefault(paymentObj.isDefault());
                            paymentObject.setSeq((int) paymentObj.getFopSeqNum());
                            paymentObject.setType(paymentObj.getPaymentType());

                            if (paymentObj.getPaymentType().equals("CH")) {
                                //Account payment keeps its display string as account display id
                                getReservation().setAccountDispId(paymentObj.getDisplayStr());
                            } else {
                                // Clears the account display id for non-account payments, so an id
                                // from an earlier "CH" payment does not stay on the reservation.
                                getReservation().setAccountDispId("");
                            }

                            getReservation().setPayment(paymentObject);
                            verifyCoupon();
                            // Re-enters the full request flow through the listener so every check
                            // runs again with the new payment.
                            requestACarOnClickListener.onClick(view);
                        }
                        @Override
                        public void onAccountSelected(Ws_MobileAccount dispAccount, PaymentObj accountInfo) {
                            //User selected account, now request car could be continued
                            Ws_Payment paymentObject = new Ws_Payment();
                            paymentObject.setDetails(accountInfo.getDisplayStr());
                            paymentObject.setIsDefault(accountInfo.isDefault());
                            paymentObject.setSeq((int) accountInfo.getFopSeqNum());
                            paymentObject.setType(accountInfo.getPaymentType());

                            //SAVE ACCOUNT DISP ID
                            getReservation().setAccountDispId(dispAccount.getAccountDispId());
                            getReservation().setPayment(paymentObject);
                            getReservation().setAcctReq(dispAccount.getReqs());

                            verifyCoupon();
                            requestACarOnClickListener.onClick(view);
                        }
                        @Override
                        public void continueAction() {
                        }
                    }, false, false, null);


                }
            } else if (checkStatusResult.getType() == Reservation.CheckStatusResult.CheckRequirementsErrorType.TERMINAL_REQUIRED) {
                //Terminal for air/rail station is required
                if (getActivity() != null)
                    ToastUtils.showNotification(getActivity(), checkStatusResult.getMsg(), Toast.LENGTH_SHORT);
            } else if (checkStatusResult.getType() == Reservation.CheckStatusResult.CheckRequirementsErrorType.CVV_REQUIRED &&
                    getReservation().getPayment() != null && getReservation().getPayment().getCreditCardInfo() != null) {
                //show user a message about that CCV code required and user should enter CCV.
                final QuestionDlg dlg = new QuestionDlg(getActivity());

                dlg.show("Save ride", "Please enter CVV code for credit card " + getReservation().getPayment().getCreditCardInfo().getDisplayNumber(), false,
                        new QuestionDlg.Callback() {
                            @Override
                            public void onOk(String pCode) {
                                // A null or blank CVV is ignored. The request is not retried, and
                                // the UI has already been unblocked below.
                                if(pCode!=null && !pCode.trim().isEmpty()) {
                                    getReservation().getPayment().getCreditCardInfo().setCvv(pCode);
                                    requestACarOnClickListener.onClick(view);
                                }
                            }
                        });
            }
            //UNBLOCK UI AND SHOW BACK PANEL
            unblockUIAndShowSlidingPanelBack();
        } else if (getReservation().getPayment() != null && "CH".equals(getReservation().getPayment().getType()) &&
                (getReservation().getAccountDisplayId() == null)) {
            //Account payment without account display id: let the user select the payment again
            //and then request the car
            if (getInternalContext() != null && getInternalContext() instanceof IReservationActivity && !ReservationUtils.isReadOnly(getReservation(), ReservationSummaryItemType.PAYMENT_OPTIONS)) {
                //ENABLE UI BEFORE PAYMENT OPTIONS ARE SHOWN
                setUIElementsEnabled(true);
                ((IReservationActivity) getInternalContext()).showPaymentOptions(new IReservationActivity.PaymentOptionsCallback() {
                    @Override
                    public void onCreditCardSelected(PaymentObj paymentObj) {
                        //User selected credit card, now request car could be continued
                        Ws_Payment paymentObject = new Ws_Payment();
                        paymentObject.setDetails(paymentObj.getDisplayStr());
                        paymentObject.setIsDefault(paymentObj.isDefault());
                        paymentObject.setSeq((int) paymentObj.getFopSeqNum());
                        paymentObject.setType(paymentObj.getPaymentType());
                        // The account display id is read from the old payment, using its name or
                        // else its details. This must happen before setPayment below replaces that
                        // payment.
                        getReservation().setAccountDispId(getReservation().getPayment().getName() == null ?
                                getReservation().getPayment().getDetails() : getReservation().getPayment().getName());
                        getReservation().setPayment(paymentObject);
                        verifyCoupon();
                        requestACarOnClickListener.onClick(view);
                    }
                    @Override
                    public void onAccountSelected(Ws_MobileAccount dispAccount, PaymentObj accountInfo) {
                        //User selected account, now request car could be continued
                        Ws_Payment paymentObject = new Ws_Payment();
                        paymentObject.setDetails(accountInfo.getDisplayStr());
                        paymentObject.setIsDefault(accountInfo.isDefault());
                        paymentObject.setSeq((int) accountInfo.getFopSeqNum());
                        paymentObject.setType(accountInfo.getPaymentType());

                        //SAVE ACCOUNT DISP ID
                        getReservation().setAccountDispId(dispAccount.getAccountDispId());
                        getReservation().setPayment(paymentObject);
                        getReservation().setAcctReq(dispAccount.getReqs());
                        verifyCoupon();
                        requestACarOnClickListener.onClick(view);
                    }
                    @Override
                    public void continueAction() {
                    }
                }, true, false, getReservation().getPayment().getName() == null ?
                        getReservation().getPayment().getDetails() : getReservation().getPayment().getName());
            }
            //UNBLOCK UI AND SHOW BACK PANEL
            unblockUIAndShowSlidingPanelBack();
        } else {
            //check if car class id exist but car class desc and assign car class code doesn't exist then
            //search car class in local db and update reservation.
            if (getReservation() != null && getReservation().getCarClass() != null && getReservation().getCarClass().getCarClass() != null
                    && getReservation().getCarClass().getCarClass().getCarClassId() != null &&
                    getReservation().getCarClass().getCarClass().getCarClassDesc() == null
                    && getReservation().getCarClass().getCarClass().getAssignCarClassCode() == null) {
                // Fills in a car class that has only an id, with no description or assign code,
                // from the local database before the car class check.
                DbProvider db = new DbProvider(getActivity());
                CarClassObj cc = db.getCarClass(getReservation().getCarClass().getCarClass().getCarClassId());
                getReservation().setCarClass(cc, false);
            }
            if (!ReservationFragmentUtils.checkCarClass(getInternalContext(), getReservation(),
                    requestACarOnClickListener, view, new ReservationFragmentUtils.CheckCarClassCallback() {
                        //When the reservation date is changed by the car class check, request the car again
                        @Override
                        public void onChangeReservationReqDtm(Date newDtm) {
                            getReservation().setReqDatetime(newDtm);
                            // Posting defers the new request to a later message on this handler's
                            // queue, so it starts after the car class check callback has returned.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestACarOnClickListener.onClick(view);
                                }
                            });
                        }
                    })) {
                //UNBLOCK UI AND SHOW BACK PANEL
                unblockUIAndShowSlidingPanelBack();
            } else {
                //HIDE OR COLLAPSE PANEL WHILE SUBMITTING
                if (getReservation().getStatus() == Reservation.ReservationStatus.NEW) {
                    // A new reservation hides the panel while submitting. Any other status only
                    // collapses it.
                    hideSlidingPanelWithAnimation(true);
                } else {
                    setSlidingPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }

                // ASAP reservations are submitted with the requested datetime cleared.
                if (getReservation().isASAP()) {
                    getReservation().setReqDatetime(null, false);
                }

                //Submit reservation
                ReservationFragmentUtils.submitReservation(getInternalContext(), getReservation(), submitReservationCallback);

            }

        }
    }

    /**
     * Reloads the job from the server into the current reservation. It then refreshes payment
     * info, addresses and markers.
     */
    private void updateReservationFromServer(Reservation reservation) {
        if (getReservation() != null && getActivity() != null) {
            // The UI stays disabled during the request. Both success and error enable it again.
            setUIElementsEnabled(false);
            ReservationUtils.GetJob(getActivity(),
                    AppState.getInitParameters(getActivity()).getDeviceId(),
                    getReservation().getCustId(),
                    getReservation().getJobId(), new ReservationUtils.GetJobCallback() {
                        @Override
                        public void onSuccess(Ws_JobObj ws_jobObj) {
                            setUIElementsEnabled(true);
                            if (getReservation() != null && ws_jobObj != null) {
                                getReservation().updateReservation(ws_jobObj);
                                paymentOptionsView.setPaymentInfo(getReservation());
                                // Addresses and markers are redrawn only when the address bar
                                // exists and the job returned an address list.
                                if (getAddressBarView() != null && getReservation().getAddrList() != null) {
                                    getAddressBarView().setAddresses(getReservation().getAddrList(), getReservation().getStatus(), false);
                                    moveToLocationOnMapAndDrawMarkers();
                                }
                            }
                        }
                        @Override
                        public void onError(String errorMsg) {
                            setUIElementsEnabled(true);
                        }
                    });
        }
    }

    /**
     * Removes every tracked secondary button from the layout. Clearing the set resets the count
     * used to decide the main button arrow.
     */
    private void removeAllActionButtons() {
        for(ActionButtonWrapper actionButtonWrapper : actionButtonSet) {
            secondaryActionButtonLinearLayout.removeView(actionButtonWrapper.getActionButton());
        }
        actionButtonSet.clear();
    }

    /**
     * Puts a placeholder in the main slot with large text. It is not added to the secondary list,
     * and the arrow is hidden first.
     */
    private void replaceMainActionButtonWithPlaceHolder() {
        mainActionButtonContainer.showSecondaryButton(false);
        addActionButton(LSReservationActionButton.ActionButtonType.SHOW_PLACE_HOLDER,
                true, secondaryButtonOnClickListener, false,
                true);
    }

    private void addActionButton(LSReservationActionButton.ActionButtonType actionButtonType,
                                 boolean asMainButton, View.OnClickListener listener) {
        // By default the button also goes into the secondary list with normal text.
        addActionButton(actionButtonType, asMainButton, listener, true, false);
    }

    /**
     * A button can be made main, added to the secondary list, or both. Only buttons in the
     * secondary list are tracked in actionButtonSet.
     */
    private void addActionButton(LSReservationActionButton.ActionButtonType actionButtonType,
                                 boolean asMainButton, View.OnClickListener listener,
                                 boolean addToSecondaryContainer, boolean addMainButtonWithLargeText) {
        if (asMainButton) {
            mainActionButtonContainer.addNewMainButton(actionButtonType, listener,
                    addMainButtonWithLargeText);
        }
        if (addToSecondaryContainer) {
            LSReservationActionButton button = createActionButton(actionButtonType, listener);
            setSecondaryButtonLayoutParam(button);
            secondaryActionButtonLinearLayout.addView(button);
            actionButtonSet.add(new ActionButtonWrapper(button, actionButtonType.iconName, listener));

            // The arrow to open the secondary list appears only with more than one tracked button.
            // One button gives false and two give true.
            boolean showMainButtonArrow = actionButtonSet.size() > 1 ? true : false;
            mainActionButtonContainer.showSecondaryButton(showMainButtonArrow);
        }
    }

    /**
     * Dims the map behind the card: touches are intercepted, the parent turns black, and the main
     * layout fades to 0.5 alpha.
     */
    private void showCardViewWithActionButtons() {
        mainRelativeLayout.setInterruptTouchEvents(true);
        setSlidingPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        ((RelativeLayout) mainRelativeLayout.getParent()).setBackgroundColor(Color.parseColor("#000000"));
        mainRelativeLayout.setAlphaWithAnimation(0.5f, null);
        Animation showCardViewAnimation = AnimationUtils.loadAnimation(getInternalContext(), R.anim.show_card_view_animation);

        // The container is made visible before the animation starts so the slide-in is drawn.
        secondaryActionButtonContainer.setVisibility(View.VISIBLE);
        showCardViewAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        secondaryActionButtonContainer.startAnimation(showCardViewAnimation);
    }

    private void hideCardViewWithActionButtons() {
        // Does nothing if the card is already gone, so a second call does not replay the hide
        // animation.
        if (secondaryActionButtonContainer.getVisibility() != View.GONE) {
            mainRelativeLayout.setAlphaWithAnimation(1.0f, new OnAnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    ((RelativeLayout) mainRelativeLayout.getParent()).setBackgroundColor(Color.parseColor("#ffffff"));
                }
            });
            mainRelativeLayout.setInterruptTouchEvents(false);

            Animation hideCardViewAnimation = AnimationUtils.loadAnimation(getInternalContext(), R.anim.hide_card_view_animation);
            hideCardViewAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The card becomes GONE only after the slide-out finishes, so the animation
                    // stays visible.
                    secondaryActionButtonContainer.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            secondaryActionButtonContainer.startAnimation(hideCardViewAnimation);
        }
    }

    private void setSecondaryButtonLayoutParam(TrButton button) {
        LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) DisplayUtils.dp2pixel(getInternalContext(), 50.0f));
        button.setLayoutParams(linearParam);
    }

    private LSReservationActionButton createActionButton(LSReservationActionButton.ActionButtonType actionButtonType, View.OnClickListener clickListener) {
        LSReservationActionButton button = new LSReservationActionButton(getInternalContext(), actionButtonType);
        button.setOnClickListener(clickListener);
        return button;
    }

    /**
     * Rebuilds the action buttons from the reservation status and init parameters. It starts from
     * an empty secondary list each time.
     */
    private void setCurrentActionButton() {
        assertNull(getReservation());
        removeAllActionButtons();
        // Remembers whether the arrival button was added, so it can take the main slot when cancel
        // is added later.
        boolean arrivedAndGotLuggageButtonAdded = false;
        if (getReservation().getStatus() == Reservation.ReservationStatus.NEW) {
            Logger.print(TAG, "request car button was added");
            if (getReservation() != null && !getReservation().isASAP()) {
                addActionButton(LSReservationActionButton.ActionButtonType.CREATE_RESERVATION, true, requestACarOnClickListener);
            } else {
                addActionButton(LSReservationActionButton.ActionButtonType.REQUEST_A_CAR, true, requestACarOnClickListener);
            }
        } else if (getReservation().getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED) {
            // Shows the arrival button only inside a window before pickup, measured in
            // milliseconds. For example, with 30 minutes configured the limit is 30 * 60 * 1000 =
            // 1,800,000 ms. A pickup 20 minutes away gives about 1,200,000 ms and qualifies. A
            // pickup already in the past gives a negative difference and also qualifies.
            if (getReservation().hasJobInfo() && getReservation().isAirportPU() && !getReservation().isCustomerArrived() &&
                    ((getReservation().getReqDatetime().getTime() - System.currentTimeMillis()) < (AppState.getInitParameters(getInternalContext()).getShowCustArrivedBeforeMinutes() * 60 * 1000)) &&
                    AppState.getInitParameters(getInternalContext()).isShowArrivedGotLuggage()) {

                // For ECL with a pickup address that is not inside, the READY_TO_GO variant
                // replaces ARRIVED_AND_GOT_LUGGAGE. The same rule is applied again below.
                if(getContext() != null && AppState.getInitParameters(getContext()).isECL() &&
                        getReservation().getPUAddress() != null && !getReservation().getPUAddress().getInside()) {
                    addActionButton(LSReservationActionButton.ActionButtonType.READY_TO_GO, false, customerArrivedClickListener);
                } else {
                    addActionButton(LSReservationActionButton.ActionButtonType.ARRIVED_AND_GOT_LUGGAGE, false, customerArrivedClickListener);
                }

                arrivedAndGotLuggageButtonAdded = true;
            }
            if (AppState.getInitParameters(getInternalContext()).isShowReorderRideOnCurrentJob()) {
                addActionButton(LSReservationActionButton.ActionButtonType.REORDER_RIDE, false,  orderRideOnClickListener);
            }
            if (getReservation().getDOAddress() != null && !getReservation().getDOAddress().isAsDirected() &&
                    AppState.getInitParameters(getInternalContext()).isShowOrderRideBackCurrentJob()) {
                addActionButton(LSReservationActionButton.ActionButtonType.ORDER_A_RIDE_BACK, false, orderRideBackOnClickListener);
            }
        } else if (getReservation().getStatus() != Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER && getReservation().getStatus() != Reservation.ReservationStatus.NEW &&
                getReservation().getStatus() != Reservation.ReservationStatus.FUTURE_SUBMITTED) {
            addActionButton(LSReservationActionButton.ActionButtonType.REORDER_RIDE, false,  orderRideOnClickListener);
            if(getReservation().getDOAddress() != null && !getReservation().getDOAddress().isAsDirected()) {
                addActionButton(LSReservationActionButton.ActionButtonType.ORDER_A_RIDE_BACK, false, orderRideBackOnClickListener);
            }
        }
        // Cancel is offered for future and searching jobs always. For CAR_ASSIGNED and ON_LOCATION
        // it is offered only when their own setting allows it. In every case
        // isShowCancelCurrentJob must also be on.
        if (getReservation().getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED ||
                getReservation().getStatus() == Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER ||
                (getReservation().getStatus() == Reservation.ReservationStatus.CAR_ASSIGNED &&
                        AppState.getInitParameters(getInternalContext()).isShowCancelCarAssigned()) ||
                (getReservation().getStatus() == Reservation.ReservationStatus.ON_LOCATION &&
                        AppState.getInitParameters(getInternalContext()).isShowCancelCarOnLocation())) {
            if (AppState.getInitParameters(getInternalContext()).isShowCancelCurrentJob()) {
                // Cancel goes both into the main slot and into the secondary list. The branches
                // below may then replace the main slot while cancel remains in the list.
                addActionButton(LSReservationActionButton.ActionButtonType.CANCEL_RIDE, true,cancelReservationOnClickListener);
                if (getReservation().getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED && !arrivedAndGotLuggageButtonAdded) {
                    // For a future job without an arrival button, the main slot shows a
                    // placeholder and cancel is reached through the secondary list.
                    replaceMainActionButtonWithPlaceHolder();
                } else if(arrivedAndGotLuggageButtonAdded) {
                    //Arrived button becomes the main button
                    if(getContext() != null && AppState.getInitParameters(getContext()).isECL() &&
                            getReservation().getPUAddress() != null && !getReservation().getPUAddress().getInside()) {
                        mainActionButtonContainer.addNewMainButton(LSReservationActionButton.ActionButtonType.READY_TO_GO,
                                customerArrivedClickListener, false);
                    } else {
                        mainActionButtonContainer.addNewMainButton(LSReservationActionButton.ActionButtonType.ARRIVED_AND_GOT_LUGGAGE,
                                customerArrivedClickListener, false);
                    }
                }
            }
        }
    }

    /**
     * Saves the cancelled reservation locally, notifies the user, hides progress, and re-enables
     * editing.
     */
    private void fixUIAfterReservationCanceled() {
        DbProvider db = new DbProvider(getInternalContext());
        db.saveReservation(getReservation());
        if (getActivity() != null)
            ToastUtils.showNotification(getActivity(), "Ride #" + getReservation().getJobId() + " was cancelled", Toast.LENGTH_SHORT);
        getProgressActivity().hideProgress();
        if (getInternalContext() instanceof JobMapActivity) {
            ((JobMapActivity) getInternalContext()).deleteGoogleCalendarEvent();
        }
        setUIElementsToBeEnableToEdit(getReservation());

        //STOP OBSERVE FOR THIS RESERVATION
        getReservationMonitor().removeReservation(getReservation(), reservationMonitorListener);

        ((IReservationActivity)getInternalContext()).resetReservation();
    }

}
