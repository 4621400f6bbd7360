/*
 * Shows the miscellaneous charges selected on a reservation as a horizontal row of square icon
 * tiles, or an add-option prompt when none are selected. setReservation stores the reservation and
 * rebuilds the UI, so it must be called before the panel shows anything reservation-specific.
 * While building tiles, the reservation's car class is looked up in the local database to fill a
 * code-to-lookup-item map, which supplies a fallback icon and data type for selected charges that
 * lack their own. Taps on the prompt, the root view and the tile row all go to one listener
 * callback, which defaults to a no-op implementation.
 */
package com.sellarel.jlimomapprototype.view.movingpanelviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSummaryItemType;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.CarClassObj;
import com.sellarel.jlimomapprototype.view.IReservationOptionChangeView;
import com.sellarel.jlimomapprototype.view.SettingView;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.ws.obj.Ws_MiscCharge;
import com.sellarel.ws.obj.Ws_MiscChargeLkupItem;
import com.sellarel.ws.obj.Ws_Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MiscChargeOptionsMovingPanelView extends RelativeLayout implements IReservationOptionChangeView {
    /**
     * Used as the log tag when tile building fails in createSettingViews.
     */
    private String TAG = MiscChargeOptionsMovingPanelView.class.getCanonicalName();

    /**
     * A single shared no-op listener, so the click handlers can call listener without a null
     * check.
     */
    private static final RSMiscChargeOptionsViewListener DEFAULT_LISTENER = new SimpleRSMiscChargeOptionsViewListener();
    private RSMiscChargeOptionsViewListener listener = DEFAULT_LISTENER;
    private TrTextView tvAddOption;
    private HorizontalScrollView hscrollviewSetting;
    private LinearLayout settingViewLayout;
    private List<CarClassObj> carClassObjList;
    private List<Ws_MiscChargeLkupItem> miscChargeLkupItemList;
    private Reservation reservation;
    /**
     * Scratch value, overwritten for each tile in createSettingViews; after a build it holds the
     * type resolved for the last tile.
     */
    String type;
    /**
     * Maps a lookup item's code to the item, taken from the reservation's car class; it is cleared
     * only when a matching car class is found, so otherwise it keeps the entries from an earlier
     * build.
     */
    private HashMap<String, Ws_MiscChargeLkupItem> initMiscChargeLkupItemHashMap;
    private ImageView miscChergeIcon;

    public MiscChargeOptionsMovingPanelView(Context context) {
        super(context);
        init();
    }

    public MiscChargeOptionsMovingPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MiscChargeOptionsMovingPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Width and height of each tile in dp; the same value is converted to pixels for both
     * dimensions, so the tiles are square.
     */
    private int getSettingsViewItemSize() {
        return 40;
    }

    /**
     * All three constructors route here; the layout is inflated with this view as its root, so the
     * children attach directly to this panel.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.misc_charge_options_moving_panel_layout, this);
        hscrollviewSetting = (HorizontalScrollView) rootView.findViewById(R.id.rs_misc_charge_horizontal_scrollview);
        settingViewLayout = (LinearLayout) rootView.findViewById(R.id.rs_misc_charge_settingview_layout);

        miscChargeLkupItemList = new ArrayList<>();
        initMiscChargeLkupItemHashMap = new HashMap<>();

        tvAddOption = (TrTextView) rootView.findViewById(R.id.rs_car_class_add);
        tvAddOption.setTypeface(null, Typeface.ITALIC);

        // For this company value only, the prompt text is replaced.
        if ("LEGEND".equals(AppState.getInitParameters(getContext()).getSystemCompany())) {
            tvAddOption.setTrText("Car seats");
        }
        // The prompt, the root view and the tile row below each forward taps to the same callback,
        // so tapping anywhere on the panel opens the same add flow.
        tvAddOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAddMiscChargePressed();
            }
        });


        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAddMiscChargePressed();
            }
        });

        miscChergeIcon = (ImageView)rootView.findViewById(R.id.misc_charges_options_icon_image_view);
        miscChergeIcon.setImageDrawable(IconUtils.recolorIcon(getContext(), "more_icon.png"));

        settingViewLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAddMiscChargePressed();
            }
        });
    }

    @Override
    public ReservationSummaryItemType getReservationType() {
        return ReservationSummaryItemType.MISC_CHARGE_OPTIONS;
    }

    /**
     * Use this method to attach an event listener. Will reset the current listener.
     * Set the listener to null to use the default listener.
     */
    public void setRSMiscChargeOptionsViewListener(RSMiscChargeOptionsViewListener newListener) {
        // Passing null restores the no-op default rather than storing null.
        listener = (newListener == null) ? DEFAULT_LISTENER : newListener;
    }

    /**
     * Tiles are rebuilt only when selected charges exist; in the empty branch the scroll view is
     * just hidden, so any earlier tiles stay inside it, out of sight.
     */
    private void buildMiscChargeOptionUI() {

        if (doesSelectedMiscOptionsExist()) {
            tvAddOption.setVisibility(View.GONE);
            hscrollviewSetting.setVisibility(View.VISIBLE);
            createSettingViews();
        } else {
            tvAddOption.setVisibility(View.VISIBLE);
            hscrollviewSetting.setVisibility(View.GONE);
        }

    }

    private void createSettingViews() {
        try {
            // A new provider is created on each build, and the car class list is re-read from the
            // database every time.
            DbProvider mDbProvider = new DbProvider(getContext());
            carClassObjList = mDbProvider.getCarClasses();
            // The car class is matched by id; if the reservation has no car class, the lookup map
            // is left as it was.
            if (reservation.getCarClass() != null) {
                for (CarClassObj carClassObj : carClassObjList) {
                    if (carClassObj.getCarClass().getCarClassId().equals(reservation.getCarClass().getCarClass().getCarClassId())) {
                        miscChargeLkupItemList = carClassObj.getCarClass().getMiscChargeList();
                        initMiscChargeLkupItemHashMap.clear();
                        for (Ws_MiscChargeLkupItem obj : miscChargeLkupItemList) {
                            initMiscChargeLkupItemHashMap.put(obj.getCode(), obj);
                        }
                    }
                }
            }

            // Clears the previous tiles so that repeated setReservation calls do not append
            // duplicates.
            settingViewLayout.removeAllViews();

            for (Ws_MiscCharge obj : reservation.getSelectedMiscChargeList()) {
                // Null entries and entries with an empty code get no tile.
                if (obj != null && !obj.getCode().isEmpty()) {
                    SettingView settingView = new SettingView(getContext());
                    // add parameters for button
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) DisplayUtils.dp2pixel(getContext(), getSettingsViewItemSize()),
                            (int) DisplayUtils.dp2pixel(getContext(), getSettingsViewItemSize()));

                    // Only under the new UI flag are tiles centred vertically within the row.
                    if (Config.NEW_UI) {
                        params.gravity = Gravity.CENTER_VERTICAL;
                    }

                    settingView.setLayoutParams(params);
                    // Icon priority is the charge's own icon, then the icon of the lookup item
                    // with the same code, then setting_default.png; the same image is loaded for
                    // both the normal and selected states.
                    if ((obj.getIcon() != null) && (!obj.getIcon().equals(""))) {
                        settingView.setIcon(IconUtils.loadIcon(getContext(), obj.getIcon()));
                        settingView.setIconSelected(IconUtils.loadIcon(getContext(), obj.getIcon()));
                    } else {
                        if (initMiscChargeLkupItemHashMap.containsKey(obj.getCode())) {
                            settingView.setIcon(IconUtils.loadIcon(getContext(), initMiscChargeLkupItemHashMap.get(obj.getCode()).getIcon()));
                            settingView.setIconSelected(IconUtils.loadIcon(getContext(), initMiscChargeLkupItemHashMap.get(obj.getCode()).getIcon()));
                        } else {
                            settingView.setIcon(IconUtils.loadIcon(getContext(), "setting_default.png"));
                            settingView.setIconSelected(IconUtils.loadIcon(getContext(), "setting_default.png"));
                        }
                    }


                    int colorGrey = Color.parseColor("#ffd4d4d4");
                    int colorDarkerGrey = Color.parseColor("#ff616161");

                    settingView.setViewBackgroundColor(colorGrey);
                    settingView.setBackgroundColorSelected(colorDarkerGrey);
                    settingView.setAmountBackgroundColor(Color.parseColor("#00ffffff"));
                    settingView.setAmountTextColor(getResources().getColor(R.color.company_primary));

                    // The type is resolved in the same order as the icon: the charge's data type,
                    // then the lookup item's type, then an empty string.
                    if (obj.getData_type() != null && !obj.getData_type().equals("")) {
                        type = obj.getData_type();
                    } else if (initMiscChargeLkupItemHashMap.containsKey(obj.getCode())) {
                        type = initMiscChargeLkupItemHashMap.get(obj.getCode()).getType();
                    } else {
                        type = "";
                    }

                    // INT tiles show the charge's count as their value and BOOL tiles have their
                    // value cleared; for any other type, including the empty fallback, setValue is
                    // not called.
                    if (type.equals("INT")) {
                        settingView.setValue(Ws_Value.fromInt(obj.getCount()));
                    } else if (type.equals("BOOL")) {
                        settingView.setValue(null);
                    }
                    settingView.setIgnoreSetState(true);
                    settingViewLayout.addView(settingView);
                }
            }
        } catch (Exception e) {
            Logger.print(TAG, e.getMessage());
        }
    }

    public void setReservation(Reservation reservation) {
        this.reservation = reservation;
        buildMiscChargeOptionUI();
    }

    /**
     * Greys out the prompt, replaces its text and disables it.
     */
    public void disableMiscChargeText() {
        tvAddOption.setTextColor(getContext().getResources().getColor(R.color.material_grey_400));
        tvAddOption.setTrText("No Car Options Selected");
        tvAddOption.setEnabled(false);
    }

    /**
     * Only the row container is disabled; the individual tiles are not touched.
     */
    public void disableMiscChargeSettingView(){
        settingViewLayout.setEnabled(false);
    }

    /**
     * Returns false for a null list or an empty one. It reads reservation directly, so
     * setReservation must already have set it.
     */
    private Boolean doesSelectedMiscOptionsExist() {
        return reservation.getSelectedMiscChargeList() != null && reservation.getSelectedMiscChargeList().size() > 0;
    }

    /**
     * Implement this listener to receive information about misc charge options view events.
     */
    public interface RSMiscChargeOptionsViewListener {
        public void onAddMiscChargePressed();
    }

    /**
     * Empty implementation that serves as the default listener.
     */
    public static class SimpleRSMiscChargeOptionsViewListener implements RSMiscChargeOptionsViewListener {
        @Override
        public void onAddMiscChargePressed() {
        }
    }
}
