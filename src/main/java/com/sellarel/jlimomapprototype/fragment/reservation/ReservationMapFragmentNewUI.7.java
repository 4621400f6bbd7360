package com.sellarel.jlimomapprototype.fragment.reservation;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.dialog.ActivateProfileDlg;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.dialog.ProfileConfirmFieldsDialog;
import com.sellarel.jlimomapprototype.fragment.BackButtonEventHandler;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.GPSUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.ProfileUtils;
import com.sellarel.jlimomapprototype.utils.SmsReceiver;
import com.sellarel.jlimomapprototype.utils.carloader.CarInfoLoader;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.MainActionButtonContainer;
import com.sellarel.jlimomapprototype.view.addressbar.AddressItemView;
import com.sellarel.jlimomapprototype.view.addressbar.ILSMobileAddressBarView;
import com.sellarel.jlimomapprototype.view.mainscreen.mapview.IMobileMapView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.AddCommentMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.CarClassInfoMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.DateAndTimeMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.MiscChargeOptionsMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.PaymentOptionsMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.PromoCodeMovingPanelView;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.car.Ws_CarClass;
import com.sellarel.ws.obj.car.Ws_CarInfo;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *
 * Shows Google Map on the screen with addresses and cars of the reservation.
 *
 * Can place a new reservation or follow an existing one.
 *
 * ReservationStatusListener, ReservationListener
 *      Listen to updates on the Reservation
 *
 */
public class ReservationMapFragmentNewUI extends ReservationMapFragment implements
        BackButtonEventHandler {

    private IMobileMapView mapView;
    private LocationManager locationManager;
    /**
     * Markers drawn for the reservation's addresses. The list is replaced on every redraw.
     */
    private List<Marker> addressMarkers;
    private CarInfoLoader carInfoLoader;
    private MainActionButtonContainer mainActionButtonContainer;

    private AddCommentMovingPanelView addCommentMovingPanelView;
    private PromoCodeMovingPanelView promoCodeMovingPanelView;
    private CarClassInfoMovingPanelView carClassInfoMovingPanelView;
    private PaymentOptionsMovingPanelView paymentOptionsView;
    private DateAndTimeMovingPanelView dateAndTimeMovingPanelView;
    private MiscChargeOptionsMovingPanelView miscChargeOptionsView;

    private Handler handler = new Handler();


    /**
     * Set while a reservation request is in progress, so the request flow is not entered twice.
     */
    private boolean isMakingReservation = false;

    private long pauseTime = 0l;

    /**
     * Pushes the current reservation into every panel, the address bar and the map. It does
     * nothing when no reservation is set. resetUIElements is passed on to the address bar.
     */
    private void initializeUIData(boolean resetUIElements) {


        { // check passed Reservation stored in base class
            if (this.getReservation() != null) {

                //hide eta circle
                if (mapView != null && mapView.getGoogleMap() != null && getReservation().getStatus() == Reservation.ReservationStatus.NEW)  {
                    mapView.hideETAFromCar();
                }

//datetime
                if (this.getReservation().getReqDatetime() != null && this.getReservation().isASAP() == false)
                {
                    dateAndTimeMovingPanelView.setDate(this.getReservation().getReqDatetime());
                }

//car class
                if (this.getReservation().getCarClass() != null && this.getReservation().getCarClass().getCarClass() != null) {
                    Ws_CarClass carClassObj = null;
                    // use carClass passed in reservation, else use stored and uploaded
                    if (this.getReservation().getCarClass().getCarClass().getLuggageQty() > 0 && this.getReservation().getCarClass().getCarClass().getPassangerQty() > 0) {
                        carClassObj = this.getReservation().getCarClass().getCarClass();
                    } else {
                        carClassObj = new DbProvider(this.getInternalContext()).getCarClass(this.getReservation().getCarClass().getCarClass().getCarClassId()).getCarClass();
                    }

                    if (carClassObj != null) {
                        carClassInfoMovingPanelView.setCarClass(carClassObj);
                    }
                }


                // Remove listeners first so they are not added twice below
                this.getReservation().removeReservationListener(this.reservationListener);
                // These must stay paired with the add calls further down. initializeUIData can run
                // many times, and onPause removes only the reservation listener, never the status
                // listener.
                this.getReservation().removeReservationStatusListener(this.reservationStatusListener);

                checkChangesAndShowPrice();

                // title
                this.setTitleGen();

                //Addresses
                if (this.getReservation().getAddrList() != null) {
                    this.getAddressBarView().setAddresses(this.getReservation().getAddrList(), this.getReservation().getStatus(),
                            resetUIElements);
                }


                // Misc Charge options
                if (this.getReservation().getSelectedMiscChargeList() != null) {
                    miscChargeOptionsView.setReservation(this.getReservation());
                }


                // Notes
                if ((this.getReservation().getComments() != null && this.getReservation().getComments().isEmpty() == false)) {
                    addCommentMovingPanelView.setTextComment(this.getReservation().getComments());
                } else {
                    addCommentMovingPanelView.setTextComment("");
                }

//Coupon
                if (this.getReservation().getCoupon() != null) {
                    promoCodeMovingPanelView.refreshPromoCodeCouponView(this.getReservation().getCoupon());
                } else {
                    promoCodeMovingPanelView.refreshPromoCodeCouponView(null);
                }


                setCurrentActionButton();

                // Payment
                if (paymentOptionsView != null && (this.getReservation().getPayment() != null || this.getReservation().getAccountDisplayId() != null)) {
                    paymentOptionsView.setPaymentInfo(this.getReservation());
                }

                // MonitorReservation to get updates
                if ((this.getReservation().getStatus() != Reservation.ReservationStatus.NEW) && (this.getReservation().getStatus() != Reservation.ReservationStatus.CANCELLED) && (this.getReservation().getStatus() != Reservation.ReservationStatus.DROPPED_OFF))
                {
                    // Only reservations still in progress are monitored. NEW, CANCELLED and
                    // DROPPED_OFF are left out. onPause and onDestroy remove the entry again.
                    this.getReservationMonitor().addReservation(this.getReservation(), this.reservationMonitorListener);
                }
               
                // listen  (was removed above)
                this.getReservation().addReservationStatusListener(this.reservationStatusListener);
                this.getReservation().addReservationListener(this.reservationListener);

                this.setDriverPanelSizeAndVisibilityOnStatusChange(this.getReservation().getStatus());

                // Car loading starts only for a NEW reservation, once the map exists and the
                // loader is ready and not already running. onPause stops it.
                if (carInfoLoader != null && mapView.getGoogleMap() != null && (carInfoLoader.isReady() == true) && (carInfoLoader.isStarted() == false) && (this.getReservation().getStatus() == Reservation.ReservationStatus.NEW)) {
                    carInfoLoader.start();
                }

                setUIElementsToBeEnableToEdit(this.getReservation());

                //Clearing markers
                if (mapView != null && mapView.getGoogleMap() != null
                        && (((this.getReservation().getStatus() == Reservation.ReservationStatus.NEW) && (getAddressBarView() != null) && (getAddressBarView().getAddressBarState() != ILSMobileAddressBarView.LSAddressBarState.IN_ACTIVE))
                        || (this.getReservation().getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED && isRequestToCreateNewReservationHaveToBeAsked() == false))
                        && addressMarkers != null) {
                    //remove old markers in case reservation status was changed
                    for (Marker removingMarker : addressMarkers)
                    {
                        // This removes the markers from the map only. The list keeps the removed
                        // objects until moveToLocationOrBoundsForInActiveAndShowAllStates replaces
                        // it.
                        removingMarker.remove();
                    }
                }

                // With a car working the job, the map is reset and shows just that car. Otherwise
                // all cars are shown, filtered by class.
                if (ReservationUtils.isReservationInProcessWithCar(this.getReservation())) {
                    mapView.resetData("initialize UI data");

                    List<Ws_CarInfo> cars = new ArrayList<>();

                    if (this.getReservation().getJobInfo() != null && this.getReservation().getJobInfo().getCarInfo() != null) {
                        cars.add(this.getReservation().getJobInfo().getCarInfo().createWsCarInfo());
                        mapView.setShowOneCar(true);
                        mapView.addCarsToAnimate(cars);
                    }

                } else {
                    mapView.setShowOneCar(false);

                    if (this.getReservation().getCarClass() != null
                            && this.getReservation().getCarClass().getCarClass() != null) {
                        String carClassId = this.getReservation().getCarClass().getCarClass().getCarClassId();
                        if (carClassId == null) {
                            // "SD" is used as the class filter when the reservation's class has no
                            // id.
                            carClassId = "SD";
                        }
                        mapView.setCarClassIdFilter(carClassId);
                    }

                    if (getAddressBarView() != null) {
                        // Nearby cars are shown only while the pickup address is being picked on
                        // the map.
                        mapView.setShowCarsOnMap(
                                (getAddressBarView().getAddressBarState() == ILSMobileAddressBarView.LSAddressBarState.EDIT_ON_MAP)
                                        && (getAddressBarView().getAddressTypeOfCurentSearchItem() == AddressItemView.AddressItemType.PICK_UP_ADDRESS_ITEM)
                        );
                    }

                }

            }//end if (this.getReservation() != null)

        }//end check passed Reservation stored in base class

    }

    /**
     * onPause
     * stop monitoring the reservation
     * stop location updates and car loading
     * pause the map view
     *
     */
    @Override
    public void onPause() {
        super.onPause();

        mapView.onPauseView();

        if (getSmsReceiver() != null) {
            // Unregistering is skipped when the fragment has no activity.
            if (getActivity() != null)
                setSmsReciverRegistred(false);
        }

        this.getReservationMonitor().removeReservation(this.getReservation(), this.reservationMonitorListener);
        if (getAddressBarView() != null) {
            getAddressBarView().setMobileAddressBarListener(null);
        }

        locationManager.removeUpdates(locationListener);

        if ((carInfoLoader != null) && (carInfoLoader.isStarted() == true)) {
            carInfoLoader.stop();
        }

        if (this.getReservation() != null) {
            // Only the reservation listener is removed here. The status listener stays attached
            // until initializeUIData replaces it.
            this.getReservation().removeReservationListener(this.reservationListener);
        }

        // Pause moment in epoch milliseconds.
        pauseTime = System.currentTimeMillis();
    }


    /**
     * onDestroy
     * stop monitoring the reservation
     * destroy the map view
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        this.getReservationMonitor().removeReservation(this.getReservation(), this.reservationMonitorListener);

        mapView.onDestroyView();
    }

    /**
     * onLowMemory
     * lowGmapMemory
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemoryView();
    }

    /**
     * onSaveInstanceState
     * <p/>
     * saves the map view state into its own bundle
     */

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //bundle for map
        Bundle mapViewSaveState = new Bundle(outState);
        // The map writes into its own bundle, copied from outState and stored under
        // "mapViewSaveState". super runs afterwards, so the base class sees that entry too.
        mapView.onSaveViewState(mapViewSaveState);
        outState.putBundle("mapViewSaveState", mapViewSaveState);

        super.onSaveInstanceState(outState);
    }

    private void unblockUIAndShowSlidingPanelBack() {
        setUIElementsEnabled(true);
        showSlidingPanelWithAnimation();
    }

    /**
     * Locks the UI, then runs the profile check before the request. Every failure path re-enables
     * the UI. For a new reservation (job id 0 or less), markers are redrawn 1000 ms later,
     * independent of the profile result.
     */
    private void continueSaveOrCreateReservationAfterCarClassLuggageAndPassengersAreConfirmed(final View v) {
        setUIElementsEnabled(false);

        if (getReservation() != null && getReservation().getAddrList() != null && getReservation().getJobId() <= 0) //new Reservation
        {

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    moveToLocationOnMapAndDrawMarkers();

                }
            }, 1000);
        }

        ProfileUtils.checkProfile(getInternalContext(), false, new ProfileUtils.CheckProfileCallback() {
            @Override
            public void onOk(Ws_Profile profile) {


                // Prevents a second request from starting while one is already being made.
                if (isMakingReservation() == false && getReservation() != null)// For single Instance entrance
                {
                    ProfileUtils.checkProfile(getInternalContext(), false, new ProfileUtils.CheckProfileCallback() {
                        @Override
                        public void onOk(Ws_Profile profile) {

                            //Special dialog for Mirage
                            if (AppState.getInitParameters(getInternalContext()).isMirageApp()) {
                                ProfileConfirmFieldsDialog dialog = new ProfileConfirmFieldsDialog(getInternalContext());

                                dialog.show(profile.getNameFirst(),
                                        profile.getNameLast(),
                                        profile.getPhoneNumber(),
                                        profile.getEmail(),
                                        new ProfileConfirmFieldsDialog.Callback() {
                                            @Override
                                            public void onOk() {
                                                checkForExistingReservationsAndRequest(v);
                                            }

                                            @Override
                                            public void onCancel() {
                                                unblockUIAndShowSlidingPanelBack();
                                            }
                                        });

                            } else {
                                checkForExistingReservationsAndRequest(v);
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            (new MessageDlg(getInternalContext())).show("Error", errorMessage);
                            unblockUIAndShowSlidingPanelBack();
                        }

                        @Override
                        public void onActivationCodeSend() {
                            openEnterActivationCodeDialog();
                        }

                        @Override
                        public void noProfileOnDevice() {
                            unblockUIAndShowSlidingPanelBack();

                            // isMakingReservation is cleared only when hosted by
                            // ReservationActivity2.
                            if (getInternalContext() instanceof ReservationActivity2) {
                                isMakingReservation = false;
                                ((ReservationActivity2) getInternalContext()).handleNoProfileOnDevice();
                            }
                        }
                    });


                }

            }

            @Override
            public void onError(String errorMessage) {
                (new MessageDlg(getInternalContext())).show("Error", errorMessage);
                // Unlike the inner error path, this one re-enables the UI but does not bring the
                // sliding panel back.
                setUIElementsEnabled(true);
            }

            @Override
            public void onActivationCodeSend() {
                openEnterActivationCodeDialog();
            }

            @Override
            public void noProfileOnDevice() {
                setUIElementsEnabled(true);

                if (getInternalContext() instanceof ReservationActivity2) {
                    isMakingReservation = false;
                    ((ReservationActivity2) getInternalContext()).handleNoProfileOnDevice();
                }
            }
        });
    }



    private SmsReceiver getSmsReceiver() {
        return SmsReceiver.getInstance();
    }

    private ActivateProfileDlg activationCodeDialog = null;

    /**
     * Does nothing when detached from an activity. The SMS receiver is registered while the dialog
     * is open. It is unregistered on cancel and in onPause.
     */
    private void openEnterActivationCodeDialog() {
        if (getActivity() != null) {
            setUIElementsEnabled(true);
            activationCodeDialog = new ActivateProfileDlg(getActivity());

            if (getSmsReceiver() != null) {
                setSmsReciverRegistred(true);
            }

            activationCodeDialog.show(AppState.getCurrentProfile(getActivity()), new ActivateProfileDlg.Callback() {

                @Override
                public void onOk(Ws_Profile newProfile) {

                    // After activation, the stored profile is marked active. The request is then
                    // restarted by replaying the request button's click.
                    Ws_Profile p = AppState.getCurrentProfile(getActivity());
                    p.setActive(true);
                    AppState.setCurrentProfile(getActivity(), p);
                    requestACarOnClickListener.onClick(mainActionButtonContainer);
                }

                @Override
                public void onError(String errorMessage) {

                    if (getActivity() != null) {
                        ToastUtils.showError(getActivity(), "Profile activation failed", Toast.LENGTH_SHORT);
                    }
                    unblockUIAndShowSlidingPanelBack();
                }

                @Override
                public void onCancel() {
                    if (getSmsReceiver() != null) {
                        if (getActivity() != null)
                            setSmsReciverRegistred(false);
                    }
                    unblockUIAndShowSlidingPanelBack();

                }
            });
        }
    }


    /**
     * Rebuilds all address markers from the reservation and moves the camera to fit them. Null,
     * as-directed and BTH addresses get no marker. An empty or missing address list leaves the map
     * untouched.
     */
    private void moveToLocationOrBoundsForInActiveAndShowAllStates() {

        if (this.getReservation() != null && this.getReservation().getAddrList() != null && this.getReservation().getAddrList().size() > 0) {

            if (addressMarkers != null) {
                for (Marker marker : addressMarkers) {
                    if (marker != null) {
                        marker.remove();
                    }
                }
            }
            setAddressMarkers(new ArrayList<Marker>());

            Marker pickUpMarker = null;

            for (Ws_Address address : this.getReservation().getAddrList()) {
                if (address == null || address.isAsDirected() == true || address.isBthAddress() == true) {
                    continue;
                }
                // 45 dp, converted to pixels for the screen density.
                int marker_flag_size = (int) DisplayUtils.dp2pixel(getInternalContext(), 45);
                // Pickup and drop-off are found with equals() against the first and last list
                // entries, not by position. So an address equal to the first one always gets the
                // pickup icon, and a one-address list gets only a pickup marker. Three distinct
                // addresses give pickup, stop, drop-off.
                if (address.equals(this.getReservation().getAddrList().get(0))) // Pickup
                {
                    Bitmap iconBitmap = IconUtils.loadIcon(getInternalContext(), "pu_marker.png", marker_flag_size, marker_flag_size, IconUtils.ScaleMode.BY_HEIGHT);

                    // If an icon cannot be loaded, that address simply gets no marker.
                    if (iconBitmap != null) {
                        pickUpMarker = mapView.addMarker(new MarkerOptions()
                                .position(new LatLng(address.getLat(),
                                        address.getLon()))
                                .icon(BitmapDescriptorFactory.fromBitmap(iconBitmap)));
                        addressMarkers.add(pickUpMarker);
                    }
                } else if (address.equals(this.getReservation().getAddrList().get(this.getReservation().getAddrList().size() - 1)))//drop Off
                {
                    Bitmap iconBitmap = IconUtils.loadIcon(getInternalContext(), "do_marker.png", marker_flag_size, marker_flag_size, IconUtils.ScaleMode.BY_HEIGHT);
                    if (iconBitmap != null) {
                        Marker dropOffMarker = mapView.addMarker(new MarkerOptions()
                                .position(new LatLng(address.getLat(),
                                        address.getLon()))
                                .icon(BitmapDescriptorFactory.fromBitmap(iconBitmap)));
                        addressMarkers.add(dropOffMarker);
                    }
                } else//other stop
                {
                    Bitmap iconBitmap = IconUtils.loadIcon(getInternalContext(), "stop_marker.png", marker_flag_size, marker_flag_size, IconUtils.ScaleMode.BY_HEIGHT);
                    if (iconBitmap != null) {
                        Marker marker = mapView.addMarker(new MarkerOptions()
                                .position(new LatLng(address.getLat(),
                                        address.getLon()))
                                .icon(BitmapDescriptorFactory.fromBitmap(iconBitmap)));
                        addressMarkers.add(marker);
                    }
                }
            }


            LatLng carPosition = null;

            if (this.getReservation().getJobInfo() != null && this.getReservation().getJobInfo().getCarInfo() != null) {
                carPosition = new LatLng(this.getReservation().getJobInfo().getCarInfo().getLat(), this.getReservation().getJobInfo().getCarInfo().getLon());
            }
            LatLngBounds.Builder builder = null;
            // The framing depends on status. CAR_ASSIGNED and ON_LOCATION frame only the pickup
            // and the car. NEW, FUTURE_SUBMITTED and LOOKING_FOR_A_DRIVER frame all markers
            // without the car. PICKED_UP and DROPPED_OFF frame all markers plus the car. Other
            // statuses leave builder null, so only the single-marker branch below can move the
            // camera.
            switch (getReservation().getStatus()) {
                case NEW: {
                    builder = getBuilderForCoordinates(addressMarkers, null);
                    break;
                }
                case FUTURE_SUBMITTED: {
                    builder = getBuilderForCoordinates(addressMarkers, null);
                    break;
                }

                case CAR_ASSIGNED: {
                    // pickUpMarker is null when the pickup was skipped or its icon failed to load.
                    // getBuilderForCoordinates skips null markers, so the bounds may then hold
                    // only the car.
                    builder = getBuilderForCoordinates(Arrays.asList(new Marker[]{pickUpMarker}), carPosition);
                    break;
                }

                case LOOKING_FOR_A_DRIVER:
                {
                    builder = getBuilderForCoordinates(addressMarkers, null);
                    break;
                }

                case ON_LOCATION: {
                    builder = getBuilderForCoordinates(Arrays.asList(new Marker[]{pickUpMarker}), carPosition);
                    break;
                }

                case PICKED_UP: {
                    builder = getBuilderForCoordinates(addressMarkers, carPosition);
                    break;
                }

                case DROPPED_OFF: {
                    builder = getBuilderForCoordinates(addressMarkers, carPosition);
                    break;
                }
                default: {// other statuses
                    break;
                }
            }

            if (mapView != null && mapView.getGoogleMap() != null) {
                // Bounds are used only when there are two or more points to frame, with 50 px
                // padding and a 600 ms animation. A lone marker goes through the closeness check
                // instead.
                if (builder != null && (addressMarkers.size() > 1 || carPosition != null)) {
                    LatLngBounds bounds = GPSUtils.createBoundsWithMinDiagonal(builder);
                    if (bounds != null) {
                        mapView.getGoogleMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50),
                                600, null);
                    }

                } else if (addressMarkers != null && addressMarkers.size() == 1) {
                    checkLocationAndMoveCameraIfItsNotCloseToIt(addressMarkers.get(0).getPosition().latitude, addressMarkers.get(0).getPosition().longitude);
                }
            }
        }
    }

    /**
     * Returns null only for a null list. Null markers and markers without a position are skipped.
     * The car is added when a position is given.
     */
    private LatLngBounds.Builder getBuilderForCoordinates(List<Marker> listOfCoordinates, LatLng carPosition) {
        LatLngBounds.Builder builder = null;
        if (listOfCoordinates != null) {
            builder = new LatLngBounds.Builder();

            for (Marker marker : listOfCoordinates) {
                if (marker != null && marker.getPosition() != null) {
                    builder.include(marker.getPosition());
                }
            }
            if (carPosition != null) {
                builder.include(carPosition);
            }
        }

        return builder;
    }

}
