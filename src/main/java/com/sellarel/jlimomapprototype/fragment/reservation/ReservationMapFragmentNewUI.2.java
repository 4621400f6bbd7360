package com.sellarel.jlimomapprototype.fragment.reservation;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import com.google.android.gms.maps.model.LatLng;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.IReservationActivity;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.carlist.impl.CarListStoreFactory;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.fragment.BackButtonEventHandler;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.carloader.CarInfoLoader;
import com.sellarel.jlimomapprototype.utils.database.obj.CarClassObj;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
import com.sellarel.jlimomapprototype.view.DriverPanelRelativeLayout2;
import com.sellarel.jlimomapprototype.view.MainActionButtonContainer;
import com.sellarel.jlimomapprototype.view.addressbar.ILSMobileAddressBarView;
import com.sellarel.jlimomapprototype.view.mainscreen.IMapTargetView;
import com.sellarel.jlimomapprototype.view.mainscreen.mapview.IMobileMapView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.CarClassInfoMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.DateAndTimeMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.MiscChargeOptionsMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.PaymentOptionsMovingPanelView;
import java.util.HashSet;
import java.util.Set;

public class ReservationMapFragmentNewUI extends ReservationMapFragment implements BackButtonEventHandler {
	
	public static final String TAG = ReservationMapFragmentNewUI.class.getCanonicalName();

	// View's of reservation panel
	private MainActionButtonContainer mainActionButtonContainer;

	private CarInfoLoader carInfoLoader;
	private Location myLocation = null;


	private ILSMobileAddressBarView addressBarView;

	//UI Views
	private CarClassInfoMovingPanelView carClassInfoMovingPanelView;
	private DateAndTimeMovingPanelView dateAndTimeMovingPanelView;

	private DriverPanelRelativeLayout2 driverViewMovingPanel;

	private PaymentOptionsMovingPanelView paymentOptionsView;
	private MiscChargeOptionsMovingPanelView miscChargeOptionsView;

	private ReservationMapFragment.ReservationMapListener reservationMapListener = new ReservationMapFragment.SimpleReservationMapListener();
	private IMobileMapView mapView;

	private Handler handler = new Handler();

	/**
	 * While true, location fixes do not move the map. Pressing the my-location button clears it.
	 */
	private boolean lockLocationAutoChange = false;

	private Reservation.ReservationStatus previousStatusOfCurrentReservation = Reservation.ReservationStatus.NEW;


	private Reservation.ReservationStatusListener reservationStatusListener = new Reservation.ReservationStatusListener() {

		@Override
		public void onStatusChanged(Reservation reservation, Reservation.ReservationStatus statusNew) {

			setUIElementsToBeEnableToEdit(getReservation());

			// The progress indicator stays up only while a driver is being searched for.
			if (statusNew != Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER)
				getProgressActivity().hideProgress(true);
			else getProgressActivity().showProgress();

			setTitleGen();

			setUpCallDispatcherButton();

			// Only a real change of status repositions the map, moves the details panel and hides
			// the car ETA; repeated notifications of the same status skip this block.
			if (previousStatusOfCurrentReservation != statusNew) {

				// The map move runs one second later, after the status-driven UI changes above
				// have been applied.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						moveToLocationOnMapAndDrawMarkers();
					}
				}, 1000);

				if (statusNew == Reservation.ReservationStatus.CAR_ASSIGNED ||
						statusNew == Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER ||
						statusNew == Reservation.ReservationStatus.ON_LOCATION ||
						statusNew == Reservation.ReservationStatus.PICKED_UP) {
					
					if (getReservation() != null && getReservation().getAddrList() != null) {
						animateDetailsPanelUp();
					}

				} else if (statusNew == Reservation.ReservationStatus.FUTURE_SUBMITTED) {
					animateDetailsPanelUp();
				}  else if (statusNew == Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER) {
					mapView.setShowCarsOnMap(false);
					mapView.resetData("reservation->onStatusChanged for LOOKING_FOR_A_DRIVER");
					hideSlidingPanelWithAnimation();
				}

				if (statusNew != Reservation.ReservationStatus.CAR_ASSIGNED && statusNew != Reservation.ReservationStatus.ON_LOCATION
						&& statusNew != Reservation.ReservationStatus.PICKED_UP) {
					if (mapView != null) {
						mapView.hideETAFromCar();
					}
				}
			}

			// Must stay after the comparison above, or every later notification would look like a
			// repeat of the current status.
			previousStatusOfCurrentReservation = statusNew;

			setCurrentActionButton();

			// Map gestures are disabled only while a driver is being searched for.
			setEnableMapGestures(statusNew != Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER);

			if (AppState.getInitParameters(getActivity()).isShowMapDirectionsOnTripEnabled())
				drawDirectionsOnMapForDifferentStatus(statusNew);

			switch (statusNew) {

				case NEW:
				case FUTURE_SUBMITTED:
				case LOOKING_FOR_A_DRIVER:
					mapView.setShowOneCar(false);
					mapView.resetData("reservation->onStatusChanged status NEW");
					break;


				// Both listeners are detached before the summary opens, so this fragment gets no
				// more callbacks for a finished reservation.
				case DROPPED_OFF:
					getReservation().removeReservationStatusListener(reservationStatusListener);
					getReservation().removeReservationListener(reservationListener);
					((IReservationActivity) getInternalContext()).openSummary(getReservation());
					mapView.setShowOneCar(false);
					mapView.resetData("reservation->onStatusChanged status DROPPED_OFF");
					break;

				case CANCELLED:
					getReservation().removeReservationStatusListener(reservationStatusListener);
					getReservation().removeReservationListener(reservationListener);
					((IReservationActivity) getInternalContext()).openSummary(getReservation());
					mapView.setShowOneCar(false);
					mapView.resetData("reservation->onStatusChanged status CANCELLED");
					break;
			}

			// The car loader runs only while the reservation is NEW and stops once a car is
			// handling the trip; other statuses leave it as it is.
			if (ReservationUtils.isReservationInProcessWithCar(getReservation())) {
				if (carInfoLoader != null) {
					if (carInfoLoader.isStarted()) {
						carInfoLoader.stop();
					}
				}
			} else {
				//cars are loaded only for new reservations
				if (getReservation() != null) {
					if (getReservation().getStatus() == Reservation.ReservationStatus.NEW) {
						if (carInfoLoader != null) {
							if (!carInfoLoader.isStarted()) {
								carInfoLoader.start();
							}
						}
					}
				}
			}


			setDriverPanelSizeAndVisibilityOnStatusChange(statusNew);

			
		}
	};
	private Reservation.ReservationListener reservationListener = new Reservation.ReservationListener() {

		@Override
		public void onReservationReset() {
		}

		@Override
		public void onCarClassChanged(CarClassObj carClass) {
			// Stays null when no car class is chosen, and that null is passed on as the map's car
			// class filter.
			String carClassId = null;
			if (carClass != null && carClass.getCarClass() != null)
				carClassId = carClass.getCarClass().getCarClassId();
			mapView.setCarClassIdFilter(carClassId);
			LatLng anchor = getLocationToShowCars();
			if (anchor != null) {
				mapView.setAnchorLocationToShowClosestCars(anchor);
				//Cars must be updated upon change of carclass
				setETA(mapView.getCameraPosition(), CarListStoreFactory.getInstance().getClosestCars(carClassId,
						anchor.latitude, anchor.longitude, 100, 32000, false), "onCarCLassChanged", true);
			}
		}

		@Override
		public void onReservationDataChanged(Reservation.ReservationDataType reservationDataType) {

			Logger.print(TAG, "ReservationDataChanged type = " + reservationDataType);

			assertNull(getReservation());

			//address and driver picture changes are not marked as user changes
			if (reservationDataType != Reservation.ReservationDataType.PU_ADDR &&
					reservationDataType != Reservation.ReservationDataType.DO_ADDR &&
					reservationDataType != Reservation.ReservationDataType.STOP_ADDR &&
					reservationDataType != Reservation.ReservationDataType.DRIVER_PICTURE) {

				getReservation().setChangedByUser(true);
			}

			Set<View> viewSet = new HashSet<>();
			switch (reservationDataType) {

				case REQ_DTM:
					recalculatePrice();
					dateAndTimeMovingPanelView.setDate(getReservation().getReqDatetime());
					viewSet.add(dateAndTimeMovingPanelView);
					break;

				case CAR_CLASS:
					carClassInfoMovingPanelView.setCarClass(getReservation().getCarClass().getCarClass());
					viewSet.add(carClassInfoMovingPanelView);
					break;

				case PAYMENT:
					paymentOptionsView.setPaymentInfo(getReservation());
					break;

				case COUPON:
				case PU_ADDR:
				case DO_ADDR:
				case STOP_ADDR:
					// A price is shown only when a drop-off address exists and is not "as
					// directed"; otherwise the displayed price is cleared.
					if (getReservation().getDOAddress()!= null && !getReservation().getDOAddress().isAsDirected()) {
						recalculatePrice();
					}
					else {
						paymentOptionsView.setPriceToDisplay(null);
					}
					break;

				case MISC_CHRG:
					recalculatePrice();
					carClassInfoMovingPanelView.setCarClass(getReservation().getCarClass().getCarClass());
					miscChargeOptionsView.setReservation(getReservation());
					break;

				case DRIVER_PICTURE:
					if (driverViewMovingPanel != null) {
						driverViewMovingPanel.setDriverPicture(getReservation());
					}
					break;
			}

			// A user edit to a reservation that is no longer NEW is sent again through the request
			// button's handler. The flag is cleared only after that call, so each edit is sent
			// once.
			if (getReservation() != null && getReservation().isChangedByUser() && getReservation().getStatus() != Reservation.ReservationStatus.NEW) {
				requestACarOnClickListener.onClick(mainActionButtonContainer);
				getReservation().setChangedByUser(false);
			}
			
			setCurrentActionButton();

			invalidateViewSet(viewSet);

		}
	};

	private IMapTargetView.TouchListener mapTargetViewTouchListener = new IMapTargetView.TouchListener() {

		@Override
		public void onTouch(IMapTargetView sender, IMapTargetView.ViewState previousViewState) {
			startAddressVerification(sender, previousViewState);
		}
	};

	private View.OnClickListener movingPanelOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int id = view.getId();

			if (id == R.id.go_to_my_location_button) {
				// With the address bar active, recenter on the device location; with it inactive,
				// show the reservation's addresses instead. Nothing happens if no location has
				// been received yet.
				if (addressBarView.getAddressBarState() != ILSMobileAddressBarView.LSAddressBarState.IN_ACTIVE) {
					if (myLocation != null) {
						lockLocationAutoChange = false;
						goToLocation(myLocation, true);
					}
				} else {
					if (getReservation() != null && getReservation().getAddrList() != null) {
						moveToLocationOnMapAndDrawMarkers();
					}
				}
			} else if (id == R.id.date_and_time_moving_panel_view) {
				startDateTimeDialog();
			} else if (id == R.id.car_info_moving_panel_view) {
				startCarClassDialog();
			} else if (id == R.id.add_comment_view) {
				startAddDriverCommentDialog();
			}  else if (id == R.id.promo_code_movie_panel_view) {
				startPromoCodeDialog();
			} else if (id == R.id.change_cust_info_moving_panel_view) {
				startChangeCustInfoDialog();
			} else if (id == R.id.reservation_options_view) {
				// The misc charge screen opens only when the host implements IReservationActivity.
				if (getInternalContext() instanceof IReservationActivity) {
					((IReservationActivity) getInternalContext()).openMiscCharge(getReservation());
				}
			}
		}
	};

	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(final Location location) {
			if (location != null) {

				// isFromMockProvider exists only from API level 18.
				if (Build.VERSION.SDK_INT >= 18) {
					if (location.isFromMockProvider()) {
						Logger.print("FakeLocation", "from mock " + location.toString());
					} else {
						Logger.print("FakeLocation", "seems real " + location.toString());
					}
				}

				// Only the first fix moves the camera and publishes the current location, and only
				// when the user has not locked it. Later fixes just update myLocation below.
				if (myLocation == null && !lockLocationAutoChange) {
					mapView.setCameraPosition(location.getLatitude(), location.getLongitude(), false);
					goToLocation(location, true);


					setCurrentLocation(location);

					// show that my current location is found
					handler.post(new Runnable() {
						@Override
						public void run() {
							getMapTargetView().setVisibility(View.VISIBLE);
							reservationMapListener.onCurrentLocationFound();
						}
					});


					updateCache(location.getLatitude(), location.getLongitude());
				}
				
				// Set after the check above, so from the second fix onward the camera is no longer
				// moved automatically.
				myLocation = location;
			}
		}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	
	private boolean markersPinGoogleMapBordersShouldBeModifide = false;

}
