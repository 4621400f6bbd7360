/*
 * Shows one reservation on a Google map: pickup, drop-off and stop markers, a route polyline and
 * an animated car marker, plus cancel, home-screen and "arrived" buttons. onCreateView restores
 * the MapView and requests the map; onMapReady sets up the map and registers onMapLoaded, which
 * calls updateData to set buttons and progress from the status and then redraw. Each redraw turns
 * the status into display flags and does real work only when these differ from the last applied
 * ones. onResume resets route, car and redraw state and subscribes to ReservationMonitor, whose
 * change events feed the car animation; onPause clears the map so markers are rebuilt on the next
 * resume. setReservation must run before the fragment resumes, because onResume reads the
 * reservation without a null check.
 */
package com.sellarel.jlimomapprototype.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.AbstractProgressActivity;
import com.sellarel.jlimomapprototype.activity.IActionButtonActivity;
import com.sellarel.jlimomapprototype.activity.IProgressActivity;
import com.sellarel.jlimomapprototype.activity.reservation.IReservationActivity;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.dialog.CancelJobDlg;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.dialog.QuestionYesNoDlg;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.anim.carmarker.AnimationItem;
import com.sellarel.jlimomapprototype.utils.anim.carmarker.AnimationItemFactory;
import com.sellarel.jlimomapprototype.utils.anim.carmarker.AnimatorItemCallback;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.google.CarDirectionsTask;
import com.sellarel.jlimomapprototype.utils.google.DirectionsTask;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationMonitor;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.Ws_Base;
import com.sellarel.ws.obj.car.Ws_CarInfo;
import com.sellarel.ws.obj.car.Ws_CarInfoExt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class JobMapFragment extends Fragment {

    /**
     * Canonical class name, used as the tag for every Logger.print call in this class.
     */
    public static final String TAG = JobMapFragment.class.getCanonicalName();

    private MapView mapView;
    /**
     * Null until onMapReady runs; all drawing goes through getMap() and is started from the
     * map-loaded callback or from later lifecycle and monitor callbacks.
     */
    private GoogleMap map;

    /**
     * Set once the "Requesting a car" fading progress has been chosen, so a later updateData call
     * does not start it again; showProgress(null, ...) clears it whenever progress is hidden.
     */
    private boolean alreadyShowdTimer = false;

    /**
     * Supplied through setReservation; its status decides button visibility, display flags and
     * whether car positions are tracked.
     */
    private Reservation reservation;
    private TrButton cancelBtn;
    private TrButton homeScreenBtn;

    private LinearLayout cancelBtnWrap;

    /**
     * Holds the most recently created cancel confirmation dialog; a new one is built on each
     * cancel click.
     */
    private CancelJobDlg cancelDailog;

    /**
     * Turns off the built-in controls and my-location layer, jumps the camera to zoom 15 over the
     * pickup, and only then registers the loaded callback, so data is drawn after the map has
     * finished loading.
     */
    private OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            setMap(googleMap);
            getMap().getUiSettings().setMyLocationButtonEnabled(false);
            getMap().getUiSettings().setCompassEnabled(false);
            getMap().getUiSettings().setZoomControlsEnabled(false);
            getMap().getUiSettings().setRotateGesturesEnabled(false);
            getMap().getUiSettings().setIndoorLevelPickerEnabled(false);
            getMap().setMyLocationEnabled(false);
            getMap().setBuildingsEnabled(true);
            getMap().setIndoorEnabled(false);
            getMap().setTrafficEnabled(false);
            // Initialises the Maps SDK so the factory classes used later, such as
            // BitmapDescriptorFactory for marker icons, are ready.
            MapsInitializer.initialize(getActivity());
            // Uses the pickup address coordinates when the reservation and its pickup address
            // exist, otherwise a fixed default coordinate.
            LatLng myCoordinates = reservation != null && reservation.getPUAddress() != null
                    ? new LatLng(reservation.getPUAddress().getLat(), reservation.getPUAddress().getLon())
                    : new LatLng(40.753714, -73.983379);
            CameraPosition myPosition = new CameraPosition.Builder()
                    .target(myCoordinates) // Sets the center of the map
                    .zoom(15)
                    // Sets the zoom
                    .build(); // Creates a CameraPosition from the builder
            // moveCamera jumps without animation, so the first frame already shows the target.
            getMap().moveCamera(CameraUpdateFactory.newCameraPosition(myPosition));
            getMap().setOnMapLoadedCallback(onMapLoadedCallback);
        }
    };
    /**
     * Desired display state, written by showReservationInfo() from the reservation status and
     * compared against the last* fields below.
     */
    private boolean showDOStops = false;

    private boolean showCurrentLocation = false;
    private boolean showDriverLocation = false;
    private boolean showRoute = false;
    private boolean enableMapMove = false;
    /**
     * Runs once the map has loaded: updateData sets buttons and progress and redraws, and the
     * Details menu item is enabled only from this point on.
     */
    private GoogleMap.OnMapLoadedCallback onMapLoadedCallback = new GoogleMap.OnMapLoadedCallback() {
        @Override
        public void onMapLoaded() {
            updateData();

            // Redraws again only if the status-derived flags now differ from the last-applied
            // ones.
            showReservationInfo();
            // --- enable Details menu item
            if (getActivity() instanceof IReservationActivity) {
                Menu menu = ((IReservationActivity) getActivity()).getMenu();
                if (menu != null) {
                    if (menu.findItem(R.id.action_show_details) != null) {
                        menu.findItem(R.id.action_show_details).setEnabled(true);
                    }
                }
            }
        }
    };

    /**
     * The last* fields record what the previous redraw applied; a redraw runs only when one of
     * them differs from the requested flag, and some are set to false on purpose so the next call
     * retries.
     */
    private boolean lastShowDOStops = false;

    private boolean lastShowRoute = false;
    private boolean lastShowCurrentLocation = false;

    private boolean lastShowDriverLocation = false;

    private boolean lastEnableMapMove = false;

    /**
     * Pickup and drop-off markers plus intermediate stop markers, created by
     * initMarkersAndPolylines and dropped in onPause after the map is cleared.
     */
    private Marker puMarker = null;
    private Marker doMarker = null;

    private List<Marker> stopMarkerList = new ArrayList<>();

    /**
     * Route line from DirectionsTask, added hidden; showReservationInfo decides its visibility and
     * onResume sets it to null so a new route is requested.
     */
    private Polyline polyline = null;

    /**
     * Points gathered by addToBounds during one redraw; a new list is created at the start of each
     * redraw, so addToBounds works only after that point.
     */
    private List<LatLng> boundsData;
    /**
     * Drives the car marker; created from the first car directions result and discarded in
     * onResume.
     */
    private AnimationItem animationItem = null;

    /**
     * True once a route polyline with at least two points has been added; a requested route counts
     * as shown only after this.
     */
    private boolean polylineCalculated = false;
    /**
     * Makes marker building and the directions request happen once per resume cycle; onPause
     * resets it.
     */
    private boolean areStaticMarkersInitialized = false;

    private final boolean testCar = false;

    /**
     * Car positions accepted so far, with strictly increasing timestamps; the last entry is
     * compared with each new update. CopyOnWriteArrayList allows reads and appends from different
     * threads without external locking.
     */
    private List<Ws_CarInfoExt> animationDataList = new CopyOnWriteArrayList<>();

    /**
     * Car entries whose directions result has been handed to the animator; an entry missing from
     * this set is requested again on a later update.
     */
    private Set<Ws_CarInfoExt> animatedSegments = Collections.synchronizedSet(new HashSet<Ws_CarInfoExt>());

    /**
     * Set just before a CarDirectionsTask is executed and cleared on every success and error path,
     * so updateCarMapInfo starts at most one car directions request at a time.
     */
    private volatile boolean directionTaskIsBeingExecuted = false;

    /**
     * No action is taken when a car animation finishes.
     */
    private AnimatorItemCallback animatorItemCallback = new AnimatorItemCallback() {

        @Override
        public void onAnimationFinished(Ws_CarInfo car) {
        }

    };

    private Ws_CarInfoExt testCarInfo;

    /**
     * Bound to the car entry that started the request. The first result creates the animator when
     * none exists or its marker is gone; otherwise it is used only when the current animation has
     * finished. If it is not used, the entry stays out of animatedSegments, so a later update asks
     * for it again.
     */
    class CarDirectionTaskCallBack implements CarDirectionsTask.Callback {

        private Ws_CarInfoExt carInfo2;

        public CarDirectionTaskCallBack(Ws_CarInfoExt carInfo2) {
            this.carInfo2 = carInfo2;
        }

        @Override
        public void onSuccess(List<Ws_CarInfo> res) {
            // A null or empty result still clears the busy flag so the next update can start a new
            // request.
            if (res == null || res.isEmpty()) {
                directionTaskIsBeingExecuted = false;
                return;
            }
            if (animationItem == null || animationItem.getMarker() == null) {
                animationItem = AnimationItemFactory.getAnimationItem(getActivity(), res.get(0), map, null, true,
                        animatorItemCallback, false);
                animatedSegments.add(carInfo2);
            } else if (animationItem.isAnimationFinished()) {
                animationItem.updateAndAnimate(res.get(0), true);
                animatedSegments.add(carInfo2);
            }
            directionTaskIsBeingExecuted = false;
        }

        @Override
        public void onError(String msg) {
            Logger.print(TAG, msg);
            directionTaskIsBeingExecuted = false;
        }
    }

    private GoogleMap getMap() {
        return map;
    }

    private void setMap(GoogleMap map) {
        this.map = map;
    }

    /**
     * Marker icon size in dp; converted to pixels for both width and height of every marker icon.
     */
    private static int MARKER_SIZE = 50;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_job_map, container, false);

        mapView = ((MapView) rootView.findViewById(R.id.jm_fragment_mapview));
        Bundle mapViewSavedInstanceState = null;
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState.
            mapViewSavedInstanceState = savedInstanceState.getBundle("JobMapFragment.mapViewSaveState");
        }

        // MapView needs onCreate forwarded before getMapAsync and the other lifecycle calls.
        mapView.onCreate(mapViewSavedInstanceState);
        mapView.getMapAsync(onMapReadyCallback);

        cancelBtn = (TrButton) rootView.findViewById(R.id.jm_fragment_cancel_btn);
        homeScreenBtn = (TrButton) rootView.findViewById(R.id.jm_fragment_home_screen_btn);
        cancelBtnWrap = (LinearLayout) rootView.findViewById(R.id.jm_fragment_cancel_btn_wrap);
        // Equivalent to: keep the cancel button only when a reservation exists and is
        // LOOKING_FOR_A_DRIVER.
        if ((reservation != null && reservation.getStatus() != Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER)
                || reservation == null) {
            cancelBtn.setVisibility(View.GONE);
            cancelBtnWrap.setVisibility(View.GONE);
        }
        // --- home screen button control
        if (!AppState.getInitParameters(getActivity()).isDial7()) {
            homeScreenBtn.setVisibility(View.GONE);
        } else {
            homeScreenBtn.setVisibility(View.VISIBLE);
        }
        homeScreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reports RESULT_OK to the caller, then closes the hosting activity.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel flow: confirm, show "Cancelling ride", call the server; success marks,
                // saves and leaves the screen, while failure puts back the "Still looking for a
                // driver" progress because the job is still in that state.
                cancelDailog = new CancelJobDlg(getActivity());
                cancelDailog.show(new CancelJobDlg.Callback() {
                    @Override
                    public void onOk() {
                        try {
                            // Hiding first replaces any current progress, including a fading one,
                            // and clears alreadyShowdTimer.
                            hideProgress();
                            showProgress("Cancelling ride", 0, null);
                            ReservationUtils.cancelReservation(reservation, new ReservationUtils.CancelHandler() {

                                @Override
                                public void onSuccess(Ws_Base result) {
                                    // The in-memory status changes before the attachment check, so
                                    // the object reflects the cancellation even when the fragment
                                    // is already detached.
                                    reservation.setStatus(Reservation.ReservationStatus.CANCELLED);
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    DbProvider db = new DbProvider(getActivity());
                                    db.saveReservation(reservation);
                                    if (getActivity() != null) {
                                        ToastUtils.showNotification(getActivity(), "Ride #%s was cancelled", Toast.LENGTH_SHORT,
                                                reservation.getJobId());
                                    }
                                    hideProgress();
                                    // Leaves this screen through the normal back handling once the
                                    // cancellation is saved.
                                    getActivity().onBackPressed();
                                }

                                @Override
                                public void onError(String msg) {
                                    // Shows the error and returns to the waiting progress, since
                                    // the reservation keeps its LOOKING_FOR_A_DRIVER status.
                                    new MessageDlg(getActivity()).show("Error", "Can not cancel ride " + msg);
                                    hideProgress();
                                    showProgress("Still looking for a driver", 0, null);
                                }
                            });
                        } catch (Exception e) {
                            // Exceptions thrown while starting the cancel call are handled the
                            // same way as an error reported by the server.
                            e.printStackTrace();
                            new MessageDlg(getActivity()).show("Error", "Can not cancel ride " + e.getMessage());
                            hideProgress();
                            showProgress("Still looking for a driver", 0, null);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
        return rootView;

    }

    /**
     * Maps the status to five flags: CANCELLED, NEW and DROPPED_OFF show stops with free movement;
     * CAR_ASSIGNED shows only the driver; FUTURE_SUBMITTED and LOOKING_FOR_A_DRIVER show stops and
     * route with the map locked; ON_LOCATION and PICKED_UP show stops and driver with free
     * movement. No case enables current location. A null reservation or an unlisted status keeps
     * the previous flags.
     */
    private void showReservationInfo() {
        if (reservation != null) {
            switch (reservation.getStatus()) {
            case CANCELLED:
                showDOStops = true;
                showCurrentLocation = false;
                showDriverLocation = false;
                showRoute = false;
                enableMapMove = true;
                break;
            case NEW:
                showDOStops = true;
                showCurrentLocation = false;
                showDriverLocation = false;
                showRoute = false;
                enableMapMove = true;
                break;
            case CAR_ASSIGNED:
                showDOStops = false;
                showCurrentLocation = false;
                showDriverLocation = true;
                showRoute = false;
                // In this status map movement follows an init parameter instead of a fixed value.
                enableMapMove = AppState.getInitParameters(getActivity()).isEnableMapMoveDriverOnTheWay();
                break;
            case DROPPED_OFF:
                showDOStops = true;
                showCurrentLocation = false;
                showDriverLocation = false;
                showRoute = false;
                enableMapMove = true;
                break;
            case FUTURE_SUBMITTED:
                showDOStops = true;
                showCurrentLocation = false;
                showDriverLocation = false;
                showRoute = true;
                enableMapMove = false;
                break;
            case LOOKING_FOR_A_DRIVER:
                showDOStops = true;
                showCurrentLocation = false;
                showDriverLocation = false;
                showRoute = true;
                enableMapMove = false;
                break;
            case ON_LOCATION:
                showDOStops = true;
                showCurrentLocation = false;
                showDriverLocation = true;
                showRoute = false;
                enableMapMove = true;
                break;
            case PICKED_UP:
                showDOStops = true;
                showCurrentLocation = false;
                showDriverLocation = true;
                showRoute = false;
                enableMapMove = true;
                break;
            default:
                break;
            }
        }

        showReservationInfo(reservation, true, showDOStops, showRoute, showCurrentLocation, showDriverLocation,
                enableMapMove);
    }

    /**
     * Builds the static markers once per resume cycle and requests the route. The flag is set even
     * when there are no addresses, so nothing is drawn until onPause resets it.
     */
    private void initMarkersAndPolylines(Reservation r) {
        if (!areStaticMarkersInitialized) {
            if (r != null && r.getAddrList() != null && r.getAddrList().size() > 0) {
                List<Ws_Address> addressList = r.getAddrList();
                // --- Case when only the PU address is returned in the list
                if (addressList.size() == 1) {
                    // --- Then we have to call fixAddrList()
                    r.fixAddrList();
                }
                // With an "as directed" drop-off the last address is left out of addrToCalc. For
                // [PU, stop, DO] that gives [PU, stop]: PU gets the pickup icon, stop the stop
                // icon, and the drop-off comes only from job-info coordinates further down.
                boolean doAsDirected = r.getDOAddress().isAsDirected();
                List<Ws_Address> addrToCalc = new ArrayList<>();

                for (int i = 0; i < (doAsDirected ? addressList.size() - 1 : addressList.size()); i++) {
                    addrToCalc.add(addressList.get(i));
                }

                LatLng puGps = null;
                LatLng doGps = null;

                List<LatLng> waypoints = new ArrayList<>();

                for (int i = 0; i < addrToCalc.size(); i++) {
                    LatLng latLng;
                    // Pickup prefers job-info PU coordinates and a normal last point prefers
                    // job-info DO coordinates, when both values are non-null; any other point uses
                    // its address coordinates. With a single point the i == 0 branches win, so it
                    // is treated only as pickup.
                    if ((i == 0) && (r.getJobInfo() != null) && (r.getJobInfo().getPuLat() != null)
                            && (r.getJobInfo().getPuLon() != null)) {
                        latLng = new LatLng(r.getJobInfo().getPuLat(), r.getJobInfo().getPuLon());
                    } else if ((i == addrToCalc.size() - 1) && (!doAsDirected) && (r.getJobInfo() != null) &&
                            (r.getJobInfo().getDoLat() != null) && (r.getJobInfo().getDoLon() != null)){
                        latLng = new LatLng(r.getJobInfo().getDoLat(), r.getJobInfo().getDoLon());
                    } else latLng = new LatLng(addrToCalc.get(i).getLat(), addrToCalc.get(i).getLon());
                    // puGps and doGps are kept so that a drop-off identical to the pickup can be
                    // detected.
                    if (i == 0)
                        puGps = latLng;
                    else if (i == addrToCalc.size() - 1 && (!doAsDirected))
                        doGps = latLng;

                    // The reference check is true only on the drop-off iteration. An equal pickup
                    // moves the drop-off by 0.000005 degrees on both axes, e.g. (40.0, -73.0)
                    // becomes (40.000005, -72.999995), so the two points no longer coincide.
                    if (puGps != null && doGps != null && latLng == doGps) {
                        if (puGps.equals(doGps)) {
                            Logger.print(TAG, "equal DO and PU points, adjusting");
                            latLng = new LatLng(doGps.latitude + 0.000005d, doGps.longitude + 0.000005d);
                        }
                    }
                    waypoints.add(latLng);
                    // Picks the pickup, drop-off or stop icon by position in addrToCalc and scales
                    // it to MARKER_SIZE dp by height.
                    Marker marker = getMap().addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory
                            .fromBitmap(IconUtils.loadIcon(getActivity(), i == 0 ? "pu_marker.png" :
                                            (i == addrToCalc.size() - 1 && (!doAsDirected) ? "do_marker.png" : "stop_marker.png"),
                                    (int) (DisplayUtils.dp2pixel(getActivity(), MARKER_SIZE)),
                                    (int) (DisplayUtils.dp2pixel(getActivity(), MARKER_SIZE)), IconUtils.ScaleMode.BY_HEIGHT))));
                    // Markers are kept so redraws can toggle their visibility and read their
                    // positions for camera bounds.
                    if (i == 0)
                        puMarker = marker;
                    else if (i == addrToCalc.size() - 1 && (!doAsDirected))
                        doMarker = marker;
                    else
                        stopMarkerList.add(marker);
                }
                // An "as directed" drop-off gets a marker and waypoint only when job info carries
                // both DO coordinates.
                if (doAsDirected && r.getJobInfo() != null && r.getJobInfo().getDoLat() != null && r.getJobInfo().getDoLon() != null) {
                    LatLng latLng = new LatLng(r.getJobInfo().getDoLat(), r.getJobInfo().getDoLon());
                    waypoints.add(latLng);
                    doMarker = getMap().addMarker(new MarkerOptions().position(latLng)
                            .icon(BitmapDescriptorFactory.fromBitmap(IconUtils.loadIcon(getActivity(), "do_marker.png",
                                    (int) (DisplayUtils.dp2pixel(getActivity(), MARKER_SIZE)),
                                    (int) (DisplayUtils.dp2pixel(getActivity(), MARKER_SIZE)), IconUtils.ScaleMode.BY_HEIGHT))));
                }
                // A route is requested only when none exists; onResume nulls it, so each resume
                // fetches a new one.
                if (polyline == null) {
                    Logger.print(TAG, "creating new polyline");
                    DirectionsTask dirTask = new DirectionsTask(getActivity(), new DirectionsTask.Callback() {
                        @Override
                        public void onSuccess(List<LatLng> res, List<String> polylines) {
                            Logger.print(TAG, "Directions task success");
                            // At least two points are needed for a line. It is added hidden and
                            // lastShowRoute is set to false: if the status wants the route, the
                            // flags now differ, so showReservationInfo() redraws and shows it; if
                            // not, nothing changes and it stays hidden.
                            if (res != null && res.size() > 1) {
                                Logger.print(TAG, "Directions task " + res.size());
                                PolylineOptions polylineOptions = new PolylineOptions();
                                polylineOptions.addAll(res);
                                polylineOptions.width(20);
                                polylineOptions.color(Color.BLUE);
                                polyline = getMap().addPolyline(polylineOptions);
                                polyline.setVisible(false);
                                polylineCalculated = true;
                                lastShowRoute = false;
                                showReservationInfo();
                            }
                            // For a dropped-off reservation the returned polyline strings are
                            // stored on it and saved, provided the fragment is still attached.
                            if (reservation != null && reservation.getStatus() == Reservation.ReservationStatus.DROPPED_OFF
                                    && polylines != null) {
                                reservation.setPolylines(polylines);
                                if (getActivity() != null) {
                                    DbProvider db = new DbProvider(getActivity());
                                    db.saveReservation(reservation);
                                }
                            }
                        }

                    });
                    // The waypoints go to the task as its argument; results arrive through the
                    // callback above.
                    dirTask.execute(waypoints);
                }
            }
            areStaticMarkersInitialized = true;
        }
    }

    /**
     * Tracks car positions only for statuses other than NEW, FUTURE_SUBMITTED,
     * LOOKING_FOR_A_DRIVER, DROPPED_OFF and CANCELLED, and only when a car location is set. It
     * appends newer positions, retries an entry that never reached the animator, and starts a
     * CarDirectionsTask when none is running and the animator is idle.
     */
    private void updateCarMapInfo(Reservation r) {
        if (r != null && r.getJobInfo() != null && r.getJobInfo().getCarInfo() != null) {
            if (r.getStatus() != Reservation.ReservationStatus.NEW
                    && r.getStatus() != Reservation.ReservationStatus.FUTURE_SUBMITTED
                    && r.getStatus() != Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER
                    && r.getStatus() != Reservation.ReservationStatus.DROPPED_OFF
                    && r.getStatus() != Reservation.ReservationStatus.CANCELLED) {
                Ws_CarInfoExt carInfo = r.getJobInfo().getCarInfo();
                if (carInfo.isLocationSet()) {
                    boolean startAnimation = false;
                    // The first known position always starts an animation.
                    if (animationDataList.isEmpty()) {
                        animationDataList.add(carInfo);
                        startAnimation = true;
                    } else {
                        Ws_CarInfoExt prevInfo = animationDataList.get(animationDataList.size() - 1);
                        // Only a strictly newer timestamp is accepted. The new entry takes the
                        // previous entry's position and time as its start, e.g. prev at time 1000
                        // and new at 6000 gives a segment from the old point to the new one.
                        if (carInfo.getLocationTimeStamp() > prevInfo.getLocationTimeStamp()) {
                            carInfo.setPrevLocation(prevInfo.getLat(), prevInfo.getLon(), prevInfo.getLocationTimeStamp());
                            animationDataList.add(carInfo);
                            startAnimation = true;
                        } else if (!animatedSegments.contains(prevInfo)) {
                            carInfo = prevInfo;
                            startAnimation = true;
                        }
                    }
                    Ws_CarInfo wsCarInfo = carInfo.createWsCarInfo();
                    // Existing previous values or missing GPS data leave the object unchanged.
                    // Otherwise the current point is copied as the previous one with a time 5000
                    // ms earlier, so a GPS time of T yields a zero-length segment from T-5000 to
                    // T.
                    if (wsCarInfo.isHasPrevValues() || wsCarInfo.getGpsDtm() == null || wsCarInfo.getLat() == 0 || wsCarInfo.getLng() == 0) {

                    } else {
                        wsCarInfo.setPrevLat(wsCarInfo.getLat());
                        wsCarInfo.setPrevLng(wsCarInfo.getLng());
                        wsCarInfo.setPrevGpsDtm(new Date(wsCarInfo.getGpsDtm().getTime() - 5000));
                        wsCarInfo.setHasPrevValues(true);
                    }

                    List<Ws_CarInfo> carList = new ArrayList<>();
                    carList.add(wsCarInfo);

                    // A zero latitude or longitude counts as no position.
                    if (startAnimation && carInfo != null && carInfo.getLat() != 0 && carInfo.getLon() != 0) {
                        final Ws_CarInfoExt carInfo2 = carInfo;
                        CarDirectionsTask task;
                        CarDirectionsTask.CarDirectionsTaskType type;
                        // The direction server type is read from the init parameters on every
                        // update.
                        if (AppState.getInitParameters(getActivity()).isUseOSRMAsDirectionServer())
                            type = CarDirectionsTask.CarDirectionsTaskType.OSRM;
                        else
                            type = CarDirectionsTask.CarDirectionsTaskType.GOOGLE_ENTERPRISE;

                        task = CarDirectionsTask.getCarDirectionsTask(getActivity(),
                                new CarDirectionTaskCallBack(carInfo2), type);
                        // The task is created first but executed only when no request is in flight
                        // and the animator is absent or finished; a skipped update is picked up
                        // again through the animatedSegments check.
                        if ((!directionTaskIsBeingExecuted)
                                && (animationItem == null || animationItem.isAnimationFinished())) {
                            directionTaskIsBeingExecuted = true;
                            task.execute(carList);
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws only when a flag differs from its last* value. It ensures markers exist, updates the
     * car, records the flags, sets gestures and the location layer, collects the positions of
     * visible items, toggles visibility and fits the camera with 100 dp padding.
     */
    private void showReservationInfo(Reservation r, boolean animate, boolean showDOStops, boolean showRoute,
            boolean showCurrentLocation, boolean showDriverLocation, boolean enableMapMove) {
        if (lastShowDOStops != showDOStops || lastShowRoute != showRoute
                || lastShowCurrentLocation != showCurrentLocation || lastShowDriverLocation != showDriverLocation
                || lastEnableMapMove != enableMapMove) {
            initMarkersAndPolylines(r);
            updateCarMapInfo(r);
            lastShowDOStops = showDOStops;
            // A route counts as shown only once it has been calculated. For example,
            // LOOKING_FOR_A_DRIVER before the route arrives leaves lastShowRoute false while
            // showRoute is true, so the next call redraws.
            lastShowRoute = (showRoute && polylineCalculated);
            lastShowCurrentLocation = showCurrentLocation;
            lastShowDriverLocation = showDriverLocation;
            lastEnableMapMove = enableMapMove;
            boundsData = new ArrayList<>();
            // The same flag controls both clickability and every map gesture.
            mapView.setClickable(enableMapMove);
            getMap().getUiSettings().setAllGesturesEnabled(enableMapMove);
            if (showCurrentLocation) {
                getMap().setMyLocationEnabled(true);
            } else {
                getMap().setMyLocationEnabled(false);
            }

            // The builder gets its points only through applyBounds from boundsData.
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            if (showCurrentLocation && getMap().getMyLocation() != null) {
                addToBounds(getMap().getMyLocation().getLatitude(), getMap().getMyLocation().getLongitude());
            }

            // The pickup is included in the bounds whenever its marker exists, regardless of the
            // flags.
            if (puMarker != null) {
                addToBounds(puMarker.getPosition().latitude, puMarker.getPosition().longitude);
            }

            // Drop-off and stop markers are shown and counted in the bounds only when showDOStops
            // is set; otherwise they are hidden and left out.
            if (showDOStops) {
                if (doMarker != null) {
                    addToBounds(doMarker.getPosition().latitude, doMarker.getPosition().longitude);
                    doMarker.setVisible(true);
                }
                if (stopMarkerList != null) {
                    for (int i = 0, size = stopMarkerList.size(); i < size; i++) {
                        addToBounds(stopMarkerList.get(i).getPosition().latitude,
                                stopMarkerList.get(i).getPosition().longitude);
                        stopMarkerList.get(i).setVisible(true);
                    }
                }
            } else {
                if (doMarker != null) {
                    doMarker.setVisible(false);
                }
                if (stopMarkerList != null) {
                    for (int i = 0, size = stopMarkerList.size(); i < size; i++) {
                        stopMarkerList.get(i).setVisible(false);
                    }
                }
            }
            Logger.print(TAG, "showDriverLocation = " + showDriverLocation + ", animationItem = "
                    + (animationItem == null ? "null" : "not null") + ", car marker == "
                    + (animationItem == null ? "null" : (animationItem.getMarker() == null ? "null" : "not null"))
                    + ", location set = "
                    + (reservation.getJobInfo() != null && reservation.getJobInfo().getCarInfo() != null
                    && reservation.getJobInfo().getCarInfo().isLocationSet() ? "true" : "false"));
            // The car position always counts toward the bounds, but the marker becomes visible
            // only away from (0, 0). Otherwise lastShowDriverLocation is set to false so a later
            // call tries again.
            if (showDriverLocation && animationItem != null && animationItem.getMarker() != null) {
                addToBounds(animationItem.getMarker().getPosition().latitude,
                        animationItem.getMarker().getPosition().longitude);
                if (animationItem.getMarker().getPosition().latitude != 0
                        && animationItem.getMarker().getPosition().longitude != 0) {
                    animationItem.getMarker().setVisible(true);
                } else {
                    lastShowDriverLocation = false;
                }
                Logger.print(TAG, "CarMarker was set to visible, position is "
                        + animationItem.getMarker().getPosition().latitude + ", "
                        + animationItem.getMarker().getPosition().longitude);
            } else if (showDriverLocation && (animationItem == null || animationItem.getMarker() == null)) {
                if (reservation.getJobInfo() != null && reservation.getJobInfo().getCarInfo() != null
                        && reservation.getJobInfo().getCarInfo().isLocationSet()) {
                    addToBounds(reservation.getJobInfo().getCarInfo().getLat(),
                            reservation.getJobInfo().getCarInfo().getLon());
                }
                lastShowDriverLocation = false;
            } else if (animationItem != null && animationItem.getMarker() != null) {
                animationItem.removeMarker();
            }

            applyBounds(boundsBuilder);

            // With stops shown the camera fits every collected point, animated or instant
            // depending on the caller.
            if (showDOStops) {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
                        (int) (DisplayUtils.dp2pixel(getActivity(), 100)));

                if (animate) {
                    getMap().animateCamera(cu);
                } else {
                    getMap().moveCamera(cu);
                }

                Logger.print(TAG, "polylineCalculated = " + polylineCalculated + ", polyline = "
                        + (polyline == null ? "null" : "not null") + ", showRoute = " + showRoute + ", lastShowRoute = "
                        + lastShowRoute);
                // Route visibility follows showRoute only after the polyline exists; before that
                // lastShowRoute is forced to false so the route is applied later.
                if (polylineCalculated && polyline != null) {
                    if (showRoute) {
                        polyline.setVisible(true);
                    } else {
                        polyline.setVisible(false);
                    }
                } else {
                    lastShowRoute = false;
                }
            } else if (puMarker != null) {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
                        (int) (DisplayUtils.dp2pixel(getActivity(), 100)));
                if (animate) {
                    getMap().animateCamera(cu);
                } else {
                    getMap().moveCamera(cu);
                }
                if (polyline != null) {
                    polyline.setVisible(false);
                }
            }
        }
    }

    /**
     * Drops (0, 0) points, then pads a lone point with two points 0.01 degrees away. For example
     * (40.0, -73.0) adds (40.01, -72.99) and (39.99, -73.01), giving a 0.02-degree box instead of
     * a single point.
     */
    private void applyBounds(LatLngBounds.Builder bounds) {
        if (boundsData == null || bounds == null) {
            return;
        }

        Iterator<LatLng> it = boundsData.iterator();
        while (it.hasNext()) {
            LatLng ll = it.next();
            // Only a point with both coordinates exactly zero is treated as missing.
            if (ll.latitude == 0d && ll.longitude == 0d) {
                it.remove();
            }
        }
        if (boundsData.size() > 0) {
            if (boundsData.size() == 1) {
                boundsData.add(new LatLng(boundsData.get(0).latitude + 0.01, boundsData.get(0).longitude + 0.01));
                boundsData.add(new LatLng(boundsData.get(0).latitude - 0.01, boundsData.get(0).longitude - 0.01));
            }
            for (int i = 0; i < boundsData.size(); i++) {
                bounds.include(boundsData.get(i));
            }
        }
    }

    /**
     * Needs boundsData to have been created by the current redraw.
     */
    private void addToBounds(double lat, double lon) {
        boundsData.add(new LatLng(lat, lon));
    }

    /**
     * Saves MapView state in its own nested bundle under the key that onCreateView reads back.
     */
    public void onSaveInstanceState(Bundle outState) {
        Bundle mapViewSaveState = new Bundle(outState);
        mapView.onSaveInstanceState(mapViewSaveState);
        outState.putBundle("JobMapFragment.mapViewSaveState", mapViewSaveState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Must be called before the fragment is shown; onCreateView, onResume and updateData all read
     * this field.
     */
    public void setReservation(Reservation reservation) {
        this.reservation = reservation;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.print(TAG, "onStart() was called");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.print(TAG, "onResume()");
        // onPause cleared the map, so dropping the reference here makes initMarkersAndPolylines
        // request a new route.
        polyline = null;
        polylineCalculated = false;
        lastShowDOStops = false;
        lastShowRoute = false;
        lastShowCurrentLocation = false;
        lastShowDriverLocation = false;
        animatedSegments.clear();
        animationDataList.clear();
        // MapView requires onResume to be forwarded from the fragment.
        mapView.onResume();
        if (animationItem != null && animationItem.getMarker() != null) {
            animationItem.removeMarker();
        }
        animationItem = null;

        // Only reservations that are neither dropped off nor cancelled are registered with the
        // monitor.
        if ((reservation != null) && (reservation.getStatus() != Reservation.ReservationStatus.DROPPED_OFF)
                && (reservation.getStatus() != Reservation.ReservationStatus.CANCELLED)) {
            AppState.getReservationMonitor(getActivity()).addReservation(reservation, reservationMonitorListener);
        }

        // --- Show "The customer arrived" button
        if (reservation.hasJobInfo() && reservation.isAirportPU() && !(reservation.isCustomerArrived()) &&
                (reservation.getReqDatetime() == null || (reservation.getReqDatetime().getTime() - System.currentTimeMillis()) <
                        AppState.getInitParameters(getActivity()).getShowCustArrivedBeforeMinutes() * 60 * 1000) &&
                AppState.getInitParameters(getActivity()).isShowArrivedGotLuggage()) {
            ((IActionButtonActivity) getActivity()).addActionButton("Arrived and got luggage", customerArrivedClickListener);
        }

        // Pushes the current car position at once instead of waiting for the first monitor event.
        updateCarMapInfo(reservation);
        Logger.print(TAG, "onResume() was called");
    }

    @Override
    public void onPause() {
        Logger.print(TAG, "onPause()");
        areStaticMarkersInitialized = false;
        // The map may still be null if it never became ready.
        if (getMap() != null) {
            getMap().clear();
        }

        puMarker = null;
        doMarker = null;
        stopMarkerList.clear();

        if (getActivity() instanceof IActionButtonActivity) {
            ((IActionButtonActivity) getActivity()).removeAllActionButtons();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.print(TAG, "onDestroy()");
        if (reservation != null) {
            AppState.getReservationMonitor(getActivity()).removeReservation(reservation, reservationMonitorListener);
        }
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Sets cancel-button visibility and progress from the status, then redraws. Only
     * LOOKING_FOR_A_DRIVER shows the cancel button and leaves progress in place; every other
     * listed status hides both.
     */
    public void updateData() {
        switch (reservation.getStatus()) {
        case CANCELLED:
            cancelBtn.setVisibility(View.GONE);
            cancelBtnWrap.setVisibility(View.GONE);
            hideProgress();
            break;
        case NEW:
            cancelBtn.setVisibility(View.GONE);
            cancelBtnWrap.setVisibility(View.GONE);
            hideProgress();
            break;
        case DROPPED_OFF:
            cancelBtn.setVisibility(View.GONE);
            cancelBtnWrap.setVisibility(View.GONE);
            hideProgress();
            break;
        case CAR_ASSIGNED:
            cancelBtn.setVisibility(View.GONE);
            cancelBtnWrap.setVisibility(View.GONE);
            hideProgress();
            break;
        case FUTURE_SUBMITTED:
            cancelBtn.setVisibility(View.GONE);
            cancelBtnWrap.setVisibility(View.GONE);
            hideProgress();
            break;
        case LOOKING_FOR_A_DRIVER:
            cancelBtn.setVisibility(View.VISIBLE);
            cancelBtnWrap.setVisibility(View.VISIBLE);
            // An airport pickup whose customer has arrived shows the message on every call. Any
            // other pickup needs a progress-capable activity with no countdown running and no
            // earlier display.
            if ((reservation.isAirportPU() && reservation.isCustomerArrived())
                    || (!reservation.isAirportPU()
                            && getActivity() instanceof AbstractProgressActivity
                            && !((AbstractProgressActivity) getActivity()).isShowingCountDownProgress()
                            && !alreadyShowdTimer)) {
                // Marked as shown even when the message is skipped because the home-screen flag is
                // set.
                alreadyShowdTimer = true;
                if (!AppState.getInitParameters(getActivity()).isDial7())
                    showFadingProgress("Requesting a car", 1000);
            }
            break;
        case ON_LOCATION:
            cancelBtn.setVisibility(View.GONE);
            cancelBtnWrap.setVisibility(View.GONE);
            hideProgress();
            break;
        case PICKED_UP:
            cancelBtn.setVisibility(View.GONE);
            cancelBtnWrap.setVisibility(View.GONE);
            hideProgress();
            break;
        default:
            break;
        }

        showReservationInfo();
    }

    /**
     * Goes through the null-message path, which also clears alreadyShowdTimer.
     */
    private void hideProgress() {
        showProgress(null, 0, null);
    }

    /**
     * Does nothing when the activity does not implement IProgressActivity, which includes a
     * detached fragment; a null message hides the progress instead.
     */
    private void showProgress(String msg, final int msgDelay, final IProgressActivity.ProgressCallback pcb) {
        if (getActivity() instanceof IProgressActivity) {
            if (msg != null) {
                ((IProgressActivity) getActivity()).showProgress(msg, msgDelay, pcb);
            } else {
                ((IProgressActivity) getActivity()).hideProgress();
                alreadyShowdTimer = false;
            }
        }
    }

    /**
     * Same dispatch as showProgress, except that hiding here leaves alreadyShowdTimer untouched.
     */
    private void showFadingProgress(String msg, final int msgDelay) {
        if (getActivity() instanceof IProgressActivity) {
            if (msg != null) {
                ((IProgressActivity) getActivity()).showFadingProgress(msg, msgDelay);
            } else {
                ((IProgressActivity) getActivity()).hideProgress();
            }
        }
    }

    private IProgressActivity.ProgressCallback progressCallback = new IProgressActivity.ProgressCallback() {

        @Override
        public void onTimeout() {
            if (getActivity() != null) {
                hideProgress();
                // show infinite counter
                showProgress("Still requesting a car, please wait", 0, null);
            }
        }
    };
    /**
     * Only onReservationChanged acts: it passes the monitor's reservation object to
     * updateCarMapInfo, provided this fragment still holds a reservation.
     */
    private ReservationMonitor.ReservationMonitorListener reservationMonitorListener = new ReservationMonitor.ReservationMonitorListener() {

        @Override
        public boolean isReservationChangedByUser() {
            return false;
        }

        @Override
        public void onReservationTouched(Reservation r) {}

        @Override
        public void onReservationChanged(Reservation r) {
            if (reservation != null) {
                updateCarMapInfo(r);
            }
        }

        @Override
        public void onDriverPictureLoaded(Reservation r) {

        }
    };

    /**
     * Confirms with the user, then sends the arrived flag. On success it saves the returned
     * reservation and removes the action buttons; on failure or an exception it shows the same
     * generic error toast.
     */
    private View.OnClickListener customerArrivedClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            QuestionYesNoDlg dlg = new QuestionYesNoDlg(getActivity());
            dlg.show("Confirm job changes", "Have you picked your luggage and ready to go?", new QuestionYesNoDlg.Callback() {
                @Override
                public void onOk() {
                    try {
                        ReservationUtils.setCustomerArrived(reservation, new ReservationUtils.CustomerArrivedCallback() {
                            @Override
                            public void onSuccess(Reservation r) {
                                // Saves the reservation returned by the server call, not the
                                // field.
                                DbProvider db = new DbProvider(getActivity());
                                db.saveReservation(r);

                                if (getActivity() instanceof IActionButtonActivity) {
                                    ((IActionButtonActivity) getActivity()).removeAllActionButtons();
                                }
                            }

                            @Override
                            public void onError(String msg) {
                                if (getActivity() != null) {
                                    ToastUtils.showError(getActivity(), "Server is unavailable, try again later", Toast.LENGTH_SHORT);
                                }
                                Logger.print(TAG, "Can not set arrived flag : " + msg);
                            }
                        });
                    } catch (Exception e) {
                        // Exceptions thrown while starting the call get the same toast as errors
                        // reported by the server.
                        e.printStackTrace();
                        if (getActivity() != null) {
                            ToastUtils.showError(getActivity(), "Server is unavailable, try again later", Toast.LENGTH_SHORT);
                        }
                    }
                }

                @Override
                public void onCancel() {
                }
            });

        }
    };

    /**
     * Flat latitude/longitude pairs: point k is at indexes 2k and 2k + 1.
     */
    private double[] testData = new double[] { 40.88375, -73.949212, 40.880594, -73.951239, 40.882947, -73.955434,
            40.885137, -73.95935, 40.887351, -73.963277, 40.891171, -73.967805, 40.895956, -73.963502, 40.895713,
            -73.952709, 40.897813, -73.944319 };

    /**
     * Every 60 seconds moves the reservation's car info, or a new one with a fixed class and id,
     * from point index to index + 1. The timestamps are one minute apart, so each updateCarMapInfo
     * call receives a strictly newer position.
     */
    private void startTestCarAnimation() {
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

        executor.scheduleAtFixedRate(new Runnable() {
            private int index = 0;
            private long lastTime = System.currentTimeMillis();

            @Override
            public void run() {
                if (reservation != null && index < testData.length - 1) {
                    Ws_CarInfoExt carInfoExt;
                    if (reservation.getJobInfo().getCarInfo() != null) {
                        carInfoExt = reservation.getJobInfo().getCarInfo();
                    } else {
                        carInfoExt = new Ws_CarInfoExt();
                        carInfoExt.setCarClass("SD");
                        carInfoExt.setCarId("12345");
                    }

                    // The new timestamp is one minute after the last one, matching the schedule
                    // period.
                    long newTime = lastTime + 60 * 1000;
                    carInfoExt.setPrevLocation(testData[index * 2], testData[index * 2 + 1], lastTime);
                    carInfoExt.setLocation(testData[(index + 1) * 2], testData[(index + 1) * 2 + 1], newTime);
                    lastTime = newTime;
                    index++;

                    testCarInfo = carInfoExt;

                    updateCarMapInfo(reservation);
                }
            }
        }, 0, 60, TimeUnit.SECONDS);
    }
}
