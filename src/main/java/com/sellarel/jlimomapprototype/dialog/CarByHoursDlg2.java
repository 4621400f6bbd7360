/*
 * Runs a by-the-hour car booking dialog. The constructor inflates the layout, wires the listeners
 * and loads the visible car classes from the local database. show() stores the addresses, hours
 * and callback, fills the city or area spinner from a cached town list, and opens the dialog.
 * Opening the dialog, and each spinner selection, builds a BTHItemWrapper from the selected entry
 * and requests prices for the pick-up address with a by-the-hour drop-off, and the answer rebuilds
 * the horizontal car class strip. Tapping a class or changing the hour counter recomputes the
 * total as hourly rate times hours, and confirm hands the rate, hours, class and wrapper to the
 * callback.
 */
package com.sellarel.jlimomapprototype.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.adapter.summary.RSCounterView;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.utils.AddressUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.CarClassObj;
import com.sellarel.jlimomapprototype.view.CarListItemView;
import com.sellarel.jlimomapprototype.view.CarSelectorHorizontalScrollView;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.Ws_BTHTownList;
import com.sellarel.ws.obj.car.Ws_CarClass;
import com.sellarel.ws.obj.car.Ws_CarPrice;
import com.sellarel.ws.obj.car.Ws_CarPrices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CarByHoursDlg2 {

    /**
     * Log tag used by the car class click listener.
     */
    public static final String TAG = CarByHoursDlg2.class.getCanonicalName();

    /**
     * Default callback that show() installs when it is given null; onOk only dismisses the dialog
     * if one exists, and onCancel does nothing. It is an inner class so that it can reach the
     * dialog field.
     */
    public class SimpleCallback implements Callback {
        @Override
        public void onOk(double pricePerHour, int hoursAmount, Ws_CarClass carClass, BTHItemWrapper bthItemWrapper) {
            if (dialog != null){
                dialog.dismiss();
            }
        }

        @Override
        public void onCancel() {

        }
    }

    /**
     * onOk receives the hourly rate, the hour count, the chosen class and the city or area
     * wrapper. onCancel is reached through the dialog's cancel listener, never through dismiss().
     */
    public interface Callback {
        void onOk(double pricePerHour, int hoursAmount, Ws_CarClass carClass, BTHItemWrapper bthItemWrapper);
        void onCancel();
    }

    // zero - empty BTHItemWrapper.
    // one of two fields must have value: town or area.
    public class BTHItemWrapper {
        /**
         * type is copied from the town list even when neither town nor area could be resolved, so
         * a wrapper with a type may still carry no item.
         */
        public Ws_BTHTownList.ListType type;
        public Ws_BTHTownList.TownItem town;
        public Ws_BTHTownList.PuDoLocType area;
    }
    /**
     * Null means no class is chosen; setCarClassesToView clears it when the new price map lacks
     * the class or gives it an hourly rate of zero or less.
     */
    private Ws_CarClass selectedCarClass = null;
    /**
     * Set only when the town list callback succeeds; until then getBTHCityWrapper returns a
     * wrapper with every field null.
     */
    private Ws_BTHTownList townList;
    /**
     * Maps a spinner position to an index in the town or area list, which is needed because
     * entries without a usable name are skipped. Example: items 0, 1 and 2 where item 1 has an
     * empty name give two spinner rows and indexes [0, 2].
     */
    private final List<Integer> spinnerItemIndexes = new ArrayList<>();
    /**
     * Only its ApTown value is read, to preselect the matching spinner entry.
     */
    private Ws_Address doAddress;
    /**
     * Starts at 3 to match the counter's initial value; it is overwritten by show(), the counter
     * listener and the minimum-hours checks.
     */
    private int hours = 3;
    private Ws_Address pickUpAddress;
    /**
     * Stays 0 until a priced class is selected; the total is this rate times hours.
     */
    private double hrRateOfSelectedCarClass = 0;
    private LinearLayout carClassScrollingContainer;
    private RSCounterView counterView;
    private TrTextView priceTv, descriptionTv, selectCityTextView;
    private SearchableSpinner citySpinner;
    private ProgressBar carClassViewsProgress;
    private RelativeLayout progressBarCarViewsWrapper;
    private CarSelectorHorizontalScrollView carHorizontalScrollingView;
    private TrButton confirmButton, cancelButton;
    /**
     * Keyed by each price's car type string and looked up by car class id; it is null until the
     * first price response and rebuilt on every response.
     */
    private HashMap<String, Ws_CarPrice> mapWithCarPrices;
    private Context context;
    private Dialog dialog;
    private List<CarClassObj> carClassesData;
    /**
     * Assigned in show(); the cancel listener and the confirm button call it directly, so show()
     * must run before the dialog can be used.
     */
    private Callback callback;


    /**
     * Each spinner selection, including the one made programmatically by setCitiesForSpinner,
     * triggers a new price request for the selected town or area.
     */
    private AdapterView.OnItemSelectedListener cityItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            getPriceFromServer();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * All view wiring and the database read happen here, synchronously; nothing is displayed until
     * show() is called.
     */
    public CarByHoursDlg2(Context context) {
        this.context = context;
        init();
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Inflating with a null parent is intended, because the view becomes the dialog's content,
     * hence the lint suppression.
     */
    @SuppressLint("InflateParams")
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.dialog_cars_by_hours_2, null);

        confirmButton = (TrButton) rootView.findViewById(R.id.cp_dlg_yes_btn);
        cancelButton = (TrButton) rootView.findViewById(R.id.cp_dlg_no_btn);
        counterView = (RSCounterView) rootView.findViewById(R.id.by_hours_picker_view);
        // Range 3 to 15, starting at 3, until a priced class is selected; after that the minimum
        // comes from the class's by-the-hour minimum and the maximum from the app init parameters.
        counterView.setData(3,15,3);
        counterView.setRSCounterViewListener(new RSCounterView.RSCounterViewListener() {
            @Override
            public void onValueChanged(int value) {
                // hours is updated first so that setTotalPriceToDisplay multiplies by the new
                // value; with no class chosen only the prompt is shown.
                hours = value;
                if (selectedCarClass == null){
                    descriptionTv.setVisibility(View.VISIBLE);
                    descriptionTv.setTrText("Please select car class.");
                } else {
                    setTotalPriceToDisplay();
                }
            }
        });
        citySpinner = (SearchableSpinner) rootView.findViewById(R.id.city_spinner_by_the_hour_2_dialog_view);
        selectCityTextView = (TrTextView) rootView.findViewById(R.id.select_city_by_the_hour_dialog);
        citySpinner.setOnItemSelectedListener(cityItemSelectedListener);
        // The label and spinner stay hidden until setCitiesForSpinner finds at least one named
        // entry.
        selectCityTextView.setVisibility(View.GONE);
        citySpinner.setVisibility(View.GONE);

        progressBarCarViewsWrapper = (RelativeLayout) rootView.findViewById(R.id.progress_bar_car_view_wrapper);
        carClassViewsProgress = (ProgressBar) rootView.findViewById(R.id.car_class_views_progress_bar);
        carHorizontalScrollingView = (CarSelectorHorizontalScrollView) rootView.findViewById(R.id.car_horizontal_scrolling_view);
        carClassScrollingContainer = (LinearLayout) rootView.findViewById(R.id.slider_car_class_container);

        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        // A transparent window background leaves only the layout's own background visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reached by the cancel button, by back or outside-touch cancellation, and by the
                // cancel() call in setCarClassesToView; dismiss() does not reach it.
                callback.onCancel();
            }
        });

        DbProvider db = new DbProvider(getContext());
        // Read once per dialog instance; the order of this list is the order of the car strip.
        carClassesData = db.getVisibleCarClasses();

        priceTv = (TrTextView) rootView.findViewById(R.id.price_text_view_by_hours_dialog);
        descriptionTv = (TrTextView) rootView.findViewById(R.id.description_text_view_by_hour_dialog);
        descriptionTv.setVisibility(View.VISIBLE);
        descriptionTv.setTrText("Please select car class.");


        // Prices are requested with whatever spinner selection exists at show time. If the town
        // list has not arrived yet, the wrapper has no type and nothing is requested, and the
        // later spinner selection triggers the request instead.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                getPriceFromServer();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming without a class only shows the prompt and keeps the dialog open.
                if (selectedCarClass == null){
                    descriptionTv.setVisibility(View.VISIBLE);
                    descriptionTv.setTrText("Please select car class.");
                } else {
                    // The wrapper is rebuilt from the current spinner selection at confirm time.
                    BTHItemWrapper itemWrapper = getBTHCityWrapper();
                    callback.onOk(hrRateOfSelectedCarClass, hours, selectedCarClass, itemWrapper);
                    // dismiss() after onOk does not fire the cancel listener, so onCancel is not
                    // also called.
                    dialog.dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss() is used so that the cancel listener forwards the
                // cancellation to callback.onCancel.
                dialog.cancel();
            }
        });
    }

    /**
     * Resolves the spinner selection into a town or area item through spinnerItemIndexes,
     * according to the list type.
     */
    private BTHItemWrapper getBTHCityWrapper() {
        BTHItemWrapper itemWrapper = new BTHItemWrapper();
        if (townList != null) {
            // The spinner position is mapped to a list index. A position of -1 (no selection)
            // or one past the list size leaves the wrapper without an item.
            int position = citySpinner.getSelectedItemPosition();
            position = position >= 0 && position < spinnerItemIndexes.size() ? spinnerItemIndexes.get(position) : -1;
            // size >= position + 1 is the same check as position < size; for example, with 4
            // towns, mapped index 3 passes and 4 fails, leaving town null.
            if (townList.getListType() == Ws_BTHTownList.ListType.TOWN &&
                    townList.getTownList() != null &&
                    position >= 0 &&
                    townList.getTownList().size() >= position + 1){
                itemWrapper.town = townList.getTownList().get(position);
            } else if (townList.getListType() == Ws_BTHTownList.ListType.AREA &&
                    townList.getAreaList() != null &&
                    position >= 0 &&
                    townList.getAreaList().size() >= position + 1){
                itemWrapper.area = townList.getAreaList().get(position);
            }
            // type is set whenever a town list exists, so getPriceFromServer checks town and area
            // for null separately.
            itemWrapper.type = townList.getListType();
        }
        return itemWrapper;
    }

    /**
     * The progress bar and its wrapper are shown in place of the car strip while prices load, and
     * hidden again afterwards.
     */
    private void showCarViewProgressBar(boolean showProgress) {
        carClassViewsProgress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        progressBarCarViewsWrapper.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        carHorizontalScrollingView.setVisibility(showProgress ? View.GONE : View.VISIBLE);
    }

    /**
     * The town list is requested before the other fields are assigned; its result fills the
     * spinner, whose selection then drives the price requests. amountOfHours replaces the current
     * hours even if it is below a class minimum, which the price response corrects later.
     */
    public void show(Ws_CarClass selectedCarCalss, Ws_Address pickUpAddress, Ws_Address doAddress, int amountOfHours, Callback callback) {
        if (dialog != null) {
            this.doAddress = doAddress;
            setCitiesForSpinner(); // set adapter with City/Areas and getPrices...
            hours = amountOfHours;
            this.selectedCarClass = selectedCarCalss;
            // A null callback is replaced so that onOk and onCancel can be called without checks.
            this.callback = callback == null ? new SimpleCallback() : callback;
            this.pickUpAddress = pickUpAddress;
            dialog.show();

            Point ds = new Point();
            // After show(), the window is stretched to the full display width and its height wraps
            // the content.
            DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), ds);
            dialog.getWindow().setLayout(ds.x, LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Builds a fresh reservation with the given pick-up address and a synthetic by-the-hour
     * drop-off, and asks it to recalculate prices. Nothing happens when pickUpAddress is null. For
     * towns zoneId is null, so only the town name and area code are set.
     */
    private void getCarPricesFromServer(Ws_Address pickUpAddress, String townName, String areaCd, Integer zoneId) {
        if (pickUpAddress != null) {
            Reservation reservation = Reservation.createNewReservation(context);

            reservation.setPUAddress(pickUpAddress);

            Ws_Address dropOffAddress = new Ws_Address();
            dropOffAddress.setBthAddress(true);
            if (townName != null) {
                dropOffAddress.setApTown(townName);
            }
            if (areaCd != null) {
                dropOffAddress.setAreaCode(areaCd);
            }
            if (zoneId != null) {
                dropOffAddress.setZoneId(zoneId);
                // One zone id fills both the zone and the display zone of the drop-off.
                dropOffAddress.setDispZoneId(zoneId);
            }

            reservation.setDOAddress(dropOffAddress);
            showCarViewProgressBar(true);
            reservation.recalculatePrices(new Reservation.CalcPriceCallback() {
                @Override
                public void onSuccess(Ws_CarPrices carPrices) {
                    setCarClassesToView(carPrices);
                    showCarViewProgressBar(false);
                }

                @Override
                public void onError(String msg) {
                    // On error only the progress bar is hidden, so the strip keeps whatever
                    // classes it showed before.
                    showCarViewProgressBar(false);
                }
            });
        }
    }

    /**
     * A null class list or price response cancels the whole dialog, which reaches
     * callback.onCancel. When two prices share a car type, the later one in the map wins. Only
     * classes with a positive hourly rate get a view.
     */
    private void setCarClassesToView(Ws_CarPrices carPrices) {
        if (carClassesData == null || carPrices == null){
            dialog.cancel();
        } else {
            mapWithCarPrices = new HashMap<>();
            for(Ws_CarPrice carPrice : carPrices.getCarPrices()){
                mapWithCarPrices.put(carPrice.getCarType(), carPrice);
            }

            if (mapWithCarPrices != null){
                if (selectedCarClass != null) {
                    if (!mapWithCarPrices.containsKey(selectedCarClass.getCarClassId()) ||
                            mapWithCarPrices.get(selectedCarClass.getCarClassId()).getHourlyRate() <= 0) {

                        selectedCarClass = null;
                    }
                }
            }

            // selectedView records the view for the still-selected class, if it was rebuilt.
            CarListItemView tmpView, selectedView = null;

            // Old views are removed because every price response rebuilds the strip from scratch.
            carClassScrollingContainer.removeAllViews();
            for (CarClassObj item : carClassesData) {
                if (item == null || item.getCarClass() == null){
                    continue;
                }
                if (!mapWithCarPrices.containsKey(item.getCarClass().getCarClassId()) ||
                        mapWithCarPrices.get(item.getCarClass().getCarClassId()).getHourlyRate() <= 0) {
                    continue;
                }
                tmpView = new CarListItemView(getContext());
                tmpView.setOnClickListener(carClassClickListener);
                tmpView.setCarClassData(item.getCarClass());

                if (mapWithCarPrices.containsKey(item.getCarClass().getCarClassId())) {
                    if (selectedCarClass != null && item != null && item.getCarClass() != null && selectedCarClass.getCarClassId().equals(item.getCarClass().getCarClassId())) {
                        tmpView.setViewSelected(true);
                        if (mapWithCarPrices.containsKey(selectedCarClass.getCarClassId())) {
                            selectedView = tmpView;
                        }
                    } else {
                        tmpView.setViewSelected(false);
                    }
                    carClassScrollingContainer.addView(tmpView);
                    // The hourly rate is shown on the view after it has been added to the
                    // container.
                    tmpView.setPricePerHourForNewUIDialog(mapWithCarPrices.get(item.getCarClass().getCarClassId()).getHourlyRate());
                }
            }

            if (selectedView != null) {
                // The counter gets the class minimum, the configured maximum and the current
                // hours; hours is then raised to the minimum. Example: hours 3 with a minimum of 4
                // becomes 4.
                counterView.setData(mapWithCarPrices.get(selectedCarClass.getCarClassId()).getHourlyMinBth(), AppState.getInitParameters(getContext()).getMaxHoursOnBTH(), hours);
                if (hours < mapWithCarPrices.get(selectedCarClass.getCarClassId()).getHourlyMinBth()) {
                    hours = mapWithCarPrices.get(selectedCarClass.getCarClassId()).getHourlyMinBth();
                }

                // The rate is reset and then read again for the selected class, so it always
                // reflects this response.
                hrRateOfSelectedCarClass = 0;
                if (selectedCarClass != null && mapWithCarPrices.containsKey(selectedCarClass.getCarClassId())) {
                    hrRateOfSelectedCarClass = mapWithCarPrices.get(selectedCarClass.getCarClassId()).getHourlyRate();
                }
                moveToSelectedCarClass(selectedView);
            }
            // Runs even when no class is selected, so the price is hidden and the prompt is shown.
            setTotalPriceToDisplay();
        }
    }

    /**
     * Fetches the town list through AddressUtils and turns it into spinner rows, keeping
     * spinnerItemIndexes aligned with adapter positions.
     */
    private void setCitiesForSpinner() {
        AddressUtils.getBTHCityCached(new AddressUtils.GetBTHCityCallback() {
            @Override
            public void onSuccess(Ws_BTHTownList townList) {
                if (townList != null) {
                    // -1 means no entry matched the drop-off address, so no explicit selection is
                    // made.
                    int spinerPosition = -1;
                    CarByHoursDlg2.this.townList = townList;
                    // Cleared so that the indexes match the adapter built below rather than the
                    // previous one.
                    spinnerItemIndexes.clear();
                    List<String> listForSpinner = new ArrayList<>();
                    String title = "Select ";
                    switch (townList.getListType()){
                        case TOWN: {
                            selectCityTextView.setTrText("Select City:");
                            for(Ws_BTHTownList.TownItem item : townList.getTownList()){
                                if (item != null && item.getTownDisplayId() != null && item.getTownName() != null && !item.getTownName().isEmpty()) {
                                    listForSpinner.add(item.getTownDisplayId());
                                    // indexOf returns the first equal element, so an item equal to
                                    // an earlier one maps to the earlier index.
                                    spinnerItemIndexes.add(townList.getTownList().indexOf(item));
                                    // Towns are matched against the drop-off's ApTown by display
                                    // id, areas by description; when several match, the last one
                                    // wins.
                                    if (doAddress != null && item.getTownDisplayId().equals(doAddress.getApTown())) {
                                        spinerPosition = listForSpinner.size() - 1;
                                    }
                                }
                            }
                            title += " city";
                            break;
                        }
                        case AREA:{
                            selectCityTextView.setTrText("Select Area:");
                            for(Ws_BTHTownList.PuDoLocType item : townList.getAreaList()){
                                if (item != null && item.getDescription() != null && !item.getDescription().isEmpty()) {
                                    listForSpinner.add(item.getDescription());
                                    spinnerItemIndexes.add(townList.getAreaList().indexOf(item));
                                    if (doAddress != null && item.getDescription().equals(doAddress.getApTown())) {
                                        spinerPosition = listForSpinner.size() - 1;
                                    }
                                }
                            }
                            title += " area";
                            break;
                        }
                        case EMPTY:{
                            // A null list keeps the spinner hidden; getPriceFromServer also
                            // ignores the EMPTY type.
                            listForSpinner = null;
                            break;
                        }
                    }
                    // With no rows, the spinner stays hidden and no selection ever triggers a
                    // price request.
                    if (listForSpinner != null && listForSpinner.size() > 0){
                        selectCityTextView.setVisibility(View.VISIBLE);
                        citySpinner.setVisibility(View.VISIBLE);
                        citySpinner.setTitle(title);
                        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getContext(),R.layout.spinner_text_item, listForSpinner);
                        citySpinner.setAdapter(spinnerAdapter);
                        if (spinerPosition > -1) {
                            // A changed selection reaches cityItemSelectedListener, which requests
                            // prices for that entry.
                            citySpinner.setSelection(spinerPosition);
                        }
                    }
                }
            }

            @Override
            public void onError(String msg) {
                // A failed town list closes the dialog through dismiss(), so onCancel is not
                // called.
                dialog.dismiss();
            }
        });
    }

    /**
     * Selects the tapped car view and deselects the others, stores the class in the app's current
     * reservation, updates the counter bounds and rate when the class is priced, scrolls to the
     * view and refreshes the total.
     */
    private View.OnClickListener carClassClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.print(TAG, "ON CLICK");
            if (v instanceof CarListItemView) {
                CarListItemView view = (CarListItemView) v;
                Ws_CarClass carClass = view.getCarClassData();
                selectedCarClass = carClass;

                for (int i = 0; i < carClassScrollingContainer.getChildCount(); i++) {
                    if (carClassScrollingContainer.getChildAt(i) instanceof CarListItemView){
                        ((CarListItemView)carClassScrollingContainer.getChildAt(i)).setViewSelected(false);
                    }
                }
                view.setViewSelected(true);

                // The class is written into the shared current reservation on tap, before the user
                // confirms.
                AppState.getCurrentReservation(getContext()).setCarClass(new CarClassObj(carClass));

                if (mapWithCarPrices != null && mapWithCarPrices.containsKey(carClass.getCarClassId())){
                    counterView.setData(mapWithCarPrices.get(carClass.getCarClassId()).getHourlyMinBth(),AppState.getInitParameters(getContext()).getMaxHoursOnBTH(), hours);
                    // As in setCarClassesToView, hours is raised to the class minimum; for
                    // example, 3 becomes 5 when the minimum is 5.
                    if (hours < mapWithCarPrices.get(carClass.getCarClassId()).getHourlyMinBth()) {
                        hours = mapWithCarPrices.get(carClass.getCarClassId()).getHourlyMinBth();
                    }
                    hrRateOfSelectedCarClass = mapWithCarPrices.get(carClass.getCarClassId()).getHourlyRate();
                }

                moveToSelectedCarClass(view);
                setTotalPriceToDisplay();
            }
        }
    };

    /**
     * Posts the scroll so that it runs after layout, when child widths are known. It sums the
     * widths of the children before the view, then moves back by a third of the leftover screen
     * width unless the view is first or last. Example: screen 1080, view 300, preceding widths 600
     * gives an offset of (1080 - 300) / 3 = 260 and a scroll to 340.
     */
    private void moveToSelectedCarClass(CarListItemView view) {
        Point size = DisplayUtils.getDisplaySize(getContext());
        final int width = size.x;

        carHorizontalScrollingView.post(new Runnable() {
            @Override
            public void run() {

                int leftPos = 0;
                int count = ((LinearLayout) carHorizontalScrollingView.getChildAt(0)).getChildCount();

                int selectedViewWidth = 0;
                boolean firstLastFlag = false;
                for (int i = 0; i < count; i++) {
                    View tmp = ((LinearLayout) carHorizontalScrollingView.getChildAt(0)).getChildAt(i);
                    if (tmp != view) {
                        leftPos += tmp.getWidth();
                    } else {
                        selectedViewWidth = tmp.getWidth();
                        if (i == 0 || i == count - 1) firstLastFlag = true;
                        break;
                    }
                }

                int halfScreenWidth = 0;
                // An unmeasured view (width 0), or a view at least as wide as the screen, scrolls
                // with no offset.
                if (!firstLastFlag && selectedViewWidth != 0 && width > selectedViewWidth) {
                    halfScreenWidth = (width - selectedViewWidth) / 3;
                }

                carHorizontalScrollingView.smoothScrollTo(leftPos - halfScreenWidth, 0);
            }
        });
    }

    /**
     * The total is truncated to whole dollars, for example 65.5 per hour times 4 hours gives
     * "$262". The rate line also needs the class in the price map.
     */
    private void setTotalPriceToDisplay() {
        double price = selectedCarClass == null ? 0 : hrRateOfSelectedCarClass*hours;
        if (price > 0){
            priceTv.setVisibility(View.VISIBLE);
            descriptionTv.setVisibility(View.VISIBLE);
            priceTv.setTrText("$" + (int)price);
            if (mapWithCarPrices != null && selectedCarClass!= null && mapWithCarPrices.containsKey(selectedCarClass.getCarClassId())){
                descriptionTv.setTrText("$" + (int)hrRateOfSelectedCarClass + "/Hr " + mapWithCarPrices.get(selectedCarClass.getCarClassId()).getHourlyMinBth() + " Hrs min");
            }
        } else {
            // A zero total, from no class or a zero rate, hides the price and shows the prompt.
            priceTv.setVisibility(View.GONE);
            descriptionTv.setVisibility(View.VISIBLE);
            descriptionTv.setTrText("Please select car class.");
        }
    }

    /**
     * The wrapper is never null. For towns, the town name and area code are sent without a zone;
     * for areas, the description, code and zone id are sent. EMPTY, or an unresolved item,
     * requests nothing.
     */
    private void getPriceFromServer() {
        BTHItemWrapper itemWrapper = getBTHCityWrapper();
        if (itemWrapper != null && itemWrapper.type != null && itemWrapper.type != Ws_BTHTownList.ListType.EMPTY) {
            switch(itemWrapper.type) {
                case TOWN:
                    if (itemWrapper.town != null){
                        getCarPricesFromServer(pickUpAddress, itemWrapper.town.getTownName(), itemWrapper.town.getAreaCd(),null);
                    }
                    break;
                case AREA:
                    if (itemWrapper.area != null){
                        getCarPricesFromServer(pickUpAddress, itemWrapper.area.getDescription(), itemWrapper.area.getCode(),itemWrapper.area.getZoneId());
                    }
                    break;
            }
        }
    }
}
