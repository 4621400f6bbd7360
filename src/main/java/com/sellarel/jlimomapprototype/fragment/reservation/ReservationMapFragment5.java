/*
 * Shows a map for choosing the pickup point of the shared current reservation and keeps an address
 * field in step with the map's camera. While the fragment is resumed, network and GPS fixes feed a
 * best-known device location; the first fix centres the camera unless a set address has locked
 * automatic moves. When the map stops moving, a delayed runnable and an asynchronous geocoder task
 * check that the camera is still at the same point, then resolve an airport terminal or street
 * address into the address field. Tapping the target view, or picking an address, writes the
 * pickup address into the reservation and hands control on through the listener or the activity. A
 * car class list in the sliding panel changes the reservation's car class, and a car info loader
 * runs only between onResume and onPause.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.IReservationActivity;
import com.sellarel.jlimomapprototype.adapter.CarClassAdapter2;
import com.sellarel.jlimomapprototype.adapter.SelectedOptionsAdapter;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSettingDetails;
import com.sellarel.jlimomapprototype.dialog.AddressCheckDlg;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.fragment.AppFragmentFactory;
import com.sellarel.jlimomapprototype.fragment.BackButtonEventHandler;
import com.sellarel.jlimomapprototype.utils.AirportUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.carloader.CarInfoLoader;
import com.sellarel.jlimomapprototype.utils.carloader.impl.CarInfoLoaderFactory;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.CarClassObj;
import com.sellarel.jlimomapprototype.utils.google.Geocoder;
import com.sellarel.jlimomapprototype.view.InterruptRelativeLayout;
import com.sellarel.jlimomapprototype.view.ProgressTextView;
import com.sellarel.jlimomapprototype.view.SettingView;
import com.sellarel.jlimomapprototype.view.SliderHeaderLayout2;
import com.sellarel.jlimomapprototype.view.mainscreen.IMapTargetView;
import com.sellarel.jlimomapprototype.view.mainscreen.IReservationButton;
import com.sellarel.jlimomapprototype.view.mainscreen.MapTargetView;
import com.sellarel.jlimomapprototype.view.mainscreen.mapview.MobileMapView2;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.airport.Ws_AirportTerminalList;
import com.sellarel.ws.obj.airport.Ws_TerminalByGpsList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReservationMapFragment5 extends ReservationMapFragment implements
		BackButtonEventHandler {
	/**
	 * Used both as the log tag and as the value returned by getFragmentTag.
	 */
	private static final String TAG = ReservationMapFragment5.class
			.getCanonicalName();

	private MobileMapView2 mapView;
	private LocationManager locationManager;
	/**
	 * Best device fix seen so far, from last-known locations or live updates; reset and the
	 * my-location button move the map here.
	 */
	private Location myLocation = null;
	/**
	 * Point the map is centred on and that address selection searches around; it may be a
	 * fallback, a raw fix or a geocoded point.
	 */
	private Location currentLocation = null;
	/**
	 * Last resolved address; a tap on the target view submits it as the pickup address, and
	 * findTerminal compares against it by reference.
	 */
	private Ws_Address currentAddress = null;
	private CarInfoLoader carInfoLoader;

	private ProgressTextView addressET;
	/**
	 * Mirrors the target view's state through its state listener so onResume can restore it.
	 */
	private IMapTargetView.ViewState mapTargetViewState = IMapTargetView.ViewState.PU;

	/**
	 * Starts as a default listener, and setReservationMapListener never stores null, so callbacks
	 * can be called without checks.
	 */
	private ReservationMapListener reservationMapListener = new SimpleReservationMapListener();
	private ImageButton myLocationBtn;

	private ListView sliderCarClassListView;
	private SliderHeaderLayout2 sliderHeaderLayout;

	private InterruptRelativeLayout mainRelativeLayout;

	/**
	 * Posts UI work from map, location and network callbacks; it is bound to the thread that
	 * builds the fragment.
	 */
	private Handler handler = new Handler();

	private MapTargetView mapTargetView;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		/**************************************** Elements init    ****************************************/
		View rootView = inflater.inflate(
				R.layout.fragment_reservation_map_v5, container, false);
		locationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		// May return null when the network provider has no fix; that case gets a fallback location
		// further down.
		currentLocation = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		mapView = (MobileMapView2) rootView.findViewById(R.id.mapView);
		addressET = (ProgressTextView) rootView.findViewById(R.id.addressET);
		mapTargetView = (MapTargetView) rootView
				.findViewById(R.id.map_target_view);
		myLocationBtn = (ImageButton) rootView
				.findViewById(R.id.go_to_my_location_button);
		sliderHeaderLayout = (SliderHeaderLayout2) rootView
				.findViewById(R.id.sliding_panel_header_layout);
		sliderCarClassListView = (ListView) rootView
				.findViewById(R.id.slider_body_options_listview);
		mainRelativeLayout = (InterruptRelativeLayout) rootView
				.findViewById(R.id.main_relative_layout);

		/**************************************** Sliding panel init    ****************************************/

		sliderHeaderLayout
				.setSliderHeaderLayoutListener(new SliderHeaderLayout2.SliderHeaderLayoutListener() {
					@Override
					public void onSizeChange(int w, int h) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (sliderCarClassListView.getWidth() != 0
										&& sliderCarClassListView.getHeight() != 0) {
								}
							}
						});
					}
				});

		// SETTING BAR
		selectedOptionsAdapter = new SelectedOptionsAdapter(getActivity(),
				selectedOptionList);
		sliderHeaderLayout.getSliderOptionContainer().setAdapter(
				selectedOptionsAdapter);

		// CAR CLASS LIST
		DbProvider db = new DbProvider(getActivity());
		// Only visible car classes are offered in the sliding panel.
		List<CarClassObj> data = db.getVisibleCarClasses();

		sliderCarClassListView.setAdapter(new CarClassAdapter2(getActivity(),
				data, null));
		sliderCarClassListView.setDividerHeight(5);
		sliderCarClassListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int pos, long id) {
						// Compares the tapped class id with the reservation's current class id, so
						// the map's cars are cleared and reloaded only when the class really
						// changes; tapping the class already chosen just refreshes the header.
						CarClassAdapter2 cca = (CarClassAdapter2) sliderCarClassListView
								.getAdapter();
						CarClassObj item = cca.getItem(pos);
						boolean changeCarsOnMap = false;
						if (!item
								.getCarClass()
								.getCarClassId()
								.equals(AppState
										.getCurrentReservation(getActivity())
										.getCarClass().getCarClass()
										.getCarClassId())) {
							changeCarsOnMap = true;
						}
						AppState.getCurrentReservation(getActivity())
								.setCarClass(item);
						if (changeCarsOnMap) {
							mapView.cleanupAndUpdateCars(false, true);
						}
						sliderHeaderLayout.updateCarClass();
						sliderHeaderLayout.postInvalidate();
					}
				});

		mainRelativeLayout
				.setInterruptRLListener(new InterruptRelativeLayout.InterruptRLListener() {
					@Override
					public void actionUpEventOccured() {
					}
				});

		// -1 is the value for no ETA; onETAChanged maps every negative ETA to it and
		// onStartMovingMap clears a positive one.
		mapTargetView.setEta(-1);

		// Address field
		addressET.setIcon(IconUtils.loadIcon(getActivity(), "search.png",
				(int) DisplayUtils.dp2pixel(getActivity(), 55),
				(int) DisplayUtils.dp2pixel(getActivity(), 55),
				IconUtils.ScaleMode.BY_WIDTH));
		// Opens address selection around currentLocation; the chosen address becomes the pickup
		// address and the summary opens straight away for the same reservation.
		addressET.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((IReservationActivity) getActivity()).showSelectAddress(
						currentLocation, true, false,
						new IReservationActivity.SelectAddressCallback() {
							@Override
							public void onAddress(Ws_Address addr) {
								AppState.getCurrentReservation(getActivity())
										.setPUAddress(addr);
								((IReservationActivity) getActivity())
										.openSummary(AppState
												.getCurrentReservation(getActivity()));
							}
						});
			}
		});

		/**************************************** MAP init    ****************************************/
		Bundle mapViewSavedInstanceState = savedInstanceState != null ? savedInstanceState
				.getBundle("mapViewSaveState") : null;
		mapView.onMapViewCreate(mapViewSavedInstanceState);

		/** Init current location for map start */

		// Emulate some location if location is not known
		if (currentLocation == null) {
			// A location built with no provider name; onResume recognises it by that name and
			// replaces it with a real fix when one exists.
			currentLocation = new Location("");
			currentLocation.setLatitude(40.753714); // NYC
			currentLocation.setLongitude(-73.983379);
		}

		/** Map view listeners */

		// MAP TARGET TOUCH LISTENER
		mapTargetView.setTouchListener(new IMapTargetView.TouchListener() {
			@Override
			public void onTouch(IMapTargetView view,
					IMapTargetView.ViewState currentState) {
				Logger.print(TAG, "ON TOUCH!");
				// Does nothing until an address has been resolved. An address that is not precise,
				// has no airport and has a building that is missing, blank or contains a hyphen
				// (for example "12-14") goes through the address check dialog first; any other
				// address is submitted at once as a reservation for now.
				if (currentAddress != null) {
					if (!currentAddress.isPrecise()
							&& (currentAddress.getAirport() == null || "".equals(currentAddress
									.getAirport()))
							&& (currentAddress.getBuilding() == null
									|| currentAddress.getBuilding().trim()
											.isEmpty() || currentAddress
									.getBuilding().contains("-"))) {
						AddressCheckDlg dlg = new AddressCheckDlg(getActivity());
						dlg.show(currentAddress, false,
								new AddressCheckDlg.Callback() {
									@Override
									public void onOk(Ws_Address res) {
										// The address returned by the dialog replaces the resolved
										// one, so a later tap reuses it.
										currentAddress = res;
										AppState.getCurrentReservation(
												getActivity()).setPUAddress(
												res);
										reservationMapListener
												.onReservationButton(IReservationButton.ReservationButtonType.NOW);
									}
								});
					} else {
						AppState.getCurrentReservation(getActivity())
								.setPUAddress(currentAddress);
						reservationMapListener
								.onReservationButton(IReservationButton.ReservationButtonType.NOW);
					}
				}
			}
		});
		mapTargetView
				.setTargetViewStateListener(new IMapTargetView.TargetViewStateListener() {
					@Override
					public void onViewStateChanged(
							IMapTargetView.ViewState oldState,
							IMapTargetView.ViewState newState) {
						// Kept so that onResume can call setViewState with the last state the view
						// reported.
						mapTargetViewState = newState;
					}
				});

		// MAP CALLBACKS
		mapView.setMobileMapViewCallback(new MobileMapView2.MobileMapViewCallback() {
			@Override
			public void onETAChanged(final int eta) {
				mapTargetView.setEta((eta < 0) ? -1 : eta);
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
				// Delays the lookup by 500 ms; GeocoderRunnableAfterStop then compares its
				// coordinates with the camera, so only a camera that stayed still and untouched
				// triggers a lookup.
				handler.postDelayed(new GeocoderRunnableAfterStop(lat, lon), 500);
			}

			@Override
			public void onMapLoaded() {
				reservationMapListener.onMapLoaded();
			}

			@Override
			public void onStartMovingMap() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A shown ETA belongs to the old position, so it is cleared as soon as the
						// map starts moving.
						if (mapTargetView.getEta() > 0) {
							mapTargetView.setEta(-1);
						}
						addressET.setProgressVisible(true);
					}
				});
			}

			@Override
			public void onStopMovingMap() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						addressET.setProgressVisible(false);
					}
				});
			}

			@Override
			public void onInitializeError() {

				// Both OK and dismissing the dialog finish the activity, so the screen never stays
				// open without a working map.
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

		// GO TO MY LOCATION BUTTON

		myLocationBtn.setOnClickListener(buttonOnClickListener);

		// INITIAL CAMERA POSITION
		if (currentLocation != null) {
			// currentLocation cannot be null here because of the fallback above, so the camera
			// always gets a starting point.
			mapView.setCameraLat(currentLocation.getLatitude());
			mapView.setCameraLon(currentLocation.getLongitude());
		}

		/** Car location loader */
		carInfoLoader = CarInfoLoaderFactory.createInstance(getActivity(),
				Config.getAuthToken(), Config.getServletUrl());
		// The init parameter is in seconds and the loader takes milliseconds; for example 15
		// becomes 15000.
		carInfoLoader.setLoadInterval(AppState.getInitParameters(getActivity())
				.getCarUpdateDelaySec() * 1000);
		mapView.setCarInfoLoader(carInfoLoader);

		return rootView;
	}

	/**
	 * A null location is ignored, which covers reset and onResume when no device fix is known.
	 */
	private void goToLocation(Location loc, boolean moveWithAnimation) {
		if (loc != null) {
			goToLocation(loc.getLatitude(), loc.getLongitude(),
					moveWithAnimation);
		}
	}

	private void goToLocation(double lat, double lon, boolean animate) {
		mapView.moveCamera(lat, lon, animate);
	}

	@Override
	public void onResume() {
		// The map is resumed before any camera move below.
		mapView.onMapViewResume();

		/** GPS */
		// Register the listener with the Location Manager to receive location
		// updates
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		// Minimum time and distance of 0 ask both providers for every update; removeUpdates in
		// onPause and stopGps ends them.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
				0, locationListener);

		// Picks a starting fix from all providers' last-known locations. The first non-null one is
		// taken; a later one replaces it only if its accuracy radius is smaller and its time
		// differs by under five minutes. For example, 50 m from two minutes earlier replaces 200
		// m, but 10 m from ten minutes earlier does not.
		if (myLocation == null) {
			List<String> providers = locationManager.getAllProviders();
			for (String provider : providers) {
				if (myLocation == null) {
					myLocation = locationManager.getLastKnownLocation(provider);
					continue;
				}

				Location newLocation = locationManager
						.getLastKnownLocation(provider);
				if (newLocation != null
						&& newLocation.getAccuracy() < myLocation.getAccuracy()
						&& Math.abs(newLocation.getTime() - myLocation.getTime()) < 5 * 60 * 1000) {
					myLocation = newLocation;
				}

			}
		}

		/** After reservation sent we have to reset current reservation */
		if (AppState.getCurrentReservation(getActivity()).getStatus() != Reservation.ReservationStatus.NEW) {
			AppState.resetCurrentReservation();
		}

		// Swaps the provider-less fallback for the real fix, so the map opens at the device and
		// not at the fallback point.
		if (myLocation != null && currentLocation != null && "".equals(currentLocation.getProvider())) {
			currentLocation = myLocation;
		}

		/** GO TO CURRENT LOCATION if we already did it before */
		if (currentLocation != null) {
			// currentLocation is null here only after reset copied a null myLocation; the else
			// branch then passes null, which goToLocation ignores.
			goToLocation(currentLocation, false);
			reservationMapListener.onCurrentLocationFound();
		} else {
			goToLocation(myLocation, false);
		}

		/** Current and PU View target state */
		mapTargetView.setViewState(mapTargetViewState);

		/** Sliding panel */
		sliderHeaderLayout.updateCarClass();

		/** Car Update */
		if (carInfoLoader != null && !carInfoLoader.isStarted()
				&& carInfoLoader.isReady()) {
			carInfoLoader.start();
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Location updates and car loading stop while paused and are registered again in onResume.
		mapView.onPause();

		// Stop GPS updates
		locationManager.removeUpdates(locationListener);

		// Cancel car location update
		if (carInfoLoader != null && carInfoLoader.isStarted()) {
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
		// The map's state goes into its own bundle under a fixed key, which onCreateView reads
		// back.
		Bundle mapViewSaveState = new Bundle(outState);
		mapView.onSaveInstanceState(mapViewSaveState);
		outState.putBundle("mapViewSaveState", mapViewSaveState);
		super.onSaveInstanceState(outState);
	}

	/**************************************** ACTION LISTENERS
	 ****************************************/
	private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.go_to_my_location_button:
				if (myLocation != null) {
					// Clears the lock that setCurrentAddress sets, then moves the camera to the
					// device and clears the map's moving status.
					lockLocationAutoChange = false;
					goToLocation(myLocation, true);
					mapView.clearMovingStatus();
				}
				break;
			default:
				break;
			}
		}
	};

	private LocationListener locationListener = new LocationListener() {
		// Every non-null fix becomes myLocation. Only the first fix, while myLocation is still
		// null and no address has locked the map, also moves the camera, becomes currentLocation,
		// shows the address field and target, and reports that the current location was found.
		public void onLocationChanged(Location location) {

			if (location != null) {
				if (myLocation == null && !lockLocationAutoChange) {
					mapView.setCameraLat(location.getLatitude());
					mapView.setCameraLon(location.getLongitude());
					goToLocation(location, true);
					currentLocation = location;
					handler.post(new Runnable() {
						@Override
						public void run() {
							addressET.setVisibility(View.VISIBLE);
							mapTargetView.setVisibility(View.VISIBLE);
							reservationMapListener.onCurrentLocationFound();
						}
					});
				}
				myLocation = location;
			}

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public void stopGps() {
		// Stops location updates without touching the car loader, unlike onPause.
		locationManager.removeUpdates(locationListener);
	}

	/**************************************** TASKS ****************************************/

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

				// The airport lookup here runs only while lookForAirportFirst is true; the
				// callbacks below set it back to true after an airport match.
				if (lookForAirportFirst) {
					try {
						addressET.setProgressVisible(true);
						

						AirportUtils
								.getTerminalAirportListByGps(
										getActivity(),
										lat,
										lon,
										new AirportUtils.getTerminalAirportListByGpsCallback() {
											public void onSuccess(
													Ws_AirportTerminalList res) {

												// Uses only the first terminal in the list and
												// accepts it when its distance is under 0.4; the new
												// address then holds just the airport code and
												// terminal, and its text is shown on the UI thread.
												if (res.getAirportTerminalList() != null
														&& res.getAirportTerminalList()
																.size() > 0
														&& res.getAirportTerminalList()
																.get(0)
																.getDistance() < 0.4) {

													final Ws_Address addr = new Ws_Address();
													addr.setAirport(res
															.getAirportTerminalList()
															.get(0)
															.getAirportCd());
													addr.setTerminal(res
															.getAirportTerminalList()
															.get(0)
															.getTerminal());
													handler.post(new Runnable() {
														@Override
														public void run() {
															addressET.setText(addr
																	.getBuildingStreetAddress());
															addressET
																	.setProgressVisible(false);
															lookForAirportFirst = true;
														}
													});
												} else {
													// ACTUALLY WE DON'T DO
													// ANYTHING. Not found any
													// airport - nothing to
													// show. User will search
													// address manually.

													if (lat == mapView
															.getCameraLat()
															&& lon == mapView
																	.getCameraLon()
															&& !mapView
																	.isMapTouched()) {
														
													}
												}
											}

											public void onError(String err) {

												handler.post(new Runnable() {
													@Override
													public void run() {
														addressET
																.setProgressVisible(false);
													}
												});

												if (lat == mapView
														.getCameraLat()
														&& lon == mapView
																.getCameraLon()
														&& !mapView
																.isMapTouched()) {
													
												}
											}
										});
					} catch (Exception e) {
						e.printStackTrace();
						handler.post(new Runnable() {
							@Override
							public void run() {
								addressET.setProgressVisible(false);
							}
						});

						if (lat == mapView.getCameraLat()
								&& lon == mapView.getCameraLon()
								&& !mapView.isMapTouched()) {
							
						}
					}

				} else {
					if (lat == mapView.getCameraLat()
							&& lon == mapView.getCameraLon()
							&& !mapView.isMapTouched()) {
						
					}
				}
			}
		}
	}

	/**
	 * Resolves an address on a background thread, by text when byText is set or by coordinates,
	 * and shows it in the address field only if the camera is still at the requested point.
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
			this.byText = false;
		}

		@Override
		protected void onPreExecute() {
			// Counts each run in the database statistics under TASK_NAME before showing progress.
			new DbProvider(context).increaseStatCount(TASK_NAME);
			addressET.setProgressVisible(true);
			Logger.print(TAG,
					"Geocoder started,  " + System.currentTimeMillis());
		}

		@Override
		protected Ws_Address doInBackground(Void... params) {
			// Any geocoder failure is only logged and yields null, which onPostExecute treats as
			// no result.
			Ws_Address address = null;
			try {
				Geocoder geocoder = new Geocoder(context);
				if (byText) {
					address = geocoder.reverse(toSearch);
				} else {
					address = geocoder.reverse(lat, lon);
				}
			} catch (Exception e) {
				Logger.print(TAG, "Geocoder, Something went wrong: ");
			}

			return address;
		}

		@Override
		protected void onPostExecute(final Ws_Address address) {

			// A null result, a camera that has moved away from lat and lon, or a touched map hides
			// the progress and drops the result.
			if (address == null
					|| (!(lat == mapView.getCameraLat() && lon == mapView
							.getCameraLon()) || mapView.isMapTouched())) {
				addressET.setProgressVisible(false);
				return;
			}

			currentAddress = address;

			// An airport with no terminal starts a separate terminal lookup that may update the
			// text later.
			if (address.getAirport() != null
					&& !"".equals(address.getAirport())) {
				if (address.getTerminal() == null
						|| address.getTerminal().isEmpty()) {
					findTerminal(address);
				}
			}

			String addrTxt;
			// Addresses outside the US get their own text form; an empty text shows a fixed
			// message.
			if (!address.getCountry().equals("US")) { // The only one way to
														// find address outside
														// US
				addrTxt = address.getOutsideUSAddress();
			} else
				addrTxt = address.getBuildingStreetAddress();

			if (addrTxt == null || "".equals(addrTxt.trim())) {

				addressET.setText("Can not validate address");
			} else {
				addressET.setText(addrTxt);
			}
			addressET.setProgressVisible(false);
			// A text search moves the camera to the found point and that point becomes
			// currentLocation; a coordinate search keeps the coordinates that were asked for.
			if (byText) { // If we search address, we want just go there
				goToLocation(address.getLat(), address.getLon(), true);
				Location currentLocation = new Location("reverseGeocoded");
				currentLocation.setLatitude(address.getLat());
				currentLocation.setLongitude(address.getLon());
				ReservationMapFragment5.this.currentLocation = currentLocation;
			} else {
				Location currentLocation = new Location("reverseGeocoded");
				currentLocation.setLatitude(lat);
				currentLocation.setLongitude(lon);
				ReservationMapFragment5.this.currentLocation = currentLocation;
			}
			// The flag alternates: when true it is cleared with no airport lookup; when false, an
			// airport lookup runs, and a first terminal closer than 1 adds the airport and
			// terminal to the address and sets the flag back to true.
			if (lookForAirportFirst) {
				lookForAirportFirst = false;
			} else {
				try {

					AirportUtils
							.getTerminalAirportListByGps(
									getActivity(),
									lat,
									lon,
									new AirportUtils.getTerminalAirportListByGpsCallback() {
										@Override
										public void onSuccess(
												Ws_AirportTerminalList res) {

											if (res.getAirportTerminalList() != null
													&& res.getAirportTerminalList()
															.size() > 0
													&& res.getAirportTerminalList()
															.get(0)
															.getDistance() < 1) {
												address.setAirport(res
														.getAirportTerminalList()
														.get(0).getAirportCd());
												address.setTerminal(res
														.getAirportTerminalList()
														.get(0).getTerminal());
												currentAddress = address;

												handler.post(new Runnable() {
													@Override
													public void run() {
														addressET
																.setText(address
																		.getBuildingStreetAddress());
														lookForAirportFirst = true;
													}
												});
											}
										}

										@Override
										public void onError(String err) {
											Logger.print(
													TAG,
													"Geocoder airport terminal by gps error - "
															+ err);
										}
									});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Looks up terminals of the address's airport around the camera's current point. The first
	 * terminal is used only if its distance is under 1.0 and addr is still the same object as
	 * currentAddress, so a result that arrives after a newer address is dropped.
	 */
	private void findTerminal(final Ws_Address addr) {
		try {
			AirportUtils
					.getTerminalListByAirport(
							getActivity(),
							addr.getAirport(),
							mapView.getCameraLat(),
							mapView.getCameraLon(),
							new AirportUtils.GetTerminalListByAirportCallback() {

								@Override
								public void onSuccess(
										Ws_TerminalByGpsList res) {
									if (res != null
											&& (res.getError() == null || "".equals(res
													.getError()))
											&& res.getTerminalList() != null
											&& !res.getTerminalList().isEmpty()
											&& res.getTerminalList().get(0)
													.getDistance() < 1.0) {
										// address didn't change already - set
										// found terminal
										if (addr == currentAddress) {
											addr.setTerminal(res
													.getTerminalList().get(0)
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
								}

								public void onError(String err) {

								}
							});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**************************************** UI update commands
	 ****************************************/

	public void reset() {
		// Returns the target to the pickup state and re-centres on the device fix; if myLocation
		// is null, currentLocation becomes null and the camera stays where it is.
		mapTargetView.setViewState(IMapTargetView.ViewState.PU);
		currentLocation = myLocation;
		goToLocation(currentLocation, true);
	}

	@Override
	public void setReservationMapListener(ReservationMapListener listener) {
		// A null listener is replaced with the default one, so reservationMapListener is never
		// null.
		this.reservationMapListener = (listener == null) ? new SimpleReservationMapListener()
				: listener;
	}

	/**************************************** Fragment methods
	 ****************************************/
	@Override
	public void resetReservationFragmentUI() {
		// Do nothing to not restore previous values on the screen
		// if needed renew settings manually
	}

	@Override
	public void setCurrentAddress(Ws_Address address) {
		String addrTxt;
		currentAddress = address;
		// A null or empty airport gives the street form. Any other airport gives
		// "airport, cityState".
		if (address.getAirport() == null || "".equals(address.getAirport())) {
			addrTxt = address.getBuildingStreetAddress();
		} else {
			addrTxt = address.getAirport() + ", " + address.getCityState();
		}
		addressET.setText(addrTxt);
		// The camera moves only when both coordinates are non-zero; for example 0 and -73.9 leaves
		// the camera alone. A move also locks automatic moves to the first location fix until the
		// my-location button is pressed.
		if (address.getLat() != 0 && address.getLon() != 0) {
			goToLocation(address.getLat(), address.getLon(), true);
			Location currentLocationMockup = new Location("reverseGeocoded");
			currentLocationMockup.setLatitude(address.getLat());
			currentLocationMockup.setLongitude(address.getLon());
			currentLocation = currentLocationMockup;
			lockLocationAutoChange = true;
		}
	}

	@Override
	public boolean onBackButton() {
		// Back from Summary and return to Map
		if (AppFragmentFactory.getReservationSummaryFragment2().isVisible()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					sliderHeaderLayout.updateCarClass();
				}
			});

		}

		return false;
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	/**************************************** Settings
	 ****************************************/

	private boolean lockLocationAutoChange = false;

	private SelectedOptionsAdapter selectedOptionsAdapter;
	/**
	 * Backs the adapter shown in the slider's option container; the adapter is created over this
	 * list in onCreateView.
	 */
	private List<ReservationSettingDetails> selectedOptionList = new ArrayList<ReservationSettingDetails>();
	private Map<ReservationSettingDetails, SettingView> selectedOptionMap = new HashMap<ReservationSettingDetails, SettingView>();
	private SettingView.PaintAlpha settingViewPaintAlpha = new SettingView.PaintAlpha();

	/**
	 * Chooses which path looks up an airport: GeocoderRunnableAfterStop acts only while it is
	 * true, and GeocoderTask runs its own airport lookup only while it is false.
	 */
	private boolean lookForAirportFirst = false;

	/**************************************** Public methods
	 ****************************************/
	@Override
	public String getFragmentTag() {
		return TAG;
	}

}
