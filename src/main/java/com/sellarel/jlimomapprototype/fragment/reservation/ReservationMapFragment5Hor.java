/*
 * Runs a map screen for choosing a pickup point. The address field shows a lookup of the point
 * under a fixed target marker, and a horizontal strip lets the user pick a car class.
 * MobileMapView2 reports drags through its callback: a drag hides the controls, and a stop
 * restores them after 500 ms. A stop also schedules GeocoderRunnableAfterStop, which tests airport
 * polygons first and otherwise starts GeocoderTask to reverse geocode the camera position. All of
 * these paths meet in the shared fields currentLocation, myLocation and currentAddress. Tapping
 * the target saves currentAddress as the reservation's pickup and fires the NOW button. onResume
 * registers for location updates and starts the car loader, and onPause undoes both.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.IReservationActivity;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.dialog.AddressCheckDlg;
import com.sellarel.jlimomapprototype.dialog.CarClassInfoDlg;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.fragment.BackButtonEventHandler;
import com.sellarel.jlimomapprototype.utils.AddressUtils;
import com.sellarel.jlimomapprototype.utils.AirportUtils;
import com.sellarel.jlimomapprototype.utils.AnimateElementUtils;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.MathUtils;
import com.sellarel.jlimomapprototype.utils.carloader.CarInfoLoader;
import com.sellarel.jlimomapprototype.utils.carloader.impl.CarInfoLoaderFactory;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.CarClassObj;
import com.sellarel.jlimomapprototype.utils.google.Geocoder;
import com.sellarel.jlimomapprototype.utils.google.GoogleApiUtils;
import com.sellarel.jlimomapprototype.view.CarListItemView;
import com.sellarel.jlimomapprototype.view.CarSelectorHorizontalScrollView;
import com.sellarel.jlimomapprototype.view.InterruptRelativeLayout;
import com.sellarel.jlimomapprototype.view.ProgressTextView;
import com.sellarel.jlimomapprototype.view.mainscreen.IMapTargetView;
import com.sellarel.jlimomapprototype.view.mainscreen.IReservationButton;
import com.sellarel.jlimomapprototype.view.mainscreen.mapview.MobileMapView2;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.Ws_AddressList;
import com.sellarel.ws.obj.Ws_LatLng;
import com.sellarel.ws.obj.airport.Ws_AirportInfo;
import com.sellarel.ws.obj.airport.Ws_AirportInfoList;
import com.sellarel.ws.obj.airport.Ws_TerminalByGpsList;
import com.sellarel.ws.obj.car.Ws_CarClass;

import java.util.List;

/**
 * Every callback below (map, location, timer, async tasks, click listeners) communicates only
 * through the fields of this class, so a change to one field's meaning affects several of them.
 */
public class ReservationMapFragment5Hor extends ReservationMapFragment implements BackButtonEventHandler {

    private final static String TAG = ReservationMapFragment5Hor.class.getCanonicalName();

    private ProgressTextView addressET;
    private IMapTargetView mapTargetView;
    private MobileMapView2 mapView;

    private ImageButton myLocationBtn;
    private InterruptRelativeLayout mainRelativeLayout;
    private LinearLayout carClassContainer;
    private CarSelectorHorizontalScrollView carSelectorScrollView;

    private LocationManager locationManager;

    /**
     * The device's own most recent fix. onResume seeds it from the providers' last known fixes and
     * locationListener overwrites it on every update. The my-location button and reset() read it,
     * and it may stay null when no provider has a fix.
     */
    private Location myLocation = null;
    /**
     * The point the address lookups refer to, passed to the address picker as the search centre.
     * It is written from the last network fix, a fixed fallback, the map callback, geocoder
     * results and setCurrentAddress.
     */
    private Location currentLocation = null;
    /**
     * The last resolved address for the target marker, or null before any lookup succeeds. The
     * target touch listener does nothing while it is null.
     */
    private Ws_Address currentAddress = null;

    /**
     * Mirrors the target view's state through its state listener, so onResume can put the view
     * back in the state it had before the pause.
     */
    private IMapTargetView.ViewState mapTargetViewState = IMapTargetView.ViewState.PU;

    /**
     * Never null: setReservationMapListener swaps in a SimpleReservationMapListener when given
     * null.
     */
    private ReservationMapListener reservationMapListener = new SimpleReservationMapListener();
    /**
     * Used to post view updates from callbacks and to delay the geocoder runnable by 500 ms.
     */
    private Handler handler = new Handler();
    /**
     * Set by setCurrentAddress so that the first location fix does not pull the map away from a
     * chosen address. The my-location button clears it.
     */
    private boolean lockLocationAutoChange = false;

    private boolean lookForAirportFirst = false;
    private String carClassSelection = "";
    private CarInfoLoader carInfoLoader;

    private AnimateElementUtils animElementUtils = new AnimateElementUtils();
    /**
     * The timer and its flag keep at most one 500 ms restore timer pending. onStartMovingMap
     * cancels the timer and clears the flag, and onFinish clears the flag as well.
     */
    private CountDownTimer mCountDownTimer;
    private boolean isTimerRunning = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_reservation_map_v5hor, container, false);
        // finish() only schedules the activity to close, so the rest of this setup still runs when
        // the check fails.
        if(!GoogleApiUtils.checkGooglePlayServicesAvailableNoDialog(getActivity())) {
            getActivity().finish();
        }

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // May be null when the network provider has no cached fix; the fallback further down
        // covers that case.
        currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        mapView = (MobileMapView2) rootView.findViewById(R.id.mapView);
        addressET = (ProgressTextView) rootView.findViewById(R.id.addressET);
        mapTargetView = (IMapTargetView) rootView.findViewById(R.id.map_target_view);
        
        myLocationBtn = (ImageButton) rootView.findViewById(R.id.go_to_my_location_button);
        mainRelativeLayout = (InterruptRelativeLayout) rootView.findViewById(R.id.main_relative_layout);
        carClassContainer = (LinearLayout) rootView.findViewById(R.id.map_car_class_list_container);
        carSelectorScrollView = (CarSelectorHorizontalScrollView)rootView.findViewById(R.id.map_car_class_list);

        carSelectorScrollView.setVerticalScrollBarEnabled(false);
        carSelectorScrollView.setHorizontalScrollBarEnabled(false);

        mapTargetView.setViewState(IMapTargetView.ViewState.PU);

        // Loads a 60 dp square icon as the button background. If loading returns null, the
        // layout's own background is kept.
        Drawable locationButtonBackgroundDrawable = IconUtils.getDrawableFromBitmap(getActivity(), IconUtils.loadIcon(getActivity(),
                "go_to_location.png", (int)DisplayUtils.dp2pixel(getActivity(), 60),
                (int)DisplayUtils.dp2pixel(getActivity(), 60), IconUtils.ScaleMode.EXACTLY));
        if(locationButtonBackgroundDrawable != null) {
            // setBackground does not exist below JELLY_BEAN (API 16), so older devices use the
            // deprecated setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                myLocationBtn.setBackgroundDrawable(locationButtonBackgroundDrawable);
            } else {
                myLocationBtn.setBackground(locationButtonBackgroundDrawable);
            }
        }

        // Adds one CarListItemView per visible car class from the local database. Only the item
        // whose class id matches the current reservation's car class starts selected. If there is
        // no current reservation, every item starts unselected.
        DbProvider db = new DbProvider(getActivity());
        List<CarClassObj> carClassesData = db.getVisibleCarClasses();

        for(CarClassObj item : carClassesData) {
            final CarListItemView view = new CarListItemView(getActivity());

            view.setOnClickListener(carClassClickListener);
            view.setCarClassData(item.getCarClass());
            if (AppState.getCurrentReservation(getActivity()) != null &&
                    AppState.getCurrentReservation(getActivity()).getCarClass().getCarClass().getCarClassId().equals(
                            item.getCarClass().getCarClassId())) {
                view.setViewSelected(true);
            } else {
                view.setViewSelected(false);
            }
            carClassContainer.addView(view);
        }

        // carClassSelection defaults to the first listed class id and keeps the empty string when
        // the list is empty or its first entry has no car class.
        if(carClassesData != null && carClassesData.size() > 0 && carClassesData.get(0).getCarClass() != null) {
            carClassSelection = carClassesData.get(0).getCarClass().getCarClassId();
        }

        mainRelativeLayout.setInterruptRLListener(new InterruptRelativeLayout.InterruptRLListener() {
            @Override
            public void actionUpEventOccured() {
            }
        });

        // -1 marks an unknown ETA. onETAChanged maps every negative value to it, and a drag resets
        // a positive ETA to it.
        mapTargetView.setEta(- 1);

        // Both icons are loaded at 35 dp square and scaled exactly to that size.
        addressET.setIcon(IconUtils.loadIcon(getActivity(),
                "search.png", (int) DisplayUtils.dp2pixel(getActivity(), 35),
                (int) DisplayUtils.dp2pixel(getActivity(), 35), IconUtils.ScaleMode.EXACTLY
                ));

        addressET.setAirportIcon(IconUtils.loadIcon(getActivity(),
                "airport_search.png", (int) DisplayUtils.dp2pixel(getActivity(), 35),
                (int) DisplayUtils.dp2pixel(getActivity(), 35), IconUtils.ScaleMode.EXACTLY
        ));

        // Both search buttons open the same address picker around currentLocation and differ only
        // in the third flag, which the airport button sets to true. A picked address becomes the
        // reservation's pickup, the payment is reset to its default, and then the summary opens.
        addressET.setProgressTextViewListener(new ProgressTextView.ProgressTextViewListener() {
            @Override
            public void onAddressSearchClicked() {
                ((IReservationActivity) getActivity()).showSelectAddress(currentLocation, true, false,
                        new IReservationActivity.SelectAddressCallback() {
                            @Override
                            public void onAddress(Ws_Address address) {
                                AppState.getCurrentReservation(getActivity()).setPUAddress(address);
                                AppState.getCurrentReservation(getActivity()).setDefaultPayment();
                                ((IReservationActivity) getActivity()).openSummary(AppState.getCurrentReservation(getActivity()));
                            }
                        });
            }
            @Override
            public void onAirportSearchClicked() {

                ((IReservationActivity) getActivity()).showSelectAddress(currentLocation, true, true,
                        new IReservationActivity.SelectAddressCallback() {
                            @Override
                            public void onAddress(Ws_Address address) {
                                AppState.getCurrentReservation(getActivity()).setPUAddress(address);
                                AppState.getCurrentReservation(getActivity()).setDefaultPayment();
                                ((IReservationActivity) getActivity()).openSummary(AppState.getCurrentReservation(getActivity()));
                            }
                        });
            }
        });

        // Reads the map state saved under "mapViewSaveState" by onSaveInstanceState. On a first
        // creation there is no saved bundle, so the map view receives null.
        Bundle mapSavedState = null;
        if(savedInstanceState != null && savedInstanceState.containsKey("mapViewSaveState")) {
            mapSavedState = savedInstanceState.getBundle("mapViewSaveState");
        }
        mapView.onMapViewCreate(mapSavedState);

        // With no network fix, the map starts at fixed coordinates. The Location is created with
        // an empty provider name, which onResume tests so it can replace the fallback with a real
        // fix.
        if(currentLocation == null) {
            currentLocation = new Location("");
            currentLocation.setLatitude(40.753714);
            currentLocation.setLongitude(-73.983379);
        }
        
        mapTargetView.setTouchListener(new IMapTargetView.TouchListener() {
            @Override
            public void onTouch(IMapTargetView view, IMapTargetView.ViewState currentState) {

                Logger.print(TAG, "ON TOUCH!");
                if (currentAddress != null) {
                    // Asks the user to confirm the address only when all three conditions hold: it
                    // is not precise, it has no airport, and its building is null, blank or
                    // contains a hyphen. For example, an imprecise street address with building
                    // "10-12" opens AddressCheckDlg. An airport address skips the dialog even when
                    // imprecise.
                    if (!currentAddress.isPrecise() && (currentAddress.getAirport() == null || "".equals(currentAddress.getAirport())) && (currentAddress.getBuilding() == null || currentAddress.getBuilding().trim().isEmpty() || currentAddress.getBuilding().contains("-"))) {

                        AddressCheckDlg dlg = new AddressCheckDlg(getActivity());
                        dlg.show(currentAddress, false, new AddressCheckDlg.Callback() {
                            @Override
                            public void onOk(Ws_Address res) {
                                // The address confirmed in the dialog replaces currentAddress as
                                // well as the reservation's pickup, so a later tap reuses it.
                                currentAddress = res;
                                AppState.getCurrentReservation(getActivity()).setPUAddress(res);
                                reservationMapListener.onReservationButton(IReservationButton.ReservationButtonType.NOW);
                            }
                        });

                    } else {
                        AppState.getCurrentReservation(getActivity()).setPUAddress(currentAddress);
                        reservationMapListener.onReservationButton(IReservationButton.ReservationButtonType.NOW);
                    }
                }
            }
        });
        
        // Keeps mapTargetViewState in step with the view so onResume can restore the same state.
        mapTargetView.setTargetViewStateListener(new IMapTargetView.TargetViewStateListener() {
            @Override
            public void onViewStateChanged(IMapTargetView.ViewState oldState, IMapTargetView.ViewState newState) {
                mapTargetViewState = newState;
            }
        });

        mapView.setMobileMapViewCallback(new MobileMapView2.MobileMapViewCallback() {
            @Override
            public void onETAChanged(int eta) {
                // Example: an ETA of -5 is shown as -1, while 0 and positive values pass through
                // unchanged.
                mapTargetView.setEta(eta<0?-1:eta);
            }

            @Override
            public Location getCurrentLocation() {
                return currentLocation;
            }

            @Override
            public void setCurrentLocation(Location location) {
                currentLocation = location;
            }

            @Override
            public void startGeocoderRequest(double lat, double lon) {
                // Lookups wait 500 ms, and the runnable only proceeds if the camera is still at
                // exactly these coordinates. A new drag within that window therefore discards the
                // older request, and only the last resting point is looked up.
                handler.postDelayed(new GeocoderRunnableAfterStop(lat, lon), 500);
            }

            @Override
            public void onMapLoaded() {
                reservationMapListener.onMapLoaded();
            }

            @Override
            public void onStartMovingMap() {

                // Clears a positive ETA and shows the progress indicator while the map moves.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mapTargetView.getEta() > 0) {
                            mapTargetView.setEta(-1);
                        }
                        addressET.setProgressVisible(true);
                    }
                });
                // Cancelling the pending restore timer keeps the controls from fading back in
                // during a new drag.
                if(mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                    isTimerRunning = false;
                }

                // Each control fades out only if it is still visible, so repeated start callbacks
                // do not restart the fade.
                if(myLocationBtn.getVisibility() == View.VISIBLE) {
                    animElementUtils.fadeElementOut(getActivity(), myLocationBtn);
                }

                if(carSelectorScrollView.getVisibility() == View.VISIBLE) {
                    animElementUtils.fadeElementOut(getActivity(), carSelectorScrollView);
                }

                if(addressET.getVisibility() == View.VISIBLE) {
                    animElementUtils.fadeElementOut(getActivity(), addressET);
                }

                mapTargetView.setViewState(IMapTargetView.ViewState.ADDRESS_SEARCH);
            }

            @Override
            public void onStopMovingMap() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        addressET.setProgressVisible(false);
                    }
                });

                // Only one restore timer is created per stop. Its onTick is empty because the tick
                // interval equals the 500 ms duration, so only onFinish does work.
                if(!isTimerRunning) {
                    isTimerRunning = true;
                    mCountDownTimer = new CountDownTimer(500, 500) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            isTimerRunning = false;
                            // The controls come back only when all three are INVISIBLE, which is
                            // the state the fade-out leaves them in. If any of them is already
                            // visible, nothing is faded in and the target keeps its ADDRESS_SEARCH
                            // state.
                            if(myLocationBtn.getVisibility() == View.INVISIBLE &&
                                    carSelectorScrollView.getVisibility() == View.INVISIBLE &&
                                    addressET.getVisibility() == View.INVISIBLE) {

                                animElementUtils.fadeElementIn(getActivity(), myLocationBtn);
                                animElementUtils.fadeElementIn(getActivity(), carSelectorScrollView);
                                animElementUtils.fadeElementIn(getActivity(), addressET);
                                mapTargetView.setViewState(IMapTargetView.ViewState.PU);
                            }
                        }
                    }.start();
                }
            }

            @Override
            public void onInitializeError() {

                // Both confirming and dismissing the dialog close the activity, so the screen is
                // not used after a map initialisation error.
                new MessageDlg(getActivity()).show("Google Play Services", "Please check Google Play Services are installed properly and updated", new MessageDlg.Callback() {
                    @Override
                    public void onOk() {
                        getActivity().finish();
                    }

                    @Override
                    public void onDismiss() {
                        getActivity().finish();
                    }
                });
            }
        });

        myLocationBtn.setOnClickListener(buttonOnClickListener);

        // The fallback above ensures currentLocation is non-null here, so the camera always starts
        // at a real fix or the fallback point.
        if(currentLocation != null) {
            mapView.setCameraLat(currentLocation.getLatitude());
            mapView.setCameraLon(currentLocation.getLongitude());
        }

        carInfoLoader = CarInfoLoaderFactory.createInstance(this.getActivity(), Config.getAuthToken(), Config.getServletUrl());
        // The delay from the init parameters is in seconds and is converted to milliseconds, for
        // example 10 s becomes 10000 ms. The loader is started in onResume and stopped in onPause.
        carInfoLoader.setLoadInterval(AppState.getInitParameters(getActivity()).getCarUpdateDelaySec()*1000);
        mapView.setCarInfoLoader(carInfoLoader);

        return rootView;
    }

    /**
     * Scrolls the car strip so the given item sits in the middle of the screen, using the display
     * width rather than the strip's width.
     */
    private void moveToSelectedCarClass(final CarListItemView view) {
        Point size = DisplayUtils.getDisplaySize(getActivity());
        final int width = size.x;

        // Posted to the scroll view so that the children have been laid out and their widths are
        // known.
        carSelectorScrollView.post(new Runnable() {
            public void run() {
                int scrollToX = 0;
                int elementWidth = 0;
                boolean isFirstLastEl = false;
                int count = ((LinearLayout)carSelectorScrollView.getChildAt(0)).getChildCount();
                View curView;

                // scrollToX adds up the widths of the items before the target, which gives its
                // left edge. If the target is not found, the sum covers every item and
                // elementWidth stays 0.
                for(int i = 0; i < count; ++i) {
                    curView = ((LinearLayout)carSelectorScrollView.getChildAt(0)).getChildAt(i);

                    if(curView != view) {
                        scrollToX += curView.getWidth();
                    }else {
                        elementWidth = curView.getWidth();
                        if(i == 0 || i == count - 1) {
                            isFirstLastEl = true;
                        }
                        break;
                    }
                }

                int diff = 0;
                // For inner items, half the spare screen width is subtracted. Example: screen
                // 1080, items 300 wide, third item: scrollToX 600, diff (1080-300)/2 = 390, scroll
                // to 210, which puts the item at 390..690, centred at 540. The first and last
                // items get diff 0 and scroll to their left edge.
                if(!isFirstLastEl && elementWidth != 0) {
                    if(width > elementWidth) {
                        diff = (width - elementWidth)/2;
                    }
                }

                carSelectorScrollView.smoothScrollTo(scrollToX-diff, 0);
            }
        });
    }

    /**
     * A null location is ignored, so callers may pass myLocation before any fix exists.
     */
    private void goToLocation(Location location, boolean animate) {
        if(location != null) {
            goToLocation(location.getLatitude(), location.getLongitude(), animate);
        }
    }

    private void goToLocation(double lat, double lon, boolean animate){
        mapView.moveCamera(lat, lon, animate);
    }

    @Override
    public void onResume() {

        mapView.onMapViewResume();

        // A minimum time and distance of 0 deliver every update from both providers. onPause and
        // stopGps remove the listener again.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);


        // Picks the best cached fix once, while no own fix is known. The first non-null fix
        // becomes the candidate. A later provider's fix replaces it only if it reports a smaller
        // accuracy radius and its time is within 5 minutes (300000 ms) of the candidate's.
        // Example: network 50 m at time t and GPS 10 m at t+2 min gives GPS; GPS at t+6 min would
        // be ignored.
        if (myLocation == null) {

            List<String> providers = locationManager.getAllProviders();

            for(String provider : providers) {
                if(myLocation == null) {
                    myLocation = locationManager.getLastKnownLocation(provider);
                } else {
                    Location newLocation = locationManager.getLastKnownLocation(provider);
                    if (newLocation != null && newLocation.getAccuracy() < myLocation.getAccuracy() &&
                            Math.abs(newLocation.getTime()-myLocation.getTime()) < 1000 * 60 * 5) {
                        myLocation = newLocation;
                    }
                }
            }

            if(myLocation != null) {
                updateCache(myLocation.getLatitude(), myLocation.getLongitude());
            }
        }

        // Any reservation past the NEW status is discarded, so returning to the map starts a fresh
        // one.
        if(AppState.getCurrentReservation(getActivity()).getStatus() != Reservation.ReservationStatus.NEW) {
            AppState.resetCurrentReservation();
        }

        // Re-syncs the strip with the reservation's car class, which may have changed while
        // paused, then centres the selected item.
        String carClassCd = AppState.getCurrentReservation(getActivity()).getCarClass().getCarClass().getCarClassId();
        CarListItemView selectedView = null;

        for(int i = 0; i < carClassContainer.getChildCount(); ++i) {
            View v = carClassContainer.getChildAt(i);
            if(v instanceof CarListItemView) {
                CarListItemView c = (CarListItemView)v;
                if(c.getCarClassData() != null && c.getCarClassData().getCarClassId().equals(carClassCd)) {

                    c.setViewSelected(true);
                    selectedView = c;
                } else {
                    c.setViewSelected(false);
                }
            }
        }

        if(selectedView != null) {          
            moveToSelectedCarClass(selectedView);
        }

        // Replaces the empty-provider fallback from onCreateView with the real fix once one is
        // known.
        if (myLocation != null && currentLocation != null && "".equals(currentLocation.getProvider())) {
            currentLocation = myLocation;
        }
        // The listener is told a location was found only on this branch. The else branch only
        // moves to myLocation, which goToLocation skips when it is null.
        if (currentLocation != null) {
            goToLocation(currentLocation, false);
            reservationMapListener.onCurrentLocationFound();
        } else {
            goToLocation(myLocation, false);
        }

        mapTargetView.setViewState(mapTargetViewState);
        
        // Starts the loader only when it is ready and not yet running. A loader that is running
        // and ready instead gets its cars on the map cleaned up and refreshed.
        if(carInfoLoader != null && !carInfoLoader.isStarted() && carInfoLoader.isReady()) {
            carInfoLoader.start();
        }

        if(carInfoLoader != null && carInfoLoader.isStarted() && carInfoLoader.isReady()) {
            Logger.print(TAG, "Do cleanup and update from onResume");
            mapView.cleanupAndUpdateCars(false, true);
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Removing the listener here pairs with the two registrations in onResume, so no updates
        // arrive while paused.
        locationManager.removeUpdates(locationListener);
        if (carInfoLoader != null && carInfoLoader.isStarted()) {
            carInfoLoader.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The map writes its state into a separate bundle, copied from outState, which is stored
        // under the key that onCreateView reads back.
        Bundle mapSavedState = new Bundle(outState);
        mapView.onSaveInstanceState(mapSavedState);
        outState.putBundle("mapViewSaveState", mapSavedState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Tapping an unselected car item makes it the only selected item and stores its class in the
     * reservation. Tapping the already selected item opens its info dialog instead.
     */
    private View.OnClickListener carClassClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Logger.print(TAG, "ON CLICK");

            if(v instanceof CarListItemView) {
                CarListItemView view = (CarListItemView)v;
                Ws_CarClass carClass = view.getCarClassData();

                if (!view.isViewSelected()) {
                    for (int i = 0; i < carClassContainer.getChildCount(); ++i) {
                        if (carClassContainer.getChildAt(i) instanceof CarListItemView) {
                            ((CarListItemView) carClassContainer.getChildAt(i)).setViewSelected(false);
                        }
                    }

                    view.setViewSelected(true);

                    // The map's cars are cleaned up and refreshed only when the class id differs
                    // from the reservation's, so re-selecting the reservation's own class does not
                    // reload them.
                    boolean changeCarsOnMap = false;
                    if (!carClass.getCarClassId().equals(AppState.getCurrentReservation(getActivity()).getCarClass().getCarClass().getCarClassId())) {
                        changeCarsOnMap = true;
                    }

                    AppState.getCurrentReservation(getActivity()).setCarClass(new CarClassObj(carClass));

                    if (changeCarsOnMap) {

                        mapView.cleanupAndUpdateCars(false, true);
                    }

                    moveToSelectedCarClass(view);

                } else {
                    // Open car class info dialog.
                    CarClassInfoDlg dlg = new CarClassInfoDlg(getActivity());
                    dlg.show(view.getCarClassData());
                }
            }

        }
    };

    // We create task and execute it in thread pool executor
    // execute on the main UI thread only (since it modifies views)
    private class GeocoderTask extends AsyncTask<Void, Void, Ws_Address> {

        /**
         * The camera coordinates at creation time. onPostExecute compares them with the camera to
         * drop results that no longer match the view.
         */
        private double lat, lon;
        private Context context;
        private String toSearch;
        private boolean byText = false;
        private final String TASK_NAME = "GEOCODER_TASK";

        public GeocoderTask(Context context, double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
            this.context = context;
            byText = false;
        }

        @Override
        protected void onPreExecute() {
            // Each run adds one to the usage counter stored under TASK_NAME and shows the progress
            // indicator.
            new DbProvider(context).increaseStatCount(TASK_NAME);
            addressET.setProgressVisible(true);
        }

        // invoked on the thread pool executor...
        // safe to do heavy lifting and any synchronous requests in here
        @Override
        protected Ws_Address doInBackground(Void... voids) {

            // Any exception during the lookup yields null, which onPostExecute treats as no result
            // and only hides the progress indicator.
            Ws_Address result = null;
            try {
                Geocoder geocoder = new Geocoder(this.context);
                if (byText) {
                    result = geocoder.reverse(toSearch);
                } else {
                    result = geocoder.reverse(lat, lon);
                }
            } catch (Exception e) {
                Logger.print(TAG, "Geocoder, Something went wrong: " );
            }
            return result;
        }

        // and onPostExecute(result) on UI thread
        // update UI component with results here
        @Override
        protected void onPostExecute(final Ws_Address address) {

            // The result is applied only if it is non-null, the camera is still exactly at
            // lat/lon, and the map is not being touched. Otherwise the progress indicator is
            // simply hidden.
            if(address != null && lat == mapView.getCameraLat() && lon == mapView.getCameraLon() &&!mapView.isMapTouched()) {

                currentAddress = address;

                // An airport address without a terminal starts a separate terminal lookup, which
                // may later rewrite the text.
                if (address.getAirport() != null && !"".equals(address.getAirport()) && (address.getTerminal() == null || address.getTerminal().isEmpty())) {
                    // We try to find terminal.
                    findTerminal(address);
                }

                String addressText;
                // Non-US addresses use the outside-US format. A blank formatted text shows a fixed
                // message instead of an empty field.
                if (!address.getCountry().equals("US")) {
                    addressText = address.getOutsideUSAddress();
                } else {
                    addressText = address.getBuildingStreetAddress();
                }

                if(addressText == null || "".equals(addressText.trim())) {
                    addressET.setText("Can not validate address");
                } else {
                    addressET.setText(addressText);
                }
                addressET.setProgressVisible(false);
                
                // The provider name "reverseGeocoded" is not empty, so onResume will not replace
                // this location with myLocation.
                if(byText) {
                    goToLocation(address.getLat(), address.getLon(), true);

                    Location current = new Location("reverseGeocoded");
                    current.setLatitude(address.getLat());
                    current.setLongitude(address.getLon());
                    currentLocation = current;
                } else {
                    Location current = new Location("reverseGeocoded");
                    current.setLatitude(lat);
                    current.setLongitude(lon);
                    currentLocation = current;
                }

                try {
                    // A second airport check on the camera position can overwrite the geocoded
                    // text with "CODE, terminal".
                    AirportUtils.getAirportByCoordCached(getActivity(), mapView.getCameraLat(), mapView.getCameraLon(), new AirportUtils.GetAirportByCoordCallback() {
                        @Override
                        public void onSuccess(Ws_AirportInfoList res) {

                            String airportCode = "";
                            String terminalName = "";

                            // Running minimum of terminal distances. It starts above the distances
                            // being compared, and the name is taken whenever a new distance equals
                            // the running minimum. Example: distances 3, 1, 2 pick the terminal at
                            // 1.
                            double terminalDistance = 999999;
                            for (Ws_AirportInfo airportInfo : res.getAirports()) {

                                if (airportInfo.getPolygons() != null && airportInfo.getPolygons().size() > 0) {

                                    for (List<Ws_LatLng> polygonCoordinates : airportInfo.getPolygons()) {
                                        if (MathUtils.isPointInPolygon(new Ws_LatLng(mapView.getCameraLat(), mapView.getCameraLon()), polygonCoordinates)) {
                                            airportCode = airportInfo.getCode();

                                            if (airportInfo.getTerminals() != null && airportInfo.getTerminals().size() > 0) {
                                                for (String key : airportInfo.getTerminals().keySet()) {
                                                    Ws_LatLng terminalCoordinates = airportInfo.getTerminals().get(key);
                                                    double newDistance = MathUtils.calculateDistance(terminalCoordinates.getLon(), terminalCoordinates.getLat(), address.getLon(), address.getLat());
                                                    terminalDistance = Math.min(terminalDistance, newDistance);

                                                    if (terminalDistance == newDistance) {
                                                        terminalName = key;
                                                    }
                                                }
                                            }
                                            // The break leaves only the polygon loop. The airport
                                            // loop continues, so a later airport whose polygon
                                            // also contains the point overwrites airportCode.
                                            break;
                                        }
                                    }
                                }
                            }


                            // When no polygon contains the point, the geocoded text set above
                            // stays in place.
                            if (!"".equals(airportCode)) {
                                addressET.setText(airportCode + ", " + terminalName);
                                Logger.print(TAG, "AZ airport code:" + airportCode + " terminal name: " + terminalName);
                            }
                        }

                        @Override
                        public void onError(String msg) {

                        }
                    });
                }catch(Exception e) {
                    e.printStackTrace();
                }

            } else {
                addressET.setProgressVisible(false);
            }
        }
    }

    /**
     * Asks for the terminals of addr's airport near the camera and takes the first entry when its
     * distance is below 1. Failures and errors leave the address unchanged.
     */
    private void findTerminal(final Ws_Address addr) {
        try {
            AirportUtils.getTerminalListByAirport(getActivity(), addr.getAirport(), mapView.getCameraLat(), mapView.getCameraLon(), new AirportUtils.GetTerminalListByAirportCallback() {
                @Override
                public void onSuccess(Ws_TerminalByGpsList res) {

                    if (res != null && (res.getError() == null || "".equals(res.getError()))) {
                        if (res.getTerminalList() != null && !res.getTerminalList().isEmpty()) {
                            if (res.getTerminalList().get(0).getDistance() < 1) {

                                // The identity check means the terminal is applied only while addr
                                // is still the current address, so a newer lookup is not
                                // overwritten by a slow reply.
                                if (addr == currentAddress) {
                                    addr.setTerminal(res.getTerminalList().get(0).getTerminalName());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            addressET.setText(addr.getBuildingStreetAddress());
                                        }
                                    });
                                }
                            }
                        }
                    }
                }

                @Override
                public void onError(String msg) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles only the my-location button. It recentres on myLocation, clears the lock so location
     * updates may move the map again, and clears the map's moving status. It does nothing while no
     * fix is known.
     */
    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.go_to_my_location_button:


                    if (myLocation != null) {
                        lockLocationAutoChange = false;
                        goToLocation(myLocation, true);
                        mapView.clearMovingStatus();
                    }

                    break;
            }
        }
    };

    /**
     * Only the first fix moves the map, because myLocation is set at the end of every update. If
     * setCurrentAddress has locked the view, not even the first fix moves it. Every non-null fix
     * is still stored as myLocation.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {

            if(location != null) {
                if (myLocation == null && !lockLocationAutoChange) {

                    // The camera coordinates are set before the animated move, so lookups that
                    // compare against the camera already see the new point.
                    mapView.setCameraLat(location.getLatitude());
                    mapView.setCameraLon(location.getLongitude());

                    goToLocation(location, true);

                    currentLocation = location;
                    
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            addressET.setVisibility(View.VISIBLE);
                            mapTargetView.getView().setVisibility(View.VISIBLE);
                            reservationMapListener.onCurrentLocationFound();
                        }
                    });
                    updateCache(location.getLatitude(), location.getLongitude());
                }
                myLocation = location;
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    } ;

    /**
     * Stops GPS location request.
     */
    @Override
    public void stopGps() {
        // removeUpdates drops this listener from every provider it was registered with, the
        // network provider included.
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Returns the target to PU and recentres on myLocation. If myLocation is null, currentLocation
     * becomes null and the map stays where it is.
     */
    public void reset() {
        mapTargetView.setViewState(IMapTargetView.ViewState.PU);
        currentLocation = myLocation;
        goToLocation(currentLocation, true);
    }


    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public void setReservationMapListener(ReservationMapListener listener) {
        // A null listener is replaced by a SimpleReservationMapListener, so callers never need a
        // null check.
        this.reservationMapListener = listener == null ? new SimpleReservationMapListener() : listener;
    }

    @Override
    public void resetReservationFragmentUI() {
    }

    /**
     * Shows the given address, recentres the map on it and locks the view against the first
     * location fix. It assumes address is non-null.
     */
    @Override
    public void setCurrentAddress(final Ws_Address address) {

        currentAddress = address;

        String setAddress;
        // A null or empty airport selects the street format; any other airport takes the airport
        // branch.
        if(address.getAirport() == null || "".equals(address.getAirport())) {
            setAddress = address.getBuildingStreetAddress();
        } else {
            setAddress = address.getAirport()+", "+address.getCityState();
        }
        addressET.setText(setAddress);

        // Coordinates are used directly only if both are non-zero. Example: lat 0, lon 10 falls
        // through to geocoding by the address string.
        if (address.getLat() != 0 && address.getLon() != 0) {
            goToLocation(address.getLat(), address.getLon(), true);

            Location current = new Location("reverseGeocoded");
            current.setLatitude(address.getLat());
            current.setLongitude(address.getLon());
            currentLocation = current;
            lockLocationAutoChange = true;
        } else {
            DeviceUtils.executeAsyncTask(new com.sellarel.jlimomapprototype.utils.google.GeocoderTask(this.getActivity(), address.getAddress(),
                    com.sellarel.jlimomapprototype.utils.google.GeocoderTask.GeocoderType.BY_STR,
                    new com.sellarel.jlimomapprototype.utils.google.GeocoderTask.Callback() {
                @Override
                public void onSuccess(Ws_Address addr) {
                    // The geocoded coordinates are written back into the caller's address object,
                    // and then the map update is posted to the handler. On error the map stays
                    // where it was, though the text has already been set.
                    address.setLat(addr.getLat());
                    address.setLon(addr.getLon());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            goToLocation(address.getLat(), address.getLon(), true);

                            Location current = new Location("reverseGeocoded");
                            current.setLatitude(address.getLat());
                            current.setLongitude(address.getLon());
                            currentLocation = current;
                            lockLocationAutoChange = true;
                        }
                    });
                }

                @Override
                public void onError(String msg) {

                }
            }));
        }
    }

    /**
     * Carries the coordinates of one map stop. It runs after the 500 ms delay and is discarded if
     * the camera has since moved or the map is being touched.
     */
    private class GeocoderRunnableAfterStop implements Runnable {

        private double lat, lon;

        GeocoderRunnableAfterStop(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        @Override
        public void run() {

            if (lat == mapView.getCameraLat() && lon == mapView.getCameraLon() && !mapView.isMapTouched()) {
                try {
                    // We should check if user current location airport or not
                    AirportUtils.getAirportByCoordCached(getActivity(), mapView.getCameraLat(), mapView.getCameraLon(), new AirportUtils.GetAirportByCoordCallback() {
                        @Override
                        public void onSuccess(Ws_AirportInfoList res) {

                            String airportCode = "";
                            String terminalName = "";

                            double terminalDistance = 999999;
                            // Inside an airport polygon, currentAddress becomes a new address
                            // holding only the airport code and the nearest terminal, and no
                            // reverse geocoding runs. Distances here are measured from the stop
                            // coordinates, not from a geocoded address.
                            for (Ws_AirportInfo airportInfo : res.getAirports()) {
                                if (airportInfo.getPolygons() != null && airportInfo.getPolygons().size() > 0) {
                                    for (List<Ws_LatLng> polygonCoordinates : airportInfo.getPolygons()) {
                                        if (MathUtils.isPointInPolygon(new Ws_LatLng(mapView.getCameraLat(), mapView.getCameraLon()), polygonCoordinates)) {
                                            airportCode = airportInfo.getCode();

                                            currentAddress = new Ws_Address();
                                            currentAddress.setAirport(airportCode);

                                            if (airportInfo.getTerminals() != null && airportInfo.getTerminals().size() > 0) {
                                                for (String key : airportInfo.getTerminals().keySet()) {
                                                    Ws_LatLng terminalCoordinates = airportInfo.getTerminals().get(key);
                                                    double newDistance = MathUtils.calculateDistance(terminalCoordinates.getLon(), terminalCoordinates.getLat(), lon, lat);
                                                    terminalDistance = Math.min(terminalDistance, newDistance);

                                                    if (terminalDistance == newDistance) {
                                                        terminalName = key;
                                                        currentAddress.setTerminal(key);
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }

                            if (!"".equals(airportCode)) {
                                addressET.setText(airportCode + ", " + terminalName);
                                Logger.print(TAG, "AZ airport code:" + airportCode + " terminal name: " + terminalName);
                            } else {
                                // The camera and activity are checked again when the callback
                                // runs, so a stale stop or a detached fragment does not start a
                                // geocoder task.
                                if (lat == mapView.getCameraLat() && lon == mapView.getCameraLon() && !mapView.isMapTouched() && getActivity() != null) {
                                    DeviceUtils.executeAsyncTask(new GeocoderTask(getActivity(), mapView.getCameraLat(), mapView.getCameraLon()));
                                }
                            }
                        }

                        @Override
                        public void onError(String msg) {

                            // A failed airport lookup falls back to plain reverse geocoding under
                            // the same freshness check.
                            if (lat == mapView.getCameraLat() && lon == mapView.getCameraLon() && !mapView.isMapTouched() && getActivity() != null) {
                                DeviceUtils.executeAsyncTask(new GeocoderTask(getActivity(), mapView.getCameraLat(), mapView.getCameraLon()));
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onBackButton() {
        // Returns false on every back press.
        return false;
    }
    
    public Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Issues a recent-address lookup, but only for a profile with a customer id above 0, and an
     * airport lookup for the given point. Both callbacks are empty, so the calls matter only for
     * their effects inside AddressUtils and AirportUtils. Any exception is printed and ignored.
     */
    private void updateCache(final double latitude, final double longitude) {

        try {

            if (AppState.getCurrentProfile(getActivity()) != null && AppState.getCurrentProfile(getActivity()).getCustId() > 0) {

                AddressUtils.getRecentAddressByCustomerIdCached(getActivity(), AppState.getCurrentProfile(getActivity()).getCustId(), new AddressUtils.RecentAddressByCustomerIdCallback() {
                    @Override
                    public void onSuccess(Ws_AddressList res) {
                    }

                    @Override
                    public void onError(String msg) {
                    }
                });
            }

            AirportUtils.getAirportByCoordCached(getActivity(), latitude, longitude, new AirportUtils.GetAirportByCoordCallback() {
                @Override
                public void onSuccess(Ws_AirportInfoList res) {
                }

                @Override
                public void onError(String msg) {
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
