package com.sellarel.jlimomapprototype.fragment.reservation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.google.android.gms.maps.model.Marker;
import com.sellarel.jlimomapprototype.activity.reservation.IReservationActivity;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.dialog.ActivateProfileDlg;
import com.sellarel.jlimomapprototype.dialog.CarByHoursDlg2;
import com.sellarel.jlimomapprototype.dialog.CarClassDlg;
import com.sellarel.jlimomapprototype.dialog.CustomerInfoDialog;
import com.sellarel.jlimomapprototype.dialog.QuestionYesNoDlg;
import com.sellarel.jlimomapprototype.fragment.BackButtonEventHandler;
import com.sellarel.jlimomapprototype.service.ReservationMonitorService;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.carloader.CarInfoLoader;
import com.sellarel.jlimomapprototype.utils.database.obj.CarClassObj;
import com.sellarel.jlimomapprototype.utils.reservation.IMonitorBinderHelper;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationMonitor;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
import com.sellarel.jlimomapprototype.view.DriverPanelRelativeLayout2;
import com.sellarel.jlimomapprototype.view.InterruptRelativeLayout;
import com.sellarel.jlimomapprototype.view.MainActionButtonContainer;
import com.sellarel.jlimomapprototype.view.addressbar.AddressItemView;
import com.sellarel.jlimomapprototype.view.addressbar.ILSMobileAddressBarView;
import com.sellarel.jlimomapprototype.view.mainscreen.IMapTargetView;
import com.sellarel.jlimomapprototype.view.mainscreen.mapview.IMobileMapView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.AddCommentMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.CarClassInfoMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.ChangeCustomerInfoMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.DateAndTimeMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.MiscChargeOptionsMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.PaymentOptionsMovingPanelView;
import com.sellarel.jlimomapprototype.view.movingpanelviews.PromoCodeMovingPanelView;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.Ws_BTHTownList;
import com.sellarel.ws.obj.car.Ws_CarClass;
import com.sellarel.ws.obj.car.Ws_CarPrices;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReservationMapFragmentNewUI extends ReservationMapFragment
		implements
		BackButtonEventHandler {


	/** constants */
	public static final String  TAG                              = ReservationMapFragmentNewUI.class.getCanonicalName();



	/**
	 * Static, so the count is shared by every instance of this fragment.
	 */
	private static int          etaMonitorCount = 0;
	private static final int    ETA_MONITOR_DELAY_INTERVAL = 12;
	private static final int    ETA_MONITOR_OK_REQUEST = 0;



	/** UI Components */
	private RelativeLayout panelBodyLayout = null;

	private PaymentOptionsMovingPanelView paymentOptionsView = null;
	private MiscChargeOptionsMovingPanelView miscChargeOptionsView = null;
	private AddCommentMovingPanelView addCommentMovingPanelView = null;
	private CarClassInfoMovingPanelView carClassInfoMovingPanelView = null;
	private ChangeCustomerInfoMovingPanelView changeCustomerInfoMovingPanelView = null;
	private DateAndTimeMovingPanelView dateAndTimeMovingPanelView = null;
	private PromoCodeMovingPanelView promoCodeMovingPanelView = null;
	private DriverPanelRelativeLayout2 driverViewMovingPanel = null;
	private SlidingUpPanelLayout panelLayout = null;
	private MainActionButtonContainer mainActionButtonContainer = null;
	private LinearLayout secondaryActionButtonLinearLayout = null;
	private CardView secondaryActionButtonContainer = null;
	private InterruptRelativeLayout mainRelativeLayout   = null;
	private InterruptRelativeLayout mapInterruptLayout   = null;
	private ImageView hideShowSlidingPanelArrowIconDown = null;
	private ImageView hideShowSlidingPanelArrowIconUp = null;
	private IMapTargetView mapTargetView = null;
	private ILSMobileAddressBarView addressBarView;
	private IMobileMapView mapView;
	private ImageButton myLocationBtn;

	/** data */
	private Location                            myLocation          = null;
	private Location                            currentLocation     = null;                   // Location we are showing on map
	private Ws_Address                          currentAddress      = null;
	private QuestionYesNoDlg 					startWithNewRideDialog = null;
	private List<Marker>                        addressMarkers;
	private ReservationMonitor                  reservationMonitor;
	private CountDownTimer                      mCountDownTimer;
	private String                              etaCarClass;
	private int                                 etaHolder;
	private double                              etaLat;
	private double                              etaLon;

	/**
	 * Starts with a default listener, so calls never meet a null listener.
	 */
	private ReservationMapListener reservationMapListener = new SimpleReservationMapListener();


	private LocationManager locationManager;

	/**
	 * This handler runs its posts on the looper of the thread that creates the fragment.
	 */
	private Handler handler = new Handler();

	private boolean lockLocationAutoChange = false;

	private boolean isMakingReservation = false;

	private boolean mapDidFinishMoving = true;

	private boolean isTimerRunning = false;

	private boolean isMovingPanelPreparedForShowing = false;

	private ReservationFragmentState fragmentState = ReservationFragmentState.NEW_JOB;

	private Location startMovingMapLocation = null;

	private Set<ActionButtonWrapper> actionButtonSet = new HashSet<>();

	private boolean isUIReady = false;
	private boolean isGeocoderRunning = false;
	private boolean restartProcessRunning = false;

	/**
	 * A synchronized set, because ETA requests may be added and removed from different threads.
	 */
	private Set<String> ETARequestSet = Collections.synchronizedSet(new HashSet<String>());

	private boolean isMovedMapEnough = false;

	private boolean isMovingMap = false;

	private long pauseTime = 0;

	private boolean mapLoaded = false;
	private boolean slidingPanelExpanded = false;
	private boolean isRideFromTheList = false;

	private SlidingUpPanelLayout.PanelState slidingPanelState = SlidingUpPanelLayout.PanelState.DRAGGING;

	private static final int MOVING_PANEL_HEIGHT =  146;
	private static final int SHOW_HIDE_ICON_WRAPPER_SIZE = 25;

	private static final int MAP_ANIMATION_SPEED = 600;

	private IMonitorBinderHelper binderHelper = new IMonitorBinderHelper() {
		@Override
		public void bindMonitorService() {
			final Context context = getActivity();
			if(context != null) {
				final Intent intent = new Intent(context, ReservationMonitorService.class);
				// The last status title is sent only when both the reservation and its status
				// exist.
				if (getReservation() !=null && getReservation().getStatus() != null) {
					intent.putExtra("LAST_RESERVATION_STATUS_TITLE", getReservation().getStatus().getTitle(false));
				}
				// BIND_AUTO_CREATE starts the monitor service if it is not already running.
				context.bindService(intent, monitorServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		@Override
		public void unbindMonitorService() {
			final Context context = getActivity();
			// Without an attached activity, neither bind nor unbind happens, so bind and unbind
			// calls must stay paired on the same activity.
			if(context != null) {
				context.unbindService(monitorServiceConnection);
			}
		}

		// Stores the helper on the fragment. The service connection below forwards its events to
		// this helper.
		public void setServiceConnectionHelper(final IServiceConnectionHelper connectionHelper) {
			ReservationMapFragmentNewUI.this.connectionHelper = connectionHelper;
		}
	};
	/**
	 * Connection events arriving before a helper is set are dropped.
	 */
	private ServiceConnection monitorServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			if(connectionHelper != null) {
				connectionHelper.onServiceConnected(service);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			if(connectionHelper != null) {
				connectionHelper.onServiceDisconnected();
			}
		}
	};

	private IMonitorBinderHelper.IServiceConnectionHelper connectionHelper;
	private boolean isSmsReciverRegistred = false;

	/**
	 * Leaves address editing first, then may ask to confirm car class, passengers and luggage
	 * before saving or creating the reservation.
	 */
	private View.OnClickListener requestACarOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
			getAddressBarView().setState(ILSMobileAddressBarView.LSAddressBarState.IN_ACTIVE, null);

            // The confirmation dialog is used only when the init parameters ask for it. Otherwise
            // the flow goes straight on.
            if (getContext() != null && AppState.getInitParameters(getContext()).isAskPassangersAndLuggageOnNewReservation()) {
                // A job id of zero or less counts as a new reservation. Only new reservations ask
                // for passengers and luggage.
                if (getReservation() != null && getReservation().getJobId() <= 0 ) { //just for new reservation
					if (!getReservation().isPassengerAndLuggageConfirmed()) {
                        final CarClassDlg carClassDlg = new CarClassDlg(getInternalContext(),
																		getReservation().getCarPriceMap(),
																		getReservation().isBTH(),
																		getReservation().getDOAddress() != null ? getReservation().getDOAddress().getHours() : 0,
																		getReservation().isFOPCompanyAcct(),
																		getReservation().getAccountDisplayId(),
																		getReservation().getPayment());
                        carClassDlg.setMiscChargeFilter(getReservation().getSelectedMiscChargeList());
                        carClassDlg.show(getReservation().getCarClass(), false,
                                getReservation().getJobObj().getPassengers(),
                                getReservation().getJobObj().getLuggage(),
                                true,
                                new CarClassDlg.Callback() {
                                    @Override
                                    public void onOk(final CarClassObj carClass, int amountPassengers, int amountLuggage) {
                                        if (getReservation() != null) {
                                            getReservation().setPassengers(amountPassengers);
                                            getReservation().setLuggage(amountLuggage);
                                            // The car class is replaced and the price refreshed
                                            // only when none is set or the chosen id differs.
                                            // Picking the same class again keeps the current
                                            // pricing.
                                            if (carClass != null && (getReservation().getCarClass() == null
                                                    || !getReservation().getCarClass().getCarClass().getCarClassId().equals(carClass.getCarClass().getCarClassId()))) {
                                                getReservation().setCarClass(carClass);
                                                checkChangesAndShowPrice();
                                            }
                                        }
                                        // Once this is set, the next tap on the request button
                                        // skips the dialog and goes straight on.
                                        getReservation().setPassengerAndLuggageConfirmed(true);
                                        continueSaveOrCreateReservationAfterCarClassLuggageAndPassengersAreConfirmed(v);
                                    }

                                    @Override
                                    public void onCancel() {
										// Cancelling restores the sliding panel and re-enables the
										// controls, so the user can tap again.
										unblockUIAndShowSlidingPanelBack();
										setUIElementsEnabled(true);
                                    }
                                });
                    } else { //User has already chosen Car Class, Luggage and Passengers
						continueSaveOrCreateReservationAfterCarClassLuggageAndPassengersAreConfirmed(v);
                    }
				} else {
					continueSaveOrCreateReservationAfterCarClassLuggageAndPassengersAreConfirmed(v);
                }
            } else  {
                continueSaveOrCreateReservationAfterCarClassLuggageAndPassengersAreConfirmed(v);
            }
        }
    };

    private ActivateProfileDlg activationCodeDialog = null;
	private CustomerInfoDialog custInfoDlg;
    private CarInfoLoader carInfoLoader;

	private ILSMobileAddressBarView.MobileAddressBarListener mobileAddressBarListener = new ILSMobileAddressBarView.MobileAddressBarListener() {

		@Override
		public Location getCurrentLocation() {
			return currentLocation;
		}

		@Override
		public void askBuildingNumber(Ws_Address address, ILSMobileAddressBarView.BuildingNumberCallback callback) {
			askBuildingNumberInAddressView(address, callback);
		}

		@Override
		public void onStateChanged(ILSMobileAddressBarView.LSAddressBarState state) {
			Logger.print(TAG, Thread.currentThread().getId() + " " + state.toString());
			switch (state) {
				case IN_ACTIVE:
					getMapTargetView().setViewState(IMapTargetView.ViewState.ADDRESS_SEARCH);
					getMapTargetView().setVisibility(View.GONE);
					final List<Ws_Address> locations = getAddressBarView().getAddresses();
					// --------------------------------------------------- update reservation
					updateReservationAddresses(locations);
					// If fixing the list changed it, or the reservation now holds a different
					// number of addresses than the bar, the bar is reloaded from the reservation
					// and this method returns early. The rest of the IN_ACTIVE handling and the
					// car-visibility update below are skipped for this call.
					if(getReservation().fixAddrList()
									|| locations.size() != getReservation().getAddrList().size()){
						getAddressBarView().setAddresses(getReservation().getAddrList(), getReservation().getStatus(), true);
						return;
					}
					// Prices are recalculated only for a cloned reservation when the ask-to-create
					// flag is off. The flag is then switched on, so later IN_ACTIVE passes do not
					// recalculate again.
					if(!isRequestToCreateNewReservationHaveToBeAsked() && getReservation().isCloned()) {
						recalculatePrice();
					}
					setRequestToCreateNewReservationHaveToBeAsked(true);
					setViews();
					// The details panel slides up 200 ms after the views are reset.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							animateDetailsPanelUp();
						}
					},200);
					if(getActivity() instanceof IReservationActivity) {
						((IReservationActivity) getActivity()).enableDrawer(false);
					}
					moveToLocationOnMapAndDrawMarkers();
					break;
				case SHOW_ALL:
					getMapTargetView().setVisibility(View.GONE);
					showSlidingPanelWithAnimation();
					break;
				case EDIT_ON_MAP:
					hideSlidingPanelWithAnimation();
					cleanMap();
					moveToLocationOnMapAndDrawMarkers();
					break;
				case EDIT_WITH_AUTOCOMPLETE:
					getMapTargetView().setVisibility(View.GONE);
					hideSlidingPanelWithAnimation();
					getMapTargetView().setVisibility(View.GONE);
					cleanMap();
					break;
				default:
					break;
			}
			// For a new reservation, cars show only while the pickup item is edited on the map. A
			// reservation in progress with a car shows just that one car. Every other case hides
			// cars.
			if(ReservationUtils.isNewReservation(getReservation())) {
				// Hide cars when we don't have to show them
				mapView.setShowCarsOnMap(state == ILSMobileAddressBarView.LSAddressBarState.EDIT_ON_MAP && getAddressBarView().getAddressTypeOfCurentSearchItem() == AddressItemView.AddressItemType.PICK_UP_ADDRESS_ITEM);
			}
			else if(ReservationUtils.isReservationInProcessWithCar(getReservation())){
				mapView.setShowOneCar(true);
				mapView.setShowCarsOnMap(true);
			}
			else {
				mapView.setShowCarsOnMap(false);
			}
		}

		@Override
		public void onShowAddressBarAnimationFinished() {
		}

		@Override
		public void showProgress() {
			getProgressActivity().showProgress();
		}

		@Override
		public void hideProgress() {
			getProgressActivity().hideProgress(false);
		}

		@Override
		public void openByHourDialog() {
			// Hours stay 0 unless the drop-off is a by-hour address. The int cast drops any
			// fraction, so 2.5 hours passes 2 to the dialog.
			int amountHours = 0;
			if(getReservation() != null && getReservation().getDOAddress() != null && getReservation().getDOAddress().isBthAddress()) {
				amountHours = (int)getReservation().getDOAddress().getHours();
			}
			final CarByHoursDlg2 carByHoursDlg = new CarByHoursDlg2(getInternalContext());
			carByHoursDlg.show(getReservation().getCarClass().getCarClass(),
									getReservation().getPUAddress(),
									getReservation().getDOAddress(),
									amountHours,
									new CarByHoursDlg2.Callback() {
				@Override
				public void onOk(double pricePerHour, int hourlAmount, Ws_CarClass carClass, CarByHoursDlg2.BTHItemWrapper itemWrapper) {
					// A fresh by-hour drop-off address is built. A town sets only the town display
					// id. An area sets description, zone and code. If neither matches, only the
					// by-hour flag and the hours are set.
					final Ws_Address DOAddress = new Ws_Address();

					DOAddress.setBthAddress(true);
					DOAddress.setHours(hourlAmount);

					if (itemWrapper.type == Ws_BTHTownList.ListType.TOWN && itemWrapper.town != null) {
						DOAddress.setApTown(itemWrapper.town.getTownDisplayId());
					} else if (itemWrapper.type == Ws_BTHTownList.ListType.AREA && itemWrapper.area != null) {
						DOAddress.setApTown(itemWrapper.area.getDescription());
						DOAddress.setZoneId(itemWrapper.area.getZoneId());
						DOAddress.setAreaCode(itemWrapper.area.getCode());
					}

					getReservation().setBTH(true);
					getReservation().setBTHHoursAmount(hourlAmount);
					getReservation().setCarClass(new CarClassObj(carClass));
					getReservation().setDOAddress(DOAddress);

					// The bar is reloaded from the reservation so it shows the new drop-off.
					getAddressBarView().setAddresses(getReservation().getAddrList(), getReservation().getStatus(), true);
				}

				@Override
				public void onCancel() {
					// This runs when the reservation is still flagged by-hour but its drop-off is
					// not a by-hour address. Prices are recalculated, and only a success refreshes
					// the payment view; errors are ignored.
					if(getReservation().isBTH() && !getReservation().getDOAddress().isBthAddress()) {
						getReservation().recalculatePrices(new Reservation.CalcPriceCallback() {
							@Override
							public void onSuccess(Ws_CarPrices carPrices) {
								paymentOptionsView.setPaymentInfo(getReservation());
							}

							@Override
							public void onError(String msg) {

							}
						});
					}
				}
			});

		}

		@Override
		public void cancelByHourMode() {
			// Leaving by-hour mode replaces the drop-off with a new address object.
			getReservation().setDOAddress(new Ws_Address(true));
		}
	};

	/**
	 * The status starts as NEW, so the first status seen counts as a change from NEW.
	 */
	private Reservation.ReservationStatus previousStatusOfCurrentReservation = Reservation.ReservationStatus.NEW;
}
