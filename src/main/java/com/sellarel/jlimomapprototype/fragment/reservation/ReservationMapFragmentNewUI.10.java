package com.sellarel.jlimomapprototype.fragment.reservation;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.dialog.CarClassDlg;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.fragment.BackButtonEventHandler;
import com.sellarel.jlimomapprototype.utils.CouponUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.CarClassObj;
import com.sellarel.jlimomapprototype.utils.database.obj.JobFareObj;
import com.sellarel.jlimomapprototype.view.MainActionButtonContainer;
import com.sellarel.jlimomapprototype.view.mainscreen.IMapTargetView;
import com.sellarel.jlimomapprototype.view.mainscreen.mapview.IMobileMapView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.PaymentOptionsMovingPanelView;
import com.sellarel.ws.obj.Ws_Coupon;
import com.sellarel.ws.obj.Ws_Fare;
import com.sellarel.ws.obj.Ws_MiscCharge;
import com.sellarel.ws.obj.Ws_MiscChargeLkupItem;
import com.sellarel.ws.obj.car.Ws_CarPrice;
import com.sellarel.ws.obj.car.Ws_CarPrices;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public class ReservationMapFragmentNewUI extends ReservationMapFragment implements BackButtonEventHandler{

    private Handler handler = new Handler();

    private IMobileMapView mapView;
    private MainActionButtonContainer mainActionButtonContainer;
    private PaymentOptionsMovingPanelView paymentOptionsView;
    private boolean markersPinGoogleMapBordersShouldBeModifide = false;

    private void startCarClassDialog() {
        // Throws a RuntimeException when the reservation is null, so the dialog below is only ever
        // built for an existing reservation.
        assertNull(getReservation());
        CarClassDlg carClassDlg = new CarClassDlg(getInternalContext(), getReservation().getCarPriceMap(),
                getReservation().isBTH(), getReservation().getDOAddress() != null ? getReservation().getDOAddress().getHours() : 0d,
                getReservation().isFOPCompanyAcct(), getReservation().getAccountDisplayId(), getReservation().getPayment());
        carClassDlg.setMiscChargeFilter(getReservation().getSelectedMiscChargeList());

        // The dialog opens on the current car class with the job's passenger and luggage counts as
        // starting values.
        carClassDlg.show(getReservation().getCarClass(), false, getReservation().getJobObj().getPassengers(), getReservation().getJobObj().getLuggage(), true, new CarClassDlg.Callback() {
            @Override
            public void onOk(CarClassObj carClass, int amountPassengers, int amountLuggage) {
                if (getReservation() != null) {
                    boolean isDataChanged = false;
                    // Passenger and luggage counts are written back only when the init parameters
                    // ask for them on a new reservation.
                    if (getContext() != null && getReservation().getJobObj() != null && AppState.getInitParameters(getContext()).isAskPassangersAndLuggageOnNewReservation()) {
                        if (getReservation().getPassengers() != amountPassengers) {
                            getReservation().getJobObj().setPassengers(amountPassengers);
                            isDataChanged = true;
                        }

                        if (getReservation().getLuggage() != amountLuggage) {
                            getReservation().getJobObj().setLuggage(amountLuggage);
                            isDataChanged = true;
                        }
                    }

                    // Counts as a change only when the chosen id differs from the current one or
                    // no class was set yet. Re-picking the same class leaves the price untouched.
                    if (carClass != null && (getReservation().getCarClass() == null || !getReservation().getCarClass().getCarClass().getCarClassId().equals(carClass.getCarClass().getCarClassId()))) {
                        // The second argument is true only while the reservation is still NEW.
                        getReservation().setCarClass(carClass, getReservation().getStatus() == Reservation.ReservationStatus.NEW);
                        isDataChanged = true;
                        checkChangesAndShowPrice();
                    }
                    if (isDataChanged) {
                        // A reservation that is past NEW is resubmitted through the request-a-car
                        // listener whenever counts or class changed.
                        if (getReservation().getStatus() != Reservation.ReservationStatus.NEW) {
                            requestACarOnClickListener.onClick(mainActionButtonContainer);
                        }
                    }
                    // Marked confirmed on every OK, even when nothing changed.
                    getReservation().setPassengerAndLuggageConfirmed(true);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void invalidateViewSet(final Set<View> viewSet) {
        if (viewSet != null && !viewSet.isEmpty()) {
            // Invalidation runs later on the handler's looper. A null or empty set posts nothing.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    for (View v : viewSet) {
                        v.postInvalidate();
                    }
                }
            });
        }
    }

    private void assertNull(Object object) {
        if (object == null) {
            throw new RuntimeException("Null object found");
        }
    }

    public synchronized boolean isMarkersPinGoogleMapBordersShouldBeModifide() {
        return markersPinGoogleMapBordersShouldBeModifide;
    }

    public synchronized void setMarkersPinGoogleMapBordersShouldBeModifide(final boolean markersPinGoogleMapBordersModifide) {
        this.markersPinGoogleMapBordersShouldBeModifide = markersPinGoogleMapBordersModifide;
    }

    private void moveToLocationOnMapAndDrawMarkers() {
        // The flag is only ever set here, never cleared. It is raised only while the panel is
        // dragging or anchored.
        if ((getPanelLayout().getPanelState() == SlidingUpPanelLayout.PanelState.DRAGGING) || (getPanelLayout().getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            setMarkersPinGoogleMapBordersShouldBeModifide(true);
        }
        if (getAddressBarView() != null) {
            adjustGoogleBoundsAndMyLocationButtonPadding(getSlidingPanelState());
            switch (getAddressBarView().getAddressBarState()) {
                case IN_ACTIVE:
                case SHOW_ALL:
                    getMapTargetView().setVisibility(View.GONE);
                    moveToLocationOrBoundsForInActiveAndShowAllStates();
                    break;
                // EDIT_ON_MAP animates to the selected location. Any other state leaves the camera
                // as it is.
                case EDIT_ON_MAP:
                    moveToSelectedLocationWithAnimation();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true only when the camera was moved. With no current location it always moves.
     */
    private boolean checkLocationAndMoveCameraIfItsNotCloseToIt(double lat, double lon) {
        boolean moved = true;
        Location newLocation = new Location("new Location");
        newLocation.setLatitude(lat);
        newLocation.setLongitude(lon);
        if (getCurrentLocation() == null || isLocationChange(getCurrentLocation(), newLocation)) {
            mapView.setCameraPosition(lat, lon, true);
            moved = true;
        } else {
            moved = false;
        }
        return moved;
    }

    private void verifyCoupon() {
        // The fare id is looked up first, because with Aleph connected the coupon is verified only
        // once the job has a fare id.
        setFareId(getReservation());
        // Without Aleph, a coupon is verified whenever one is set.
        if (getReservation() != null && getReservation().getCoupon() != null
                && ((AppState.getInitParameters(getInternalContext()).isConnectedToAleph() && getReservation().getJobObj().getAlephFareId() != null) || !AppState.getInitParameters(getInternalContext()).isConnectedToAleph())) {
            try {
                CouponUtils.verifyCoupon(getInternalContext(), getReservation().getCoupon().getCouponCd(), getReservation().getJobObj(), new CouponUtils.VerifyCouponCallback() {
                    @Override
                    public void onSuccess(Ws_Coupon response) {
                        if (response != null) {
                            // Replaces the coupon only when it was cleared meanwhile or when the
                            // code or amount differs from the response, so an identical answer
                            // doesn't reset it.
                            if (getReservation().getCoupon() == null || (getReservation().getCoupon() != null && getReservation().getCoupon().getCouponCd() != null && (!getReservation().getCoupon().getCouponCd().equals(response.getCouponCd()) || getReservation().getCoupon().getCouponAmt() != response.getCouponAmt()))) {
                                getReservation().setCoupon(response);
                            }
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        // failed verification: reset coupon and display error message
                        getReservation().setCoupon(null);
                        new MessageDlg(getInternalContext()).show("Coupon Warning", msg);
                    }
                });
            } catch (JSONException e) {
                // A JSON error is only logged. The coupon stays as it was.
                e.printStackTrace();
            }
        }
    }

    private void setFareId(Reservation reservation) {
        if (reservation != null && (reservation.getJobObj().getAlephFareId() == null || !reservation.getJobObj().getAlephFareId().equals(""))) {
            DbProvider db = new DbProvider(getInternalContext());
            // Reads the reservation's car class without a null check, so a car class must be set.
            JobFareObj jobFareObj = db.getFareId(reservation.getJobId(), reservation.getCarClass().getCarClass().getCarClassId());
            if (jobFareObj != null) {
                reservation.getJobObj().setAlephFareId(jobFareObj.getFareId());
            }
        }
    }

    /**
     * Opens at most one dialog. The loop stops at the first restricted class that equals the
     * reservation's car class.
     */
    private void checkAcctPaymentMatchCarClass(Ws_MobileAccount acct) {
        if (acct != null && acct.getRestrictedCarClasses() != null) {
            for (String carClass : acct.getRestrictedCarClasses()) {
                if (getReservation() != null && getReservation().getCarClass() != null && getReservation().getCarClass().getCarClass() != null && getReservation().getCarClass().getCarClass().getCarClassId() != null && carClass.equals(getReservation().getCarClass().getCarClass().getCarClassId())) {
                    handleAcctPaymentMatchCarClass();
                    break;
                }
            }
        }
    }

    private void handleAcctPaymentMatchCarClass() {
        CarClassDlg dlg = new CarClassDlg(getInternalContext(), getReservation().getCarPriceMap(), getReservation().isBTH(),
                getReservation().getDOAddress() != null ? getReservation().getDOAddress().getHours() : 0d,
                getReservation().isFOPCompanyAcct(), getReservation().getAccountDisplayId(), getReservation().getPayment());
        dlg.setMiscChargeFilter(getReservation().getSelectedMiscChargeList());
        // Opened on the current class with the passenger and luggage counts hidden from editing.
        dlg.show(getReservation().getCarClass(), true, getReservation().getJobObj().getPassengers(), getReservation().getJobObj().getLuggage(), false, new CarClassDlg.Callback() {
            @Override
            public void onOk(CarClassObj carClassObj, int amountPassengers, int amountLuggage) {
                getReservation().setCarClass(carClassObj);
                if (getContext() != null && getReservation() != null && AppState.getInitParameters(getContext()).isAskPassangersAndLuggageOnNewReservation()) {
                    getReservation().setPassengers(amountPassengers);
                    getReservation().setLuggage(amountLuggage);
                }
                // The fare is taken from the cached price for the chosen class. If the class has
                // no price, the existing fare is kept.
                Ws_CarPrice price = getReservation().getCarPriceMap().get(carClassObj.getCarClass().getCarClassId());
                if (price != null) {
                    getReservation().getJobObj().setFare(new Ws_Fare(price.getPrice()));
                }
                getReservation().setPassengerAndLuggageConfirmed(true);
            }

            @Override
            public void onCancel() {
                // Cancelling keeps the restricted class and only re-checks the misc charges.
                getReservation().checkMiscCharges();
            }
        });
    }

    private void checkChangesAndShowPrice() {
        // A price is shown only for a drop-off that isn't "as directed". Otherwise the display is
        // cleared.
        if (getReservation() != null && getReservation().getDOAddress() != null && !getReservation().getDOAddress().isAsDirected()) {
            paymentOptionsView.setPriceToDisplay(getReservation());
        } else {
            paymentOptionsView.setPriceToDisplay(null);
        }
    }

    private void recalculatePrice() {
        if (getReservation() != null && paymentOptionsView != null) {
            if (getReservation().getDOAddress() != null) {
                if (getReservation().getDOAddress() != null && !getReservation().getDOAddress().isAsDirected()) {
                    // Only NEW and FUTURE_SUBMITTED reservations are recalculated on the server.
                    // Other statuses show the price already stored.
                    if (getReservation().getStatus() != Reservation.ReservationStatus.NEW && getReservation().getStatus() != Reservation.ReservationStatus.FUTURE_SUBMITTED) {
                        paymentOptionsView.setPriceToDisplay(getReservation());
                    } else {
                        paymentOptionsView.showProgressBar();
                        // The progress bar is hidden in both callbacks. On error the old display
                        // stays.
                        getReservation().recalculatePrices(new Reservation.CalcPriceCallback() {
                            @Override
                            public void onSuccess(Ws_CarPrices prices) {
                                paymentOptionsView.hideProgressBar();
                                checkChangesAndShowPrice();
                            }

                            @Override
                            public void onError(String msg) {
                                paymentOptionsView.hideProgressBar();
                            }
                        });
                    }
                } else {
                    // An "as directed" drop-off has no price, so the stored car price is reset
                    // along with the display.
                    getReservation().resetCarPrice();
                    paymentOptionsView.setPriceToDisplay(null);
                }
            }
        }
    }

    public void setMiscChargesSelected(final List<Ws_MiscCharge> miscCharges) {
        // Posted to the handler, so the whole check and any dialog run later on the handler's
        // looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null or empty list never "matches", so it falls to the inner else and clears
                // the selection.
                if (!doesCarClassMiscChargesMatchSelectedMiscCharges(miscCharges)) {
                    if (miscCharges != null && !miscCharges.isEmpty()) {
                        // The current class can't carry these charges. The dialog is filtered by
                        // the new charges so another class can be picked.
                        CarClassDlg dlg = new CarClassDlg(getInternalContext(), getReservation().getCarPriceMap(), getReservation().isBTH(),
                                getReservation().getDOAddress() != null ? getReservation().getDOAddress().getHours() : 0d,
                                getReservation().isFOPCompanyAcct(), getReservation().getAccountDisplayId(), getReservation().getPayment());
                        dlg.setMiscChargeFilter(miscCharges);
                        dlg.show(getReservation().getCarClass(), true, getReservation().getJobObj().getPassengers(), getReservation().getJobObj().getLuggage(), true, new CarClassDlg.Callback() {
                            @Override
                            public void onOk(CarClassObj carClass, int amountPassengers, int amountLuggage) {
                                if (getReservation() != null && getContext() != null) {
                                    // Charges and car class are committed together, and only on
                                    // OK. Cancelling re-checks the old charges instead.
                                    getReservation().setSelectedMiscChargeListAndCarClass(miscCharges, carClass, getReservation().getStatus() == Reservation.ReservationStatus.NEW);
                                    if (AppState.getInitParameters(getContext()).isAskPassangersAndLuggageOnNewReservation() && getReservation().getJobObj() != null) {
                                        getReservation().getJobObj().setPassengers(amountPassengers);
                                        getReservation().getJobObj().setLuggage(amountLuggage);
                                    }
                                    if (carClass != null && carClass.getCarClass() != null && carClass.getCarClass().getCarClassId() != null) {
                                        Ws_CarPrice price = getReservation().getCarPriceMap().get(carClass.getCarClass().getCarClassId());
                                        if (price != null) {
                                            getReservation().getJobObj().setFare(new Ws_Fare(price.getPrice()));
                                        }
                                    }
                                    getReservation().setPassengerAndLuggageConfirmed(true);

                                    if (getReservation().getStatus() != Reservation.ReservationStatus.NEW) {
                                        requestACarOnClickListener.onClick(mainActionButtonContainer);
                                    }
                                }
                            }

                            @Override
                            public void onCancel() {
                                getReservation().checkMiscCharges();
                            }
                        });
                    } else {
                        getReservation().setSelectedMiscChargeList(null);
                    }
                } else {
                    // The current class already supports the charges, so they are stored without
                    // asking.
                    getReservation().setSelectedMiscChargeList(miscCharges);
                }
            }
        });
    }

    /**
     * Returns true when there is no reservation. Returns false for a null or empty list, or when
     * the car class lists no misc charges.
     */
    private boolean doesCarClassMiscChargesMatchSelectedMiscCharges (List<Ws_MiscCharge> miscCharges) {
        boolean matches = false;
        if (getReservation() != null) {
            if (miscCharges != null && !miscCharges.isEmpty() && getReservation().getCarClass().getCarClass().getMiscChargeList() != null) {
                HashMap<String, Integer> selectedHashMap = new HashMap<>();
                int totalMischCount = 0;
                for (Ws_MiscCharge miscCharge : miscCharges) {
                    // Only INT charges contribute their count. Other types count as 0, both per
                    // code and in the total.
                    selectedHashMap.put(miscCharge.getCode(), "INT".equals(miscCharge.getData_type()) ? miscCharge.getCount() : 0);
                    totalMischCount += "INT".equals(miscCharge.getData_type()) ? miscCharge.getCount() : 0;
                }

                if (doesMiscChargeListsMatch(selectedHashMap, getReservation().getCarClass().getCarClass().getMiscChargeList(), totalMischCount)) {
                    matches = true;
                }
            }
        } else {
            matches = true;
        }
        return matches;
    }

    /**
     * Every selected code must exist for the car class, with a max at least its own count and at
     * least the total INT count. Example: selected A=2 and B=1 give a total of 3. Car class maxes
     * A=3 and B=3 pass, but B=2 fails even though B asks for only 1.
     */
    private boolean doesMiscChargeListsMatch (HashMap<String, Integer> selectedHashMap, List<Ws_MiscChargeLkupItem> carClassList, int totalMiscCount) {
        boolean matches = false;
        HashMap<String, Integer> carClassHashMap = new HashMap<>();
        for (Ws_MiscChargeLkupItem carClassItem : carClassList) {
            // INT items keep their max. Every other type maps to 0.
            carClassHashMap.put(carClassItem.getCode(), "INT".equals(carClassItem.getType()) ? carClassItem.getMax() : 0);
        }

        for (String key : selectedHashMap.keySet()) {
            if (!carClassHashMap.containsKey(key) || carClassHashMap.get(key) < selectedHashMap.get(key) || carClassHashMap.get(key) < totalMiscCount) {
                return matches;
            }
        }

        matches = true;
        return matches;
    }

    private void startAddressVerification(IMapTargetView imageView, IMapTargetView.ViewState viewState) {
        // The init parameters decide whether the address is matched through jlimo or by the
        // standard check.
        if (AppState.getInitParameters(getActivity()).isMatchAddressInJlimo()) {
            checkCurrentAddressThroughJlimo(imageView, viewState);
        } else {
            checkCurrentAddress(imageView, viewState);
        }
    }
}
