package com.sellarel.jlimomapprototype.fragment.reservation;

import android.location.Location;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.dialog.CancelJobDlg;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.fragment.BackButtonEventHandler;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.SellarelUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.carloader.CarInfoLoader;
import com.sellarel.jlimomapprototype.utils.carloader.CarInfoLoaderResult;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationMonitor;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
import com.sellarel.jlimomapprototype.view.addressbar.ILSMobileAddressBarView;
import com.sellarel.jlimomapprototype.view.mainscreen.IMapTargetView;
import com.sellarel.jlimomapprototype.view.mainscreen.mapview.IMobileMapView;
import com.sellarel.ws.obj.Ws_Base;
import com.sellarel.ws.obj.Ws_ETAMatrixResult;
import com.sellarel.ws.obj.car.Ws_CarInfo;
import com.sellarel.ws.obj.job.Ws_JobObj;
import com.sellarel.ws.obj.param.Ws_ParamCar;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Reservation map screen that follows the reservation's car and ETA, shows nearby cars for new
 * bookings, and ties map drags to the address bar and target view.
 */
public class ReservationMapFragmentNewUI extends ReservationMapFragment implements BackButtonEventHandler {

    public static final String TAG = ReservationMapFragmentNewUI.class.getCanonicalName();

    /**
     * Starts as a SimpleReservationMapListener, so onMapLoaded can be called before a listener is
     * assigned.
     */
    private ReservationMapFragment.ReservationMapListener reservationMapListener = new ReservationMapFragment.SimpleReservationMapListener();

    
    /**
     * Static, so the count is shared by every instance of this fragment. An ETA is requested only
     * when it is 0, which throttles requests across monitor notifications.
     */
    private static int etaMonitorCount = 0;

    private CountDownTimer mCountDownTimer;

    private IMobileMapView mapView;
    
    private Handler handler = new Handler();

    private boolean isTimerRunning = false;
    
    private Location startMovingMapLocation=null;
    
    private boolean isMovedMapEnough = false;
    
    private View.OnClickListener cancelReservationOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The action cards are hidden and the UI is disabled before the dialog opens. Both
            // dialog outcomes re-enable the UI.
            hideCardViewWithActionButtons();
            setUIElementsEnabled(false);
            getProgressActivity().hideProgress(true);
            CancelJobDlg cancelDailog = new CancelJobDlg(getInternalContext());
            cancelDailog.show(new CancelJobDlg.Callback(){

                @Override
                public void onOk() {
                	setUIElementsEnabled(true);
                    setRestartProcessRunning(true);
                    try {
                        getProgressActivity().showProgress();
                        ReservationUtils.cancelReservation(getReservation(), new ReservationUtils.CancelHandler() {
                            @Override
                            public void onSuccess(Ws_Base result) {
                                // Removing listener so reservation don't update any longer
                                getReservation().removeReservationListener(reservationListener);
                                // Stops monitoring this reservation, so no further change
                                // callbacks arrive for it.
                                getReservationMonitor().removeReservation(getReservation(), reservationMonitorListener);
                                fixUIAfterReservationCanceled();
                            }

                            @Override
                            public void onError(String msg) {
                                // A null message shows no dialog, but the progress is still
                                // hidden.
                                if (msg != null ){
                                    new MessageDlg(getInternalContext()).show("Sorry", msg);
                                }
                                getProgressActivity().hideProgress();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancel() {
                	setUIElementsEnabled(true);

                }

            });
        }
    };

    /**
     * Last status seen, so a status change can restart the ETA throttle.
     */
    private Reservation.ReservationStatus prevStatus = null;
    
    /**
     * Reacts to monitor updates. It refreshes the on-car ETA while a car is assigned, on location
     * or carrying the passenger, and reloads finalized jobs that are not yet rated.
     */
    private ReservationMonitor.ReservationMonitorListener reservationMonitorListener = new ReservationMonitor.ReservationMonitorListener() {
        @Override
        public void onReservationChanged(final Reservation r) {
        	
            Logger.print(TAG, "reservationMonitroListener.onReservationChanged() for jobId = " + r.getJobId());

            // A job id of 0 or less accepts changes for any reservation. Otherwise only changes
            // for the same job are handled.
            if (getReservation().getJobId()<=0 || (getReservation().getJobId() == r.getJobId())){
                if (r!=null && r.getJobInfo()!=null && r.getJobInfo().getCarInfo() != null
                        && (r.getStatus()== Reservation.ReservationStatus.CAR_ASSIGNED
                        || r.getStatus()== Reservation.ReservationStatus.ON_LOCATION
                        || r.getStatus()== Reservation.ReservationStatus.PICKED_UP)){
                	
                    if (prevStatus != r.getStatus()) { // a status change resets the counter so the ETA is requested again right away
                        prevStatus = r.getStatus() ;
                        etaMonitorCount=0;
                    }
                    
                	if (etaMonitorCount ==0){
                	
                		etaMonitorCount++;

	                    LatLng locationForETA = null;
	                    // The ETA target is the pickup point while the car is assigned or on
	                    // location, and the drop-off point once the passenger is picked up. If
	                    // that address is missing, nothing is requested, but the counter has still
	                    // advanced.
	                    if (r.getPUAddress()!=null && (r.getStatus()== Reservation.ReservationStatus.CAR_ASSIGNED || r.getStatus()== Reservation.ReservationStatus.ON_LOCATION)){
	                        locationForETA = new LatLng(r.getPUAddress().getLat(), r.getPUAddress().getLon());
	                    } else if (r.getDOAddress()!=null&& r.getStatus()== Reservation.ReservationStatus.PICKED_UP){
	                        locationForETA = new LatLng(r.getDOAddress().getLat(), r.getDOAddress().getLon());
	                    }
	                    if (locationForETA != null){
	                        Ws_CarInfo ws_CarInfo = r.getJobInfo().getCarInfo().createWsCarInfo();
	                        List<Ws_CarInfo> carInfoList = new ArrayList<Ws_CarInfo>();
	                        carInfoList.add(ws_CarInfo);
	                        SellarelUtils.getETAMatrix(getInternalContext(), locationForETA, carInfoList, new SellarelUtils.GetMatrixCallback() {
	                            @Override
	                            public void onSuccess(Ws_ETAMatrixResult res) {
	                                // Only one car is sent, so the first entry of a non-empty
	                                // result is the one to show.
	                                if (res != null && res.getCarETAList() != null && res.getCarETAList().size() > 0) {
	                                    final List<Ws_ETAMatrixResult.Ws_CarETA> carETAList = res.getCarETAList();
	                                    // Map updates are posted to the handler, which runs them
	                                    // on the thread that created this fragment rather than in
	                                    // the network callback.
	                                    handler.post(new Runnable() {
	                                        @Override
	                                        public void run() {
	                                            if (mapView!=null){
	                                                mapView.showETAONCar(carETAList.get(0).getTimeMin());
	                                            }
	
	                                        }
	                                    });
	                                }
	                            }

	                            @Override
	                            public void onError(String msg) {
	                                handler.post(new Runnable() {
	                                    @Override
	                                    public void run() {
	                                        // If the lookup fails, this falls back to the ETA
	                                        // carried in the car info when it is positive.
	                                        // Otherwise -1 is passed.
	                                        if (r.getJobInfo().getCarInfo().getETA()>0){
	                                            if (mapView!=null){
	                                                mapView.showETAONCar(r.getJobInfo().getCarInfo().getETA());
	                                            }
	                                        } else {
	                                            if (mapView!=null){
	                                                mapView.showETAONCar(-1);
	                                            }
	                                        }
	                                    }
	                                });

	                            }
	                        });
	                    }
                	} else {
                		etaMonitorCount ++;
                		
                        // With the reset at 12, one request goes out every 12 notifications. Call
                        // 1 requests and sets the count to 1, calls 2 to 12 count up to 12 and
                        // reset it to 0, and call 13 requests again.
                        if (etaMonitorCount==12){
                        	etaMonitorCount =0;
                        }
                	}
                }
                if (!r.isRated() && r.getJobInfo()!=null && r.getJobInfo().isJobFinalized()){ // refresh the job once it is finalized and not yet rated
                    ReservationUtils.GetJob(getInternalContext(), DeviceUtils.getDeviceId(getInternalContext()), r.getCustId(), r.getJobId(), new ReservationUtils.GetJobCallback() {
                        @Override
                        public void onSuccess(Ws_JobObj jobObj) {
                            r.updateReservation(jobObj);
                        }

                        @Override
                        public void onError(String msg) {
                            Logger.print(TAG, "getJob error " + msg);
                        }
                    });
                }
                Logger.print(TAG, "onReservationChanged was called for " + r.getJobId() + " status = " + r.getStatus());
            }
        }

        @Override
        public void onDriverPictureLoaded(Reservation r) {
        }

        @Override
        public boolean isReservationChangedByUser() {
            // With no current reservation, a change is treated as not made by the user.
            return getReservation() != null ? getReservation().isChangedByUser() : false;
        }


        @Override
        public void onReservationTouched(Reservation r) {
        	Logger.print(TAG, "onReservationTouched");
        	if (isMapLoaded()){
	        	// The single assigned car is animated only while the nearby-cars loader is
	        	// stopped, so the two displays don't mix.
	        	if (ReservationUtils.isReservationInProcessWithCar(r)
	        						&& !carInfoLoader.isStarted()
	        						&& r.getJobInfo() != null ){ // only the current reservation's car is shown on the map
	        		
		            if (r.getJobInfo() != null && r.getJobInfo().getCarInfo()!=null){
	                    final List<Ws_CarInfo> cars = new ArrayList<Ws_CarInfo>();
	                    cars.add(r.getJobInfo().getCarInfo().createWsCarInfo());
	                    Logger.print(TAG, "adding car to animate");
	                    handler.post(new Runnable() {
	                        @Override
	                        public void run() {
	 	                   		// One-car mode is set before the car is added.
	 	                   		mapView.setShowOneCar(true);
	 	                   		mapView.addCarsToAnimate(cars);
	                        }
	                    });
	
	                }
	            }
	        	
        	}
        }

    };


    private boolean requestToCreateNewReservationHaveToBeAsked = false;
	



	/**
	 * Map events: first load, drag start and stop, and camera changes that reposition the geocoder
	 * and the nearby-cars loader.
	 */
	private IMobileMapView.MobileMapViewCallback mobileMapViewCallback = new IMobileMapView.MobileMapViewCallback() {
        @Override
        public void onMapLoaded() {


            // The setup runs only on the first load, even if the callback fires again.
            if (!isMapLoaded()){
	        	setMapLoaded(true);

                reservationMapListener.onMapLoaded();
	        	
	        	double cameraLat = mapView.getCameraPosition().latitude;
	        	double cameraLon = mapView.getCameraPosition().longitude;

                // Geocoding of the first camera position runs 500 ms after load.
                handler.postDelayed(new GeocoderRunnableAfterStop(cameraLat, cameraLon), 500);
	
	            // If no parameters exist, or they have no position, new ones are built at the
	            // camera centre. Otherwise the existing position is updated in place.
	            if (carInfoLoader.getParameters() == null ) {
	                Ws_ParamCar param = new Ws_ParamCar(cameraLat, cameraLon, 20, null,1000);
	                param.setAskAffiliate(AppState.getInitParameters(getInternalContext()).isAskForAffiliateCars());
	                carInfoLoader.setParameters(param, true);
	            } else if (carInfoLoader.getParameters().getParamlatlng() != null)
	            {
		            carInfoLoader.getParameters().getParamlatlng().setLatitude(cameraLat);
		            carInfoLoader.getParameters().getParamlatlng().setLongitude(cameraLon);
		
	            } else
		        {
                    Ws_ParamCar param = new Ws_ParamCar(cameraLat, cameraLon, 20, null,1000);
                    param.setAskAffiliate(AppState.getInitParameters(getInternalContext()).isAskForAffiliateCars());
                    carInfoLoader.setParameters(param, true);
		        }

	            // The nearby-cars loader is started only when no reservation is in process with a
	            // car. In that case the assigned car is drawn by onReservationTouched instead.
	            if (!carInfoLoader.isStarted() && (getReservation() == null || !ReservationUtils.isReservationInProcessWithCar(getReservation()))) {
	                carInfoLoader.setCallback(carInfoLoaderCallback);
	                try {
	                    carInfoLoader.start();
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	            // NEW reservations and reservations without an address are not drawn here.
	            if (getReservation()!=null && getReservation().hasAddress() && getReservation().getStatus()!= Reservation.ReservationStatus.NEW){
	            	moveToLocationOnMapAndDrawMarkers();
	            	initializeUIData(false);
	            }
            }

        }

        @Override
        public void onStartMovingMap() {

		    if (mapView != null && mapView.getGoogleMap() !=null){
			    // The camera position at drag start, compared with the final position in
			    // onStopMovingMap.
			    startMovingMapLocation = new Location("Start Moving Map location");
			    startMovingMapLocation.setLatitude(mapView.getCameraPosition().latitude);
			    startMovingMapLocation.setLongitude(mapView.getCameraPosition().longitude);
	    	}
            // While autocomplete editing is active, the address bar only hears that the map moved.
            // The target view, ETA and timer are left untouched.
            if (getAddressBarView().getAddressBarState() == ILSMobileAddressBarView.LSAddressBarState.EDIT_WITH_AUTOCOMPLETE) {
            	 getAddressBarView().onMapMoved();
            } else {
            	
                if (getAddressBarView().getAddressBarState() == ILSMobileAddressBarView.LSAddressBarState.EDIT_ON_MAP) {
                    // this is to hide actionBar
                	  ((ReservationActivity2) getInternalContext()).hideActionBar();
                }
                // Keeps the ETA shown before the drag. It is hidden while moving and restored in
                // onStopMovingMap if the camera ends where it started.
                etaHolder= getMapTargetView().getEta();
                   
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setMapDidFinishMoving(false);
                        if (getMapTargetView().getEta()>0 ){
                        	 getMapTargetView().setEta(-1);
                        }
                         getAddressBarView().hideAddressBar();
                    }
                });
                // Cancelling the pending timer clears isTimerRunning, so the next stop can start a
                // fresh one.
                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                    isTimerRunning = false;
                }
                getMapTargetView().setViewState(IMapTargetView.ViewState.ADDRESS_SEARCH);
                
            }

        }

        @Override
        public void onStopMovingMap() {
        	  ((ReservationActivity2) getInternalContext()).showActionBar();
        	  getAddressBarView().showAddressBar(true); 
              setMapDidFinishMoving(true);
                  // The flag stops a second 500 ms timer from being started while one is still
                  // counting down.
                  if (!isTimerRunning) {
                      isTimerRunning = true;
                      mCountDownTimer =   new CountDownTimer(500, 500) {
                          public void onTick(long millisUntilFinished) {}
                          public void onFinish() {
                              isTimerRunning = false;
                              handler.post(new Runnable() {
                                  @Override
                                  public void run() {
                                  }
                              });

                          }
                      }.start();
                  }
                  
                  if (mapView != null && mapView.getGoogleMap() !=null){
	                    Location mapLocation = new Location("");
	                    mapLocation.setLatitude(mapView.getCameraPosition().latitude);
	                    mapLocation.setLongitude(mapView.getCameraPosition().longitude);
	                    // If the camera came back to the drag start, the saved ETA and the
	                    // edit-on-map display are put back.
	                    if (!isLocationChange(startMovingMapLocation, mapLocation )) {
		            		   
	                              getMapTargetView().setEta(etaHolder);
	                              editOnMapTargetViewDisplay();
	                    } 
                  }


        }
        
        @Override
        public void onMapMovedEnough(){
        	isMovedMapEnough=true;
        }

        @Override
        public void onInitializeError() {
        	
        	// Both OK and dismiss close the activity, because the map cannot work without Google
        	// Play Services.
        	new MessageDlg( getInternalContext()).show(
			        "Google Play Services",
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

        @Override
        public void onCameraPositionChanged(double lat, double lon) {
        	// Reverse geocoding of the new position is delayed by 500 ms.
        	setGeocoderRunning(true);
            handler.postDelayed(new GeocoderRunnableAfterStop(lat, lon), 500);
            
            // This updates the shared current location in place.
            getCurrentLocation().setLatitude(lat);
            getCurrentLocation().setLongitude(lon);
            VisibleRegion vr = mapView.getGoogleMap().getProjection().getVisibleRegion();
            float[] dr = new float[1];
            Location.distanceBetween(lat, lon, lat, vr.latLngBounds.southwest.longitude, dr);
            // Cars are centred on getLocationToShowCars() when it gives a point, and on the camera
            // centre otherwise.
            LatLng locationToShowCarsOnMap = getLocationToShowCars();
            if (locationToShowCarsOnMap == null){
	            locationToShowCarsOnMap = new LatLng(lat,lon);
            }
            Ws_ParamCar param = new Ws_ParamCar(locationToShowCarsOnMap.latitude, locationToShowCarsOnMap.longitude, 20, null,1000);
            param.setAskAffiliate(AppState.getInitParameters(getInternalContext()).isAskForAffiliateCars());
            Logger.print(TAG, "onCameraChangeListener - calling set parameters for Car info loader");
            carInfoLoader.setParameters(param,false);
            
            // The car animation only runs for new reservations, which need nearby cars shown.
            if (ReservationUtils.isNewReservation(getReservation())) {
                startCarsAnimation(locationToShowCarsOnMap, true);
            }
            

            if (!carInfoLoader.isStarted() && (getReservation() == null || !ReservationUtils.isReservationInProcessWithCar(getReservation()))) {
                carInfoLoader.setCallback(carInfoLoaderCallback);
                try {
                    carInfoLoader.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
		}
	};
    

    private CarInfoLoader carInfoLoader ;
    private CarInfoLoader.Callback carInfoLoaderCallback = new CarInfoLoader.Callback() {

        @Override
        public void onRequestFinished(CarInfoLoaderResult result) {
        	Logger.print(TAG, "carInfoLoader request finished");
            // Loader results are drawn only while there is no reservation or it is still NEW.
            if (getReservation()==null || getReservation().getStatus() == Reservation.ReservationStatus.NEW) {
                if (result.getStatus() == CarInfoLoaderResult.RequestStatus.OK) {
                    LatLng locationToShowCars = getLocationToShowCars();
                    startCarsAnimation(locationToShowCars, false);
                }

            }
        }

        @Override
        public void onStopped() {
            handler.post(new Runnable() {
                @Override
                public void run() {

                }
            });

        }

    };


	private long etaTime=0;
	private int etaHolder;

    private float previousSlidingOffset = 0;
    private SlidingUpPanelLayout.PanelState prevSolidState = null;
	
}
