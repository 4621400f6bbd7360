/*
 * Lets the user choose miscellaneous charges for a reservation from two grids, one of chosen
 * charges and one of available ones. Lookup items read from the local database become one template
 * charge per code. The reservation's current charges take their type and icon from those
 * templates, and each code becomes a row in either the selected or the unselected list. Taps move
 * rows between grids, directly for BOOL types or through a value dialog, and record the choice in
 * a code-keyed working map. Accepting turns that map into the result, pops the back stack and
 * reports to the hosting activity.
 */
package com.sellarel.jlimomapprototype.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.adapter.MiscChargeOptionsAdapter;
import com.sellarel.jlimomapprototype.appdata.misccharges.MiscChargeSettingDetails;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.dialog.MiscChargeDlg;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.ws.obj.Ws_MiscCharge;
import com.sellarel.ws.obj.Ws_MiscChargeLkupItem;
import com.sellarel.ws.obj.Ws_Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Listens for taps on both grids itself and tells them apart in onItemClick by comparing the
 * tapped grid's adapter with the two adapter fields.
 */
public class MiscChargeOptionsFragment extends Fragment implements AdapterView.OnItemClickListener {


    // =============================================================================
    // Constants
    // =============================================================================


    public static String TAG = MiscChargeOptionsFragment.class.getCanonicalName();


    // =============================================================================
    // View
    // =============================================================================

    private View view;

    // =============================================================================
    // Variables
    // =============================================================================

    private List<MiscChargeSettingDetails> unselectedSettingsList;                          //unselectedSettingsList array
    /**
     * Rows shown in the selected grid, filled once in init before the adapters are built.
     */
    private List<MiscChargeSettingDetails> selectedSettingsList;                            //selectedSettingsList array
    private List<Ws_MiscChargeLkupItem> miscChargeLkupItemList;                             //model of lkup charge item list array
    /**
     * Keyed by code; supplies min, max, step and descriptions for every row, so a charge whose
     * code is missing here cannot be turned into a row.
     */
    private HashMap<String, Ws_MiscChargeLkupItem> initMiscChargeLkupItemHashMap;           //hashmap of lkup charge item
    private List<Ws_MiscCharge> finalmiscChargeSelectedList;                                //last selected charge item
    /**
     * One template charge per lookup code, built in populateMiscChargeLkupItem;
     * addCurrentMiscChargeSelected changes the count on these same instances.
     */
    private HashMap<String, Ws_MiscCharge> initMiscChargeHashMap;                           //hashmap of misc charge
    /**
     * Working selection keyed by code, seeded from the reservation and changed only by
     * addCurrentMiscChargeSelected and removeCurrentMiscChargeSelected; its values become the
     * accepted list.
     */
    private HashMap<String, Ws_MiscCharge> currentSelectedHashMap;                          //hashmap of current misc charge
    private MiscChargeDlg miscChargeDlg;
    /**
     * Must be set through setReservation before the view is created, because buildChargeLkUpItemUI
     * reads it during init.
     */
    private Reservation reservation = null;

    // =============================================================================
    // Widgets
    // =============================================================================

    private GridView gridUnselected;
    private GridView gridSelected;
    private MiscChargeOptionsAdapter selectedAdapter;
    private MiscChargeOptionsAdapter unselectedAdapter;
    private TrRobotoTextView tvNoOptionsAvailable;
    private Menu menu_2 ;
    /**
     * The hosting activity, cast in init; an activity that does not implement the interface makes
     * that cast throw.
     */
    private MiscChargeOptionCallback callback;



    // =============================================================================
    // Over-Ridden Methods
    // =============================================================================

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // --------------------
        // Inflating the layout
        // --------------------

        view = inflater.inflate(R.layout.fragment_misc_charge_options, container, false);

        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for the accept
        // action.
        setHasOptionsMenu(true);

        init();

        return view;
    }





    // =============================================================================
    // User-Defined Methods
    // =============================================================================

    private void init() {

        // Throws ClassCastException if the activity does not implement MiscChargeOptionCallback.
        callback = (MiscChargeOptionCallback)getActivity();

        tvNoOptionsAvailable = (TrRobotoTextView)view.findViewById(R.id.mc_misc_charge_availability);
        tvNoOptionsAvailable.setVisibility(View.GONE);

        LinearLayout miscChargeWrapper = (LinearLayout) view.findViewById(R.id.misc_charge_wrapper_linear_layout);

        // Under the new UI the wrapper is pushed below the action bar: 60 dp converted to pixels
        // by default, replaced by the real bar height when the activity has an action bar.
        if(Config.NEW_UI && miscChargeWrapper != null){
            int top = (int) DisplayUtils.dp2pixel(getContext(), 60);
            if(getActivity() != null && getActivity().getActionBar() != null){
                top = getActivity().getActionBar().getHeight();
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) miscChargeWrapper.getLayoutParams();
            params.topMargin = top;
        }

        gridSelected = (GridView) view.findViewById(R.id.gridViewSelected);
        gridUnselected = (GridView) view.findViewById(R.id.gridViewUnselected);
        // All lists and maps are created before populateMiscChargeLkupItem, which writes into
        // them.
        selectedSettingsList = new ArrayList<MiscChargeSettingDetails>();
        unselectedSettingsList = new ArrayList<MiscChargeSettingDetails>();

        miscChargeLkupItemList = new ArrayList<Ws_MiscChargeLkupItem>();
        initMiscChargeLkupItemHashMap = new HashMap<String, Ws_MiscChargeLkupItem>();
        finalmiscChargeSelectedList = new ArrayList<Ws_MiscCharge>();
        initMiscChargeHashMap = new HashMap<String, Ws_MiscCharge>();
        currentSelectedHashMap = new HashMap<String, Ws_MiscCharge>();

        miscChargeDlg = new MiscChargeDlg(getActivity());



        // Must run before buildChargeLkUpItemUI, which reads both lookup maps built here.
        populateMiscChargeLkupItem();

        // The database call may return null, so the UI lists are only built when a lookup list
        // exists.
        if (miscChargeLkupItemList != null)
            buildChargeLkUpItemUI();

        // Created after the lists are filled so each grid starts with its rows.
        selectedAdapter = new MiscChargeOptionsAdapter(getActivity(), selectedSettingsList);
        unselectedAdapter = new MiscChargeOptionsAdapter(getActivity(), unselectedSettingsList);



        gridSelected.setAdapter(selectedAdapter);
        gridSelected.setOnItemClickListener(this);

        gridUnselected.setAdapter(unselectedAdapter);
        gridUnselected.setOnItemClickListener(this);

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu_2 = menu;
        inflater.inflate(R.menu.misc_charge, menu);
        // Hides the first item of the menu once it has been inflated.
        MenuItem menuItem = menu.getItem(0);
        menuItem.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.action_accept_misc_charges:

                // Rebuilt from the working map each time; the order follows HashMap iteration, not
                // the order of taps.
                finalmiscChargeSelectedList = new ArrayList<Ws_MiscCharge>();
                for (String key : currentSelectedHashMap.keySet()) {
                    finalmiscChargeSelectedList.add(currentSelectedHashMap.get(key));
                }

                // Only the old UI writes the result into the reservation, storing null instead of
                // an empty list; under the new UI the caller receives it only through the
                // callback.
                if(!Config.NEW_UI){
                    if (reservation != null){
                        if(finalmiscChargeSelectedList != null && finalmiscChargeSelectedList.size() > 0){
                            reservation.setSelectedMiscChargeList(finalmiscChargeSelectedList);
                        }else{
                            reservation.setSelectedMiscChargeList(null);
                        }
                    }
                }

                getFragmentManager().popBackStack();

                // An empty selection reaches the callback as null, never as an empty list.
                if(finalmiscChargeSelectedList != null && !finalmiscChargeSelectedList.isEmpty()){
                    callback.onMiscChargesAccepted(finalmiscChargeSelectedList);
                }else{
                    callback.onMiscChargesAccepted(null);
                }

                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Reads lookup items from the database and builds both code-keyed maps; a later item with a
     * duplicate code replaces the earlier one in each map.
     */
    private void populateMiscChargeLkupItem() {
        DbProvider db = new DbProvider(getActivity());
        miscChargeLkupItemList = db.getMiscChargeLkupItems();

        initMiscChargeHashMap.clear();

        if (miscChargeLkupItemList != null && miscChargeLkupItemList.size() > 0)
            for (Ws_MiscChargeLkupItem ws_miscChargeLkupItem : miscChargeLkupItemList) {
                initMiscChargeLkupItemHashMap.put(ws_miscChargeLkupItem.getCode(), ws_miscChargeLkupItem);
                Ws_MiscCharge ws_misc_charge = new Ws_MiscCharge();
                // Copies the lookup item into a fresh charge, which serves as the template for
                // that code.
                ws_misc_charge.Ws_MiscChargeFromWs_MiscChargeLkupItem(ws_miscChargeLkupItem);
                initMiscChargeHashMap.put(ws_misc_charge.getCode(), ws_misc_charge);
            }
    }

    /**
     * Gives each reservation charge the data type and icon of the template with the same code;
     * charges whose code has no template keep their own values.
     */
    private void updateDictionaryData(List<Ws_MiscCharge> ws_miscCharge) {

        if (ws_miscCharge != null)
            for (Ws_MiscCharge ws_miscCharge1 : ws_miscCharge) {
                Ws_MiscCharge ws_misc_item = initMiscChargeHashMap.get(ws_miscCharge1.getCode());

                if (ws_misc_item != null) {
                    ws_miscCharge1.setData_type(ws_misc_item.getData_type());
                    ws_miscCharge1.setIcon(ws_misc_item.getIcon());
                }
            }
    }

    /**
     * Any exception is caught and logged; for example a null reservation throws on the first line,
     * leaving both grids empty.
     */
    private void buildChargeLkUpItemUI() {

        try {
            // Type and icon must be filled in before rows are built, because
            // addMiscChargeSettingDetails calls equals on the data type.
            List<Ws_MiscCharge> currentSelectedItemList = reservation.getSelectedMiscChargeList();

            updateDictionaryData(currentSelectedItemList);

            currentSelectedHashMap.clear();

            // Selected rows keep the reservation's order; the remaining lookup codes go to the
            // unselected grid in HashMap order.
            if (currentSelectedItemList != null && currentSelectedItemList.size() > 0) {

                for (Ws_MiscCharge ws_miscCharge1 : currentSelectedItemList) {
                    currentSelectedHashMap.put(ws_miscCharge1.getCode(), ws_miscCharge1);
                    addMiscChargeSettingDetails(ws_miscCharge1, true);
                }

                // Each lookup code therefore ends up in exactly one of the two lists.
                for (String miscKey : initMiscChargeHashMap.keySet()) {
                    boolean flag = currentSelectedHashMap.containsKey(miscKey);
                    if (!flag) {
                        addMiscChargeSettingDetails(initMiscChargeHashMap.get(miscKey), false);
                    }
                }

            }else {
                for (String miscKey : initMiscChargeHashMap.keySet()) {
                    addMiscChargeSettingDetails(initMiscChargeHashMap.get(miscKey), false);
                }
            }
        } catch (Exception _e) {
            Logger.print(TAG, _e.getMessage());
        }
    }


    /**
     * Add setting detail to the list items
     *
     * @param ws_MiscCharge the charge to build the setting detail from
     * @param displaySelectedRide true to add to the selected list, false to the unselected list
     */
    private void addMiscChargeSettingDetails(Ws_MiscCharge ws_MiscCharge, boolean displaySelectedRide) {


        try {
            // Any failure, such as a code with no lookup item or a null data type, is logged and
            // the row is skipped.
            MiscChargeSettingDetails settingDetails1 = new MiscChargeSettingDetails(getActivity());

            settingDetails1.setType(ws_MiscCharge.getData_type());
            settingDetails1.setCode(ws_MiscCharge.getCode());
            settingDetails1.setName(ws_MiscCharge.getTitle());
            // An empty or null icon falls back to the default image.
            if (ws_MiscCharge.getIcon() != null && !ws_MiscCharge.getIcon().equals("")) {
                settingDetails1.setIcon(ws_MiscCharge.getIcon());
            } else {
                settingDetails1.setIcon("setting_default.png");
            }

            // Range and descriptions always come from the lookup item, never from the charge
            // itself.
            settingDetails1.setMin(initMiscChargeLkupItemHashMap.get(ws_MiscCharge.getCode()).getMin());
            settingDetails1.setMax(initMiscChargeLkupItemHashMap.get(ws_MiscCharge.getCode()).getMax());
            settingDetails1.setStep(initMiscChargeLkupItemHashMap.get(ws_MiscCharge.getCode()).getStep());
            settingDetails1.setDescription(initMiscChargeLkupItemHashMap.get(ws_MiscCharge.getCode()).getDescription());
            settingDetails1.setValueDescription(initMiscChargeLkupItemHashMap.get(ws_MiscCharge.getCode()).getValueDescription());

            String dataType = ws_MiscCharge.getData_type();

            // The count becomes the row value: INT with count 3 shows 3 and count 0 shows no
            // value; BOOL with count 1 is true and any other count, such as 0 or 2, is false;
            // other types have no value.
            if (dataType.equals( "INT")) {
                if (ws_MiscCharge.getCount() != 0) {
                    settingDetails1.setValue(Ws_Value.fromInt(ws_MiscCharge.getCount()));
                } else {
                    settingDetails1.setValue(null);
                }
            } else if ( dataType.equals( "BOOL")) {
                if (ws_MiscCharge.getCount() == 1) {
                    settingDetails1.setValue(Ws_Value.fromBoolean(true));
                } else {
                    settingDetails1.setValue(Ws_Value.fromBoolean(false));
                }
            } else {
                settingDetails1.setValue(null);
            }


            if (displaySelectedRide) {
                selectedSettingsList.add(settingDetails1);

            } else {
                unselectedSettingsList.add(settingDetails1);

            }

        } catch (Exception _e) {
            Logger.print(TAG, _e.getMessage());
            _e.printStackTrace();

        }

    }


    /**
     * Takes the template charge for the code and sets its count, so the map then holds that shared
     * template instead of the reservation's object; the code must exist in the template map.
     */
    private void addCurrentMiscChargeSelected(String code, int value) {
        Ws_MiscCharge ws_misc_item = initMiscChargeHashMap.get(code);
        ws_misc_item.setCount(value);
        currentSelectedHashMap.put(code, ws_misc_item);
    }

    private void removeCurrentMiscChargeSelected(String code) {
        currentSelectedHashMap.remove(code);
    }


    public void setReservation(Reservation reservation) {
        this.reservation = reservation;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getAdapter() == selectedAdapter) {
            final MiscChargeSettingDetails details = (MiscChargeSettingDetails) selectedAdapter.getItem(position);
            // Non-BOOL rows in the selected grid open the dialog, passing false as its last
            // argument; OK updates the value in place and Remove clears it and moves the row back
            // to unselected.
            if (!details.getType().equals("BOOL")) {
                miscChargeDlg.show(new MiscChargeDlg.Callback() {
                    @Override
                    public void onOk(int value) {
                        setWs_ValueForDetails(details, value);
                        selectedAdapter.notifyDataSetChanged();
                        addCurrentMiscChargeSelected(details.getCode(), value);
                    }

                    @Override
                    public void onRemove() {
                        removeCurrentMiscChargeSelected(details.getCode());
                        details.setValue(null);
                        swapAdapterItem(selectedAdapter, details);
                    }
                }, details, false);
            } else {
                // A selected BOOL row is dropped from the selection with one tap and moved back
                // without changing its shown value.
                removeCurrentMiscChargeSelected(details.getCode());
                swapAdapterItem(selectedAdapter, details);
            }
        } else if (parent.getAdapter() == unselectedAdapter) {
            final MiscChargeSettingDetails details = (MiscChargeSettingDetails) unselectedAdapter.getItem(position);
            // Non-BOOL rows in the unselected grid open the dialog, passing true; only OK moves
            // the row to the selected grid, and Remove does nothing.
            if (!details.getType().equals("BOOL")) {
                miscChargeDlg.show(new MiscChargeDlg.Callback() {
                    @Override
                    public void onOk(int value) {
                        setWs_ValueForDetails(details, value);
                        addCurrentMiscChargeSelected(details.getCode(), value);
                        swapAdapterItem(unselectedAdapter, details);
                    }

                    @Override
                    public void onRemove() {

                    }
                }, details, true);
            } else {
                // An unselected BOOL row is recorded with count 1 and moved at once; its shown
                // value is not changed here.
                addCurrentMiscChargeSelected(details.getCode(), 1);
                swapAdapterItem(unselectedAdapter, details);
            }
        }
    }

    /**
     * Moves the row from the given adapter into the other one and refreshes both; an adapter that
     * is neither of the two is ignored.
     */
    private void swapAdapterItem(MiscChargeOptionsAdapter adapter, MiscChargeSettingDetails item) {
        if (adapter == unselectedAdapter) {
            selectedAdapter.add(item);
            selectedAdapter.notifyDataSetChanged();
            unselectedAdapter.remove(item);
            unselectedAdapter.notifyDataSetChanged();
        } else if (adapter == selectedAdapter) {
            unselectedAdapter.add(item);
            unselectedAdapter.notifyDataSetChanged();
            selectedAdapter.remove(item);
            selectedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * INT stores the number; BOOL maps 1 to true, 0 to false and any other value to no value;
     * other types keep their old value.
     */
    private void setWs_ValueForDetails(MiscChargeSettingDetails details, int value) {
        if (details.getType().equals("INT")) {
            details.setValue(Ws_Value.fromInt(value));
        } else if (details.getType().equals("BOOL")) {
            if (value == 1) {
                details.setValue(Ws_Value.fromBoolean(true));
            } else {
                if (value == 0) {
                    details.setValue(Ws_Value.fromBoolean(false));
                } else {
                    details.setValue(null);
                }
            }
        }
    }

    /**
     * Implemented by the hosting activity; receives the accepted charges, or null when none were
     * chosen.
     */
    public interface MiscChargeOptionCallback {
        void onMiscChargesAccepted(List<Ws_MiscCharge> miscChargeList);
    }

}
