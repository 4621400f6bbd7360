package com.sellarel.jlimomapprototype.fragment.reservation;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageButton;
import com.google.android.gms.maps.model.LatLng;
import com.sellarel.jlimomapprototype.activity.reservation.IProgressActivity2;
import com.sellarel.jlimomapprototype.activity.reservation.IReservationActivity;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.carlist.impl.CarKey;
import com.sellarel.jlimomapprototype.appdata.carlist.impl.CarListEntry;
import com.sellarel.jlimomapprototype.appdata.carlist.impl.CarListStoreFactory;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.fragment.BackButtonEventHandler;
import com.sellarel.jlimomapprototype.utils.AirportUtils;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.GPSUtils;
import com.sellarel.jlimomapprototype.utils.SellarelUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.MathUtils;
import com.sellarel.jlimomapprototype.utils.StringUtils;
import com.sellarel.jlimomapprototype.utils.carloader.CarInfoLoader;
import com.sellarel.jlimomapprototype.utils.google.GeocoderTask;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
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
import com.sellarel.ws.obj.Ws_ETAMatrixResult;
import com.sellarel.ws.obj.Ws_LatLng;
import com.sellarel.ws.obj.airport.Ws_AirportInfo;
import com.sellarel.ws.obj.airport.Ws_AirportInfoList;
import com.sellarel.ws.obj.car.Ws_CarInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReservationMapFragmentNewUI extends ReservationMapFragment implements BackButtonEventHandler {
    public static final String TAG = ReservationMapFragmentNewUI.class.getCanonicalName();

    private Location myLocation = null;

    private DateAndTimeMovingPanelView dateAndTimeMovingPanelView;
    private CarClassInfoMovingPanelView carClassInfoMovingPanelView;
    private AddCommentMovingPanelView addCommentMovingPanelView;
    private PromoCodeMovingPanelView promoCodeMovingPanelView;
    private PaymentOptionsMovingPanelView paymentOptionsView;
    private MiscChargeOptionsMovingPanelView miscChargeOptionsView;

    private IMobileMapView mapView;
    private ImageButton myLocationBtn;


    private Handler handler = new Handler();

    private boolean isMovingPanelPreparedForShowing = false;

    private CarInfoLoader carInfoLoader;

    private boolean isUIReady = false;

    /**
     * Updates the action bar title only once the UI is ready. A reservation without a job id gets
     * no title.
     */
    private void setTitleGen() {
        if (isUIReady()) {
            if (getReservation().getJobId() <= 0) {
                ((ReservationActivity2) getInternalContext()).setActionBarTitle(null);
            } else {
                String stat = ReservationUtils.getFormattedJobId(getInternalContext(), getReservation());
                String status = getReservation().getStatus().getTitle(AppState.getInitParameters(getInternalContext()).isDial7());

                ((ReservationActivity2) getInternalContext()).setActionBarTitle("#%s - " + status, status.length() > 23 ? 11 : 14, stat);
            }
        }
    }

    @Override
    public IProgressActivity2 getProgressActivity() {
        return super.getProgressActivity();
    }

    /**
     * Returns the screen to the empty state for a new booking: it stops monitoring, reloads cars,
     * clears fields, resets the map and recenters on the device location.
     */
    @Override
    public void resetReservationFragmentUI() {
        // The monitor listener is removed first so updates for the old reservation no longer reach
        // this fragment.
        if (getReservation() != null) {
            getReservationMonitor().removeReservation(getReservation(), reservationMonitorListener);
        }

        // Only a NEW reservation clears the flag, so the moving panel is prepared again before it
        // next appears.
        if (getReservation() != null && getReservation().getStatus() == Reservation.ReservationStatus.NEW) {
            isMovingPanelPreparedForShowing = false;
        }
        carInfoLoader.setCallback(carInfoLoaderCallback);
        carInfoLoader.forceRequest();

        getAddressBarView().resetAddressView();

        dateAndTimeMovingPanelView.setDate(null);

        setUIElementsToBeEnableToEdit(getReservation());

        setDriverPanelSizeAndVisibilityOnStatusChange(getReservation().getStatus());
        setRequestToCreateNewReservationHaveToBeAsked(false);


        // Map calls need a ready map. Without one, the ETA, car and padding reset is skipped.
        if (mapView != null && mapView.getGoogleMap() != null) {
            mapView.hideETAFromCar();
            mapView.setShowOneCar(false);
            mapView.resetData("resetReservationFragmentUI");
            mapView.setGoogleMapPadding(0, 0, 0, 0);
        }

        if (myLocationBtn != null) {
            // The location button's bottom margin goes back to 25dp whatever earlier layout
            // changes set.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) myLocationBtn.getLayoutParams();
            params.bottomMargin = (int) DisplayUtils.dp2pixel(getActivity(), 25.0F);
        }

        if (getReservation() != null) {

            animateDetailsPanelDown();
        }


        if (mapView != null && mapView.getGoogleMap() != null && myLocation != null) {
            mapView.setCameraPosition(myLocation.getLatitude(), myLocation.getLongitude(), true);
        }
    }


    private boolean requestToCreateNewReservationHaveToBeAsked = false;

    private void setRequestToCreateNewReservationHaveToBeAsked(boolean requestToCreateNewReservationHaveToBeAsked) {
        this.requestToCreateNewReservationHaveToBeAsked = requestToCreateNewReservationHaveToBeAsked;
    }

    private boolean isRequestToCreateNewReservationHaveToBeAsked() {

        return requestToCreateNewReservationHaveToBeAsked;
    }

    /**
     * Shows cars near the given location and updates the ETA. With exitOnEmptyList set, an empty
     * result leaves the current cars and ETA untouched. Otherwise the ETA is shown as -1.
     */
    private void startCarsAnimation(LatLng location, boolean exitOnEmptyList) {
        Logger.print(TAG, "startCarsAnimation " + exitOnEmptyList);
        if (location != null) {
            mapView.setAnchorLocationToShowClosestCars(location);
            Map<CarKey, LinkedList<CarListEntry>> carMap = CarListStoreFactory.getInstance().getClosestCars(null, location.latitude, location.longitude, 100, 32000, false);
            if (carMap == null || carMap.isEmpty()) {
                if (exitOnEmptyList) {

                    return;
                }
                getMapTargetView().setEta(-1);
            } else {
                // The ETA is forced here and measured from the camera centre, not from the
                // location passed in.
                setETA(new LatLng(mapView.getCameraPosition().latitude, mapView.getCameraPosition().longitude), carMap, "carInfoLoader.onRequestFinished", true);
            }
            // Every entry of every car is queued for animation, not only the latest one.
            List<Ws_CarInfo> carList = new ArrayList<>();
            for (CarKey carKey : carMap.keySet()) {
                LinkedList<CarListEntry> carListEntries = carMap.get(carKey);
                if (carListEntries != null && !carListEntries.isEmpty()) {
                    for (CarListEntry entry : carListEntries) {
                        carList.add(entry.getCarInfo());
                    }
                }
            }

            mapView.setShowOneCar(false);
            Logger.print(TAG, "startCarsAnimation cars added to animation " + carList.size());
            mapView.addCarsToAnimate(carList);
        }
    }

    /**
     * Uses the pickup coordinates unless the bar is editing the pickup item on the map. It falls
     * back to the camera centre when no pickup is set. Returns null only when there is also no map
     * view.
     */
    private LatLng getLocationToShowCars() {
        LatLng tempLocation = null;

        if ((getAddressBarView() != null && getAddressBarView().getAddressBarState() != ILSMobileAddressBarView.LSAddressBarState.EDIT_ON_MAP) ||
                getAddressBarView().getAddressTypeOfCurentSearchItem() != AddressItemView.AddressItemType.PICK_UP_ADDRESS_ITEM) {
            if (getReservation() != null && getReservation().getPUAddress() != null) {
                tempLocation = new LatLng(getReservation().getPUAddress().getLat(), getReservation().getPUAddress().getLon());
            }
        }
        if (tempLocation == null && mapView != null) {
            tempLocation = new LatLng(mapView.getCameraPosition().latitude, mapView.getCameraPosition().longitude);
        }
        return tempLocation;
    }

    /**
     * Ids of ETA requests still in flight. A result is shown only by the callback that empties the
     * set, so overlapping requests cannot leave a stale value displayed.
     */
    private Set<String> ETARequestSet = Collections.synchronizedSet(new HashSet<String>());


    private boolean isMovedMapEnough = false, isMovingMap = false;
    private long etaTime = 0;
    private double etaLat = 0.0;
    private double etaLon = 0.0;
    private String etaCarClass;

    /**
     * With force false, a new request is skipped if an earlier one was made for the same point and
     * car class and the map has not moved enough since. A null car map is always skipped, even
     * when forced.
     */
    private void setETA(final LatLng latLng, Map<CarKey, LinkedList<CarListEntry>> cars, final String caller, boolean force) {
        Logger.print(TAG, "setEta was called  by " + caller + " for etaTime = " + etaTime + ", etaLat = " + etaLat + ", etaLon = " + etaLon + ", etaCarClass = " + etaCarClass + ", ts = " + System.currentTimeMillis());

        // Skip when a recent ETA for the same place and car class is still valid, or when there are no cars
        if (!force && etaTime != 0 && (etaLat != 0.0 || etaLon != 0.0) && (!isMovedMapEnough || isMovingMap)
                && AppState.getCurrentReservation(getInternalContext()).getCarClass().getCarClass().getCarClassId().equals(etaCarClass)
                || cars == null) {
            Logger.print(TAG, "setEta() - skip eta call");
            return;
        }
        // Cleared so a later call can only pass the cache check after the map has moved again.
        isMovedMapEnough = false;

        // The id is added before the request so the set is not empty while a result is pending.
        final String reqId = StringUtils.randomString(20, true, true);
        ETARequestSet.add(reqId);


        // Records the point and car class this request was made for, for the skip check of later
        // calls.
        etaTime = System.currentTimeMillis();
        etaLat = latLng.latitude;
        etaLon = latLng.longitude;
        etaCarClass = AppState.getCurrentReservation(getInternalContext()).getCarClass().getCarClass().getCarClassId();

        final List<Ws_CarInfo> carList = new ArrayList<>();
        for (Map.Entry<CarKey, LinkedList<CarListEntry>> entry : cars.entrySet()) {
            // Only the last entry of each car key is used, so every car is counted at most once.
            CarListEntry carListEntry = entry.getValue().peekLast();
            if (carListEntry != null && carListEntry.getCarInfo() != null) {
                carList.add(carListEntry.getCarInfo());
            }

        }
        // With no usable cars, -1 is still posted through the set so it does not override a newer
        // pending request.
        if (carList.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ETARequestSet.remove(reqId);
                    if (ETARequestSet.isEmpty()) {
                        getMapTargetView().setEta(-1);
                    }
                }
            });
            return;
        }
        // Sorts ascending by distance to the requested point, so the nearest cars go to the matrix
        // request.
        if (carList.size() > 10) {
            Collections.sort(carList, new Comparator<Ws_CarInfo>() {
                @Override
                public int compare(Ws_CarInfo lhs, Ws_CarInfo rhs) {
                    double dist1 = GPSUtils.distFrom(lhs.getLat(), lhs.getLng(),
                            latLng.latitude, latLng.longitude);

                    double dist2 = GPSUtils.distFrom(rhs.getLat(), rhs.getLng(),
                            latLng.latitude, latLng.longitude);
                    return dist1 > dist2 ? 1 : (dist1 < dist2 ? -1 : 0);
                }
            });
        }

        SellarelUtils.getETAMatrix(getInternalContext(), latLng, carList.size() > 10 ? carList.subList(0, 9) : carList, new SellarelUtils.GetMatrixCallback() {
            @Override
            public void onSuccess(final Ws_ETAMatrixResult res) {
                Logger.print(TAG, "setEta was finished  by " + caller + " for etaTime = " + etaTime + ", etaLat = " + etaLat + ", etaLon = " + etaLon + ", etaCarClass = " + etaCarClass + ", ts = " + System.currentTimeMillis());

                // Sentinel for "no ETA received". It becomes -1 below.
                int eta = 9999999;
                if (res.getCarETAList() != null && !res.getCarETAList().isEmpty()) {
                    Ws_ETAMatrixResult.Ws_CarETA carETA;
                    for (Iterator<Ws_ETAMatrixResult.Ws_CarETA> iterator = res.getCarETAList().iterator(); iterator.hasNext(); ) {
                        carETA = iterator.next();
                        if (carETA.getTimeMin() < eta) {
                            eta = carETA.getTimeMin();
                        }
                    }
                }
                final int finalEta = eta == 9999999 ? -1 : eta;
                // The display update is posted to the handler, and the request id is removed there
                // as well.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ETARequestSet.remove(reqId);
                        if (ETARequestSet.isEmpty()) {
                            getMapTargetView().setEta(finalEta);
                        }
                    }
                });
            }

            @Override
            public void onError(String msg) {
                Logger.print(TAG, "setEta was finished  with error by " + caller + " for etaTime = " + etaTime + ", etaLat = " + etaLat + ", etaLon = " + etaLon + ", etaCarClass = " + etaCarClass + ", ts = " + System.currentTimeMillis());

                Logger.print(TAG, "Sellarel ETA error " + msg);
                // On error the id is still removed, so one failed request does not block later
                // results.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ETARequestSet.remove(reqId);
                        if (ETARequestSet.isEmpty()) {
                            getMapTargetView().setEta(-1);
                        }
                    }
                });
            }
        });
    }

    /**
     * The LatLng overload treats a distance above 3 as a change. The Location overload uses 15, in
     * the units of GPSUtils.distFrom.
     */
    private boolean isLocationChange(LatLng l1, LatLng l2) {
        return GPSUtils.distFrom(l1.latitude, l1.longitude, l2.latitude, l2.longitude) > 3;
    }

    private boolean isLocationChange(Location l1, Location l2) {
        return GPSUtils.distFrom(l1.getLatitude(), l1.getLongitude(), l2.getLatitude(), l2.getLongitude()) > 15;
    }

    private boolean isRideFromTheList = false;

    public void setRideFromTheList(boolean rideFromTheList) {
        isRideFromTheList = rideFromTheList;
    }

    /**
     * Does nothing unless the host activity is an IReservationActivity.
     */
    private void blockAllViews(boolean block) {
        if (getActivity() instanceof IReservationActivity) {
            ((IReservationActivity) getActivity()).blockChildViews(block, false);
        }
    }

    /**
     * Resets panel contents only for NEW reservations. Date, comment and promo are cleared. Car
     * class, misc charges and payment are taken from the reservation.
     */
    private void prepareMovingPanelForFirstAppearanceOnNewReservation() {
        if (getReservation() != null && getReservation().getStatus() == Reservation.ReservationStatus.NEW) {
            if (dateAndTimeMovingPanelView != null) {
                dateAndTimeMovingPanelView.setDate(null);
            }
            if (addCommentMovingPanelView != null) {
                addCommentMovingPanelView.setTextComment("");
            }
            if (getReservation().getCarClass() != null && getReservation().getCarClass().getCarClass() != null) {
                carClassInfoMovingPanelView.setCarClass(getReservation().getCarClass().getCarClass());
            }

            if (promoCodeMovingPanelView != null) {
                promoCodeMovingPanelView.refreshPromoCodeCouponView(null);
            }

            if (miscChargeOptionsView != null) {
                miscChargeOptionsView.setReservation(getReservation());
            }
            if (paymentOptionsView != null) {
                paymentOptionsView.setPaymentInfo(getReservation());
            }
        }
    }

    //Call Dispatcher/Driver button logic

    private void setUpCallDispatcherButton() {
        // The toolbar call button is managed only when the init parameters turn it on.
        if (getActivity() == null || !AppState.getInitParameters(getActivity()).isCallDriverFromToolbar()) {

            return;
        } else if (getActivity() instanceof IReservationActivity) {
            // Enabled only when the assigned car has a non-empty driver cell number.
            if (getReservation() != null && getReservation().getJobInfo() != null && getReservation().getJobInfo().getCarInfo() != null
                    && getReservation().getJobInfo().getCarInfo().getDriverCell() != null && !getReservation().getJobInfo().getCarInfo().getDriverCell().isEmpty()) {

                ((IReservationActivity) getActivity()).enableToolBarCallButton(true);
            } else {
                ((IReservationActivity) getActivity()).enableToolBarCallButton(false);
            }
        }

    }

    /**
     * Keeps the coordinates the lookup was started for, so the response can be matched against the
     * current map position.
     */
    class GeocoderCallback implements GeocoderTask.Callback {
        private final double requestLat, requestLon;

        public GeocoderCallback(double requestLat, double requestLon) {
            this.requestLat = requestLat;
            this.requestLon = requestLon;
        }

        @Override
        public void onSuccess(Ws_Address addr) {
            processGeocoderResponse(addr, requestLat, requestLon);
        }

        @Override
        public void onError(String msg) {
            Logger.print(TAG, "Geocoder task error " + msg);
        }
    }

    /**
     * Runs after the map stops. It resolves the camera position to an airport terminal or, failing
     * that, to a reverse-geocoded address.
     */
    private class GeocoderRunnableAfterStop implements Runnable {
        private double lat, lon;

        GeocoderRunnableAfterStop(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        @Override
        public void run() {
            // Runs only if the camera is still at exactly the coordinates captured when this was
            // scheduled and the map is not being touched. Otherwise a newer stop will handle it.
            if (lat == mapView.getCameraPosition().latitude && lon == mapView.getCameraPosition().longitude && !mapView.isMapTouched()) {
                try {
                    AirportUtils.getAirportByCoordCached(getInternalContext(), mapView.getCameraPosition().latitude, mapView.getCameraPosition().longitude, new AirportUtils.GetAirportByCoordCallback() {
                        @Override
                        public void onSuccess(Ws_AirportInfoList res) {
                            String airportCd = "";
                            // The nearest terminal distance is shared across all matching
                            // airports, so a later airport only replaces the address if one of its
                            // terminals is nearer.
                            double terminalDistance = 999999.0;
                            for (Ws_AirportInfo airportInfo : res.getAirports()) {
                                if (airportInfo.getPolygons() != null && airportInfo.getPolygons().size() > 0) {
                                    for (List<Ws_LatLng> polygonCoordinates : airportInfo.getPolygons()) {
                                        if (MathUtils.isPointInPolygon(new Ws_LatLng(mapView.getCameraPosition().latitude, mapView.getCameraPosition().longitude), polygonCoordinates)) {
                                            airportCd = airportInfo.getCode();
                                            // The address is replaced with the airport code,
                                            // nearest terminal and the airport's own coordinates,
                                            // not the camera point.
                                            setCurrentAddress(new Ws_Address());
                                            if (airportInfo.getTerminals() != null && airportInfo.getTerminals().size() > 0) {
                                                for (String key : airportInfo.getTerminals().keySet()) {
                                                    Ws_LatLng terminalCoordinates = airportInfo.getTerminals().get(key);
                                                    double newDistance = MathUtils.calculateDistance(terminalCoordinates.getLon(), terminalCoordinates.getLat(), lon, lat);
                                                    terminalDistance = Math.min(terminalDistance, newDistance);
                                                    // Equality after min means this terminal is the
                                                    // nearest so far. On a tie the later key wins.
                                                    if (terminalDistance == newDistance) {
                                                        getCurrentAddress().setAirport(airportCd);
                                                        getCurrentAddress().setTerminal(key);
                                                        getCurrentAddress().setLon(airportInfo.getLongitude());
                                                        getCurrentAddress().setLat(airportInfo.getLatitude());
                                                    }
                                                }
                                            }
                                            // Stops checking this airport's other polygons.
                                            // Remaining airports are still checked.
                                            break;
                                        }
                                    }
                                }
                            }

                            if (!"".equals(airportCd)) {
                                getAddressBarView().setCurrentLocationToDisplayWhileSearchingOnMap(getCurrentAddress());
                                getAddressBarView().showAddressBar(false);
                            } else if (lat == mapView.getCameraPosition().latitude && lon == mapView.getCameraPosition().longitude && !mapView.isMapTouched()) {

                                // The camera check is repeated because the airport lookup is
                                // asynchronous and the map may have moved meanwhile.
                                if (getInternalContext() != null) {
                                    DeviceUtils.executeAsyncTask(new GeocoderTask(getInternalContext(), mapView.getCameraPosition().latitude, mapView.getCameraPosition().longitude, new GeocoderCallback(mapView.getCameraPosition().latitude, mapView.getCameraPosition().longitude)));
                                }
                            }

                        }

                        @Override
                        public void onError(String msg) {
                            // If the airport lookup fails, it falls back to reverse geocoding
                            // under the same position check.
                            if (lat == mapView.getCameraPosition().latitude && lon == mapView.getCameraPosition().longitude && !mapView.isMapTouched() && getInternalContext() != null) {
                                DeviceUtils.executeAsyncTask(new GeocoderTask(getInternalContext(), mapView.getCameraPosition().latitude, mapView.getCameraPosition().longitude, new GeocoderCallback(mapView.getCameraPosition().latitude, mapView.getCameraPosition().longitude)));
                            }
                        }
                    });
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
