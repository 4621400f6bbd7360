/*
 * Runs the map screen where a reservation pickup is chosen: a map with a pin, an address bar, a
 * horizontal car class strip and NOW and LATER buttons. Device locations from LocationManager
 * center the map at first. When the camera stops, a delayed check looks for the camera inside a
 * cached airport polygon and otherwise reverse geocodes the camera position, filling the address
 * bar and currentAddress. The map callback, location listener, geocoder task and setCurrentAddress
 * all read and write the shared currentLocation and currentAddress fields. Pressing NOW or LATER
 * stores currentAddress as the reservation pickup, going through AddressCheckDlg when the address
 * is not precise enough. onCreateView builds the views, onResume starts location updates and the
 * car loader, and onPause stops both.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

import android.annotation.SuppressLint;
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
import com.sellarel.jlimomapprototype.view.mainscreen.IReservationButton;
import com.sellarel.jlimomapprototype.view.mainscreen.LaterButtonView;
import com.sellarel.jlimomapprototype.view.mainscreen.NowButtonView;
import com.sellarel.jlimomapprototype.view.mainscreen.PinView;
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
 * Map fragment for choosing the pickup point; onBackButton returns false for every press and
 * getFragmentTag returns TAG.
 */
public class ReservationMapFragment6 extends ReservationMapFragment implements BackButtonEventHandler {

    /**
     * Used as the log tag and returned by getFragmentTag.
     */
    private static final String TAG = ReservationMapFragment6.class.getCanonicalName();

    /**
     * Latest device location, from the location listener or from the best last-known location
     * picked in onResume; the my-location button and reset() move the camera here.
     */
    private Location myLocation = null; // device location
    /**
     * Position the address bar refers to: the network last-known location, a fallback point, the
     * camera position after geocoding, or a chosen address; the map reads and replaces it through
     * its callback.
     */
    private Location currentLocation = null;

    private ProgressTextView addressET;
    private LocationManager locationManager;
    private LaterButtonView laterButtonView;
    private NowButtonView nowButtonView;
    private PinView pinView;
    private ImageButton myLocationBtn;
    private LinearLayout carClassContainer;
    private CarSelectorHorizontalScrollView carSelectorScrollView;
    private CountDownTimer mCountDownTimer;

    private InterruptRelativeLayout mainRelativeLayout;

    private MobileMapView2 mapView;

    private CarInfoLoader carInfoLoader;

    /**
     * Address the NOW and LATER buttons book; replaced by GeocoderTask, the airport runnable,
     * setCurrentAddress and the address check dialog, and compared by identity in findTerminal.
     */
    private Ws_Address currentAddress = null;

    // fragment callback
    private ReservationMapListener reservationMapListener = new SimpleReservationMapListener();
    /**
     * Created with the fragment, so posted work runs on that thread's looper; it carries UI
     * updates and the 500 ms delayed geocoder runnable.
     */
    private Handler handler = new Handler();

    /**
     * Set once an address is chosen through setCurrentAddress so the first device location does
     * not pull the camera away; cleared again by the my-location button.
     */
    private boolean lockLocationAutoChange = false;
    private boolean lookForAirportFirst = false;

    private String carClassSelection = "";

    private AnimateElementUtils animElementUtils = new AnimateElementUtils();

    /**
     * Guards against starting a second fade-in timer while one is pending; cleared when the timer
     * finishes or when a new map move cancels it.
     */
    private boolean isTimerRunning = false;

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout must contain every view id looked up below, since each result is cast and
        // used without a null check.
        final View rootView = inflater.inflate(R.layout.fragment_reservation_map_v6, container, false);

        // finish() only asks the activity to close, so the rest of this method still runs and
        // returns a view.
        if (!GoogleApiUtils.checkGooglePlayServicesAvailableNoDialog(getActivity())) {
            getActivity().finish();
        }

        // initialize location manager
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // May return null when the network provider has no location yet; the fallback further down
        // covers that case.
        currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // initialize view
        mapView = (MobileMapView2) rootView.findViewById(R.id.mapView);
        addressET = (ProgressTextView) rootView.findViewById(R.id.addressET);
        pinView = (PinView) rootView.findViewById(R.id.map_pin_view);
        nowButtonView = (NowButtonView) rootView.findViewById(R.id.map_now_view);
        laterButtonView = (LaterButtonView) rootView.findViewById(R.id.map_later_view);
        myLocationBtn = (ImageButton) rootView.findViewById(R.id.go_to_my_location_button);
        mainRelativeLayout = (InterruptRelativeLayout) rootView.findViewById(R.id.main_relative_layout);
        carClassContainer = (LinearLayout) rootView.findViewById(R.id.map_car_class_list_container);
        carSelectorScrollView = (CarSelectorHorizontalScrollView) rootView.findViewById(R.id.map_car_class_list);
        // Both scroll bars are hidden; scrolling is driven by moveToSelectedCarClass.
        carSelectorScrollView.setVerticalScrollBarEnabled(false);
        carSelectorScrollView.setHorizontalScrollBarEnabled(false);

        // Loads a 60 dp icon scaled exactly; when the result is null the button keeps the
        // background from the layout.
        Drawable locationButtonBackgroundDrawable = IconUtils.getDrawableFromBitmap(getActivity(),
                IconUtils.loadIcon(
                        getActivity(),
                        "go_to_location.png",
                        (int) DisplayUtils.dp2pixel(getActivity(), 60f),
                        (int) DisplayUtils.dp2pixel(getActivity(), 60f),
                        IconUtils.ScaleMode.EXACTLY));

        if (locationButtonBackgroundDrawable != null) {
            // setBackground exists only from API 16, so older devices use the older
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16) {
                myLocationBtn.setBackgroundDrawable(locationButtonBackgroundDrawable);
            } else {
                myLocationBtn.setBackground(locationButtonBackgroundDrawable);
            }
        }

        // One CarListItemView per visible car class, in the order the database returns them; an
        // item is marked selected when its id matches the class of the current reservation, and
        // all stay unselected when there is no reservation.
        DbProvider db = new DbProvider(getActivity());
        List<CarClassObj> carClassesData = db.getVisibleCarClasses();
        for (CarClassObj item : carClassesData) {
            CarListItemView view = new CarListItemView(getActivity());
            view.setOnClickListener(carClassClickListener);
            view.setCarClassData(item.getCarClass());

            if (AppState.getCurrentReservation(getActivity()) != null &&
                    AppState.getCurrentReservation(getActivity()).getCarClass().getCarClass().getCarClassId().equals(item.getCarClass().getCarClassId())) {
                view.setViewSelected(true);
            } else {
                view.setViewSelected(false);
            }

            carClassContainer.addView(view);
        }

        // Records the id of the first visible class; an empty list or a first entry without a car
        // class leaves the empty string in place.
        if (carClassesData != null && carClassesData.size() > 0) {
            if (carClassesData.get(0).getCarClass() != null) {
                carClassSelection = carClassesData.get(0).getCarClass().getCarClassId();
            }
        }

        mainRelativeLayout.setInterruptRLListener(new InterruptRelativeLayout.InterruptRLListener() {
            @Override
            public void actionUpEventOccured() {
            }
        });

        // -1 means no ETA; onETAChanged maps every negative value to -1 as well.
        nowButtonView.setEta(-1);

        // Search and airport search icons are both 35 dp square.
        addressET.setIcon(IconUtils.loadIcon(getActivity(), "search.png", (int) DisplayUtils.dp2pixel(getActivity(), 35f), (int) DisplayUtils.dp2pixel(getActivity(), 35f), IconUtils.ScaleMode.EXACTLY));
        addressET.setAirportIcon(IconUtils.loadIcon(getActivity(), "airport_search.png", (int) DisplayUtils.dp2pixel(getActivity(), 35f), (int) DisplayUtils.dp2pixel(getActivity(), 35f), IconUtils.ScaleMode.EXACTLY));
        // Both search taps open the address picker near currentLocation; the third argument tells
        // an airport search from a plain one. A picked address becomes the pickup, gets the
        // default payment and opens the summary directly, bypassing the NOW and LATER buttons.
        addressET.setProgressTextViewListener(new ProgressTextView.ProgressTextViewListener() {
            @Override
            public void onAddressSearchClicked() {
                ((IReservationActivity) getActivity()).showSelectAddress(currentLocation, true, false, new IReservationActivity.SelectAddressCallback() {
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
                ((IReservationActivity) getActivity()).showSelectAddress(currentLocation, true, true, new IReservationActivity.SelectAddressCallback() {
                    @Override
                    public void onAddress(Ws_Address address) {
                        AppState.getCurrentReservation(getActivity()).setPUAddress(address);
                        AppState.getCurrentReservation(getActivity()).setDefaultPayment();
                        ((IReservationActivity) getActivity()).openSummary(AppState.getCurrentReservation(getActivity()));
                    }
                });
            }
        });

        // Reads the map state under the same key that onSaveInstanceState writes.
        Bundle mapViewSaveState = (savedInstanceState != null) ? savedInstanceState.getBundle("mapViewSaveState") : null;
        mapView.onMapViewCreate(mapViewSaveState);

        // Fallback point when no network location was known; its provider name is what onResume
        // checks to swap this point for a real device location.
        if (currentLocation == null) {
            currentLocation = new Location("");
            currentLocation.setLatitude(40.753714);
            currentLocation.setLongitude(-73.983379);
        }

        // Both buttons share one listener, which tells them apart by button.getType().
        nowButtonView.setTouchListener(reservationButtonTouchListener);
        laterButtonView.setTouchListener(reservationButtonTouchListener);

        // The map talks back through this callback, including reading and replacing
        // currentLocation.
        mapView.setMobileMapViewCallback(new MobileMapView2.MobileMapViewCallback() {
            @Override
            public void onETAChanged(int eta) {
                // Any negative ETA from the map is shown as -1, the no-ETA value.
                nowButtonView.setEta(eta < 0 ? -1 : eta);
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
            public void startGeocoderRequest(double latitude, double longitude) {
                // start geocoder request {a custom runnable with delay}
                handler.postDelayed(new GeocoderRunnableAfterStop(latitude, longitude), 500);
            }

            @Override
            public void onMapLoaded() {
                // Forwarded so the owner of the fragment learns the map is ready.
                reservationMapListener.onMapLoaded();
            }

            @Override
            public void onStartMovingMap() {
                // Moving invalidates the shown ETA; only a positive ETA is reset, and the address
                // bar shows its progress indicator until the map stops.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (nowButtonView.getEta() > 0) {
                            nowButtonView.setEta(-1);
                        }

                        addressET.setProgressVisible(true);
                    }
                });

                // Cancels a pending fade-in so the controls stay hidden while the map moves, and
                // clears the flag so the next stop starts a new timer.
                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                    isTimerRunning = false;
                }

                // Each visible control is faded out separately, so controls that are already
                // hidden are not animated again.
                if (myLocationBtn.getVisibility() == View.VISIBLE)
                    animElementUtils.fadeElementOut(getActivity(), myLocationBtn);

                if (carSelectorScrollView.getVisibility() == View.VISIBLE)
                    animElementUtils.fadeElementOut(getActivity(), carSelectorScrollView);

                if (addressET.getVisibility() == View.VISIBLE)
                    animElementUtils.fadeElementOut(getActivity(), addressET);

                if (nowButtonView.getVisibility() == View.VISIBLE)
                    animElementUtils.fadeElementOut(getActivity(), nowButtonView);

                if (laterButtonView.getVisibility() == View.VISIBLE)
                    animElementUtils.fadeElementOut(getActivity(), laterButtonView);
            }

            @Override
            public void onStopMovingMap() {
                // Hides the progress indicator on stop; GeocoderTask shows it again in
                // onPreExecute when a lookup starts.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        addressET.setProgressVisible(false);
                    }
                });

                // One-shot 500 ms timer; a stop while a timer is pending starts nothing new, so
                // the pending one brings the controls back.
                if (!isTimerRunning) {
                    isTimerRunning = true;

                    mCountDownTimer = new CountDownTimer(500, 500) {

                        @Override
                        public void onFinish() {
                            isTimerRunning = false;

                            // Fades in only when each of the five controls is INVISIBLE; if any
                            // one is in another state, none of them is faded in.
                            if (myLocationBtn.getVisibility() == View.INVISIBLE
                                    && carSelectorScrollView.getVisibility() == View.INVISIBLE
                                    && addressET.getVisibility() == View.INVISIBLE
                                    && nowButtonView.getVisibility() == View.INVISIBLE
                                    && laterButtonView.getVisibility() == View.INVISIBLE) {

                                animElementUtils.fadeElementIn(getActivity(), myLocationBtn);
                                animElementUtils.fadeElementIn(getActivity(), carSelectorScrollView);
                                animElementUtils.fadeElementIn(getActivity(), addressET);
                                animElementUtils.fadeElementIn(getActivity(), nowButtonView);
                                animElementUtils.fadeElementIn(getActivity(), laterButtonView);
                            }
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }
                    }.start();
                }
            }

            @Override
            public void onInitializeError() {
                // Shown when the map cannot initialize; both OK and dismissing the dialog close
                // the activity.
                new MessageDlg(getActivity()).show("Google Play Services",
                        "Please check Google Play Services are installed properly and updated",
                        new MessageDlg.Callback() {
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

        // Only the my-location button is wired to buttonOnClickListener.
        myLocationBtn.setOnClickListener(buttonOnClickListener);

        // currentLocation is non-null here because of the fallback above, so the camera starts at
        // the network location or the fallback point.
        if (currentLocation != null) {
            mapView.setCameraLat(currentLocation.getLatitude());
            mapView.setCameraLon(currentLocation.getLongitude());
        }

        // The load interval is given in seconds and converted to milliseconds, e.g. 10 becomes
        // 10000; the map uses the loader to draw cars, and onResume starts it.
        carInfoLoader = CarInfoLoaderFactory.createInstance(getActivity(), Config.getAuthToken(), Config.getServletUrl());
        carInfoLoader.setLoadInterval(AppState.getInitParameters(getActivity()).getCarUpdateDelaySec() * 1000);
        mapView.setCarInfoLoader(carInfoLoader);

        return rootView;
    }

    // OnClick listener for Car Button
    private View.OnClickListener carClassClickListener = new View.OnClickListener() {
        // A tap on an unselected item selects it alone, stores its class on the current
        // reservation and scrolls to it; a tap on the item already selected opens the class info
        // dialog instead.
        @Override
        public void onClick(View v) {
            Logger.print(TAG, "ON CLICK");

            if (v instanceof CarListItemView) {
                CarListItemView view = (CarListItemView) v;

                Ws_CarClass carClass = view.getCarClassData();

                if (!view.isViewSelected()) {
                    // Deselects every item first so exactly one stays selected after the next
                    // line.
                    for (int i = 0; i < carClassContainer.getChildCount(); i++)
                        if (carClassContainer.getChildAt(i) instanceof CarListItemView)
                            ((CarListItemView) carClassContainer.getChildAt(i)).setViewSelected(false);

                    view.setViewSelected(true);

                    boolean changeCarsOnMap = false;

                    // Compared before setCarClass overwrites the reservation's class; map cars are
                    // reloaded only when the class actually changed.
                    if (!carClass.getCarClassId().equals(AppState.getCurrentReservation(getActivity()).getCarClass().getCarClass().getCarClassId())) {
                        changeCarsOnMap = true;
                    }

                    AppState.getCurrentReservation(getActivity()).setCarClass(new CarClassObj(carClass));

                    if (changeCarsOnMap) {
                        mapView.cleanupAndUpdateCars(false, true);
                    }

                    moveToSelectedCarClass(view);
                } else {
                    CarClassInfoDlg dlg = new CarClassInfoDlg(getActivity());
                    dlg.show(view.getCarClassData());
                }
            }
        }
    };

    // Scrolls the car class list so that the selected item is centered, unless it is the first or last one
    private void moveToSelectedCarClass(final CarListItemView view) {
        // Display width is read once and used to center the chosen item.
        Point size = DisplayUtils.getDisplaySize(getActivity());

        final int displayWidth = size.x;

        // Posted so the item widths are measured after layout has run.
        carSelectorScrollView.post(new Runnable() {
            @Override
            public void run() {
                // Sums the widths of the items before the chosen one to get its left edge; e.g.
                // six items 150 px wide with index 3 chosen give scrollX 450.
                int scrollX = 0;
                int childWidth = 0;
                // Items are read through the scroll view's first child, cast to LinearLayout.
                int childCount = ((LinearLayout) carSelectorScrollView.getChildAt(0)).getChildCount();

                boolean carClassIsOnScreen = true;

                for (int i = 0; i < childCount; i++) {
                    View v = ((LinearLayout) carSelectorScrollView.getChildAt(0)).getChildAt(i);

                    if (v != view) {
                        scrollX += v.getWidth();
                    } else {
                        childWidth = v.getWidth();
                        // The first and last items are not centered, so the scroll goes to their
                        // left edge: 0 for the first, the sum of all other widths for the last.
                        if (i == 0 || i == childCount - 1) {
                            carClassIsOnScreen = false;
                        }
                        break;
                    }
                }

                int shiftLeft = 0;

                // Centering shift: with a 600 px display and a 150 px item, (600 - 150) / 2 = 225,
                // so the example above scrolls to 450 - 225 = 225; no shift when the item is not
                // found or is wider than the display.
                if (carClassIsOnScreen && childWidth != 0 && displayWidth > childWidth) {
                    shiftLeft = (displayWidth - childWidth) / 2;
                }

                carSelectorScrollView.smoothScrollTo(scrollX - shiftLeft, 0);
            }
        });
    }

    @Override
    public void resetReservationFragmentUI() {

    }

    // set Listener
    @Override
    public void setReservationMapListener(ReservationMapListener listener) {
        // A null listener is replaced by SimpleReservationMapListener, so the field is never null
        // and calls on it need no check.
        reservationMapListener = (listener != null) ? listener : new SimpleReservationMapListener();
    }

    //--------------------------------------------------------------------------
    // OnClick listener for buttons
    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the my-location button id is handled; with no device location yet the tap does
            // nothing. Otherwise the lock on automatic centering is cleared, the camera animates
            // to the device location and the map's moving status is cleared.
            int id = v.getId();
            switch (id) {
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

    //--------------------------------------------------------------------------

    // Location listener
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Only the first location, and only while no address lock is set, centers the camera,
            // becomes currentLocation, shows the address bar and NOW button, notifies the listener
            // and warms the caches; onResume may already have set myLocation from a last-known
            // location, in which case this branch is skipped.
            if (location != null) {
                if (myLocation == null && !lockLocationAutoChange) {
                    // if my location null then init location

                    mapView.setCameraLat(location.getLatitude());
                    mapView.setCameraLon(location.getLongitude());

                    goToLocation(location, true);

                    currentLocation = location;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Make visible
                            addressET.setVisibility(View.VISIBLE);
                            nowButtonView.setVisibility(View.VISIBLE);
                            reservationMapListener.onCurrentLocationFound();
                        }
                    });

                    updateCache(location.getLatitude(), location.getLongitude());
                }
                // Every non-null location updates myLocation, which the my-location button and
                // reset() use.
                myLocation = location;
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    // go to new location
    private void goToLocation(Location location, boolean animate) {
        // A null location leaves the camera where it is.
        if (location != null) {
            goToLocation(location.getLatitude(), location.getLongitude(), animate);
        }
    }

    // go to new location
    private void goToLocation(double lat, double lon, boolean animate) {
        // Both overloads end here; animate chooses between an animated and an instant camera move.
        mapView.moveCamera(lat, lon, animate);
    }

    //--------------------------------------------------------------------------
    // Standard android methods
    @Override
    public void onResume() {
        // Zero minimum time and distance ask both providers for every update; the listener is
        // removed in onPause and stopGps.
        mapView.onMapViewResume();

        // request location updates
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

        // if location null then take the best recent last known location of all providers
        if (myLocation == null) {
            // Picks a starting location from all providers: the first non-null one, then any later
            // one with a smaller accuracy radius whose time is within 300000 ms (5 minutes) of the
            // current pick. E.g. a 40 m network location followed by a 10 m GPS location two
            // minutes apart picks GPS; six minutes apart keeps the network one.
            List<String> providers = locationManager.getAllProviders();
            for (String provider : providers) {
                if (myLocation == null) {
                    myLocation = locationManager.getLastKnownLocation(provider);
                } else {
                    Location newLocation = locationManager.getLastKnownLocation(provider);
                    if (newLocation != null && newLocation.getAccuracy() < myLocation.getAccuracy()
                            && Math.abs(newLocation.getTime() - myLocation.getTime()) < 300000L) {
                        myLocation = newLocation;
                    }
                }
            }

            // init cache
            // this will be an initial location
            if (myLocation != null) {
                // Caches are warmed here only when myLocation was still null at the start of
                // onResume and a last-known location was found.
                updateCache(myLocation.getLatitude(), myLocation.getLongitude());
            }
        }

        // Reset current reservation if status != new
        if (AppState.getCurrentReservation(getActivity()).getStatus() != Reservation.ReservationStatus.NEW) {
            AppState.resetCurrentReservation();
        }

        // Select car class icon on resume
        String carClassCd = AppState.getCurrentReservation(getActivity()).getCarClass().getCarClass().getCarClassId();
        // Re-syncs the strip with the reservation's class, which may have changed through the
        // reset above or elsewhere, and scrolls the matching item into place.
        CarListItemView selectedView = null;
        for (int i = 0; i < carClassContainer.getChildCount(); i++) {
            View v = carClassContainer.getChildAt(i);
            if (v instanceof CarListItemView) {
                CarListItemView c = (CarListItemView) v;
                if (c.getCarClassData() != null
                        && c.getCarClassData().getCarClassId().equals(carClassCd)) {
                    c.setViewSelected(true);
                    selectedView = c;
                } else {
                    c.setViewSelected(false);
                }
            }
        }

        if (selectedView != null) {
            moveToSelectedCarClass(selectedView);
        }

        // Swaps the fallback point set in onCreateView for the real device location once one
        // exists.
        if (myLocation != null && currentLocation != null && "".equals(currentLocation.getProvider())) {
            currentLocation = myLocation;
        }

        // The else branch runs only when currentLocation is null, and goToLocation ignores a null
        // myLocation too.
        if (currentLocation != null) {
            goToLocation(currentLocation, false);

            // The listener hears of a found location on each resume that has a currentLocation.
            reservationMapListener.onCurrentLocationFound();
        } else {
            goToLocation(myLocation, false);
        }



        // Starts the loader when it is ready but not started; the second check then also holds, so
        // a loader started here refreshes the map cars in the same call.
        if(carInfoLoader!=null) {
            if (!carInfoLoader.isStarted() && carInfoLoader.isReady()) {
                carInfoLoader.start();
            }
            if (carInfoLoader.isStarted() && carInfoLoader.isReady()) {
                Logger.print(TAG,"Do cleanup and update from onResume");
                mapView.cleanupAndUpdateCars(false, true);
            }
        }

        // super.onResume is called after this fragment's own setup.
        super.onResume();
    }

    @Override
    public void onPause() {
        // Pausing the map view and removing location updates balance what onResume started.
        super.onPause();
        mapView.onPause();

        // stop listening to location updates
        locationManager.removeUpdates(locationListener);

        // Stops the car loader so it does not keep loading while paused; onResume starts it again.
        if(carInfoLoader!=null && carInfoLoader.isStarted()) {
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
        // The map state bundle starts as a copy of outState and is stored under the key
        // onCreateView reads back.
        Bundle mapViewSaveState = new Bundle(outState);
        mapView.onSaveInstanceState(mapViewSaveState);
        outState.putBundle("mapViewSaveState", mapViewSaveState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void stopGps() {
        // Removes the same listener as onPause; the next onResume registers it again.
        locationManager.removeUpdates(locationListener);
    }

    //--------------------------------------------------------------------------
    public Location getCurrentLocation() {
        // Returns the position the address bar refers to, which may be the fallback point.
        return currentLocation;
    }

    public void reset() {
        // Returns to the device location; with no device location yet, currentLocation becomes
        // null and the camera stays put.
        currentLocation = myLocation;
        goToLocation(currentLocation, true);
    }

    // Warms up the recent address and airport caches
    private void updateCache(double latitude, double longitude) {
        // Requests are made only to fill the caches, so both callbacks ignore their results;
        // recent addresses are loaded only for a profile with a customer id above 0, and any
        // exception is printed and dropped.
        try {
            if (AppState.getCurrentProfile(getActivity()) != null
                    && AppState.getCurrentProfile(getActivity()).getCustId() > 0) {
                AddressUtils.getRecentAddressByCustomerIdCached(getActivity(), AppState.getCurrentProfile(getActivity()).getCustId(), new AddressUtils.RecentAddressByCustomerIdCallback() {
                    @Override
                    public void onSuccess(Ws_AddressList res) {
                    }

                    @Override
                    public void onError(String errorMessage) {

                    }
                });
            }

            AirportUtils.getAirportByCoordCached(getActivity(), latitude, longitude, new AirportUtils.GetAirportByCoordCallback() {
                @Override
                public void onSuccess(Ws_AirportInfoList res) {
                    // airport loaded
                }

                @Override
                public void onError(String errorMessage) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Gets terminal by gps
    private void findTerminal(final Ws_Address addr) {
        try {
            // Searches terminals of the address's airport near the camera. The first terminal is
            // taken only when its distance is below 1 and addr is still the very object held in
            // currentAddress, so an answer for a replaced address is dropped; the terminal is
            // written on that object and the address bar refreshed on the handler.
            AirportUtils.getTerminalListByAirport(getActivity(), addr.getAirport(), mapView.getCameraLat(), mapView.getCameraLon(), new AirportUtils.GetTerminalListByAirportCallback() {
                @Override
                public void onSuccess(Ws_TerminalByGpsList res) {
                    if (res != null
                            && (res.getError() == null || "".equals(res.getError()))
                            && res.getTerminalList() != null
                            && !res.getTerminalList().isEmpty()
                            && res.getTerminalList().get(0).getDistance() < 1
                            && addr == currentAddress) {
                        addr.setTerminal(res.getTerminalList().get(0).getTerminalName());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                addressET.setText(addr.getBuildingStreetAddress());
                            }
                        });
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    // Do not update result
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reverse geocodes a position off the UI thread and applies the result only if the map is
     * still at that position.
     */
    private class GeocoderTask extends AsyncTask<Void, Void, Ws_Address> {

        private double lat;
        private double lon;

        private String toSearch;
        private boolean byText = false;

        private final String TASK_NAME = "GEOCODER_TASK";

        private Context context;

        // Reverse geocoder by lat lon
        public GeocoderTask(Context context, double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
            this.context = context;
            this.byText = false;
        }

        @Override
        protected void onPreExecute() {
            // Counts each run in the database under GEOCODER_TASK and shows the progress indicator
            // before the background work starts.
            new DbProvider(context).increaseStatCount(TASK_NAME);
            addressET.setProgressVisible(true);
        }

        @Override
        protected Ws_Address doInBackground(Void... params) {
            Ws_Address result = null;
            // Any geocoder exception is logged and yields null, and onPostExecute then only hides
            // the progress indicator.
            try {
                Geocoder geocoder = new Geocoder(context);
                if (byText) {
                    result = geocoder.reverse(toSearch);
                } else {
                    result = geocoder.reverse(lat, lon);
                }
            } catch (Exception e) {
                Logger.print(TAG, "Geocoder, Something went wrong: ");
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Ws_Address address) {
            // The result is applied only if the camera is still at exactly the requested
            // coordinates and the map is untouched; otherwise it is dropped and the progress
            // indicator hidden.
            if (address != null && lat == mapView.getCameraLat()
                    && lon == mapView.getCameraLon()
                    && !mapView.isMapTouched()) {

                currentAddress = address;

                // An airport address without a terminal triggers findTerminal, which may change
                // the address bar text later.
                if (address.getAirport() != null && !"".equals(address.getAirport())
                        && (address.getTerminal() == null || address.getTerminal().isEmpty())) {
                    findTerminal(address);
                }

                String addr;
                // Non-US addresses use the outside-US format, US addresses the building and street
                // format.
                if (!address.getCountry().equals("US")) {
                    addr = address.getOutsideUSAddress();
                } else {
                    addr = address.getBuildingStreetAddress();
                }

                // An empty or blank formatted address shows a fixed message instead of an empty
                // bar.
                if (addr == null || "".equals(addr.trim())) {
                    addressET.setText("Can not validate address");
                } else {

                    addressET.setText(addr);
                }

                addressET.setProgressVisible(false);

                // currentLocation becomes either the geocoded point, for a text search, or the
                // requested coordinates, both under the provider name reverseGeocoded.
                if (byText) {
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

                // Checks the camera against airport polygons once more; a match replaces the
                // geocoded text with "CODE, TERMINAL", while currentAddress keeps the geocoded
                // address.
                try {
                    AirportUtils.getAirportByCoordCached(getActivity(), mapView.getCameraLat(), mapView.getCameraLon(), new AirportUtils.GetAirportByCoordCallback() {
                        @Override
                        public void onSuccess(Ws_AirportInfoList res) {

                            // Nearest terminal search: minTerm starts high and termCd is set
                            // whenever a distance equals the new minimum; e.g. distances 3.2, 1.5,
                            // 2.0 leave 1.5, and an equal later distance also takes over.
                            double minTerm = 999999;

                            String airportCd = "";
                            String termCd = "";

                            for (Ws_AirportInfo item : res.getAirports()) {
                                if (item.getPolygons() != null && item.getPolygons().size() > 0) {
                                    for (List<Ws_LatLng> polygon : item.getPolygons()) {
                                        if (MathUtils.isPointInPolygon(new Ws_LatLng(mapView.getCameraLat(), mapView.getCameraLon()), polygon)) {

                                            airportCd = item.getCode();

                                            // pick the terminal nearest to the address
                                            if (item.getTerminals() != null && item.getTerminals().size() > 0) {
                                                for (String term : item.getTerminals().keySet()) {
                                                    Ws_LatLng coord = item.getTerminals().get(term);

                                                    double d = MathUtils.calculateDistance(coord.getLon(), coord.getLat(), address.getLon(), address.getLat());

                                                    minTerm = Math.min(minTerm, d);

                                                    if (minTerm == d) {
                                                        termCd = term;
                                                    }
                                                }
                                            }

                                            // The break ends only the polygon loop, so a later
                                            // airport containing the camera overwrites airportCd,
                                            // and since minTerm is not reset its terminals win
                                            // only if closer.
                                            break;
                                        }
                                    }
                                }
                            }

                            // An airport without terminals leaves termCd empty, so the text ends
                            // with ", ".
                            if (!"".equals(airportCd)) {
                                addressET.setText(airportCd + ", " + termCd);
                                Logger.print(TAG, "AZ airport code:" + airportCd + " terminal name: " + termCd);
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                addressET.setProgressVisible(false);
            }
        }

    }

    /**
     * Runs 500 ms after the map stops and decides between an airport match and reverse geocoding
     * for that stop.
     */
    private class GeocoderRunnableAfterStop implements Runnable {

        private double lat = 0;
        private double lon = 0;

        GeocoderRunnableAfterStop(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        @Override
        public void run() {

            // only when the map is still at the requested position
            if (lat == mapView.getCameraLat()
                    && lon == mapView.getCameraLon()
                    && !mapView.isMapTouched()) {

                try {
                    // Inside an airport polygon the address is built from the airport code and the
                    // nearest terminal, measured from the requested lon and lat, without calling
                    // the geocoder.
                    AirportUtils.getAirportByCoordCached(getActivity(), mapView.getCameraLat(), mapView.getCameraLon(), new AirportUtils.GetAirportByCoordCallback() {
                        @Override
                        public void onSuccess(Ws_AirportInfoList res) {

                            double minTerm = 999999;

                            String airportCd = "";
                            String termCd = "";

                            for (Ws_AirportInfo item : res.getAirports()) {
                                if (item.getPolygons() != null && item.getPolygons().size() > 0) {
                                    for (List<Ws_LatLng> polygon : item.getPolygons()) {
                                        if (MathUtils.isPointInPolygon(new Ws_LatLng(mapView.getCameraLat(), mapView.getCameraLon()), polygon)) {

                                            //updating currentAddress with airport
                                            airportCd = item.getCode();

                                            // currentAddress is replaced by a new address holding
                                            // only the airport code and, when terminals exist, the
                                            // nearest terminal; no coordinates are set on it.
                                            currentAddress = new Ws_Address();
                                            currentAddress.setAirport(airportCd);

                                            if (item.getTerminals() != null && item.getTerminals().size() > 0) {
                                                for (String term : item.getTerminals().keySet()) {
                                                    Ws_LatLng coord = item.getTerminals().get(term);

                                                    double d = MathUtils.calculateDistance(coord.getLon(), coord.getLat(), lon, lat);

                                                    minTerm = Math.min(minTerm, d);

                                                    if (minTerm == d) {
                                                        termCd = term;

                                                        currentAddress.setTerminal(term);

                                                    }
                                                }
                                            }

                                            break;
                                        }
                                    }
                                }
                            }

                            // Outside every airport the camera is checked again, since the lookup
                            // may have answered later, and reverse geocoding runs only while the
                            // fragment is still attached.
                            if (!"".equals(airportCd)) {
                                addressET.setText(airportCd + ", " + termCd);
                                Logger.print(TAG, "AZ airport code:" + airportCd + " terminal name: " + termCd);
                            } else {
                                // not inside an airport: fall back to reverse geocoding
                                if (lat == mapView.getCameraLat()
                                        && lon == mapView.getCameraLon()
                                        && !mapView.isMapTouched()) {
                                    if (getActivity() != null) {
                                        DeviceUtils.executeAsyncTask(new GeocoderTask(getActivity(), mapView.getCameraLat(), mapView.getCameraLon()));
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            // A failed airport lookup falls back to reverse geocoding under the
                            // same camera and attachment checks.
                            if (lat == mapView.getCameraLat()
                                    && lon == mapView.getCameraLon()
                                    && !mapView.isMapTouched()) {
                                if (getActivity() != null) {
                                    DeviceUtils.executeAsyncTask(new GeocoderTask(getActivity(), mapView.getCameraLat(), mapView.getCameraLon()));
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    // This is a listener for reservation buttons NOW and LATER
    private IReservationButton.TouchListener reservationButtonTouchListener = new IReservationButton.TouchListener() {
        @Override
        public void onTouch(final IReservationButton button) {
            // Both buttons do nothing until currentAddress is set. The address is accepted
            // directly when precise, when it names an airport, or when its building is non-blank
            // without '-', e.g. "12" passes while "10-14" or a blank building opens the check
            // dialog, whose confirmed result becomes currentAddress.
            if (currentAddress != null) {
                AddressCheckDlg dlg;

                if (currentAddress.isPrecise()
                        || (currentAddress.getAirport() != null && !"".equals(currentAddress.getAirport()))
                        || (currentAddress.getBuilding() != null && !currentAddress.getBuilding().trim().isEmpty() && !currentAddress.getBuilding().contains("-"))

                        ) {
                    AppState.getCurrentReservation(getActivity()).setPUAddress(currentAddress);
                    reservationMapListener.onReservationButton(button.getType());
                } else {
                    dlg = new AddressCheckDlg(getActivity());
                    dlg.show(currentAddress, false, new AddressCheckDlg.Callback() {
                        @Override
                        public void onOk(Ws_Address res) {
                            currentAddress = res;
                            AppState.getCurrentReservation(getActivity()).setPUAddress(res);
                            reservationMapListener.onReservationButton(button.getType());
                        }
                    });
                }
            }
        }
    };

    @Override
    public boolean onBackButton() {
        return false;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public void setCurrentAddress(final Ws_Address address) {
        // Shows the street address, or "AIRPORT, city state" for an airport; non-zero coordinates
        // move the camera at once and lock automatic centering, while a zero latitude or longitude
        // is treated as missing and resolved by geocoding the address text.
        currentAddress = address;

        String addr;
        if (address.getAirport() == null || "".equals(address.getAirport())) {
            addr = address.getBuildingStreetAddress();
        } else {
            addr = address.getAirport() + ", " + address.getCityState();
        }

        addressET.setText(addr);

        if (address.getLat() != 0 && address.getLon() != 0) {

            goToLocation(address.getLat(), address.getLon(), true);
            Location current = new Location("reverseGeocoded");
            current.setLatitude(address.getLat());
            current.setLongitude(address.getLon());
            currentLocation = current;
            lockLocationAutoChange = true;
        } else {
            // resolve coordinates by address

            DeviceUtils.executeAsyncTask(new com.sellarel.jlimomapprototype.utils.google.GeocoderTask(getActivity(), address.getAddress(),
                    com.sellarel.jlimomapprototype.utils.google.GeocoderTask.GeocoderType.BY_STR,
                    new com.sellarel.jlimomapprototype.utils.google.GeocoderTask.Callback() {
                @Override
                public void onSuccess(final Ws_Address addr) {
                    // Writes the coordinates into the passed address object itself, so the
                    // caller's object and currentAddress both gain them; onError leaves the camera
                    // and currentLocation unchanged.
                    address.setLat(addr.getLat());
                    address.setLon(addr.getLon());

                    // updating UI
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
                public void onError(String errorMessage) {
                }
            }));
        }
    }
}
