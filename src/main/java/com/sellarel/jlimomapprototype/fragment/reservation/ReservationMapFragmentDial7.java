/*
 * Map screen for choosing a pickup point: it centres a map, turns the camera position into an
 * address once movement stops, and stores that address as the current reservation's pickup before
 * handing control to the reservation listener. Camera stops go first through a 500 ms delayed
 * check against airport polygons and then, outside any airport, through a background reverse
 * geocode. Each of these stages drops its result if the camera has moved or the map is touched.
 * Device location comes from network and GPS updates registered in onResume and removed in onPause
 * or stopGps. currentLocation and currentAddress are shared state, written by map callbacks,
 * geocoder results, location fixes and setCurrentAddress.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.IReservationActivity;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.dialog.AddressCheckDlg;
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
import com.sellarel.jlimomapprototype.view.InterruptRelativeLayout;
import com.sellarel.jlimomapprototype.view.ProgressTextView;
import com.sellarel.jlimomapprototype.view.mainscreen.IReservationButton;
import com.sellarel.jlimomapprototype.view.mainscreen.PinView;
import com.sellarel.jlimomapprototype.view.mainscreen.mapview.MobileMapView2;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.Ws_AddressList;
import com.sellarel.ws.obj.Ws_LatLng;
import com.sellarel.ws.obj.airport.Ws_AirportInfo;
import com.sellarel.ws.obj.airport.Ws_AirportInfoList;
import com.sellarel.ws.obj.airport.Ws_TerminalByGpsList;

import java.util.List;

/**
 * Pickup-map fragment that owns a MobileMapView2, a location listener and a car info loader, and
 * forwards the chosen pickup to the ReservationMapListener; back presses are never consumed.
 */
public class ReservationMapFragmentDial7 extends ReservationMapFragment implements BackButtonEventHandler {

	private static final String TAG = ReservationMapFragmentDial7.class
			.getCanonicalName();

	private MobileMapView2 mapView;
	private LocationManager locationManager;
	/**
	 * Latest device fix from the location listener or the best last-known fix picked in onResume;
	 * null until one arrives.
	 */
	private Location myLocation = null;
	/**
	 * Point the pickup is based on: the last stopped camera position, a geocoded address, or a
	 * fallback set in onCreateView.
	 */
	private Location currentLocation = null;
	/**
	 * Last resolved pickup address; the Now and Later buttons do nothing while it is null.
	 */
	private Ws_Address currentAddress = null;
	private ProgressTextView addressET;
	/**
	 * Defaults to a SimpleReservationMapListener, and setReservationMapListener keeps that default
	 * for null, so calls through this field never need a null check.
	 */
	private ReservationMapListener reservationMapListener = new SimpleReservationMapListener();
	/**
	 * Used to post UI updates from map, geocoder and network callbacks onto the thread that
	 * created the fragment, and to delay geocoding by 500 ms.
	 */
	private Handler handler = new Handler();
	private Button nowButtonView;
	private Button laterButtonView;

	private PinView pinView;
	private InterruptRelativeLayout mainRelativeLayout;

	/**
	 * Set true once setCurrentAddress moves the map, so the first device fix does not pull the
	 * camera away; the my-location button clears it.
	 */
	private boolean lockLocationAutoChange = false;
	private boolean lookForAirportFirst = false;

	private String carClassSelection = "";

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_reservation_map_v_dial7, container, false);

		// init googlePlayService
		if (!GoogleApiUtils.checkGooglePlayServicesAvailableNoDialog(
				getActivity())) {
			getActivity().finish();
		}

		locationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		// Last network fix as a starting point; it may be null, which is handled by the fallback
		// further down.
		currentLocation = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		mapView = (MobileMapView2) rootView.findViewById(R.id.mapView);
		addressET = (ProgressTextView) rootView
				.findViewById(R.id.addressET);
		pinView = (PinView) rootView.findViewById(R.id.map_pin_view);
		nowButtonView = (Button) rootView.findViewById(R.id.map_now_view);
		laterButtonView = (Button) rootView.findViewById(R.id.map_later_view);

		myLocationBtn = (ImageButton) rootView
				.findViewById(R.id.go_to_my_location_button);
		mainRelativeLayout = (InterruptRelativeLayout) rootView
				.findViewById(R.id.main_relative_layout);

		// Loads the my-location icon at 60 dp square; a null result leaves the button's default
		// background in place.
		Drawable locationButtonBackgroundDrawable = IconUtils
				.getDrawableFromBitmap(
						getActivity(),
						IconUtils.loadIcon(getActivity(),
								"go_to_location.png", (int) DisplayUtils
										.dp2pixel(getActivity(), 60),
								(int) DisplayUtils.dp2pixel(getActivity(), 60),
								IconUtils.ScaleMode.EXACTLY));

		laterButtonView.setText(Html
				.fromHtml("Pick me up <br> <b>Later</b>"));
		if (locationButtonBackgroundDrawable != null) {

			// setBackground exists only from API 16, so older devices use the older
			// setBackgroundDrawable.
			if (android.os.Build.VERSION.SDK_INT < 16) {
				myLocationBtn
						.setBackgroundDrawable(locationButtonBackgroundDrawable);
			} else {
				myLocationBtn.setBackground(locationButtonBackgroundDrawable);
			}
		}

		DbProvider db = new DbProvider(getActivity());
		List<CarClassObj> carClassesData = db.getVisibleCarClasses();
		// Keeps the id of the first visible car class only when the list is non-empty and that
		// entry has a car class.
		if (carClassesData != null && carClassesData.size() > 0) {
			if (carClassesData.get(0).getCarClass() != null) {
				carClassSelection = carClassesData.get(0).getCarClass()
						.getCarClassId();
			}
		}
		// setup main interrupt relative layout
		mainRelativeLayout
				.setInterruptRLListener(new InterruptRelativeLayout.InterruptRLListener() {

					@Override
					public void actionUpEventOccured() {
					}
				});
		// setup now button
		nowButtonView.setText(Html.fromHtml("-<br><b>Now</b>"));

		// setup addressTextView
		addressET
				.setIcon(IconUtils
						.loadIcon(
								getActivity(),
								"search.png",
								(int) DisplayUtils.dp2pixel(getActivity(), 35),
								(int) DisplayUtils.dp2pixel(getActivity(), 35),
								IconUtils.ScaleMode.EXACTLY));
		addressET.setAirportIcon(IconUtils.loadIcon(getActivity(),
				"airport_search.png", (int) DisplayUtils.dp2pixel(
						getActivity(), 35), (int) DisplayUtils.dp2pixel(
						getActivity(), 35), IconUtils.ScaleMode.EXACTLY));

		// Both search actions open the select-address screen and differ only in the third flag,
		// which is true for airport search. A chosen address becomes the pickup with the default
		// payment, and the summary opens directly, bypassing the Now and Later buttons.
		addressET
				.setProgressTextViewListener(new ProgressTextView.ProgressTextViewListener() {

					@Override
					public void onAddressSearchClicked() {
						((IReservationActivity) getActivity())
								.showSelectAddress(currentLocation,
										true, false,
										new IReservationActivity.SelectAddressCallback() {

											@Override
											public void onAddress(Ws_Address address) {

												AppState
														.getCurrentReservation(
																getActivity())
														.setPUAddress(address);
												AppState
														.getCurrentReservation(
																getActivity())
														.setDefaultPayment();

												((IReservationActivity) getActivity())
														.openSummary(AppState
																.getCurrentReservation(getActivity()));
											}
										});
					}

					@Override
					public void onAirportSearchClicked() {
						((IReservationActivity) getActivity())
								.showSelectAddress(currentLocation,
										true, true,
										new IReservationActivity.SelectAddressCallback() {

											@Override
											public void onAddress(Ws_Address address) {

												AppState
														.getCurrentReservation(
																getActivity())
														.setPUAddress(address);
												AppState
														.getCurrentReservation(
																getActivity())
														.setDefaultPayment();

												((IReservationActivity) getActivity())
														.openSummary(AppState
																.getCurrentReservation(getActivity()));

											}
										});
					}
				});

		// setup map view
		Bundle mapViewSaveState = savedInstanceState != null ? savedInstanceState
				.getBundle("mapViewSaveState") : null;
		// Restores map state that onSaveInstanceState stored under the same "mapViewSaveState"
		// key; the bundle is null on a fresh start.
		mapView.onMapViewCreate(mapViewSaveState);

		if (currentLocation == null) {
			// Fallback point with an empty provider string. onResume looks for that empty provider
			// and swaps in a real device fix once one is known.
			currentLocation = new Location("");
			currentLocation.setLatitude(40.753714);
			currentLocation.setLongitude(-73.983379);

		}

		// One listener serves both buttons and tells them apart by comparing the clicked view with
		// nowButtonView.
		nowButtonView.setOnClickListener(reservationButtonOnClickListener);
		laterButtonView.setOnClickListener(reservationButtonOnClickListener);

		mapView.setMobileMapViewCallback(new MobileMapView2.MobileMapViewCallback() {

			@Override
			public void onETAChanged(int minutes) {
				// A negative ETA shows a dash; for example, 4 gives "4 min" above "Now".
				nowButtonView
						.setText(minutes < 0 ? Html
								.fromHtml("-<br><b>Now</b>") : Html
								.fromHtml(minutes + " min<br><b>Now</b>"));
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

				// Geocoding runs 500 ms later. The runnable checks that the camera is still at
				// these exact coordinates, so rapid camera stops leave only the last request
				// active.
				handler.postDelayed(
						new GeocoderRunnableAfterStop(lat, lon),
						500L);
			}

			@Override
			public void onMapLoaded() {
				reservationMapListener.onMapLoaded();

			}

			@Override
			public void onStartMovingMap() {
				// While the map moves, the ETA text is reset and the address field shows progress;
				// any pending stop timer is cancelled and its flag cleared.
				handler.post(new Runnable() {

					@Override
					public void run() {

						nowButtonView.setText(Html
								.fromHtml("-<br><b>Now</b>"));
						addressET.setProgressVisible(true);

					}
				});

				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
					isTimerRunning = false;
				}

			}

			@Override
			public void onStopMovingMap() {
				handler.post(new Runnable() {

					@Override
					public void run() {

						addressET.setProgressVisible(false);


					}
				});

				// Starts a one-shot 500 ms timer whose only effect is clearing isTimerRunning when
				// it finishes; ticks do nothing. A second stop inside that window starts no new
				// timer.
				if (!isTimerRunning) {
					isTimerRunning = true;
					mCountDownTimer = new CountDownTimer(
							500L,
							500L) {

						@Override
						public void onTick(long millisUntilFinished) {

						}

						@Override
						public void onFinish() {
							isTimerRunning = false;

						}
					};
					mCountDownTimer.start();

				}

			}

			@Override
			public void onInitializeError() {
				// A map initialisation error shows a dialog, and both OK and dismiss finish the
				// activity.
				final MessageDlg messageDlg = new MessageDlg(
						getActivity());
				messageDlg
						.show("Google Play Services",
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

		// current location button
		myLocationBtn.setOnClickListener(buttonOnClickListener);

		// init location

		if (currentLocation != null) {
			mapView.setCameraLat(currentLocation.getLatitude());
			mapView.setCameraLon(currentLocation.getLongitude());
		}

		// init map

		carInfoLoader = CarInfoLoaderFactory.createInstance(getActivity(),
				Config.getAuthToken(), Config.getServletUrl());
		// The init parameter is in seconds and the loader takes milliseconds; for example, 15
		// becomes 15000.
		carInfoLoader.setLoadInterval(AppState.getInitParameters(getActivity())
				.getCarUpdateDelaySec() * 1000);
		mapView.setCarInfoLoader(carInfoLoader);

		return rootView;

	}

	/**
	 * Sets the pickup from currentAddress and tells the listener NOW or LATER; clicks before any
	 * address is resolved are ignored.
	 */
	private View.OnClickListener reservationButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			if (currentAddress != null) {

				// Asks the user to check the address only when all three hold: it is not precise,
				// it has no airport, and the building is missing, blank or contains a dash. For
				// example, building "10-12" on an imprecise street address opens the dialog.
				if (!currentAddress.isPrecise()
						&& (currentAddress.getAirport() == null || ""
								.equals(currentAddress.getAirport()))
						&& (currentAddress.getBuilding() == null
								|| currentAddress.getBuilding().trim()
										.isEmpty() || currentAddress
								.getBuilding().contains("-"))) {

					AddressCheckDlg addrValidationDlg = new AddressCheckDlg(
							getActivity());
					addrValidationDlg.show(currentAddress, false,
							new AddressCheckDlg.Callback() {

								@Override
								public void onOk(Ws_Address res) {

									// The address returned by the dialog replaces currentAddress
									// before it becomes the pickup, so a later click uses the
									// checked address.
									currentAddress = res;
									AppState
											.getCurrentReservation(
													getActivity())
											.setPUAddress(res);
									reservationMapListener
											.onReservationButton(v == nowButtonView ? IReservationButton.ReservationButtonType.NOW
													: IReservationButton.ReservationButtonType.LATER);
								}
							});
				} else {
					AppState.getCurrentReservation(getActivity())
							.setPUAddress(currentAddress);
					reservationMapListener
							.onReservationButton(v == nowButtonView ? IReservationButton.ReservationButtonType.NOW
									: IReservationButton.ReservationButtonType.LATER);
				}

			}
		}
	};

	private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.go_to_my_location_button:
				// Does nothing until a device fix exists. Clearing the lock lets the next
				// automatic recentring apply, and clearMovingStatus resets the map's moving state
				// after the jump.
				if (myLocation != null) {

					lockLocationAutoChange = false;
					goToLocation(myLocation, true);
					mapView.clearMovingStatus();
				}
				break;
			}
		}
	};

	private void goToLocation(Location location, boolean withAnimate) {

		// A null location is ignored, so callers may pass myLocation before any fix exists.
		if (location != null) {

			goToLocation(location.getLatitude(), location.getLongitude(),
					withAnimate);
		}
	}

	private void goToLocation(double lat, double lng, boolean withAnimate) {

		mapView.moveCamera(lat, lng, withAnimate);

	}

	/**
	 * Only the first fix moves the map, and only when setCurrentAddress has not locked it: it
	 * centres the camera, becomes currentLocation, reveals the address field and Now button,
	 * notifies the listener and calls updateCache.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {

			if (location != null) {

				if ((myLocation == null && !lockLocationAutoChange)) {
					mapView.setCameraLat(location.getLatitude());
					mapView.setCameraLon(location.getLongitude());
					goToLocation(location, true);
					currentLocation = location;
					handler.post(new Runnable() {

						@Override
						public void run() {
							addressET.setVisibility(View.VISIBLE);
							nowButtonView.setVisibility(View.VISIBLE);

							reservationMapListener.onCurrentLocationFound();

						}
					});

					updateCache(location.getLatitude(), location.getLongitude());

				}

				// Set after the check above, so every later fix only updates myLocation and leaves
				// the camera alone.
				myLocation = location;
			}
		}

		@Override
		public void onStatusChanged(String s, int i, Bundle bundle) {

		}

		@Override
		public void onProviderEnabled(String s) {

		}

		@Override
		public void onProviderDisabled(String s) {

		}
	};

	@Override
	public void onResume() {

		mapView.onMapViewResume();
		// Zero minimum time and distance asks both providers for every update; removeUpdates in
		// onPause and stopGps ends them.
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 0, 0, locationListener);

		// Without a fix yet, it scans every provider's last-known location. The first non-null one
		// is taken, and another replaces it only if it is more accurate and within 5 minutes
		// (300000 ms) of it. For example, a 50 m network fix loses to a 10 m GPS fix taken 2
		// minutes later, but wins if the GPS fix is 6 minutes apart.
		if (myLocation == null) {
			List<String> providers = locationManager.getAllProviders();
			for (String provider : providers) {
				if (myLocation == null) {
					myLocation = locationManager
							.getLastKnownLocation(provider);
				} else {
					Location newLocation = locationManager
							.getLastKnownLocation(provider);
					if (newLocation != null
							&& newLocation.getAccuracy() < myLocation
									.getAccuracy()
							&& Math.abs(newLocation.getTime()
									- myLocation.getTime()) < 5 * 60 * 1000) {
						myLocation = newLocation;
					}
				}
			}
			if (myLocation != null) {
				updateCache(myLocation.getLatitude(),
						myLocation.getLongitude());
			}
		}

		// A reservation that has moved past NEW is reset, so returning to the map starts a fresh
		// one.
		if (AppState.getCurrentReservation( getActivity()).getStatus() != Reservation.ReservationStatus.NEW) {
			AppState.resetCurrentReservation();
		}

		// Replaces only the empty-provider fallback from onCreateView; points from the map or
		// geocoder keep their own provider names.
		if (myLocation != null && currentLocation != null && "".equals(currentLocation.getProvider())) {
			currentLocation = myLocation;
		}

		if (currentLocation != null) {
			goToLocation(currentLocation, false);
			reservationMapListener.onCurrentLocationFound();

		} else {
			// Reached only when currentLocation is null; with myLocation also null, goToLocation
			// does nothing.
			goToLocation(myLocation, false);
		}

		// Starts the car loader only once it reports ready; a running, ready loader then has its
		// cars cleaned up and refreshed.
		if (carInfoLoader!=null && !carInfoLoader.isStarted() && carInfoLoader.isReady()) {
			carInfoLoader.start();	
		}
		
		if (carInfoLoader!=null && carInfoLoader.isStarted() && carInfoLoader.isReady()) {
			Logger.print(TAG, "Do cleanup and update from onResume");
			mapView.cleanupAndUpdateCars(false, true);
		}
		
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Map pause, location updates and the car loader are all stopped here and restarted by
		// onResume.
		mapView.onPause();

		locationManager.removeUpdates(locationListener);

		if (carInfoLoader!=null && carInfoLoader.isStarted()) {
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

		// Map state goes into a separate bundle stored under the key that onCreateView reads back.
		Bundle mapViewSaveState = new Bundle(outState);
		mapView.onSaveInstanceState(mapViewSaveState);
		outState.putBundle("mapViewSaveState", mapViewSaveState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Both callbacks ignore their results, so only what happens inside the AddressUtils and
	 * AirportUtils calls matters. Recent addresses are requested only for a profile with a
	 * positive customer id, and any exception is printed rather than thrown.
	 */
	private void updateCache(final double latitude, final double longitude) {
		try {
			if (AppState.getCurrentProfile(getActivity()) != null
					&& AppState.getCurrentProfile(getActivity()).getCustId() > 0) {
				AddressUtils.getRecentAddressByCustomerIdCached(getActivity(),
						AppState.getCurrentProfile(getActivity()).getCustId(),
						new AddressUtils.RecentAddressByCustomerIdCallback() {

							@Override
							public void onSuccess(Ws_AddressList res) {

							}

							@Override
							public void onError(String error) {

							}
						});

			}
			AirportUtils.getAirportByCoordCached(getActivity(), latitude,
					longitude, new AirportUtils.GetAirportByCoordCallback() {

						@Override
						public void onSuccess(Ws_AirportInfoList res) {

						}

						@Override
						public void onError(String errorMessage) {
						}
					});
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void findTerminal(final Ws_Address addr) {
		try {
			// Looks up terminals near the current camera position, not the address's own
			// coordinates.
			AirportUtils.getTerminalListByAirport(getActivity(),
					addr.getAirport(), mapView.getCameraLat(),
					mapView.getCameraLon(),
					new AirportUtils.GetTerminalListByAirportCallback() {

						@Override
						public void onSuccess(Ws_TerminalByGpsList res) {
							// Takes the first terminal only if there is no error, the list is
							// non-empty, its distance is under 1.0, and addr is still the same
							// object as currentAddress. That identity check drops results for an
							// address that has since been replaced.
							if (res != null
									&& (res.getError() == null || "".equals(res
											.getError()))
									&& res.getTerminalList() != null
									&& !res.getTerminalList().isEmpty()
									&& res.getTerminalList().get(0)
											.getDistance() < 1.0
									&& addr == currentAddress) {
								addr.setTerminal(res.getTerminalList().get(0)
										.getTerminalName());
								handler.post(new Runnable() {

									@Override
									public void run() {

										addressET
												.setText(addr
														.getBuildingStreetAddress());
									}
								});
							}

						}

						@Override
						public void onError(String errorMessage) {

						}

					});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void stopGps() {
		locationManager.removeUpdates(locationListener);
	}

	public void reset() {
		// myLocation may be null, in which case currentLocation becomes null and the camera stays
		// put.
		currentLocation = myLocation;
		goToLocation(currentLocation, true);
	}

	/**
	 * Reverse geocodes one camera point in the background and, if the camera has not moved, shows
	 * the result and adopts it as the pickup.
	 */
	private class GeocoderTask extends AsyncTask<Void, Void, Ws_Address> {
		private double lat;
		private double lon;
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

			// Runs on the UI thread before the work: it counts the run in a database statistic and
			// shows progress in the address field.
			new DbProvider(context).increaseStatCount(TASK_NAME);
			addressET.setProgressVisible(true);
		}

		@Override
		protected Ws_Address doInBackground(Void... v) {
			Ws_Address result = null;

			// Any geocoder exception is only logged, so the result stays null and onPostExecute
			// just hides progress.
			try {
				Geocoder geocoder = new Geocoder(context);
				if (byText) {
					result = geocoder.reverse(toSearch);
				} else {
					result = geocoder.reverse(lat, lon);
				}
			} catch (Exception ex) {
				Logger.print(TAG, "Geocoder, Something went wrong: ");
			}

			return result;
		}

		@Override
		protected void onPostExecute(final Ws_Address address) {
			// Exact double equality with the camera position rejects results for a point the user
			// has already left. For example, a pan during the request changes the camera
			// coordinates and the result is discarded.
			if (address != null && lat == mapView.getCameraLat()
					&& lon == mapView.getCameraLon()
					&& !mapView.isMapTouched()) {
				currentAddress = address;
				// An airport address without a terminal triggers a terminal lookup, which may
				// rewrite the field text later.
				if (address.getAirport() != null
						&& !"".equals(address.getAirport())
						&& (address.getTerminal() == null || address
								.getTerminal().isEmpty())) {
					findTerminal(address);
				}

				final String addr;
				// Only country "US" uses the building-and-street form; any other country uses the
				// outside-US form.
				if (!address.getCountry().equals("US")) {
					addr = address.getOutsideUSAddress();
				} else {
					addr = address.getBuildingStreetAddress();
				}
				// A null or blank formatted address shows a fixed message instead of an empty
				// field.
				if( addr == null || "".equals(addr.trim())){
					addressET.setText("Can not validate address");
				}else{
					addressET.setText(addr);
				}
				
				addressET.setProgressVisible(false);

				if (byText) {
					goToLocation(address.getLat(), address.getLon(), true);

					Location current = new Location("reverseGeocoded");

					current.setLatitude(address.getLat());
					current.setLongitude(address.getLon());
					currentLocation = current;
				} else {
					// The requested point is stored with a "reverseGeocoded" provider, so
					// onResume, which replaces only the empty-provider fallback, keeps it.
					Location current = new Location("reverseGeocoded");

					current.setLatitude(lat);
					current.setLongitude(lon);
					currentLocation = current;
				}
				try {
					// Checks again whether the camera point lies inside an airport polygon and, if
					// so, replaces the street text with the airport code and the terminal nearest
					// the geocoded address.
					AirportUtils.getAirportByCoordCached(
							getActivity(),
							mapView.getCameraLat(),
							mapView.getCameraLon(),
							new AirportUtils.GetAirportByCoordCallback() {

								@Override
								public void onSuccess(Ws_AirportInfoList res) {
									String airportCd = "";
									String terminalName = "";
									// 999999 is a starting value that any real distance beats.
									// Each terminal lowers the minimum and takes the name when it
									// sets the new minimum; for distances 3.2, 1.5 and 2.0 the
									// name is the 1.5 one. On a tie, the later terminal wins.
									double terminalDistance = 999999;
									for (Ws_AirportInfo airportInfo : res
											.getAirports()) {
										if (airportInfo.getPolygons() != null
												&& airportInfo.getPolygons()
														.size() > 0) {
											for (List<Ws_LatLng> polygonCoordinates : airportInfo
													.getPolygons()) {
												if (MathUtils
														.isPointInPolygon(
																new Ws_LatLng(
																		mapView.getCameraLat(),
																		mapView.getCameraLon()),
																polygonCoordinates)) {
													airportCd = airportInfo
															.getCode();
													if (airportInfo
															.getTerminals() != null
															&& airportInfo
																	.getTerminals()
																	.size() > 0) {
														for (String key : airportInfo
																.getTerminals()
																.keySet()) {
															Ws_LatLng terminalCoordinates = airportInfo
																	.getTerminals()
																	.get(key);
															double newDistance = MathUtils
																	.calculateDistance(
																			terminalCoordinates
																					.getLon(),
																			terminalCoordinates
																					.getLat(),
																			address.getLon(),
																			address.getLat());
															terminalDistance = Math
																	.min(terminalDistance,
																			newDistance);

															if (terminalDistance == newDistance) {
																terminalName = key;
															}
														}
													}
													// Leaves only this airport's polygon loop; the outer
													// loop continues, so a later matching airport
													// overwrites the code.
													break;
												}
											}
										}
									}
									// With no polygon hit, the geocoded text set above stays.
									if (!"".equals(airportCd)) {

										addressET.setText(airportCd + ", "
												+ terminalName);

										Logger.print(TAG, "AZ airport code:"
												+ airportCd + " terminal name: "
												+ terminalName);

									}
								}

								@Override
								public void onError(String errorMessage) {
								}
							});
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			} else {
				addressET.setProgressVisible(false);
			}
		}

	}

	/**
	 * Delayed step behind startGeocoderRequest. If the camera still sits at its point, it checks
	 * airport polygons first. Inside one, currentAddress becomes an airport-and-terminal address;
	 * otherwise, or on lookup error, a GeocoderTask resolves the street address.
	 */
	private class GeocoderRunnableAfterStop implements Runnable {
		private double lat;
		private double lon;

		GeocoderRunnableAfterStop(double lat, double lon) {
			this.lat = lat;
			this.lon = lon;
		}

		@Override
		public void run() {

			if (lat == mapView.getCameraLat() && lon == mapView.getCameraLon()
					&& !mapView.isMapTouched()) {

				try {
					AirportUtils.getAirportByCoordCached(
							getActivity(),
							mapView.getCameraLat(),
							mapView.getCameraLon(),
							new AirportUtils.GetAirportByCoordCallback() {

								@Override
								public void onSuccess(Ws_AirportInfoList res) {
									String airportCd = "";
									String terminalName = "";
									double terminalDistance = 999999;
									for (Ws_AirportInfo airportInfo : res
											.getAirports()) {
										if (airportInfo.getPolygons() != null
												&& airportInfo.getPolygons()
														.size() > 0) {
											for (List<Ws_LatLng> polygonCoordinates : airportInfo
													.getPolygons()) {
												if (MathUtils
														.isPointInPolygon(
																new Ws_LatLng(
																		mapView.getCameraLat(),
																		mapView.getCameraLon()),
																polygonCoordinates)) {
													airportCd = airportInfo
															.getCode();

													// A fresh address holding only the airport code and
													// the nearest terminal, with no coordinates or
													// street fields; each matching airport replaces it.
													currentAddress = new Ws_Address();
													currentAddress
															.setAirport(airportCd);

													if (airportInfo
															.getTerminals() != null
															&& airportInfo
																	.getTerminals()
																	.size() > 0) {
														for (String key : airportInfo
																.getTerminals()
																.keySet()) {
															Ws_LatLng terminalCoordinates = airportInfo
																	.getTerminals()
																	.get(key);
															// Distance is measured from the requested point, the
															// same as the camera position at this point, to each
															// terminal.
															double newDistance = MathUtils
																	.calculateDistance(
																			terminalCoordinates
																					.getLon(),
																			terminalCoordinates
																					.getLat(),
																			lon,
																			lat);
															terminalDistance = Math
																	.min(terminalDistance,
																			newDistance);

															if (terminalDistance == newDistance) {
																terminalName = key;
																currentAddress
																		.setTerminal(key);

															}
														}
													}
													break;
												}
											}
										}
									}

									if (!"".equals(airportCd)) {

										addressET.setText(airportCd + ", "
												+ terminalName);

										Logger.print(TAG, "AZ airport code:"
												+ airportCd + " terminal name: "
												+ terminalName);

									} else if (lat == mapView.getCameraLat()
											&& lon == mapView.getCameraLon()
											&& !mapView.isMapTouched()) {
										// getActivity() is null once the fragment is detached, so
										// no geocoder is started then.
										if (getActivity() != null) {
											DeviceUtils.executeAsyncTask(
													new GeocoderTask(
															getActivity(),
															mapView.getCameraLat(),
															mapView.getCameraLon()),
													new Void[] {});
										}
									}
								}

								@Override
								public void onError(String errorMessage) {
									if (lat == mapView.getCameraLat()
											&& lon == mapView.getCameraLon()
											&& !mapView.isMapTouched()) {
										if (getActivity() != null) {
											DeviceUtils
													.executeAsyncTask(
															new GeocoderTask(
																	getActivity(),
																	mapView.getCameraLat(),
																	mapView.getCameraLon()),
															new Void[] {});
										}
									}
								}
							});
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}

		}
	}

	@Override
	public void setReservationMapListener(
			ReservationMapListener reservationMapListener) {
		this.reservationMapListener = reservationMapListener == null ? new SimpleReservationMapListener()
				: reservationMapListener;
	}

	private CarInfoLoader carInfoLoader;

	@Override
	public void resetReservationFragmentUI() {
	}

	@Override
	public void setCurrentAddress(final Ws_Address address) {
		this.currentAddress = address;
		// Airport addresses show the code with city and state; others show the building and
		// street.
		String addr = address.getAirport() == null
				|| "".equals(address.getAirport()) ? address
				.getBuildingStreetAddress() : address.getAirport()
				+ ", "
				+ address.getCityState();
		addressET.setText(addr);
		// A latitude or longitude of exactly 0 is treated as unknown: the address string is
		// geocoded first and the map moves when that succeeds. Otherwise the map moves at once.
		if (address.getLat() == 0 || address.getLon() == 0) {
			com.sellarel.jlimomapprototype.utils.google.GeocoderTask geoTask = new com.sellarel.jlimomapprototype.utils.google.GeocoderTask(
					getActivity(), address.getAddress(),
					com.sellarel.jlimomapprototype.utils.google.GeocoderTask.GeocoderType.BY_STR,
					new com.sellarel.jlimomapprototype.utils.google.GeocoderTask.Callback() {

						@Override
						public void onSuccess(Ws_Address addr) {
							// The coordinates are written back into the caller's address object,
							// so currentAddress, which is that same object, gains them too.
							address.setLat(addr.getLat());
							address.setLon(addr.getLon());
							// The camera move and the state updates are posted through the
							// handler; setting the lock keeps the first device fix from recentring
							// the map away from this address.
							handler.post(new Runnable() {

								@Override
								public void run() {
									goToLocation(address.getLat(),
											address.getLon(), true);
									Location current = new Location(
											"reverseGeocoded");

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
					});
			DeviceUtils.executeAsyncTask(geoTask, new Void[] {});
		} else {
			goToLocation(address.getLat(), address.getLon(), true);

			Location current = new Location("reverseGeocoded");

			current.setLatitude(address.getLat());
			current.setLongitude(address.getLon());
			currentLocation = current;

			lockLocationAutoChange = true;

		}

	}

	@Override
	public String getFragmentTag() {

		return TAG;
	}

	@Override
	public boolean onBackButton() {
		// Returns false so the back press is left to the activity.
		return false;
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	/**
	 * Pending 500 ms stop timer; onStartMovingMap cancels it, and isTimerRunning keeps
	 * onStopMovingMap from starting a second one.
	 */
	private CountDownTimer mCountDownTimer;
	private AnimateElementUtils animElementUtils = new AnimateElementUtils();
	private ImageButton myLocationBtn;
	private boolean isTimerRunning = false;
}
