package com.sellarel.jlimomapprototype.fragment.reservation;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.IReservationActivity;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.dialog.ActivateProfileDlg;
import com.sellarel.jlimomapprototype.dialog.FareDescriptionDlg;
import com.sellarel.jlimomapprototype.dialog.QuestionYesNoDlg;
import com.sellarel.jlimomapprototype.fragment.BackButtonEventHandler;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.carloader.CarInfoLoader;
import com.sellarel.jlimomapprototype.utils.carloader.impl.CarInfoLoaderFactory;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.CarClassObj;
import com.sellarel.jlimomapprototype.utils.google.GoogleApiUtils;
import com.sellarel.jlimomapprototype.view.DriverPanelRelativeLayout2;
import com.sellarel.jlimomapprototype.view.InterruptRelativeLayout;
import com.sellarel.jlimomapprototype.view.MainActionButtonContainer;
import com.sellarel.jlimomapprototype.view.addressbar.ILSMobileAddressBarView;
import com.sellarel.jlimomapprototype.view.addressbar.LSMobileAddressBarView;
import com.sellarel.jlimomapprototype.view.mainscreen.IMapTargetView;
import com.sellarel.jlimomapprototype.view.mainscreen.mapview.IMobileMapView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.AddCommentMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.CarClassInfoMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.ChangeCustomerInfoMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.DateAndTimeMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.MiscChargeOptionsMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.PaymentOptionsMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.PromoCodeMovingPanelView;
import com.sellarel.ws.obj.Ws_Fare;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.util.List;

public class ReservationMapFragmentNewUI extends ReservationMapFragment implements BackButtonEventHandler {

    private Location myLocation = null;

    private ILSMobileAddressBarView addressBarView;

    private IMapTargetView mapTargetView;

    private MainActionButtonContainer mainActionButtonContainer;
    private CardView secondaryActionButtonContainer;
    private LinearLayout secondaryActionButtonLinearLayout;

    private DriverPanelRelativeLayout2 driverViewMovingPanel;

    private IMobileMapView mapView;

    /**
     * A new fragment starts in the NEW_JOB state.
     */
    private ReservationFragmentState fragmentState = ReservationFragmentState.NEW_JOB;

    private LocationManager locationManager;
    private CarInfoLoader carInfoLoader;

    private InterruptRelativeLayout mainRelativeLayout;
    private InterruptRelativeLayout mapInterruptLayout;

    private ImageButton myLocationBtn;

    private RelativeLayout panelBodyLayout;
    private ImageView hideShowSlidingPanelArrowIconUp;
    private ImageView hideShowSlidingPanelArrowIconDown;

    private SlidingUpPanelLayout panelLayout;

    private MiscChargeOptionsMovingPanelView miscChargeOptionsView;
    private PaymentOptionsMovingPanelView paymentOptionsView;
    private DateAndTimeMovingPanelView dateAndTimeMovingPanelView;
    private AddCommentMovingPanelView addCommentMovingPanelView;
    private CarClassInfoMovingPanelView carClassInfoMovingPanelView;
    private PromoCodeMovingPanelView promoCodeMovingPanelView;
    private ChangeCustomerInfoMovingPanelView changeCustomerInfoMovingPanelView;

    private long pauseTime = 0;

    private QuestionYesNoDlg startWithNewRideDialog;

    private boolean mapLoaded = false;

    private ActivateProfileDlg activationCodeDialog = null;

    /**
     * Each touch on the target view starts address verification for its current state.
     */
    private IMapTargetView.TouchListener mapTargetViewTouchListener = new IMapTargetView.TouchListener() {
        @Override
        public void onTouch(IMapTargetView view, IMapTargetView.ViewState currentState) {
            startAddressVerification(view, currentState);
        }
    };

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reservation_map_newui, container, false);

        // finish() only ends the activity later, so the view setup below still runs.
        if (!GoogleApiUtils.checkGooglePlayServicesAvailableNoDialog(getActivity())) {
            getActivity().finish();
        }

        locationManager = (LocationManager) getInternalContext().getSystemService(Context.LOCATION_SERVICE);
        // Seeds the location from the network provider's last fix; this may be null, and onResume
        // fills the gap.
        setCurrentLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));

        addressBarView = (LSMobileAddressBarView) rootView.findViewById(R.id.reservation_address_bar_view);
        addressBarView.setMaxStopsAmount(AppState.getInitParameters(getActivity()).getMaxStops());
        mapView = (IMobileMapView) rootView.findViewById(R.id.mapView);
        mapTargetView = (IMapTargetView) rootView.findViewById(R.id.map_target_view);

        myLocationBtn = (ImageButton) rootView.findViewById(R.id.go_to_my_location_button);
        mainRelativeLayout = (InterruptRelativeLayout) rootView.findViewById(R.id.main_relative_layout);
        mapInterruptLayout = (InterruptRelativeLayout) rootView.findViewById(R.id.map_interrupter_layout);
        panelBodyLayout = (RelativeLayout) rootView.findViewById(R.id.panel_body_layout);
        mainActionButtonContainer = (MainActionButtonContainer) rootView.findViewById(R.id.main_action_button_container);
        mainActionButtonContainer.setSecondaryButtonOnClickListener(secondaryButtonOnClickListener);


        secondaryActionButtonContainer = (CardView) rootView.findViewById(R.id.secondary_action_button_container);
        secondaryActionButtonContainer.setVisibility(View.GONE);
        secondaryActionButtonLinearLayout = (LinearLayout) rootView.findViewById(R.id.secondary_action_button_rl);
        driverViewMovingPanel = (DriverPanelRelativeLayout2) rootView.findViewById(R.id.driver_view_moving_panel);
        driverViewMovingPanel.setVisibility(View.GONE);

        // sliding panel stuff
        panelLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        getPanelLayout().addPanelSlideListener(panelSlideListener);
        getPanelLayout().setOverlayed(true);

        // No shadow
        getPanelLayout().setShadowHeight(0);
        // With a panel height of 0, a collapsed panel takes no screen space.
        getPanelLayout().setPanelHeight(0);

        // Only a reservation that is not cloned gets its panel sized and hidden here.
        if (getReservation() != null && !getReservation().isCloned()) {
            setMovingPanelHeight();
            setSlidingPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }

        miscChargeOptionsView = (MiscChargeOptionsMovingPanelView) rootView.findViewById(R.id.reservation_options_view);
        miscChargeOptionsView.setOnClickListener(movingPanelOnClickListener);

        // Set Visibility for Misc Charge
        miscChargeOptionsView.setVisibility(View.GONE);
        DbProvider mDbProvider = new DbProvider(getActivity());
        List<CarClassObj> carClassObjList = mDbProvider.getCarClasses();
        // The misc charge row is shown when the reservation has a car class and any stored car
        // class has a non-empty misc charge list.
        if (getReservation().getCarClass() != null) {
            for (CarClassObj cco : carClassObjList) {
                if (cco != null && cco.getCarClass() != null && cco.getCarClass().getMiscChargeList() != null
                        && cco.getCarClass().getMiscChargeList().size() > 0) {
                    miscChargeOptionsView.setVisibility(View.VISIBLE);
                }
            }
        }
        miscChargeOptionsView.setRSMiscChargeOptionsViewListener(new MiscChargeOptionsMovingPanelView.RSMiscChargeOptionsViewListener() {
            @Override
            public void onAddMiscChargePressed() {
                // Does nothing when the context is not an IReservationActivity.
                if (getInternalContext() instanceof IReservationActivity) {
                    ((IReservationActivity) getInternalContext()).openMiscCharge(getReservation());
                }
            }
        });

        paymentOptionsView = (PaymentOptionsMovingPanelView) rootView.findViewById(R.id.payment_view);
        dateAndTimeMovingPanelView = (DateAndTimeMovingPanelView) rootView.findViewById(R.id.date_and_time_moving_panel_view);
        dateAndTimeMovingPanelView.setOnClickListener(movingPanelOnClickListener);
        addCommentMovingPanelView = (AddCommentMovingPanelView) rootView.findViewById(R.id.add_comment_view);
        addCommentMovingPanelView.setOnClickListener(movingPanelOnClickListener);
        carClassInfoMovingPanelView = (CarClassInfoMovingPanelView) rootView.findViewById(R.id.car_info_moving_panel_view);
        carClassInfoMovingPanelView.setOnClickListener(movingPanelOnClickListener);

        promoCodeMovingPanelView = (PromoCodeMovingPanelView) rootView.findViewById(R.id.promo_code_movie_panel_view);
        promoCodeMovingPanelView.setOnClickListener(movingPanelOnClickListener);

        changeCustomerInfoMovingPanelView = (ChangeCustomerInfoMovingPanelView) rootView.findViewById(R.id.change_cust_info_moving_panel_view);
        changeCustomerInfoMovingPanelView.setOnClickListener(movingPanelOnClickListener);

        hideShowSlidingPanelArrowIconUp = (ImageView) rootView.findViewById(R.id.hide_show_arrow_icon_up);
        hideShowSlidingPanelArrowIconUp.setImageDrawable(IconUtils.recolorIcon(getActivity(), R.drawable.ic_keyboard_arrow_up_white_36dp));
        hideShowSlidingPanelArrowIconDown = (ImageView) rootView.findViewById(R.id.hide_show_arrow_icon_down);
        hideShowSlidingPanelArrowIconDown.setImageDrawable(IconUtils.recolorIcon(getActivity(), R.drawable.ic_keyboard_arrow_down_white_36dp));
        // Draws the arrow wrapper above its siblings so it stays visible over the panel.
        rootView.findViewById(R.id.hide_show_arrow_wrapper).bringToFront();

        paymentOptionsView.setPaymentOptionsMovingPanelViewListener(paymentOptionsMovingPanelViewListener);
        paymentOptionsView.setPaymentFareDialogListener(new PaymentOptionsMovingPanelView.PaymentMovingViewInterface() {
            @Override
            public void openFareDescDialog(Ws_Fare fare) {
                new FareDescriptionDlg(getInternalContext()).show(fare, true, AppState.getInitParameters(getActivity()).isShowSubTotalOnUnfinishedJob());
            }
        });

        getAddressBarView().setMobileAddressBarListener(mobileAddressBarListener);
        setCurrentActionButton();

        // The icon is loaded at exactly 60 dp square, for example 120 px at a density of 2.0.
        Drawable locationButtonBackgroundDrawable = IconUtils.getDrawableFromBitmap(getInternalContext(), IconUtils.loadIcon(getInternalContext(),
                "go_to_location.png", (int) DisplayUtils.dp2pixel(getInternalContext(), 60), (int) DisplayUtils.dp2pixel(
                        getInternalContext(), 60), IconUtils.ScaleMode.EXACTLY));

        if (locationButtonBackgroundDrawable != null) {
            // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
            // A null drawable keeps the button's default background.
            if (Build.VERSION.SDK_INT < 16) {
                myLocationBtn.setBackgroundDrawable(locationButtonBackgroundDrawable);
            } else {
                myLocationBtn.setBackground(locationButtonBackgroundDrawable);
            }
        }

        mapInterruptLayout.setInterruptRLListener(new InterruptRelativeLayout.InterruptRLListener() {

            @Override
            public void actionUpEventOccured() {
                // Lifting a finger on the map collapses an expanded panel.
                if (isSlidingPanelExpanded()) {
                    setSlidingPanelExpanded(false);
                    setSlidingPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        });

        mainRelativeLayout.setInterruptRLListener(new InterruptRelativeLayout.InterruptRLListener() {

            @Override
            public void actionUpEventOccured() {
                hideCardViewWithActionButtons();
            }
        });

        getMapTargetView().setEta(-1);

        // Map state is restored from the "mapViewSaveState" sub-bundle; this is null on first
        // creation.
        Bundle bundle = savedInstanceState != null ? savedInstanceState.getBundle("mapViewSaveState") : null;
        // The callback is set before onInit, so it is in place for any callback made during init.
        mapView.setMobileMapViewCallback(mobileMapViewCallback);
        mapView.onInit(bundle);
        getMapTargetView().setTargetViewStateListener(new IMapTargetView.TargetViewStateListener() {

            @Override
            public void onViewStateChanged(IMapTargetView.ViewState oldState, IMapTargetView.ViewState newState) {
            }
        });
        getMapTargetView().setTouchListener(mapTargetViewTouchListener);

        myLocationBtn.setOnClickListener(movingPanelOnClickListener);

        carInfoLoader = CarInfoLoaderFactory.createInstance(getInternalContext(), Config.getAuthToken(),
                Config.getServletUrl());
        // Converts the delay from seconds to milliseconds, for example 10 becomes 10000.
        carInfoLoader.setLoadInterval(AppState.getInitParameters(getInternalContext()).getCarUpdateDelaySec() * 1000);

        getMapTargetView().setViewState(IMapTargetView.ViewState.ADDRESS_SEARCH);
        // Marked ready only after every view and listener above is wired.
        setUIReady(true);

        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onResume() {
        mapView.onResumeView();

        // The reservation is taken off the monitor along with this fragment's listener while the
        // fragment is in front.
        getReservationMonitor().removeReservation(getReservation(), reservationMonitorListener);

        // A minimum time and distance of 0 deliver every update from both network and GPS
        // providers to locationListener.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        // Only runs when no device fix is stored yet, so a location delivered to locationListener
        // is not replaced by a cached one.
        if (myLocation == null) {
            // Pick the most accurate recent last known location among all providers
            List<String> providers = locationManager.getAllProviders();
            for (String provider : providers) {
                // A null from an earlier provider leaves myLocation null, so the next provider's
                // fix is taken as the starting point.
                if (myLocation == null) {
                    myLocation = locationManager.getLastKnownLocation(provider);
                } else {
                    Location newLocation = locationManager.getLastKnownLocation(provider);
                    // Keep a fix only if its accuracy radius is smaller than the current best and
                    // its timestamp is within 5 * 60 * 1000 = 300000 ms of that best fix. The
                    // window is measured between the two fixes, not against the current time.
                    if (newLocation != null && newLocation.getAccuracy() < myLocation.getAccuracy()
                            && Math.abs(newLocation.getTime() - myLocation.getTime()) < 5 * 60 * 1000) {
                        myLocation = newLocation;
                    }
                }
            }
        }

        if (getCurrentLocation() == null) {
            if (myLocation != null) {

                setCurrentLocation(myLocation);
            } else {
                // Default location
                setCurrentLocation(new Location(""));
                getCurrentLocation().setLatitude(40.753714);
                getCurrentLocation().setLongitude(-73.983379);
            }

            if (getCurrentLocation() != null) {
                mapView.setCameraPosition(getCurrentLocation().getLatitude(), getCurrentLocation().getLongitude(), false);
            }

        }
        // A camera at exactly 0 latitude or 0 longitude is treated as never positioned and moved
        // to the current location.
        if (mapView.getCameraPosition() == null || mapView.getCameraPosition().latitude == 0 || mapView.getCameraPosition().longitude == 0) {
            if (getCurrentLocation() != null)
                mapView.setCameraPosition(getCurrentLocation().getLatitude(), getCurrentLocation().getLongitude(), false);
        }

        // This check guards the profile lookup against a detached fragment.
        if (getActivity()!=null)
        if (!AppState.getCurrentProfile(getActivity()).isActive()) {
            // When the profile is inactive and the activation dialog is still showing, the SMS
            // receiver is flagged registered again.
            if (activationCodeDialog != null && activationCodeDialog.isOnScreen()) {
                if (getSmsReceiver() != null && getActivity() != null) {
                    setSmsReciverRegistred(true);
                }
            }
        }



        if (myLocation != null) {
            updateCache(myLocation.getLatitude(), myLocation.getLongitude());
        }

        if (paymentOptionsView != null)
            paymentOptionsView.refresh();

        if (getAddressBarView() != null)
            getAddressBarView().setMobileAddressBarListener(mobileAddressBarListener);

        // Markers are only redrawn once the map has loaded and the reservation has an address
        // list.
        if (mapLoaded && getReservation() != null && getReservation().getAddrList() != null) {
            moveToLocationOnMapAndDrawMarkers();
        }

        setViews();
        initializeUIData(true);

        // A submitted future reservation gets its price recalculated on every resume.
        if (getReservation() != null && getReservation().getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED) {
            recalculatePrice();
        }

        // Offer a new ride when an unsaved new reservation was paused for more than two minutes
        if (pauseTime > 0) {
            // The limit is 2 * 60 * 1000 = 120000 ms. Only reservations still in NEW status are
            // offered a restart.
            if (getReservation() != null && getReservation().getStatus() == Reservation.ReservationStatus.NEW
                    && System.currentTimeMillis() - pauseTime > 2 * 60 * 1000) {
                // The dialog is reused, and the isShowing check keeps a second copy from stacking
                // on repeated resumes.
                if (startWithNewRideDialog == null) {
                    startWithNewRideDialog = new QuestionYesNoDlg(getActivity());
                }
                if (startWithNewRideDialog != null && !startWithNewRideDialog.isShowing()) {
                    startWithNewRideDialog.show("Start with new ride?", "We found you haven't saved your previous ride. Do you want to continue?", true, "New ride", "Continue", new QuestionYesNoDlg.Callback() {

                        @Override
                        public void onOk() {
                            pauseTime = 0;
                            ((IReservationActivity) getActivity()).resetReservation();

                        }

                        @Override
                        public void onCancel() {
                            pauseTime = 0;
                        }
                    });
                }
            } else {
                // A short pause or a non-NEW reservation clears the pending pause, so a later
                // resume does not prompt.
                pauseTime = 0;
            }
        }

        // The superclass is resumed last, after the views and location are restored.
        super.onResume ();
    }

    private void setViews() {
        assertNull(getReservation());

        switch (fragmentState) {
            case NEW_JOB:
                if (getReservation().hasAddress() && isMapLoaded()) {
                }
                break;
            default:
                break;
        }
    }

}
