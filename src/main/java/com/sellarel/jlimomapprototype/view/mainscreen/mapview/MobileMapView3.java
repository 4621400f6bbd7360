/*
 * Shows nearby cars as animated markers on a Google map, handles its own pinch zoom and drag
 * detection, and draws an ETA badge and a route line. Position reports arrive through
 * addCarsToAnimate and are queued per CarKey in carsToAnimate. processCars then picks the closest
 * queued cars around an anchor point and removes markers that left the view or that list. It
 * animates or creates AnimationItems in carsOnMap for cars with route coordinates, and sends the
 * rest to a directions task whose callback creates or updates the items. The map arrives
 * asynchronously after onInit, so camera moves wait for onMapReady and many methods do nothing
 * until then. Touch events set isMovingMap and screenTouched; car processing is postponed while
 * the map moves, and a Handler polls every 200–250 ms until the camera settles.
 */
package com.sellarel.jlimomapprototype.view.mainscreen.mapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.carlist.impl.CarKey;
import com.sellarel.jlimomapprototype.fragment.AppFragmentFactory;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.GPSUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.SellarelUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.MathUtils;
import com.sellarel.jlimomapprototype.utils.anim.carmarker.AnimationItem;
import com.sellarel.jlimomapprototype.utils.anim.carmarker.AnimationItemFactory;
import com.sellarel.jlimomapprototype.utils.anim.carmarker.AnimationItemUtils;
import com.sellarel.jlimomapprototype.utils.anim.carmarker.AnimatorItemCallback;
import com.sellarel.jlimomapprototype.utils.google.CarDirectionsTask;
import com.sellarel.jlimomapprototype.utils.google.GeocoderTask;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.Ws_LatLng;
import com.sellarel.ws.obj.car.Ws_CarInfo;
import com.sellarel.ws.obj.geo.Ws_GetDirsResult;
import com.sellarel.ws.obj.geo.Ws_GoogleDirResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

public class MobileMapView3 extends MapView implements IMobileMapView {
    public static final String TAG = MobileMapView3.class.getCanonicalName();

    /**
     * Holds one queued position report for a car, plus the time the wrapper was created, which
     * cleanUpToAnimateMap uses for expiry. processCars sets the status to ANIMATING once it hands
     * the report to an AnimationItem.
     */
    static class CarWrapper {

        enum CarStatus {
            NEW,
            SHOW_NO_ANIMATION,
            ANIMATING,
            ANIMATION_FINISHED,
            ;
        }

        private CarStatus status = CarStatus.NEW;
        /**
         * Creation time in milliseconds, not the car's GPS time, so a report's age is counted from
         * when it was queued.
         */
        private final long wrapperTime;
        private final Ws_CarInfo carInfo;
        /**
         * 120000 ms, that is two minutes; cleanUpToAnimateMap drops wrappers older than this from
         * the queues.
         */
        public static final long WRAPPER_LIVE_TIME = 1000 * 60 * 2;


        CarWrapper(Ws_CarInfo carInfo) {
            this.wrapperTime = System.currentTimeMillis();
            this.carInfo = carInfo;

        }

        Ws_CarInfo getCarInfo() {
            return carInfo;
        }

        CarStatus getStatus() {
            return status;
        }

        void setStatus(CarStatus status) {
            this.status = status;
        }

        long getWrapperTime() {
            return wrapperTime;
        }
    }

    /**
     * The single ETA badge drawn above the car in one-car mode; null when no badge is shown.
     */
    private Marker etaMarker;
    /**
     * checkForMapAnimationPosition compares mPreviousCenter with mCurrentCenter to detect that the
     * camera has stopped; mCurrentCenter is updated on every camera change.
     */
    private LatLng mPreviousCenter;
    private LatLng mCurrentCenter;
    /**
     * Camera target requested before the map was ready; onMapReady applies it once.
     */
    private LatLng locationToMoveMapOnReady = null;
    /**
     * Anchor around which the closest cars are chosen. It is set by
     * setAnchorLocationToShowClosestCars; if still null, processCars takes it once from the camera
     * target and then keeps it.
     */
    private LatLng closestLocationToShowCars = null;
    /**
     * Field initializers run after the MapView constructor, so getContext() is already set here;
     * the density scales the pinch-zoom step limit.
     */
    float density = getContext().getResources().getDisplayMetrics().density;

    /**
     * isMovedMapEnough records that a one-finger drag passed the movement threshold. isMovingMap
     * is raised on the first ACTION_MOVE and cleared only when checkForMapAnimationPosition
     * decides the map has stopped; processCars waits while it is true.
     */
    private boolean isMovedMapEnough = false;
    private boolean isMovingMap = false;

    /**
     * AnimationItems whose markers are currently on the map, keyed by car. Concurrent maps let
     * entries be removed while their views are being iterated without a
     * ConcurrentModificationException.
     */
    private final Map<CarKey, AnimationItem> carsOnMap = new ConcurrentHashMap<>();
    /**
     * Per-car queue of position reports in arrival order, newest at the tail; only the head of
     * each queue is considered when choosing cars to show.
     */
    private final Map<CarKey, LinkedBlockingDeque<CarWrapper>> carsToAnimate = new ConcurrentHashMap<>();

    /**
     * Receives camera-change, map-loaded and move start and stop notifications; replaced through
     * setMobileMapViewCallback.
     */
    private MobileMapViewCallback mapViewCallback = DEFAULT_CALLBACK;

    /**
     * Screen coordinates of the last one-finger ACTION_DOWN, the origin for the drag threshold
     * test.
     */
    private float xTap = 0.0f;
    private float yTap = 0.0f;
    /**
     * True from the first touch event of a gesture until ACTION_UP or ACTION_CANCEL; isMapTouched
     * also reports it.
     */
    private boolean screenTouched = false;
    /**
     * Pixels a finger must travel from the down point before a drag counts as moving the map.
     */
    private final float MOVEMENT_THRESHOLD = 30.0f;
    private boolean showCarsOnMap = true;
    /**
     * Car class to show; null shows every class. A car also matches when the class appears in its
     * child class list.
     */
    private String carClassIdFilter = null;
    /**
     * Created during construction, so it posts to the looper of the thread that built the view.
     */
    private Handler handler = new Handler();
    /**
     * When true, only one queued car is shown and its last queued report is never expired; read
     * and written through synchronized accessors.
     */
    private boolean oneCar = false;
    /**
     * Value last drawn on the ETA badge; it starts at -2 so the first non-negative ETA always
     * differs from it.
     */
    private int etaToDisplay = -2;
    /**
     * Set only in onMapReady and null until then; many methods check for null before using it.
     */
    private GoogleMap map;
    public MobileMapView3(Context context) {
        super(context);

    }

    public MobileMapView3(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public MobileMapView3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MobileMapView3(Context context, GoogleMapOptions options) {
        super(context, options);
    }

    /*
    LISTENERS:
     */
   private OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            // Configures the map once it is delivered. It hides the built-in controls and
            // rotation, keeps zoom gestures, turns on the my-location layer and installs
            // listeners. It then reverse-geocodes the passive provider's last known location to
            // fill in the reservation fragment's current address, and applies any camera move
            // requested before the map existed.
            setMap(googleMap);
            if(getMap()!=null){
                getMap().getUiSettings().setMapToolbarEnabled(false);
                getMap().getUiSettings().setMyLocationButtonEnabled(false);
                getMap().getUiSettings().setCompassEnabled(false);
                getMap().getUiSettings().setZoomControlsEnabled(false);
                getMap().getUiSettings().setRotateGesturesEnabled(false);
                getMap().getUiSettings().setIndoorLevelPickerEnabled(false);
                // Zoom gestures start enabled; processTouchEvent turns them off while two fingers
                // are down and performs its own zoom instead.
                getMap().getUiSettings().setZoomGesturesEnabled(true);
                // The my-location layer is turned on here, and again by onResumeView once the map
                // exists.
                getMap().setMyLocationEnabled(true);
                getMap().setBuildingsEnabled(true);
                getMap().setIndoorEnabled(false);
                getMap().setTrafficEnabled(false);
                setListeners();
                LocationManager mLocationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                if (mLocationManager != null) {
                    // PASSIVE_PROVIDER returns whatever fix was last produced, without starting
                    // location updates; when it is null no address is looked up.
                    Location locationFromLastSession = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    if (locationFromLastSession != null) {
                        // Geocoding runs asynchronously; errors are ignored, and only a success
                        // updates the fragment's address.
                        DeviceUtils.executeAsyncTask(new GeocoderTask(getContext(), locationFromLastSession.getLatitude(), locationFromLastSession.getLongitude(), new GeocoderTask.Callback() {
                            @Override
                            public void onSuccess(Ws_Address addr) {
                                AppFragmentFactory.getReservationMapFragment(getContext(),false).setCurrentAddress(addr);
                            }

                            @Override
                            public void onError(String msg) {

                            }
                        }), new Void[0]);
                    }
                }

                // Moves without animation, so the map opens directly at the requested spot.
                if(locationToMoveMapOnReady!=null){
                    moveCamera(locationToMoveMapOnReady.latitude,locationToMoveMapOnReady.longitude,false);
                }
            }
        }
    } ;

    private void setMap(GoogleMap map) {
        this.map = map;
    }

    private GoogleMap getMap() {
        return map;
    }
    /**
     * Receives the result of a request made by calculateDirections. Each returned car with a
     * non-empty coordinate list either animates its existing item or gets a new AnimationItem;
     * cars returned without coordinates stay off the map.
     */
    class CarDirectionTaskCallBack  implements CarDirectionsTask.Callback{

        @Override
        public void onSuccess(List<Ws_CarInfo> carInfoList) {
            // Read on each callback, so a change of the animation setting applies to the next
            // batch.
            boolean animateCarsOnTheMap = Config.isAnimateCarsOnTheMap();
            for (Iterator<Ws_CarInfo> it = carInfoList.iterator(); it.hasNext(); ) {
                Ws_CarInfo carInfo = it.next();
                CarKey key = new CarKey(carInfo);
                if (carInfo.getCoordList()!=null && !carInfo.getCoordList().isEmpty()) {
                    if (carsOnMap.containsKey(key)) {
                        carsOnMap.get(key).updateAndAnimate(carInfo,animateCarsOnTheMap);
                    } else {
                        // New items carry the current class filter and animatorItemCallback, whose
                        // onAnimationFinished handles the end of this item's animation.
                        carsOnMap.put(key, AnimationItemFactory.getAnimationItem(getContext(), carInfo, getMap(), carClassIdFilter, animateCarsOnTheMap, animatorItemCallback,false));
                    }
                }
            }
            Logger.print("finished");
        }

        @Override
        public void onError(String msg) {

        }
    }
    private CarDirectionTaskCallBack carDirectionsTaskCallback = new CarDirectionTaskCallBack();
    /**
     * Called with the car whose animation ended, and acts only while that car is still in
     * carsOnMap. If getCarInfoToAnimate yields a queued report, the report is animated when it has
     * a later GPS time, differs in both coordinates from its previous point and is visible. A
     * report without a route is sent for directions instead. Otherwise the marker is removed when
     * its item is ready to remove or the car is out of view.
     */
    private AnimatorItemCallback animatorItemCallback = new AnimatorItemCallback() {
        @Override
        public void onAnimationFinished(Ws_CarInfo car) {
            boolean animateCarsOnTheMap = Config.isAnimateCarsOnTheMap();
            CarKey key = new CarKey(car);
            if (carsOnMap.containsKey(key)) {
                LinkedBlockingDeque<CarWrapper> carPositions = carsToAnimate.get(key);
                if (carPositions != null) {
                    CarWrapper carWrapper = getCarInfoToAnimate(carPositions);
                    if (carWrapper != null) {
                        carWrapper.setStatus(CarWrapper.CarStatus.ANIMATING);
                        Ws_CarInfo newCar = carWrapper.getCarInfo();
                        if (newCar != null && newCar.getGpsDtm().after(car.getGpsDtm()) && newCar.getPrevLat() != newCar.getLat() && newCar.getPrevLng() != newCar.getLng() && isCarVisible(newCar)) {
                            if (newCar.getCoordList() != null) {
                                carsOnMap.get(key).updateAndAnimate(newCar,animateCarsOnTheMap);
                            } else {
                                List<Ws_CarInfo> toGoogle = new ArrayList<>();
                                toGoogle.add(newCar);
                                calculateDirections(toGoogle);
                            }
                        } else {
                            if (carsOnMap.get(key).isReadyToRemove() || !isCarVisible(newCar)) {
                                carsOnMap.get(key).removeMarker();
                                carsOnMap.remove(key);
                            }
                        }
                    }
                }
            }
        }
    };

    //map listener
    private float multitouchDist = -1;
    /**
     * isZooming is true while two pointers are down; camera changes are not forwarded then, and
     * processCars clears it. multitouchDist holds the squared distance between the two fingers,
     * with -1 meaning no pinch is in progress.
     */
    private boolean isZooming = false;

    /**
     * Posted 200 ms after the finger lifts, then re-posted every 250 ms until the camera center
     * stops changing.
     */
    private Runnable mMapCheckerRunnable = new Runnable() {

        @Override
        public void run() {
            checkForMapAnimationPosition();
        }

    };

    /**
     * MapsInitializer runs before the map is requested so that factories such as
     * CameraUpdateFactory and BitmapDescriptorFactory can be used; the map itself arrives later
     * through onMapReadyCallback.
     */
    private void init() {
        MapsInitializer.initialize(getContext());
        getMapAsync(onMapReadyCallback);
    }

    /**
     * Sets the camera change and map loaded listeners on the map
     */
    private void setListeners() {
        // Called from onMapReady, after the map has been stored.
        if (getMap() != null) {
            getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // The center is stored even while zooming, so the stop check in
                    // checkForMapAnimationPosition sees every change.
                    mCurrentCenter = cameraPosition.target;

                    // During a custom pinch the host is not told about center changes.
                    if (cameraPosition != null && !isZooming) {
                        Logger.print(TAG, "onCameraChange listener was started");
                        mapViewCallback.onCameraPositionChanged(cameraPosition.target.latitude, cameraPosition.target.longitude);
                    }
                }
            });
            getMap().setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    mapViewCallback.onMapLoaded();
                }
            });
        }
    }

    /**
     * Reconciles the markers on the map with the closest queued cars. While the map is being moved
     * it re-posts itself every 200 ms. Otherwise it takes up to 20 closest cars within radius
     * 32000 of the anchor and drops markers for cars that left the view or that list. It animates
     * or creates items for cars with route coordinates and collects the rest for one directions
     * request. The caller string only labels log lines.
     */
    private void processCars(final String caller) {
        if (getMap() != null) {
            boolean animateCarsOnTheMap = Config.isAnimateCarsOnTheMap();
            Logger.print(TAG, "processCars(" + caller + ") was called " + System.currentTimeMillis());
            if (!isMovingMap) {
                if (closestLocationToShowCars == null) {
                    closestLocationToShowCars = new LatLng(getMap().getCameraPosition().target.latitude,getMap().getCameraPosition().target.longitude);
                }

                // 20 is the maximum number of candidates, and 32000 the radius in the units
                // GPSUtils.distFrom returns.
                List<CarWrapper> cars = getClosestCarsToAnimate(carClassIdFilter, closestLocationToShowCars.latitude, closestLocationToShowCars.longitude, 20, 32000);
                Logger.print(TAG, "processCars(" + caller + ") -> setEta for  " + cars.size() + " ts = " + System.currentTimeMillis());
                // A processing pass clears any pinch flag left set, so camera changes are reported
                // again.
                if (isZooming) isZooming = false;

                Logger.print(TAG, "processCars(" + caller + ") cars in the area = " + cars.size());
                // Removing through the entry iterator is allowed on ConcurrentHashMap; the marker
                // is taken off the map before its entry is dropped.
                for (Iterator<Map.Entry<CarKey, AnimationItem>> it2 = carsOnMap.entrySet().iterator(); it2.hasNext(); ) {
                    Map.Entry<CarKey, AnimationItem> entry2 = it2.next();
                    if (!isCarVisible(entry2.getValue().getCarInfo()) || !carInList(cars, entry2.getValue().getCarInfo())) {
                        entry2.getValue().removeMarker();
                        it2.remove();
                    }
                }
                List<Ws_CarInfo> toGoogle = new ArrayList<>();
                Iterator<CarWrapper> it = cars.iterator();
                while (it.hasNext()) {
                    CarWrapper entry = it.next();
                    Ws_CarInfo car = entry.getCarInfo();
                    if (car == null) continue;
                    // When both previous coordinates differ from the current ones, the previous
                    // point is reset to 0.00005 degrees above the current latitude and longitude.
                    // For example, lat 40.0 gives prevLat 40.00005, so isCarVisible then tests a
                    // point next to the current position.
                    if (car.getPrevLat() != car.getLat() && car.getPrevLng() != car.getLng()) {
                        car.setPrevLat(car.getLat() + 5e-5);
                        car.setPrevLng(car.getLng() + 5e-5);
                    }
                    CarKey carKey = new CarKey(car);
                    // only cars that are visible or already on the map are handled
                    if (isCarVisible(car) || carsOnMap.containsKey(carKey)) {
                        if (carsOnMap.containsKey(carKey)) {
                            // A car already shown but now outside the view is removed at once.
                            if (!isCarVisible(car)) {
                                Logger.print(TAG, "processCars(" + caller + ")Removing invisible car");
                                carsOnMap.get(carKey).removeMarker();
                                carsOnMap.remove(carKey);
                            } else if (carsOnMap.get(carKey).getCarInfo().getGpsDtm().before(car.getGpsDtm())) {
                                if (car.getCoordList() != null && car.getCoordList().isEmpty() == false) {
                                    // A car that is still animating keeps its current animation;
                                    // the newer report stays at the queue head for a later pass.
                                    if (carsOnMap.get(carKey).isAnimationFinished()) {
                                        carsOnMap.get(carKey).updateAndAnimate(car,animateCarsOnTheMap);
                                        entry.setStatus(CarWrapper.CarStatus.ANIMATING);
                                    }
                                } else {
                                    // Without a route, the shown position and time become the
                                    // report's previous values, so the report goes for directions
                                    // starting from where the marker is.
                                    car.setPrevGpsDtm(carsOnMap.get(carKey).getCarInfo().getGpsDtm());
                                    car.setPrevLat(carsOnMap.get(carKey).getCarInfo().getLat());
                                    car.setPrevLng(carsOnMap.get(carKey).getCarInfo().getLng());
                                    toGoogle.add(car);
                                }
                            }
                        } else {
                            // New cars are added only while the shown items plus the cars already
                            // pending directions stay below the configured maximum.
                            if (carsOnMap.keySet().size() + toGoogle.size() < AppState.getInitParameters(getContext()).getMaxCarsOnMap()) {
                                if (car.getCoordList() != null && car.getCoordList().isEmpty() == false) {
                                    AnimationItem item = AnimationItemFactory.getAnimationItem(getContext(), car, getMap(), carClassIdFilter, animateCarsOnTheMap, animatorItemCallback, false);
                                    carsOnMap.put(carKey, item);
                                    entry.setStatus(CarWrapper.CarStatus.ANIMATING);
                                } else {
                                    toGoogle.add(car);
                                }
                            } else {
                                Logger.print(TAG, "processCars(" + caller + ") to many cars");
                            }
                        }
                        // Pending directions requests count toward the maximum. For example, with
                        // a maximum of 10, 8 shown and 2 pending, the loop stops.
                        if (carsOnMap.keySet().size() + toGoogle.size() == AppState.getInitParameters(getContext()).getMaxCarsOnMap()) {
                            Logger.print(TAG, "processCars(" + caller + ") to many cars - break");
                            break; // the maximum number of cars on the map is reached
                        }
                    }
                }
                // All collected cars go in one request; an empty list makes no request.
                calculateDirections(toGoogle);
            } else {
                Logger.print(TAG, "processCars(" + caller + ") was stopped because we're moving camera");
                // Retries with the same caller label until the move ends; each blocked call posts
                // its own retry.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        processCars(caller);
                    }
                }, 200);
            }
        }
    }

    /**
     * Matches by Ws_CarInfo.equals; finds shown items whose car is no longer among the closest
     * cars.
     */
    private boolean carInList(List<CarWrapper> cars, Ws_CarInfo carInfo) {
        for (CarWrapper car : cars) {
            if (car.getCarInfo() != null && car.getCarInfo().equals(carInfo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches a queued car to a key field by field. Company id and affiliate system company must
     * be equal or both null, and the car ids must be equal.
     */
    private boolean carInList(List<CarWrapper> cars, CarKey carKey) {
        for (CarWrapper car : cars) {
            if (car.getCarInfo() != null &&
                    ((car.getCarInfo().getCompId() != null && car.getCarInfo().getCompId().equals(carKey.getCompId())) || (car.getCarInfo().getCompId() == null && carKey.getCompId() == null)) &&
                    (car.getCarInfo().getCarId().equals(carKey.getCarId())) &&
                    ((car.getCarInfo().getAffSysComp() != null && car.getCarInfo().getAffSysComp().equals(carKey.getAffSysComp())) || (car.getCarInfo().getAffSysComp() == null && carKey.getAffSysComp() == null))
                    )
                return true;
        }
        return false;
    }

    /**
     * Builds the candidate list from the head report of each car's queue, after expiring old
     * reports. With neither flag on it returns an empty list. In one-car mode it returns the head
     * of the first non-empty queue found, with no class, distance or GPS-time checks;
     * ConcurrentHashMap does not define its key order. Otherwise it keeps cars that match the
     * class filter, have a GPS time and lie within radius, sorts them nearest first and keeps at
     * most amount.
     */
    private List<CarWrapper> getClosestCarsToAnimate(final String carClassId, final double latitude, final double longitude, int amount, final int radius) {
        List<CarWrapper> res = new ArrayList<>();
        cleanUpToAnimateMap();
        if (isShowOneCar() || isShowCarsOnMap()) {
            if (isShowOneCar()) {
                for (CarKey key : carsToAnimate.keySet()) {
                    CarWrapper carWrapper = carsToAnimate.get(key).peekFirst();
                    if (carWrapper != null) {
                        res.add(carWrapper);
                        break;
                    }
                }
            } else {
                for (CarKey key : carsToAnimate.keySet()) {
                    CarWrapper carWrapper = carsToAnimate.get(key).peekFirst();
                    // A null filter accepts every car; otherwise the car's own class, or one of
                    // its child classes, must equal the filter.
                    if (carWrapper != null && carWrapper.getCarInfo() != null && (carClassId == null || ((carClassId != null) && ((carClassId.equals(carWrapper.getCarInfo().getCarClass())) || ((carWrapper.getCarInfo().getChildCarClassList() != null) && (carWrapper.getCarInfo().getChildCarClassList().contains(carClassId))))))) {
                        if (carWrapper.getCarInfo().getGpsDtm() != null) {
                            double distance = GPSUtils.distFrom(latitude, longitude, carWrapper.getCarInfo().getLat(), carWrapper.getCarInfo().getLng());
                            if (distance <= radius) {
                                res.add(carsToAnimate.get(key).peekFirst());
                            }
                        }
                    }
                }

                // Distances are recomputed for each comparison; for example, cars at 1200 and 500
                // from the point sort as 500 then 1200.
                Collections.sort(res, new Comparator<CarWrapper>() {
                    @Override
                    public int compare(CarWrapper lhs, CarWrapper rhs) {
                        double lDistance = GPSUtils.distFrom(latitude, longitude, lhs.getCarInfo().getLat(), lhs.getCarInfo().getLng());
                        double rDistance = GPSUtils.distFrom(latitude, longitude, rhs.getCarInfo().getLat(), rhs.getCarInfo().getLng());
                        return (lDistance == rDistance ? 0 : (lDistance > rDistance ? 1 : (lDistance < rDistance ? -1 : 0)));
                    }
                });
            }

            // subList returns a view of res. For example, 35 matches with amount 20 give the first
            // 20, and 5 matches give all 5.
            res = res.subList(0, amount > res.size() ? res.size() : amount);
        }
        return res;
    }

    /**
     * Drops queued reports that have no car info, no GPS time, or a wrapper older than
     * WRAPPER_LIVE_TIME, from every car's queue. In one-car mode a queue is never emptied, because
     * its size is checked before each removal. A queue of 3 expired reports loses the first two
     * and keeps the last.
     */
    private void cleanUpToAnimateMap() {
        for (Iterator<CarKey> keyIterator = carsToAnimate.keySet().iterator(); keyIterator.hasNext(); ) {
            CarKey key = keyIterator.next();
            if (isShowOneCar() && carsToAnimate.get(key).size() <= 1)
                continue; //leave last car to keep the car still updating
            for (Iterator<CarWrapper> it = carsToAnimate.get(key).iterator(); it.hasNext(); ) {
                if (isShowOneCar() && carsToAnimate.get(key).size() <= 1)
                    break;
                CarWrapper wrapper = it.next();
                if (wrapper.getCarInfo() == null) {
                    it.remove();
                    continue;
                }
                if (wrapper.getCarInfo().getGpsDtm() == null) {
                    it.remove();
                    continue;
                }
                // Age is measured from wrapper creation; for example, a report queued 150 s ago
                // exceeds the 120 s limit.
                if (System.currentTimeMillis() - wrapper.getWrapperTime() > CarWrapper.WRAPPER_LIVE_TIME) {
                    it.remove();
                    continue;
                }
            }
        }
    }

    /**
     * Requests routes for cars that have no coordinate list. The backend is OSRM or Google
     * enterprise according to the init parameters, and results come back through
     * carDirectionsTaskCallback. A new task is built for each call.
     */
    private void calculateDirections(List<Ws_CarInfo> toGoogle) {
        if (toGoogle != null && !toGoogle.isEmpty()) {
            CarDirectionsTask.CarDirectionsTaskType type;
            if(AppState.getInitParameters(getContext()).isUseOSRMAsDirectionServer()){
                type=CarDirectionsTask.CarDirectionsTaskType.OSRM;
            } else{
                type=CarDirectionsTask.CarDirectionsTaskType.GOOGLE_ENTERPRISE;
            }
            CarDirectionsTask task = CarDirectionsTask.getCarDirectionsTask(getContext(), carDirectionsTaskCallback, type);
            task.execute(toGoogle);

        }
    }

    /** public methods **/

    public boolean isShowCarsOnMap() {
        return showCarsOnMap;
    }

    /**
     * Acts only when the flag changes. When hiding, getClosestCarsToAnimate returns an empty list,
     * so cleanupAndUpdateCars removes every marker; when showing, processCars fills the map again.
     * The queues are kept, and hiding only expires old reports.
     */
    @Override
    public void setShowCarsOnMap(boolean showCarsOnMap) {
        if (this.showCarsOnMap != showCarsOnMap) {
            this.showCarsOnMap = showCarsOnMap;
            if (!showCarsOnMap) {
                cleanUpToAnimateMap();
                cleanupAndUpdateCars();
            } else {
                cleanupAndUpdateCars();
            }
            Logger.print("AZ: ", "is show on map = " + showCarsOnMap);
        }
    }

    /**
     * Tests the car's previous point against the visible region, falling back to the current point
     * when either previous coordinate is 0. Returns false for a null car or before the map is
     * ready.
     */
    private boolean isCarVisible(Ws_CarInfo car) {
        boolean visible = false;
        if (car != null && getMap() != null) {
            double lat = car.getPrevLat();
            double lon = car.getPrevLng();
            if (lat == 0 || lon == 0) {
                lat = car.getLat();
                lon = car.getLng();
            }
            LatLngBounds bounds = getMap().getProjection().getVisibleRegion().latLngBounds;
            if (bounds != null)
                visible = bounds.contains(new LatLng(lat, lon));

        }
        return visible;
    }

    private CarWrapper getCarInfoToAnimate(LinkedBlockingDeque<CarWrapper> carPositions) {
        return null;
    }

    /**
     * Every touch is inspected first and then passed on unchanged, so the map still handles it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        processTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Centers the camera at zoom 15. Before the map exists the target is only remembered, and the
     * last such call wins.
     */
    private void moveCamera(double lat,double lng, boolean animate){
        if (getMap() == null) {
            locationToMoveMapOnReady=new LatLng(lat,lng);
        }else{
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
     * Tracks gestures only when the map is ready and the view is clickable. The first event of a
     * gesture calls onStartMovingMap unless a move is already in progress. Two fingers switch to a
     * custom pinch zoom with the map's own scroll and zoom gestures disabled. One finger
     * re-enables them, tracks the drag distance and, on lift, schedules the stop check.
     */
    private void processTouchEvent(MotionEvent event) {
        if (getMap() != null && isClickable() == true) {
            if (!screenTouched) {
                if (!isMovingMap) {
                    mapViewCallback.onStartMovingMap();
                }
                screenTouched = true;
            }
            if (event.getPointerCount() > 1) {
                isZooming = true;
                getMap().getUiSettings().setScrollGesturesEnabled(false);
                getMap().getUiSettings().setZoomGesturesEnabled(false);
                float x1 = event.getX(0);
                float y1 = event.getY(0);
                float x2 = event.getX(1);
                float y2 = event.getY(1);
                // The first two-finger event only records the squared finger distance; zooming
                // starts with the next event.
                if (multitouchDist == -1) {
                    multitouchDist = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
                } else {
                    float newMTD = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
                    // The zoom step is the change in squared distance divided by 80000, capped at
                    // 0.245/density in either direction. Example: density 2 gives a cap of 0.1225.
                    // Fingers going from 300 px to 400 px apart change the squared distance by
                    // 70000, a step of 0.875, which is capped to +0.1225.
                    float newZoom = (newMTD - multitouchDist) / 80000f;
                    float zoomLimit = .245f / density;
                    // Multiplying the sign by the capped size keeps the direction. With no change,
                    // 0/0 gives NaN, which the check below skips.
                    newZoom = newZoom / Math.abs(newZoom) * Math.min(zoomLimit, Math.abs(newZoom));
                    if (!Float.isNaN(newZoom)) {
                        getMap().moveCamera(CameraUpdateFactory.zoomBy(newZoom));
                    }
                    multitouchDist = newMTD;
                }
            } else {
                isZooming = false;
                getMap().getUiSettings().setScrollGesturesEnabled(true);
                getMap().getUiSettings().setZoomGesturesEnabled(true);
                // Resetting to -1 makes the next pinch start from a fresh baseline.
                multitouchDist = -1;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    xTap = event.getX();
                    yTap = event.getY();
                    isMovedMapEnough = false;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (!isMovingMap) {
                        isMovingMap = true;
                    }
                    // Two tests: a per-axis check, then the squared distance against 900. A drag
                    // of (31, 0) passes both; (25, 25) is about 35 px but fails the per-axis test
                    // and does not count.
                    if (Math.abs(xTap - event.getX()) > MOVEMENT_THRESHOLD || Math.abs(yTap - event.getY()) > MOVEMENT_THRESHOLD) {
                        if ((event.getX() - xTap) * (event.getX() - xTap) + (event.getY() - yTap) * (event.getY() - yTap) > MOVEMENT_THRESHOLD * MOVEMENT_THRESHOLD) {
                            isMovedMapEnough = true;
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (isMovedMapEnough) {
                        isMovedMapEnough = false;
                    }
                    if (screenTouched) {
                        screenTouched = false;
                        // check later whether the map has stopped moving
                        handler.removeCallbacks(mMapCheckerRunnable);
                        // removeCallbacks just before this leaves only one pending check, which
                        // fires 200 ms after the finger lifts.
                        handler.postDelayed(mMapCheckerRunnable, 200);
                    }
                } else {
                    // Only action codes above ACTION_CANCEL, which is 3, are logged.
                    if (event.getAction() > 3) Logger.print(TAG, "another action " + event.getAction());
                }
            }
        }
    }

    /**
     * Draws the ETA badge only in one-car mode and only when exactly one item is on the map; a
     * negative value hides the badge. The badge is rebuilt only when the value changed or no badge
     * exists, and only when the car's marker has a position.
     */
    @Override
    public void showETAONCar(final int ETATime) {
        if(isShowOneCar()) {
            if (ETATime >= 0) {
                if (carsOnMap != null && carsOnMap.size() == 1) {
                    AnimationItem item = carsOnMap.entrySet().iterator().next().getValue();
                    if (item != null) {
                        if ((etaToDisplay != ETATime || etaMarker == null) && getContext() != null && item.getMarker() != null && item.getMarker().getPosition() != null) {
                            if (getMap() != null) {
                                hideETAFromCar();
                                // An ETA of 0 is drawn as 1, so a repeated 0 still differs from
                                // the stored value and redraws the badge.
                                etaToDisplay = ETATime == 0 ? 1 : ETATime;
                                etaMarker = markerWithActualETA(getContext(), etaToDisplay, item.getMarker().getPosition());
                                item.setETAMarkerToShow(etaMarker);
                            }
                        }
                    }
                }
            } else {
                hideETAFromCar();
            }
        }
    }

    /**
     * zIndex 999 draws the badge above markers with a lower z-index. The vertical anchor 1.45
     * places the map point 45% of the icon height below the icon's bottom edge, so the badge sits
     * above the car's position.
     */
    private Marker markerWithActualETA(Context context,int ETATime, LatLng position){
        MarkerOptions mo = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(IconUtils.getETAIcon(context, ETATime)))
                .position(position)
                .zIndex(999)
                .anchor(0.5f, 1.45f);
        Marker marker=getMap().addMarker(mo);
        return marker;
    }
    /**
     * Does nothing when no badge is shown; clearing the field lets showETAONCar draw a fresh
     * badge.
     */
    @Override
    public void hideETAFromCar() {
        if (etaMarker != null) {
            etaMarker.remove();
            etaMarker = null;
        }
    }

    /**
     * Appends each non-null report to its car's queue. The first report for a car is always added;
     * later ones are added only when isNewerGpsInfo finds them newer than the queue's tail, and
     * the rest are dropped. A kept report takes the tail's GPS time and coordinates as its
     * previous values when the tail has a GPS time and non-zero coordinates. processCars runs
     * once, after the whole list.
     */
    @Override
    public void addCarsToAnimate(List<Ws_CarInfo> carList) {
        for(Iterator<Ws_CarInfo> it=carList.iterator();it.hasNext();){
            Ws_CarInfo item = it.next();
            if(item!=null){
                CarKey key = new CarKey(item);
                if (!carsToAnimate.containsKey(key)) {
                    carsToAnimate.put(key, new LinkedBlockingDeque<CarWrapper>());
                }
                LinkedBlockingDeque<CarWrapper> carQueue = carsToAnimate.get(key);
                CarWrapper lastInfo = carQueue.peekLast();
                if (lastInfo == null) {
                    carQueue.addLast(new CarWrapper(item));
                } else {
                    if (isNewerGpsInfo(lastInfo.getCarInfo(), item)) {
                        if (lastInfo.getCarInfo().getGpsDtm() != null && lastInfo.getCarInfo().getLat()!=0 && lastInfo.getCarInfo().getLng()!=0) {
                            item.setPrevGpsDtm(lastInfo.getCarInfo().getGpsDtm());
                            item.setPrevLat(lastInfo.getCarInfo().getLat());
                            item.setPrevLng(lastInfo.getCarInfo().getLng());
                        }
                        carQueue.addLast(new CarWrapper(item));
                    }
                }
            }
        }
        processCars("addCarsToAnimate");
    }

    /**
     * Newer means the two reports are equal by Ws_CarInfo.equals, the new one has a GPS time, and
     * the old one has none or an earlier one; equal times are not newer.
     */
    private boolean isNewerGpsInfo(Ws_CarInfo oldItem, Ws_CarInfo newItem) {
        boolean newer = false;
        if (oldItem != null && newItem != null && oldItem.equals(newItem) && newItem.getGpsDtm()!=null) {
            if (newItem.getGpsDtm() != null && oldItem.getGpsDtm() == null) {
                newer = true;
            } else {
                if (newItem.getGpsDtm().after(oldItem.getGpsDtm())) {
                    newer = true;
                }
            }
        }
        return newer;
    }

    /**
     * Empties every queue and then the map of queues. The following processCars finds no
     * candidates, so it removes every shown marker, since none is in the empty list.
     */
    @Override
    public void resetData(String debugSource) {
        Logger.print(TAG, "resetData was called from " + debugSource);
        for (CarKey key : carsToAnimate.keySet()) {
            carsToAnimate.get(key).clear();
        }
        this.carsToAnimate.clear();
        processCars("resetData from " + debugSource);
    }

    /**
     * Returns null before the map is ready.
     */
    @Override
    public Marker addMarker(MarkerOptions markerOptions) {
        return getMap() == null ? null : getMap().addMarker(markerOptions);
    }

    @Override
    public void removeMarker(Marker marker) {
    }

    @Override
    public boolean isETAOnMap() {
        return (etaMarker != null && etaMarker.isVisible());
    }

    @Override
    public void setMobileMapViewCallback(MobileMapViewCallback callback) {
        this.mapViewCallback = callback;
    }

    /**
     * MapView needs its host's lifecycle calls forwarded. onInit forwards onCreate and then
     * requests the map, so it has to come before the other lifecycle methods.
     */
    @Override
    public void onInit(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * Re-enables the my-location layer on resume once the map exists.
     */
    @Override
    public void onResumeView() {
        super.onResume();
        if(getMap()!=null){
            getMap().setMyLocationEnabled(true);
        }

    }

    /**
     * These methods forward the host's pause, destroy, low-memory and save-state callbacks to
     * MapView.
     */
    @Override
    public void onPauseView() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroy();
    }

    @Override
    public void onLowMemoryView() {
        super.onLowMemory();
    }

    @Override
    public void onSaveViewState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Set the position for camera on map
     */
    @Override
    public void setCameraPosition(double latitude, double longitude, boolean animate){
        moveCamera(latitude,longitude,animate);
    }

    /**
     * Returns null before the map is ready.
     */
    @Override
    public LatLng getCameraPosition() {
        return getMap() == null ? null : getMap().getCameraPosition().target;
    }

    @Override
    public GoogleMap getGoogleMap() {
        return getMap();
    }

    @Override
    public boolean isMapTouched() {
        return screenTouched;
    }

    /**
     * Applies the new filter at once: markers of other classes are removed and icons refreshed,
     * then processCars adds matching cars. Nothing happens before the map is ready.
     */
    @Override
    public void setCarClassIdFilter(String carClassId) {
        this.carClassIdFilter = carClassId;
        cleanupAndUpdateCars();
    }

    /**
     * Only stores the flag; it takes effect on the next processing pass.
     */
    @Override
    public synchronized void setShowOneCar(boolean oneCar){
        this.oneCar = oneCar;
    }
    /**
     * Ignored before the map is ready.
     */
    @Override
    public void setGoogleMapPadding(int left, int top, int right, int bottom){
        if(map!=null){
            map.setPadding(left, top, right, bottom);
        }
    }
    private synchronized boolean isShowOneCar(){
        return oneCar;
    }


    /**
     * Removes markers for cars that are no longer among the closest candidates, or whose class and
     * child classes do not match the filter. When icon override is enabled it re-skins the
     * remaining markers. Candidates are chosen around the camera target rather than the anchor
     * processCars uses, and processCars then runs to add cars.
     */
    public void cleanupAndUpdateCars() {
        if (getMap() != null) {
            Set<CarKey> keySet = carsOnMap.keySet();

            List<CarWrapper> cars = getClosestCarsToAnimate(carClassIdFilter, getMap().getCameraPosition().target.latitude, getMap().getCameraPosition().target.longitude, 20, 32000);

            for (Iterator<CarKey> it = keySet.iterator(); it.hasNext(); ) {
                CarKey key = it.next();
                AnimationItem ai = carsOnMap.get(key);
                // Removing through carsOnMap.remove while iterating its key set is allowed,
                // because ConcurrentHashMap iterators are weakly consistent.
                if ((cars != null && !carInList(cars, key)) ||
                        (
                                (carClassIdFilter != null && ai != null && ai.getCarInfo() != null && ai.getCarInfo().getCarClass() != null && !ai.getCarInfo().getCarClass().equals(carClassIdFilter)
                                        && (ai.getCarInfo().getChildCarClassList() == null || !ai.getCarInfo().getChildCarClassList().contains(carClassIdFilter))))) {

                    ai.removeMarker();
                    carsOnMap.remove(key);
                } else {
                    // Icon priority: the filter's class icon when a filter is set, else the car's
                    // own class icon (class SD when it has none), else car_marker.png. The default
                    // is 50 dp high and class icons are 40 dp.
                    if (AppState.getInitParameters(getContext()).isOverrideCarMarkerIcon()) {
                        Bitmap carIconDefault = IconUtils.loadIcon(getContext(), "car_marker.png", 0, (int) DisplayUtils.dp2pixel(getContext(), 50), IconUtils.ScaleMode.BY_HEIGHT);
                        Bitmap carIcon = IconUtils.loadIcon(getContext(), AnimationItemUtils.getCarClassIconName(ai.getCarInfo().getCarClass() == null ? "SD" : ai.getCarInfo().getCarClass()), 0, (int) DisplayUtils.dp2pixel(getContext(), 40), IconUtils.ScaleMode.BY_HEIGHT);
                        String carClassCdIconOverride = this.carClassIdFilter;
                        Bitmap carIconOverride = null;
                        if (carClassCdIconOverride != null && AppState.getInitParameters(getContext()).isOverrideCarMarkerIcon()) {
                            carIconOverride = IconUtils.loadIcon(getContext(), AnimationItemUtils.getCarClassIconName(carClassCdIconOverride), 0, (int) DisplayUtils.dp2pixel(getContext(), 40), IconUtils.ScaleMode.BY_HEIGHT);
                        }

                        Marker marker = ai.getMarker();
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(carIconOverride == null ? (carIcon == null ? carIconDefault : carIcon) : carIconOverride));
                    }
                }
            }

            processCars("cleanupAndUpdate");
        }
    }

    /**
     * Decides the map has stopped when no touch is active and either no move was flagged or the
     * center matches the previous check. It then calls onStopMovingMap and clears isMovingMap.
     * Otherwise it records the center and checks again in 250 ms, so a fling ends once two checks
     * in a row see the same center. Since && binds tighter than ||, the condition groups as
     * (!isMovingMap && !screenTouched) || (!screenTouched && same center).
     */
    private void checkForMapAnimationPosition() {

        if (!isMovingMap && !screenTouched || !screenTouched && mPreviousCenter != null && mPreviousCenter.equals(mCurrentCenter)) {
            mapViewCallback.onStopMovingMap();
            isMovingMap = false;
        } else {
            mPreviousCenter = mCurrentCenter;
            handler.postDelayed(mMapCheckerRunnable, 250);
        }
    }
    /**
     * The single route line drawn by drawPathOnMapView; replaced on each successful result.
     */
    private Polyline polylineOnMap=null;
    /**
     * Requests directions through the given points and draws them as one blue 6-pixel polyline,
     * joining the decoded overview polylines of all responses in order. A successful non-empty
     * response removes the previous line first, even if nothing decodes. Errors leave the map
     * unchanged.
     */
    @Override
    public void drawPathOnMapView(List<Ws_LatLng> listOfPoints) {
        if (getContext() != null) {
            SellarelUtils.getDirs(getContext(), listOfPoints, new SellarelUtils.GetDirsCallback() {
                @Override
                public void onSuccess(Ws_GetDirsResult res) {
                    if (getMap() != null && res.getResponses() != null && res.getResponses().size()>0) {
                        if(polylineOnMap!=null){
                            polylineOnMap.remove();
                        }
                        List<LatLng> listOfLatLng = new ArrayList<LatLng>();
                        for (Ws_GoogleDirResponse googleDirResp : res.getResponses()) {
                            List<LatLng> points = getLatLngFromGetDirResponseSingleElement(googleDirResp.getOverviewPolyline());
                            if (points != null) {
                                listOfLatLng.addAll(points);
                            }
                        }


                        if (listOfLatLng.size() > 0) {
                            PolylineOptions po = new PolylineOptions();
                            po.addAll(listOfLatLng);
                            po.color(Color.BLUE);
                            po.width(6);
                            polylineOnMap=getMap().addPolyline(po);
                        }
                    }
                }

                @Override
                public void onError(String msg) {

                }
            });
        }
    }

    /**
     * Passing null lets processCars take the current camera target as the anchor on its next pass.
     */
    @Override
    public void setAnchorLocationToShowClosestCars(LatLng closestLocationToShowCars) {
        this.closestLocationToShowCars=closestLocationToShowCars;
    }

    /**
     * Decodes an encoded polyline at 1e5 precision into map points. Returns null rather than an
     * empty list when nothing decodes, and the caller skips it.
     */
    private List<LatLng> getLatLngFromGetDirResponseSingleElement(String polylines){
        List<Ws_LatLng> listOfWsLatLng = GPSUtils.decodePoly(polylines, MathUtils.PolylinePresisionMultiplier.P_1E5);
        if(listOfWsLatLng!=null && listOfWsLatLng.size()>0){
            List<LatLng> list = new ArrayList<>();
            for(Ws_LatLng ws_latLng:listOfWsLatLng){
                list.add(new LatLng(ws_latLng.getLat(),ws_latLng.getLon()));
            }
            if(list!=null && list.size()>0)
                return list;
        }
        return null;
    }

}
