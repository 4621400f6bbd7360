/*
 * Shows the misc charges selected on a reservation as a horizontal row of square icon tiles, or a
 * tappable add label when none are selected. Callers hand in a Reservation through setReservation,
 * which rebuilds the row. Icons and value types come from each selected charge first, and
 * otherwise from the matching car class's lookup items read from the local database. Taps on the
 * label, the root or the row all go to one listener, which defaults to a no-op so it is never
 * null.
 */
package com.sellarel.jlimomapprototype.adapter.summary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.CarClassObj;
import com.sellarel.jlimomapprototype.view.SettingView;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.ws.obj.Ws_MiscCharge;
import com.sellarel.ws.obj.Ws_MiscChargeLkupItem;
import com.sellarel.ws.obj.Ws_Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RSMiscChargeOptionsView extends RelativeLayout {

    /**
     * Tag passed to Logger when building the tiles throws.
     */
    private String TAG = RSMiscChargeOptionsView.class.getCanonicalName();

    private static final RSMiscChargeOptionsViewListener DEFAULT_LISTENER = new SimpleRSMiscChargeOptionsViewListener();

    private RSMiscChargeOptionsViewListener listener = DEFAULT_LISTENER;

    private Reservation reservation;
    private TrRobotoTextView tvAddOption;
    private LinearLayout settingViewLayout;
    private HorizontalScrollView hscrollviewSetting;
    private List<Ws_MiscChargeLkupItem> miscChargeLkupItemList;
    /**
     * Maps lookup item code to item for the reservation's car class. It is filled in
     * createSettingViews and kept between calls, so a reservation without a car class reuses
     * whatever an earlier call stored.
     */
    private HashMap<String, Ws_MiscChargeLkupItem> initMiscChargeLkupItemHashMap;
    private List<CarClassObj> carClassObjList;

    /**
     * Scratch value overwritten for each selected charge in createSettingViews: the charge's data
     * type, else the lookup item's type, else "" when neither supplies one.
     */
    String type;
    public RSMiscChargeOptionsView(Context context) {
        super(context);
        init();
    }

    public RSMiscChargeOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RSMiscChargeOptionsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    // size of each setting view item, in dp
    private int getSettingsViewItemSize() {
        return 40;
    }

    /**
     * Inflates the layout into this view itself, then wires the add label, the root and the tile
     * row to the same listener callback, so a tap anywhere in the view reaches
     * onAddMiscChargePressed.
     */
    private void init() {
        LayoutInflater inflater;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.rs_misc_charge_options_layout, this);
        hscrollviewSetting = (HorizontalScrollView) rootView.findViewById(R.id.rs_misc_charge_horizontal_scrollview);
        settingViewLayout = (LinearLayout) rootView.findViewById(R.id.rs_misc_charge_settingview_layout);
        miscChargeLkupItemList = new ArrayList<>();
        initMiscChargeLkupItemHashMap = new HashMap<>();
        tvAddOption = (TrRobotoTextView) rootView.findViewById(R.id.rs_car_class_add);
        tvAddOption.setTypeface(null, Typeface.ITALIC);

        // For one configured system company the label reads "Car seats" instead of the layout's
        // default text.
        if("LEGEND".equals(AppState.getInitParameters(getContext()).getSystemCompany())){
            tvAddOption.setTrText("Car seats");
        }

        tvAddOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                listener.onAddMiscChargePressed();
            }
        });


        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                listener.onAddMiscChargePressed();
            }
        });

        settingViewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                listener.onAddMiscChargePressed();
            }
        });

    }

    /**
     * Passing null restores the no-op listener rather than storing null, so the click handlers
     * need no null checks.
     */
    public void setRSMiscChargeOptionsViewListener(RSMiscChargeOptionsViewListener l) {
        this.listener = l != null ? l : DEFAULT_LISTENER;
    }

    /**
     * Requires reservation to be set, since the existence check dereferences it; afterwards
     * exactly one of the label and the scroll row is visible.
     */
    private void buildMiscChargeOptionUI() {

        if(doesSelectedMiscOptionsExist()) {
            tvAddOption.setVisibility(View.GONE);
            hscrollviewSetting.setVisibility(View.VISIBLE);
            createSettingViews();
        } else {
            tvAddOption.setVisibility(View.VISIBLE);
            hscrollviewSetting.setVisibility(View.GONE);
        }
    }

    //Creates the set of gray squares where the value and the icon of each selected option are shown
    private void createSettingViews() {
        SettingView settingView;
        LinearLayout.LayoutParams layoutParams;

        try {

            // Car classes are read from the database on every rebuild, so each setReservation call
            // with selected charges runs this query.
            DbProvider mDbProvider = new DbProvider(getContext());
            carClassObjList = mDbProvider.getCarClasses();

            //Build miscChargeLkupItemList for the selected Car
            if(reservation.getCarClass() != null) {
                // Matches by car class id; the loop does not stop at a match, so if several
                // entries share the id the last one's lookup items win.
                for (CarClassObj cco : carClassObjList) {
                    if (cco.getCarClass().getCarClassId().equals(reservation.getCarClass().getCarClass().getCarClassId())) {
                        miscChargeLkupItemList = cco.getCarClass().getMiscChargeList();
                        initMiscChargeLkupItemHashMap.clear();
                        for(Ws_MiscChargeLkupItem ws: miscChargeLkupItemList){
                            initMiscChargeLkupItemHashMap.put(ws.getCode(), ws);
                        }
                    }
                }
            }

            // Old tiles are cleared first so repeated setReservation calls don't stack duplicates.
            settingViewLayout.removeAllViews();

            // One tile per selected charge, in list order.
            for (Ws_MiscCharge ws : reservation.getSelectedMiscChargeList()) {

                // prepare setting view
                settingView = new SettingView(getContext());
                // Square tile: 40 dp converted to pixels for both width and height, e.g. 40 dp
                // becomes 120 px on a screen with density 3.0.
                layoutParams = new LinearLayout.LayoutParams((int) DisplayUtils.dp2pixel(getContext(), getSettingsViewItemSize()), (int) DisplayUtils.dp2pixel(getContext(), getSettingsViewItemSize()));
                if (Config.NEW_UI) {
                    layoutParams.gravity = Gravity.CENTER_VERTICAL;
                }
                settingView.setLayoutParams(layoutParams);

                // if ws has icon that uses it, otherwise it grabs the icon from the Car's MiscChargeOptions icon field
                if(ws.getIcon() != null && !ws.getIcon().equals("")) {
                    settingView.setIcon(IconUtils.loadIcon(getContext(), ws.getIcon()));
                    settingView.setIconSelected(IconUtils.loadIcon(getContext(), ws.getIcon()));
                } else if(initMiscChargeLkupItemHashMap.containsKey(ws.getCode())) {
                    // Fallback icon comes from the car class lookup item with the same code as the
                    // selected charge.
                    settingView.setIcon(IconUtils.loadIcon(getContext(), initMiscChargeLkupItemHashMap.get(ws.getCode()).getIcon()));
                    settingView.setIconSelected(IconUtils.loadIcon(getContext(), initMiscChargeLkupItemHashMap.get(ws.getCode()).getIcon()));
                } else {
                    //default icon if there is no icon at all for the misc charge option
                    settingView.setIcon(IconUtils.loadIcon(getContext(), "setting_default.png"));
                    settingView.setIconSelected(IconUtils.loadIcon(getContext(), "setting_default.png"));
                }

                // Light grey tile, dark grey when selected, and a transparent amount badge with
                // the company primary text color.
                settingView.setViewBackgroundColor(Color.parseColor("#ffd4d4d4"));
                settingView.setBackgroundColorSelected(Color.parseColor("#ff616161"));
                settingView.setAmountBackgroundColor(Color.parseColor("#00ffffff"));
                settingView.setAmountTextColor(getResources().getColor(R.color.company_primary));

                //If the setting has a count value then add that as the value of the setting otherwise just display the setting as already selected

                //The type comes from the selected charge, or from the car's lookup item when the charge has none.
                if(ws.getData_type() != null && !ws.getData_type().equals("")){
                    type = ws.getData_type();
                } else if(initMiscChargeLkupItemHashMap.containsKey(ws.getCode())) {
                    type = initMiscChargeLkupItemHashMap.get(ws.getCode()).getType();
                } else {
                    type = "";
                }

                // "INT" shows the charge's count as the tile value, e.g. count 2 shows 2; "BOOL"
                // sets a null value so only the icon is shown; any other type, including "",
                // leaves the value untouched.
                if(type.equals("INT")){
                    settingView.setValue(Ws_Value.fromInt(ws.getCount()));
                } else if (type.equals("BOOL")){
                    settingView.setValue(null);
                }

                settingView.setIgnoreSetState(true);

                settingViewLayout.addView(settingView);
            }
        } catch (Exception e) {
            // Any failure, such as a null value met while matching car classes or looping over
            // charges, is only logged by its message; tiles added before the failure stay in the
            // row.
            Logger.print(TAG, e.getMessage());
        }
    }

    /**
     * Stores the reservation and rebuilds the row at once; the reservation must be non-null.
     */
    public void setReservation(Reservation r) {
        reservation = r;
        buildMiscChargeOptionUI();
    }

    // -- public interface --------------------------------------------------------------------
    public void disableMiscChargeText() {
        // Only the label's own click listener is removed; the root and row listeners set in init
        // still call onAddMiscChargePressed.
        tvAddOption.setTextColor(getContext().getResources().getColor(R.color.material_grey_400));
        tvAddOption.setTrText(("No Car Options Selected"));
        tvAddOption.setOnClickListener(null);
    }

    public void disableMiscChargeSettingView(){
        // setEnabled on a LinearLayout does not cascade to its child tiles; only the row view
        // itself is disabled.
        settingViewLayout.setEnabled(false);
    }


    // -- private stuff -----------------------------------------------------------------------

    private Boolean doesSelectedMiscOptionsExist(){

        // Null and empty lists both count as no selection, which makes the add label show.
        if(reservation.getSelectedMiscChargeList() != null && reservation.getSelectedMiscChargeList().size() > 0){
            return true;
        }
        else{
            return false;
        }
    }


    // -- listener interface ------------------------------------------------------------------
    public interface RSMiscChargeOptionsViewListener {
        /**
         * Called on a tap on the label, the root or the tile row.
         */
        void onAddMiscChargePressed();
    }

    // -------------------------------------------------------------------------------------------
    public static class SimpleRSMiscChargeOptionsViewListener implements RSMiscChargeOptionsViewListener {
        /**
         * No-op default used until a real listener is set.
         */
        @Override
        public void onAddMiscChargePressed() { }
    }

    // -------------------------------------------------------------------------------------------

}
