package com.sellarel.jlimomapprototype.fragment.reservation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.fragment.BackButtonEventHandler;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.GPSUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
import com.sellarel.jlimomapprototype.view.DriverPanelRelativeLayout2;
import com.sellarel.jlimomapprototype.view.MainActionButtonContainer;
import com.sellarel.jlimomapprototype.view.addressbar.ILSMobileAddressBarView;
import com.sellarel.jlimomapprototype.view.mainscreen.IMapTargetView;
import com.sellarel.jlimomapprototype.view.mainscreen.mapview.IMobileMapView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.AddCommentMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.CarClassInfoMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.DateAndTimeMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.MiscChargeOptionsMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.PaymentOptionsMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.PromoCodeMovingPanelView;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.Ws_LatLng;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

public class ReservationMapFragmentNewUI extends ReservationMapFragment
implements BackButtonEventHandler
{

    private IMobileMapView mapView;

    private MainActionButtonContainer		mainActionButtonContainer;
    private DriverPanelRelativeLayout2		driverViewMovingPanel;
    private AddCommentMovingPanelView       addCommentMovingPanelView;
    private DateAndTimeMovingPanelView		dateAndTimeMovingPanelView;
    private CarClassInfoMovingPanelView		carClassInfoMovingPanelView;
    private PaymentOptionsMovingPanelView	paymentOptionsView;
    private PromoCodeMovingPanelView		promoCodeMovingPanelView;
    private MiscChargeOptionsMovingPanelView miscChargeOptionsView;




    /**
     * Last fallback for the camera target when getCurrentLocation() is null.
     */
    private Location myLocation = null;



    /**
     * Put back on the target view when the camera does not need to move.
     */
    private int etaHolder;

    /**
     * Bound to the thread that creates the fragment; used to defer panel height updates.
     */
    private Handler handler   = new Handler();


    private List<Marker> addressMarkers;




    /**
     * Moves the camera to the address being returned to. Source order: the saved non-as-directed
     * address; for an as-directed one, the device position or the first reservation address; then
     * the current location; then myLocation. If none exists, nothing happens.
     */
    private void moveToSelectedLocationWithAnimation() {
        if (mapView.getGoogleMap() != null) {
            // Zero padding makes the new camera target land at the centre of the whole map view,
            // not of a padded area.
            mapView.getGoogleMap().setPadding(0, 0, 0, 0);
        }
        Ws_Address addressToDisplay = getAddressBarView().getSavedItemForBackAction();

        LatLng tmpPoint = null;


        if(addressToDisplay !=null &&  !addressToDisplay.isAsDirected())
        {
           tmpPoint = new LatLng(addressToDisplay.getLat(), addressToDisplay.getLon());
        }
        else if (addressToDisplay !=null && addressToDisplay.isAsDirected() && getReservation().getAddrList()!=null && getReservation().getAddrList().size()>=1)
        {
             /*check if both address nearly the same */
              if(getCurrentLocation()!=null && GPSUtils.distFrom(getCurrentLocation().getLatitude(),getCurrentLocation().getLongitude(),
                                                                    getReservation().getAddrList().get(0).getLat(),
                                                                    getReservation().getAddrList().get(0).getLon()) > 15)
              {
                 // Farther than 15 by GPSUtils.distFrom from the first reservation address, the
                 // device position wins; otherwise the first address is used.
                 tmpPoint = new LatLng(getCurrentLocation().getLatitude(),getCurrentLocation().getLongitude());
              }
              else
              {
                  tmpPoint = new LatLng(getReservation().getAddrList().get(0).getLat(),
                                        getReservation().getAddrList().get(0).getLon());
              }

        }


        /*If we still don't have any location so get current or previously gotten
        *
        */
        if(tmpPoint == null )
        {
            if(getCurrentLocation()!=null)
            {
                tmpPoint = new LatLng(getCurrentLocation().getLatitude(), getCurrentLocation().getLongitude());
            }
            else if(myLocation!=null)
            {
                tmpPoint = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            }

        }


        if (tmpPoint !=null) {
            // When the target matches the current location, the camera stays put and the stored
            // ETA is put back on the target view.
            if (getCurrentLocation()!= null && !isLocationChange(new LatLng(getCurrentLocation().getLatitude(),getCurrentLocation().getLongitude()),tmpPoint)) {
                getMapTargetView().setEta(etaHolder);
                editOnMapTargetViewDisplay();
            } else {
                if (mapView != null && mapView.getGoogleMap() != null) {
                    // Keeps the present zoom so only the position animates, over 600 ms.
                    CameraPosition cp = CameraPosition.builder().target(tmpPoint).zoom(mapView.getGoogleMap().getCameraPosition().zoom).build();
                    mapView.getGoogleMap().animateCamera(CameraUpdateFactory.newCameraPosition(cp), 600, new GoogleMap.CancelableCallback() {

                        // Both finish and cancel restore the target view, so an interrupted
                        // animation still leaves it visible in ADDRESS_SEARCH.
                        @Override
                        public void onFinish() {
                            if (getMapTargetView().getView().getVisibility() == View.INVISIBLE || getMapTargetView().getView().getVisibility() == View.GONE) {
                                getMapTargetView().setVisibility(View.VISIBLE);
                                getMapTargetView().setViewState(IMapTargetView.ViewState.ADDRESS_SEARCH);
                            }
                        }

                        @Override
                        public void onCancel() {
                            if (getMapTargetView().getView().getVisibility() == View.INVISIBLE ||  getMapTargetView().getView().getVisibility() == View.GONE) {
                                getMapTargetView().setVisibility(View.VISIBLE);
                                getMapTargetView().setViewState(IMapTargetView.ViewState.ADDRESS_SEARCH);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Takes the markers off the map. A null list does nothing.
     */
    private void cleanMap() {
        if (addressMarkers != null) {
            for (Marker marker : addressMarkers) {
                marker.remove();
            }
        }
    }



    /**
     * The map must be ready, because getGoogleMap() is dereferenced without a check.
     */
    private void setEnableMapGestures(boolean isEnable) {
        mapView.setClickable(isEnable);
        mapView.getGoogleMap().getUiSettings().setAllGesturesEnabled(isEnable);
    }


    /**
     * Only in EDIT_ON_MAP with a known item type does the target view take that role, and only
     * then is the geocoder flag cleared. EDIT_ON_MAP with a null type changes nothing. Any other
     * bar state hides the target.
     */
    private void editOnMapTargetViewDisplay() {
        if (getAddressBarView().getAddressBarState() == ILSMobileAddressBarView.LSAddressBarState.EDIT_ON_MAP) {
            if (getAddressBarView().getCurrentItemType() != null) {
                switch (getAddressBarView().getCurrentItemType()) {
                    case PICK_UP_ADDRESS_ITEM:
                        getMapTargetView().setViewState(IMapTargetView.ViewState.PU);
                        break;

                    case STOP_ADDRESS_ITEM:
                        getMapTargetView().setViewState(IMapTargetView.ViewState.ST);
                        break;

                    case DROP_OFF_ADDRESS_ITEM:
                        getMapTargetView().setViewState(IMapTargetView.ViewState.DO);
                        break;
                }
                setGeocoderRunning(false);
                if (getMapTargetView().getVisibility() != View.VISIBLE) {
                    getMapTargetView().setVisibility(View.VISIBLE);
                }
            }
        } else {
            getMapTargetView().setVisibility(View.GONE);
        }
    }


    /**
     * Compares the address bar list with the reservation. A size difference counts only when both
     * lists are non-null. Index 0 is checked against the pickup, the last index (from 1) against
     * the drop-off, and middle indexes against getAddrList(). Null reservation entries count as
     * unchanged. locations must not be null, since its size is read unconditionally.
     */
    private boolean isAddressesChanged(List<Ws_Address> locations)
    {
        /*If result diff size -> changed*/
         if(getReservation().getAddrList()!=null && locations!=null && getReservation().getAddrList().size()!=locations.size())
              return true;

         /*If elements changed -> changed*/
        int locSize =locations.size();

        Ws_Address addr=null;
        for (int i=0;i<locSize;i++)
        {
             addr = locations.get(i);
             if (i==0 && getReservation().getPUAddress()!=null && !getReservation().getPUAddress().equals(addr))
             {
                return true;
             }
            else if(i>=1 && i==locSize-1 && getReservation().getDOAddress()!=null && !getReservation().getDOAddress().equals(addr))
             {
               return true;
             }
             else if(i>=1 && i<locSize-1 && getReservation().getAddrList()!=null && getReservation().getAddrList().size()>i && getReservation().getAddrList().get(i)!=null && !getReservation().getAddrList().get(i).equals(addr))
             {
               return true;
             }
        }

         return false;

    }


    @Deprecated
    private void updateReservationAddresses(List<Ws_Address> locations)
    {
         assertNull(getReservation());
         assertNull(locations);

         if (isAddressesChanged(locations))
         {
              /*remove all stops*/
              if(getReservation().getAddrList().size()>2)
              {
                  // Walks backwards from size-2 down to 1, so removals do not shift indexes still
                  // to visit. E.g. size 5 removes 3, 2, 1, keeping only the first and last
                  // entries.
                  for (int j=getReservation().getAddrList().size()-1-1;j>0;j--)
                      getReservation().getAddrList().remove(j);
              }

              Ws_Address addr=null;
              int locSize =locations.size();
              // First entry becomes pickup, last (when more than one) the drop-off and marks the
              // reservation as user-changed, and any middle entries are appended as stops. A
              // single entry only sets the pickup.
              for (int i=0;i<locSize;i++)
              {
                  addr = locations.get(i);
                  if (i==0)
                  {
                      getReservation().setPUAddress(addr);
                  }
                  else if (locSize>1 && i==locSize-1)
                  {
                      getReservation().setChangedByUser(true);
                      getReservation().setDOAddress(addr);
                  }
                  else if(locSize>1)
                  {
                      getReservation().addStopAddress(addr);
                  }

              }
         }
    }




    /**
     * A cancelled reservation reopens the listed panels and clears its date for rebooking.
     * Otherwise payment and misc charges stay editable only for NEW or FUTURE_SUBMITTED, and the
     * others follow ReservationUtils.isReadOnly for each panel's reservation type.
     */
    private void setUIElementsToBeEnableToEdit(Reservation res)
    {
        if(res.getStatus() ==  Reservation.ReservationStatus.CANCELLED  )
        {
          paymentOptionsView.setEnabled(true);
          addCommentMovingPanelView.setEnabled(true);
          dateAndTimeMovingPanelView.setEnabled(true);
          dateAndTimeMovingPanelView.setDate(null);
          carClassInfoMovingPanelView.setEnabled(true);
          promoCodeMovingPanelView.setEnabled(true);
        }
        else
        {
            paymentOptionsView.setEnabled(res.getStatus() == Reservation.ReservationStatus.NEW || res.getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED);

            miscChargeOptionsView.setEnabled(res.getStatus() == Reservation.ReservationStatus.NEW || res.getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED);

            addCommentMovingPanelView.setEnabled(!ReservationUtils.isReadOnly(getReservation(),addCommentMovingPanelView.getReservationType()));


            dateAndTimeMovingPanelView.setEnabled(!ReservationUtils.isReadOnly(getReservation(),dateAndTimeMovingPanelView.getReservationType()));

            carClassInfoMovingPanelView.setEnabled(!ReservationUtils.isReadOnly(getReservation(),carClassInfoMovingPanelView.getReservationType()));


            promoCodeMovingPanelView.setEnabled(!ReservationUtils.isReadOnly(getReservation(), promoCodeMovingPanelView.getReservationType()));
        }
    }




    /**
     * CAR_ASSIGNED draws pickup to car. Later active statuses draw car to drop-off, when one
     * exists. NEW, CANCELLED, DROPPED_OFF and reservations without car info draw nothing. The
     * pickup must be non-null for CAR_ASSIGNED.
     */
    private void drawDirectionsOnMapForDifferentStatus(Reservation.ReservationStatus status)
    {
       if (status!= Reservation.ReservationStatus.NEW && status!= Reservation.ReservationStatus.CANCELLED  && status != Reservation.ReservationStatus.DROPPED_OFF && getReservation() !=null && getReservation().getJobInfo()!=null && getReservation().getJobInfo().getCarInfo() !=null )
       {
          if ( status ==  Reservation.ReservationStatus.CAR_ASSIGNED)
          {
              List<Ws_LatLng> listToDrowPathOnMap = new  ArrayList<>();
              listToDrowPathOnMap.add(new Ws_LatLng(getReservation().getPUAddress().getLat(),getReservation().getPUAddress().getLon()));
              listToDrowPathOnMap.add(new Ws_LatLng(getReservation().getJobInfo().getCarInfo().getLat(),getReservation().getJobInfo().getCarInfo().getLon()));
              mapView.drawPathOnMapView(listToDrowPathOnMap);
          }
          else if (status !=  Reservation.ReservationStatus.CAR_ASSIGNED && getReservation() !=null && getReservation().getDOAddress()!=null   )
          {
              List<Ws_LatLng> listToDrowPathOnMap = new  ArrayList<>();
              listToDrowPathOnMap.add(new Ws_LatLng(getReservation().getJobInfo().getCarInfo().getLat(),getReservation().getJobInfo().getCarInfo().getLon()));
              listToDrowPathOnMap.add(new Ws_LatLng(getReservation().getDOAddress().getLat(),getReservation().getDOAddress().getLon()));
              mapView.drawPathOnMapView(listToDrowPathOnMap);
          }
       }
    }




    /**
     * The driver panel is shown only while a car is on the job (CAR_ASSIGNED, ON_LOCATION,
     * PICKED_UP) and job info exists.
     */
    private void setDriverPanelSizeAndVisibilityOnStatusChange(Reservation.ReservationStatus status)
    {
        if (getReservation() !=null  && getReservation().getJobInfo()!=null && (status ==  Reservation.ReservationStatus.CAR_ASSIGNED || status ==  Reservation.ReservationStatus.ON_LOCATION || status ==  Reservation.ReservationStatus.PICKED_UP))
        {
            driverViewMovingPanel.setData(getReservation());

            driverViewMovingPanel.setVisibility(View.VISIBLE);


            setMovingPanelHeight();
        }
        else {
            driverViewMovingPanel.setVisibility(View.GONE);
        }
    }

    private void setMovingPanelHeight()
    {
        if (getPanelLayout()!=null && !isRestartProcessRunning() && (getInternalContext()!=null))
        {

            if(driverViewMovingPanel!=null && driverViewMovingPanel.getVisibility() ==  View.VISIBLE)
            {
                // Posted rather than run inline so getHeight() is read after pending layout work;
                // a panel made visible a moment ago can still report its old height.
                handler.post(new Runnable()
                {
                    @Override
                    public void run() {
                        // Target height is the driver panel plus 25dp of overlap. Setting and
                        // re-padding happen only on a real change, so repeated calls do not
                        // trigger extra relayouts.
                        if( getPanelLayout().getPanelHeight() != (driverViewMovingPanel.getHeight()+ (int)(DisplayUtils.dp2pixel(getActivity(), 25))))
                        {
                            getPanelLayout().setPanelHeight(driverViewMovingPanel.getHeight()+ (int)(DisplayUtils.dp2pixel(getActivity(), 25)));
                            adjustGoogleBoundsAndMyLocationButtonPadding(getSlidingPanelState());
                        }
                    }
                });
            }
            else
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run() {
                        // Without a visible driver panel the collapsed height is a fixed 146dp,
                        // e.g. 292px at density 2.
                        if( getPanelLayout().getPanelHeight() != (int) DisplayUtils.dp2pixel(getInternalContext(), 146))
                        {
                            getPanelLayout().setPanelHeight((int) DisplayUtils.dp2pixel(getInternalContext(), 146));
                            adjustGoogleBoundsAndMyLocationButtonPadding(getSlidingPanelState());
                        }
                    }
                });
            }
        }
    }//end method -----------------------------------------------------------------------------------------------------------------


    /**
     * Like editOnMapTargetViewDisplay, but leaves the geocoder flag alone and hides the target
     * when the item type is null.
     */
    private void showMapTargetViewForDifferentStates()
    {
        if ((getAddressBarView()!=null)  && (getAddressBarView().getAddressBarState() == ILSMobileAddressBarView.LSAddressBarState.EDIT_ON_MAP) && (getAddressBarView().getCurrentItemType()!=null) )
        {
                switch (getAddressBarView().getCurrentItemType())
                {
                    case PICK_UP_ADDRESS_ITEM :
                    {
                        getMapTargetView().setViewState(IMapTargetView.ViewState.PU);
                        break;
                    }
                    case DROP_OFF_ADDRESS_ITEM :
                    {
                        getMapTargetView().setViewState(IMapTargetView.ViewState.DO);
                        break;
                    }
                    case STOP_ADDRESS_ITEM :
                    {
                        getMapTargetView().setViewState(IMapTargetView.ViewState.ST);
                        break;
                    }
                }

                if (getMapTargetView().getVisibility() != View.VISIBLE) {
                    getMapTargetView().setVisibility(View.VISIBLE);
                }
        }
        else
        {
            getMapTargetView().setVisibility(View.GONE);
        }
    }//end method -------------------------------------------------------------------------------------------------------------------------------------




    /**
     * Writes the confirmed map address into the reservation for the role shown by the target view,
     * refreshes the address bar and hides the target. Only PU and ST rebuild the list with
     * fixAddrList; DO sets the drop-off alone.
     */
    private void setAddressCurrent(IMapTargetView view,IMapTargetView.ViewState currentState,Ws_Address addressToSave)
    {
        assertNull(getReservation());
     /*Save address to Reservation*/
         setCurrentAddress(addressToSave);
        getReservation().setChangedByUser(true);

        /*refresh UI*/
         if (currentState == IMapTargetView.ViewState.PU)
        {

            getReservation().setPUAddress(addressToSave);

            /* Fixing address in reservation array */
            getReservation().fixAddrList();

            getAddressBarView().setAddresses(getReservation().getAddrList(),getReservation().getStatus(),true);
            /*Hide the map mark view*/
            getMapTargetView().setVisibility(View.GONE);
        }
        else  if (currentState == IMapTargetView.ViewState.DO)
        {

            getReservation().setDOAddress(addressToSave);

            getAddressBarView().setAddresses(getReservation().getAddrList(),getReservation().getStatus(),true);
            /*Hide the map mark view*/
            getMapTargetView().setVisibility(View.GONE);
        }
        else  if (currentState == IMapTargetView.ViewState.ST)
        {
             /*Save changes in stops*/
            List<Ws_Address> locations =  getAddressBarView().getAddresses();
            // Stops are rebuilt from the address bar list, not from addressToSave alone.
            updateReservationAddresses(locations);


            /* Fixing address in reservation array  */
            getReservation().fixAddrList();


            getAddressBarView().setAddresses(getReservation().getAddrList(),getReservation().getStatus(),true);
            /*Hide the map mark view*/
            getMapTargetView().setVisibility(View.GONE);
        }

        // More than two addresses means at least one stop, so the bar shows every row; otherwise
        // it goes inactive.
        if(getAddressBarView() !=null && (getAddressBarView().getAddresses() != null && getAddressBarView().getAddresses().size() > 2))
        {
            getAddressBarView().setState(ILSMobileAddressBarView.LSAddressBarState.SHOW_ALL, null);
        }
        else
        {
            getAddressBarView().setState(ILSMobileAddressBarView.LSAddressBarState.IN_ACTIVE,null);
        }

        // Runs last so the views read the reservation after all address changes.
        setViews();
    }//end method --------------------------------------------------------------------------------------------------------





    /**
     * When the container is already visible only the sliding panel is shown. Without a main button
     * the panel just collapses.
     */
    private void animateDetailsPanelUp()
    {
        if (mainActionButtonContainer.isMainButtonSet())
        {
            if(mainActionButtonContainer.getVisibility() ==  View.VISIBLE)
            {
                showSlidingPanelWithAnimation();
            }
            else
            {
                // Starts the container 60dp below its resting place via a negative bottom margin,
                // then animates the margin to 0 over 500 ms. E.g. at density 2, -120px to 0.
                int h = (int)DisplayUtils.dp2pixel(getInternalContext(), 60);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mainActionButtonContainer.getLayoutParams();
                lp.setMargins(0, 0, 0, -h);
                mainActionButtonContainer.setLayoutParams(lp);
                mainActionButtonContainer.setVisibility(View.VISIBLE);

                ValueAnimator va = ValueAnimator.ofInt(-h, 0);
                va.setDuration(500);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mainActionButtonContainer.getLayoutParams();
                        lp.setMargins(0, 0, 0, (Integer) animation.getAnimatedValue());
                        mainActionButtonContainer.setLayoutParams(lp);
                    }
                });
                va.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mainActionButtonContainer.setOnScreen(true);
                        // The && group binds before ||, so the panel collapses whenever the bar is
                        // not in EDIT_WITH_AUTOCOMPLETE, whatever the status; in that state it
                        // collapses only with a reservation that is not LOOKING_FOR_A_DRIVER and a
                        // bar not in EDIT_ON_MAP.
                        if(getReservation() !=null && (getReservation().getStatus() != Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER && getAddressBarView().getAddressBarState() != ILSMobileAddressBarView.LSAddressBarState.EDIT_ON_MAP) ||
                                getAddressBarView().getAddressBarState() != ILSMobileAddressBarView.LSAddressBarState.EDIT_WITH_AUTOCOMPLETE)
                        {
                            setSlidingPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                            setMovingPanelHeight();
                        }

                        setDriverPanelSizeAndVisibilityOnStatusChange(getReservation().getStatus());
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                // Marked off-screen for the duration of the slide; onAnimationEnd flips it back to
                // true.
                mainActionButtonContainer.setOnScreen(false);
                va.start();
            }
        }
        else
        {
            setSlidingPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }

    }//end method -----------------------------------------------------------------------------------------------

    private void animateDetailsPanelDown()
    {
        getAddressBarView().showAddressBar(false);

        if (mainActionButtonContainer.getVisibility() != View.GONE && mainActionButtonContainer.isMainButtonSet())
        {
            // Slides the container out by animating the bottom margin from 0 to -60dp, then hides
            // it.
            int h = (int)DisplayUtils.dp2pixel(getInternalContext(), 60);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mainActionButtonContainer.getLayoutParams();
            lp.setMargins(0, 0, 0, -h);
            mainActionButtonContainer.setLayoutParams(lp);
            mainActionButtonContainer.setVisibility(View.VISIBLE);

            ValueAnimator va = ValueAnimator.ofInt(0, h);
            va.setDuration(500);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mainActionButtonContainer.getLayoutParams();
                    lp.setMargins(0, 0, 0, -((Integer) animation.getAnimatedValue()));
                    mainActionButtonContainer.setLayoutParams(lp);
                }
            });
            va.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    mainActionButtonContainer.setOnScreen(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mainActionButtonContainer.setVisibility(View.GONE);
                    mainActionButtonContainer.setOnScreen(false);
                    // Clearing the restart flag here lets setMovingPanelHeight work again, since
                    // it does nothing while a restart is running.
                    setRestartProcessRunning(false);
                    setSlidingPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            va.start();
        }
        else
        {
            setSlidingPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
    }//end method ------------------------------------------------------------------------------------
}
