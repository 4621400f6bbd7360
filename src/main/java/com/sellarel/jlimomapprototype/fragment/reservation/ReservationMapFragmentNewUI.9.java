package com.sellarel.jlimomapprototype.fragment.reservation;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.view.View;
import com.sellarel.jlimomapprototype.activity.reservation.IReservationActivity;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.dialog.AddDriverCommentDlg;
import com.sellarel.jlimomapprototype.dialog.CouponDlg;
import com.sellarel.jlimomapprototype.dialog.CustomerInfoDialog;
import com.sellarel.jlimomapprototype.dialog.DateTimeDlg;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.dialog.QuestionYesNoDlg;
import com.sellarel.jlimomapprototype.fragment.BackButtonEventHandler;
import com.sellarel.jlimomapprototype.utils.AddressUtils;
import com.sellarel.jlimomapprototype.utils.AirportUtils;
import com.sellarel.jlimomapprototype.utils.CouponUtils;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.MathUtils;
import com.sellarel.jlimomapprototype.utils.google.GeocoderTask;
import com.sellarel.jlimomapprototype.view.MainActionButtonContainer;
import com.sellarel.jlimomapprototype.view.addressbar.ILSMobileAddressBarView;
import com.sellarel.jlimomapprototype.view.mainscreen.mapview.IMobileMapView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.AddCommentMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.DateAndTimeMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.PromoCodeMovingPanelView;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.Ws_AddressList;
import com.sellarel.ws.obj.Ws_Coupon;
import com.sellarel.ws.obj.Ws_LatLng;
import com.sellarel.ws.obj.airport.Ws_AirportInfo;
import com.sellarel.ws.obj.airport.Ws_AirportInfoList;
import com.sellarel.ws.obj.airport.Ws_TerminalByGpsList;
import com.sellarel.ws.obj.car.Ws_CarPrices;
import com.sellarel.ws.obj.profile.Ws_Profile;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * Reservation map screen that wires the map camera, geocoding, airport and terminal lookups, and
 * the reservation dialogs. It also handles back presses.
 */
public class ReservationMapFragmentNewUI extends ReservationMapFragment implements BackButtonEventHandler {
    public static final String TAG = ReservationMapFragmentNewUI.class.getCanonicalName();

    private Location myLocation = null;
    private Location currentLocation = null;
    private Ws_Address currentAddress = null;

    private LocationManager locationManager;
    private IMobileMapView mapView;

    private MainActionButtonContainer mainActionButtonContainer;

    private CardView secondaryActionButtonContainer;

    private PromoCodeMovingPanelView promoCodeMovingPanelView;
    private AddCommentMovingPanelView addCommentMovingPanelView;
    private DateAndTimeMovingPanelView dateAndTimeMovingPanelView;

    private ReservationMapListener reservationMapListener = new SimpleReservationMapListener();

    private Handler handler = new Handler();
    private boolean lockLocationAutoChange = false;
    private boolean isRideFromTheList = false;


    private CustomerInfoDialog custInfoDlg;

    //region Dialogs

    private void startChangeCustInfoDialog(){
        // The dialog is created once and reused. isOnScreen then stops a second show while one is
        // already open.
        if(custInfoDlg == null){
            custInfoDlg = new CustomerInfoDialog(getContext());
        }

        if(custInfoDlg.isOnScreen() || getContext() == null || getReservation() == null){
            return;
        }

        String name = "";
        String surname = "";
        String phone = "";
        Ws_Profile prof = AppState.getCurrentProfile(getContext());

        if(getReservation().getJobObj() != null){
            if(getReservation().getJobObj().getNameFirst() != null && !getReservation().getJobObj().getNameFirst().isEmpty()){
                name = getReservation().getJobObj().getNameFirst();
            }

            if(getReservation().getJobObj().getNameLast() != null && !getReservation().getJobObj().getNameLast().isEmpty()){
                surname = getReservation().getJobObj().getNameLast();
            }

            if(getReservation().getJobObj().getPhoneNumber() != null && !getReservation().getJobObj().getPhoneNumber().isEmpty()){
                phone = getReservation().getJobObj().getPhoneNumber();
            }
        }

        // If any one of the three job fields is empty, all three are replaced from the profile,
        // including fields the job already had. This happens only for a profile with a customer id
        // above 0.
        if(name.isEmpty() || surname.isEmpty() || phone.isEmpty()){
            if(null != prof && prof.getCustId() > 0){
                name = prof.getNameFirst();
                surname = prof.getNameLast();
                phone = prof.getPhoneNumber();
            }
        }

        custInfoDlg.show(name, surname, phone, new CustomerInfoDialog.ChangeCustomerInfoCallback() {
            @Override
            public void onInfoChanged(String name, String surname, String phone) {
                if(getReservation() != null && getReservation().getJobObj() != null){
                    getReservation().getJobObj().setNameFirst(name);
                    getReservation().getJobObj().setNameLast(surname);
                    getReservation().getJobObj().setPhoneNumber(phone);

                    // For a reservation past NEW, saving new customer info resubmits it through
                    // the request-a-car click handler.
                    if(getReservation().getStatus() != Reservation.ReservationStatus.NEW){
                        requestACarOnClickListener.onClick(mainActionButtonContainer);
                    }
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void startPromoCodeDialog(){

        CouponDlg couponDlg = new CouponDlg(getInternalContext());
        String couponCd = "";
        if(getReservation() != null && getReservation().getCoupon() != null && getReservation().getCoupon().getCouponCd() != null){
            couponCd = getReservation().getCoupon().getCouponCd();
        }
        couponDlg.show(couponCd, new CouponDlg.Callback() {
            @Override
            public void onOk(final String couponCd) {
                try {
                    if(getReservation() != null){
                        // The job price is set to the selected class's price plus its stops amount
                        // before the coupon is verified. For example, price 40 with stops 5 sends
                        // 45, together with that price's fare id.
                        if(getReservation().getPrice(getReservation().getCarClass().getCarClass().getCarClassId()) != null){
                            getReservation().getJobObj().setCarPrice(getReservation().getPrice(getReservation().getCarClass().getCarClass().getCarClassId()).getPrice() + getReservation().getPrice(getReservation().getCarClass().getCarClass().getCarClassId()).getStopsAmt());
                            getReservation().getJobObj().setAlephFareId(getReservation().getPrice(getReservation().getCarClass().getCarClass().getCarClassId()).getAlephPriceId());
                        }
                    }

                    CouponUtils.verifyCoupon(getInternalContext(), couponCd, getReservation().getJobObj(), new CouponUtils.VerifyCouponCallback() {
                        @Override
                        public void onSuccess(Ws_Coupon coup) {
                            // A null coupon from a successful verify leaves the current coupon and
                            // the panel unchanged.
                            if(coup != null){
                                getReservation().setCoupon(coup);
                                promoCodeMovingPanelView.refreshPromoCodeCouponView(coup);
                            }
                        }

                        @Override
                        public void onError(String error) {
                            MessageDlg msgDlg = new MessageDlg(getInternalContext());
                            msgDlg.show("Coupon Warning", error);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDelete() {
                // The coupon is cleared first. If no price exists for the selected class, prices
                // are recalculated instead of restoring the job price.
                getReservation().setCoupon(null);

                if(getReservation() != null && getReservation().getPrice(getReservation().getCarClass().getCarClass().getCarClassId()) != null){
                    promoCodeMovingPanelView.refreshPromoCodeCouponView(null);

                    getReservation().getJobObj().setCarPrice(getReservation().getPrice(getReservation().getCarClass().getCarClass().getCarClassId()).getPrice() + getReservation().getPrice(getReservation().getCarClass().getCarClass().getCarClassId()).getStopsAmt());
                    getReservation().getJobObj().setAlephFareId(getReservation().getPrice(getReservation().getCarClass().getCarClass().getCarClassId()).getAlephPriceId());
                } else {
                    startPriceRecalcTask();
                }
            }
        });
    }

    private void startPriceRecalcTask() {
        Logger.print(TAG, "startPriceRecalcTask() was started");

        // Results are only logged here. Whatever recalculatePrices stores is kept inside
        // Reservation.
        getReservation().recalculatePrices(new Reservation.CalcPriceCallback() {
            @Override
            public void onSuccess(Ws_CarPrices res) {
                Logger.print(TAG, "Calc prices success");
            }

            @Override
            public void onError(String error) {
                Logger.print(TAG, "Calc prices error " + error);
            }
        });
    }

    private void startAddDriverCommentDialog(){
        AddDriverCommentDlg addDriverCommentDlg = new AddDriverCommentDlg(getInternalContext());
        addDriverCommentDlg.show(new AddDriverCommentDlg.Callback() {
            @Override
            public void onOk(String msg) {
                // A null message keeps the old comment. An empty string still overwrites it.
                if(msg != null){
                    getReservation().setComments(msg);
                    addCommentMovingPanelView.setTextComment(msg);
                }
            }
        });
    }

    //endregion

    private void goToLocation(Location location, boolean animate) {
        // A null location is ignored, so reset() with no known position leaves the camera where it
        // is.
        if (location != null) {
            goToLocation(location.getLatitude(), location.getLongitude(), animate);
        }
    }

    private void goToLocation(double latitude, double longitude, boolean animate) {
        mapView.setCameraPosition(latitude, longitude, animate);
    }

    private void updateCache(double latitude, double longitude) {
        try {

            // Recent addresses are fetched only for a signed-in customer (customer id above 0).
            // Airports near the point are fetched for everyone.
            if(AppState.getCurrentProfile(getInternalContext()) != null && AppState.getCurrentProfile(getInternalContext()).getCustId() > 0) {
                AddressUtils.getRecentAddressByCustomerIdCached(getInternalContext(), AppState.getCurrentProfile(getInternalContext()).getCustId(), new AddressUtils.RecentAddressByCustomerIdCallback() {
                    @Override
                    public void onSuccess(Ws_AddressList res) {
                        getAddressBarView().setRecentAddresses(res.getAddresses());
                    }

                    @Override
                    public void onError(String error) {

                    }
                });
            }
            AirportUtils.getAirportByCoordCached(getInternalContext(), latitude, longitude, new AirportUtils.GetAirportByCoordCallback() {
                @Override
                public void onSuccess(Ws_AirportInfoList res) {
                    getAddressBarView().setAirports(res.getAirports());
                }

                @Override
                public void onError(String error) {
                    //DO NOTHING
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void processGeocoderResponse(final Ws_Address address, final double latitude, final double longitude) {
        // Drops a stale geocoder result. It is used only if the camera still sits on exactly the
        // coordinates that were geocoded and the user is not touching the map. Any pan since the
        // request makes the doubles differ, and the result is ignored.
        if(address == null || latitude != mapView.getCameraPosition().latitude || longitude != mapView.getCameraPosition().longitude || mapView.isMapTouched()) {
            return;
        }
        // This runs before the display text is built. setCurrentAddress may start a string geocode
        // when either coordinate of the address is zero.
        setCurrentAddress(address);

        // Airport address without a terminal: look the terminal up
        if (address.getAirport() != null && !"".equals(address.getAirport())) {
            if (address.getTerminal() == null || address.getTerminal().isEmpty()) {
                findTerminal(address);
            }
        }

        // Non-US addresses use the outside-US format. US addresses use building and street only.
        String displayAddress;
        if (!address.getCountry().equals("US")) {
            displayAddress = address.getOutsideUSAddress();
        } else {
            displayAddress = address.getBuildingStreetAddress();
        }
        if(displayAddress != null && !"".equals(displayAddress.trim())) {
            getAddressBarView().setCurrentLocationToDisplayWhileSearchingOnMap(address);
            // The target view is refreshed only once the map has stopped moving, so it does not
            // flicker during a drag.
            if(isMapDidFinishMoving()) {
                showMapTargetViewForDifferentStates();
            }
        }

        // The provider name marks this location as coming from geocoding rather than from a GPS
        // fix.
        Location location = new Location("reverseGeocoded");
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        setCurrentLocation(location);

        try {
            AirportUtils.getAirportByCoordCached(getInternalContext(), mapView.getCameraPosition().latitude, mapView.getCameraPosition().longitude, new AirportUtils.GetAirportByCoordCallback() {
                @Override
                public void onSuccess(Ws_AirportInfoList res) {
                    String foundAirport = "";
                    // Sentinel start value. Any real terminal distance is smaller, so Math.min
                    // keeps the nearest one.
                    double distance = 999999d;

                    for (Ws_AirportInfo ai : res.getAirports()) {
                        if (ai.getPolygons() != null && ai.getPolygons().size() > 0) {

                            for (List<Ws_LatLng> llList : ai.getPolygons()) {
                                // Uses the camera centre, not the geocoded address, to decide
                                // which airport polygon contains the point.
                                if (MathUtils.isPointInPolygon(new Ws_LatLng(mapView.getCameraPosition().latitude, mapView.getCameraPosition().longitude), llList)) {
                                    foundAirport = ai.getCode();

                                    if (ai.getTerminals() != null && ai.getTerminals().size() > 0) {

                                        for (String crTermName : ai.getTerminals().keySet()) {
                                            Ws_LatLng terminal = ai.getTerminals().get(crTermName);
                                            double curDistance = MathUtils.calculateDistance(terminal.getLon(), terminal.getLat(), address.getLon(), address.getLat());
                                            distance = Math.min(distance, curDistance);
                                        }
                                    }
                                    // This break leaves only the polygon loop. Later airports are
                                    // still checked, and a later match overwrites foundAirport.
                                    break;
                                }
                            }
                        }
                    }

                    if (!"".equals(foundAirport)) {
                    }

                }

                @Override
                public void onError(String error) {
                    //DO NOTHING
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideSlidingPanelWithAnimation(final boolean isForce) {
        // isForce skips the address-bar and status checks. The panel is still hidden only while
        // the main button container is on screen and no restart is running.
        if(mainActionButtonContainer.isOnScreen() && !isRestartProcessRunning() && (isForce || getAddressBarView().getAddressBarState() == ILSMobileAddressBarView.LSAddressBarState.EDIT_ON_MAP || (getReservation().getStatus() == Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER && getPanelLayout().getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN))) {
            setSlidingPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
    }

    private void hideSlidingPanelWithAnimation() {
        if(mainActionButtonContainer.isOnScreen() && !isRestartProcessRunning()) {
            if(getAddressBarView().getAddressBarState() == ILSMobileAddressBarView.LSAddressBarState.EDIT_ON_MAP || (getReservation().getStatus() == Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER && getPanelLayout().getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN)) {
                setSlidingPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
        } else if( getReservation().getStatus() != Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER && getReservation().getStatus() != Reservation.ReservationStatus.NEW) {
        }
    }

    private void showSlidingPanelWithAnimation() {
        // The panel is collapsed, not expanded. This is skipped while looking for a driver or
        // while editing on the map, and a null reservation does not block it.
        if( (getReservation() == null || getReservation().getStatus() != Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER) && mainActionButtonContainer.isOnScreen() && getAddressBarView().getAddressBarState() != ILSMobileAddressBarView.LSAddressBarState.EDIT_ON_MAP) {
            setSlidingPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    private void findTerminal(final Ws_Address addr) {
        try {
            AirportUtils.getTerminalListByAirport(getInternalContext(), addr.getAirport(), mapView.getCameraPosition().latitude, mapView.getCameraPosition().longitude, new AirportUtils.GetTerminalListByAirportCallback() {
                @Override
                public void onSuccess(Ws_TerminalByGpsList res) {
                    if (res != null && (res.getError() == null || "".equals(res.getError()))) {
                        if (res.getTerminalList() != null && !res.getTerminalList().isEmpty()
                                && res.getTerminalList().get(0).getDistance() < 1 && addr == getCurrentAddress()) {
                            addr.setTerminal(res.getTerminalList().get(0).getTerminalName());
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    //DO NOTHING
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopGps() {
        locationManager.removeUpdates(locationListener);
    }

    public void reset() {
        setCurrentLocation(myLocation);
        goToLocation(currentLocation, true);
    }

    @Override
    public void setReservationMapListener(ReservationMapListener reservationMapListener) {
        // A null listener is replaced with a no-op listener, so the field is never null.
        this.reservationMapListener = reservationMapListener == null ? new SimpleReservationMapListener() : reservationMapListener;
    }

    private Ws_Address getCurrentAddress() {
        return currentAddress;
    }

    @Override
    public void setCurrentAddress(final Ws_Address address) {
        currentAddress = address;
        editOnMapTargetViewDisplay();

        // A latitude or longitude of exactly 0 is treated as missing. The address string is then
        // geocoded, and the coordinates are written back into the same address object.
        if(address.getLat() == 0d || address.getLon() == 0d) {
            String addressStr = address.getAddress();
            DeviceUtils.executeAsyncTask(new GeocoderTask(getInternalContext(), addressStr, GeocoderTask.GeocoderType.BY_STR, new GeocoderTask.Callback() {
                @Override
                public void onSuccess(Ws_Address geocodedAddress) {
                    address.setLat(geocodedAddress.getLat());
                    address.setLon(geocodedAddress.getLon());

                    // Camera and location updates are posted to the handler, whose thread is the
                    // one that created this fragment.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            goToLocation(address.getLat(), address.getLon(), true);
                            Location loc = new Location("reverseGeocoded");
                            loc.setLatitude(address.getLat());
                            loc.setLongitude(address.getLon());
                            setCurrentLocation(loc);
                            // Set only after the location has been taken from an explicit address,
                            // in both the geocoded branch and the direct branch.
                            lockLocationAutoChange = true;
                        }
                    });
                }

                @Override
                public void onError(String error) {

                }
            }), new Void[0]);
        } else {
            Location loc = new Location("reverseGeocoded");
            loc.setLatitude(address.getLat());
            loc.setLongitude(address.getLon());
            setCurrentLocation(loc);
            lockLocationAutoChange = true;
        }
    }

    @Override
    public boolean onBackButton() {
        // Back handling goes in order: close the secondary action card, then let the address bar
        // consume it, then handle an existing job, then offer a new ride. Returning false lets the
        // host handle back.
        if( secondaryActionButtonContainer.getVisibility() == View.VISIBLE) {
            hideCardViewWithActionButtons();
            return true;
        }

        if(getAddressBarView().onBackButtonClicked(getReservation())) {
            return true;
        }

        // An existing job (id above 0) always consumes back. It returns to the job list once if
        // the ride was opened from there, and otherwise resets the reservation.
        if(getReservation().getJobId() > 0) {
            if (getActivity() instanceof IReservationActivity) {
                if(isRideFromTheList){
                    ((IReservationActivity) getActivity()).openJobList();
                    // The flag is cleared so the next back from a new ride resets instead of
                    // reopening the list.
                    isRideFromTheList = false;
                } else {
                    ((IReservationActivity) getActivity()).resetReservation();
                }
            }

            return true;
        }

        if (isRequestToCreateNewReservationHaveToBeAsked()) {
            QuestionYesNoDlg questionDlg = new QuestionYesNoDlg(getActivity());
            questionDlg.show("New Ride", "Do you want to start new ride?", new QuestionYesNoDlg.Callback() {
                @Override
                public void onOk() {
                    if (getActivity() instanceof IReservationActivity) {
                        ((IReservationActivity) getActivity()).resetReservation();
                    }
                }

                @Override
                public void onCancel() {
                }
            });
            return true;
        }

        return false;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    private void startDateTimeDialog(){
        assertNull(getReservation());

        DateTimeDlg dtDlg = new DateTimeDlg(getInternalContext());
        dtDlg.show(getReservation().getReqDatetime(), new DateTimeDlg.Callback() {
            @Override
            public void onOk(Date dtm, boolean isASAP) {
                if(isASAP){
                    // A null request time stands for ASAP. The panel date is cleared only in this
                    // branch.
                    getReservation().setReqDatetime(null);
                    dateAndTimeMovingPanelView.setDate(null);
                } else {
                    getReservation().setReqDatetime(dtm);
                }
            }
        });
    }
}
