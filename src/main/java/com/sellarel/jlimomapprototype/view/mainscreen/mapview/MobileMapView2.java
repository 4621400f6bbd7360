/*
 * Shows nearby cars from the shared car list store as animated markers on a Google map, and
 * reports the smallest arrival time to a MobileMapViewCallback. The host calls onMapViewCreate and
 * onMapViewResume in place of onCreate and onResume, and must call setCarInfoLoader before the map
 * loads, because the listeners and touch handling use the loader without null checks.
 * onMapViewCreate requests the map asynchronously. onMapReady then configures it, installs the
 * camera listeners and registers this view with the store. Camera changes feed the loader new
 * search parameters; store updates flow through processCars, which adds, animates or removes
 * markers in carsOnMap and queues cars lacking route points for a directions task. Touch events
 * are intercepted to run a custom pinch zoom, track drags, and poll until the camera settles; ETA
 * matrix requests cover at most the ten nearest cars.
 */
package com.sellarel.jlimomapprototype.view.mainscreen.mapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;
import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.carlist.CarListStore;
import com.sellarel.jlimomapprototype.appdata.carlist.impl.CarKey;
import com.sellarel.jlimomapprototype.appdata.carlist.impl.CarListEntry;
import com.sellarel.jlimomapprototype.appdata.carlist.impl.CarListStoreFactory;
import com.sellarel.jlimomapprototype.fragment.AppFragmentFactory;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.GPSUtils;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.SellarelUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.StringUtils;
import com.sellarel.jlimomapprototype.utils.anim.carmarker.AnimationItem;
import com.sellarel.jlimomapprototype.utils.anim.carmarker.AnimationItemFactory;
import com.sellarel.jlimomapprototype.utils.anim.carmarker.AnimatorItemCallback;
import com.sellarel.jlimomapprototype.utils.carloader.CarInfoLoader;
import com.sellarel.jlimomapprototype.utils.carloader.CarInfoLoaderResult;
import com.sellarel.jlimomapprototype.utils.google.CarDirectionsTask;
import com.sellarel.jlimomapprototype.utils.google.GeocoderTask;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.Ws_ETAMatrixResult;
import com.sellarel.ws.obj.car.Ws_CarInfo;
import com.sellarel.ws.obj.param.Ws_ParamCar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MobileMapView2 extends MapView {
    public static final String TAG = MobileMapView2.class.getCanonicalName();

    /**
     * Shared no-op callback used whenever no callback, or null, is set, so mapViewCallback is
     * never null and calls on it need no checks.
     */
    private static final MobileMapViewCallback SIMPLE_MOBILE_MAP_VIEW_CALLBACK = new SimpleMobileMapViewCallback();
    /**
     * Set only in onMapReady and null until then, which is why most methods return early, or in
     * moveCamera store the target for later.
     */
    private GoogleMap map;
    /**
     * Updated on every camera change. mPreviousCenter holds the centre seen at the previous
     * stop-poll check, and equal values tell the poll the camera has stopped.
     */
    private LatLng mCurrentCenter;
    private LatLng mPreviousCenter;
    /**
     * Camera target as of the last camera change that was not a pinch zoom, or as of map load;
     * used as the centre for car searches, geocoding and ETA requests.
     */
    private double cameraLat, cameraLon;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the view; ETA results and the stop-moving poll run there.
     */
    private Handler handler = new Handler();
    private CarInfoLoader carInfoLoader;
    /**
     * Screen density, used to scale the per-event pinch zoom limit; field initializers run after
     * the super constructor, so getContext() is already available here.
     */
    float density = getContext().getResources().getDisplayMetrics().density;
    /**
     * Centre, time and car class of the last ETA request that was sent. A zero time, a 0,0 centre
     * or a change of the reservation's car class makes the next setETA call send a request.
     */
    private double etaLat = 0;
    private double etaLon = 0;
    private long etaTime = 0;
    private String etaCarClass;
    /**
     * Set when a drag passes MOVEMENT_THRESHOLD and lets a non-forced setETA send a request;
     * ACTION_DOWN clears it, and so does sending a request.
     */
    private boolean isMovedMapEnough = false;
    /**
     * True from the first ACTION_MOVE until the stop poll decides the camera settled, or until
     * clearMovingStatus; while it is true, processCars does nothing.
     */
    private boolean isMovingMap = false;
    /**
     * Latest closest-car result, taken when the loader reports a successful request.
     */
    private Map<CarKey, LinkedList<CarListEntry>> carMap;
    /**
     * Cars currently drawn, keyed by CarKey; as a ConcurrentHashMap its iterators tolerate the
     * removals made while the loops below walk it.
     */
    private Map<CarKey, AnimationItem> carsOnMap = new ConcurrentHashMap<>();
    /**
     * Ids of ETA requests not yet answered; a result reaches onETAChanged only when removing its
     * id leaves the set empty.
     */
    private Set<String> ETARequestSet = Collections.synchronizedSet(new HashSet<String>());
    private MobileMapViewCallback mapViewCallback = SIMPLE_MOBILE_MAP_VIEW_CALLBACK;
    /**
     * Target saved by moveCamera before the map exists and applied in onMapReady; only the latest
     * call is kept.
     */
    private LatLng locationToMoveMapOnReady = null;
    /**
     * Position of the last single-pointer ACTION_DOWN, the origin for measuring how far a drag
     * went.
     */
    private float xTap = 0;
    private float yTap = 0;
    /**
     * True from the first touch event until ACTION_UP or ACTION_CANCEL; while it is true, the stop
     * poll keeps running.
     */
    private boolean screenTouched = false;
    /**
     * Drag distance in pixels, the unit MotionEvent coordinates use, past which the map counts as
     * moved enough for a new ETA.
     */
    private final float MOVEMENT_THRESHOLD = 30;
    /**
     * The map view whose callback the car list store holds, so onDestroy leaves a newer view's
     * callback in place.
     */
    private static MobileMapView2 carListStoreOwner;


    private GoogleMap getMap() {
        return map;
    }

    private void setMap(GoogleMap map) {
        this.map = map;
    }

    public MobileMapView2(Context context) {
        super(context);
    }

    public MobileMapView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MobileMapView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MobileMapView2(Context context, GoogleMapOptions options) {
        super(context, options);
    }

    /**
     * Forwards the saved state and starts the asynchronous map request; without this call map
     * stays null, and no listeners or store callback are installed.
     */
    public void onMapViewCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * MapsInitializer runs before the map is requested so that factories such as
     * CameraUpdateFactory and BitmapDescriptorFactory can be used; the map itself arrives later in
     * onMapReadyCallback.
     */
    private void init() {
        MapsInitializer.initialize(getContext());
        this.getMapAsync(onMapReadyCallback);
    }

    /**
     * Must be called instead of onResume. It turns on the my-location layer when the map is
     * already ready.
     */
    public void onMapViewResume (){
        super.onResume();
        if (getMap() != null) getMap().setMyLocationEnabled(true);
    }

    @Override
    public void onDestroy() {
        // A map view built since then may have set its own callback; only this view's is removed.
        if (carListStoreOwner == this) {
            carListStoreOwner = null;
            CarListStoreFactory.getInstance().setCallback(null);
        }
        super.onDestroy();
    }

    /**
     * Polls until the map stops moving. It reports onStopMovingMap and clears isMovingMap when no
     * drag happened and no finger is down, or when no finger is down and the centre equals the one
     * stored at the last check; otherwise it stores the centre and checks again 250 ms later.
     * Example: a fling still moving at release+150 ms is checked again at +400, +650 and so on,
     * until two successive checks see the same centre.
     */
    private void checkForMapAnimationPosition() {
        if(!(isMovingMap || screenTouched) || (!screenTouched
                        && mPreviousCenter != null
                        && null != mPreviousCenter
                        && ((mPreviousCenter).equals(mCurrentCenter)))) {
                mapViewCallback.onStopMovingMap();
                isMovingMap = false;
            } else {
                // mCurrentCenter keeps changing through the camera listener between checks, so the
                // stored copy is what the next check compares against.
                mPreviousCenter = mCurrentCenter;
                handler.postDelayed(mMapCheckerRunnable, 250);
            }
    }

    /**
     * Installs the camera-change and map-loaded listeners. Both point the loader at the camera
     * target, set carInfoLoaderCallback and start the loader if it is not running, so whichever
     * event comes first starts loading.
     */
    private void setListeners() {
            if (getMap() != null) {
                getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        // The centre is taken on every change, even during a pinch, so the stop
                        // poll still sees the camera moving.
                        mCurrentCenter = cameraPosition.target;

                        // Camera changes caused by the custom pinch zoom are skipped; processCars
                        // or the next single-pointer event clears isZooming.
                        if ((cameraPosition != null) && !isZooming) {
                            Logger.print(TAG, "onCameraChange listener was started");

                            cameraLat = cameraPosition.target.latitude;
                            cameraLon = cameraPosition.target.longitude;

                            // Geocoding the centre is requested only once the host has a current
                            // location and the loader is already running; earlier changes send no
                            // geocoder request.
                            if (mapViewCallback.getCurrentLocation() != null && carInfoLoader.isStarted()) {
                                mapViewCallback.startGeocoderRequest(getCameraLat(), getCameraLon());
                            }

                            VisibleRegion vr = getMap().getProjection().getVisibleRegion();
                            float[] dr = new float[1];
                            Location.distanceBetween(cameraLat, cameraLon, cameraLat, vr.latLngBounds.southwest.longitude, dr);

                            Ws_ParamCar param = new Ws_ParamCar(cameraLat, cameraLon, 20D, null, 1000);
                            param.setAskAffiliate(AppState.getInitParameters(getContext()).isAskForAffiliateCars());

                            Logger.print(TAG, "onCameraChangeListener - calling set parameters for Car info loader");

                            // Replaces the loader's search with one centred on the new camera
                            // target.
                            carInfoLoader.setParameters(param, false);
                            if (!carInfoLoader.isStarted()) {
                                carInfoLoader.setCallback(carInfoLoaderCallback);
                                // A failed start is printed and swallowed; the loader stays
                                // unstarted, so the next camera change tries again.
                                try {
                                    carInfoLoader.start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Every accepted camera change drops markers for cars missing from the
                            // store's nearby result, then redraws without forcing an ETA.
                            cleanupAndUpdateCars(true, false);
                        }
                    }
                });

                getMap().setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        // The host is told first, and the camera target then becomes the search
                        // and geocoding centre.
                        mapViewCallback.onMapLoaded();

                        CameraPosition camPosition = getMap().getCameraPosition();
                        cameraLat = camPosition.target.latitude;
                        cameraLon = camPosition.target.longitude;

                        mapViewCallback.startGeocoderRequest(getCameraLat(), getCameraLon());

                        // Existing parameters that have a position only get their latitude and
                        // longitude moved; when there are none, or they lack a position, a new
                        // parameter object is set instead.
                        if (carInfoLoader.getParameters() == null) {
                            Ws_ParamCar param = new Ws_ParamCar(cameraLat, cameraLon, 20D, null, 1000);
                            param.setAskAffiliate(AppState.getInitParameters(getContext()).isAskForAffiliateCars());
                            carInfoLoader.setParameters(param, true);
                        } else if (carInfoLoader.getParameters().getParamlatlng() != null) {
                            carInfoLoader.getParameters().getParamlatlng().setLatitude(cameraLat);
                            carInfoLoader.getParameters().getParamlatlng().setLongitude(cameraLon);
                        } else {
                            Ws_ParamCar param = new Ws_ParamCar(cameraLat, cameraLon, 20D, null, 1000);
                            param.setAskAffiliate(AppState.getInitParameters(getContext()).isAskForAffiliateCars());
                            carInfoLoader.setParameters(param, true);
                        }

                        if (!carInfoLoader.isStarted()) {
                            carInfoLoader.setCallback(carInfoLoaderCallback);
                            try {
                                carInfoLoader.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
    }

    /**
     * Registered with the shared store in onMapReady; each store update redraws the markers
     * without forcing an ETA.
     */
    private CarListStore.Callback carListStoreCallback = new CarListStore.Callback() {
        @Override
        public void onStoreUpdated(CarListStore store) {
            processCars(store, "onStoreUpdated", false);
        }
    };
    /**
     * On a successful load, queries the store for cars of the reservation's car class around the
     * last camera centre and forces an ETA request; an empty or null result reports
     * onETAChanged(-1) at once. Failed loads change nothing.
     */
    private CarInfoLoader.Callback carInfoLoaderCallback = new CarInfoLoader.Callback() {
        @Override
        public void onRequestFinished(CarInfoLoaderResult result) {
            if (result.getStatus() == CarInfoLoaderResult.RequestStatus.OK) {
                carMap = CarListStoreFactory.getInstance().getClosestCars(AppState.getCurrentReservation(getContext()).getCarClass().getCarClass().getCarClassId(), getCameraLat(), getCameraLon(), 100, 32000, false);
                if (carMap == null || carMap.isEmpty()) {
                    mapViewCallback.onETAChanged(-1);
                } else {
                    setETA(getContext(), new LatLng(cameraLat, cameraLon), carMap, "carInfoLoader.onRequestFinished", true);
                }
            }
        }

        @Override
        public void onStopped() { }
    };

    /**
     * Runs once the map is available. It configures UI settings (rotation, controls and toolbar
     * off, built-in zoom gestures on), installs listeners, geocodes the last passive location into
     * the reservation map fragment's address, registers this view with the store and applies any
     * pending moveCamera target.
     */
    private OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            setMap(googleMap);
            if(getMap() != null) {
                getMap().getUiSettings().setMapToolbarEnabled(false);
                getMap().getUiSettings().setMyLocationButtonEnabled(false);
                getMap().getUiSettings().setCompassEnabled(false);
                getMap().getUiSettings().setZoomControlsEnabled(false);
                getMap().getUiSettings().setRotateGesturesEnabled(false);
                getMap().getUiSettings().setIndoorLevelPickerEnabled(false);
                getMap().getUiSettings().setZoomGesturesEnabled(true);

                // The my-location layer is turned on here, and again by onMapViewResume once the
                // map exists.
                getMap().setMyLocationEnabled(true);

                getMap().setBuildingsEnabled(true);
                getMap().setIndoorEnabled(false);

                // Listeners are installed after setMap because they call getMap() themselves.
                setListeners();

                LocationManager mLocationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

                if (mLocationManager != null) {
                    // The last passive location can be null, and then no address is set here;
                    // geocoder errors are ignored.
                    Location locationFromLastSession = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    if (locationFromLastSession != null) {
                        DeviceUtils.executeAsyncTask(new GeocoderTask(getContext(), locationFromLastSession.getLatitude(), locationFromLastSession.getLongitude(), new GeocoderTask.Callback() {
                            @Override
                            public void onSuccess(Ws_Address addr) {
                                AppFragmentFactory.getReservationMapFragment(getContext(), false).setCurrentAddress(addr);
                            }

                            @Override
                            public void onError(String msg) {
                            }
                        }));
                    }
                }

                // Replaces whatever callback the store held; carListStoreOwner records this view
                // so onDestroy clears only its own registration.
                CarListStoreFactory.getInstance().setCallback(carListStoreCallback);
                carListStoreOwner = MobileMapView2.this;

                // A camera move requested before the map existed is applied now, always without
                // animation.
                if (locationToMoveMapOnReady != null) {
                    moveCamera(locationToMoveMapOnReady.latitude, locationToMoveMapOnReady.longitude, false);
                }
            }
        }
    };

    /**
     * Posted on release or cancel, and re-posted by checkForMapAnimationPosition itself, forming
     * the polling loop.
     */
    private Runnable mMapCheckerRunnable = new Runnable() {
        @Override
        public void run() {
            checkForMapAnimationPosition();
        }
    };

    /**
     * Rebuilds markers from the store around the current camera target, and does nothing while a
     * drag is in progress. Invisible markers are removed first. Each store car is then merged from
     * its entries and is animated, created, or queued for directions, until markers plus queued
     * cars reach the configured maximum. The queued cars go to calculateDirections at the end.
     */
    private void processCars(CarListStore store, String caller, boolean forceEta) {
        if (getMap() != null) {
            boolean animateCarsOnTheMap= Config.isAnimateCarsOnTheMap();

            Logger.print(TAG, "processCars(" + caller + ") was called " + System.currentTimeMillis());

            if (!isMovingMap) {
                Map<CarKey, LinkedList<CarListEntry>> cars =
                        store.getClosestCars(AppState.getCurrentReservation(getContext()).getCarClass().getCarClass().getCarClassId(), getMap().getCameraPosition().target.latitude,
                                getMap().getCameraPosition().target.longitude, 20, 32000, true);

                Logger.print(TAG, "processCars(" + caller + ") -> setEta for  " + cars.size() + " ts = " + System.currentTimeMillis());

                // A pending pinch flag is cleared here, so the next camera change updates the
                // search again.
                if (isZooming) {
                    isZooming = false;
                }

                if (forceEta) {
                    setETA(getContext(), new LatLng(getCameraLat(), getCameraLon()), cars, "processCars", false);
                }

                List<Ws_CarInfo> toGoogle = new ArrayList<Ws_CarInfo>();

                Logger.print(TAG, "processCars(" + caller + ") cars in the area = " + cars.entrySet().size());

                // A marker is removed through the iterator as soon as its last known position
                // falls outside the visible bounds.
                Iterator<Map.Entry<CarKey, AnimationItem>> it2 = carsOnMap.entrySet().iterator();
                while (it2.hasNext()) {
                    Map.Entry<CarKey, AnimationItem> entry2 = it2.next();
                    if (!isCarVisible(entry2.getValue().getCarInfo())) {
                        entry2.getValue().removeMarker();
                        it2.remove();
                    }
                }
                Iterator<Map.Entry<CarKey, LinkedList<CarListEntry>>> it = cars.entrySet().iterator();


                while (it.hasNext()) {
                    Map.Entry<CarKey, LinkedList<CarListEntry>> entry = it.next();

                    LinkedList<CarListEntry> entryList = entry.getValue();
                    CarKey key = entry.getKey();
                    // Merged copy of all store entries for this car; null when the entry list is
                    // empty.
                    Ws_CarInfo car = getCarInfoForAnimation(entryList);

                    if(car == null) {
                        continue;
                    }

                    // When both previous coordinates differ from the current ones, the previous
                    // position is reset to the current one plus 0.00005 on each axis; for example
                    // a lat of 40.0 gives a prevLat of 40.00005.
                    if ((car.getPrevLat() != car.getLat()) && (car.getPrevLng() != car.getLng())) {
                        car.setPrevLat(car.getLat() + 0.00005);
                        car.setPrevLng(car.getLng() + 0.00005);
                    }

                    if (!isCarVisible(car)) continue;

                    // A known car changes only when the store has a newer GPS time than the drawn
                    // one. With route points it is animated, but only after the current animation
                    // finishes; without them, the drawn position and time become the previous ones
                    // and the car waits for a directions result.
                    if (carsOnMap.containsKey(key)) {

                        if (!isCarVisible(car)) {
                            Logger.print(TAG, "processCars(" + caller + ")Removing invisible car");
                            carsOnMap.get(key).removeMarker();
                            carsOnMap.remove(key);
                        } else {
                            if (carsOnMap.get(key).getCarInfo().getGpsDtm().before(car.getGpsDtm())) {
                                if (car.getCoordList() != null && !car.getCoordList().isEmpty()) {
                                    if (carsOnMap.get(key).isAnimationFinished()) {
                                        carsOnMap.get(key).updateAndAnimate(car, animateCarsOnTheMap);
                                        // Entries that fed an animation are flagged as marked in
                                        // the store.
                                        markAll(entryList);
                                    }
                                } else {
                                    car.setPrevGpsDtm(carsOnMap.get(key).getCarInfo().getGpsDtm());
                                    car.setPrevLat(carsOnMap.get(key).getCarInfo().getLat());
                                    car.setPrevLng(carsOnMap.get(key).getCarInfo().getLng());
                                    toGoogle.add(car);
                                }
                            }
                        }

                    } else {
                        // New cars are added only while markers plus queued cars stay below
                        // getMaxCarsOnMap; queued cars count because they become markers once
                        // directions return. Example: with a max of 10, 8 markers and 1 queued car
                        // (9 < 10), one more is let in, and the sum then hits 10.
                        if (carsOnMap.keySet().size() + toGoogle.size() < AppState.getInitParameters(getContext()).getMaxCarsOnMap()) {
                            if (car.getCoordList() != null && !car.getCoordList().isEmpty()) {
                                AnimationItem item = AnimationItemFactory.getAnimationItem(getContext(), car, getMap(), AppState.getCurrentReservation(getContext()).getCarClass().getCarClass().getCarClassId(), animateCarsOnTheMap, animatorItemCallback, false);
                                carsOnMap.put(key, item);
                                markAll(entryList);
                            } else {
                                toGoogle.add(car);
                            }
                        } else {
                            Logger.print(TAG, "processCars(" + caller + ") to many cars");
                        }
                    }

                    // Scanning stops once markers plus queued cars equal the maximum.
                    if (carsOnMap.keySet().size() + toGoogle.size() == AppState.getInitParameters(getContext()).getMaxCarsOnMap()) {
                        Logger.print(TAG, "processCars(" + caller + ") to many cars - break");
                        break;
                    }
                }
                // Cars queued without route points are sent for directions; results arrive in
                // CarDirectionTaskCallBack.
                calculateDirections(toGoogle);
            } else {
                Logger.print(TAG, "processCars(" + caller + ") was stopped because we're moving camera");
            }
        }
    }

    /**
     * Sends an ETA matrix request unless the last one is still current. A request goes out when it
     * is forced, when none was sent yet, when the last centre is 0,0, when a finished drag moved
     * the map enough, or when the reservation's car class differs from the last one. It records
     * the new centre, time and class, sends the newest entry of each car (at most the 10 nearest),
     * and reports the smallest time, or -1.
     */
    private void setETA(Context context, final LatLng latLng, Map<CarKey, LinkedList<CarListEntry>> cars, final String caller, boolean force) {
        Logger.print(TAG, "setEta was called  by " + caller + " for etaTime = " + etaTime + ", etaLat = " + etaLat + ", etaLon = " + etaLon + ", etaCarClass = " + etaCarClass + ", ts = " + System.currentTimeMillis());
        if (force || etaTime == 0
                || (etaLat == 0 && etaLon == 0)
                || ((isMovedMapEnough && !isMovingMap)
                || !AppState.getCurrentReservation(getContext()).getCarClass().getCarClass().getCarClassId().equals(etaCarClass))) {

            if (cars != null) {
                isMovedMapEnough = false;
                // Each request gets a random id so that replies can be filtered. Example: requests
                // A then B are sent; if A returns first, the set still holds B and A's value is
                // dropped; B's reply then empties the set and is reported.
                final String reqId = StringUtils.randomString(20, true, true);
                ETARequestSet.add(reqId);
                etaTime = System.currentTimeMillis();
                etaLat = latLng.latitude;
                etaLon = latLng.longitude;
                etaCarClass = AppState.getCurrentReservation(getContext()).getCarClass().getCarClass().getCarClassId();
                List<Ws_CarInfo> carList = new ArrayList<Ws_CarInfo>();
                Iterator<Map.Entry<CarKey, LinkedList<CarListEntry>>> it = cars.entrySet().iterator();
                while (it.hasNext()) {
                    // peekLast takes the newest entry of each car; cars with an empty list or no
                    // car info are skipped.
                    CarListEntry entry = it.next().getValue().peekLast();
                    if (entry != null && entry.getCarInfo() != null) {
                        carList.add(entry.getCarInfo());
                    }
                }
                // With no usable car, -1 is posted like a real reply, so the id is removed and the
                // empty-set rule still applies.
                if (carList.isEmpty()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ETARequestSet.remove(reqId);
                            if (ETARequestSet.isEmpty())
                                mapViewCallback.onETAChanged(-1);
                        }
                    });
                } else {
                    // Cars are sorted by distance from latLng only when more than 10 need
                    // trimming; equal distances compare as equal.
                    if (carList.size() > 10) {
                        Collections.sort(carList, new Comparator<Ws_CarInfo>() {
                            @Override
                            public int compare(Ws_CarInfo lhs, Ws_CarInfo rhs) {
                                double dist1 = GPSUtils.distFrom(lhs.getLat(), lhs.getLng(), latLng.latitude, latLng.longitude);
                                double dist2 = GPSUtils.distFrom(rhs.getLat(), rhs.getLng(), latLng.latitude, latLng.longitude);

                                return dist1 > dist2 ? 1 : dist1 < dist2 ? -1 : 0;
                            }
                        });
                    }

                    // only the 10 closest cars are sent for the ETA matrix
                    SellarelUtils.getETAMatrix(getContext(), latLng, carList.size() > 10 ? carList.subList(0, 10) : carList, new SellarelUtils.GetMatrixCallback() {
                        @Override
                        public void onSuccess(final Ws_ETAMatrixResult res) {
                            Logger.print(TAG, "setEta was finished  by " + caller + " for etaTime = " + etaTime + ", etaLat = " + etaLat + ", etaLon = " + etaLon + ", etaCarClass = " + etaCarClass + ", ts = " + System.currentTimeMillis());
                            // 9999999 is a sentinel; if it survives, no car returned a time and -1
                            // is reported. Example: times 7, 3 and 12 give 3.
                            int eta = 9999999;
                            if (res.getCarETAList() != null && !res.getCarETAList().isEmpty()) {
                                Iterator<Ws_ETAMatrixResult.Ws_CarETA> it = res.getCarETAList().iterator();
                                while (it.hasNext()) {
                                    Ws_ETAMatrixResult.Ws_CarETA item = it.next();
                                    if (item.getTimeMin() < eta) eta = item.getTimeMin();
                                }
                            }

                            final int finalEta = eta == 9999999 ? -1 : eta;

                            // The result is posted to the handler, so the set update and the
                            // callback run on its looper thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ETARequestSet.remove(reqId);
                                    if (ETARequestSet.isEmpty())
                                        mapViewCallback.onETAChanged(finalEta);
                                }
                            });
                        }

                        @Override
                        public void onError(final String msg) {
                            // An error also removes the id, and reports -1 only if no other
                            // request is still pending.
                            Logger.print(TAG, "setEta was finished  with error by " + caller + " for etaTime = " + etaTime + ", etaLat = " + etaLat + ", etaLon = " + etaLon + ", etaCarClass = " + etaCarClass + ", ts = " + System.currentTimeMillis());
                            Logger.print(TAG, "Sellarel ETA error " + msg);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ETARequestSet.remove(reqId);
                                    if (ETARequestSet.isEmpty())
                                        mapViewCallback.onETAChanged(-1);
                                }
                            });
                        }
                    });
                }
            } else {
                // A null car map sends nothing and leaves the stored ETA state unchanged.
                Logger.print(TAG, "setEta() - skip eta call");
            }
        } else {
            Logger.print(TAG, "setEta() - skip eta call");
        }
    }

    /**
     * Chooses the direction server from the init parameters, OSRM or the enterprise Google type,
     * and runs one task for the whole list; a null or empty list does nothing.
     */
    private void calculateDirections(List<Ws_CarInfo> toGoogle) {
        if (toGoogle != null && !toGoogle.isEmpty()) {
            CarDirectionsTask.CarDirectionsTaskType type;
            if (AppState.getInitParameters(getContext()).isUseOSRMAsDirectionServer()) {
                type = CarDirectionsTask.CarDirectionsTaskType.OSRM;
            } else {
                type = CarDirectionsTask.CarDirectionsTaskType.GOOGLE_ENTERPRISE;
            }
            CarDirectionsTask task = CarDirectionsTask.getCarDirectionsTask(getContext(), carDirectionsTaskCallback, type);
            task.execute(toGoogle);
        }
    }

    /**
     * One shared callback instance serves every directions task this view starts.
     */
    private CarDirectionTaskCallBack carDirectionsTaskCallback = new CarDirectionTaskCallBack();

    /**
     * Receives cars back from the directions task. Existing markers are updated and animated;
     * unknown keys get a new animation item. Cars still without route points are skipped, and
     * errors are ignored.
     */
    class CarDirectionTaskCallBack implements CarDirectionsTask.Callback {
        @Override
        public void onSuccess(List<Ws_CarInfo> carInfoList) {
            boolean animateCarsOnTheMap = Config.isAnimateCarsOnTheMap();

            Iterator<Ws_CarInfo> it = carInfoList.iterator();
            while (it.hasNext()) {
                Ws_CarInfo carInfo = it.next();
                // Key built from the same three fields as in onAnimationFinished.
                CarKey key = new CarKey(carInfo.getCompId(), carInfo.getCarId(), carInfo.getAffSysComp());
                if (carInfo.getCoordList() == null || carInfo.getCoordList().isEmpty()) continue;

                if (carsOnMap.containsKey(key)) {
                    carsOnMap.get(key).updateAndAnimate(carInfo, animateCarsOnTheMap);
                } else {
                    carsOnMap.put(key,
                            AnimationItemFactory.getAnimationItem(getContext(), carInfo,
                                    getMap(),
                                    AppState.getCurrentReservation(getContext()).getCarClass().getCarClass().getCarClassId(),
                                    animateCarsOnTheMap,
                                    animatorItemCallback,
                                    false));
                }
            }
        }

        @Override
        public void onError(String msg) {
        }
    }

    /**
     * True only when the car is non-null, the map exists and the car's current position lies
     * inside the visible region's bounds; the previous position is not checked.
     */
    private boolean isCarVisible(Ws_CarInfo car) {
        boolean res = false;
        if (car != null && getMap() != null) {
            double lat = car.getLat();
            double lon = car.getLng();
            LatLngBounds bounds = getMap().getProjection().getVisibleRegion().latLngBounds;
            if (bounds != null) {
                res = bounds.contains(new LatLng(lat, lon));
            }
            Logger.print(TAG, "car " + car.toString() + " lat = " + car.getLat() + " lon = " + car.getLng() + " visible = " + res);
        }
        return res;
    }

    /**
     * Redraws the markers from the shared store; forceEta makes processCars send an ETA request as
     * well.
     */
    private void updateCars(boolean forceEta) {
        processCars(CarListStoreFactory.getInstance(), "getMap()View.updateCars", forceEta);
    }

    /**
     * Non-forced ETA update around the last camera centre, called after a drag that moved the map
     * enough; setETA decides from its own state whether to send.
     */
    private void updateETA() {
        setETA(getContext(), new LatLng(getCameraLat(), getCameraLon()),
                CarListStoreFactory.getInstance().getClosestCars(AppState.getCurrentReservation(getContext()).getCarClass().getCarClass().getCarClassId(), getCameraLat(), getCameraLon(), 20, 32000, false),
                "updateETA()", false);
    }

    /**
     * The touch is processed before it is passed on, so the moving state and gesture settings are
     * updated first.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        processTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    public void setMobileMapViewCallback(MobileMapViewCallback callback) {
        // Passing null restores the no-op callback.
        this.mapViewCallback = callback == null ? SIMPLE_MOBILE_MAP_VIEW_CALLBACK : callback;
    }

    public double getCameraLat() {
        return cameraLat;
    }

    public double getCameraLon() {
        return cameraLon;
    }

    /**
     * These setters change only the stored centre, not the camera; the next accepted camera change
     * overwrites them.
     */
    public void setCameraLat(double cameraLat) {
        this.cameraLat = cameraLat;
    }

    public void setCameraLon(double cameraLon) {
        this.cameraLon = cameraLon;
    }

    public void setCarInfoLoader(CarInfoLoader carInfoLoader) {
        this.carInfoLoader = carInfoLoader;
    }

    /**
     * Centres the camera at zoom 15, animated or immediate. Before the map is ready the target is
     * stored and applied in onMapReady without animation, whatever animate was.
     */
    public void moveCamera(double lat, double lng, boolean animate) {
        if (getMap() == null) {
            locationToMoveMapOnReady = new LatLng(lat, lng);
        } else {
            LatLng myLatLng = new LatLng(lat, lng);
            CameraPosition myPosition = new CameraPosition.Builder().target(myLatLng).zoom(15).build();
            if (animate) {
                getMap().animateCamera(CameraUpdateFactory.newCameraPosition(myPosition));
            } else {
                getMap().moveCamera(CameraUpdateFactory.newCameraPosition(myPosition));
            }
        }
    }

    /**
     * Squared distance between the first two pointers at the previous pinch event; -1 means there
     * is no baseline yet.
     */
    private float multitouchDist = -1;
    /**
     * True while two or more pointers are down, so the camera changes caused by the custom zoom
     * start no new car search.
     */
    private boolean isZooming = false;

    /**
     * Does nothing before the map is ready. The first touch marks the screen touched and reports
     * onStartMovingMap unless the map is already moving. Multi-pointer events drive a custom zoom.
     * Single-pointer events record the press point, lock the loader during drags, and on release
     * trigger an ETA update and the stop poll.
     */
    private void processTouchEvent(MotionEvent event) {
        if (getMap() != null) {
            if (!screenTouched) {
                if (!isMovingMap) {
                    mapViewCallback.onStartMovingMap();
                }
                screenTouched = true;
            }

            if (event.getPointerCount() > 1) {
                isZooming = true;

                // The map's own scroll and zoom gestures are off while two pointers are down, so
                // only the custom zoom below moves the camera; the single-pointer branch turns
                // them back on.
                getMap().getUiSettings().setScrollGesturesEnabled(false);
                getMap().getUiSettings().setZoomGesturesEnabled(false);

                float x1 = event.getX(0);
                float y1 = event.getY(0);
                float x2 = event.getX(1);
                float y2 = event.getY(1);
                if (multitouchDist == -1) {
                    multitouchDist = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
                } else {
                    float newMTD = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
                    // The zoom step is the change in squared pointer distance divided by 80000,
                    // clamped to ±0.245/density. Example: at density 2 the limit is 0.1225; going
                    // from 40000 to 48000 gives 0.1, applied as is, and from 40000 to 60000 gives
                    // 0.25, clamped to 0.1225. Spreading the fingers zooms in and pinching zooms
                    // out.
                    float newZoom = (newMTD - multitouchDist) / 80000f;
                    float zoomLimit = 0.245f / density;

                    // Sign times clamped magnitude; an unchanged distance gives 0/0, which is NaN
                    // and is skipped below.
                    newZoom = (newZoom / Math.abs(newZoom)) * Math.min(zoomLimit, Math.abs(newZoom));

                    if(!Float.isNaN(newZoom)) {
                        getMap().moveCamera(CameraUpdateFactory.zoomBy(newZoom));
                    }
                    multitouchDist = newMTD;
                }
            } else {
                isZooming = false;

                getMap().getUiSettings().setScrollGesturesEnabled(true);
                getMap().getUiSettings().setZoomGesturesEnabled(true);

                // Resetting the baseline makes the next pinch start fresh instead of jumping by
                // the change since the last one.
                multitouchDist = -1;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    xTap = event.getX();
                    yTap = event.getY();
                    // A new press starts a new drag measurement.
                    isMovedMapEnough = false;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (!isMovingMap) {
                        isMovingMap = true;
                    }
                    // The loader is locked on each move event and unlocked only on release or
                    // cancel.
                    carInfoLoader.lockLoading();
                    // The drag counts once the finger is more than 30 px from the press point
                    // along x or y and more than 30 px away in a straight line. Example: 20 px
                    // right and 25 px down is 32 px away but passes neither axis, so it does not
                    // count; 31 px right does.
                    if ((Math.abs(xTap - event.getX()) > MOVEMENT_THRESHOLD ||
                            Math.abs(yTap - event.getY()) > MOVEMENT_THRESHOLD) &&
                            (event.getX() - xTap) * (event.getX() - xTap) +
                                    (event.getY() - yTap) * (event.getY() - yTap)
                                    > MOVEMENT_THRESHOLD * MOVEMENT_THRESHOLD) {
                        isMovedMapEnough = true;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Release ends the drag. After unlocking, a drag that moved enough requests an
                    // ETA update, and the stop poll is restarted 150 ms out, replacing any pending
                    // poll.
                    carInfoLoader.unlockLoading();
                    if (isMovedMapEnough) {
                        updateETA();
                        isMovedMapEnough = false;
                    }
                    if (screenTouched) {
                        screenTouched = false;
                        handler.removeCallbacks(mMapCheckerRunnable);
                        handler.postDelayed(mMapCheckerRunnable, 150);
                    }
                } else if (event.getAction() > 3) {
                    Logger.print(TAG, "another action " + event.getAction());
                }
            }
        }
    }

    /**
     * When a marker's animation ends, checks the store for a newer fix. A newer, moved and visible
     * fix continues the animation, or requests directions when it has no route list. Otherwise the
     * marker is removed if its item is ready to remove or the new fix, or the lack of one, is off
     * screen.
     */
    private AnimatorItemCallback animatorItemCallback = new AnimatorItemCallback() {

        @Override
        public void onAnimationFinished(Ws_CarInfo car) {
            boolean animateCarsOnTheMap= Config.isAnimateCarsOnTheMap();

            CarKey key = new CarKey(car.getCompId(), car.getCarId(), car.getAffSysComp());
            if (carsOnMap.containsKey(key)) {
                CarListStore store = CarListStoreFactory.getInstance();
                // The entries are merged the same way as in processCars.
                LinkedList<CarListEntry> entryList = store.getCar(new CarKey(car.getCompId(), car.getCarId(), car.getAffSysComp()), true);
                Ws_CarInfo newCar = getCarInfoForAnimation(entryList);
                if (newCar != null && newCar.getGpsDtm().after(car.getGpsDtm())
                        && (newCar.getPrevLat() != newCar.getLat()) && (newCar.getPrevLng() != newCar.getLng()) && isCarVisible(newCar)) {
                    if (newCar.getCoordList() != null) {
                        carsOnMap.get(key).updateAndAnimate(newCar, animateCarsOnTheMap);
                    } else {
                        List<Ws_CarInfo> toGoogle = new ArrayList<Ws_CarInfo>();
                        toGoogle.add(newCar);
                        calculateDirections(toGoogle);
                    }
                    // Entries are marked even when the car was only sent for directions.
                    markAll(entryList);
                } else if (carsOnMap.get(key).isReadyToRemove() || !isCarVisible(newCar)) {
                    carsOnMap.get(key).removeMarker();
                    carsOnMap.remove(key);
                }
            }
        }

    };

    /**
     * Ends the moving state from outside and sets isMovedMapEnough, so processCars runs again and
     * the next non-forced setETA sends a request.
     */
    public void clearMovingStatus() {
        isMovingMap = false;
        isMovedMapEnough = true;
    }

    /**
     * Merges all store entries for one car, oldest first, into a copy of the first entry's
     * Ws_CarInfo, so the store's entries stay as received. Position and GPS time come from the
     * last entry. Route points are appended only while every entry has a non-empty route; once one
     * lacks it, the merged route becomes null. An empty list returns null.
     */
    private Ws_CarInfo getCarInfoForAnimation(LinkedList<CarListEntry> entryList) {
        Ws_CarInfo res = null;
        Iterator<CarListEntry> it = entryList.iterator();
        while (it.hasNext()) {
            CarListEntry entry = it.next();
            if (res == null) {
                res = GsonUtils.fromJson(GsonUtils.toJson(entry.getCarInfo()), Ws_CarInfo.class);
            } else {
                Ws_CarInfo ci = entry.getCarInfo();
                res.setGpsDtm(ci.getGpsDtm());
                res.setLat(ci.getLat());
                res.setLng(ci.getLng());
                if (res.getCoordList() != null && !res.getCoordList().isEmpty()
                        && ci.getCoordList() != null && !ci.getCoordList().isEmpty()) {
                    res.getCoordList().addAll(ci.getCoordList());
                } else {
                    res.setCoordList(null);
                }
            }
        }
        return res;
    }

    /**
     * Sets the marked flag on every entry; processCars and onAnimationFinished call it for the
     * entries they used.
     */
    private void markAll(LinkedList<CarListEntry> entryList) {
        Iterator<CarListEntry> it = entryList.iterator();
        while (it.hasNext()) {
            it.next().setMarked(true);
        }
    }

    /**
     * True while a finger is down, from the first touch event until release or cancel.
     */
    public boolean isMapTouched() {
        return screenTouched;
    }

    /**
     * Removes a marker when forceRemoveMarkers is set and the store's non-null nearby result lacks
     * the car, or when its car class is neither the reservation's class nor one of its child
     * classes; cars with no class are kept. With the icon override on, kept markers get new icons.
     * processCars then runs.
     */
    public void cleanupAndUpdateCars(boolean forceRemoveMarkers, boolean forceEta) {
        if (getMap() != null) {
            String carClassId = AppState.getCurrentReservation(getContext()).getCarClass().getCarClass().getCarClassId();

            // Remove cars with not applicable car class id
            Set<CarKey> keySet = carsOnMap.keySet();
            Map<CarKey, LinkedList<CarListEntry>> cars = CarListStoreFactory.getInstance().getClosestCars(AppState.getCurrentReservation(getContext()).getCarClass().getCarClass().getCarClassId(), getMap().getCameraPosition().target.latitude,
                    getMap().getCameraPosition().target.longitude, 20, 32000, true);

            // Removing from a ConcurrentHashMap while iterating its key set is allowed; the
            // iterator is weakly consistent.
            Iterator<CarKey> it = keySet.iterator();
            while(it.hasNext()) {
                CarKey key = it.next();
                AnimationItem ai = carsOnMap.get(key);
                if((forceRemoveMarkers && cars != null && !cars.containsKey(key)) || (ai != null && ai.getCarInfo() != null &&
                        ai.getCarInfo().getCarClass() != null &&
                        !ai.getCarInfo().getCarClass().equals(carClassId) &&
                        (ai.getCarInfo().getChildCarClassList() == null || !ai.getCarInfo().getChildCarClassList().contains(carClassId)))) {
                    ai.removeMarker();
                    carsOnMap.remove(key);
                } else {
                    if (AppState.getInitParameters(getContext()).isOverrideCarMarkerIcon()) {
                        // Three icons are loaded: a 50 dp default, a 40 dp icon for the car's
                        // class and a 40 dp icon for the reservation's class. Class "SD" maps to
                        // car_marker.png and other classes to car_marker_<class>.png; for example
                        // "LX" gives car_marker_LX.png.
                        Bitmap carIconDefault = IconUtils.loadIcon(getContext(), "car_marker.png", 0, (int) DisplayUtils.dp2pixel(getContext(), 50), IconUtils.ScaleMode.BY_HEIGHT);
                        Bitmap carIcon = IconUtils.loadIcon(getContext(), "car_marker" + ("SD".equals(ai.getCarInfo().getCarClass()) ? "" : "_" + ai.getCarInfo().getCarClass()) + ".png", 0, (int) DisplayUtils.dp2pixel(getContext(), 40), IconUtils.ScaleMode.BY_HEIGHT);
                        Bitmap carIconOverride = null;
                        String carClassCdIconOverride = AppState.getCurrentReservation(getContext()).getCarClass().getCarClass().getCarClassId();

                        if (carClassCdIconOverride != null && AppState.getInitParameters(getContext()).isOverrideCarMarkerIcon()) {
                            carIconOverride = IconUtils.loadIcon(getContext(), "car_marker" + ("SD".equals(carClassCdIconOverride) ? "" : "_" + carClassCdIconOverride) + ".png", 0, (int) DisplayUtils.dp2pixel(getContext(), 40), IconUtils.ScaleMode.BY_HEIGHT);
                        }

                        Marker marker = ai.getMarker();
                        // Preference order: the reservation-class icon, then the car-class icon,
                        // then the default.
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(carIconOverride == null ? (carIcon == null ? carIconDefault : carIcon) : carIconOverride));
                    }
                }
            }

            // Redraws after the cleanup; forceEta passes through to processCars.
            updateCars(forceEta);
        }
    }

    /**
     * Events this view reports to its host: moving start and stop, map loaded, the smallest ETA
     * time or -1, and geocoder requests for the camera centre; getCurrentLocation gates geocoding
     * on camera changes.
     */
    public interface MobileMapViewCallback {
        void setCurrentLocation(Location currentLocation);

        Location getCurrentLocation();

        void onETAChanged(int eta);

        void startGeocoderRequest(double lat, double lon);

        void onMapLoaded();

        void onStartMovingMap();

        void onStopMovingMap();

        void onInitializeError();
    }

    /**
     * No-op default; getCurrentLocation returns null, so camera changes request no geocoding while
     * it is in use.
     */
    public static class SimpleMobileMapViewCallback implements MobileMapViewCallback {

        @Override
        public void setCurrentLocation(Location currentLocation) {

        }

        @Override
        public Location getCurrentLocation() {
            return null;
        }

        @Override
        public void onETAChanged(int eta) {

        }

        @Override
        public void startGeocoderRequest(double lat, double lon) {

        }

        @Override
        public void onMapLoaded() {

        }

        @Override
        public void onStartMovingMap() {

        }

        @Override
        public void onStopMovingMap() {

        }

        @Override
        public void onInitializeError() {

        }
    }

}
