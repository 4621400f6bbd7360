/*
 * Binds a list of CarClassObj rows into list_item_carclass views. Each row shows the class icon
 * and description, passenger and luggage counts as two SettingView badges, an optional price from
 * carPriceMap and, when the init parameters allow, one badge per misc charge. The constructor used
 * fixes either an hourly duration, which switches pricing to hourly rate times hours, or a
 * selected class, which turns on row highlighting. setShowCarPrice and setSelectedCarClass are
 * read only inside getView, so the list must redraw, for example through notifyDataSetChanged,
 * before a change shows.
 */
package com.sellarel.jlimomapprototype.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.database.obj.CarClassObj;
import com.sellarel.jlimomapprototype.view.IconView;
import com.sellarel.jlimomapprototype.view.SettingView;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.ws.obj.Ws_MiscChargeLkupItem;
import com.sellarel.ws.obj.Ws_Value;
import com.sellarel.ws.obj.car.Ws_CarPrice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CarClassAdapter extends ArrayAdapter<CarClassObj> {

    private LayoutInflater inflater;
    /**
     * Prices keyed by car class id. The map may be null, in which case no price is shown.
     */
    private Map<String, Ws_CarPrice> carPriceMap;
    private boolean showCarPrice = false;
    private String TAG = CarClassAdapter.class.getCanonicalName();
    /**
     * Trip length in hours. It stays at -1 unless the hours constructor was used, and any value of
     * 0 or below keeps flat pricing.
     */
    private double hours = -1;
    /**
     * Row to highlight. While this is null, getView leaves row backgrounds untouched.
     */
    private CarClassObj selectedCarClass;


    public CarClassAdapter(Context context,
                           List<CarClassObj> carClassList,
                           Map<String, Ws_CarPrice> carPriceMap) {
        // The text view id is used only by ArrayAdapter's own view building, such as the dropdown,
        // because getView below does all of the binding itself.
        super(context, R.layout.list_item_carclass, R.id.li_carclass_name_textview, carClassList);
        inflater = LayoutInflater.from(context);
        this.carPriceMap = carPriceMap;

    }

    public CarClassAdapter(Context context,
                           List<CarClassObj> carClassList,
                           Map<String, Ws_CarPrice> carPriceMap,
                           double hours) {
        super(context, R.layout.list_item_carclass, R.id.li_carclass_name_textview, carClassList);
        this.hours = hours;
        inflater = LayoutInflater.from(context);
        this.carPriceMap = carPriceMap;

    }

    public CarClassAdapter(Context context,
                           List<CarClassObj> carClassList,
                           Map<String, Ws_CarPrice> carPriceMap,
                           CarClassObj selectedCarClass) {
        super(context, R.layout.list_item_carclass, R.id.li_carclass_name_textview, carClassList);
        this.selectedCarClass = selectedCarClass;
        inflater = LayoutInflater.from(context);
        this.carPriceMap = carPriceMap;

    }


    public CarClassObj getSelectedCarClass() {
        return selectedCarClass;
    }

    public void setSelectedCarClass(CarClassObj selectedCarClass) {
        this.selectedCarClass = selectedCarClass;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {

        IconView carClassIcon;
        TrRobotoTextView carClassText;
        LinearLayout optionsContainer;
        TrRobotoTextView carPriceTV;
        SettingView passanger;
        SettingView luggage;

        // A fresh row builds the passenger and luggage badges once, 35dp square each, and stores
        // them in the holder at indices 0 and 1. Recycled rows read them back in that same order.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.list_item_carclass, null);
            carClassIcon = (IconView) convertView.findViewById(R.id.li_carclass_icon_iconview);
            carClassText = (TrRobotoTextView) convertView.findViewById(R.id.li_carclass_name_textview);
            optionsContainer = (LinearLayout) convertView.findViewById(R.id.li_carclass_options_container_ll);
            carPriceTV = (TrRobotoTextView) convertView.findViewById(R.id.li_carprice_textview);

            passanger = new SettingView(getContext());
            passanger.setLayoutParams(new ViewGroup.LayoutParams((int) DisplayUtils.dp2pixel(getContext(), 35), (int) DisplayUtils.dp2pixel(getContext(), 35)));

            luggage = new SettingView(getContext());
            luggage.setLayoutParams(new ViewGroup.LayoutParams((int) DisplayUtils.dp2pixel(getContext(), 35), (int) DisplayUtils.dp2pixel(getContext(), 35)));
            ViewHolder vh = new ViewHolder(carClassIcon, carClassText, optionsContainer, carPriceTV);
            vh.optionList.add(passanger);
            vh.optionList.add(luggage);
            convertView.setTag(vh);

        } else {

            ViewHolder vh = (ViewHolder) convertView.getTag();
            carClassIcon = vh.carClassIcon;
            carClassText = vh.carClassText;
            optionsContainer = vh.optionsContainer;
            carPriceTV = vh.carPriceTV;
            passanger = vh.optionList.get(0);
            luggage = vh.optionList.get(1);

        }

        CarClassObj item = getItem(position);

        if (item.getCarClass().getIcon() != null) {
            carClassIcon.setIcon(item.getCarClass().getIcon().getName());
        } else {
            carClassIcon.setIcon("cc_default.png");
        }

        carClassIcon.setBackPaintColor(Color.parseColor("#00ffffff"));
        carClassText.setTrText(item.getCarClass().getCarClassDesc());


        // Clearing first detaches the reused badges and any misc charge badges left from the
        // previous binding, so nothing is added twice.
        optionsContainer.removeAllViews();

        passanger.setIcon(IconUtils.loadIcon(getContext(), "setting_passengers.png"));
        passanger.setIconSelected(IconUtils.loadIcon(getContext(), "setting_passengers_selected.png"));
        passanger.setViewBackgroundColor(Color.parseColor("#ffd4d4d4"));
        passanger.setBackgroundColorSelected(Color.parseColor("#ff616161"));
        passanger.setAmountBackgroundColor(Color.parseColor("#00ffffff"));
        passanger.setAmountTextColor(getContext().getResources().getColor(R.color.company_primary));
        passanger.setValue(Ws_Value.fromInt(item.getCarClass().getPassangerQty()));
        passanger.setIgnoreSetState(true);


        luggage.setIcon(IconUtils.loadIcon(getContext(), "setting_luggage.png"));
        luggage.setIconSelected(IconUtils.loadIcon(getContext(), "setting_luggage_selected.png"));
        luggage.setViewBackgroundColor(Color.parseColor("#ffd4d4d4"));
        luggage.setBackgroundColorSelected(Color.parseColor("#ff616161"));
        luggage.setAmountBackgroundColor(Color.parseColor("#00ffffff"));
        luggage.setAmountTextColor(getContext().getResources().getColor(R.color.company_primary));
        luggage.setValue(Ws_Value.fromInt(item.getCarClass().getLuggageQty()));
        luggage.setIgnoreSetState(true);


        optionsContainer.addView(passanger);
        optionsContainer.addView(luggage);

        // Hourly example: a rate of 45.0 with hours 2.5 gives "$112.5". Flat example: a price of
        // 80.0 plus stops of 15.0 gives "$95.0". The amount comes from String.valueOf on a double,
        // so it is not rounded or fixed to two decimals. Even in hourly mode the flat price must
        // be above 0 for anything to show, and a class with no map entry hides the field.
        if (showCarPrice && carPriceMap != null) {
            Ws_CarPrice cp = carPriceMap.get(item.getCarClass().getCarClassId());
            if (cp != null && cp.getPrice() > 0) {
                if (hours > 0) {

                    carPriceTV.setTrText("$" + String.valueOf(cp.getHourlyRate() * hours));

                } else {
                    carPriceTV.setTrText("$" + String.valueOf(cp.getPrice() + cp.getStopsAmt()));
                }
                carPriceTV.setVisibility(View.VISIBLE);
            } else {
                // No usable price for this car class
                carPriceTV.setTrText("N/A");
                carPriceTV.setVisibility(View.GONE);
            }
        } else {
            carPriceTV.setVisibility(View.GONE);
        }


        //add misc charge options box
        if (AppState.getInitParameters(getContext()).isUseMiscJobOptions() && AppState.getInitParameters(getContext()).isShowMiscChargesInCarClassList()) {
            try {
                if (item.getCarClass().getMiscChargeList() != null) {

                    for (Ws_MiscChargeLkupItem wsc : item.getCarClass().getMiscChargeList()) {
                        SettingView miscChargeOption = new SettingView(getContext());
                        miscChargeOption.setLayoutParams(new ViewGroup.LayoutParams((int) DisplayUtils.dp2pixel(getContext(), 35), (int) DisplayUtils.dp2pixel(getContext(), 35)));
                        miscChargeOption.setIcon(IconUtils.loadIcon(getContext(), wsc.getIcon()));
                        miscChargeOption.setIconSelected(IconUtils.loadIcon(getContext(), wsc.getIcon()));
                        miscChargeOption.setViewBackgroundColor(Color.parseColor("#ffd4d4d4"));
                        miscChargeOption.setBackgroundColorSelected(Color.parseColor("#ff616161"));
                        miscChargeOption.setAmountBackgroundColor(Color.parseColor("#00ffffff"));
                        miscChargeOption.setIgnoreSetState(true);
                        optionsContainer.addView(miscChargeOption);
                    }

                }
            } catch (Exception e) {
                Logger.print(TAG, e.getMessage());
            }
        }

        // The selected class, matched with equals, gets company_primary at alpha 51 of 255, which
        // is about 20% opacity. Other rows are reset to opaque white so a recycled row does not
        // keep an old highlight.
        if (selectedCarClass != null) {

            RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.car_class_dialog_wrapper);

            if (item != null && item.equals(selectedCarClass) && getContext() != null) {

                if (rl != null) {
                    rl.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.company_primary));
                    rl.getBackground().setAlpha(51);
                }


            } else {

                rl.setBackgroundColor(Color.WHITE);
                rl.getBackground().setAlpha(255);
            }

        }

        return convertView;
    }

    /**
     * Takes effect only on the next getView call for each row.
     */
    public void setShowCarPrice(boolean show) {
        showCarPrice = show;
    }

    /**
     * Caches the inflated child views for each row. optionList holds the passenger badge first and
     * the luggage badge second.
     */
    class ViewHolder {

        IconView carClassIcon;
        TrRobotoTextView carClassText;
        LinearLayout optionsContainer;
        TrRobotoTextView carPriceTV;
        List<SettingView> optionList = new ArrayList<SettingView>();

        public ViewHolder(IconView carClassIcon, TrRobotoTextView carClassText, LinearLayout optionsContainer, TrRobotoTextView carPriceTV) {
            this.carClassIcon = carClassIcon;
            this.carClassText = carClassText;
            this.optionsContainer = optionsContainer;
            this.carPriceTV = carPriceTV;
        }
    }

}
