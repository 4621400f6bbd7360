/*
 * Runs the reservation map screen. onCreateView builds the map, address bar, target pin, sliding
 * details panel and action buttons, and all of them then follow one Reservation held by the base
 * class. The status and data listeners, the monitor listener and the payment and dialog callbacks
 * write into that reservation and call shared helpers such as setCurrentActionButton,
 * moveToLocationOnMapAndDrawMarkers and recalculatePrice. Camera moves start a delayed airport
 * lookup and reverse geocoding, and they also refresh the nearby cars and the ETA shown on the
 * pin. A submit goes through requestACarOnClickListener, which confirms car class, profile,
 * existing rides and requirements before ReservationFragmentUtils.submitReservation runs.
 * Listeners are added in initializeUIData and removed in onPause and on terminal statuses, and
 * many callbacks post to the handler so view work runs on the handler's thread.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.IProgressActivity2;
import com.sellarel.jlimomapprototype.activity.reservation.IReservationActivity;
import com.sellarel.jlimomapprototype.activity.reservation.JobMapActivity;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.carlist.impl.CarKey;
import com.sellarel.jlimomapprototype.appdata.carlist.impl.CarListEntry;
import com.sellarel.jlimomapprototype.appdata.carlist.impl.CarListStoreFactory;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSummaryItemType;
import com.sellarel.jlimomapprototype.dialog.ActivateProfileDlg;
import com.sellarel.jlimomapprototype.dialog.AddDriverCommentDlg;
import com.sellarel.jlimomapprototype.dialog.AddressCheckDlg;
import com.sellarel.jlimomapprototype.dialog.AirportInfoDlg;
import com.sellarel.jlimomapprototype.dialog.CancelJobDlg;
import com.sellarel.jlimomapprototype.dialog.CarByHoursDlg2;
import com.sellarel.jlimomapprototype.dialog.CarClassDlg;
import com.sellarel.jlimomapprototype.dialog.CouponDlg;
import com.sellarel.jlimomapprototype.dialog.CustomerInfoDialog;
import com.sellarel.jlimomapprototype.dialog.DateTimeDlg;
import com.sellarel.jlimomapprototype.dialog.FareDescriptionDlg;
import com.sellarel.jlimomapprototype.dialog.JobListDialog;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.dialog.ProfileConfirmFieldsDialog;
import com.sellarel.jlimomapprototype.dialog.QuestionDlg;
import com.sellarel.jlimomapprototype.dialog.QuestionYesNoDlg;
import com.sellarel.jlimomapprototype.fragment.BackButtonEventHandler;
import com.sellarel.jlimomapprototype.service.ReservationMonitorService;
import com.sellarel.jlimomapprototype.utils.AddressUtils;
import com.sellarel.jlimomapprototype.utils.AirportUtils;
import com.sellarel.jlimomapprototype.utils.CouponUtils;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.GPSUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.MathUtils;
import com.sellarel.jlimomapprototype.utils.OnAnimationEndListener;
import com.sellarel.jlimomapprototype.utils.ProfileUtils;
import com.sellarel.jlimomapprototype.utils.SellarelUtils;
import com.sellarel.jlimomapprototype.utils.SmsReceiver;
import com.sellarel.jlimomapprototype.utils.StringUtils;
import com.sellarel.jlimomapprototype.utils.carloader.CarInfoLoader;
import com.sellarel.jlimomapprototype.utils.carloader.CarInfoLoaderResult;
import com.sellarel.jlimomapprototype.utils.carloader.impl.CarInfoLoaderFactory;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.CarClassObj;
import com.sellarel.jlimomapprototype.utils.database.obj.JobFareObj;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.utils.google.GeocoderTask;
import com.sellarel.jlimomapprototype.utils.google.GoogleApiUtils;
import com.sellarel.jlimomapprototype.utils.reservation.IMonitorBinderHelper;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationMonitor;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.DriverPanelRelativeLayout2;
import com.sellarel.jlimomapprototype.view.InterruptRelativeLayout;
import com.sellarel.jlimomapprototype.view.LSReservationActionButton;
import com.sellarel.jlimomapprototype.view.MainActionButtonContainer;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.addressbar.AddressItemView;
import com.sellarel.jlimomapprototype.view.addressbar.ILSMobileAddressBarView;
import com.sellarel.jlimomapprototype.view.addressbar.LSMobileAddressBarView;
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
import com.sellarel.ws.obj.Ws_AddressList;
import com.sellarel.ws.obj.Ws_BTHTownList;
import com.sellarel.ws.obj.Ws_Base;
import com.sellarel.ws.obj.Ws_Coupon;
import com.sellarel.ws.obj.Ws_ETAMatrixResult;
import com.sellarel.ws.obj.Ws_Fare;
import com.sellarel.ws.obj.Ws_LatLng;
import com.sellarel.ws.obj.Ws_MiscCharge;
import com.sellarel.ws.obj.Ws_MiscChargeLkupItem;
import com.sellarel.ws.obj.airport.Ws_AirportInfo;
import com.sellarel.ws.obj.airport.Ws_AirportInfoList;
import com.sellarel.ws.obj.airport.Ws_TerminalByGpsList;
import com.sellarel.ws.obj.car.Ws_CarClass;
import com.sellarel.ws.obj.car.Ws_CarInfo;
import com.sellarel.ws.obj.car.Ws_CarPrice;
import com.sellarel.ws.obj.car.Ws_CarPrices;
import com.sellarel.ws.obj.job.Ws_JobListObj;
import com.sellarel.ws.obj.job.Ws_JobObj;
import com.sellarel.ws.obj.param.Ws_ParamCar;
import com.sellarel.ws.obj.payment.Ws_Payment;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;
import com.sellarel.ws.obj.profile.Ws_Profile;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;

/**
 * Map fragment for the newer UI. It wires payment selection, the results of submitting a
 * reservation, and the action-card buttons (customer arrived, order again, order the ride back) to
 * the current reservation.
 *
 * Reservation map screen that follows the reservation's car and ETA, shows nearby cars for new
 * bookings, and ties map drags to the address bar and target view.
 *
 * Shows Google Map on the screen with addresses and cars of the reservation.
 *
 * Can place a new reservation or follow an existing one.
 *
 * ReservationStatusListener, ReservationListener
 *      Listen to updates on the Reservation
 *
 * Reservation map screen that wires the map camera, geocoding, airport and terminal lookups, and
 * the reservation dialogs. It also handles back presses.
 *
 * This fragment is responsible for showing the reservation map and it controls
 * the sliding bottom panel with reservation fields
 */
public class ReservationMapFragmentNewUI extends ReservationMapFragment
		implements
		BackButtonEventHandler {


	/** constants */
	public static final String  TAG                              = ReservationMapFragmentNewUI.class.getCanonicalName();



	/**
	 * Static, so every instance of this fragment shares the count. reservationMonitorListener asks
	 * for a car ETA only when the count is zero, and it wraps the count back to zero once it
	 * reaches 12. Callback 1 requests (0→1), callbacks 2–11 only count up, callback 12 resets to 0
	 * and callback 13 requests again, so one request goes out per twelve monitor callbacks.
	 */
	private static int          etaMonitorCount = 0;
	private static final int    ETA_MONITOR_DELAY_INTERVAL = 12;
	private static final int    ETA_MONITOR_OK_REQUEST = 0;



	/** UI Components */
	private RelativeLayout panelBodyLayout = null;

	/**
	 * Panel row views, looked up once in onCreateView. The listeners and helpers further down call
	 * most of them without null checks, so they assume onCreateView has already run.
	 */
	private PaymentOptionsMovingPanelView paymentOptionsView = null;
	private MiscChargeOptionsMovingPanelView miscChargeOptionsView = null;
	private AddCommentMovingPanelView addCommentMovingPanelView = null;
	private CarClassInfoMovingPanelView carClassInfoMovingPanelView = null;
	private ChangeCustomerInfoMovingPanelView changeCustomerInfoMovingPanelView = null;
	private DateAndTimeMovingPanelView dateAndTimeMovingPanelView = null;
	private PromoCodeMovingPanelView promoCodeMovingPanelView = null;
	/**
	 * Shown only while a car is assigned, on location or picked up and job info exists. Its
	 * measured height then sets the collapsed height of the sliding panel.
	 */
	private DriverPanelRelativeLayout2 driverViewMovingPanel = null;
	private SlidingUpPanelLayout panelLayout = null;
	private MainActionButtonContainer mainActionButtonContainer = null;
	private LinearLayout secondaryActionButtonLinearLayout = null;
	/**
	 * Card that holds the secondary action buttons. Its visibility is the toggle state for the
	 * secondary button, and onBackButton checks it before anything else.
	 */
	private CardView secondaryActionButtonContainer = null;
	/**
	 * mainRelativeLayout intercepts touches only while the action card is shown, so any tap closes
	 * the card. mapInterruptLayout intercepts map touches once the panel is more than 10% open.
	 */
	private InterruptRelativeLayout mainRelativeLayout   = null;
	private InterruptRelativeLayout mapInterruptLayout   = null;
	private ImageView hideShowSlidingPanelArrowIconDown = null;
	private ImageView hideShowSlidingPanelArrowIconUp = null;
	/**
	 * Centre pin over the map. It shows the PU, DO or ST label or the address-search look together
	 * with an ETA, and touching it starts address verification for currentAddress.
	 */
	private IMapTargetView mapTargetView = null;
	private ILSMobileAddressBarView addressBarView;
	private IMobileMapView mapView;
	private ImageButton myLocationBtn;

	/** data */
	private Location                            myLocation          = null;
	/**
	 * Its latitude and longitude are overwritten in place on every camera change. Reverse
	 * geocoding, setCurrentAddress and the first location fix also replace it. myLocation, in
	 * contrast, is set only by the location listener and onResume.
	 */
	private Location                            currentLocation     = null;                   // Location we are showing on map
	/**
	 * Address under the map pin. Geocoding, airport polygon detection and address verification set
	 * it, and touching the pin reads it. findTerminal compares a reply against it by identity, so
	 * a late reply is dropped once the pin has moved on.
	 */
	private Ws_Address                          currentAddress      = null;
	/**
	 * Created lazily in onResume and reused, so a second resume does not stack another dialog
	 * while one is still showing.
	 */
	private QuestionYesNoDlg 					startWithNewRideDialog = null;
	/**
	 * Markers for the reservation's addresses. moveToLocationOrBoundsForInActiveAndShowAllStates
	 * replaces the list on each call. cleanMap only removes the markers from the map and leaves
	 * the list as it is.
	 */
	private List<Marker>                        addressMarkers;
	/**
	 * Fetched lazily through getReservationMonitor, so this fragment keeps one monitor object for
	 * its whole life.
	 */
	private ReservationMonitor                  reservationMonitor;
	/**
	 * 500 ms timer started when a drag ends. Its finish only clears isTimerRunning, and
	 * onStartMovingMap cancels it.
	 */
	private CountDownTimer                      mCountDownTimer;
	private String                              etaCarClass;
	/**
	 * ETA read from the pin when a drag starts. If the drag ends near its start, the value is put
	 * back, because the pin's ETA was cleared while the map moved.
	 */
	private int                                 etaHolder;
	/**
	 * With etaTime and etaCarClass, the place and car class of the last ETA request. setETA
	 * compares them to skip a repeat request. 0.0 for both counts as no stored place.
	 */
	private double etaLat = 0.0;
	private double etaLon = 0.0;

	/**
	 * Starts with a default listener, so calls never meet a null listener.
	 * Starts as a SimpleReservationMapListener, so onMapLoaded can be called before a listener is
	 * assigned.
	 */
	private ReservationMapListener reservationMapListener = new SimpleReservationMapListener();


	/**
	 * Fetched in onCreateView. onResume registers the network and GPS providers on it, and onPause
	 * and stopGps remove the listener again.
	 */
	private LocationManager locationManager;

	/**
	 * This handler runs its posts on the looper of the thread that creates the fragment.
	 * Bound to the thread that creates the fragment; used to defer panel height updates.
	 */
	private Handler handler = new Handler();

	/**
	 * Becomes true once an address is chosen (setCurrentAddress). After that, a first location fix
	 * no longer moves the camera. The my-location button sets it back to false.
	 */
	private boolean lockLocationAutoChange = false;

	/**
	 * Read and written only through the synchronized accessors. The submit callbacks set it, and
	 * continueSaveOrCreate... checks it so a second tap does not enter the profile check and
	 * submit again.
	 */
	private boolean isMakingReservation = false;

	/**
	 * False from the moment a drag starts until onStopMovingMap. processGeocoderResponse shows the
	 * pin label only when this is true, so a result that lands mid-drag does not pop the pin up.
	 */
	private boolean mapDidFinishMoving = true;

	private boolean isTimerRunning = false;

	/**
	 * Makes sure the panel rows are cleared for a new reservation only on the first panel state
	 * change. resetReservationFragmentUI sets it back to false for NEW rides so the next new ride
	 * is cleared again.
	 */
	private boolean isMovingPanelPreparedForShowing = false;

	/**
	 * setViews reads it; the only case it handles is NEW_JOB.
	 */
	private ReservationFragmentState fragmentState = ReservationFragmentState.NEW_JOB;

	/**
	 * Camera centre when a drag started. onStopMovingMap compares it with the final centre to
	 * decide whether the old ETA and pin label can come back.
	 */
	private Location startMovingMapLocation = null;

	/**
	 * Buttons currently in the secondary card. More than one of them shows the arrow on the main
	 * button container, and removeAllActionButtons empties the card through this set.
	 */
	private Set<ActionButtonWrapper> actionButtonSet = new HashSet<>();

	/**
	 * isUIReady becomes true at the end of onCreateView. setReservation and setTitleGen touch the
	 * views only after that. restartProcessRunning is set while a cancel is in progress and blocks
	 * panel height changes and panel hiding until animateDetailsPanelDown finishes.
	 */
	private boolean isUIReady = false;
	private boolean isGeocoderRunning = false;
	private boolean restartProcessRunning = false;

	/**
	 * A synchronized set, because ETA requests may be added and removed from different threads.
	 * Ids of ETA requests still in flight. A result is shown only by the callback that empties the
	 * set, so overlapping requests cannot leave a stale value displayed.
	 */
	private Set<String> ETARequestSet = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Set by the map view's onMapMovedEnough. While it is false, setETA may reuse the last result.
	 * Every ETA request clears it again.
	 */
	private boolean isMovedMapEnough = false;

	private boolean isMovingMap = false;

	/**
	 * Time of the last onPause, or 0. onResume uses it to offer a fresh ride after a long pause
	 * and then clears it.
	 */
	private long pauseTime = 0;

	/**
	 * Makes sure onMapLoaded does its setup only once, even if the map view reports loading more
	 * than once.
	 */
	private boolean mapLoaded = false;
	/**
	 * Set when the slide offset reaches 1.0. The map interrupt layout's tap-up handler then
	 * collapses the panel and clears this flag.
	 */
	private boolean slidingPanelExpanded = false;
	/**
	 * Set by the host when the ride was opened from the job list. Back then returns to the list
	 * once, and the flag is cleared.
	 */
	private boolean isRideFromTheList = false;

	/**
	 * State the code has asked the panel to hold, as opposed to the panel's actual state. It
	 * starts as DRAGGING, so the first request for any settled state counts as a change.
	 * panelSlideListener steers the panel back to this value when it settles elsewhere.
	 */
	private SlidingUpPanelLayout.PanelState slidingPanelState = SlidingUpPanelLayout.PanelState.DRAGGING;

	private static final int MOVING_PANEL_HEIGHT =  146;
	private static final int SHOW_HIDE_ICON_WRAPPER_SIZE = 25;

	private static final int MAP_ANIMATION_SPEED = 600;

	/**
	 * Given to AppState.getReservationMonitor. The monitor calls bind and unbind here and
	 * registers its IServiceConnectionHelper, and monitorServiceConnection passes service connect
	 * and disconnect events on to that helper.
	 */
	private IMonitorBinderHelper binderHelper = new IMonitorBinderHelper() {
		@Override
		public void bindMonitorService() {
			// The monitor keeps the helper of the first fragment that asked for it, so binding goes
			// through the application context, which outlives that fragment's activity.
			final Context context = getInternalContext().getApplicationContext();
			if(context != null) {
				final Intent intent = new Intent(context, ReservationMonitorService.class);
				// Passes the current status title to the service when there is one, so the service
				// starts with the last known state.
				if (getReservation() !=null && getReservation().getStatus() != null) {
					intent.putExtra("LAST_RESERVATION_STATUS_TITLE", getReservation().getStatus().getTitle(false));
				}
				// BIND_AUTO_CREATE creates the service if it is not running, and the service lives
				// as long as the binding does.
				context.bindService(intent, monitorServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		@Override
		public void unbindMonitorService() {
			final Context context = getInternalContext().getApplicationContext();
			if(context != null) {
				context.unbindService(monitorServiceConnection);
			}
		}

		// Stores the helper in the fragment field so monitorServiceConnection can reach it. Events
		// that arrive before it is set are ignored.
		public void setServiceConnectionHelper(final IServiceConnectionHelper connectionHelper) {
			ReservationMapFragmentNewUI.this.connectionHelper = connectionHelper;
		}
	};
	/**
	 * Passes service events on only when a helper is registered. A disconnect with no helper is
	 * dropped.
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
	 * Single entry point for saving a new or changed ride. Besides the main button, data changes
	 * on saved rides, payment choices, profile activation, CVV entry and misc-charge choices all
	 * call onClick to submit again.
	 */
	private View.OnClickListener requestACarOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
			// Sets the address bar to IN_ACTIVE first so no address edit is left open while the
			// ride is submitted.
			getAddressBarView().setState(ILSMobileAddressBarView.LSAddressBarState.IN_ACTIVE, null);

            // The passenger and luggage dialog appears only when init parameters ask for it, the
            // ride is unsaved (job id ≤ 0) and the counts are not yet confirmed. Every other path
            // goes straight on to the profile check.
            if (getContext() != null && AppState.getInitParameters(getContext()).isAskPassangersAndLuggageOnNewReservation()) {
                if (getReservation() != null && getReservation().getJobId() <= 0 ) { //just for new reservation
					if (!getReservation().isPassengerAndLuggageConfirmed()) {
                        // The hours argument comes from the drop-off address, or 0 when there is
                        // none. The dialog also gets the current payment and account so it can
                        // filter classes.
                        final CarClassDlg carClassDlg = new CarClassDlg(getInternalContext(),
																		getReservation().getCarPriceMap(),
																		getReservation().isBTH(),
																		getReservation().getDOAddress() != null ? getReservation().getDOAddress().getHours() : 0,
																		getReservation().isFOPCompanyAcct(),
																		getReservation().getAccountDisplayId(),
																		getReservation().getPayment());
                        // Limits the offered classes to those that can carry the misc charges
                        // already selected.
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
                                            // The class is replaced only when its id differs from
                                            // the current one. Changing it shows the price for the
                                            // new class at once.
                                            if (carClass != null && (getReservation().getCarClass() == null
                                                    || !getReservation().getCarClass().getCarClass().getCarClassId().equals(carClass.getCarClass().getCarClassId()))) {
                                                getReservation().setCarClass(carClass);
                                                checkChangesAndShowPrice();
                                            }
                                        }
                                        // Marks the counts as confirmed so the next tap skips this
                                        // dialog and continues.
                                        getReservation().setPassengerAndLuggageConfirmed(true);
                                        continueSaveOrCreateReservationAfterCarClassLuggageAndPassengersAreConfirmed(v);
                                    }

                                    @Override
                                    public void onCancel() {
										// Cancelling the dialog aborts the submit, so the panel
										// and the inputs come back.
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

	/**
	 * Bridge from the address bar to this fragment. onPause sets it to null and onResume sets it
	 * again, so a paused fragment gets no address bar callbacks.
	 */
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
			// Each address bar state sets the pin, the panel and the markers. IN_ACTIVE also
			// writes the bar's addresses back into the reservation.
			switch (state) {
				case IN_ACTIVE:
					getMapTargetView().setViewState(IMapTargetView.ViewState.ADDRESS_SEARCH);
					getMapTargetView().setVisibility(View.GONE);
					// Copies the bar's addresses into the reservation before they are checked and
					// drawn.
					final List<Ws_Address> locations = getAddressBarView().getAddresses();
					// --------------------------------------------------- update reservation
					updateReservationAddresses(locations);
					// If the reservation fixed its list or the counts differ, the reservation's
					// list is pushed back to the bar and the method returns. Price, panel and
					// markers are then skipped on this call.
					if(getReservation().fixAddrList()
									|| locations.size() != getReservation().getAddrList().size()){
						getAddressBarView().setAddresses(getReservation().getAddrList(), getReservation().getStatus(), true);
						return;
					}
					// Cloned reservations get a fresh price on the first IN_ACTIVE only, while the
					// new-ride question flag is still false.
					if(!isRequestToCreateNewReservationHaveToBeAsked() && getReservation().isCloned()) {
						recalculatePrice();
					}
					// From here on, Back asks before dropping the ride, and a later collapse of
					// the panel may refit the markers.
					setRequestToCreateNewReservationHaveToBeAsked(true);
					setViews();
					// The panel comes up 200 ms later, after the bar has settled.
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
				// SHOW_ALL hides the pin and collapses the panel so the whole address list can be
				// seen.
				case SHOW_ALL:
					getMapTargetView().setVisibility(View.GONE);
					showSlidingPanelWithAnimation();
					break;
				// Editing on the map hides the panel and removes the markers, then centres the
				// camera on the address being edited.
				case EDIT_ON_MAP:
					hideSlidingPanelWithAnimation();
					cleanMap();
					moveToLocationOnMapAndDrawMarkers();
					break;
				// Autocomplete editing hides the pin and the panel and clears the markers; the
				// camera does not move.
				case EDIT_WITH_AUTOCOMPLETE:
					getMapTargetView().setVisibility(View.GONE);
					hideSlidingPanelWithAnimation();
					getMapTargetView().setVisibility(View.GONE);
					cleanMap();
					break;
				default:
					break;
			}
			// Car display rules. A new ride shows nearby cars only while its pick-up is being
			// placed on the map. A ride in progress with a car shows that one car. Every other
			// case shows no cars.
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
			// The hour count is filled in only when the drop-off is already a by-the-hour address;
			// otherwise the dialog opens with 0.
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
					// Builds a new drop-off that stands for the hourly booking. A town choice
					// stores the town id, and an area choice stores the description, zone id and
					// area code.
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

					// Sets the reservation flags, hours, class and drop-off together, then pushes
					// the new list to the address bar.
					getReservation().setBTH(true);
					getReservation().setBTHHoursAmount(hourlAmount);
					getReservation().setCarClass(new CarClassObj(carClass));
					getReservation().setDOAddress(DOAddress);

					getAddressBarView().setAddresses(getReservation().getAddrList(), getReservation().getStatus(), true);
				}

				@Override
				public void onCancel() {
					// Cancelling while the reservation is still flagged by the hour but the
					// drop-off is not a by-the-hour address asks for new prices and refreshes the
					// payment row.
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
			getReservation().setDOAddress(new Ws_Address(true));
		}
	};

	/**
	 * Status seen by the last onStatusChanged call. setReservation resets it to NEW. Map moves and
	 * panel animations run only when the status has really changed.
	 */
	private Reservation.ReservationStatus previousStatusOfCurrentReservation = Reservation.ReservationStatus.NEW;


	private Reservation.ReservationStatusListener reservationStatusListener = new Reservation.ReservationStatusListener() {

		@Override
		public void onStatusChanged(Reservation reservation, Reservation.ReservationStatus statusNew) {

			// Enables or disables each panel row to match the new status before anything else
			// runs.
			setUIElementsToBeEnableToEdit(getReservation());

			// The progress indicator stays on only while a driver is being looked for.
			if (statusNew != Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER)
				getProgressActivity().hideProgress(true);
			else getProgressActivity().showProgress();

			setTitleGen();

			// The toolbar call button follows whether a driver phone number is known for the new
			// status.
			setUpCallDispatcherButton();

			if (previousStatusOfCurrentReservation != statusNew) {

				// Markers are refit 1 s later, after the views for the new status have been laid
				// out.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						moveToLocationOnMapAndDrawMarkers();
					}
				}, 1000);

				// Car statuses bring the panel up only when the reservation has an address list. A
				// future booking always brings it up.
				if (statusNew == Reservation.ReservationStatus.CAR_ASSIGNED ||
						statusNew == Reservation.ReservationStatus.ON_LOCATION ||
						statusNew == Reservation.ReservationStatus.PICKED_UP) {
					
					if (getReservation() != null && getReservation().getAddrList() != null) {
						animateDetailsPanelUp();
					}

				} else if (statusNew == Reservation.ReservationStatus.FUTURE_SUBMITTED) {
					animateDetailsPanelUp();
				}  else if (statusNew == Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER) {
					// While a driver is searched for, nearby cars are cleared and the panel goes
					// down.
					mapView.setShowCarsOnMap(false);
					mapView.resetData("reservation->onStatusChanged for LOOKING_FOR_A_DRIVER");
					hideSlidingPanelWithAnimation();
				}

				// The ETA bubble on the car is kept only for statuses where a car is heading to or
				// carrying the customer.
				if (statusNew != Reservation.ReservationStatus.CAR_ASSIGNED && statusNew != Reservation.ReservationStatus.ON_LOCATION
						&& statusNew != Reservation.ReservationStatus.PICKED_UP) {
					if (mapView != null) {
						mapView.hideETAFromCar();
					}
				}
			}

			previousStatusOfCurrentReservation = statusNew;

			setCurrentActionButton();

			// Map gestures are off while a driver is searched for, so the user cannot drag the pin
			// during that step.
			setEnableMapGestures(statusNew != Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER);

			// Route lines are drawn only when init parameters enable directions on trips.
			if (AppState.getInitParameters(getActivity()).isShowMapDirectionsOnTripEnabled())
				drawDirectionsOnMapForDifferentStatus(statusNew);

			switch (statusNew) {

				case NEW:
				case FUTURE_SUBMITTED:
				case LOOKING_FOR_A_DRIVER:
					mapView.setShowOneCar(false);
					mapView.resetData("reservation->onStatusChanged status NEW");
					break;


				// Finished rides detach both listeners before the summary opens, so the summary
				// gets no more updates from this screen. The removal happens inside this callback.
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

			// The nearby-car loader stops once a car is assigned to the ride. It starts again only
			// for NEW rides, where nearby cars are shown.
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


			// Shows or hides the driver panel and resizes the sliding panel to match the new
			// status.
			setDriverPanelSizeAndVisibilityOnStatusChange(statusNew);

			
		}
	};

	/**
	 * Handles reservation content changes: it refreshes the matching panel rows and price, and for
	 * saved rides it submits user edits at once.
	 */
	private Reservation.ReservationListener reservationListener = new Reservation.ReservationListener() {

		@Override
		public void onReservationReset() {
		}

		@Override
		public void onCarClassChanged(CarClassObj carClass) {
			// A null class, or a class object without a car class, clears the car filter on the
			// map.
			String carClassId = null;
			if (carClass != null && carClass.getCarClass() != null)
				carClassId = carClass.getCarClass().getCarClassId();
			mapView.setCarClassIdFilter(carClassId);
			// The anchor is the pick-up address or the camera centre, as getLocationToShowCars
			// decides. Cars and ETA are shown around it.
			LatLng anchor = getLocationToShowCars();
			if (anchor != null) {
				// Forces a new ETA for the new class, using the same closest-cars query that
				// startCarsAnimation uses.
				mapView.setAnchorLocationToShowClosestCars(anchor);
				//Cars must be updated upon change of carclass
				setETA(mapView.getCameraPosition(), CarListStoreFactory.getInstance().getClosestCars(carClassId,
						anchor.latitude, anchor.longitude, 100, 32000, false), "onCarCLassChanged", true);
			}
		}

		@Override
		public void onReservationDataChanged(Reservation.ReservationDataType reservationDataType) {

			Logger.print(TAG, "ReservationDataChanged type = " + reservationDataType);

			// Throws when no reservation is set; every case below needs it.
			assertNull(getReservation());

			//address and driver picture changes are not marked as user changes
			if (reservationDataType != Reservation.ReservationDataType.PU_ADDR &&
					reservationDataType != Reservation.ReservationDataType.DO_ADDR &&
					reservationDataType != Reservation.ReservationDataType.STOP_ADDR &&
					reservationDataType != Reservation.ReservationDataType.DRIVER_PICTURE) {

				// Changes other than addresses and the driver picture count as user edits. The
				// check further down uses this flag to submit saved rides.
				getReservation().setChangedByUser(true);
			}

			// Views whose content changed here. They are invalidated together on the handler at
			// the end.
			Set<View> viewSet = new HashSet<>();
			switch (reservationDataType) {

				// A new date changes the price, so it is recalculated and the date row is updated.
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
					// Price only makes sense with a real drop-off. With none, or an as-directed
					// drop-off, the displayed price is cleared.
					if (getReservation().getDOAddress()!= null && !getReservation().getDOAddress().isAsDirected()) {
						recalculatePrice();
					}
					else {
						paymentOptionsView.setPriceToDisplay(null);
					}
					break;

				// Misc charges change both the price and what the class row and options row show.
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

			// For a saved ride, a user edit is submitted at once and the flag is then cleared. For
			// example, changing the date of a FUTURE_SUBMITTED ride recalculates the price,
			// updates the date row and then resubmits. NEW rides wait for the main button.
			if (getReservation() != null && getReservation().isChangedByUser() && getReservation().getStatus() != Reservation.ReservationStatus.NEW) {
				requestACarOnClickListener.onClick(mainActionButtonContainer);
				getReservation().setChangedByUser(false);
			}
			
			setCurrentActionButton();

			invalidateViewSet(viewSet);

		}
	};

	/**
	 * Sends taps on the panel rows and the my-location button to their dialogs by view id.
	 */
	private View.OnClickListener movingPanelOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int id = view.getId();

			// While an address is being edited, the button centres on the device fix and allows
			// automatic moves again. When the bar is inactive it refits the reservation's markers
			// instead.
			if (id == R.id.go_to_my_location_button) {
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
				if (getInternalContext() instanceof IReservationActivity) {
					((IReservationActivity) getInternalContext()).openMiscCharge(getReservation());
				}
			}
		}
	};

	/**
	 * Location updates from the network and GPS providers registered in onResume.
	 */
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(final Location location) {
			if (location != null) {

				// Mock-provider detection needs API level 18. The result is only logged.
				if (Build.VERSION.SDK_INT >= 18) {
					if (location.isFromMockProvider()) {
						Logger.print("FakeLocation", "from mock " + location.toString());
					} else {
						Logger.print("FakeLocation", "seems real " + location.toString());
					}
				}

				// Only the first fix moves the camera, and only when no address has locked it. The
				// fix then also becomes currentLocation and fills the address and airport caches.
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
				
				// Every fix is kept as myLocation, including those that do not move the camera.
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
	
	/**
	 * Set when a marker refit was asked for while the panel was dragging or anchored. The panel
	 * listener runs the refit 1 s after the panel settles.
	 */
	private boolean markersPinGoogleMapBordersShouldBeModifide = false;

    /**
     * Callbacks from the payment row. Each choice builds a Ws_Payment from the chosen PaymentObj,
     * stores it on the reservation and checks the coupon again.
     */
    private PaymentOptionsMovingPanelView.PaymentOptionsMovingPanelViewListener paymentOptionsMovingPanelViewListener = new PaymentOptionsMovingPanelView.PaymentOptionsMovingPanelViewListener() {
        @Override
        public void onManagePaymentSelected(final boolean continueReservationAfterPaymentSelected) {
            // user clicks on button Payment Options
            if (getInternalContext() instanceof IReservationActivity) {
                ((IReservationActivity)getInternalContext()).showPaymentOptions(new IReservationActivity.PaymentOptionsCallback() {
                    @Override
                    public void onCreditCardSelected(PaymentObj obj) {
                        // Copies display text, default flag, sequence number and type. The
                        // sequence is narrowed from long to int.
                        Ws_Payment p = new Ws_Payment();
                        p.setDetails(obj.getDisplayStr());
                        p.setIsDefault(obj.isDefault());
                        p.setSeq((int)obj.getFopSeqNum());
                        p.setType(obj.getPaymentType());
                        // For a "CH" payment the display string doubles as the account display id.
                        // Any other type clears the account display id.
                        if (obj .getPaymentType().equals("CH"))
                            getReservation().setAccountDispId(obj.getDisplayStr());
                        else
                            getReservation().setAccountDispId("");
                        getReservation().setPayment(p);
                        // The coupon may depend on the payment, so it is checked again after each
                        // change.
                        verifyCoupon();
                    }

                    @Override
                    public void onAccountSelected(Ws_MobileAccount acct, PaymentObj accountPayment) {
                        Ws_Payment p = new Ws_Payment();
                        p.setDetails(accountPayment.getDisplayStr());
                        p.setIsDefault(accountPayment.isDefault());
                        p.setSeq((int) accountPayment.getFopSeqNum());
                        p.setType(accountPayment.getPaymentType());
                        // Account payments also carry the account's requirements onto the
                        // reservation.
                        getReservation().setAccountDispId(acct.getAccountDispId());
                        getReservation().setAcctReq(acct.getReqs());
                        getReservation().setPayment(p);
                        verifyCoupon();
                        // If the account does not allow the current car class, the user is asked
                        // to pick another.
                        checkAcctPaymentMatchCarClass(acct);
                    }

                    @Override
                    public void continueAction() {
                        // Called only when the options screen was opened with
                        // continueReservationAfterPaymentSelected, as the payment error path does.
                        // It resumes the submit.
                        requestACarOnClickListener.onClick(mainActionButtonContainer);
                    }
                }, false,
                        continueReservationAfterPaymentSelected,null);

            }
        }

        @Override
        public void onCreditCardSelected(PaymentObj selectedPayment) {
            Ws_Payment p = new Ws_Payment();
            p.setDetails(selectedPayment.getDisplayStr());
            p.setIsDefault(selectedPayment.isDefault());
            p.setSeq((int)selectedPayment.getFopSeqNum());
            p.setType(selectedPayment.getPaymentType());
            if (selectedPayment .getPaymentType().equals("CH"))
                getReservation().setAccountDispId(selectedPayment.getDisplayStr());
            else
                getReservation().setAccountDispId("");
            getReservation().setPayment(p);
            verifyCoupon();
        }

        // Opens the payment options with the tapped payment's display string preselected. A saved
        // ride is submitted again straight after a new choice.
        @Override
        public void onAccountSelected(final PaymentObj childPayment) {
            // childPayment - payment the user clicked on
            if (getInternalContext() instanceof IReservationActivity) {
                ((IReservationActivity)getInternalContext()).showPaymentOptions(new IReservationActivity.PaymentOptionsCallback() {
                    @Override
                    public void onCreditCardSelected(PaymentObj obj) {
                        Ws_Payment p = new Ws_Payment();
                        p.setDetails(obj.getDisplayStr());
                        p.setIsDefault(obj.isDefault());
                        p.setSeq((int)obj.getFopSeqNum());
                        p.setType(obj.getPaymentType());
                        if (obj .getPaymentType().equals("CH"))
                            getReservation().setAccountDispId(obj.getDisplayStr());
                        else
                            getReservation().setAccountDispId("");
                        // The order here: the payment is stored, a saved ride is resubmitted, and
                        // then the coupon is checked.
                        getReservation().setPayment(p);
                        // when current reservation

                        if (getReservation() != null && getReservation().getStatus() != Reservation.ReservationStatus.NEW)
                            requestACarOnClickListener.onClick(mainActionButtonContainer);
                        verifyCoupon();
                    }

                    @Override
                    public void onAccountSelected(Ws_MobileAccount acct, PaymentObj accountPayment) {
                        Ws_Payment p = new Ws_Payment();
                        p.setDetails(accountPayment.getDisplayStr());
                        p.setIsDefault(accountPayment.isDefault());
                        p.setSeq((int) accountPayment.getFopSeqNum());
                        p.setType(accountPayment.getPaymentType());
                        getReservation().setAccountDispId(acct.getAccountDispId());
                        getReservation().setAcctReq(acct.getReqs());
                        getReservation().setPayment(p);

                        // Same rule for account choices: only rides past NEW are submitted again
                        // straight away.
                        if (getReservation() != null && getReservation().getStatus() != Reservation.ReservationStatus.NEW)
                            requestACarOnClickListener.onClick(mainActionButtonContainer);
                        verifyCoupon();
                        checkAcctPaymentMatchCarClass(acct);
                    }

                    @Override
                    public void continueAction() {

                    }
                }, true,false, childPayment.getDisplayStr());
            }
        }

        @Override
        public void onMoreInfoButtonClicked() {
            // The fare dialog opens when a fare exists, and for NEW rides even without one.
            if (getReservation().getFare()!=null || getReservation().getStatus() == Reservation.ReservationStatus.NEW)
                new FareDescriptionDlg(getInternalContext()).show(
                        getReservation().getFare(),
                        !getReservation().isRated(),
                        AppState.getInitParameters(getActivity()).isShowSubTotalOnUnfinishedJob()
                );
        }
    };

    /**
     * Receives the progress, success and error events of
     * ReservationFragmentUtils.submitReservation.
     */
    private ReservationFragmentUtils.SubmitReservationCallback submitReservationCallback = new ReservationFragmentUtils.SubmitReservationCallback () {
        @Override
        public void showProgress(String message) {
            getProgressActivity().showProgress();
        }

        @Override
        public void hideProgress() {
        }

        @Override
        public void onStartMakingReservation() {
            // The flag also disables the address bar items while the submit is running.
            setMakingReservation(true);

            // An immediate (ASAP) new ride hides the panel for the search view; scheduled rides
            // keep it.
            if (getReservation().getStatus() == Reservation.ReservationStatus.NEW && getReservation().isASAP()) {
                // hide the sliding panel
                hideSlidingPanelWithAnimation();
            }
        }

        @Override
        public void onStopMakingReservation() {
            // Unblocks the activity's views and allows another submit once this one has ended.
            blockAllViews(false);     // enable all views
            setMakingReservation(false);
        }

        @Override
        public void onSuccess(Reservation r, boolean newReservation) {
            // Clears the user-change flag on both the result and, for the same job, the current
            // reservation, so the monitor listener does not report them as changed by the user.
            r.setChangedByUser(false);
            if (getReservation() != null && getReservation().getJobId() == r.getJobId())
                getReservation().setChangedByUser(false);

            // set reservation to monitoring
            if (getInternalContext() instanceof IReservationActivity) {
                // Only an IReservationActivity host monitors the saved ride.
                getReservationMonitor().addReservation(r, reservationMonitorListener);
            }

            ReservationUtils.updateReservation(getActivity(), r, r.getJobInfo());

            // Airport pick-ups take their status from the arrived flag. An arrived customer on a
            // NEW or future ride goes to looking for a driver, and a customer who has not arrived
            // goes to future submitted.
            if (r.isAirportPU()) {
                if (r.isCustomerArrived() && (r.getStatus() == Reservation.ReservationStatus.NEW || r.getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED) ) {
                    r.setStatus(Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER);
                } else if (!r.isCustomerArrived()) {
                    r.setStatus(Reservation.ReservationStatus.FUTURE_SUBMITTED);
                }
            }

            // The saved ride and its fare ids are stored locally before the screen switches to it.
            DbProvider db = new DbProvider(getInternalContext());
            db.saveReservation(r);

            ReservationFragmentUtils.saveFareIds(getInternalContext(), r, r.getCarPrices());

            // Switches the screen to the saved ride. The private overload removes the old object
            // from the monitor and fills the panel again.
            setReservation(r, false);
            if (getActivity() instanceof IReservationActivity) {
                ((IReservationActivity) getActivity()).setReservation(r);
                ((IReservationActivity) getActivity()).enableDrawer(false);
            }
            setTitleGen();

            setUIElementsEnabled(true);
            // Only updates to existing rides show a confirmation. New rides show their new status
            // instead.
            if (!newReservation) {
                new MessageDlg(getActivity()).show("Success", "Your ride was updated");
            }

        }

        @Override
        public void onError(String msg) {

            // Throws when no reservation is set; the recovery below needs one.
            assertNull(getReservation());
            getProgressActivity().hideProgress(false);

            // A message is read as a rejected payment only when it contains "FOP_CD" together with
            // "OT" or "By The Hour". For example, a message with "FOP_CD" and "By The Hour" opens
            // payment selection, while one with "FOP_CD" alone takes the general error path.
            if (msg != null && !msg.isEmpty() && (msg.contains("FOP_CD")) &&
                    (msg.contains("OT") || msg.contains("By The Hour"))
            ) {
                // payment type not accepted: let the user choose another payment
                if (paymentOptionsView != null && paymentOptionsView.isPaymentObjectListHasOptionsToChoose()) {
                    // With other payments to choose from, a picker opens. Choosing one resubmits a
                    // NEW ride. Dismissing without a choice reloads a saved ride from the server,
                    // or redisplays the payment of an unsaved one, and brings the panel back.
                    paymentOptionsView.openSelectPaymentDialog("Please select credit card or account", new PaymentOptionsMovingPanelView.SelectedPaymentDialogCallback() {
                        @Override
                        public void onDialogDissmised(boolean isPaymentSelected) {
                            // callback when dialog is dismissed
                            if (isPaymentSelected) {
                                if (getReservation() != null && getReservation().getStatus() == Reservation.ReservationStatus.NEW)
                                    requestACarOnClickListener.onClick(mainActionButtonContainer);
                            } else {
                                if (getReservation() != null && paymentOptionsView != null) {
                                    if (getReservation() != null && getReservation().getJobId() > 0)
                                        updateReservationFromServer(getReservation());
                                    else if (getReservation() != null)
                                        paymentOptionsView.setPaymentInfo(getReservation());

                                    unblockUIAndShowSlidingPanelBack();
                                    setUIElementsEnabled(true);
                                }
                            }
                        }
                    });
                } else {
                    // With nothing to pick from, the full payment options open, and continueAction
                    // resumes the submit after the choice.
                    paymentOptionsMovingPanelViewListener.onManagePaymentSelected(true);   // true - continue reservation after payment is selected
                }
            } else {

                // Other errors reload a saved ride so the screen shows the server's copy again,
                // then re-enable the UI and show an error toast.
                if (getReservation() != null && getReservation().getJobId() > 0)
                    updateReservationFromServer(getReservation());

                setUIElementsEnabled(true);

                if (getActivity() != null) {
                    ToastUtils.showError(getActivity(), "Can not save ride", Toast.LENGTH_SHORT);
                }
                unblockUIAndShowSlidingPanelBack();
            }
        }


    };

    /**
     * Opens or closes the secondary card based on its current visibility.
     */
    private View.OnClickListener secondaryButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // toggle the card with action buttons
            if (secondaryActionButtonContainer.getVisibility() == View.VISIBLE) {
                hideCardViewWithActionButtons();
            } else {
                showCardViewWithActionButtons();
            }


        }
    };

    /**
     * Confirms the customer is ready. setCustomerArrived then updates the ride on the server, and
     * the result is stored locally.
     */
    private View.OnClickListener customerArrivedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideCardViewWithActionButtons();

            QuestionYesNoDlg dlg = new QuestionYesNoDlg(getInternalContext());
            dlg.show("Confirm job changes", "Have you picked your luggage and ready to go?", new QuestionYesNoDlg.Callback() {
                @Override
                public void onOk() {
                    try {
                        getProgressActivity().showProgress();
                        ReservationUtils.setCustomerArrived(getReservation(), new ReservationUtils.CustomerArrivedCallback() {
                            @Override
                            public void onSuccess(Reservation r) {
                                DbProvider db = new DbProvider(getInternalContext());
                                db.saveReservation(r);
                                getProgressActivity().hideProgress();
                                // Buttons are rebuilt because the arrived button no longer applies
                                // after this step.
                                setCurrentActionButton();
                                // осылаем обновленный резервейшн в JobMap
                                if (getInternalContext() instanceof IReservationActivity && r.getStatus() == Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER)
                                    ((IReservationActivity) getInternalContext()).showJobMap(getReservation());
                            }

                            @Override
                            public void onError(String msg) {
                                // A failure only hides progress and shows a toast; the ride stays
                                // unchanged.
                                getProgressActivity().hideProgress();
                                if (getActivity() != null)
                                    ToastUtils.showError(getActivity(), "Server is unavailable, try again later", Toast.LENGTH_SHORT);
                                Logger.print(TAG, "Can not set arrived flag : " + msg);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }
    };

    /**
     * Detaches this screen's listeners and monitor registration from the current ride before
     * handing a clone to the activity, so updates from the old ride stop driving this screen.
     */
    private View.OnClickListener orderRideOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideCardViewWithActionButtons();
            getReservation().removeReservationListener(reservationListener);
            getReservation().removeReservationStatusListener(reservationStatusListener);
            getReservationMonitor().removeReservation(getReservation(), reservationMonitorListener);
            ((ReservationActivity2)getInternalContext()).reorderRide(getReservation().cloneReservation());
        }
    };

    private View.OnClickListener orderRideBackOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideCardViewWithActionButtons();
            if (getReservation() != null && getReservation().getAddrList() != null
                    && getReservation().getDOAddress()!= null) {
                // A non-airport drop-off is reversed at once. An airport drop-off first needs its
                // airport fields completed in AirportInfoDlg.
                if (!getReservation().getDOAddress().isAirport())
                    ((ReservationActivity2) getInternalContext()).reorderRide(getReservation().cloneReservationBack());
                else {
                    if (getReservation() != null && getReservation().getAddrList() != null
                            && getReservation().getAddrList().size() > 1 && getReservation().getDOAddress() != null) {

                        // Local airport info for the airline decides the inside-pickup option.
                        // When nothing is stored, the dialog is told inside pickup is not allowed
                        // (true).
                        Ws_Address dropOfAddress = getReservation().getDOAddress();
                        Ws_AirportInfo airportInfo = null;
                        if (dropOfAddress != null && dropOfAddress.getAirlineCd() != null) {
                            DbProvider db = new DbProvider(getInternalContext());
                            airportInfo = db.getAirportInfo(dropOfAddress.getAirlineCd());
                        }

                        AirportInfoDlg adlg = new AirportInfoDlg(getActivity(),true, airportInfo != null? airportInfo.isNoInsidePickup():true);
                        adlg.show(dropOfAddress, new AirportInfoDlg.Callback() {
                            @Override
                            public void onOk(Ws_Address res) {
                                // Only a completed address is used. It replaces the drop-off
                                // before the ride is cloned backwards, and the listeners are
                                // detached as in reordering.
                                if (res != null) {
                                    getReservation().setDOAddress(res);
                                    getReservation().removeReservationListener(reservationListener);
                                    getReservation().removeReservationStatusListener(reservationStatusListener);
                                    getReservationMonitor().removeReservation(getReservation(), reservationMonitorListener);
                                    ((ReservationActivity2) getInternalContext()).reorderRide(getReservation().cloneReservationBack());
                                }
                            }

                            @Override
                            public void onAirportFieldsNotSet() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                });
                            }
                        });

                    }
                }
            }
        }
    };
    
    /**
     * Cancels the current ride after a confirmation dialog.
     */
    private View.OnClickListener cancelReservationOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            hideCardViewWithActionButtons();
            // Inputs stay disabled while the confirmation dialog is up. Both answers enable them
            // again.
            setUIElementsEnabled(false);
            getProgressActivity().hideProgress(true);
            CancelJobDlg cancelDailog = new CancelJobDlg(getInternalContext());
            cancelDailog.show(new CancelJobDlg.Callback(){

                @Override
                public void onOk() {
                	setUIElementsEnabled(true);
                    // Holds panel height and hide changes back until animateDetailsPanelDown
                    // finishes the reset after the cancel.
                    setRestartProcessRunning(true);
                    try {
                        getProgressActivity().showProgress();
                        ReservationUtils.cancelReservation(getReservation(), new ReservationUtils.CancelHandler() {
                            @Override
                            public void onSuccess(Ws_Base result) {
                                // Removing listener so reservation don't update any longer
                                getReservation().removeReservationListener(reservationListener);
                                // The ride is taken out of monitoring before the screen resets, so
                                // no further updates arrive for it.
                                getReservationMonitor().removeReservation(getReservation(), reservationMonitorListener);
                                fixUIAfterReservationCanceled();
                            }

                            @Override
                            public void onError(String msg) {
                                // Server errors are shown as they come; a null message shows
                                // nothing.
                                if (msg != null ){
                                    new MessageDlg(getInternalContext()).show("Sorry", msg);
                                }
                                getProgressActivity().hideProgress();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        new MessageDlg(getInternalContext()).show("Sorry", "Can not cancel ride " + e.getMessage());
                        getProgressActivity().hideProgress();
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
     * Last status handled by the monitor listener. A different status restarts the ETA counter so
     * a new ETA is requested at once.
     */
    private Reservation.ReservationStatus prevStatus = null;
    
    /**
     * Receives periodic updates from ReservationMonitor. It refreshes the car's ETA bubble and
     * reloads finalized jobs.
     */
    private ReservationMonitor.ReservationMonitorListener reservationMonitorListener = new ReservationMonitor.ReservationMonitorListener() {
        @Override
        public void onReservationChanged(final Reservation r) {
        	
            Logger.print(TAG, "reservationMonitroListener.onReservationChanged() for jobId = " + r.getJobId());

            // Acts when the screen holds an unsaved ride (job id ≤ 0) or the update is for the
            // same job.
            if (getReservation().getJobId()<=0 || (getReservation().getJobId() == r.getJobId())){
                if (r!=null && r.getJobInfo()!=null && r.getJobInfo().getCarInfo() != null
                        && (r.getStatus()== Reservation.ReservationStatus.CAR_ASSIGNED
                        || r.getStatus()== Reservation.ReservationStatus.ON_LOCATION
                        || r.getStatus()== Reservation.ReservationStatus.PICKED_UP)){
                	
                    if (prevStatus != r.getStatus()) { // a status change resets the counter so the ETA is requested again right away
                        prevStatus = r.getStatus() ;
                        etaMonitorCount=0;
                    }
                    
                	// Only the zeroth step of the twelve-step cycle asks for a new ETA; see
                	// etaMonitorCount.
                	if (etaMonitorCount ==0){
                	
                		etaMonitorCount++;

	                    LatLng locationForETA = null;
	                    // Before pickup the ETA is measured to the pick-up address; after pickup,
	                    // to the drop-off.
	                    if (r.getPUAddress()!=null && (r.getStatus()== Reservation.ReservationStatus.CAR_ASSIGNED || r.getStatus()== Reservation.ReservationStatus.ON_LOCATION)){
	                        locationForETA = new LatLng(r.getPUAddress().getLat(), r.getPUAddress().getLon());
	                    } else if (r.getDOAddress()!=null&& r.getStatus()== Reservation.ReservationStatus.PICKED_UP){
	                        locationForETA = new LatLng(r.getDOAddress().getLat(), r.getDOAddress().getLon());
	                    }
	                    if (locationForETA != null){
	                        // The ETA is requested for the assigned car alone.
	                        Ws_CarInfo ws_CarInfo = r.getJobInfo().getCarInfo().createWsCarInfo();
	                        List<Ws_CarInfo> carInfoList = new ArrayList<Ws_CarInfo>();
	                        carInfoList.add(ws_CarInfo);
	                        SellarelUtils.getETAMatrix(getInternalContext(), locationForETA, carInfoList, new SellarelUtils.GetMatrixCallback() {
	                            @Override
	                            public void onSuccess(Ws_ETAMatrixResult res) {
	                                // The first entry is used, since only one car was sent. The
	                                // bubble is updated on the handler.
	                                if (res != null && res.getCarETAList() != null && res.getCarETAList().size() > 0) {
	                                    final List<Ws_ETAMatrixResult.Ws_CarETA> carETAList = res.getCarETAList();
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
	                                        // On failure the ETA from the car info is shown when
	                                        // it is positive; otherwise -1 is passed.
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
                		
                        if (etaMonitorCount==12){
                        	etaMonitorCount =0;
                        }
                	}
                }
                if (!r.isRated() && r.getJobInfo()!=null && r.getJobInfo().isJobFinalized()){ // refresh the job once it is finalized and not yet rated
                    ReservationUtils.GetJob(getInternalContext(), DeviceUtils.getDeviceId(getInternalContext()), r.getCustId(), r.getJobId(), new ReservationUtils.GetJobCallback() {
                        @Override
                        public void onSuccess(Ws_JobObj jobObj) {
                            // The reservation object takes the refreshed job data in place.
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
            // Lets the monitor ask whether the screen's ride has unsubmitted user changes; false
            // when there is no ride.
            return getReservation() != null ? getReservation().isChangedByUser() : false;
        }


        @Override
        public void onReservationTouched(Reservation r) {
        	Logger.print(TAG, "onReservationTouched");
        	// Ignored until the map has loaded. It then draws only the assigned car while the
        	// nearby-car loader is idle.
        	if (isMapLoaded()){
	        	if (ReservationUtils.isReservationInProcessWithCar(r)
	        						&& !carInfoLoader.isStarted()
	        						&& r.getJobInfo() != null ){ // only the current reservation's car is shown on the map
	        		
		            if (r.getJobInfo() != null && r.getJobInfo().getCarInfo()!=null){
	                    final List<Ws_CarInfo> cars = new ArrayList<Ws_CarInfo>();
	                    cars.add(r.getJobInfo().getCarInfo().createWsCarInfo());
	                    Logger.print(TAG, "adding car to animate");
	                    // Posted to the handler so the map view is changed on the handler's
	                    // thread.
	                    handler.post(new Runnable() {
	                        @Override
	                        public void run() {
	 	                   		mapView.setShowOneCar(true);
	 	                   		mapView.addCarsToAnimate(cars);
	                        }
	                    });
	
	                }
	            }
	        	
        	}
        }

    };


    /**
     * False until the address bar first reaches IN_ACTIVE, and false again after a reset. Back
     * uses it to ask before starting over, and it also controls repricing of clones and deferred
     * marker refits.
     */
    private boolean requestToCreateNewReservationHaveToBeAsked = false;
	



	/**
	 * Callbacks from the map view: load, drag start and end, camera changes and init failure.
	 */
	private IMobileMapView.MobileMapViewCallback mobileMapViewCallback = new IMobileMapView.MobileMapViewCallback() {
        @Override
        public void onMapLoaded() {


            // Does its setup only on the first load.
            if (!isMapLoaded()){
	        	setMapLoaded(true);

                reservationMapListener.onMapLoaded();
	        	
	        	double cameraLat = mapView.getCameraPosition().latitude;
	        	double cameraLon = mapView.getCameraPosition().longitude;

                // Geocodes the starting camera centre after 500 ms, if the camera has not moved by
                // then.
                handler.postDelayed(new GeocoderRunnableAfterStop(cameraLat, cameraLon), 500);
	
	            // Points the car loader at the camera centre. It creates parameters when there are
	            // none, moves an existing point in place, or replaces parameters that have no
	            // point.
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

	            // Car polling starts only when no car is assigned to the ride.
	            if (!carInfoLoader.isStarted() && (getReservation() == null || !ReservationUtils.isReservationInProcessWithCar(getReservation()))) {
	                carInfoLoader.setCallback(carInfoLoaderCallback);
	                try {
	                    carInfoLoader.start();
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	            // A saved ride with addresses gets its markers and panel filled once the map is
	            // ready.
	            if (getReservation()!=null && getReservation().hasAddress() && getReservation().getStatus()!= Reservation.ReservationStatus.NEW){
	            	moveToLocationOnMapAndDrawMarkers();
	            	initializeUIData(false);
	            }
            }

        }

        @Override
        public void onStartMovingMap() {

		    // Records the centre at drag start for the end-of-drag comparison.
		    if (mapView != null && mapView.getGoogleMap() !=null){
			    startMovingMapLocation = new Location("Start Moving Map location");
			    startMovingMapLocation.setLatitude(mapView.getCameraPosition().latitude);
			    startMovingMapLocation.setLongitude(mapView.getCameraPosition().longitude);
	    	}
            // During autocomplete the move is only passed to the bar; the pin and the ETA stay
            // untouched.
            if (getAddressBarView().getAddressBarState() == ILSMobileAddressBarView.LSAddressBarState.EDIT_WITH_AUTOCOMPLETE) {
            	 getAddressBarView().onMapMoved();
            } else {
            	
                // The action bar is hidden while a pin is being dragged on the map.
                if (getAddressBarView().getAddressBarState() == ILSMobileAddressBarView.LSAddressBarState.EDIT_ON_MAP) {
                    // this is to hide actionBar
                	  ((ReservationActivity2) getInternalContext()).hideActionBar();
                }
                // Saves the current ETA before it is cleared, so a short drag can put it back.
                etaHolder= getMapTargetView().getEta();
                   
                // Posted to the handler. It marks the map as moving, hides a positive ETA with -1
                // and hides the address bar.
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
                // Stops a pending end-of-drag timer so it does not clear isTimerRunning in the
                // middle of a new drag.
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
        	  // Shows the bars again and marks the map as stopped, so later geocoder results may
        	  // show the pin label.
        	  getAddressBarView().showAddressBar(true); 
              setMapDidFinishMoving(true);
                  // Starts a 500 ms timer unless one is already running; its finish only clears
                  // the flag.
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
	                    // If the centre ended within the 15 threshold of isLocationChange from
	                    // where the drag began, the saved ETA and the pin label come back.
	                    if (!isLocationChange(startMovingMapLocation, mapLocation )) {
		            		   
	                              getMapTargetView().setEta(etaHolder);
	                              editOnMapTargetViewDisplay();
	                    } 
                  }


        }
        
        @Override
        public void onMapMovedEnough(){
        	// Allows the next setETA to skip its cached-result check.
        	isMovedMapEnough=true;
        }

        @Override
        public void onInitializeError() {
        	
        	// Without working Play Services the map cannot be used, so both OK and dismiss close
        	// the activity.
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
        	// The geocode runs 500 ms later and only if the camera is still at (lat, lon) and
        	// untouched, so a burst of camera events ends in one lookup.
        	setGeocoderRunning(true);
            handler.postDelayed(new GeocoderRunnableAfterStop(lat, lon), 500);
            
            // Overwrites currentLocation in place with the new centre.
            getCurrentLocation().setLatitude(lat);
            getCurrentLocation().setLongitude(lon);
            VisibleRegion vr = mapView.getGoogleMap().getProjection().getVisibleRegion();
            float[] dr = new float[1];
            Location.distanceBetween(lat, lon, lat, vr.latLngBounds.southwest.longitude, dr);
            // Cars are fetched around the pick-up, or around the centre when there is no anchor.
            LatLng locationToShowCarsOnMap = getLocationToShowCars();
            if (locationToShowCarsOnMap == null){
	            locationToShowCarsOnMap = new LatLng(lat,lon);
            }
            Ws_ParamCar param = new Ws_ParamCar(locationToShowCarsOnMap.latitude, locationToShowCarsOnMap.longitude, 20, null,1000);
            param.setAskAffiliate(AppState.getInitParameters(getInternalContext()).isAskForAffiliateCars());
            Logger.print(TAG, "onCameraChangeListener - calling set parameters for Car info loader");
            // false means the new parameters do not force an immediate load; the loader picks them
            // up on its next cycle.
            carInfoLoader.setParameters(param,false);
            
            // New rides redraw nearby cars from the stored car list at once. With exitOnEmptyList
            // true, an empty store leaves the pin's ETA unchanged.
            if (ReservationUtils.isNewReservation(getReservation())) {
                startCarsAnimation(locationToShowCarsOnMap, true);
            }
            

            // Restarts polling if it stopped, unless a car is assigned to the ride.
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

    /**
     * Runs after each poll of the car loader.
     */
    private CarInfoLoader.Callback carInfoLoaderCallback = new CarInfoLoader.Callback() {

        @Override
        public void onRequestFinished(CarInfoLoaderResult result) {
        	Logger.print(TAG, "carInfoLoader request finished");
            // For new rides or no ride, a successful poll redraws the cars. Here exitOnEmptyList
            // is false, so an empty result sets the pin's ETA to -1.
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


	/**
	 * Time of the last ETA request; 0 means none yet, which turns off the cached-result skip in
	 * setETA.
	 */
	private long etaTime=0;

    private float previousSlidingOffset = 0;

    /**
     * previousState from the panel's previous state change. For example, EXPANDED→DRAGGING stores
     * EXPANDED, and the following DRAGGING→COLLAPSED then skips the marker refit.
     */
    private SlidingUpPanelLayout.PanelState prevSolidState = null;


    public boolean isMapLoaded() {
        return mapLoaded;
    }

    public void setMapLoaded(boolean mapLoaded) {
        this.mapLoaded = mapLoaded;
    }

    private ReservationMonitor getReservationMonitor() {
        // Created on first use with the V2 monitor and this fragment's binder helper.
        if (reservationMonitor == null) {
            reservationMonitor = AppState.getReservationMonitor(getInternalContext(), ReservationMonitor.MonitorVersion.V2, binderHelper);
        }
        return reservationMonitor;
    }

    public boolean isSmsReciverRegistred() {
        return isSmsReciverRegistred;
    }

    public void setSmsReciverRegistred(boolean smsReciverRegistred) {
        // Acts only on a real change of state. Registering listens for incoming SMS broadcasts so
        // an activation code can be read from a message.
        if (isSmsReciverRegistred != smsReciverRegistred) {
            if (!smsReciverRegistred) {
                // Unregistering a receiver that is not registered throws; the exception is
                // ignored.
                try {
                    getActivity().unregisterReceiver(getSmsReceiver());
                    getSmsReceiver().removeCallback(SMSCallback);
                } catch (Exception e) {
                }
            } else {
                IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
                getActivity().registerReceiver(getSmsReceiver(), intentFilter);
                getSmsReceiver().addCallback(SMSCallback);
            }
            isSmsReciverRegistred = smsReciverRegistred;
        }
    }

    private ILSMobileAddressBarView getAddressBarView() {
        return addressBarView;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    private SlidingUpPanelLayout getPanelLayout() {
        return panelLayout;
    }

    public boolean isUIReady() {
        // Reports false when there is no host context, whatever the flag says.
        return ((ReservationActivity2) getInternalContext()) == null ? false : this.isUIReady;
    }

    private IMapTargetView getMapTargetView() {
        return mapTargetView;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public void setUIReady(boolean UIReady) {
        isUIReady = UIReady;
    }


    public boolean isGeocoderRunning() {
        return isGeocoderRunning;
    }

    public void setGeocoderRunning(boolean geocoderRunning) {
        isGeocoderRunning = geocoderRunning;
    }

    public boolean isRestartProcessRunning() {
        return restartProcessRunning;
    }

    public void setRestartProcessRunning(boolean restartProcessRunning) {
        this.restartProcessRunning = restartProcessRunning;
    }

    public boolean isSlidingPanelExpanded() {
        return slidingPanelExpanded;
    }

    public void setSlidingPanelExpanded(boolean slidingPanelExpanded) {
        this.slidingPanelExpanded = slidingPanelExpanded;
    }

    private void setReservation(Reservation reservation, boolean resetUIElements) {
        // The outgoing ride is removed from the monitor before it is replaced.
        if (getReservation() != null) {
            getReservationMonitor().removeReservation(getReservation(), reservationMonitorListener);
        }

        super.setReservation(reservation);
        // The next status callback counts as a change, so the new ride's map and panel setup runs.
        previousStatusOfCurrentReservation = Reservation.ReservationStatus.NEW;
        // Before onCreateView has finished, only the reservation is stored; the panel is filled
        // later in onResume.
        if (reservation != null && isUIReady()) {
            initializeUIData(true);
        }
    }

    public synchronized SlidingUpPanelLayout.PanelState getSlidingPanelState() {
        return slidingPanelState;
    }

    public synchronized void setSlidingPanelState(
            final SlidingUpPanelLayout.PanelState slidingPanelState) {
        // The requested state is stored even while the panel is moving. It is applied on the
        // handler only when the panel is settled, and otherwise panelSlideListener applies it once
        // the panel settles.
        if (slidingPanelState != this.slidingPanelState) {
            // the panel state is only changed when the panel is not in motion
            if (this.getPanelLayout().getPanelState() != SlidingUpPanelLayout.PanelState.DRAGGING && this.getPanelLayout().getPanelState() != SlidingUpPanelLayout.PanelState.ANCHORED ){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getPanelLayout().setPanelState(slidingPanelState);
                    }
                });
            }
            // Map padding follows the requested state at once, not the panel's current position.
            adjustGoogleBoundsAndMyLocationButtonPadding(slidingPanelState);
            this.slidingPanelState = slidingPanelState;
        }
    }

    private void adjustGoogleBoundsAndMyLocationButtonPadding(
            SlidingUpPanelLayout.PanelState slidingPanelState) {

        if (getActivity() != null) {
            // Hidden panel: the button sits 25 dp from the bottom. The map's top padding is the
            // bar height plus 100 dp, or 0 while an address is edited on the map.
            if (slidingPanelState == SlidingUpPanelLayout.PanelState.HIDDEN) {
                ((ViewGroup.MarginLayoutParams) myLocationBtn.getLayoutParams()).bottomMargin = (int) DisplayUtils.dp2pixel(getActivity(), 25);

                mapView.setGoogleMapPadding( 0,
                        (getAddressBarView().getAddressBarState() == ILSMobileAddressBarView.LSAddressBarState.EDIT_ON_MAP) ? 0 : getAddressBarView().getViewHeight() + (int) DisplayUtils.dp2pixel(getActivity(), 100), 0, 0);
            } else if (slidingPanelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                // Collapsed panel: the bottom padding is the panel height minus 25 dp, and the
                // button margin equals the panel height (plus and minus 25 dp cancel). With a 400
                // px panel at 2 px per dp this gives 350 px of padding and a 400 px margin. Other
                // states leave both values as they are.
                float addressBarSize = addressBarView.getViewHeight() + DisplayUtils.dp2pixel(getActivity(), 100);

                mapView.setGoogleMapPadding(0, (getAddressBarView().getAddressBarState() == ILSMobileAddressBarView.LSAddressBarState.EDIT_ON_MAP) ? 0 : (int) addressBarSize, 0, getPanelLayout().getPanelHeight() - (int) DisplayUtils.dp2pixel(getActivity(), 25));
                ((ViewGroup.MarginLayoutParams) myLocationBtn.getLayoutParams()).bottomMargin = getPanelLayout().getPanelHeight() + (int) DisplayUtils.dp2pixel(getActivity(), 25) - (int) DisplayUtils.dp2pixel(getActivity(), 25);
            }
        }
    }


    private SlidingUpPanelLayout.PanelSlideListener panelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {

            // Above 10% open, map touches are intercepted, and a tap-up collapses the panel.
            mapInterruptLayout.setInterruptTouchEvents(slideOffset > 0.1f);
            // expanded is recorded only at full opening (offset exactly 1.0).
            if (previousSlidingOffset != slideOffset) {
                if (slideOffset == 1.0f) {
                    setSlidingPanelExpanded(true);
                }
            }
            previousSlidingOffset = slideOffset;

        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                        SlidingUpPanelLayout.PanelState newState) {

            // Runs once after each reset: the first settle of the panel clears values of a
            // previous ride from the rows.
            if (!isMovingPanelPreparedForShowing) {
                prepareMovingPanelForFirstAppearanceOnNewReservation();
                isMovingPanelPreparedForShowing = true;
            }

            // A collapse refits the markers unless the panel was coming from fully open.
            if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED
                    && prevSolidState != SlidingUpPanelLayout.PanelState.EXPANDED) {
                moveToLocationOnMapAndDrawMarkers();
            }


            // Runs the deferred refit once the panel settles in the requested state.
            if (slidingPanelState == newState && isRequestToCreateNewReservationHaveToBeAsked()
                    && isMarkersPinGoogleMapBordersShouldBeModifide()) {
                setMarkersPinGoogleMapBordersShouldBeModifide(false);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        moveToLocationOnMapAndDrawMarkers();
                    }
                }, 1000);
            }

            // Shows the down arrow when the panel is open and the up arrow in every other settled
            // state.
            if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                hideShowSlidingPanelArrowIconDown.setVisibility(View.VISIBLE);
                hideShowSlidingPanelArrowIconUp.setVisibility(View.GONE);
            } else if (newState != SlidingUpPanelLayout.PanelState.DRAGGING) {
                hideShowSlidingPanelArrowIconDown.setVisibility(View.GONE);
                hideShowSlidingPanelArrowIconUp.setVisibility(View.VISIBLE);
            }

            prevSolidState = previousState;
            // Transient states, the requested state and EXPANDED are accepted as they are; any
            // other settled state is corrected on the handler.
            if (newState == SlidingUpPanelLayout.PanelState.DRAGGING || newState == SlidingUpPanelLayout.PanelState.ANCHORED || getSlidingPanelState() == newState || newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    slidingPanelState = getSlidingPanelState();
                }
                return;
            }

            // the panel settled in a state other than the requested one; restore the requested state
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getPanelLayout().setPanelState(getSlidingPanelState());
                    slidingPanelState = getSlidingPanelState();
                }
            });
        }
    };


    @Override
    public void setReservation(Reservation reservation) {
        boolean resetUIElements = true;
        // The public entry always refills the panel once the UI is ready.
        setReservation(reservation, resetUIElements);
    }

    private void setAddressMarkers(List<Marker> addressMarkers) {
        this.addressMarkers = addressMarkers;
    }


    public boolean isMapDidFinishMoving() {
        return mapDidFinishMoving;
    }

    public void setMapDidFinishMoving(boolean mapDidFinishMoving) {
        this.mapDidFinishMoving = mapDidFinishMoving;
    }


    private SmsReceiver.SmsReceiverCallback SMSCallback = new SmsReceiver.SmsReceiverCallback() {
        @Override
        public void receivedActivationCode(String code) {
            // Activation code from an incoming SMS.
            final Ws_Profile curProfile = AppState.getCurrentProfile(getActivity());
            // Removes everything but digits and '+' from the phone number before activation, so
            // "(555) 123-4567" becomes "5551234567".
            curProfile.setPhoneNumber(curProfile.getPhoneNumber().replaceAll("[^0-9+]", ""));
            ProfileUtils.activateProfile(getActivity(), curProfile, code, new ProfileUtils.ActivateProfileCallback() {
                @Override
                public void onSuccess() {
                    // A successful activation closes the code dialog if it is still shown and
                    // resumes the pending submit.
                    if ((activationCodeDialog != null) && activationCodeDialog.isOnScreen()) {
                        activationCodeDialog.dismissActivationDialog();
                    }
                    requestACarOnClickListener.onClick(mainActionButtonContainer);

                    if (getActivity() != null)
                        ToastUtils.showNotification(getActivity(), "Profile has been activated", Toast.LENGTH_SHORT);
                }

                @Override
                public void onError(String msg) {
                    if (getActivity() != null) {
                        MessageDlg dlg = new MessageDlg(getActivity());
                        dlg.show("Error", msg);
                    }
                }
            });

        }
    };

    private IMapTargetView.TouchListener mapTargetViewTouchListener = new IMapTargetView.TouchListener() {
        @Override
        public void onTouch(IMapTargetView view, IMapTargetView.ViewState currentState) {
            // Touching the pin confirms the address under it.
            startAddressVerification(view, currentState);
        }
    };

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reservation_map_newui, container, false);

        // Without Play Services the activity is finished; the view is still built and returned.
        if (!GoogleApiUtils.checkGooglePlayServicesAvailableNoDialog(getActivity())) {
            getActivity().finish();
        }

        locationManager = (LocationManager) getInternalContext().getSystemService(Context.LOCATION_SERVICE);
        // The network provider's last fix, possibly null, gives the map a starting point before
        // live updates arrive.
        setCurrentLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));

        addressBarView = (LSMobileAddressBarView) rootView.findViewById(R.id.reservation_address_bar_view);
        // Caps how many stops the bar allows, taken from init parameters.
        addressBarView.setMaxStopsAmount(AppState.getInitParameters(getActivity()).getMaxStops());
        mapView = (IMobileMapView) rootView.findViewById(R.id.mapView);
        mapTargetView = (IMapTargetView) rootView.findViewById(R.id.map_target_view);

        myLocationBtn = (ImageButton) rootView.findViewById(R.id.go_to_my_location_button);
        mainRelativeLayout = (InterruptRelativeLayout) rootView.findViewById(R.id.main_relative_layout);
        mapInterruptLayout = (InterruptRelativeLayout) rootView.findViewById(R.id.map_interrupter_layout);
        panelBodyLayout = (RelativeLayout) rootView.findViewById(R.id.panel_body_layout);
        mainActionButtonContainer = (MainActionButtonContainer) rootView.findViewById(R.id.main_action_button_container);
        mainActionButtonContainer.setSecondaryButtonOnClickListener(secondaryButtonOnClickListener);


        secondaryActionButtonContainer = (CardView) rootView.findViewById(R.id.secondary_action_button_container);
        // The card and the driver panel start hidden and are shown when status and buttons call
        // for them.
        secondaryActionButtonContainer.setVisibility(View.GONE);
        secondaryActionButtonLinearLayout = (LinearLayout) rootView.findViewById(R.id.secondary_action_button_rl);
        driverViewMovingPanel = (DriverPanelRelativeLayout2) rootView.findViewById(R.id.driver_view_moving_panel);
        driverViewMovingPanel.setVisibility(View.GONE);

        // sliding panel stuff
        panelLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        getPanelLayout().addPanelSlideListener(panelSlideListener);
        // Overlayed, so the panel draws over the map instead of shrinking it. Map padding keeps
        // markers clear of it.
        getPanelLayout().setOverlayed(true);

        // No shadow
        getPanelLayout().setShadowHeight(0);
        // Height 0 until setMovingPanelHeight runs. A non-cloned ride gets the default height and
        // starts hidden.
        getPanelLayout().setPanelHeight(0);

        if (getReservation() != null && !getReservation().isCloned()) {
            setMovingPanelHeight();
            setSlidingPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }

        miscChargeOptionsView = (MiscChargeOptionsMovingPanelView) rootView.findViewById(R.id.reservation_options_view);
        miscChargeOptionsView.setOnClickListener(movingPanelOnClickListener);

        // Set Visibility for Misc Charge
        miscChargeOptionsView.setVisibility(View.GONE);
        // The misc charge row appears when the ride has a class and any stored class, not only the
        // ride's, offers misc charges.
        DbProvider mDbProvider = new DbProvider(getActivity());
        List<CarClassObj> carClassObjList = mDbProvider.getCarClasses();
        if (getReservation().getCarClass() != null) {
            for (CarClassObj cco : carClassObjList) {
                if (cco != null && cco.getCarClass() != null && cco.getCarClass().getMiscChargeList() != null
                        && cco.getCarClass().getMiscChargeList().size() > 0) {
                    miscChargeOptionsView.setVisibility(View.VISIBLE);
                }
            }
        }
        miscChargeOptionsView.setRSMiscChargeOptionsViewListener(new MiscChargeOptionsMovingPanelView.RSMiscChargeOptionsViewListener() {
            @Override
            public void onAddMiscChargePressed() {
                if (getInternalContext() instanceof IReservationActivity) {
                    ((IReservationActivity) getInternalContext()).openMiscCharge(getReservation());
                }
            }
        });

        paymentOptionsView = (PaymentOptionsMovingPanelView) rootView.findViewById(R.id.payment_view);
        dateAndTimeMovingPanelView = (DateAndTimeMovingPanelView) rootView.findViewById(R.id.date_and_time_moving_panel_view);
        dateAndTimeMovingPanelView.setOnClickListener(movingPanelOnClickListener);
        addCommentMovingPanelView = (AddCommentMovingPanelView) rootView.findViewById(R.id.add_comment_view);
        addCommentMovingPanelView.setOnClickListener(movingPanelOnClickListener);
        carClassInfoMovingPanelView = (CarClassInfoMovingPanelView) rootView.findViewById(R.id.car_info_moving_panel_view);
        carClassInfoMovingPanelView.setOnClickListener(movingPanelOnClickListener);

        promoCodeMovingPanelView = (PromoCodeMovingPanelView) rootView.findViewById(R.id.promo_code_movie_panel_view);
        promoCodeMovingPanelView.setOnClickListener(movingPanelOnClickListener);

        changeCustomerInfoMovingPanelView = (ChangeCustomerInfoMovingPanelView) rootView.findViewById(R.id.change_cust_info_moving_panel_view);
        changeCustomerInfoMovingPanelView.setOnClickListener(movingPanelOnClickListener);

        hideShowSlidingPanelArrowIconUp = (ImageView) rootView.findViewById(R.id.hide_show_arrow_icon_up);
        // Arrow icons are tinted through IconUtils.recolorIcon.
        hideShowSlidingPanelArrowIconUp.setImageDrawable(IconUtils.recolorIcon(getActivity(), R.drawable.ic_keyboard_arrow_up_white_36dp));
        hideShowSlidingPanelArrowIconDown = (ImageView) rootView.findViewById(R.id.hide_show_arrow_icon_down);
        hideShowSlidingPanelArrowIconDown.setImageDrawable(IconUtils.recolorIcon(getActivity(), R.drawable.ic_keyboard_arrow_down_white_36dp));
        // Keeps the arrow wrapper above the panel content so it stays visible.
        rootView.findViewById(R.id.hide_show_arrow_wrapper).bringToFront();

        paymentOptionsView.setPaymentOptionsMovingPanelViewListener(paymentOptionsMovingPanelViewListener);
        paymentOptionsView.setPaymentFareDialogListener(new PaymentOptionsMovingPanelView.PaymentMovingViewInterface() {
            @Override
            public void openFareDescDialog(Ws_Fare fare) {
                new FareDescriptionDlg(getInternalContext()).show(fare, true, AppState.getInitParameters(getActivity()).isShowSubTotalOnUnfinishedJob());
            }
        });

        getAddressBarView().setMobileAddressBarListener(mobileAddressBarListener);
        // Builds the buttons for the ride's current status before the first layout.
        setCurrentActionButton();

        // Loads a 60×60 dp icon as the my-location button background. When no icon loads, the
        // layout's background stays.
        Drawable locationButtonBackgroundDrawable = IconUtils.getDrawableFromBitmap(getInternalContext(), IconUtils.loadIcon(getInternalContext(),
                "go_to_location.png", (int) DisplayUtils.dp2pixel(getInternalContext(), 60), (int) DisplayUtils.dp2pixel(
                        getInternalContext(), 60), IconUtils.ScaleMode.EXACTLY));

        if (locationButtonBackgroundDrawable != null) {
            // setBackground needs API 16, so older devices use the deprecated setter.
            if (Build.VERSION.SDK_INT < 16) {
                myLocationBtn.setBackgroundDrawable(locationButtonBackgroundDrawable);
            } else {
                myLocationBtn.setBackground(locationButtonBackgroundDrawable);
            }
        }

        // A tap-up on the map while the panel is fully open collapses it.
        mapInterruptLayout.setInterruptRLListener(new InterruptRelativeLayout.InterruptRLListener() {

            @Override
            public void actionUpEventOccured() {
                if (isSlidingPanelExpanded()) {
                    setSlidingPanelExpanded(false);
                    setSlidingPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        });

        mainRelativeLayout.setInterruptRLListener(new InterruptRelativeLayout.InterruptRLListener() {

            @Override
            public void actionUpEventOccured() {
                hideCardViewWithActionButtons();
            }
        });

        // -1 keeps the ETA hidden until a result arrives.
        getMapTargetView().setEta(-1);

        // Restores the map's own state from the nested bundle that onSaveInstanceState wrote.
        Bundle bundle = savedInstanceState != null ? savedInstanceState.getBundle("mapViewSaveState") : null;
        mapView.setMobileMapViewCallback(mobileMapViewCallback);
        mapView.onInit(bundle);
        getMapTargetView().setTargetViewStateListener(new IMapTargetView.TargetViewStateListener() {

            @Override
            public void onViewStateChanged(IMapTargetView.ViewState oldState, IMapTargetView.ViewState newState) {
            }
        });
        getMapTargetView().setTouchListener(mapTargetViewTouchListener);

        myLocationBtn.setOnClickListener(movingPanelOnClickListener);

        // A loader is created each time the view is created, from the configured auth token and
        // servlet URL.
        carInfoLoader = CarInfoLoaderFactory.createInstance(getInternalContext(), Config.getAuthToken(),
                Config.getServletUrl());
        // The configured interval is in seconds and the loader takes milliseconds, so 5 becomes
        // 5000.
        carInfoLoader.setLoadInterval(AppState.getInitParameters(getInternalContext()).getCarUpdateDelaySec() * 1000);

        getMapTargetView().setViewState(IMapTargetView.ViewState.ADDRESS_SEARCH);
        // Marked ready last, so setReservation calls made earlier do not touch views that do not
        // exist yet.
        setUIReady(true);

        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onResume() {
        mapView.onResumeView();

        // Drops any monitor registration left over from before. initializeUIData at the end of
        // this method adds it back for live statuses.
        getReservationMonitor().removeReservation(getReservation(), reservationMonitorListener);

        // Minimum time and distance 0 ask both providers for every update they produce.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        if (myLocation == null) {
            // Pick the most accurate recent last known location among all providers
            List<String> providers = locationManager.getAllProviders();
            // The first non-null fix is taken. A later fix replaces it only when it is more
            // accurate and within five minutes of it. Example: network 30 m at T and GPS 10 m at
            // T+2 min picks GPS; the same GPS fix at T+6 min keeps the network fix.
            for (String provider : providers) {
                if (myLocation == null) {
                    myLocation = locationManager.getLastKnownLocation(provider);
                } else {
                    Location newLocation = locationManager.getLastKnownLocation(provider);
                    if (newLocation != null && newLocation.getAccuracy() < myLocation.getAccuracy()
                            && Math.abs(newLocation.getTime() - myLocation.getTime()) < 5 * 60 * 1000) {
                        myLocation = newLocation;
                    }
                }
            }
        }

        // With no current location, the device fix is used, or fixed fallback coordinates when
        // there is none. The camera is placed there without animation.
        if (getCurrentLocation() == null) {
            if (myLocation != null) {

                setCurrentLocation(myLocation);
            } else {
                // Default location
                setCurrentLocation(new Location(""));
                getCurrentLocation().setLatitude(40.753714);
                getCurrentLocation().setLongitude(-73.983379);
            }

            if (getCurrentLocation() != null) {
                mapView.setCameraPosition(getCurrentLocation().getLatitude(), getCurrentLocation().getLongitude(), false);
            }

        }
        // A camera at latitude or longitude exactly 0 is treated as not placed yet.
        if (mapView.getCameraPosition() == null || mapView.getCameraPosition().latitude == 0 || mapView.getCameraPosition().longitude == 0) {
            if (getCurrentLocation() != null)
                mapView.setCameraPosition(getCurrentLocation().getLatitude(), getCurrentLocation().getLongitude(), false);
        }

        // The SMS receiver was unregistered in onPause. It comes back only for an inactive profile
        // whose activation dialog is still open.
        if (getActivity()!=null)
        if (!AppState.getCurrentProfile(getActivity()).isActive()) {
            if (activationCodeDialog != null && activationCodeDialog.isOnScreen()) {
                if (getSmsReceiver() != null && getActivity() != null) {
                    setSmsReciverRegistred(true);
                }
            }
        }



        // Warms the recent-address and airport caches for the device position.
        if (myLocation != null) {
            updateCache(myLocation.getLatitude(), myLocation.getLongitude());
        }

        if (paymentOptionsView != null)
            paymentOptionsView.refresh();

        // Reattaches the bar listener that onPause set to null.
        if (getAddressBarView() != null)
            getAddressBarView().setMobileAddressBarListener(mobileAddressBarListener);

        // Markers are redrawn only when the map is loaded and the ride has addresses.
        if (mapLoaded && getReservation() != null && getReservation().getAddrList() != null) {
            moveToLocationOnMapAndDrawMarkers();
        }

        setViews();
        // Refills every panel row and registers listeners and monitoring again.
        initializeUIData(true);

        // Future bookings get a fresh price on every resume, since prices can change while paused.
        if (getReservation() != null && getReservation().getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED) {
            recalculatePrice();
        }

        // Offer a new ride when an unsaved new reservation was paused for more than two minutes
        if (pauseTime > 0) {
            // Example: a NEW ride paused for three minutes offers to start over; a shorter pause,
            // or a saved ride, only clears pauseTime. Either answer clears it.
            if (getReservation() != null && getReservation().getStatus() == Reservation.ReservationStatus.NEW
                    && System.currentTimeMillis() - pauseTime > 2 * 60 * 1000) {
                if (startWithNewRideDialog == null) {
                    startWithNewRideDialog = new QuestionYesNoDlg(getActivity());
                }
                if (startWithNewRideDialog != null && !startWithNewRideDialog.isShowing()) {
                    startWithNewRideDialog.show("Start with new ride?", "We found you haven't saved your previous ride. Do you want to continue?", true, "New ride", "Continue", new QuestionYesNoDlg.Callback() {

                        @Override
                        public void onOk() {
                            pauseTime = 0;
                            ((IReservationActivity) getActivity()).resetReservation();

                        }

                        @Override
                        public void onCancel() {
                            pauseTime = 0;
                        }
                    });
                }
            } else {
                pauseTime = 0;
            }
        }

        // The base class's onResume is called last, after this screen has set itself up.
        super.onResume ();
    }

    private void setViews() {
        assertNull(getReservation());

        switch (fragmentState) {
            case NEW_JOB:
                if (getReservation().hasAddress() && isMapLoaded()) {
                }
                break;
            default:
                break;
        }
    }

    private void initializeUIData(boolean resetUIElements) {


        { // check passed Reservation stored in base class
            // Fills each panel row from the reservation, then registers listeners, monitoring, the
            // car loader and car display for its status.
            if (this.getReservation() != null) {

                //hide eta circle
                if (mapView != null && mapView.getGoogleMap() != null && getReservation().getStatus() == Reservation.ReservationStatus.NEW)  {
                    // A NEW ride has no car, so the ETA bubble is hidden.
                    mapView.hideETAFromCar();
                }

//datetime
                if (this.getReservation().getReqDatetime() != null && this.getReservation().isASAP() == false)
                {
                    // Only a scheduled ride shows its date; an ASAP ride leaves the row unchanged.
                    dateAndTimeMovingPanelView.setDate(this.getReservation().getReqDatetime());
                }

//car class
                if (this.getReservation().getCarClass() != null && this.getReservation().getCarClass().getCarClass() != null) {
                    Ws_CarClass carClassObj = null;
                    // use carClass passed in reservation, else use stored and uploaded
                    if (this.getReservation().getCarClass().getCarClass().getLuggageQty() > 0 && this.getReservation().getCarClass().getCarClass().getPassangerQty() > 0) {
                        // A class with positive luggage and passenger counts is taken as given.
                        // Otherwise the full record is loaded from the local database by id.
                        carClassObj = this.getReservation().getCarClass().getCarClass();
                    } else {
                        carClassObj = new DbProvider(this.getInternalContext()).getCarClass(this.getReservation().getCarClass().getCarClass().getCarClassId()).getCarClass();
                    }

                    if (carClassObj != null) {
                        carClassInfoMovingPanelView.setCarClass(carClassObj);
                    }
                }


                // Remove listeners first so they are not added twice below
                this.getReservation().removeReservationListener(this.reservationListener);
                this.getReservation().removeReservationStatusListener(this.reservationStatusListener);

                // Shows the price when a real drop-off exists and clears it otherwise.
                checkChangesAndShowPrice();

                // title
                this.setTitleGen();

                //Addresses
                if (this.getReservation().getAddrList() != null) {
                    // resetUIElements tells the bar whether to reset its item views.
                    this.getAddressBarView().setAddresses(this.getReservation().getAddrList(), this.getReservation().getStatus(),
                            resetUIElements);
                }


                // Misc Charge options
                if (this.getReservation().getSelectedMiscChargeList() != null) {
                    miscChargeOptionsView.setReservation(this.getReservation());
                }


                // Notes
                if ((this.getReservation().getComments() != null && this.getReservation().getComments().isEmpty() == false)) {
                    // An empty or missing comment clears the row text.
                    addCommentMovingPanelView.setTextComment(this.getReservation().getComments());
                } else {
                    addCommentMovingPanelView.setTextComment("");
                }

//Coupon
                if (this.getReservation().getCoupon() != null) {
                    promoCodeMovingPanelView.refreshPromoCodeCouponView(this.getReservation().getCoupon());
                } else {
                    promoCodeMovingPanelView.refreshPromoCodeCouponView(null);
                }


                setCurrentActionButton();

                // Payment
                if (paymentOptionsView != null && (this.getReservation().getPayment() != null || this.getReservation().getAccountDisplayId() != null)) {
                    // The payment row is filled when either a payment or an account display id
                    // exists.
                    paymentOptionsView.setPaymentInfo(this.getReservation());
                }

                // MonitorReservation to get updates
                if ((this.getReservation().getStatus() != Reservation.ReservationStatus.NEW) && (this.getReservation().getStatus() != Reservation.ReservationStatus.CANCELLED) && (this.getReservation().getStatus() != Reservation.ReservationStatus.DROPPED_OFF))
                {
                    // Only live rides are monitored; NEW, CANCELLED and DROPPED_OFF are left out.
                    this.getReservationMonitor().addReservation(this.getReservation(), this.reservationMonitorListener);
                }
               
                // listen  (was removed above)
                this.getReservation().addReservationStatusListener(this.reservationStatusListener);
                // Added after the removal above, so each listener is registered once per call.
                this.getReservation().addReservationListener(this.reservationListener);

                this.setDriverPanelSizeAndVisibilityOnStatusChange(this.getReservation().getStatus());

                // Nearby-car polling starts only for NEW rides, and only when the map and the
                // loader are ready.
                if (carInfoLoader != null && mapView.getGoogleMap() != null && (carInfoLoader.isReady() == true) && (carInfoLoader.isStarted() == false) && (this.getReservation().getStatus() == Reservation.ReservationStatus.NEW)) {
                    carInfoLoader.start();
                }

                setUIElementsToBeEnableToEdit(this.getReservation());

                //Clearing markers
                if (mapView != null && mapView.getGoogleMap() != null
                        && (((this.getReservation().getStatus() == Reservation.ReservationStatus.NEW) && (getAddressBarView() != null) && (getAddressBarView().getAddressBarState() != ILSMobileAddressBarView.LSAddressBarState.IN_ACTIVE))
                        || (this.getReservation().getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED && isRequestToCreateNewReservationHaveToBeAsked() == false))
                        && addressMarkers != null) {
                    //remove old markers in case reservation status was changed
                    for (Marker removingMarker : addressMarkers)
                    {
                        // Markers are cleared for a NEW ride while an address is being edited, and
                        // for a future booking before the first IN_ACTIVE pass, so the next draw
                        // starts empty.
                        removingMarker.remove();
                    }
                }

                // With a car assigned, map cars are reset and only that car is animated, when job
                // info gives its position.
                if (ReservationUtils.isReservationInProcessWithCar(this.getReservation())) {
                    mapView.resetData("initialize UI data");

                    List<Ws_CarInfo> cars = new ArrayList<>();

                    if (this.getReservation().getJobInfo() != null && this.getReservation().getJobInfo().getCarInfo() != null) {
                        cars.add(this.getReservation().getJobInfo().getCarInfo().createWsCarInfo());
                        mapView.setShowOneCar(true);
                        mapView.addCarsToAnimate(cars);
                    }

                } else {
                    // Otherwise nearby cars are filtered by the ride's class. A class without an
                    // id falls back to "SD".
                    mapView.setShowOneCar(false);

                    if (this.getReservation().getCarClass() != null
                            && this.getReservation().getCarClass().getCarClass() != null) {
                        String carClassId = this.getReservation().getCarClass().getCarClass().getCarClassId();
                        if (carClassId == null) {
                            carClassId = "SD";
                        }
                        mapView.setCarClassIdFilter(carClassId);
                    }

                    if (getAddressBarView() != null) {
                        // Nearby cars are visible only while the pick-up is being placed on the
                        // map.
                        mapView.setShowCarsOnMap(
                                (getAddressBarView().getAddressBarState() == ILSMobileAddressBarView.LSAddressBarState.EDIT_ON_MAP)
                                        && (getAddressBarView().getAddressTypeOfCurentSearchItem() == AddressItemView.AddressItemType.PICK_UP_ADDRESS_ITEM)
                        );
                    }

                }

            }//end if (this.getReservation() != null)

        }//end check passed Reservation stored in base class

    }

    /**
     * onPause
     * stop monitoring the reservation
     * stop location updates and car loading
     * pause the map view
     *
     */
    @Override
    public void onPause() {
        // Stops every live source this screen registered: SMS, monitor, bar listener, location,
        // car polling and the data listener. The status listener stays attached. pauseTime is
        // recorded for the resume check.
        super.onPause();

        mapView.onPauseView();

        if (getSmsReceiver() != null) {
            if (getActivity() != null)
                setSmsReciverRegistred(false);
        }

        // Monitoring is paused along with the screen; onResume adds it back.
        this.getReservationMonitor().removeReservation(this.getReservation(), this.reservationMonitorListener);
        if (getAddressBarView() != null) {
            getAddressBarView().setMobileAddressBarListener(null);
        }

        locationManager.removeUpdates(locationListener);

        if ((carInfoLoader != null) && (carInfoLoader.isStarted() == true)) {
            carInfoLoader.stop();
        }

        if (this.getReservation() != null) {
            this.getReservation().removeReservationListener(this.reservationListener);
        }

        // The timestamp lets onResume measure how long an unsaved ride sat paused.
        pauseTime = System.currentTimeMillis();
    }


    /**
     * onDestroy
     * stop monitoring the reservation
     * destroy the map view
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the monitor registration again in case onPause did not run first, then destroys
        // the map.
        this.getReservationMonitor().removeReservation(this.getReservation(), this.reservationMonitorListener);

        mapView.onDestroyView();
    }

    /**
     * onLowMemory
     * lowGmapMemory
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Passes the low-memory signal on so the map can free its caches.
        mapView.onLowMemoryView();
    }

    /**
     * onSaveInstanceState
     * <p/>
     * saves the map view state into its own bundle
     */

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //bundle for map
        Bundle mapViewSaveState = new Bundle(outState);
        // The map writes into a bundle built from outState, stored under the key that onCreateView
        // reads back.
        mapView.onSaveViewState(mapViewSaveState);
        outState.putBundle("mapViewSaveState", mapViewSaveState);

        super.onSaveInstanceState(outState);
    }

    /**
     * Every aborted submit path calls this to re-enable the inputs and bring the panel back.
     */
    private void unblockUIAndShowSlidingPanelBack() {
        setUIElementsEnabled(true);
        showSlidingPanelWithAnimation();
    }

    private void continueSaveOrCreateReservationAfterCarClassLuggageAndPassengersAreConfirmed(final View v) {
        // Inputs stay disabled from here until the submit succeeds, fails or is cancelled.
        setUIElementsEnabled(false);

        // An unsaved ride refits its markers 1 s later, once the address bar has left edit mode.
        if (getReservation() != null && getReservation().getAddrList() != null && getReservation().getJobId() <= 0) //new Reservation
        {

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    moveToLocationOnMapAndDrawMarkers();

                }
            }, 1000);
        }

        // The profile is checked twice. The outer check handles errors, activation and missing
        // profiles; the inner one runs only when no submit is in progress.
        ProfileUtils.checkProfile(getInternalContext(), false, new ProfileUtils.CheckProfileCallback() {
            @Override
            public void onOk(Ws_Profile profile) {


                // If a submit is already in progress, the outer check does nothing further.
                if (isMakingReservation() == false && getReservation() != null)// For single Instance entrance
                {
                    ProfileUtils.checkProfile(getInternalContext(), false, new ProfileUtils.CheckProfileCallback() {
                        @Override
                        public void onOk(Ws_Profile profile) {

                            //Special dialog for Mirage
                            if (AppState.getInitParameters(getInternalContext()).isMirageApp()) {
                                // When init parameters flag this app variant, the user confirms
                                // name, phone and email before the existing-ride check.
                                ProfileConfirmFieldsDialog dialog = new ProfileConfirmFieldsDialog(getInternalContext());

                                dialog.show(profile.getNameFirst(),
                                        profile.getNameLast(),
                                        profile.getPhoneNumber(),
                                        profile.getEmail(),
                                        new ProfileConfirmFieldsDialog.Callback() {
                                            @Override
                                            public void onOk() {
                                                checkForExistingReservationsAndRequest(v);
                                            }

                                            @Override
                                            public void onCancel() {
                                                unblockUIAndShowSlidingPanelBack();
                                            }
                                        });

                            } else {
                                checkForExistingReservationsAndRequest(v);
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            (new MessageDlg(getInternalContext())).show("Error", errorMessage);
                            unblockUIAndShowSlidingPanelBack();
                        }

                        @Override
                        public void onActivationCodeSend() {
                            // A code was sent for activation. The code dialog's OK, or an
                            // auto-read SMS, resumes the submit.
                            openEnterActivationCodeDialog();
                        }

                        @Override
                        public void noProfileOnDevice() {
                            unblockUIAndShowSlidingPanelBack();

                            // Without a profile on the device the submit flag is cleared, and the
                            // activity handles sign-up.
                            if (getInternalContext() instanceof ReservationActivity2) {
                                isMakingReservation = false;
                                ((ReservationActivity2) getInternalContext()).handleNoProfileOnDevice();
                            }
                        }
                    });


                }

            }

            @Override
            public void onError(String errorMessage) {
                (new MessageDlg(getInternalContext())).show("Error", errorMessage);
                setUIElementsEnabled(true);
            }

            @Override
            public void onActivationCodeSend() {
                openEnterActivationCodeDialog();
            }

            @Override
            public void noProfileOnDevice() {
                setUIElementsEnabled(true);

                if (getInternalContext() instanceof ReservationActivity2) {
                    isMakingReservation = false;
                    ((ReservationActivity2) getInternalContext()).handleNoProfileOnDevice();
                }
            }
        });
    }



    private SmsReceiver getSmsReceiver() {
        // Shared SmsReceiver instance; registering and unregistering go through
        // setSmsReciverRegistred.
        return SmsReceiver.getInstance();
    }

    private void openEnterActivationCodeDialog() {
        if (getActivity() != null) {
            // Inputs are enabled so the code dialog can be used.
            setUIElementsEnabled(true);
            activationCodeDialog = new ActivateProfileDlg(getActivity());

            // Starts listening for the activation SMS while the dialog is open.
            if (getSmsReceiver() != null) {
                setSmsReciverRegistred(true);
            }

            activationCodeDialog.show(AppState.getCurrentProfile(getActivity()), new ActivateProfileDlg.Callback() {

                @Override
                public void onOk(Ws_Profile newProfile) {

                    // On success the stored profile is marked active and the submit is retried.
                    Ws_Profile p = AppState.getCurrentProfile(getActivity());
                    p.setActive(true);
                    AppState.setCurrentProfile(getActivity(), p);
                    requestACarOnClickListener.onClick(mainActionButtonContainer);
                }

                @Override
                public void onError(String errorMessage) {

                    if (getActivity() != null) {
                        ToastUtils.showError(getActivity(), "Profile activation failed", Toast.LENGTH_SHORT);
                    }
                    unblockUIAndShowSlidingPanelBack();
                }

                @Override
                public void onCancel() {
                    // Cancelling stops SMS listening and aborts the submit.
                    if (getSmsReceiver() != null) {
                        if (getActivity() != null)
                            setSmsReciverRegistred(false);
                    }
                    unblockUIAndShowSlidingPanelBack();

                }
            });
        }
    }


    private void moveToLocationOrBoundsForInActiveAndShowAllStates() {

        // Draws the reservation's markers and fits the camera to the points that matter for its
        // status.
        if (this.getReservation() != null && this.getReservation().getAddrList() != null && this.getReservation().getAddrList().size() > 0) {

            // Old markers are removed from the map before a new list is built.
            if (addressMarkers != null) {
                for (Marker marker : addressMarkers) {
                    if (marker != null) {
                        marker.remove();
                    }
                }
            }
            setAddressMarkers(new ArrayList<Marker>());

            Marker pickUpMarker = null;

            for (Ws_Address address : this.getReservation().getAddrList()) {
                // As-directed and by-the-hour entries have no map position and get no marker.
                if (address == null || address.isAsDirected() == true || address.isBthAddress() == true) {
                    continue;
                }
                // Marker icons are 45 dp, scaled by height.
                int marker_flag_size = (int) DisplayUtils.dp2pixel(getInternalContext(), 45);
                // Roles come from equals() against the first and last list entries. Any address
                // equal to the first is drawn as a pick-up and any equal to the last as a
                // drop-off; the rest are stops.
                if (address.equals(this.getReservation().getAddrList().get(0))) // Pickup
                {
                    Bitmap iconBitmap = IconUtils.loadIcon(getInternalContext(), "pu_marker.png", marker_flag_size, marker_flag_size, IconUtils.ScaleMode.BY_HEIGHT);

                    // A marker is added only when its icon loads, so addressMarkers may hold fewer
                    // entries than there are addresses.
                    if (iconBitmap != null) {
                        pickUpMarker = mapView.addMarker(new MarkerOptions()
                                .position(new LatLng(address.getLat(),
                                        address.getLon()))
                                .icon(BitmapDescriptorFactory.fromBitmap(iconBitmap)));
                        addressMarkers.add(pickUpMarker);
                    }
                } else if (address.equals(this.getReservation().getAddrList().get(this.getReservation().getAddrList().size() - 1)))//drop Off
                {
                    Bitmap iconBitmap = IconUtils.loadIcon(getInternalContext(), "do_marker.png", marker_flag_size, marker_flag_size, IconUtils.ScaleMode.BY_HEIGHT);
                    if (iconBitmap != null) {
                        Marker dropOffMarker = mapView.addMarker(new MarkerOptions()
                                .position(new LatLng(address.getLat(),
                                        address.getLon()))
                                .icon(BitmapDescriptorFactory.fromBitmap(iconBitmap)));
                        addressMarkers.add(dropOffMarker);
                    }
                } else//other stop
                {
                    Bitmap iconBitmap = IconUtils.loadIcon(getInternalContext(), "stop_marker.png", marker_flag_size, marker_flag_size, IconUtils.ScaleMode.BY_HEIGHT);
                    if (iconBitmap != null) {
                        Marker marker = mapView.addMarker(new MarkerOptions()
                                .position(new LatLng(address.getLat(),
                                        address.getLon()))
                                .icon(BitmapDescriptorFactory.fromBitmap(iconBitmap)));
                        addressMarkers.add(marker);
                    }
                }
            }


            LatLng carPosition = null;

            // The car position comes from job info when a car is known.
            if (this.getReservation().getJobInfo() != null && this.getReservation().getJobInfo().getCarInfo() != null) {
                carPosition = new LatLng(this.getReservation().getJobInfo().getCarInfo().getLat(), this.getReservation().getJobInfo().getCarInfo().getLon());
            }
            LatLngBounds.Builder builder = null;
            // Before and while searching, the view fits all addresses. With a car on the way it
            // fits pick-up and car. After pickup it fits all addresses plus the car.
            switch (getReservation().getStatus()) {
                case NEW: {
                    builder = getBuilderForCoordinates(addressMarkers, null);
                    break;
                }
                case FUTURE_SUBMITTED: {
                    builder = getBuilderForCoordinates(addressMarkers, null);
                    break;
                }

                case CAR_ASSIGNED: {
                    builder = getBuilderForCoordinates(Arrays.asList(new Marker[]{pickUpMarker}), carPosition);
                    break;
                }

                case LOOKING_FOR_A_DRIVER:
                {
                    builder = getBuilderForCoordinates(addressMarkers, null);
                    break;
                }

                case ON_LOCATION: {
                    builder = getBuilderForCoordinates(Arrays.asList(new Marker[]{pickUpMarker}), carPosition);
                    break;
                }

                case PICKED_UP: {
                    builder = getBuilderForCoordinates(addressMarkers, carPosition);
                    break;
                }

                case DROPPED_OFF: {
                    builder = getBuilderForCoordinates(addressMarkers, carPosition);
                    break;
                }
                default: {// other statuses
                    break;
                }
            }

            if (mapView != null && mapView.getGoogleMap() != null) {
                // The camera is fitted when there are two or more markers or a car position, with
                // 50 px of padding over 600 ms. A single marker moves the camera only if it is
                // beyond the 15 threshold.
                if (builder != null && (addressMarkers.size() > 1 || carPosition != null)) {
                    LatLngBounds bounds = GPSUtils.createBoundsWithMinDiagonal(builder);
                    if (bounds != null) {
                        mapView.getGoogleMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50),
                                600, null);
                    }

                } else if (addressMarkers != null && addressMarkers.size() == 1) {
                    checkLocationAndMoveCameraIfItsNotCloseToIt(addressMarkers.get(0).getPosition().latitude, addressMarkers.get(0).getPosition().longitude);
                }
            }
        }
    }

    private LatLngBounds.Builder getBuilderForCoordinates(List<Marker> listOfCoordinates, LatLng carPosition) {
        LatLngBounds.Builder builder = null;
        if (listOfCoordinates != null) {
            // A null list gives a null builder. Null markers, such as a pick-up whose icon did not
            // load, are skipped.
            builder = new LatLngBounds.Builder();

            for (Marker marker : listOfCoordinates) {
                if (marker != null && marker.getPosition() != null) {
                    builder.include(marker.getPosition());
                }
            }
            if (carPosition != null) {
                builder.include(carPosition);
            }
        }

        return builder;
    }




    private void moveToSelectedLocationWithAnimation() {
        if (mapView.getGoogleMap() != null) {
            // Padding is cleared so the edited point lands at the true centre of the screen.
            mapView.getGoogleMap().setPadding(0, 0, 0, 0);
        }
        // The target is the item saved for the back action, meaning the address under edit.
        Ws_Address addressToDisplay = getAddressBarView().getSavedItemForBackAction();

        LatLng tmpPoint = null;


        // A real address is used as is. For an as-directed item, currentLocation is used when it
        // is beyond the 15 threshold of the first address, and the first address otherwise.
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
            // When nothing else is available, the target is currentLocation, then myLocation.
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
            // When the camera is already within the 3 threshold of the target, the saved ETA and
            // the pin label come back without animating.
            if (getCurrentLocation()!= null && !isLocationChange(new LatLng(getCurrentLocation().getLatitude(),getCurrentLocation().getLongitude()),tmpPoint)) {
                getMapTargetView().setEta(etaHolder);
                editOnMapTargetViewDisplay();
            } else {
                if (mapView != null && mapView.getGoogleMap() != null) {
                    // Animates at the current zoom over 600 ms. Both finish and cancel make the
                    // hidden pin visible again in search mode.
                    CameraPosition cp = CameraPosition.builder().target(tmpPoint).zoom(mapView.getGoogleMap().getCameraPosition().zoom).build();
                    mapView.getGoogleMap().animateCamera(CameraUpdateFactory.newCameraPosition(cp), 600, new GoogleMap.CancelableCallback() {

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

    private void cleanMap() {
        // Removes markers from the map only; the list object stays for the next redraw.
        if (addressMarkers != null) {
            for (Marker marker : addressMarkers) {
                marker.remove();
            }
        }
    }



    private void setEnableMapGestures(boolean isEnable) {
        // Turns both view clicks and every map gesture on or off.
        mapView.setClickable(isEnable);
        mapView.getGoogleMap().getUiSettings().setAllGesturesEnabled(isEnable);
    }


    private void editOnMapTargetViewDisplay() {
        // In EDIT_ON_MAP the pin shows PU, ST or DO for the item under edit and becomes visible;
        // any other bar state hides it.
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
                // The pin label is now current, so the geocoder flag is cleared.
                setGeocoderRunning(false);
                if (getMapTargetView().getVisibility() != View.VISIBLE) {
                    getMapTargetView().setVisibility(View.VISIBLE);
                }
            }
        } else {
            getMapTargetView().setVisibility(View.GONE);
        }
    }


    private boolean isAddressesChanged(List<Ws_Address> locations)
    {
        /*If result diff size -> changed*/
         if(getReservation().getAddrList()!=null && locations!=null && getReservation().getAddrList().size()!=locations.size())
              return true;

         /*If elements changed -> changed*/
        int locSize =locations.size();

        // A size difference counts as a change. Otherwise index 0 is compared with the pick-up,
        // the last index from 1 up with the drop-off, and the indices between with the stored
        // stops. Example: bar [A, B] against reservation [A, C] finds drop-off C ≠ B and returns
        // true.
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


    /**
     * Writes the bar's address list into the reservation when it differs. Both arguments must be
     * non-null, or assertNull throws.
     */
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
                  // Removes every middle stop from the end backwards, so the indices still to be
                  // removed do not shift. [P, S1, S2, D] loses index 2 and then 1, leaving [P, D].
                  for (int j=getReservation().getAddrList().size()-1-1;j>0;j--)
                      getReservation().getAddrList().remove(j);
              }

              Ws_Address addr=null;
              int locSize =locations.size();
              for (int i=0;i<locSize;i++)
              {
                  addr = locations.get(i);
                  // Rebuilds from the bar: index 0 is the pick-up, the last is the drop-off and
                  // marks a user change, and the entries between are added as stops in order. [P',
                  // S, D'] sets P', adds S and sets D'.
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




    private void setUIElementsToBeEnableToEdit(Reservation res)
    {
        // A cancelled ride unlocks every row and clears the date so the screen can be reused.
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
            // Payment and misc charges stay editable only for NEW and future rides. The other rows
            // follow ReservationUtils.isReadOnly for their item type.
            paymentOptionsView.setEnabled(res.getStatus() == Reservation.ReservationStatus.NEW || res.getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED);

            miscChargeOptionsView.setEnabled(res.getStatus() == Reservation.ReservationStatus.NEW || res.getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED);

            addCommentMovingPanelView.setEnabled(!ReservationUtils.isReadOnly(getReservation(),addCommentMovingPanelView.getReservationType()));


            dateAndTimeMovingPanelView.setEnabled(!ReservationUtils.isReadOnly(getReservation(),dateAndTimeMovingPanelView.getReservationType()));

            carClassInfoMovingPanelView.setEnabled(!ReservationUtils.isReadOnly(getReservation(),carClassInfoMovingPanelView.getReservationType()));


            promoCodeMovingPanelView.setEnabled(!ReservationUtils.isReadOnly(getReservation(), promoCodeMovingPanelView.getReservationType()));
        }
    }




    private void drawDirectionsOnMapForDifferentStatus(Reservation.ReservationStatus status)
    {
       // Route lines need a live status and known car info.
       if (status!= Reservation.ReservationStatus.NEW && status!= Reservation.ReservationStatus.CANCELLED  && status != Reservation.ReservationStatus.DROPPED_OFF && getReservation() !=null && getReservation().getJobInfo()!=null && getReservation().getJobInfo().getCarInfo() !=null )
       {
          // With a car assigned the line runs from pick-up to car. In later live statuses it runs
          // from car to drop-off, when a drop-off exists.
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




    private void setDriverPanelSizeAndVisibilityOnStatusChange(Reservation.ReservationStatus status)
    {
        // The driver panel is shown and filled only in the three car statuses, and the panel is
        // then resized to fit it.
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
        // Resizing is skipped during the cancel reset and when there is no host context.
        if (getPanelLayout()!=null && !isRestartProcessRunning() && (getInternalContext()!=null))
        {

            if(driverViewMovingPanel!=null && driverViewMovingPanel.getVisibility() ==  View.VISIBLE)
            {
                // Posted so the driver panel's measured height is available. The height becomes
                // that panel plus 25 dp; for example, 300 px at 2 px per dp gives 350 px. Padding
                // is adjusted only when the height actually changes.
                handler.post(new Runnable()
                {
                    @Override
                    public void run() {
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
                        // Without the driver panel, the collapsed height is 146 dp.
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


    private void showMapTargetViewForDifferentStates()
    {
        // Same pin labels as editOnMapTargetViewDisplay, but the geocoder flag is not touched.
        // Outside EDIT_ON_MAP the pin is hidden.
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




    private void setAddressCurrent(IMapTargetView view,IMapTargetView.ViewState currentState,Ws_Address addressToSave)
    {
        // Saves a confirmed pin address into the reservation as pick-up, drop-off or stop,
        // according to the pin state.
        assertNull(getReservation());
     /*Save address to Reservation*/
         setCurrentAddress(addressToSave);
        // An address chosen on the map always counts as a user change.
        getReservation().setChangedByUser(true);

        /*refresh UI*/
         if (currentState == IMapTargetView.ViewState.PU)
        {

            // A new pick-up goes in directly, and fixAddrList keeps the list order consistent
            // before the bar is refreshed.
            getReservation().setPUAddress(addressToSave);

            /* Fixing address in reservation array */
            getReservation().fixAddrList();

            getAddressBarView().setAddresses(getReservation().getAddrList(),getReservation().getStatus(),true);
            /*Hide the map mark view*/
            getMapTargetView().setVisibility(View.GONE);
        }
        else  if (currentState == IMapTargetView.ViewState.DO)
        {

            // A new drop-off goes in directly, and the bar is refreshed from the reservation.
            getReservation().setDOAddress(addressToSave);

            getAddressBarView().setAddresses(getReservation().getAddrList(),getReservation().getStatus(),true);
            /*Hide the map mark view*/
            getMapTargetView().setVisibility(View.GONE);
        }
        else  if (currentState == IMapTargetView.ViewState.ST)
        {
             /*Save changes in stops*/
            List<Ws_Address> locations =  getAddressBarView().getAddresses();
            // For stops, the whole bar list is written through updateReservationAddresses, since a
            // stop's position in the list matters.
            updateReservationAddresses(locations);


            /* Fixing address in reservation array  */
            getReservation().fixAddrList();


            getAddressBarView().setAddresses(getReservation().getAddrList(),getReservation().getStatus(),true);
            /*Hide the map mark view*/
            getMapTargetView().setVisibility(View.GONE);
        }

        // More than two addresses means there are stops, so the bar opens in SHOW_ALL. With
        // pick-up, one stop and drop-off (three), SHOW_ALL is used; with two, IN_ACTIVE.
        if(getAddressBarView() !=null && (getAddressBarView().getAddresses() != null && getAddressBarView().getAddresses().size() > 2))
        {
            getAddressBarView().setState(ILSMobileAddressBarView.LSAddressBarState.SHOW_ALL, null);
        }
        else
        {
            getAddressBarView().setState(ILSMobileAddressBarView.LSAddressBarState.IN_ACTIVE,null);
        }

        setViews();
    }//end method --------------------------------------------------------------------------------------------------------





    private void animateDetailsPanelUp()
    {
        // Without a main button only the panel is collapsed. With a visible container the panel is
        // simply shown.
        if (mainActionButtonContainer.isMainButtonSet())
        {
            if(mainActionButtonContainer.getVisibility() ==  View.VISIBLE)
            {
                showSlidingPanelWithAnimation();
            }
            else
            {
                // A hidden container is placed 60 dp below the edge and slides up to margin 0 over
                // 500 ms.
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
                        // Once the container is in place it counts as on screen, so panel show and
                        // hide calls take effect again.
                        mainActionButtonContainer.setOnScreen(true);
                        // As written, this collapses the panel in every bar state except
                        // autocomplete. In autocomplete it still collapses when a ride exists and
                        // is not looking for a driver.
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
                // Marked off screen during the slide, so hide and show calls made meanwhile are
                // ignored.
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

        // When the container is visible with a main button, it slides down 60 dp over 500 ms and
        // is then removed. Otherwise the panel is just hidden.
        if (mainActionButtonContainer.getVisibility() != View.GONE && mainActionButtonContainer.isMainButtonSet())
        {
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
                    // The cancel reset ends here, so panel sizing works again.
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

    //region Dialogs

    private void startChangeCustInfoDialog(){
        // Created once and reused. A second tap while it is open, or a missing context or ride,
        // does nothing.
        if(custInfoDlg == null){
            custInfoDlg = new CustomerInfoDialog(getContext());
        }

        if(custInfoDlg.isOnScreen() || getContext() == null || getReservation() == null){
            return;
        }

        // Starts from the job's own name and phone values.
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

        // If any of the three is empty, all three are replaced from a signed-in profile (customer
        // id > 0). A job with a name but no phone therefore shows the profile's name and phone.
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
                // Changes go into the job object. A saved ride is resubmitted at once.
                if(getReservation() != null && getReservation().getJobObj() != null){
                    getReservation().getJobObj().setNameFirst(name);
                    getReservation().getJobObj().setNameLast(surname);
                    getReservation().getJobObj().setPhoneNumber(phone);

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
        // The dialog opens with the current code, or empty text when there is no coupon.
        String couponCd = "";
        if(getReservation() != null && getReservation().getCoupon() != null && getReservation().getCoupon().getCouponCd() != null){
            couponCd = getReservation().getCoupon().getCouponCd();
        }
        couponDlg.show(couponCd, new CouponDlg.Callback() {
            @Override
            public void onOk(final String couponCd) {
                try {
                    if(getReservation() != null){
                        // Before checking a code, the job's car price is set to the class price
                        // plus the stops amount, and the class's fare id is copied, so the coupon
                        // is checked against the current fare.
                        if(getReservation().getPrice(getReservation().getCarClass().getCarClass().getCarClassId()) != null){
                            getReservation().getJobObj().setCarPrice(getReservation().getPrice(getReservation().getCarClass().getCarClass().getCarClassId()).getPrice() + getReservation().getPrice(getReservation().getCarClass().getCarClass().getCarClassId()).getStopsAmt());
                            getReservation().getJobObj().setAlephFareId(getReservation().getPrice(getReservation().getCarClass().getCarClass().getCarClassId()).getAlephPriceId());
                        }
                    }

                    CouponUtils.verifyCoupon(getInternalContext(), couponCd, getReservation().getJobObj(), new CouponUtils.VerifyCouponCallback() {
                        @Override
                        public void onSuccess(Ws_Coupon coup) {
                            // Only a returned coupon is stored and shown; errors show a warning
                            // and keep the old coupon.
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
                // Deleting restores the plain class price when one is known. Otherwise prices are
                // requested again.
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

        // Results are only logged; the reservation keeps the new prices itself.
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
                // A null message leaves the comment unchanged.
                if(msg != null){
                    getReservation().setComments(msg);
                    addCommentMovingPanelView.setTextComment(msg);
                }
            }
        });
    }

    //endregion

    private void goToLocation(Location location, boolean animate) {
        // A null location is ignored.
        if (location != null) {
            goToLocation(location.getLatitude(), location.getLongitude(), animate);
        }
    }

    private void goToLocation(double latitude, double longitude, boolean animate) {
        mapView.setCameraPosition(latitude, longitude, animate);
    }

    private void updateCache(double latitude, double longitude) {
        try {

            // Recent addresses are loaded only for a signed-in customer. Airports near the point
            // are loaded in every case. Both results go to the address bar.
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
        // The reply is dropped when the camera has moved since the request (exact coordinate
        // match) or the map is being touched.
        if(address == null || latitude != mapView.getCameraPosition().latitude || longitude != mapView.getCameraPosition().longitude || mapView.isMapTouched()) {
            return;
        }
        setCurrentAddress(address);

        // Airport address without a terminal: look the terminal up
        if (address.getAirport() != null && !"".equals(address.getAirport())) {
            // An airport address without a terminal triggers a terminal lookup near the camera.
            if (address.getTerminal() == null || address.getTerminal().isEmpty()) {
                findTerminal(address);
            }
        }

        String displayAddress;
        // Non-US addresses use the outside-US display format; US addresses use building and
        // street.
        if (!address.getCountry().equals("US")) {
            displayAddress = address.getOutsideUSAddress();
        } else {
            displayAddress = address.getBuildingStreetAddress();
        }
        // Only a non-blank display text updates the bar, and the pin label appears only after the
        // drag has ended.
        if(displayAddress != null && !"".equals(displayAddress.trim())) {
            getAddressBarView().setCurrentLocationToDisplayWhileSearchingOnMap(address);
            if(isMapDidFinishMoving()) {
                showMapTargetViewForDifferentStates();
            }
        }

        Location location = new Location("reverseGeocoded");
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        // The geocoded point becomes currentLocation.
        setCurrentLocation(location);

        try {
            AirportUtils.getAirportByCoordCached(getInternalContext(), mapView.getCameraPosition().latitude, mapView.getCameraPosition().longitude, new AirportUtils.GetAirportByCoordCallback() {
                @Override
                public void onSuccess(Ws_AirportInfoList res) {
                    String foundAirport = "";
                    double distance = 999999d;

                    for (Ws_AirportInfo ai : res.getAirports()) {
                        if (ai.getPolygons() != null && ai.getPolygons().size() > 0) {

                            for (List<Ws_LatLng> llList : ai.getPolygons()) {
                                if (MathUtils.isPointInPolygon(new Ws_LatLng(mapView.getCameraPosition().latitude, mapView.getCameraPosition().longitude), llList)) {
                                    foundAirport = ai.getCode();

                                    if (ai.getTerminals() != null && ai.getTerminals().size() > 0) {

                                        for (String crTermName : ai.getTerminals().keySet()) {
                                            Ws_LatLng terminal = ai.getTerminals().get(crTermName);
                                            double curDistance = MathUtils.calculateDistance(terminal.getLon(), terminal.getLat(), address.getLon(), address.getLat());
                                            distance = Math.min(distance, curDistance);
                                        }
                                    }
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
        // The forced variant used by the submit. When the button is on screen and no cancel reset
        // runs, force hides the panel whatever the bar state.
        if(mainActionButtonContainer.isOnScreen() && !isRestartProcessRunning() && (isForce || getAddressBarView().getAddressBarState() == ILSMobileAddressBarView.LSAddressBarState.EDIT_ON_MAP || (getReservation().getStatus() == Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER && getPanelLayout().getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN))) {
            setSlidingPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
    }

    private void hideSlidingPanelWithAnimation() {
        // Without force, the panel is hidden only while a pin is being edited on the map, or while
        // a driver is searched for and the panel still shows.
        if(mainActionButtonContainer.isOnScreen() && !isRestartProcessRunning()) {
            if(getAddressBarView().getAddressBarState() == ILSMobileAddressBarView.LSAddressBarState.EDIT_ON_MAP || (getReservation().getStatus() == Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER && getPanelLayout().getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN)) {
                setSlidingPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
        } else if( getReservation().getStatus() != Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER && getReservation().getStatus() != Reservation.ReservationStatus.NEW) {
        }
    }

    private void showSlidingPanelWithAnimation() {
        // Collapses only when the button container is on screen, no driver search is running and
        // no pin is being edited on the map.
        if( (getReservation() == null || getReservation().getStatus() != Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER) && mainActionButtonContainer.isOnScreen() && getAddressBarView().getAddressBarState() != ILSMobileAddressBarView.LSAddressBarState.EDIT_ON_MAP) {
            setSlidingPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    private void findTerminal(final Ws_Address addr) {
        try {
            // Asks for terminals of the airport near the camera centre.
            AirportUtils.getTerminalListByAirport(getInternalContext(), addr.getAirport(), mapView.getCameraPosition().latitude, mapView.getCameraPosition().longitude, new AirportUtils.GetTerminalListByAirportCallback() {
                @Override
                public void onSuccess(Ws_TerminalByGpsList res) {
                    if (res != null && (res.getError() == null || "".equals(res.getError()))) {
                        // The nearest result is applied only when its distance is below 1 and the
                        // address is still the current one, so a late reply cannot change a newer
                        // pin address.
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
        // Stops location updates without pausing the rest of the screen.
        locationManager.removeUpdates(locationListener);
    }

    public void reset() {
        // Puts the map back on the device fix; a null fix leaves the camera where it is.
        setCurrentLocation(myLocation);
        goToLocation(currentLocation, true);
    }

    @Override
    public void setReservationMapListener(ReservationMapListener reservationMapListener) {
        this.reservationMapListener = reservationMapListener == null ? new SimpleReservationMapListener() : reservationMapListener;
    }

    private Ws_Address getCurrentAddress() {
        return currentAddress;
    }

    @Override
    public void setCurrentAddress(final Ws_Address address) {
        currentAddress = address;
        // Updates the pin label for the new address at once.
        editOnMapTargetViewDisplay();

        // A latitude or longitude of exactly 0 counts as missing. The text is then geocoded in the
        // background, and the coordinates, camera and currentLocation are updated on the handler.
        if(address.getLat() == 0d || address.getLon() == 0d) {
            String addressStr = address.getAddress();
            DeviceUtils.executeAsyncTask(new GeocoderTask(getInternalContext(), addressStr, GeocoderTask.GeocoderType.BY_STR, new GeocoderTask.Callback() {
                @Override
                public void onSuccess(Ws_Address geocodedAddress) {
                    address.setLat(geocodedAddress.getLat());
                    address.setLon(geocodedAddress.getLon());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            goToLocation(address.getLat(), address.getLon(), true);
                            Location loc = new Location("reverseGeocoded");
                            loc.setLatitude(address.getLat());
                            loc.setLongitude(address.getLon());
                            setCurrentLocation(loc);
                            // Locks automatic camera moves so a later first GPS fix cannot pull
                            // the map away from the chosen address.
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
        // Back first closes the action card.
        if( secondaryActionButtonContainer.getVisibility() == View.VISIBLE) {
            hideCardViewWithActionButtons();
            return true;
        }

        // Then the address bar may consume Back, for example to leave an edit.
        if(getAddressBarView().onBackButtonClicked(getReservation())) {
            return true;
        }

        // A saved ride returns to the job list when opened from it (once), and otherwise starts a
        // new ride. Back is consumed either way.
        if(getReservation().getJobId() > 0) {
            if (getActivity() instanceof IReservationActivity) {
                if(isRideFromTheList){
                    ((IReservationActivity) getActivity()).openJobList();
                    isRideFromTheList = false;
                } else {
                    ((IReservationActivity) getActivity()).resetReservation();
                }
            }

            return true;
        }

        // An unsaved ride that reached IN_ACTIVE asks before starting over. Otherwise false lets
        // the activity handle Back.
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
                // ASAP clears the date. A chosen date goes through the reservation, and its
                // REQ_DTM change updates the row and the price.
                if(isASAP){
                    getReservation().setReqDatetime(null);
                    dateAndTimeMovingPanelView.setDate(null);
                } else {
                    getReservation().setReqDatetime(dtm);
                }
            }
        });
    }

    private void startCarClassDialog() {
        assertNull(getReservation());
        // Same class dialog as the submit path: hours from the drop-off, payment and account for
        // filtering, and the selected misc charges as a filter.
        CarClassDlg carClassDlg = new CarClassDlg(getInternalContext(), getReservation().getCarPriceMap(),
                getReservation().isBTH(), getReservation().getDOAddress() != null ? getReservation().getDOAddress().getHours() : 0d,
                getReservation().isFOPCompanyAcct(), getReservation().getAccountDisplayId(), getReservation().getPayment());
        carClassDlg.setMiscChargeFilter(getReservation().getSelectedMiscChargeList());

        carClassDlg.show(getReservation().getCarClass(), false, getReservation().getJobObj().getPassengers(), getReservation().getJobObj().getLuggage(), true, new CarClassDlg.Callback() {
            @Override
            public void onOk(CarClassObj carClass, int amountPassengers, int amountLuggage) {
                if (getReservation() != null) {
                    boolean isDataChanged = false;
                    // Passenger and luggage changes are applied only when init parameters ask for
                    // them.
                    if (getContext() != null && getReservation().getJobObj() != null && AppState.getInitParameters(getContext()).isAskPassangersAndLuggageOnNewReservation()) {
                        if (getReservation().getPassengers() != amountPassengers) {
                            getReservation().getJobObj().setPassengers(amountPassengers);
                            isDataChanged = true;
                        }

                        if (getReservation().getLuggage() != amountLuggage) {
                            getReservation().getJobObj().setLuggage(amountLuggage);
                            isDataChanged = true;
                        }
                    }

                    // A different class id replaces the class. The second argument is true only
                    // for NEW rides.
                    if (carClass != null && (getReservation().getCarClass() == null || !getReservation().getCarClass().getCarClass().getCarClassId().equals(carClass.getCarClass().getCarClassId()))) {
                        getReservation().setCarClass(carClass, getReservation().getStatus() == Reservation.ReservationStatus.NEW);
                        isDataChanged = true;
                        checkChangesAndShowPrice();
                    }
                    // A saved ride with any change is resubmitted at once.
                    if (isDataChanged) {
                        if (getReservation().getStatus() != Reservation.ReservationStatus.NEW) {
                            requestACarOnClickListener.onClick(mainActionButtonContainer);
                        }
                    }
                    getReservation().setPassengerAndLuggageConfirmed(true);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void invalidateViewSet(final Set<View> viewSet) {
        if (viewSet != null && !viewSet.isEmpty()) {
            // All views are invalidated in one handler post. postInvalidate may be called from any
            // thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    for (View v : viewSet) {
                        v.postInvalidate();
                    }
                }
            });
        }
    }

    private void assertNull(Object object) {
        // Throws when the object IS null, so callers use it as a non-null precondition.
        if (object == null) {
            throw new RuntimeException("Null object found");
        }
    }

    public synchronized boolean isMarkersPinGoogleMapBordersShouldBeModifide() {
        return markersPinGoogleMapBordersShouldBeModifide;
    }

    public synchronized void setMarkersPinGoogleMapBordersShouldBeModifide(final boolean markersPinGoogleMapBordersModifide) {
        this.markersPinGoogleMapBordersShouldBeModifide = markersPinGoogleMapBordersModifide;
    }

    private void moveToLocationOnMapAndDrawMarkers() {
        // Marker refits asked for while the panel moves are replayed by the panel listener after
        // it settles.
        if ((getPanelLayout().getPanelState() == SlidingUpPanelLayout.PanelState.DRAGGING) || (getPanelLayout().getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            setMarkersPinGoogleMapBordersShouldBeModifide(true);
        }
        if (getAddressBarView() != null) {
            // Padding is set first, so fitted bounds avoid the bar and the panel.
            adjustGoogleBoundsAndMyLocationButtonPadding(getSlidingPanelState());
            // Inactive and show-all states fit markers; EDIT_ON_MAP centres on the edited item;
            // other states do nothing.
            switch (getAddressBarView().getAddressBarState()) {
                case IN_ACTIVE:
                case SHOW_ALL:
                    getMapTargetView().setVisibility(View.GONE);
                    moveToLocationOrBoundsForInActiveAndShowAllStates();
                    break;
                case EDIT_ON_MAP:
                    moveToSelectedLocationWithAnimation();
                    break;
                default:
                    break;
            }
        }
    }

    private boolean checkLocationAndMoveCameraIfItsNotCloseToIt(double lat, double lon) {
        boolean moved = true;
        Location newLocation = new Location("new Location");
        newLocation.setLatitude(lat);
        newLocation.setLongitude(lon);
        // Moves when there is no current location or the point is beyond the 15 threshold, and
        // returns whether it moved. currentLocation itself is not changed here.
        if (getCurrentLocation() == null || isLocationChange(getCurrentLocation(), newLocation)) {
            mapView.setCameraPosition(lat, lon, true);
            moved = true;
        } else {
            moved = false;
        }
        return moved;
    }

    private void verifyCoupon() {
        // The fare id is filled from the local database first, so the check can use it.
        setFareId(getReservation());
        if (getReservation() != null && getReservation().getCoupon() != null
                && ((AppState.getInitParameters(getInternalContext()).isConnectedToAleph() && getReservation().getJobObj().getAlephFareId() != null) || !AppState.getInitParameters(getInternalContext()).isConnectedToAleph())) {
            // Checks only an existing coupon. With isConnectedToAleph set it also waits for a fare
            // id; without it, it checks at once.
            try {
                CouponUtils.verifyCoupon(getInternalContext(), getReservation().getCoupon().getCouponCd(), getReservation().getJobObj(), new CouponUtils.VerifyCouponCallback() {
                    @Override
                    public void onSuccess(Ws_Coupon response) {
                        if (response != null) {
                            // The coupon is replaced only when the returned code or amount
                            // differs, so an unchanged coupon raises no change event.
                            if (getReservation().getCoupon() == null || (getReservation().getCoupon() != null && getReservation().getCoupon().getCouponCd() != null && (!getReservation().getCoupon().getCouponCd().equals(response.getCouponCd()) || getReservation().getCoupon().getCouponAmt() != response.getCouponAmt()))) {
                                getReservation().setCoupon(response);
                            }
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        // failed verification: reset coupon and display error message
                        getReservation().setCoupon(null);
                        // A failed check drops the coupon and tells the user why.
                        new MessageDlg(getInternalContext()).show("Coupon Warning", msg);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void setFareId(Reservation reservation) {
        // Only an empty fare id is looked up, by job id and class id.
        if (reservation != null && (reservation.getJobObj().getAlephFareId() == null || reservation.getJobObj().getAlephFareId().equals(""))) {
            DbProvider db = new DbProvider(getInternalContext());
            JobFareObj jobFareObj = db.getFareId(reservation.getJobId(), reservation.getCarClass().getCarClass().getCarClassId());
            if (jobFareObj != null) {
                reservation.getJobObj().setAlephFareId(jobFareObj.getFareId());
            }
        }
    }

    private void checkAcctPaymentMatchCarClass(Ws_MobileAccount acct) {
        if (acct != null && acct.getRestrictedCarClasses() != null) {
            for (String carClass : acct.getRestrictedCarClasses()) {
                // If the account lists the current class among its restricted classes, the user
                // must pick another one.
                if (getReservation() != null && getReservation().getCarClass() != null && getReservation().getCarClass().getCarClass() != null && getReservation().getCarClass().getCarClass().getCarClassId() != null && carClass.equals(getReservation().getCarClass().getCarClass().getCarClassId())) {
                    handleAcctPaymentMatchCarClass();
                    break;
                }
            }
        }
    }

    private void handleAcctPaymentMatchCarClass() {
        CarClassDlg dlg = new CarClassDlg(getInternalContext(), getReservation().getCarPriceMap(), getReservation().isBTH(),
                getReservation().getDOAddress() != null ? getReservation().getDOAddress().getHours() : 0d,
                getReservation().isFOPCompanyAcct(), getReservation().getAccountDisplayId(), getReservation().getPayment());
        dlg.setMiscChargeFilter(getReservation().getSelectedMiscChargeList());
        // On OK the class, counts (when asked) and fare from the price map are applied. Cancel
        // runs checkMiscCharges.
        dlg.show(getReservation().getCarClass(), true, getReservation().getJobObj().getPassengers(), getReservation().getJobObj().getLuggage(), false, new CarClassDlg.Callback() {
            @Override
            public void onOk(CarClassObj carClassObj, int amountPassengers, int amountLuggage) {
                getReservation().setCarClass(carClassObj);
                if (getContext() != null && getReservation() != null && AppState.getInitParameters(getContext()).isAskPassangersAndLuggageOnNewReservation()) {
                    getReservation().setPassengers(amountPassengers);
                    getReservation().setLuggage(amountLuggage);
                }
                Ws_CarPrice price = getReservation().getCarPriceMap().get(carClassObj.getCarClass().getCarClassId());
                if (price != null) {
                    getReservation().getJobObj().setFare(new Ws_Fare(price.getPrice()));
                }
                getReservation().setPassengerAndLuggageConfirmed(true);
            }

            @Override
            public void onCancel() {
                getReservation().checkMiscCharges();
            }
        });
    }

    private void checkChangesAndShowPrice() {
        // Price is shown only with a real drop-off; otherwise it is cleared.
        if (getReservation() != null && getReservation().getDOAddress() != null && !getReservation().getDOAddress().isAsDirected()) {
            paymentOptionsView.setPriceToDisplay(getReservation());
        } else {
            paymentOptionsView.setPriceToDisplay(null);
        }
    }

    private void recalculatePrice() {
        if (getReservation() != null && paymentOptionsView != null) {
            // Nothing happens without a drop-off. An as-directed drop-off resets the car price and
            // clears the shown price.
            if (getReservation().getDOAddress() != null) {
                if (getReservation().getDOAddress() != null && !getReservation().getDOAddress().isAsDirected()) {
                    // Saved live rides show their stored price. NEW and future rides ask for new
                    // prices with a spinner and show them on success.
                    if (getReservation().getStatus() != Reservation.ReservationStatus.NEW && getReservation().getStatus() != Reservation.ReservationStatus.FUTURE_SUBMITTED) {
                        paymentOptionsView.setPriceToDisplay(getReservation());
                    } else {
                        paymentOptionsView.showProgressBar();
                        getReservation().recalculatePrices(new Reservation.CalcPriceCallback() {
                            @Override
                            public void onSuccess(Ws_CarPrices prices) {
                                paymentOptionsView.hideProgressBar();
                                checkChangesAndShowPrice();
                            }

                            @Override
                            public void onError(String msg) {
                                paymentOptionsView.hideProgressBar();
                            }
                        });
                    }
                } else {
                    getReservation().resetCarPrice();
                    paymentOptionsView.setPriceToDisplay(null);
                }
            }
        }
    }

    public void setMiscChargesSelected(final List<Ws_MiscCharge> miscCharges) {
        // Posted to the handler, since misc charges arrive from another screen.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // If the class cannot carry a non-empty selection, the class dialog opens filtered
                // by that selection. An empty or missing selection just clears the charges.
                if (!doesCarClassMiscChargesMatchSelectedMiscCharges(miscCharges)) {
                    if (miscCharges != null && !miscCharges.isEmpty()) {
                        CarClassDlg dlg = new CarClassDlg(getInternalContext(), getReservation().getCarPriceMap(), getReservation().isBTH(),
                                getReservation().getDOAddress() != null ? getReservation().getDOAddress().getHours() : 0d,
                                getReservation().isFOPCompanyAcct(), getReservation().getAccountDisplayId(), getReservation().getPayment());
                        dlg.setMiscChargeFilter(miscCharges);
                        dlg.show(getReservation().getCarClass(), true, getReservation().getJobObj().getPassengers(), getReservation().getJobObj().getLuggage(), true, new CarClassDlg.Callback() {
                            @Override
                            public void onOk(CarClassObj carClass, int amountPassengers, int amountLuggage) {
                                if (getReservation() != null && getContext() != null) {
                                    // Charges and class are set together so neither ends up
                                    // without the other. The flag is true only for NEW rides.
                                    getReservation().setSelectedMiscChargeListAndCarClass(miscCharges, carClass, getReservation().getStatus() == Reservation.ReservationStatus.NEW);
                                    if (AppState.getInitParameters(getContext()).isAskPassangersAndLuggageOnNewReservation() && getReservation().getJobObj() != null) {
                                        getReservation().getJobObj().setPassengers(amountPassengers);
                                        getReservation().getJobObj().setLuggage(amountLuggage);
                                    }
                                    if (carClass != null && carClass.getCarClass() != null && carClass.getCarClass().getCarClassId() != null) {
                                        Ws_CarPrice price = getReservation().getCarPriceMap().get(carClass.getCarClass().getCarClassId());
                                        if (price != null) {
                                            getReservation().getJobObj().setFare(new Ws_Fare(price.getPrice()));
                                        }
                                    }
                                    getReservation().setPassengerAndLuggageConfirmed(true);

                                    // A saved ride is resubmitted with the new charges.
                                    if (getReservation().getStatus() != Reservation.ReservationStatus.NEW) {
                                        requestACarOnClickListener.onClick(mainActionButtonContainer);
                                    }
                                }
                            }

                            @Override
                            public void onCancel() {
                                getReservation().checkMiscCharges();
                            }
                        });
                    } else {
                        getReservation().setSelectedMiscChargeList(null);
                    }
                } else {
                    // A matching selection is stored as it is.
                    getReservation().setSelectedMiscChargeList(miscCharges);
                }
            }
        });
    }

    private boolean doesCarClassMiscChargesMatchSelectedMiscCharges (List<Ws_MiscCharge> miscCharges) {
        boolean matches = false;
        // Without a ride there is nothing to check, so any selection matches.
        if (getReservation() != null) {
            if (miscCharges != null && !miscCharges.isEmpty() && getReservation().getCarClass().getCarClass().getMiscChargeList() != null) {
                HashMap<String, Integer> selectedHashMap = new HashMap<>();
                int totalMischCount = 0;
                for (Ws_MiscCharge miscCharge : miscCharges) {
                    // Maps each code to its count for "INT" charges and 0 for others, and sums the
                    // INT counts.
                    selectedHashMap.put(miscCharge.getCode(), "INT".equals(miscCharge.getData_type()) ? miscCharge.getCount() : 0);
                    totalMischCount += "INT".equals(miscCharge.getData_type()) ? miscCharge.getCount() : 0;
                }

                if (doesMiscChargeListsMatch(selectedHashMap, getReservation().getCarClass().getCarClass().getMiscChargeList(), totalMischCount)) {
                    matches = true;
                }
            }
        } else {
            matches = true;
        }
        return matches;
    }

    private boolean doesMiscChargeListsMatch (HashMap<String, Integer> selectedHashMap, List<Ws_MiscChargeLkupItem> carClassList, int totalMiscCount) {
        boolean matches = false;
        // Each class entry's limit is its max for "INT" types and 0 otherwise.
        HashMap<String, Integer> carClassHashMap = new HashMap<>();
        for (Ws_MiscChargeLkupItem carClassItem : carClassList) {
            carClassHashMap.put(carClassItem.getCode(), "INT".equals(carClassItem.getType()) ? carClassItem.getMax() : 0);
        }

        for (String key : selectedHashMap.keySet()) {
            // Every selected code must exist in the class, with a limit at or above both its own
            // count and the total INT count. Example: A=2 and B=1 give a total of 3; limits A=3
            // and B=3 match, but B=2 fails. A non-INT code has limit 0, so it fails whenever the
            // total is above 0.
            if (!carClassHashMap.containsKey(key) || carClassHashMap.get(key) < selectedHashMap.get(key) || carClassHashMap.get(key) < totalMiscCount) {
                return matches;
            }
        }

        matches = true;
        return matches;
    }

    private void startAddressVerification(IMapTargetView imageView, IMapTargetView.ViewState viewState) {
        // Init parameters decide whether the address goes through the remote match before the
        // local check.
        if (AppState.getInitParameters(getActivity()).isMatchAddressInJlimo()) {
            checkCurrentAddressThroughJlimo(imageView, viewState);
        } else {
            checkCurrentAddress(imageView, viewState);
        }
    }

    private void checkCurrentAddressThroughJlimo(final IMapTargetView view, final IMapTargetView.ViewState currentState) {
        Ws_Address address = getCurrentAddress();
        // With no current address, nothing happens.
        if (address != null) {
            try {
                // A precise address is matched remotely and the reply replaces it. On error the
                // local check runs on the unchanged address.
                if (address.isPrecise()) {
                    getProgressActivity().showProgress();
                    AddressUtils.verifyAddressThroughJlimo(address, new AddressUtils.VerifyAddressThroughJlimoCallback() {
                        @Override
                        public void onSuccess(Ws_Address address) {
                            getProgressActivity().hideProgress();
                            currentAddress = address;
                            checkCurrentAddress(view, currentState);
                        }

                        @Override
                        public void onError(String msg) {
                            getProgressActivity().hideProgress();
                            checkCurrentAddress(view, currentState);
                        }
                    });
                } else {
                    // An imprecise address first asks for a building number, then geocodes the
                    // result.
                    new AddressCheckDlg(getInternalContext()).show(address, false, new AddressCheckDlg.Callback() {
                        @Override
                        public void onOk(Ws_Address res) {
                            if (res != null) {
                                Logger.print(TAG, res.getAddress());
                                new GeocoderTask(getInternalContext(), res.getAddress(), GeocoderTask.GeocoderType.BY_STR, new GeocoderTask.Callback() {
                                    @Override
                                    public void onSuccess(final Ws_Address addr) {
                                        Logger.print(TAG, addr.getAddress());
                                        // A geocoded address with a building number is accepted
                                        // when its zip matches; otherwise the user confirms it.
                                        // One without a building number is accepted directly.
                                        if (isAddressBuildingNumberExist(addr)) {
                                            // When the zip codes differ here, the user is asked
                                            // to confirm the geocoded address.
                                            if (isAddressZipCodeMatch(address, addr)) {
                                                currentAddress = addr;
                                                currentAddress.setPrecise(true);
                                                // The accepted address is marked precise and
                                                // re-enters this method, which now takes the
                                                // remote-match branch.
                                                checkCurrentAddressThroughJlimo(view, currentState);
                                            } else {
                                                new QuestionYesNoDlg(getInternalContext()).showConfirmAddressYesNoDialog("Address Found", "Is this the address you are looking for?", addr.getAddress(), new QuestionYesNoDlg.Callback() {
                                                    @Override
                                                    public void onOk() {
                                                        currentAddress = addr;
                                                        currentAddress.setPrecise(true);
                                                        checkCurrentAddressThroughJlimo(view, currentState);
                                                    }

                                                    @Override
                                                    public void onCancel() {

                                                    }
                                                });
                                            }
                                        } else {
                                            currentAddress = addr;
                                            currentAddress.setPrecise(true);
                                            checkCurrentAddressThroughJlimo(view, currentState);
                                        }
                                    }

                                    @Override
                                    public void onError(String msg) {
                                        Logger.print(TAG, msg);
                                    }
                                }).execute();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception falls back to the local check.
                getProgressActivity().hideProgress();
                checkCurrentAddress(view, currentState);
                e.printStackTrace();
            }
        }
    }

    private void checkCurrentAddress(final IMapTargetView view, final IMapTargetView.ViewState currentState) {
        // Airports are saved directly. Precise addresses are saved directly. Imprecise ones go
        // through the building number dialog and geocoding.
        if (getCurrentAddress().isAirport()) {
            setAddressCurrent(view, currentState, getCurrentAddress());
        } else if (!getCurrentAddress().isPrecise()) {
            new AddressCheckDlg(getInternalContext()).show(getCurrentAddress(), false, new AddressCheckDlg.Callback() {
                @Override
                public void onOk(Ws_Address res) {
                    if (res != null) {
                        Logger.print(TAG, res.getAddress());
                        new GeocoderTask(getInternalContext(), res.getAddress(), GeocoderTask.GeocoderType.BY_STR, new GeocoderTask.Callback() {
                            @Override
                            public void onSuccess(Ws_Address addr) {
                                Logger.print(TAG, addr.getAddress());
                                if (isAddressBuildingNumberExist(addr)) {
                                    // Same acceptance rule: the zip must match or the user
                                    // confirms it; results without a building number are taken as
                                    // they are.
                                    if (isAddressZipCodeMatch(getCurrentAddress(), addr)) {
                                        setAddressCurrent(view, currentState, addr);
                                    } else {
                                        new QuestionYesNoDlg(getInternalContext()).showConfirmAddressYesNoDialog("Address Found", "Is this the address you are looking for?", addr.getAddress(), new QuestionYesNoDlg.Callback() {
                                            @Override
                                            public void onOk() {
                                                setAddressCurrent(view, currentState, addr);
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                                    }
                                } else {
                                    setAddressCurrent(view, currentState, addr);
                                }
                            }

                            @Override
                            public void onError(String msg) {
                                Logger.print(TAG, msg);
                            }
                        }).execute();
                    }
                }
            });
        } else {
            setAddressCurrent(view, currentState, getCurrentAddress());
        }
    }

    public void askBuildingNumberInAddressView(final Ws_Address address, final ILSMobileAddressBarView.BuildingNumberCallback callback) {
        // Same building-number flow for the address bar. The result goes to the bar's callback;
        // cancelling, declining or an error never calls it.
        new AddressCheckDlg(getInternalContext()).show(address, false, new AddressCheckDlg.Callback() {
            @Override
            public void onOk(Ws_Address res) {
                if (res != null) {
                    Logger.print(TAG, res.getAddress());
                    new GeocoderTask(getInternalContext(), res.getAddress(), GeocoderTask.GeocoderType.BY_STR, new GeocoderTask.Callback() {
                        @Override
                        public void onSuccess(final Ws_Address addr) {
                            Logger.print(TAG, addr.getAddress());
                            if (isAddressBuildingNumberExist(addr)) {
                                if (isAddressZipCodeMatch(address, addr)) {
                                    callback.onSuccess(addr);
                                } else {
                                    new QuestionYesNoDlg(getInternalContext()).showConfirmAddressYesNoDialog("Address Found", "Is this the address you are looking for?", addr.getAddress(), new QuestionYesNoDlg.Callback() {
                                        @Override
                                        public void onOk() {
                                            callback.onSuccess(addr);
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                                }
                            } else {
                                callback.onSuccess(addr);
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            Logger.print(TAG, msg);
                        }
                    }).execute();
                }
            }
        });
    }

    private boolean isAddressBuildingNumberExist(Ws_Address addr) {
        // True only for a non-blank building value.
        return addr != null && addr.getBuilding() != null && !addr.getBuilding().trim().isEmpty();
    }

    private boolean isAddressZipCodeMatch(final Ws_Address selectedAddress, final Ws_Address geocoderAddress) {
        // Both zips must be present and equal; a missing zip on either side counts as a mismatch
        // and leads to confirmation.
        return selectedAddress != null && geocoderAddress != null && selectedAddress.getZip() != null && geocoderAddress.getZip() != null && selectedAddress.getZip().equals(geocoderAddress.getZip());
    }

    private synchronized boolean isMakingReservation() {
        return isMakingReservation;
    }

    private synchronized void setMakingReservation(boolean isMakingReservation) {
        // Address bar items are disabled while a submit runs and enabled again when it ends.
        if (getReservation() != null && getAddressBarView() != null) {
            if (isMakingReservation) {
                getAddressBarView().disableAllItems(true);
            } else {
                getAddressBarView().disableAllItems(false);
            }
        }
        this.isMakingReservation = isMakingReservation;
    }

    private void setUIElementsEnabled(boolean enabled) {
        // Blocks or unblocks the activity's views, the main button and the bar items, and always
        // closes the action card.
        blockAllViews(!enabled);
        mainActionButtonContainer.setMainButtonEnable(enabled);
        hideCardViewWithActionButtons();
        getAddressBarView().disableAllItems(!enabled);
    }

    private void checkForExistingReservationsAndRequest(final View v) {
        // The existing-ride check runs only for unsaved rides and only when init parameters ask
        // for it.
        if (getReservation().getJobId() <= 0 && AppState.getInitParameters(getActivity()).isCheckForExistingJobsBeforeSave()) {
            try {
                ReservationUtils.getJobList(getActivity(), AppState.getCurrentProfile(getActivity()).getCustId(), 30, null, true, new ReservationUtils.GetJobListCallback() {
                    @Override
                    public void onSuccess(Ws_JobListObj res) {
                        if (res != null && res.isSuccess()) {
                            // With no open jobs the car is requested on the handler. Otherwise a
                            // list lets the user create the ride anyway, open an existing one, or
                            // abort.
                            if(res.getTotalJobs() == 0) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestCarInternal(v);
                                    }
                                });
                            } else {
                                new JobListDialog(getActivity()).show(res.getJobList(), new JobListDialog.Callback() {
                                    @Override
                                    public void onCreateNewReservation() {
                                        requestCarInternal(v);
                                    }
                                    @Override
                                    public void onCancel() {
                                        unblockUIAndShowSlidingPanelBack();
                                    }
                                    @Override
                                    public void onExistingReservationSelected(Ws_JobObj jobObject) {
                                        if(getActivity() != null && jobObject.getJobId() > 0) {
                                            DbProvider db = new DbProvider(getActivity());
                                            // An existing ride is loaded from the local database
                                            // for the current customer and shown in place of the
                                            // new one.
                                            Reservation res = db.getReservation(jobObject.getJobId(), AppState.getCurrentProfile(getActivity()).getCustId());
                                            setReservation(res);
                                            unblockUIAndShowSlidingPanelBack();
                                        }
                                    }

                                    @Override
                                    public void onDismiss() {
                                        unblockUIAndShowSlidingPanelBack();
                                    }
                                });
                            }
                        } else {
                            if (getActivity() != null) {
                                ToastUtils.showError(getActivity(), "Error", Toast.LENGTH_SHORT);
                            }
                            // Failures hide progress, show an error and bring the panel back
                            // without submitting.
                            getProgressActivity().hideProgress(false);
                            unblockUIAndShowSlidingPanelBack();
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        if (getActivity() != null) {
                            ToastUtils.showError(getActivity(), "Couldn't check for existing ride. Please try again", Toast.LENGTH_SHORT);
                        }
                        getProgressActivity().hideProgress(false);
                        unblockUIAndShowSlidingPanelBack();
                    }
                });
            } catch (Exception e) {
                if (getActivity() != null) {
                    ToastUtils.showError(getActivity(), "Couldn't check for existing ride. Please try again", Toast.LENGTH_SHORT);
                }
                e.printStackTrace();
                getProgressActivity().hideProgress(false);
                unblockUIAndShowSlidingPanelBack();
            }
        } else {
            requestCarInternal(v);
        }
    }

    private void requestCarInternal(final View view) {
        //Check that payment and dropoff information are OK and complete before continue with car request submission
        Reservation.CheckStatusResult checkStatusResult = getReservation().checkReservationRequirements();
        // Init parameters can require a drop-off for card payments. A ride without a real
        // drop-off, paying with a type other than "CH" or "CA", then gets a DESTINATION_REQUIRED
        // error in place of the reservation's own check.
        if (AppState.getInitParameters(getActivity()).isCustMobAppDORequiredForCCFormOfPayment() &&
                getReservation() != null &&
                (getReservation().getDOAddress() == null || getReservation().getDOAddress().isAsDirected()) &&
                getReservation().getPayment() != null &&
                getReservation().getPayment().getType() != null &&
                !"CH".equals(getReservation().getPayment().getType()) &&
                !"CA".equals(getReservation().getPayment().getType())) {
            //Drop off address is required for credit card payment
            checkStatusResult = new Reservation.CheckStatusResult();
            checkStatusResult.setError(true);
            checkStatusResult.setMsg("Drop off address required if you use Credit Card");
            checkStatusResult.setType(Reservation.CheckStatusResult.CheckRequirementsErrorType.DESTINATION_REQUIRED);
        }
        // Every requirement error ends by unblocking the UI. Some branches first open a dialog
        // whose OK resubmits.
        if (checkStatusResult != null && checkStatusResult.isError()) {
            // A missing destination shows a long toast and reloads a saved ride from the server.
            if (checkStatusResult.getType() == Reservation.CheckStatusResult.CheckRequirementsErrorType.DESTINATION_REQUIRED) {
                //No dropoff address. Show toast nortification to the user
                if (getActivity() != null)
                    ToastUtils.showToast(getActivity(), ToastUtils.ToastType.ERROR,
                            checkStatusResult.getMsg() == null ? "Unknown reason" : checkStatusResult.getMsg(), Toast.LENGTH_LONG);
                if (getReservation() != null && getReservation().getJobId() > 0) {
                    updateReservationFromServer(getReservation());
                }
            } else if (checkStatusResult.getType() == Reservation.CheckStatusResult.CheckRequirementsErrorType.CASH_FORBIDDEN) {
                //Show payment options to the user. User should select CC or account.
                if (getInternalContext() != null && getInternalContext() instanceof IReservationActivity && !ReservationUtils.isReadOnly(getReservation(), ReservationSummaryItemType.PAYMENT_OPTIONS)) {
                    ((IReservationActivity) getInternalContext()).showPaymentOptions(new IReservationActivity.PaymentOptionsCallback() {
                        // When cash is refused, a card or account choice is stored and the submit
                        // restarts with it.
                        @Override
                        public void onCreditCardSelected(PaymentObj paymentObj) {
                            //User selected credit card, now request car could be continued
                            Ws_Payment paymentObject = new Ws_Payment();
                            paymentObject.setDetails(paymentObj.getDisplayStr());
                            paymentObject.setIsDefault(paymentObj.isDefault());
                            paymentObject.setSeq((int) paymentObj.getFopSeqNum());
                            paymentObject.setType(paymentObj.getPaymentType());

                            // "CH" keeps the display string as the account id, as in the payment
                            // row listener.
                            if (paymentObj.getPaymentType().equals("CH")) {
                                //Account payment keeps its display string as account display id
                                getReservation().setAccountDispId(paymentObj.getDisplayStr());
                            } else {
                                getReservation().setAccountDispId("");
                            }

                            getReservation().setPayment(paymentObject);
                            verifyCoupon();
                            requestACarOnClickListener.onClick(view);
                        }
                        @Override
                        public void onAccountSelected(Ws_MobileAccount dispAccount, PaymentObj accountInfo) {
                            //User selected account, now request car could be continued
                            Ws_Payment paymentObject = new Ws_Payment();
                            paymentObject.setDetails(accountInfo.getDisplayStr());
                            paymentObject.setIsDefault(accountInfo.isDefault());
                            paymentObject.setSeq((int) accountInfo.getFopSeqNum());
                            paymentObject.setType(accountInfo.getPaymentType());

                            //SAVE ACCOUNT DISP ID
                            getReservation().setAccountDispId(dispAccount.getAccountDispId());
                            getReservation().setPayment(paymentObject);
                            getReservation().setAcctReq(dispAccount.getReqs());

                            verifyCoupon();
                            requestACarOnClickListener.onClick(view);
                        }
                        @Override
                        public void continueAction() {
                        }
                    }, false, false, null);


                }
            } else if (checkStatusResult.getType() == Reservation.CheckStatusResult.CheckRequirementsErrorType.TERMINAL_REQUIRED) {
                //Terminal for air/rail station is required
                if (getActivity() != null)
                    ToastUtils.showNotification(getActivity(), checkStatusResult.getMsg(), Toast.LENGTH_SHORT);
            } else if (checkStatusResult.getType() == Reservation.CheckStatusResult.CheckRequirementsErrorType.CVV_REQUIRED &&
                    getReservation().getPayment() != null && getReservation().getPayment().getCreditCardInfo() != null) {
                //show user a message about that CCV code required and user should enter CCV.
                final QuestionDlg dlg = new QuestionDlg(getActivity());

                // A card that needs its CVV asks for it. Only a non-blank code is stored, and the
                // submit restarts.
                dlg.show("Save ride", "Please enter CVV code for credit card " + getReservation().getPayment().getCreditCardInfo().getDisplayNumber(), false,
                        new QuestionDlg.Callback() {
                            @Override
                            public void onOk(String pCode) {
                                if(pCode!=null && !pCode.trim().isEmpty()) {
                                    getReservation().getPayment().getCreditCardInfo().setCvv(pCode);
                                    requestACarOnClickListener.onClick(view);
                                }
                            }
                        });
            }
            //UNBLOCK UI AND SHOW BACK PANEL
            unblockUIAndShowSlidingPanelBack();
        } else if (getReservation().getPayment() != null && "CH".equals(getReservation().getPayment().getType()) &&
                (getReservation().getAccountDisplayId() == null)) {
            //Account payment without account display id: let the user select the payment again
            //and then request the car
            if (getInternalContext() != null && getInternalContext() instanceof IReservationActivity && !ReservationUtils.isReadOnly(getReservation(), ReservationSummaryItemType.PAYMENT_OPTIONS)) {
                //ENABLE UI BEFORE PAYMENT OPTIONS ARE SHOWN
                setUIElementsEnabled(true);
                ((IReservationActivity) getInternalContext()).showPaymentOptions(new IReservationActivity.PaymentOptionsCallback() {
                    // A "CH" payment without an account display id sends the user back to payment
                    // selection. Inputs are enabled first so the options screen can be used.
                    @Override
                    public void onCreditCardSelected(PaymentObj paymentObj) {
                        //User selected credit card, now request car could be continued
                        Ws_Payment paymentObject = new Ws_Payment();
                        paymentObject.setDetails(paymentObj.getDisplayStr());
                        paymentObject.setIsDefault(paymentObj.isDefault());
                        paymentObject.setSeq((int) paymentObj.getFopSeqNum());
                        paymentObject.setType(paymentObj.getPaymentType());
                        // Before the new card replaces it, the old payment's name, or its details
                        // when there is no name, becomes the account display id.
                        getReservation().setAccountDispId(getReservation().getPayment().getName() == null ?
                                getReservation().getPayment().getDetails() : getReservation().getPayment().getName());
                        getReservation().setPayment(paymentObject);
                        verifyCoupon();
                        requestACarOnClickListener.onClick(view);
                    }
                    @Override
                    public void onAccountSelected(Ws_MobileAccount dispAccount, PaymentObj accountInfo) {
                        //User selected account, now request car could be continued
                        Ws_Payment paymentObject = new Ws_Payment();
                        paymentObject.setDetails(accountInfo.getDisplayStr());
                        paymentObject.setIsDefault(accountInfo.isDefault());
                        paymentObject.setSeq((int) accountInfo.getFopSeqNum());
                        paymentObject.setType(accountInfo.getPaymentType());

                        //SAVE ACCOUNT DISP ID
                        getReservation().setAccountDispId(dispAccount.getAccountDispId());
                        getReservation().setPayment(paymentObject);
                        getReservation().setAcctReq(dispAccount.getReqs());
                        verifyCoupon();
                        requestACarOnClickListener.onClick(view);
                    }
                    @Override
                    public void continueAction() {
                    }
                }, true, false, getReservation().getPayment().getName() == null ?
                        getReservation().getPayment().getDetails() : getReservation().getPayment().getName());
            }
            //UNBLOCK UI AND SHOW BACK PANEL
            unblockUIAndShowSlidingPanelBack();
        } else {
            //check if car class id exist but car class desc and assign car class code doesn't exist then
            //search car class in local db and update reservation.
            if (getReservation() != null && getReservation().getCarClass() != null && getReservation().getCarClass().getCarClass() != null
                    && getReservation().getCarClass().getCarClass().getCarClassId() != null &&
                    getReservation().getCarClass().getCarClass().getCarClassDesc() == null
                    && getReservation().getCarClass().getCarClass().getAssignCarClassCode() == null) {
                // A class known only by id is completed from the local database.
                DbProvider db = new DbProvider(getActivity());
                CarClassObj cc = db.getCarClass(getReservation().getCarClass().getCarClass().getCarClassId());
                getReservation().setCarClass(cc, false);
            }
            // checkCarClass can refuse the class, which aborts, or move the date, which stores the
            // new date and requests the car again on the handler.
            if (!ReservationFragmentUtils.checkCarClass(getInternalContext(), getReservation(),
                    requestACarOnClickListener, view, new ReservationFragmentUtils.CheckCarClassCallback() {
                        //When the reservation date is changed by the car class check, request the car again
                        @Override
                        public void onChangeReservationReqDtm(Date newDtm) {
                            getReservation().setReqDatetime(newDtm);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestACarOnClickListener.onClick(view);
                                }
                            });
                        }
                    })) {
                //UNBLOCK UI AND SHOW BACK PANEL
                unblockUIAndShowSlidingPanelBack();
            } else {
                //HIDE OR COLLAPSE PANEL WHILE SUBMITTING
                if (getReservation().getStatus() == Reservation.ReservationStatus.NEW) {
                    // NEW rides hide the panel while submitting; saved rides collapse it.
                    hideSlidingPanelWithAnimation(true);
                } else {
                    setSlidingPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }

                // ASAP rides drop any stored date before submitting; false passes the second
                // argument of setReqDatetime.
                if (getReservation().isASAP()) {
                    getReservation().setReqDatetime(null, false);
                }

                //Submit reservation
                ReservationFragmentUtils.submitReservation(getInternalContext(), getReservation(), submitReservationCallback);

            }

        }
    }

    private void updateReservationFromServer(Reservation reservation) {
        if (getReservation() != null && getActivity() != null) {
            // Inputs are disabled while the job is fetched. Both outcomes enable them again.
            setUIElementsEnabled(false);
            ReservationUtils.GetJob(getActivity(),
                    AppState.getInitParameters(getActivity()).getDeviceId(),
                    getReservation().getCustId(),
                    getReservation().getJobId(), new ReservationUtils.GetJobCallback() {
                        @Override
                        public void onSuccess(Ws_JobObj ws_jobObj) {
                            setUIElementsEnabled(true);
                            if (getReservation() != null && ws_jobObj != null) {
                                // The server's job is merged into the current ride, and payment,
                                // addresses and markers are redrawn. The bar is not reset (false).
                                getReservation().updateReservation(ws_jobObj);
                                paymentOptionsView.setPaymentInfo(getReservation());
                                if (getAddressBarView() != null && getReservation().getAddrList() != null) {
                                    getAddressBarView().setAddresses(getReservation().getAddrList(), getReservation().getStatus(), false);
                                    moveToLocationOnMapAndDrawMarkers();
                                }
                            }
                        }
                        @Override
                        public void onError(String errorMsg) {
                            setUIElementsEnabled(true);
                        }
                    });
        }
    }

    private void removeAllActionButtons() {
        // Clears only the card; the main button slot keeps its button until it is replaced.
        for(ActionButtonWrapper actionButtonWrapper : actionButtonSet) {
            secondaryActionButtonLinearLayout.removeView(actionButtonWrapper.getActionButton());
        }
        actionButtonSet.clear();
    }

    private void replaceMainActionButtonWithPlaceHolder() {
        // The arrow is hidden, and a placeholder with large text takes the main slot. Tapping it
        // opens the card, since it uses the secondary button's listener.
        mainActionButtonContainer.showSecondaryButton(false);
        addActionButton(LSReservationActionButton.ActionButtonType.SHOW_PLACE_HOLDER,
                true, secondaryButtonOnClickListener, false,
                true);
    }

    private void addActionButton(LSReservationActionButton.ActionButtonType actionButtonType,
                                 boolean asMainButton, View.OnClickListener listener) {
        // The short form adds the button to the card as well, with normal text.
        addActionButton(actionButtonType, asMainButton, listener, true, false);
    }

    private void addActionButton(LSReservationActionButton.ActionButtonType actionButtonType,
                                 boolean asMainButton, View.OnClickListener listener,
                                 boolean addToSecondaryContainer, boolean addMainButtonWithLargeText) {
        // A main button replaces whatever sat in the main slot.
        if (asMainButton) {
            mainActionButtonContainer.addNewMainButton(actionButtonType, listener,
                    addMainButtonWithLargeText);
        }
        if (addToSecondaryContainer) {
            // Card buttons are 50 dp high and full width.
            LSReservationActionButton button = createActionButton(actionButtonType, listener);
            setSecondaryButtonLayoutParam(button);
            secondaryActionButtonLinearLayout.addView(button);
            actionButtonSet.add(new ActionButtonWrapper(button, actionButtonType.iconName, listener));

            // The arrow shows once the card holds more than one button. Reorder plus ride back
            // (two buttons) shows it.
            boolean showMainButtonArrow = actionButtonSet.size() > 1 ? true : false;
            mainActionButtonContainer.showSecondaryButton(showMainButtonArrow);
        }
    }

    private void showCardViewWithActionButtons() {
        // While the card shows, touches on the main layout are intercepted, so a tap anywhere
        // closes it.
        mainRelativeLayout.setInterruptTouchEvents(true);
        setSlidingPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        ((RelativeLayout) mainRelativeLayout.getParent()).setBackgroundColor(Color.parseColor("#000000"));
        // Dims the screen: the parent turns black and the main layout fades to half alpha.
        mainRelativeLayout.setAlphaWithAnimation(0.5f, null);
        Animation showCardViewAnimation = AnimationUtils.loadAnimation(getInternalContext(), R.anim.show_card_view_animation);

        secondaryActionButtonContainer.setVisibility(View.VISIBLE);
        showCardViewAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        secondaryActionButtonContainer.startAnimation(showCardViewAnimation);
    }

    private void hideCardViewWithActionButtons() {
        // Does nothing when the card is already gone. Visibility becomes GONE only at the end of
        // the animation, so a call made during the animation starts it again.
        if (secondaryActionButtonContainer.getVisibility() != View.GONE) {
            // Restores full alpha and sets the parent background back to white once the fade ends.
            mainRelativeLayout.setAlphaWithAnimation(1.0f, new OnAnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    ((RelativeLayout) mainRelativeLayout.getParent()).setBackgroundColor(Color.parseColor("#ffffff"));
                }
            });
            mainRelativeLayout.setInterruptTouchEvents(false);

            Animation hideCardViewAnimation = AnimationUtils.loadAnimation(getInternalContext(), R.anim.hide_card_view_animation);
            hideCardViewAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    secondaryActionButtonContainer.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            secondaryActionButtonContainer.startAnimation(hideCardViewAnimation);
        }
    }

    private void setSecondaryButtonLayoutParam(TrButton button) {
        LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) DisplayUtils.dp2pixel(getInternalContext(), 50.0f));
        button.setLayoutParams(linearParam);
    }

    private LSReservationActionButton createActionButton(LSReservationActionButton.ActionButtonType actionButtonType, View.OnClickListener clickListener) {
        LSReservationActionButton button = new LSReservationActionButton(getInternalContext(), actionButtonType);
        button.setOnClickListener(clickListener);
        return button;
    }

    private void setCurrentActionButton() {
        // Rebuilds every action button from the ride's status, and throws when no ride is set.
        assertNull(getReservation());
        removeAllActionButtons();
        boolean arrivedAndGotLuggageButtonAdded = false;
        // NEW rides get one submit button: REQUEST_A_CAR for ASAP rides and CREATE_RESERVATION for
        // scheduled ones.
        if (getReservation().getStatus() == Reservation.ReservationStatus.NEW) {
            Logger.print(TAG, "request car button was added");
            if (getReservation() != null && !getReservation().isASAP()) {
                addActionButton(LSReservationActionButton.ActionButtonType.CREATE_RESERVATION, true, requestACarOnClickListener);
            } else {
                addActionButton(LSReservationActionButton.ActionButtonType.REQUEST_A_CAR, true, requestACarOnClickListener);
            }
        } else if (getReservation().getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED) {
            // The arrived button needs job info, an airport pick-up, a customer not yet arrived,
            // the option enabled, and a pickup that is unknown or due within the configured
            // minutes. With 30 configured minutes, a pickup in 20 minutes qualifies (20×60000 <
            // 30×60000), and so does a past one.
            if (getReservation().hasJobInfo() && getReservation().isAirportPU() && !getReservation().isCustomerArrived() &&
                    (getReservation().getReqDatetime() == null || (getReservation().getReqDatetime().getTime() - System.currentTimeMillis()) < (AppState.getInitParameters(getInternalContext()).getShowCustArrivedBeforeMinutes() * 60 * 1000)) &&
                    AppState.getInitParameters(getInternalContext()).isShowArrivedGotLuggage()) {

                // With isECL set and a pick-up that is not inside, the button reads READY_TO_GO;
                // otherwise ARRIVED_AND_GOT_LUGGAGE.
                if(getContext() != null && AppState.getInitParameters(getContext()).isECL() &&
                        getReservation().getPUAddress() != null && !getReservation().getPUAddress().getInside()) {
                    addActionButton(LSReservationActionButton.ActionButtonType.READY_TO_GO, false, customerArrivedClickListener);
                } else {
                    addActionButton(LSReservationActionButton.ActionButtonType.ARRIVED_AND_GOT_LUGGAGE, false, customerArrivedClickListener);
                }

                arrivedAndGotLuggageButtonAdded = true;
            }
            // Reorder and ride back on future bookings depend on init parameters. Ride back also
            // needs a real drop-off.
            if (AppState.getInitParameters(getInternalContext()).isShowReorderRideOnCurrentJob()) {
                addActionButton(LSReservationActionButton.ActionButtonType.REORDER_RIDE, false,  orderRideOnClickListener);
            }
            if (getReservation().getDOAddress() != null && !getReservation().getDOAddress().isAsDirected() &&
                    AppState.getInitParameters(getInternalContext()).isShowOrderRideBackCurrentJob()) {
                addActionButton(LSReservationActionButton.ActionButtonType.ORDER_A_RIDE_BACK, false, orderRideBackOnClickListener);
            }
        } else if (getReservation().getStatus() != Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER && getReservation().getStatus() != Reservation.ReservationStatus.NEW &&
                getReservation().getStatus() != Reservation.ReservationStatus.FUTURE_SUBMITTED) {
            // Rides past the search (assigned and later) always offer reorder, and ride back when
            // the drop-off is real.
            addActionButton(LSReservationActionButton.ActionButtonType.REORDER_RIDE, false,  orderRideOnClickListener);
            if(getReservation().getDOAddress() != null && !getReservation().getDOAddress().isAsDirected()) {
                addActionButton(LSReservationActionButton.ActionButtonType.ORDER_A_RIDE_BACK, false, orderRideBackOnClickListener);
            }
            // The main slot otherwise keeps the previous status's button (CANCEL RIDE while looking
            // for a driver); cancel below takes it back where it is offered.
            replaceMainActionButtonWithPlaceHolder();
        }
        // Cancel applies to future bookings and driver searches, and to assigned or on-location
        // rides when their options allow it. The master cancel option must also be on.
        if (getReservation().getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED ||
                getReservation().getStatus() == Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER ||
                (getReservation().getStatus() == Reservation.ReservationStatus.CAR_ASSIGNED &&
                        AppState.getInitParameters(getInternalContext()).isShowCancelCarAssigned()) ||
                (getReservation().getStatus() == Reservation.ReservationStatus.ON_LOCATION &&
                        AppState.getInitParameters(getInternalContext()).isShowCancelCarOnLocation())) {
            if (AppState.getInitParameters(getInternalContext()).isShowCancelCurrentJob()) {
                addActionButton(LSReservationActionButton.ActionButtonType.CANCEL_RIDE, true,cancelReservationOnClickListener);
                // On a future booking without the arrived button, cancel stays in the card and the
                // main slot gets the placeholder. With the arrived button, that button takes the
                // main slot.
                if (getReservation().getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED && !arrivedAndGotLuggageButtonAdded) {
                    replaceMainActionButtonWithPlaceHolder();
                } else if(arrivedAndGotLuggageButtonAdded) {
                    //Arrived button becomes the main button
                    if(getContext() != null && AppState.getInitParameters(getContext()).isECL() &&
                            getReservation().getPUAddress() != null && !getReservation().getPUAddress().getInside()) {
                        mainActionButtonContainer.addNewMainButton(LSReservationActionButton.ActionButtonType.READY_TO_GO,
                                customerArrivedClickListener, false);
                    } else {
                        mainActionButtonContainer.addNewMainButton(LSReservationActionButton.ActionButtonType.ARRIVED_AND_GOT_LUGGAGE,
                                customerArrivedClickListener, false);
                    }
                }
            }
        }
    }

    private void fixUIAfterReservationCanceled() {
        // The cancelled ride is stored locally before the screen resets.
        DbProvider db = new DbProvider(getInternalContext());
        db.saveReservation(getReservation());
        if (getActivity() != null)
            ToastUtils.showNotification(getActivity(), "Ride #" + getReservation().getJobId() + " was cancelled", Toast.LENGTH_SHORT);
        getProgressActivity().hideProgress();
        // A JobMapActivity host also removes the ride's calendar event.
        if (getInternalContext() instanceof JobMapActivity) {
            ((JobMapActivity) getInternalContext()).deleteGoogleCalendarEvent();
        }
        // Rows are unlocked for the cancelled state, then the activity resets to a new ride.
        setUIElementsToBeEnableToEdit(getReservation());

        //STOP OBSERVE FOR THIS RESERVATION
        getReservationMonitor().removeReservation(getReservation(), reservationMonitorListener);

        ((IReservationActivity)getInternalContext()).resetReservation();
    }

    private void setTitleGen() {
        // Does nothing before the UI is ready. Unsaved rides clear the title.
        if (isUIReady()) {
            if (getReservation().getJobId() <= 0) {
                ((ReservationActivity2) getInternalContext()).setActionBarTitle(null);
            } else {
                // Saved rides show "#<id> - <status>". A status title longer than 23 characters
                // passes 11 instead of 14.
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

    @Override
    public void resetReservationFragmentUI() {
        // Resets the screen for a fresh ride: monitoring stops, the car loader is forced, and the
        // bar, rows, map and panel return to their start state.
        if (getReservation() != null) {
            getReservationMonitor().removeReservation(getReservation(), reservationMonitorListener);
        }

        // A NEW ride lets the first-settle row clearing run again.
        if (getReservation() != null && getReservation().getStatus() == Reservation.ReservationStatus.NEW) {
            isMovingPanelPreparedForShowing = false;
        }
        carInfoLoader.setCallback(carInfoLoaderCallback);
        // Forces an immediate car request so nearby cars show at once.
        carInfoLoader.forceRequest();

        getAddressBarView().resetAddressView();

        dateAndTimeMovingPanelView.setDate(null);

        setUIElementsToBeEnableToEdit(getReservation());

        setDriverPanelSizeAndVisibilityOnStatusChange(getReservation().getStatus());
        // A fresh ride does not ask before Back until it first reaches IN_ACTIVE.
        setRequestToCreateNewReservationHaveToBeAsked(false);


        // Clears the car display and ETA and removes padding, when the map exists.
        if (mapView != null && mapView.getGoogleMap() != null) {
            mapView.hideETAFromCar();
            mapView.setShowOneCar(false);
            mapView.resetData("resetReservationFragmentUI");
            mapView.setGoogleMapPadding(0, 0, 0, 0);
        }

        if (myLocationBtn != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) myLocationBtn.getLayoutParams();
            // The button returns to 25 dp from the bottom.
            params.bottomMargin = (int) DisplayUtils.dp2pixel(getActivity(), 25.0F);
        }

        if (getReservation() != null) {

            // The button container slides down and the panel hides.
            animateDetailsPanelDown();
        }


        // Ends on the device fix, when one is known.
        if (mapView != null && mapView.getGoogleMap() != null && myLocation != null) {
            mapView.setCameraPosition(myLocation.getLatitude(), myLocation.getLongitude(), true);
        }
    }

    private void setRequestToCreateNewReservationHaveToBeAsked(boolean requestToCreateNewReservationHaveToBeAsked) {
        this.requestToCreateNewReservationHaveToBeAsked = requestToCreateNewReservationHaveToBeAsked;
    }

    private boolean isRequestToCreateNewReservationHaveToBeAsked() {

        return requestToCreateNewReservationHaveToBeAsked;
    }

    private void startCarsAnimation(LatLng location, boolean exitOnEmptyList) {
        Logger.print(TAG, "startCarsAnimation " + exitOnEmptyList);
        if (location != null) {
            // Closest cars of every class (null filter) are taken from the shared car store around
            // the anchor.
            mapView.setAnchorLocationToShowClosestCars(location);
            Map<CarKey, LinkedList<CarListEntry>> carMap = CarListStoreFactory.getInstance().getClosestCars(null, location.latitude, location.longitude, 100, 32000, false);
            // With no cars, exitOnEmptyList decides: true returns and keeps the current display;
            // false sets the pin's ETA to -1 and continues.
            if (carMap == null || carMap.isEmpty()) {
                if (exitOnEmptyList) {

                    return;
                }
                getMapTargetView().setEta(-1);
            } else {
                // Cars found force a fresh ETA, measured from the camera centre.
                setETA(new LatLng(mapView.getCameraPosition().latitude, mapView.getCameraPosition().longitude), carMap, "carInfoLoader.onRequestFinished", true);
            }
            List<Ws_CarInfo> carList = new ArrayList<>();
            // Every stored entry of every car is handed to the animator, not only the latest one.
            for (CarKey carKey : carMap.keySet()) {
                LinkedList<CarListEntry> carListEntries = carMap.get(carKey);
                if (carListEntries != null && !carListEntries.isEmpty()) {
                    for (CarListEntry entry : carListEntries) {
                        carList.add(entry.getCarInfo());
                    }
                }
            }

            // Nearby cars are shown as a group, not the single-car mode.
            mapView.setShowOneCar(false);
            Logger.print(TAG, "startCarsAnimation cars added to animation " + carList.size());
            mapView.addCarsToAnimate(carList);
        }
    }

    private LatLng getLocationToShowCars() {
        LatLng tempLocation = null;

        // As written, the pick-up anchors the cars unless the pick-up itself is being edited on
        // the map. In that case the camera centre is used, so the cars follow the pin.
        if ((getAddressBarView() != null && getAddressBarView().getAddressBarState() != ILSMobileAddressBarView.LSAddressBarState.EDIT_ON_MAP) ||
                getAddressBarView().getAddressTypeOfCurentSearchItem() != AddressItemView.AddressItemType.PICK_UP_ADDRESS_ITEM) {
            if (getReservation() != null && getReservation().getPUAddress() != null) {
                tempLocation = new LatLng(getReservation().getPUAddress().getLat(), getReservation().getPUAddress().getLon());
            }
        }
        // With no pick-up, the camera centre is the fallback.
        if (tempLocation == null && mapView != null) {
            tempLocation = new LatLng(mapView.getCameraPosition().latitude, mapView.getCameraPosition().longitude);
        }
        return tempLocation;
    }

    private void setETA(final LatLng latLng, Map<CarKey, LinkedList<CarListEntry>> cars, final String caller, boolean force) {
        Logger.print(TAG, "setEta was called  by " + caller + " for etaTime = " + etaTime + ", etaLat = " + etaLat + ", etaLon = " + etaLon + ", etaCarClass = " + etaCarClass + ", ts = " + System.currentTimeMillis());

        // Skip when a recent ETA for the same place and car class is still valid, or when there are no cars
        if (!force && etaTime != 0 && (etaLat != 0.0 || etaLon != 0.0) && (!isMovedMapEnough || isMovingMap)
                && AppState.getCurrentReservation(getInternalContext()).getCarClass().getCarClass().getCarClassId().equals(etaCarClass)
                || cars == null) {
            // As written, the skip applies when cars is null, or when the call is not forced, an
            // earlier request with a stored place exists, the map has not moved enough (or is
            // moving) and the class matches.
            Logger.print(TAG, "setEta() - skip eta call");
            return;
        }
        // A real request clears the moved-enough flag; the next onMapMovedEnough sets it again.
        isMovedMapEnough = false;

        // A random id marks this request in ETARequestSet.
        final String reqId = StringUtils.randomString(20, true, true);
        ETARequestSet.add(reqId);


        // The place and class are recorded before the request, so a second call during the request
        // can already be skipped.
        etaTime = System.currentTimeMillis();
        etaLat = latLng.latitude;
        etaLon = latLng.longitude;
        etaCarClass = AppState.getCurrentReservation(getInternalContext()).getCarClass().getCarClass().getCarClassId();

        final List<Ws_CarInfo> carList = new ArrayList<>();
        for (Map.Entry<CarKey, LinkedList<CarListEntry>> entry : cars.entrySet()) {
            // Only the latest entry of each car counts for ETA.
            CarListEntry carListEntry = entry.getValue().peekLast();
            if (carListEntry != null && carListEntry.getCarInfo() != null) {
                carList.add(carListEntry.getCarInfo());
            }

        }
        // With no positions, only this request's id is removed, and the ETA clears when no other
        // request is pending.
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
        // With more than ten cars, the list is sorted nearest first and only the front of it is
        // sent.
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

                // Takes the smallest minute value. 9999999 stands for no result and becomes -1.
                // ETAs 7, 4 and 12 show 4.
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
                // Posted to the handler. Removing the id here and writing only when the set is
                // empty lets the last pending request decide the pin.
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
                // Errors also clear the ETA, unless another request is still pending.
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

    private boolean isLocationChange(LatLng l1, LatLng l2) {
        // The LatLng form uses a threshold of 3 and the Location form 15, both in
        // GPSUtils.distFrom's units. Each is true when the distance is above its threshold.
        return GPSUtils.distFrom(l1.latitude, l1.longitude, l2.latitude, l2.longitude) > 3;
    }

    private boolean isLocationChange(Location l1, Location l2) {
        return GPSUtils.distFrom(l1.getLatitude(), l1.getLongitude(), l2.getLatitude(), l2.getLongitude()) > 15;
    }

    public void setRideFromTheList(boolean rideFromTheList) {
        isRideFromTheList = rideFromTheList;
    }

    private void blockAllViews(boolean block) {
        // Only an IReservationActivity host can block its child views.
        if (getActivity() instanceof IReservationActivity) {
            ((IReservationActivity) getActivity()).blockChildViews(block, false);
        }
    }

    private void prepareMovingPanelForFirstAppearanceOnNewReservation() {
        // Clears date, comment and coupon and fills class, misc charges and payment for a NEW
        // ride, so a previous ride's values do not show.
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
        // Does nothing without an activity or when the toolbar call option is off.
        if (getActivity() == null || !AppState.getInitParameters(getActivity()).isCallDriverFromToolbar()) {

            return;
        } else if (getActivity() instanceof IReservationActivity) {
            // The call button is enabled only when the assigned car has a non-empty driver phone
            // number.
            if (getReservation() != null && getReservation().getJobInfo() != null && getReservation().getJobInfo().getCarInfo() != null
                    && getReservation().getJobInfo().getCarInfo().getDriverCell() != null && !getReservation().getJobInfo().getCarInfo().getDriverCell().isEmpty()) {

                ((IReservationActivity) getActivity()).enableToolBarCallButton(true);
            } else {
                ((IReservationActivity) getActivity()).enableToolBarCallButton(false);
            }
        }

    }

    /**
     * Carries the coordinates of the request, so processGeocoderResponse can drop replies for an
     * older camera centre.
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
     * Runs 500 ms after a camera event. It first checks for an airport under the centre and
     * otherwise reverse-geocodes it.
     */
    private class GeocoderRunnableAfterStop implements Runnable {
        private double lat, lon;

        GeocoderRunnableAfterStop(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        @Override
        public void run() {
            // Proceeds only if the camera is still exactly at the queued point and untouched, so a
            // burst of camera events ends in one lookup.
            if (lat == mapView.getCameraPosition().latitude && lon == mapView.getCameraPosition().longitude && !mapView.isMapTouched()) {
                try {
                    AirportUtils.getAirportByCoordCached(getInternalContext(), mapView.getCameraPosition().latitude, mapView.getCameraPosition().longitude, new AirportUtils.GetAirportByCoordCallback() {
                        @Override
                        public void onSuccess(Ws_AirportInfoList res) {
                            String airportCd = "";
                            double terminalDistance = 999999.0;
                            for (Ws_AirportInfo airportInfo : res.getAirports()) {
                                if (airportInfo.getPolygons() != null && airportInfo.getPolygons().size() > 0) {
                                    for (List<Ws_LatLng> polygonCoordinates : airportInfo.getPolygons()) {
                                        // The first airport polygon containing the centre wins,
                                        // and a new empty address becomes currentAddress.
                                        if (MathUtils.isPointInPolygon(new Ws_LatLng(mapView.getCameraPosition().latitude, mapView.getCameraPosition().longitude), polygonCoordinates)) {
                                            airportCd = airportInfo.getCode();
                                            setCurrentAddress(new Ws_Address());
                                            if (airportInfo.getTerminals() != null && airportInfo.getTerminals().size() > 0) {
                                                for (String key : airportInfo.getTerminals().keySet()) {
                                                    Ws_LatLng terminalCoordinates = airportInfo.getTerminals().get(key);
                                                    // Terminal distances are kept as a running minimum,
                                                    // and the terminal that sets a new minimum becomes
                                                    // the address's terminal. With T1 at 0.8 and T2 at
                                                    // 0.3, T2 wins; a later T3 at 0.5 does not. The
                                                    // address takes the airport's own coordinates.
                                                    double newDistance = MathUtils.calculateDistance(terminalCoordinates.getLon(), terminalCoordinates.getLat(), lon, lat);
                                                    terminalDistance = Math.min(terminalDistance, newDistance);
                                                    if (terminalDistance == newDistance) {
                                                        getCurrentAddress().setAirport(airportCd);
                                                        getCurrentAddress().setTerminal(key);
                                                        getCurrentAddress().setLon(airportInfo.getLongitude());
                                                        getCurrentAddress().setLat(airportInfo.getLatitude());
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }

                            // An airport shows in the bar at once. Otherwise, if the camera is
                            // still unchanged, the centre is reverse-geocoded in the background.
                            if (!"".equals(airportCd)) {
                                getAddressBarView().setCurrentLocationToDisplayWhileSearchingOnMap(getCurrentAddress());
                                getAddressBarView().showAddressBar(false);
                            } else if (lat == mapView.getCameraPosition().latitude && lon == mapView.getCameraPosition().longitude && !mapView.isMapTouched()) {

                                if (getInternalContext() != null) {
                                    DeviceUtils.executeAsyncTask(new GeocoderTask(getInternalContext(), mapView.getCameraPosition().latitude, mapView.getCameraPosition().longitude, new GeocoderCallback(mapView.getCameraPosition().latitude, mapView.getCameraPosition().longitude)));
                                }
                            }

                        }

                        @Override
                        public void onError(String msg) {
                            // If the airport lookup fails, reverse geocoding still runs, under the
                            // same unchanged-camera check.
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
