/*
 * Shows a dialog that lists car classes for a reservation. The list is filtered by the passenger
 * and luggage counts picked on two wheels, by any selected misc-charge options, and by classes the
 * paying account restricts. The constructor calls init once, which inflates the layout, wires the
 * row, button, show and cancel listeners, builds the wheel values from the visible car classes,
 * and sizes the list. show() stores the callback, current class and counts, then opens the dialog.
 * Its show listener restores the wheel positions and runs the filter, and each finished wheel
 * scroll reruns it. setMiscChargeFilter must be called before show for the options filter to
 * apply.
 */
package com.sellarel.jlimomapprototype.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnShowListener;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.adapter.CarClassAdapter;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils.ScaleMode;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.CarClassObj;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.IconView;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.ws.obj.Ws_MiscCharge;
import com.sellarel.ws.obj.Ws_MiscChargeLkupItem;
import com.sellarel.ws.obj.car.Ws_CarPrice;
import com.sellarel.ws.obj.payment.Ws_Payment;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class CarClassDlg {

	public static String TAG = CarClassDlg.class.getCanonicalName();
	private Dialog dialog;
	private final Context context;
	private ListView carClassLV;
	private CarClassAdapter adapter;
	/**
	 * Prices keyed by string; they are passed unchanged into whichever adapter constructor init
	 * picks.
	 */
	private final Map<String, Ws_CarPrice> carPriceMap;

	private TrRobotoTextView tvDescription;
	private Callback callback;
	private Boolean showDescription = false;

	private WheelView luggageView;
	private WheelView passengerView;

	/**
	 * Defaults only: createLuggageAndPassengerArrays replaces both arrays during init when the
	 * database returns a list. Index 0 is a blank entry meaning "not chosen". Luggage starts at
	 * "0" and passengers at "1", so a luggage count sits at index count+1 and a passenger count at
	 * index count.
	 */
	public String[] arrayOfStrLuggageNums = new String[]{" ", "0", "1", "2",  
			"3", "4", "5", "6", "7", "8"};
	public String[] arrayOfStrPassengerNums = new String[]{" ", "1", "2",  
			"3", "4", "5", "6", "7", "8"};

	private IconView luggageIv;
	private IconView passengerIv;

	private CarClassObj finalCarClassObj = null;
	/**
	 * A value of -1 means not chosen. Both fields stay -1 unless show runs while the init
	 * parameters ask for counts.
	 */
	private int passengerAmount = -1;
	private int luggageAmount = -1;
	private final boolean isBTH;
	private final double bthHours;
	private List<CarClassObj> carClassList;
	/**
	 * The same list instance is given to the adapter, so clearing and refilling it and then
	 * notifying the adapter changes what the list view shows. Reassigning it would detach the
	 * adapter.
	 */
	private List<CarClassObj> finalCarClassList;
	private TrButton confirmButton;
	/**
	 * Set only by show. The confirm button acts on it, and the show listener highlights it in the
	 * adapter.
	 */
	private CarClassObj currentCarClass;
	private TrRobotoTextView msgSelectCarClass;
	private List<Ws_MiscCharge> miscChargeFilter;
	private final boolean isFOPCompanyAccount;
	/**
	 * Loaded by populateCarClassListPassengerNLuggageNMiscCharges. mobileAccount supplies the
	 * restricted car class ids used by isCarClassRestrictedWithPayment.
	 */
	private PaymentObj paymentObj = null;
	private Ws_MobileAccount mobileAccount = null;
	private final String accountDisplayId;
	private final Ws_Payment payment;

	/**
	 * The whole dialog is built here through init, so the context must already be usable for
	 * inflation, database access and init parameters.
	 */
	public CarClassDlg(Context context, Map<String, Ws_CarPrice> map,
			boolean isBTH, double bthHours, boolean isFOPCompanyAccount, String accountDisplayId, Ws_Payment payment) {
		this.context = context;
		this.carPriceMap = map;
		this.isBTH = isBTH;
		this.bthHours = bthHours;
		this.isFOPCompanyAccount = isFOPCompanyAccount;
		this.accountDisplayId = accountDisplayId;
		this.payment = payment;
		init();
	}

	protected Context getContext() {
		return context;
	}

	/**
	 * Returns false while a wheel is still scrolling, so a tap then is ignored without a message.
	 * Passengers are checked before luggage, and only the first missing value gets a red icon and
	 * an error toast.
	 */
	private boolean checkPassengersAndLuggage() {
		boolean result = false;

		if (!isScrooling) {
			if (passengerAmount == -1) {
				if (getContext() != null && passengerIv != null) {
					passengerIv.setIcon(IconUtils.loadIcon(getContext(), CarClassDialogIcon.PASSENGER_ICON.redIcon, (int)DisplayUtils.dp2pixel(getContext(), 30), (int)DisplayUtils.dp2pixel(getContext(), 30), ScaleMode.BY_HEIGHT));
					ToastUtils.showError(getContext(), "Please select amount of passengers", Toast.LENGTH_SHORT);
				}
			} else if (luggageAmount == -1) {
				if (getContext() != null && luggageIv != null) {
					luggageIv.setIcon(IconUtils.loadIcon(getContext(), CarClassDialogIcon.LUGGAGE_ICON.redIcon, (int)DisplayUtils.dp2pixel(getContext(), 30), (int)DisplayUtils.dp2pixel(getContext(), 30), ScaleMode.BY_HEIGHT));
					ToastUtils.showError(getContext(), "Please select amount of luggage", Toast.LENGTH_SHORT);
				}
			} else {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Example: a class for 4 passengers and 2 bags with 2 passengers chosen gets luggage capacity
	 * 2+(4-2)=4, so 3 bags fit but 5 passengers do not. When counts are not asked, both amounts
	 * stay -1, and any class with non-negative capacities passes.
	 */
	private boolean doesPassengerAndLuggageWorkWithCarClass(CarClassObj obj) {
		int ccPassAmt = obj.getCarClass().getPassangerQty();
		int ccLgAmt = obj.getCarClass().getLuggageQty();

		// unused passenger seats can hold extra luggage
		if (passengerAmount < ccPassAmt) {
			ccLgAmt += (ccPassAmt - passengerAmount);
		}

		return (passengerAmount <= ccPassAmt) && (luggageAmount <= ccLgAmt);
	}

	@SuppressLint("InflateParams")
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		RelativeLayout rootView = (RelativeLayout) inflater.inflate(
				R.layout.dialog_car_class, null, false);
		tvDescription = (TrRobotoTextView) rootView.findViewById(R.id.cc_dlg_description);

		tvDescription.setVisibility(View.GONE);
		TrRobotoTextView tvTitle = (TrRobotoTextView) rootView.findViewById(R.id.cc_dlg_title);
		passengerView = (WheelView)rootView.findViewById(R.id.passenger_scroll_view);
		luggageView = (WheelView)rootView.findViewById(R.id.luggage_scroll_view);
		carClassLV = (ListView) rootView.findViewById(R.id.cc_dlg_list_view);
		carClassLV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// When counts are required but incomplete (or a wheel is moving), the tap returns
				// before choosing a class, and the dialog stays open.
				if (isAskForAmountOfPassengersAndLuggage() && !checkPassengersAndLuggage()) {
					return;
				}

				if (adapter != null) {
					// The position indexes finalCarClassList through the adapter, so it always
					// refers to the filtered list shown.
					finalCarClassObj = (CarClassObj) adapter.getItem(position);

					if (callback != null) {
						if (isAskForAmountOfPassengersAndLuggage()) {
							callback.onOk(finalCarClassObj, passengerAmount, luggageAmount);	
						} else {
							callback.onOk(finalCarClassObj, 0, 0);
						}
					}
				}

				// The dialog is dismissed even when no adapter or callback exists.
				dialog.dismiss();
			}
		});

		confirmButton = (TrButton) rootView.findViewById(R.id.dt_dlg_ok_btn);
		confirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isAskForAmountOfPassengersAndLuggage() && !checkPassengersAndLuggage()) {
					return;
				}

				// Without a current class the button does nothing. The callback is not
				// null-checked, which relies on show always storing a non-null one.
				if (currentCarClass != null) {
					finalCarClassObj = currentCarClass;
					if (isAskForAmountOfPassengersAndLuggage()) {
						callback.onOk(finalCarClassObj, passengerAmount, luggageAmount);
					} else {
						callback.onOk(finalCarClassObj, 0, 0);
					}

					dialog.dismiss();
				}

			}
		});
		finalCarClassList = new ArrayList<CarClassObj>();
		carClassList = new ArrayList<CarClassObj>();
		// BTH trips use the hours-based adapter constructor; otherwise the choice depends on the
		// ask flag and currentCarClass.
		if (isBTH) {
			adapter = new CarClassAdapter(getContext(), finalCarClassList, carPriceMap, bthHours);
		} else {

			if (isAskForAmountOfPassengersAndLuggage() && currentCarClass != null) {
				adapter = new CarClassAdapter(getContext(), finalCarClassList, carPriceMap, currentCarClass);
			} else {
				adapter = new CarClassAdapter(getContext(), finalCarClassList, carPriceMap);
			}
		}

			// Prices are hidden only when the legend flag is on and the payment is a company
			// account.
			adapter.setShowCarPrice(!(AppState.getInitParameters(getContext()).isLegend()) || !(isFOPCompanyAccount));

		carClassLV.setAdapter(adapter);
		dialog = new Dialog(getContext());

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(rootView);
		dialog.getWindow()
				.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		msgSelectCarClass = (TrRobotoTextView) rootView.findViewById(R.id.cc_dialog_select_car_class_msg);

		dialog.setOnShowListener(new OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// A description passed through show wins. Otherwise the options message appears
				// only when a non-empty misc-charge filter is set.
				if (showDescription) {
					tvDescription.setVisibility(View.VISIBLE);
				}else if (doesSelectedMiscOptionsExist()) {
					tvDescription.setVisibility(View.VISIBLE);
					tvDescription.setTrText("Available Car Classes for Selected Options");
				}else {
					tvDescription.setVisibility(View.GONE);
				}
				if (isAskForAmountOfPassengersAndLuggage()) {
					// The wheels are moved only when both adapters hold items. Example: 2
					// passengers and 0 bags give passenger index 2 ("2") and luggage index 1
					// ("0"). An unset -1 gives index 0, the blank entry.
					if (luggageView != null
							&& passengerView != null
							&& currentCarClass != null
							&& !(luggageView.getViewAdapter() == null || luggageView.getViewAdapter().getItemsCount() < 1)
							&& !(passengerView.getViewAdapter() == null || passengerView.getViewAdapter().getItemsCount() < 1)) {
						passengerView.setCurrentItem(Math.max(passengerAmount , 0));
						luggageView.setCurrentItem(Math.max(luggageAmount + 1, 0));
					}
				}

				if (adapter != null && currentCarClass != null) {
					adapter.setSelectedCarClass(currentCarClass);
					adapter.notifyDataSetChanged();
				}	
				// Running the filter on every show makes the list reflect the counts, options and
				// account given since the last display.
				populateCarClassListPassengerNLuggageNMiscCharges();
			}
		});

		dialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				// Touching outside or pressing back, when allowed, reports onCancel through the
				// stored callback.
				callback.onCancel();
			}
		});

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) carClassLV
				.getLayoutParams();

		// The value arrays must be rebuilt before the wheel adapters below are created from them.
		createLuggageAndPassengerArrays();

		if (isAskForAmountOfPassengersAndLuggage()) {
			tvTitle.setTrText("Please select amount of passengers and luggage");
			// The list is given 300dp when the wheels are shown, leaving room for them, and 430dp
			// otherwise.
			params.height = (int) DisplayUtils.dp2pixel(getContext(), 300);
			carClassLV.setLayoutParams(params);
			// show may later override this with setCancelable(false) when allowBackBtn is false.
			dialog.setCancelable(true);

			rootView.findViewById(R.id.luggage_and_passenges_wrapper).setVisibility(View.VISIBLE);

			ArrayWheelAdapter<String> passengerStringAdapter = new ArrayWheelAdapter<String>(getContext(), arrayOfStrPassengerNums);
			passengerStringAdapter.setItemResource(R.layout.wheel_text_item_luggage_passenger);
			passengerStringAdapter.setItemTextResource(R.id.wheel_text_item_textview);

			ArrayWheelAdapter<String> luggageStringAdapter = new ArrayWheelAdapter<String>(getContext(), arrayOfStrLuggageNums);
			luggageStringAdapter.setItemResource(R.layout.wheel_text_item_luggage_passenger);
			luggageStringAdapter.setItemTextResource(R.id.wheel_text_item_textview);

			passengerView.setViewAdapter(passengerStringAdapter);
			luggageView.setViewAdapter(luggageStringAdapter);

			luggageIv = (IconView) rootView.findViewById(R.id.icon_luggage_car_class_dialog);
			passengerIv = (IconView) rootView.findViewById(R.id.icon_passengers_car_class_dialog);
			luggageIv.setIcon(IconUtils.loadIcon(getContext(), CarClassDialogIcon.LUGGAGE_ICON.icon, (int)DisplayUtils.dp2pixel(getContext(), 30), (int)DisplayUtils.dp2pixel(getContext(), 30), ScaleMode.BY_HEIGHT));		
			passengerIv.setIcon(IconUtils.loadIcon(getContext(), CarClassDialogIcon.PASSENGER_ICON.icon, (int)DisplayUtils.dp2pixel(getContext(), 30), (int)DisplayUtils.dp2pixel(getContext(), 30), ScaleMode.BY_HEIGHT));		
			// Both wheels share one listener, which tells them apart by comparing the wheel it
			// receives.
			passengerView.addScrollingListener(onWhealScrollListener);
			luggageView.addScrollingListener(onWhealScrollListener);
		} else {
			params.height = (int) DisplayUtils.dp2pixel(getContext(), 430);
		}

		carClassLV.setLayoutParams(params);

	}

	/**
	 * Example: visible classes with at most 4 passengers and 3 bags give passengers {"
	 * ","1","2","3","4"} and luggage {" ","0","1","2","3"}. An empty list gives {" "} and {"
	 * ","0"}. A null list keeps the defaults.
	 */
	private void createLuggageAndPassengerArrays() {

		if (getContext() != null) {
			DbProvider db = new DbProvider(getContext());
			List<CarClassObj>listOfCarClasses = db.getVisibleCarClasses();

			if (listOfCarClasses != null ) {

				int maxLuggage = 0;
				int maxPassenger = 0;

				for (CarClassObj cco: listOfCarClasses) {
					if (cco != null && cco.getCarClass() != null) {
						if (cco.getCarClass().getLuggageQty() > maxLuggage) maxLuggage = cco.getCarClass().getLuggageQty();
						if (cco.getCarClass().getPassangerQty() > maxPassenger) maxPassenger = cco.getCarClass().getPassangerQty();
					}
				}

				List<String>listOfPassangerStr = new ArrayList<String>();
				List<String>listOfLuggageStr = new ArrayList<String>();

				listOfPassangerStr.add(" ");
				listOfLuggageStr.add(" ");

				for (int i = 1; i <= maxPassenger; i++) {
					listOfPassangerStr.add(String.valueOf(i));
				}

				if (listOfPassangerStr != null && listOfPassangerStr.size() > 0) {
					// A String array of the list's size is created from the first element's
					// runtime class, then filled by toArray.
					arrayOfStrPassengerNums = (String[]) Array.newInstance(listOfPassangerStr.get(0).getClass(),listOfPassangerStr.size());  
					arrayOfStrPassengerNums = listOfPassangerStr.toArray(arrayOfStrPassengerNums);	
				}	

				for (int i = 0; i <= maxLuggage; i++) {
					listOfLuggageStr.add(String.valueOf(i));
				}

				if (listOfLuggageStr != null && listOfLuggageStr.size() > 0) {
					arrayOfStrLuggageNums = (String[]) Array.newInstance(listOfLuggageStr.get(0).getClass(),listOfLuggageStr.size());  
					arrayOfStrLuggageNums = listOfLuggageStr.toArray(arrayOfStrLuggageNums);
				}
			}
		}

	}

	/**
	 * Used when show receives no callback; both outcomes just dismiss the dialog.
	 */
	public class SimpleCallback implements Callback {

		@Override
		public void onOk(CarClassObj carClass, int amountPassengers, int amountLuggage) {
			if (dialog != null) {
				dialog.dismiss();	
			}
		}

		@Override
		public void onCancel() {

			if (dialog != null) {
				dialog.dismiss();	
			}
		}

	}

	/**
	 * allowBackBtn true only blocks cancelling by an outside touch. False makes the dialog not
	 * cancelable at all. The counts are stored only when the init parameters ask for them, and the
	 * window is stretched to the display width after it is shown.
	 */
	public void show(CarClassObj current, boolean showDescription,int passengerAmount, int luggageAmount, boolean allowBackBtn, Callback callback) {

		if (dialog != null) {
			this.callback = callback == null ? new SimpleCallback() : callback;
			this.showDescription = showDescription;

			if (isAskForAmountOfPassengersAndLuggage()) {
				this.passengerAmount = passengerAmount;
				this.luggageAmount = luggageAmount;
			}
			if (allowBackBtn) {
				dialog.setCanceledOnTouchOutside(false);
			} else {
				dialog.setCancelable(false);
			}
			this.currentCarClass = current;

			dialog.show();
			Point ds = new Point();
			DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager()
					.getDefaultDisplay(), ds);
			int heightContent = ViewGroup.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setLayout(ds.x, heightContent);
		}
	}

	/**
	 * A class is restricted only when an account has been loaded and its restricted set contains
	 * the class id. With no account, nothing is restricted.
	 */
	private Boolean isCarClassRestrictedWithPayment (CarClassObj carClass){
		Boolean restricted;
		if (mobileAccount!= null) {
			HashSet<String> restrictedCarClasses = mobileAccount.getRestrictedCarClasses();
			restricted = restrictedCarClasses.contains(carClass.getCarClass().getCarClassId())?true:false;
		} else {
			restricted = false;
		}

		return restricted;

	}

	private boolean doesSelectedMiscOptionsExist(){
		return (miscChargeFilter != null && !miscChargeFilter.isEmpty());
	}

	/**
	 * The account is looked up by accountDisplayId first. Failing that, a payment of type "CH" is
	 * looked up by its name, falling back to its details. The visible classes are then reloaded
	 * and filtered into finalCarClassList.
	 */
	private void populateCarClassListPassengerNLuggageNMiscCharges(){
		DbProvider db = new DbProvider(getContext());

		if (accountDisplayId != null && !accountDisplayId.isEmpty()){
			paymentObj = db.getPayment(AppState.getCurrentProfile(getContext()).getCustId(), accountDisplayId);
			if (paymentObj !=null){
				mobileAccount = GsonUtils.fromJson(paymentObj.getJsonObj(), Ws_MobileAccount.class);
			}
		} else if (payment != null && payment.getType().equals("CH")){
			if (payment.getName()!=null && !payment.getName().isEmpty()) {
				paymentObj = db.getPayment(AppState.getCurrentProfile(getContext()).getCustId(), payment.getName());
			} else if (payment.getDetails() != null && !payment.getDetails().isEmpty()){
				paymentObj = db.getPayment(AppState.getCurrentProfile(getContext()).getCustId(), payment.getDetails());
			}
			if (paymentObj !=null){
				mobileAccount = GsonUtils.fromJson(paymentObj.getJsonObj(), Ws_MobileAccount.class);
			}
		}
		finalCarClassList.clear();
		carClassList.clear();
		carClassList.addAll(db.getVisibleCarClasses());

		HashMap<String,Integer> selectedHashMap = new HashMap<String,Integer>();

		if (doesSelectedMiscOptionsExist()) {
			for (Ws_MiscCharge miscCharge: miscChargeFilter){
				// Each selected option maps its code to its count when its data type is "INT", and
				// to 0 otherwise.
				selectedHashMap.put(miscCharge.getCode(), (("INT".equals(miscCharge.getData_type())) ? miscCharge.getCount():0));
			}
		}

		// A class is kept when it fits the chosen counts, matches the selected options (when any
		// exist), and is not restricted for the account.
		for (CarClassObj cco: carClassList) {

			if (doesPassengerAndLuggageWorkWithCarClass(cco)) {
				if (doesSelectedMiscOptionsExist()) {
					if (doesMiscChargeListsMatch(selectedHashMap, cco.getCarClass().getMiscChargeList()) && !isCarClassRestrictedWithPayment(cco)) {

						finalCarClassList.add(cco);
					}
				} else if (!isCarClassRestrictedWithPayment(cco)){
					finalCarClassList.add(cco);
				}
			}
		}


		adapter.notifyDataSetChanged();

		if (finalCarClassList.isEmpty()) {
			tvDescription.setTrText("Can not find Car Class which can handle selected trip parameters");
		} else {

			tvDescription
			.setTrText("Please select a new Car Class");

		}
		// Only when counts are asked: the confirm button appears while the current class survives
		// the filter, compared by equals. Otherwise a message asks the user to pick another class.
		if (currentCarClass != null && isAskForAmountOfPassengersAndLuggage() && finalCarClassList != null) {
			if (finalCarClassList.contains(currentCarClass)){
				confirmButton.setVisibility(View.VISIBLE);
				msgSelectCarClass.setVisibility(View.GONE);
			} else {
				confirmButton.setVisibility(View.GONE);
				msgSelectCarClass.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Read from the init parameters on every call; false when there is no context.
	 */
	private boolean isAskForAmountOfPassengersAndLuggage() {

		return (getContext() != null && AppState.getInitParameters(getContext())
				.isAskPassangersAndLuggageOnNewReservation());
	}

	public void setMiscChargeFilter(
			List<Ws_MiscCharge> miscChargeFilter) {
		this.miscChargeFilter = miscChargeFilter;
	}

	/**
	 * Every selected code except an empty one must exist in the class's list. Its class maximum
	 * must be at least both that option's count and the total of all selected counts. Example:
	 * selected {A:2}, total 2: a class with A max 3 passes, and max 1 fails. A null class list
	 * matches only when nothing is selected.
	 */
	private boolean doesMiscChargeListsMatch(
			HashMap<String, Integer> selectedMiscCharges,
			List<Ws_MiscChargeLkupItem> miscChargeList) {

		boolean result = false;
		if (miscChargeList != null) {
			int totalAmountOfSelectedOptions = 0;

			for (int value : selectedMiscCharges.values()) {
				totalAmountOfSelectedOptions += value;
			}
			HashMap<String,Integer>carClassHashMap = new HashMap<String,Integer>();
			for (Ws_MiscChargeLkupItem miscChargeItem: miscChargeList){
				carClassHashMap.put(miscChargeItem.getCode(), ("INT".equals(miscChargeItem.getType())?miscChargeItem.getMax():0));
			}	
			for (String key: selectedMiscCharges.keySet()) {
				if ("".equals(key)) {
					continue;
				}

				if (!carClassHashMap.containsKey(key)
						|| (carClassHashMap.get(key) < selectedMiscCharges
								.get(key))
								|| (carClassHashMap.get(key) < totalAmountOfSelectedOptions)) {
					return result;
				}
			}

			result = true;
		} else if (selectedMiscCharges == null || selectedMiscCharges.isEmpty()) {
			result = true;
		}

		return result;
	}

	/**
	 * Set true between scroll start and finish, so checkPassengersAndLuggage refuses a selection
	 * while a wheel moves.
	 */
	private boolean isScrooling = false;

	private OnWheelScrollListener onWhealScrollListener = new OnWheelScrollListener() {

		@Override
		public void onScrollingStarted(WheelView wheel) {
			isScrooling = true;
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			isScrooling = false;

			if (wheel != null && passengerView != null && luggageView != null) {

				if (wheel.equals(passengerView)) {

					// The index is bounds-checked against the array before reading. A blank entry
					// sets the amount back to -1, and a number is parsed into it.
					if (arrayOfStrPassengerNums.length > wheel.getCurrentItem()) {

						String value = arrayOfStrPassengerNums[wheel.getCurrentItem()];

						if (!" ".equals(value)) {

							// Moving from unset to a number restores the normal icon that
							// checkPassengersAndLuggage may have turned red.
							if (passengerAmount == -1 && getContext() != null) {
								passengerIv.setIcon(IconUtils.loadIcon(getContext(), CarClassDialogIcon.PASSENGER_ICON.icon, (int)DisplayUtils.dp2pixel(getContext(), 30), (int)DisplayUtils.dp2pixel(getContext(), 30), ScaleMode.BY_HEIGHT));		
							}
							passengerAmount = Integer.valueOf(value);

						} else {
							passengerAmount = -1;
						}

					}

				} else if (wheel.equals(luggageView)) {

					if (arrayOfStrLuggageNums.length > wheel.getCurrentItem()) {

						String value = arrayOfStrLuggageNums[wheel.getCurrentItem()];

						if (!" ".equals(value)) {

							if (luggageAmount == -1 && getContext() != null) {
								luggageIv.setIcon(IconUtils.loadIcon(getContext(), CarClassDialogIcon.LUGGAGE_ICON.icon, (int)DisplayUtils.dp2pixel(getContext(), 30), (int)DisplayUtils.dp2pixel(getContext(), 30), ScaleMode.BY_HEIGHT));		
							}

							luggageAmount = Integer.valueOf(value);

						} else {
							luggageAmount = -1;
						}
					}
				}

				// Each finished scroll refilters, so the list and confirm button track the current
				// counts.
				populateCarClassListPassengerNLuggageNMiscCharges();
			}
		}
	};

	/**
	 * Pairs each normal icon file with the red variant shown when its value is missing.
	 */
	private enum CarClassDialogIcon {
		LUGGAGE_ICON ("luggage_icon.png", "luggage_icon_red.png"),
		PASSENGER_ICON ("people_icon.png", "people_icon_red.png");

		String icon;
		String redIcon;

		private CarClassDialogIcon(String icon, String redIcon) {
			this.icon = icon;
			this.redIcon = redIcon;
		}
	}

	/**
	 * onOk receives the chosen class with counts, or 0 and 0 when counts are not asked. onCancel
	 * is called when the dialog is cancelled.
	 */
	public static interface Callback {

		void onOk(CarClassObj carClass, int amountPassengers, int amountLuggage);

		void onCancel();
	}

}
