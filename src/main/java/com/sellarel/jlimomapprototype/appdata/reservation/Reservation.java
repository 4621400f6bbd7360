/*
 * Holds one ride booking around a Ws_JobObj and tells registered listeners when its data,
 * addresses or status change. A new booking is built through createNewReservation, which fills in
 * defaults from the stored car classes, the init parameters and the current profile's stored
 * payments. A booking from the server is wrapped from an existing job object or its JSON. The
 * usual flow is to edit fields through the setters, each of which fires the matching data-change
 * event, then validate with checkReservationRequirements, then submit. Fetched or stored fares are
 * kept in a map keyed by car class so prices can be looked up by id.
 */
package com.sellarel.jlimomapprototype.appdata.reservation;

import android.content.Context;
import android.graphics.Bitmap;

import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.PaymentUtils;
import com.sellarel.jlimomapprototype.utils.ProfileUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.CarClassObj;
import com.sellarel.jlimomapprototype.utils.database.obj.JobFareObj;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.Ws_Coupon;
import com.sellarel.ws.obj.Ws_Fare;
import com.sellarel.ws.obj.Ws_InitParam;
import com.sellarel.ws.obj.Ws_MiscCharge;
import com.sellarel.ws.obj.Ws_MiscChargeLkupItem;
import com.sellarel.ws.obj.airport.Ws_AirportInfo;
import com.sellarel.ws.obj.car.Ws_CarPrice;
import com.sellarel.ws.obj.car.Ws_CarPrices;
import com.sellarel.ws.obj.job.Ws_JobInfo;
import com.sellarel.ws.obj.job.Ws_JobObj;
import com.sellarel.ws.obj.payment.Ws_CreditCardInfo;
import com.sellarel.ws.obj.payment.Ws_Payment;
import com.sellarel.ws.obj.payment.account.Ws_AcctReq;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Reservation {

	public static final String TAG = Reservation.class.getCanonicalName();

	/**
	 * Tags passed to onReservationDataChanged, so a listener can tell which part of the booking
	 * changed.
	 */
	public static enum ReservationDataType {PAYMENT, PU_ADDR, DO_ADDR, STOP_ADDR, PASSENGER, LUGGAGE, COMMENT, REQ_DTM, MISC_CHRG, COUPON,CAR_CLASS,DRIVER_PICTURE}
	/**
	 * Each status pairs a short server code with display titles; only LOOKING_FOR_A_DRIVER has a
	 * secondary title.
	 */
	public static enum ReservationStatus {
		NEW("NEW", "FUTURE RIDE", null),
		FUTURE_SUBMITTED("FSD", "FUTURE RIDE", null),
		LOOKING_FOR_A_DRIVER("LFD", "LOOKING FOR A DRIVER", "YOUR CAR IS BEING DISPATCHED TO YOU"),
		CANCELLED("C", "CANCELLED", null),
		CAR_ASSIGNED("CA", "ON THE WAY", null),
		ON_LOCATION("OL", "ON LOCATION", null),
		PICKED_UP("PU", "ON TRIP", null),
		DROPPED_OFF("DO", "COMPLETED", null);
		private final String code;
		private final String title;
		private final String secondaryTitle;
		ReservationStatus(String code, String title, String secondaryTitle){
			this.code = code;
			this.title = title;
			this.secondaryTitle = secondaryTitle;
		}
		public String getCode(){
			return code;
		}
		/**
		 * Falls back to the main title when the secondary one is absent. For example,
		 * CAR_ASSIGNED.getTitle(true) gives "ON THE WAY", while
		 * LOOKING_FOR_A_DRIVER.getTitle(true) gives "YOUR CAR IS BEING DISPATCHED TO YOU".
		 */
		public String getTitle(boolean secondary){
			return secondary && secondaryTitle != null ? secondaryTitle : title;
		}
		/**
		 * Maps a server code back to its status by exact, case-sensitive match; "PU" gives
		 * PICKED_UP. A null or unknown code throws IllegalArgumentException with no message.
		 */
		public static ReservationStatus parseCode(String code) throws IllegalArgumentException {
			if(code != null){
				if(NEW.code.equals(code)){
					return NEW;
				}else if(LOOKING_FOR_A_DRIVER.code.equals(code)){
					return LOOKING_FOR_A_DRIVER;
				}else if(FUTURE_SUBMITTED.code.equals(code)){
					return FUTURE_SUBMITTED;
				}else if(CANCELLED.code.equals(code)){
					return CANCELLED;
				}else if(CAR_ASSIGNED.code.equals(code)){
					return CAR_ASSIGNED;
				}else if(ON_LOCATION.code.equals(code)){
					return ON_LOCATION;
				}else if(PICKED_UP.code.equals(code)){
					return PICKED_UP;
				}else if(DROPPED_OFF.code.equals(code)){
					return DROPPED_OFF;
				}
			}
			throw new IllegalArgumentException();
		}
	}

	/**
	 * No-op adapter, so callers can override just the callback they need.
	 */
	public static class SimpleReservationStatusListener implements ReservationStatusListener{
		@Override public void onStatusChanged(Reservation r, ReservationStatus status) {}
	}
	public interface ReservationStatusListener {
		public void onStatusChanged(Reservation r, ReservationStatus status);
	}

	public static class SimpleReservationListener implements ReservationListener{
		@Override public void onReservationReset() {}
		@Override public void onCarClassChanged(CarClassObj carClass) {}
		@Override public void onReservationDataChanged(ReservationDataType type) {}
	}
	public static interface ReservationListener {
		public void onReservationReset();
		public void onCarClassChanged(CarClassObj carClass);
		public void onReservationDataChanged(ReservationDataType type);

	}

	public static class SimpleReservationAddrListener implements ReservationAddrListener{
		@Override public void onPUChanged(Ws_Address puAddr) {}
		@Override public void onDOChanged(Ws_Address doAddr) {}
		@Override public void onStopAddrChanged(int position, Ws_Address newOne) {}
	}
	public static interface ReservationAddrListener {
		public void onPUChanged(Ws_Address puAddr);
		public void onDOChanged(Ws_Address doAddr);
		public void onStopAddrChanged(int position, Ws_Address newOne);

	}

	/**
	 * Every getter and setter below reads or writes this object directly; it is replaced wholesale
	 * by updateReservation.
	 */
	private Ws_JobObj jobObj;

	/**
	 * The copy-on-write lists let a listener add or remove itself while an event is being
	 * delivered, because the for-each loops iterate over a snapshot.
	 */
	private final List<ReservationListener> listenerList = new CopyOnWriteArrayList<ReservationListener>();
	private final List<ReservationAddrListener> addrListenerList = new CopyOnWriteArrayList<ReservationAddrListener>();
	private final List<ReservationStatusListener> statusListener = new CopyOnWriteArrayList<ReservationStatusListener>();


	private ReservationSettingMap settingMap;

	/**
	 * Flag stored for callers; nothing in this class reads it.
	 */
	private boolean isPassengerAndLuggageConfirmed = false;

	/**
	 * Starts at NEW and changes only through setStatus, which notifies the status listeners.
	 */
	private ReservationStatus reservationStatus = ReservationStatus.NEW;

	private final Context context;

	private Bitmap driverImage;


	/**
	 * Counter kept for callers; this class only stores it.
	 */
	private int imageCallCount = 0;

	/**
	 * Last price response from recalculatePrices; carPriceMap below is the keyed view used by
	 * getPrice.
	 */
	private Ws_CarPrices carPrices = null;
	private Map<String, Ws_CarPrice> carPriceMap = new HashMap<String, Ws_CarPrice>();

	public Context getContext() {
		return context;
	}


	/**
	 * Private, so a fresh booking with defaults can only come from createNewReservation.
	 */
	private Reservation(Context context){
		Logger.print(TAG, "Reservation(context) was called");
		this.context = context;
		initReservation();
	}

	public static Reservation createNewReservation(Context context){
		Logger.print(TAG, "createNewReservation() was called");
		Reservation instance = new Reservation(context);
		instance.fireOnReservationReset();
		return instance;
	}

	/**
	 * Parses the JSON with GsonUtils and delegates, so the reservation keeps the server's data
	 * without applying any defaults.
	 */
	public Reservation(Context context, String jobObjJson){
		this(context, GsonUtils.fromJson(jobObjJson, Ws_JobObj.class));
	}

	/**
	 * Unlike the private constructor, this skips initReservation, leaving car class, passengers
	 * and payment exactly as in jobObj.
	 */
	public Reservation(Context context, Ws_JobObj jobObj){
		this.context = context;
		settingMap = new ReservationSettingMap();
		this.jobObj = jobObj;
	}

	public void updateReservation(Ws_JobObj jobObj){
		this.jobObj = jobObj;
	}

	/**
	 * Defaults are applied in this order: customer id, then the first visible car class, then the
	 * passenger and luggage counts, then the payment. When forced selection is on, passengers and
	 * luggage are set to -1, which checkReservationRequirements later reports as
	 * NO_PASSENGER_AMOUNT. This needs a current profile, because getCustId is called on it without
	 * a null check.
	 */
	private void initReservation(){
		Logger.print(TAG, "initReservation() was called");
		jobObj = new Ws_JobObj();
		jobObj.setCustId(AppState.getCurrentProfile(getContext()).getCustId());
		settingMap = new ReservationSettingMap();
		DbProvider db = new DbProvider(getContext());
		List<CarClassObj> carClasses = db.getVisibleCarClasses();
		if (carClasses.size() > 0) jobObj.setCarClass(carClasses.get(0).getCarClass());
		if (AppState.getInitParameters(getContext()).isForcePassengerAndLuggageSelection()){
			jobObj.setPassengers(-1);
			jobObj.setLuggage(-1);
		} else {
			jobObj.setPassengers(1);
			jobObj.setLuggage(0);
		}
		setDefaultPayment();
	}

	/**
	 * Only acts when there is no payment yet or the payment type is "CA", so a card or account the
	 * user already chose is never replaced.
	 */
	public void setDefaultPayment(){
		if(jobObj.getPayment() == null || "CA".equals(jobObj.getPayment().getType())){
			boolean hasAccount;
			// In non-Legend mode, cash is chosen only for a guest (no profile, or custId <= 0)
			// when cash is enabled. A signed-in customer gets the stored default payment. A guest
			// with cash disabled keeps the current payment.
			if(!AppState.getInitParameters(getContext()).isLegend()){
				if(AppState.getInitParameters(getContext()).isEnableCashFOP()
						&& (AppState.getCurrentProfile(getContext()) == null || AppState.getCurrentProfile(getContext()).getCustId() <= 0)){//CASH
					jobObj.setPayment(new Ws_Payment());
					jobObj.getPayment().setType("CA");
				}else if(AppState.getCurrentProfile(getContext()) == null || AppState.getCurrentProfile(getContext()).getCustId() > 0){//NON_CASH
					jobObj.setPayment(getDefaultPayment());
				}
			}else{//Legend
				// A Legend guest can book on a device-stored account, but only when both the
				// account id and the password are non-blank. That account id fills the "CH"
				// payment's name and details.
				if(AppState.getCurrentProfile(getContext()).getCustId() <= 0){
					PaymentUtils.AccountHolder account = DeviceUtils.getAccount(getContext());
					if(account != null && account.accountId != null && !account.accountId.trim().isEmpty() && account.password != null && !account.password.trim().isEmpty()){
						Ws_Payment payment = new Ws_Payment();
						payment.setType("CH");
						payment.setDetails(account.accountId);
						payment.setName(account.accountId);
						jobObj.setPayment(payment);
					}
				}else{
					// A signed-in customer who has an account gets an account-type payment: the
					// default payment if it is one, otherwise the first stored payment of account
					// type. If none is found, the payment stays unchanged.
					hasAccount = PaymentUtils.hasAccount(getContext(), AppState.getCurrentProfile(getContext()).getCustId());
					if(hasAccount){
						Ws_Payment payment = getDefaultPayment();
						if(!PaymentUtils.isAccount(payment.getType())){
							DbProvider db = new DbProvider(getContext());
							List<PaymentObj> paymentObjList = db.getPaymentObjList(AppState.getCurrentProfile(getContext()).getCustId());
							for(PaymentObj pObj : paymentObjList){
								if(pObj.getPaymentType() != null && PaymentUtils.isAccount(pObj.getPaymentType())){
									jobObj.setPayment(paymentObj2WsPayment(pObj));
									break;
								}
							}
						}else{
							jobObj.setPayment(payment);
						}
					}else{
						jobObj.setPayment(getDefaultPayment());
					}
				}
			}
		}
	}


	/**
	 * Returns the profile's stored default payment, or a payment of type "CA" when there is no
	 * profile or no stored default; it never returns null.
	 */
	private Ws_Payment getDefaultPayment(){
		DbProvider db = new DbProvider(getContext());
		PaymentObj payment = AppState.getCurrentProfile(getContext()) == null ? null
				: db.getDefaultPayment(AppState.getCurrentProfile(getContext()).getCustId());
		Ws_Payment wsp = new Ws_Payment();
		if(payment != null){
			wsp = paymentObj2WsPayment(payment);
		}else{
			wsp.setType("CA");
		}
		return wsp;
	}

	/**
	 * The display string fills both name and details, and the stored sequence number is cast to
	 * int for the web-service object. A null input gives null.
	 */
	private Ws_Payment paymentObj2WsPayment(PaymentObj payment){
		Ws_Payment wsp;
		if(payment == null){
			wsp = null;
		}else{
			wsp = new Ws_Payment();
			wsp.setName(payment.getDisplayStr());
			wsp.setDetails(payment.getDisplayStr());
			wsp.setSeq((int) payment.getFopSeqNum());
			wsp.setType(payment.getPaymentType());
		}
		return wsp;
	}

	public void setPUAddress(Ws_Address addr){
		jobObj.setPUAddress(addr);
		firePUChanged(addr);
	}

	public void setDOAddress(Ws_Address addr){
		jobObj.setDOAddress(addr);
		fireDOChanged(addr);
	}

	public boolean isBTH(){
		return jobObj.getDOAddress() != null && jobObj.getDOAddress().isBthAddress();
	}

	/**
	 * Does nothing, and fires nothing, while no drop-off address is set.
	 */
	public void setBTH(boolean isBth){
		if(jobObj.getDOAddress() != null) {
			jobObj.getDOAddress().setBthAddress(isBth);
			fireDOChanged(jobObj.getDOAddress());
		}
	}

	/**
	 * Sets the hour count on the drop-off address; it is silently skipped when there is none.
	 */
	public void setBTHHoursAmount(int amount){
		if(jobObj.getDOAddress() != null) {
			jobObj.getDOAddress().setHours(amount);
			fireDOChanged(jobObj.getDOAddress());
		}
	}

	/**
	 * Fires with position -1 because the new stop has no index passed along; listeners get the
	 * added address.
	 */
	public void addStopAddress(Ws_Address addr){
		jobObj.addStopAddress(addr);
		fireStopChanged(-1, addr);
	}

	/**
	 * Fires with the removed index and a null address; the other removeStopAddress overload fires
	 * -1 with the removed address instead.
	 */
	public void removeStopAddress(int position){
		jobObj.removeStopAddress(position);
		fireStopChanged(position, null);
	}

	public Ws_Address getPUAddress(){
		return jobObj.getPUAddress();
	}

	public Ws_Address getDOAddress(){
		return jobObj.getDOAddress();
	}

	public ReservationSettingMap getSettingMap(){
		return settingMap;
	}

	public void addReservationStatusListener(ReservationStatusListener l){
		Logger.print("STATUS", "addReservationStatusListener " + (l == null ? "null" : l.toString()));
		// Null and duplicate listeners are ignored, so adding the same listener twice still gives
		// only one callback.
		if(l != null && !statusListener.contains(l)) statusListener.add(l);
	}

	public void removeReservationStatusListener(ReservationStatusListener l){
		Logger.print("STATUS", "removeReservationStatusListener " + (l == null ? "null" : l.toString()));
		statusListener.remove(l);
	}

	/**
	 * Each listener receives the current status read at call time, not a value passed in.
	 */
	public void fireReservationStatusChanged(){
		Logger.print("STATUS", "fireReservationStatusChanged listener count is " + statusListener.size());
		for(ReservationStatusListener l : statusListener){
			Logger.print("STATUS", "fireReservationStatusChanged " + (l == null ? "null" : l.toString()));
			if(l != null) l.onStatusChanged(this, getStatus());
		}
	}

	public boolean isPassengerAndLuggageConfirmed() {
		return isPassengerAndLuggageConfirmed;
	}

	public void setPassengerAndLuggageConfirmed(boolean passengerAndLuggageConfirmed) {
		isPassengerAndLuggageConfirmed = passengerAndLuggageConfirmed;
	}

	public void addReservationListener(ReservationListener l){
		if(l != null && !listenerList.contains(l)) listenerList.add(l);
	}

	public void removeReservationListener(ReservationListener l){
		if(l != null) listenerList.remove(l);
	}

	public void resetReservationListener(){
		listenerList.clear();
	}

	public void addReservationAddrListener(ReservationAddrListener l){
		if(l != null && !addrListenerList.contains(l)) addrListenerList.add(l);
	}

	public void removeReservationAddrListener(ReservationAddrListener l){
		if(l != null) addrListenerList.remove(l);
	}

	public void resetReservationAddrListener(){
		addrListenerList.clear();
	}

	/**
	 * Address listeners are told first, then general listeners get a PU_ADDR data change, so one
	 * address edit produces both events.
	 */
	private void firePUChanged(Ws_Address puAddr){
		Logger.print(TAG, "firePUChanged() was called");
		for(ReservationAddrListener l : addrListenerList){
			if (l != null) l.onPUChanged(puAddr);
		}
		fireOnReservationDataChanged(ReservationDataType.PU_ADDR);
	}

	private void fireDOChanged(Ws_Address puAddr){
		Logger.print(TAG, "fireDOChanged() was called");
		for(ReservationAddrListener l : addrListenerList){
			if (l != null) l.onDOChanged(puAddr);
		}
		fireOnReservationDataChanged(ReservationDataType.DO_ADDR);
	}

	private void fireStopChanged(int position, Ws_Address stopAddr){
		Logger.print(TAG, "fireStopChanged() was called");
		for(ReservationAddrListener l : addrListenerList){
			if (l != null) l.onStopAddrChanged(position, stopAddr);
		}
		fireOnReservationDataChanged(ReservationDataType.STOP_ADDR);
	}

	/**
	 * Iterates by index rather than for-each. A fresh instance from createNewReservation has no
	 * listeners yet, so this only reaches listeners when called later.
	 */
	public void fireOnReservationReset(){
		Logger.print(TAG, "fireOnReservationReset() was called");
		if(listenerList != null && listenerList.size() > 0 ){
			for(int i = 0; i < listenerList.size(); i++){
				listenerList.get(i).onReservationReset();
			}

		}
	}

	private void fireOnReservationDataChanged(ReservationDataType type){
		Logger.print(TAG, "fireOnReservationDataChanged() was called");
		for(ReservationListener l : listenerList){
			if (l != null) l.onReservationDataChanged(type);
		}
	}

	/**
	 * Listeners are told only when both the old and the new class have ids and the ids differ, so
	 * the first selection notifies no one. The item must not be null, because item.getCarClass()
	 * is read unconditionally.
	 */
	public void setCarClass(CarClassObj item, boolean fireDataChange){
		boolean reservationChanged = false;
		if(jobObj.getCarClass() != null && item != null && item.getCarClass() != null
				&& jobObj.getCarClass().getCarClassId() != null && !jobObj.getCarClass().getCarClassId().equals(item.getCarClass().getCarClassId())){
			reservationChanged = true;
		}
		jobObj.setCarClass(item.getCarClass());
		if(reservationChanged){
			for(ReservationListener l : this.listenerList){
				if (l != null){
					l.onCarClassChanged(item);
					// When fireDataChange is false, only onCarClassChanged runs. The misc-charge
					// setter uses this so that a single MISC_CHRG event is fired instead.
					if(fireDataChange){
						l.onReservationDataChanged(ReservationDataType.CAR_CLASS);
					}
				}
			}
		}
	}

	public void setCarClass(CarClassObj item) {
		setCarClass(item, true);
	}

	public CarClassObj getCarClass(){
		// Wraps the job's car class in a new CarClassObj with id -1 on every call, so two calls
		// never return the same instance.
		return jobObj.getCarClass() != null ? new CarClassObj(-1L, true, jobObj.getCarClass()) : null ;
	}

	/**
	 * Checks run in order, and the first failure sets the message and error flag. The
	 * init-parameter checks run only when parameters exist, and they need a drop-off address to be
	 * present. When selection is not forced, a missing passenger count is repaired to 1 and
	 * luggage to 0 instead of reported; the repair fires a data change.
	 */
	public CheckStatusResult checkReservationRequirements(){
		CheckStatusResult res = new CheckStatusResult();
		Ws_InitParam ip = AppState.getInitParameters(getContext());
		if(ip != null) {
			if (ip.isRequireDestination() && getDOAddress().isAsDirected()) {
				res.setType(CheckStatusResult.CheckRequirementsErrorType.DESTINATION_REQUIRED);
				res.setMsg("Destination address is required");
			} else if (!ip.isEnableCashFOP()
					&& (getPayment() != null && "CA".equals(getPayment().getType()) || getPayment() == null)) {
				res.setType(CheckStatusResult.CheckRequirementsErrorType.CASH_FORBIDDEN);
				res.setMsg("Cash form of payment is not allowed. Add credit card please");
			} else if (getPassengers() <= 0) {
				if (ip.isForcePassengerAndLuggageSelection()) {
					res.setType(CheckStatusResult.CheckRequirementsErrorType.NO_PASSENGER_AMOUNT);
					res.setMsg("Please select passengers amount");
				} else {
					setPassengers(1);
				}
			} else if (getLuggage() < 0) {
				if (ip.isForcePassengerAndLuggageSelection()) {
					res.setType(CheckStatusResult.CheckRequirementsErrorType.NO_LUGGAGE_AMOUNT);
					res.setMsg("Please select luggage amount");
				} else {
					setLuggage(0);
				}
			}
		}
		// These car-class and payment rules set only a message, so getType() stays null for them.
		// Example: a "no cash" class with a cash payment fails with the class description
		// appended.
		if(!res.isError()){
			String paymentType = getPayment() != null ? getPayment().getType(): null;
			CarClassObj carClass = getCarClass();
			if(carClass != null && carClass.getCarClass() != null && carClass.getCarClass().getCarClassId() != null){
				if (paymentType != null) {
					if(PaymentUtils.isCash(paymentType) && carClass.getCarClass().isNoCash()){
						res.setMsg("Cash form of payment is not allowed for car class " + carClass.getCarClass().getCarClassDesc());
					}else if(PaymentUtils.isCreditCard(paymentType) && carClass.getCarClass().isNoCC()){
						res.setMsg("Credit card form of payment is not allowed for car class "+ carClass.getCarClass().getCarClassDesc());
					}else if(PaymentUtils.isAccount(paymentType) && carClass.getCarClass().isNoCh()){
						res.setMsg("Corporate account form of payment is not allowed for car class "+ carClass.getCarClass().getCarClassDesc());
					}
				} else {
					res.setMsg("Please select payment");
				}
			} else{
				res.setMsg("Please select car class");
			}
		}
		// An airport pickup without an inside/curbside choice is resolved here. Legend mode sets
		// inside to false only when the airport is marked no-inside-pickup, otherwise it asks the
		// user; non-Legend mode always sets it to false.
		if (!res.isError() && getPUAddress().isAirport() && getPUAddress().getInside() == null){
			if(AppState.getInitParameters(getContext()).isLegend()){
				DbProvider db = new DbProvider(getContext());
				Ws_AirportInfo ap = db.getAirportInfo(getPUAddress().getAirport());
				if(ap != null && ap.isNoInsidePickup()){
					getPUAddress().setInside(false);
				}else{
					res.setMsg("Please select airport pickup type - Curbside or Meet and Greet");
				}
			}else{
				getPUAddress().setInside(false);
			}
		}
		// A non-blank airport code with no terminal fails. This check does not require
		// isAirport(), unlike the one above.
		if(!res.isError() && getPUAddress().getAirport() != null && !getPUAddress().getAirport().trim().isEmpty()
				&& getPUAddress().getTerminal() == null){
			res.setMsg("Airport pick up - terminal information required");
			res.setType(CheckStatusResult.CheckRequirementsErrorType.TERMINAL_REQUIRED);
		}
		// A payment must exist here, since getPayment().getType() is called without a null check.
		// An empty card-info object is created first so the cvv lookup has something to read.
		if(!res.isError()
				&& AppState.getInitParameters(getContext()).isAskCvvOnJobSave()
				&& PaymentUtils.isCreditCard(getPayment().getType())){
			if(getPayment().getCreditCardInfo() == null){
				getPayment().setCreditCardInfo(new Ws_CreditCardInfo());
			}
			if(getPayment().getCreditCardInfo().getCvv() == null){
				res.setMsg("You must enter cvv for this credit card");
				res.setType(CheckStatusResult.CheckRequirementsErrorType.CVV_REQUIRED);
			}
		}
		return res;
	}

	public ReservationStatus getStatus() {
		return reservationStatus;
	}

	public void setStatus(ReservationStatus state) {
		this.reservationStatus = state;
		fireReservationStatusChanged();
	}

	public interface SubmitCallback {
		void onError(String msg);
		void onSuccess(Reservation reservation, boolean isReservation);
	}
	/**
	 * Validation runs first, and a failure is reported through callback.onError without
	 * submitting. With the login check enabled, submission waits for its asynchronous success;
	 * exceptions on that path go to onError, while on the direct path they propagate to the
	 * caller.
	 */
	public void submit(final SubmitCallback callback) throws Exception {
		CheckStatusResult checkStatusResult = checkReservationRequirements();
		if(checkStatusResult.isError()){
			callback.onError(checkStatusResult.getMsg());
		}else if(AppState.getInitParameters(getContext()).isUseAlephLogin()){
			ProfileUtils.checkAlephLogin(getContext(), AppState.getCurrentProfile(getContext()).getCustId(), new ProfileUtils.CheckAlephLoginCallback() {
				@Override public void onSuccess() {
					try{
						submitInternal(callback);
					}catch(Exception e){
						callback.onError(e.getMessage());
						e.printStackTrace();
					}
				}
				@Override public void onError(String msg) {
					callback.onError(msg);
				}
			});
		}else{
			submitInternal(callback);
		}
	}

	private void submitInternal(final SubmitCallback callback) throws Exception {
		ReservationUtils.submitReservation(Reservation.this, new ReservationUtils.SubmitHandler() {
			@Override
			public void onSuccess(Reservation reservation, boolean isReservation) {
				// Success needs a server-assigned job id greater than zero; for example, id 0
				// yields onError("Invalid jobId 0").
				if(reservation.getJobObj().getJobId() > 0){
					Long reservationId = System.currentTimeMillis();
					callback.onSuccess(reservation, isReservation);
				}else{
					callback.onError("Invalid jobId " + reservation.getJobObj().getJobId());
				}
			}
			@Override
			public void onError(String msg) {
				Logger.print(TAG, "Reservation error : " + msg);
				callback.onError(msg);
			}
		});
	}

	public void setCustId(int custId){
		jobObj.setCustId(custId);
	}

	public Ws_JobObj getJobObj(){
		return jobObj;
	}

	public  boolean hasAddress(){
		return jobObj.hasAddress();
	}

	public int getJobId(){
		return jobObj.getJobId();
	}

	public String getComments() {
		return jobObj.getComments();
	}

	public boolean isASAP() {
		return jobObj.isASAP();
	}

	public Date getReqDatetime() {
		return jobObj.getDatetime();
	}

	public int getCustId() {
		return jobObj.getCustId();
	}

	/**
	 * Serializes the whole job object; cloneReservation feeds this back through the JSON
	 * constructor to get an independent copy.
	 */
	public String getJobObjJson(){
		return GsonUtils.toJson(jobObj);
	}

	public void setDeviceId(String deviceId){
		jobObj.setDeviceId(deviceId);
	}

	public int getPassengers() {
		return jobObj.getPassengers();
	}

	public void setPassengers(int i){
		jobObj.setPassengers(i);
		fireOnReservationDataChanged(ReservationDataType.PASSENGER);
	}

	public void setLuggage(int i){
		jobObj.setLuggage(i);
		fireOnReservationDataChanged(ReservationDataType.LUGGAGE);
	}

	public void setJobId(int jobId) {
		jobObj.setJobId(jobId);
	}

	public boolean fixAddrList(){
		return jobObj.fixAddrList();
	}

	public List<Ws_Address> getAddrList(){
		return jobObj.getAddrList();
	}

	public void setComments(String comment){
		jobObj.setComments(comment);
		fireOnReservationDataChanged(ReservationDataType.COMMENT);
	}

	public void replaceStopAddress(int i, Ws_Address address){
		jobObj.replaceStopAddress(i, address);
		fireStopChanged(i, address);
	}

	public void removeStopAddress(Ws_Address addr){
		jobObj.removeStopAddress(addr);
		fireStopChanged(-1, addr);
	}

	public void setReqDatetime(Date dtm){
		setReqDatetime(dtm, true);
	}

	/**
	 * The boolean lets callers update the time without triggering listeners, for example while
	 * loading data.
	 */
	public void setReqDatetime(Date dtm, boolean fireDataChange){
		jobObj.setDatetime(dtm);
		if(fireDataChange) fireOnReservationDataChanged(ReservationDataType.REQ_DTM);
	}

	public interface CalcPriceCallback{
		void onError(String msg);
		void onSuccess(Ws_CarPrices result);
	}

	/**
	 * On success the response is stored and re-indexed before the caller is told, so getPrice
	 * already works inside onSuccess. A synchronous exception from starting the request is turned
	 * into onError with its message.
	 */
	public void recalculatePrices(final CalcPriceCallback callback){
		try {
			ReservationUtils.recalculatePrices(this, new ReservationUtils.CarPricesHandler() {
				@Override
				public void onSuccess(Ws_CarPrices r) {
					Reservation.this.carPrices = r;
					preparePrices();
					callback.onSuccess(r);
				}
				@Override
				public void onError(String msg) {
					callback.onError(msg);
				}
			});
		} catch (Exception e) {
			callback.onError(e.getMessage());
			e.printStackTrace();
		}
	}

	public Ws_CarPrices getCarPrices() {
		return carPrices;
	}

	/**
	 * Rebuilds the lookup map keyed by getCarType(). A null response or list leaves the previous
	 * map untouched rather than clearing it.
	 */
	private synchronized void preparePrices() {
		if(carPrices != null && carPrices.getCarPrices() != null) {
			carPriceMap.clear();
			for(Ws_CarPrice cp : carPrices.getCarPrices()){
				carPriceMap.put(cp.getCarType(), cp);
			}
		}
	}

	public Ws_CarPrice getPrice(String carClassId){
		return carPriceMap.get(carClassId);
	}

	public Ws_Payment getPayment(){
		return jobObj.getPayment();
	}

	/**
	 * Requires a payment to be set, since it writes into the existing payment object.
	 */
	public void setCreditCard(Ws_CreditCardInfo cci) {
		jobObj.getPayment().setCreditCardInfo(cci);
	}

	/**
	 * Creates the billing address on demand so the zip can be stored; a payment must already be
	 * set.
	 */
	public void setBillingZipCode(String zip){
		if(jobObj.getPayment().getAddress() == null){
			jobObj.getPayment().setAddress(new Ws_Address());
		}
		jobObj.getPayment().getAddress().setZip(zip);
	}

	public Ws_JobInfo getJobInfo(){
		return jobObj.getJobInfo();
	}

	public void setJobInfo(Ws_JobInfo jobInfo){
		jobObj.setJobInfo(jobInfo);
	}

	/**
	 * Makes an independent copy through a JSON round trip, then resets it as a new unsaved
	 * booking: job id 0, status NEW, no requested time, unrated, and no pickup or drop-off times.
	 * Job info must be present, or the last two calls fail.
	 */
	public Reservation cloneReservation(){
		Logger.print(TAG, "cloneReservation() was called");
		Reservation res = new Reservation(getContext(), GsonUtils.toJson(jobObj));
		res.setJobId(0);
		res.setStatus(Reservation.ReservationStatus.NEW);
		res.setReqDatetime(null);
		res.setRated(false);
		res.getJobInfo().setPuTime(null);
		res.getJobInfo().setDoTime(null);
		return res;
	}

	/**
	 * Same as cloneReservation but also reverses the route, for booking the return leg.
	 */
	public Reservation cloneReservationBack(){
		Logger.print(TAG, "cloneReservationBack() was called");
		Reservation res = new Reservation(getContext(), GsonUtils.toJson(jobObj));
		res.setJobId(0);
		res.setStatus(Reservation.ReservationStatus.NEW);
		res.setReqDatetime(null);
		res.flipPUDO();
		res.setRated(false);
		res.getJobInfo().setPuTime(null);
		res.getJobInfo().setDoTime(null);
		return res;
	}

	/**
	 * When there are at least two addresses, replaces the list with the drop-off address followed
	 * by the pickup address, so stops are dropped. For example, [A, stop, B] becomes [B, A]. A
	 * list of fewer than two addresses is left as is.
	 */
	private void flipPUDO(){
		List<Ws_Address> addrList = getAddrList();
		if(addrList.size() >= 2){
			Ws_Address puAddr = getPUAddress();
			Ws_Address doAddr = getDOAddress();
			addrList.clear();
			addrList.add(doAddr);
			addrList.add(puAddr);
		}
	}

	public boolean isRated(){
		return jobObj.isRated();
	}

	public void setRated(boolean b){
		jobObj.setRated(b);
	}

	public List<String> getPolylines(){
		return jobObj.getPolylines();
	}

	public void setPolylines(List<String> polylines){
		jobObj.setPolylines(polylines);
	}

	public void setPayment(Ws_Payment payment){
		jobObj.setPayment(payment);
		fireOnReservationDataChanged(ReservationDataType.PAYMENT);
	}

	public void setAccountDispId(String accountDispId){
		jobObj.setAccountDispId(accountDispId);
	}

	public Ws_Fare getFare(){
		return  jobObj.getFare();
	}

	public Bitmap getDriverImage() {
		return driverImage;
	}

	public void setDriverImage(Bitmap driverImage) {
		this.driverImage = driverImage;
		fireOnReservationDataChanged(ReservationDataType.DRIVER_PICTURE);
	}

	public List<Ws_MiscCharge> getSelectedMiscChargeList(){
		return jobObj.getMiscChargeSelectedList();
	}

	public void setSelectedMiscChargeList(List<Ws_MiscCharge> list){
		setSelectedMiscChargeListAndCarClass(list, null);
	}

	/**
	 * Sets the car class first with its data change suppressed, then stores the list, so one
	 * MISC_CHRG event covers both. Car-class listeners still get onCarClassChanged.
	 */
	public void setSelectedMiscChargeListAndCarClass(List<Ws_MiscCharge> list, CarClassObj carClass, boolean isFireChanges){
		if(carClass != null){
			setCarClass(carClass, false);
		}
		jobObj.setMiscChargeSelectedList(list);
		if(isFireChanges){
			fireOnReservationDataChanged(ReservationDataType.MISC_CHRG);
		}
	}
	public void setSelectedMiscChargeListAndCarClass(List<Ws_MiscCharge> list, CarClassObj carClass){
		setSelectedMiscChargeListAndCarClass(list, carClass, true);
	}

	/**
	 * These gratuity accessors need a fare on the job object; there is no null guard.
	 */
	public double getGratuityAmount() {
		return jobObj.getFare().getGratuityAmount();
	}

	public void setGratuityAmount(double gratuityAmount) {
		jobObj.getFare().setGratuityAmount(gratuityAmount);
	}

	public double getGratuityPercent() {
		return jobObj.getFare().getGratuityPercent();
	}

	public void setGratuityPercent(double gratuityPercent) {
		jobObj.getFare().setGratuityPercent(gratuityPercent);
	}

	public Boolean isJobFinalized(){
		return jobObj.isJobFinalized();
	}

	public Boolean isFOPCreditCard(){
		return jobObj.getPayment().isCreditCard();
	}

	public int getImageCallCount() {
		return imageCallCount;
	}

	public void setImageCallCount(int imageCallCount) {
		this.imageCallCount = imageCallCount;
	}

	public boolean hasJobInfo(){
		return jobObj != null && jobObj.getJobInfo() != null;
	}

	public boolean isAirportPU(){
		return jobObj.getJobInfo().isAirpotPU();
	}

	public boolean isCustomerArrived(){
		return jobObj.getJobInfo().isCustArrived();
	}

	public void setCustArrived(boolean custArrived) {
		jobObj.setCustArrived(custArrived);
	}

	public Ws_Coupon getCoupon() {
		return jobObj.getCoupon();
	}

	public void setCoupon(Ws_Coupon coupon){
		jobObj.setCoupon(coupon);
		fireOnReservationDataChanged(ReservationDataType.COUPON);
	}

	/**
	 * Drops each selected misc charge whose code the current car class, as stored in the database,
	 * does not offer. If the class or its charge list is missing from the database, every selected
	 * charge is removed. For example, selected codes {A, B} against an offered {A} leave {A}.
	 */
	public void checkMiscCharges(){
		if(jobObj != null && jobObj.getMiscChargeSelectedList() != null && !jobObj.getMiscChargeSelectedList().isEmpty()
				&& getCarClass() != null && getCarClass().getCarClass() != null){
			DbProvider mDbProvider = new DbProvider(getContext());
			CarClassObj carClassObj = mDbProvider.getCarClass(getCarClass().getCarClass().getCarClassId());
			HashMap<String, Ws_MiscChargeLkupItem> miscChargeLkupItemMap = new HashMap<String, Ws_MiscChargeLkupItem>();
			if(carClassObj != null && carClassObj.getCarClass() != null && carClassObj.getCarClass().getMiscChargeList() != null){
				for(Ws_MiscChargeLkupItem ws : carClassObj.getCarClass().getMiscChargeList()){
					miscChargeLkupItemMap.put(ws.getCode(), ws);
				}
			}
			Iterator<Ws_MiscCharge> it = jobObj.getMiscChargeSelectedList().iterator();
			while(it.hasNext()){
				Ws_MiscCharge item = it.next();
				if(!(carClassObj != null && carClassObj.getCarClass() != null && carClassObj.getCarClass().getMiscChargeList() != null && miscChargeLkupItemMap.containsKey(item.getCode()))){
					it.remove();
				}
			}
		}
	}

	public int getLuggage() {
		return jobObj.getLuggage();
	}

	/**
	 * The job id as text, or "0" with no job object; equals and hashCode are built on this value.
	 */
	public String toString() {
		return String.valueOf(jobObj == null ? 0 : getJobId());
	}

	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * Two reservations are equal when their job ids match, so any two unsaved bookings (id 0)
	 * compare equal.
	 */
	public boolean equals(Object o) {
		return o != null && o instanceof Reservation ? o.toString().equals(toString()) : false;
	}

	/**
	 * Only for saved jobs (id > 0). It replaces the price map with fares stored for this job,
	 * keyed by car class id, and leaves carPrices itself unchanged.
	 */
	public void adjustPrices(){
		if(getJobId() > 0){
			carPriceMap.clear();
			DbProvider db = new DbProvider(getContext());
			List<JobFareObj> fares = db.getAllFareIds(getJobId());
			for(JobFareObj fare : fares){
				Logger.print(TAG, "processing fare " + fare.getCarClassId() + ":" + fare.getPrice() + ":" + fare.getFareId());
				carPriceMap.put(fare.getCarClassId(), new Ws_CarPrice(fare.getCarClassId(), fare.getPrice(), fare.getFareId(), fare.getWaitingMinutes(), fare.getBlockedTillDtm()));
			}
		}
	}

	public Map<String, Ws_CarPrice> getCarPriceMap() {
		return carPriceMap;
	}

	public void setAcctReq(List<Ws_AcctReq> reqs){
		if(jobObj != null){
			jobObj.setAcctReq(reqs);
		}
	}

	public String getAccountDisplayId(){
		return jobObj.getAccountDispId();
	}

	/**
	 * True when either an account display id is set or the payment type counts as an account.
	 */
	public boolean isFOPCompanyAcct(){
		return
				(getAccountDisplayId() != null && !getAccountDisplayId().isEmpty()) ||
						(getPayment() != null && PaymentUtils.isAccount(getPayment().getType()));
	}

	/**
	 * Flag stored for callers; no logic here reads it.
	 */
	private boolean isCloned = false;

	public void setCloned(boolean isCloned){
		this.isCloned = isCloned;
	}
	public boolean isCloned(){
		return isCloned;
	}

	/**
	 * Clears both the price response and its keyed map, so getPrice returns null until prices are
	 * fetched again.
	 */
	public void resetCarPrice() {
		carPrices = null;
		carPriceMap.clear();
	}

	/**
	 * Flag stored for callers; no logic here reads it.
	 */
	private boolean isChangedByUser = false;

	public boolean isChangedByUser() {
		return isChangedByUser;
	}

	public void setChangedByUser(boolean changedByUser) {
		isChangedByUser = changedByUser;
	}


	/**
	 * Outcome of checkReservationRequirements. The error flag is raised only by the setMsg
	 * overloads; setType alone leaves isError false, which is why every failure path also sets a
	 * message.
	 */
	public static class CheckStatusResult {
		private boolean isError = false;
	    private String msg;
		public static enum CheckRequirementsErrorType {DESTINATION_REQUIRED, CASH_FORBIDDEN , NO_PASSENGER_AMOUNT, NO_LUGGAGE_AMOUNT, ERROR, TERMINAL_REQUIRED, CVV_REQUIRED, AIRLINE_REQUIRED};
		private CheckRequirementsErrorType type;
	
		public boolean isError() {
			return isError;
		}
	
		public void setError(boolean isError) {
			this.isError = isError;
		}
	
		public String getMsg() {
			return msg;
		}
	
		/**
		 * Sets the message, the type and the error flag in a single call.
		 */
		public void setMsg(String msg, CheckRequirementsErrorType type) {
			this.isError = true;
			this.type = type;
			this.msg = msg;
		}

		public void setType(CheckRequirementsErrorType type){
			this.type = type;
		}
		
		public CheckRequirementsErrorType getType() {
			return type;
		}
	
		public void setMsg(String msg) {
			this.isError = true;
			this.msg = msg;
		}
	
	}

}
