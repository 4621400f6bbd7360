/*
 * Binds CarClassObj rows into list_item_carclass_2 views. Each row shows the class icon and
 * description, passenger and luggage counts as text with a 50dp icon above each, a fixed more-info
 * icon and an optional flat price. Child views are looked up once per inflated row and kept in a
 * ViewHolder tag, and every field is rebound on each call, so recycled rows keep nothing from
 * earlier items. Price display stays off until setShowCarPrice(true) is called, and it also needs
 * a non-null carPriceMap.
 */
package com.sellarel.jlimomapprototype.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.database.obj.CarClassObj;
import com.sellarel.jlimomapprototype.view.IconView;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.ws.obj.car.Ws_CarPrice;

import java.util.List;
import java.util.Map;

public class CarClassAdapter2 extends ArrayAdapter<CarClassObj> {

    private LayoutInflater inflater;
    /**
     * Prices keyed by car class id. A missing entry or a null map hides the price.
     */
    private Map<String, Ws_CarPrice> carPriceMap;
    private boolean showCarPrice = false;
    private String TAG = CarClassAdapter2.class.getCanonicalName();

    public CarClassAdapter2(Context context, List<CarClassObj> carClassList, Map<String, Ws_CarPrice> carPriceMap) {
        // The text view id serves only ArrayAdapter's own view building, because getView is
        // overridden.
        super(context, R.layout.list_item_carclass_2, R.id.li_carclass_2_name_textview, carClassList);
        inflater = LayoutInflater.from(context);
        this.carPriceMap = carPriceMap;

    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {

        IconView carClassIcon;
        TrRobotoTextView carClassText;
        TrRobotoTextView carPriceTV;
        TrRobotoTextView passCapacityTV;
        TrRobotoTextView luggCapacityTV;
        IconView moreInfoIcon;

        // Inflating with a null parent skips the list's layout params, which the lint suppression
        // above acknowledges.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.list_item_carclass_2, null);
            carClassIcon = (IconView) convertView.findViewById(R.id.li_carclass_2_icon_iconview);
            carClassText = (TrRobotoTextView) convertView.findViewById(R.id.li_carclass_2_name_textview);
            carPriceTV = (TrRobotoTextView) convertView.findViewById(R.id.li_carclass_2_carprice_textview);
            passCapacityTV = (TrRobotoTextView) convertView.findViewById(R.id.li_carclass_2_pass_capacity_tv);
            luggCapacityTV = (TrRobotoTextView) convertView.findViewById(R.id.li_carclass_2_lugg_capacity_tv);
            moreInfoIcon = (IconView) convertView.findViewById(R.id.li_carclass_2_more_info);
            ViewHolder vh = new ViewHolder(carClassIcon, carClassText, carPriceTV, passCapacityTV, luggCapacityTV, moreInfoIcon);
            convertView.setTag(vh);

        } else {

            ViewHolder vh = (ViewHolder) convertView.getTag();
            carClassIcon = vh.carClassIcon;
            carClassText = vh.carClassText;
            carPriceTV = vh.carPriceTV;
            passCapacityTV = vh.passCapcityTV;
            luggCapacityTV = vh.luggCapacityTV;
            moreInfoIcon = vh.moreInfoIcon;

        }

        CarClassObj item = getItem(position);

        // Classes without an icon fall back to cc_default.png.
        if (item.getCarClass().getIcon() != null) {
            carClassIcon.setIcon(item.getCarClass().getIcon().getName());
        } else {
            carClassIcon.setIcon("cc_default.png");
        }

        // The back paint is transparent because its alpha byte is 00, so the icon sits directly on
        // the row background.
        carClassIcon.setBackPaintColor(Color.parseColor("#00ffffff"));
        carClassText.setTrText(item.getCarClass().getCarClassDesc());

        passCapacityTV.setTrText(String.valueOf(item.getCarClass().getPassangerQty()));
        IconUtils.setTextViewIcon(getContext(), passCapacityTV, "setting_passengers.png", IconUtils.loadIcon(getContext(), "setting_passengers.png"), (int) DisplayUtils.dp2pixel(getContext(), 50), IconUtils.ButtonIconPlace.TOP);

        luggCapacityTV.setTrText(String.valueOf(item.getCarClass().getLuggageQty()));
        IconUtils.setTextViewIcon(getContext(), luggCapacityTV, "setting_luggage.png", IconUtils.loadIcon(getContext(), "setting_luggage.png"), (int) DisplayUtils.dp2pixel(getContext(), 50), IconUtils.ButtonIconPlace.TOP);


        moreInfoIcon.setIcon("rs_more_info.png");

        // The price shown is price plus stops amount: for example, 80.0 and 15.0 give "$95.0"
        // through String.valueOf on a double. A price of zero or below, or no entry for the class
        // id, hides the field.
        if (showCarPrice && carPriceMap != null) {
            Ws_CarPrice cp = carPriceMap.get(item.getCarClass().getCarClassId());
            if (cp != null && cp.getPrice() > 0) {
                carPriceTV.setTrText("$" + String.valueOf(cp.getPrice() + cp.getStopsAmt()));
                carPriceTV.setVisibility(View.VISIBLE);
            } else {
                // No usable price for this car class
                carPriceTV.setTrText("N/A");
                carPriceTV.setVisibility(View.GONE);
            }
        } else {
            carPriceTV.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Read only during getView, so visible rows change only after the list redraws.
     */
    public void setShowCarPrice(boolean show) {
        showCarPrice = show;
    }

    /**
     * Holds the six looked-up child views so recycled rows skip findViewById.
     */
    class ViewHolder {

        IconView carClassIcon;
        TrRobotoTextView carClassText;
        TrRobotoTextView carPriceTV;
        TrRobotoTextView passCapcityTV;
        TrRobotoTextView luggCapacityTV;
        IconView moreInfoIcon;


        public ViewHolder(IconView carClassIcon
                , TrRobotoTextView carClassText
                , TrRobotoTextView carPriceTV
                , TrRobotoTextView passCapacityTV
                , TrRobotoTextView luggCapacityTV
                , IconView moreInfoIcon
        ) {

            this.carClassIcon = carClassIcon;
            this.carClassText = carClassText;
            this.carPriceTV = carPriceTV;
            this.passCapcityTV = passCapacityTV;
            this.luggCapacityTV = luggCapacityTV;
            this.moreInfoIcon = moreInfoIcon;
        }
    }

}
