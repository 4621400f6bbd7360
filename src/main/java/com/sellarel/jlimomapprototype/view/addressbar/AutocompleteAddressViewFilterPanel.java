/*
 * A filter bar for address autocomplete, inflated from a layout with All, Airports and Map
 * buttons. Choosing All or Airports records the filter, highlights that button, whitens the others
 * and reports the choice through the callback. Map only calls openMapClicked and leaves the filter
 * unchanged. The callback falls back to a no-op, so it is never null.
 */
package com.sellarel.jlimomapprototype.view.addressbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.adapter.autocomplete.ItemFilter;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;

import java.util.HashMap;
import java.util.Map;

public class AutocompleteAddressViewFilterPanel extends LinearLayout implements View.OnClickListener {

    public interface FilterAddressAutocompleteViewInterface{

        void onAutocompleteFilterTypePicked(ItemFilter.FilterType type);
        void openMapClicked();


    }

    private static final FilterAddressAutocompleteViewInterface DEFAULT_CALLBACK = new FilterAddressAutocompleteViewInterface() {
        @Override
        public void onAutocompleteFilterTypePicked(ItemFilter.FilterType type) {

        }

        @Override
        public void openMapClicked() {

        }
    };


    /**
     * Holds only the ALL and AIRPORT buttons, which are the ones that can show a selected state.
     */
    private Map<ItemFilter.FilterType,RelativeLayout> buttonMap = new HashMap<>();

    private LinearLayout rootView;

    private RelativeLayout allButton;

    private RelativeLayout airportsButton;

    private FilterAddressAutocompleteViewInterface callback = DEFAULT_CALLBACK;

    private ImageView airportIcon;
    private ImageView mapIcon;

    /**
     * Starts as ALL, but init applies no highlight itself; a button is highlighted only after
     * setFilterType or a click.
     */
    private ItemFilter.FilterType currentFilterType = ItemFilter.FilterType.ALL;

    /**
     * Passing null restores the no-op callback instead of storing null.
     */
    public void setCallback(FilterAddressAutocompleteViewInterface callback) {
        this.callback=callback ==null ? DEFAULT_CALLBACK :callback;
    }

    public AutocompleteAddressViewFilterPanel(Context context) {
        super(context);
        init();

    }

    public AutocompleteAddressViewFilterPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        rootView = (LinearLayout) inflater.inflate(R.layout.autocomplite_address_view_filter_panel,this);

        allButton =(RelativeLayout)rootView.findViewById(R.id.address_bar_filter_item_button_all);
        buttonMap.put(ItemFilter.FilterType.ALL,allButton);
        allButton.setOnClickListener(this);
        airportsButton=(RelativeLayout)rootView.findViewById(R.id.address_bar_filter_item_button_airports);

        buttonMap.put(ItemFilter.FilterType.AIRPORT,airportsButton);

        airportsButton.setOnClickListener(this);

        rootView.findViewById(R.id.address_bar_filter_item_button_map).setOnClickListener(this);

        airportIcon =(ImageView)rootView.findViewById(R.id.airport_icon_filter_address_bar);
        airportIcon.setImageBitmap(IconUtils.loadIcon(getContext(),"airport_icon.png",(int)DisplayUtils.dp2pixel(getContext(),24),(int)DisplayUtils.dp2pixel(getContext(),24), IconUtils.ScaleMode.BY_HEIGHT));

        mapIcon =(ImageView)rootView.findViewById(R.id.map_icon_filter_address_bar);
        mapIcon.setImageBitmap(IconUtils.loadIcon(getContext(),"map.png",(int)DisplayUtils.dp2pixel(getContext(),24),(int)DisplayUtils.dp2pixel(getContext(),24), IconUtils.ScaleMode.BY_HEIGHT));

    }

    /**
     * A null type is treated as ALL. Unlike a click, this also notifies the callback when set from
     * code.
     */
    public void setFilterType(ItemFilter.FilterType type){
        if(null==type){
            type=ItemFilter.FilterType.ALL;
        }
        currentFilterType=type;
        changeViewStateIndicatorForSelectedItem(type);
        callback.onAutocompleteFilterTypePicked(type);
    }

    public ItemFilter.FilterType getFilterType(){
        return currentFilterType;
    }


    /**
     * A type with no button in the map changes nothing, so the previous highlight stays in place.
     */
    private void changeViewStateIndicatorForSelectedItem(ItemFilter.FilterType type){
        RelativeLayout btn = buttonMap.get(type);
        if(null!=btn) {
            btn.setBackgroundResource(R.drawable.selected_address_bar_filter_item);

            for (ItemFilter.FilterType t : buttonMap.keySet()) {
                if (t != type) {
                    buttonMap.get(t).setBackgroundColor(Color.WHITE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Only clicks from RelativeLayout views are handled, so a Map click reaches openMapClicked
        // only if that view is a RelativeLayout.
        if( v instanceof RelativeLayout) {

            ItemFilter.FilterType type =null;
            if (v.getId() == R.id.address_bar_filter_item_button_airports) {
                type= ItemFilter.FilterType.AIRPORT;
            } else if (v.getId() == R.id.address_bar_filter_item_button_all) {
                type= ItemFilter.FilterType.ALL;
            } else if (v.getId() == R.id.address_bar_filter_item_button_map) {
                // Returns before the filter-change code, so opening the map keeps the current
                // filter and highlight.
                callback.openMapClicked();
                return;
            }

            if(null!=type){
                currentFilterType=type;
                changeViewStateIndicatorForSelectedItem(type);
                callback.onAutocompleteFilterTypePicked(type);
            }
        }
    }

}
