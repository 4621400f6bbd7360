package com.sellarel.jlimomapprototype.adapter.autocomplete;

import android.widget.Filter;

import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.ws.obj.Ws_Address;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Filters an AddressAutoCompleteAdapter's full data by the typed text, the way ItemFilter does for
 * SearchAutocompleteAdapter in its ALL mode. performFiltering runs off the UI thread;
 * publishResults runs on it.
 */
public class AddressAutoCompleteItemFilter extends Filter {
    public static final String TAG = AddressAutoCompleteItemFilter.class.getCanonicalName();

    private final AddressAutoCompleteAdapter adapter;

    public AddressAutoCompleteItemFilter(AddressAutoCompleteAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        String filterString = constraint.toString().toLowerCase(Locale.US);
        adapter.setHighlightString(filterString);

        FilterResults results = new FilterResults();

        List<SearchAdapterItemWrapper> list = adapter.getFullData();

        int count = list.size();
        final List<SearchAdapterItemWrapper> nList = new ArrayList<>(count);

        String filterableString = "";

        for (int i = 0; i < count; i++) {
            SearchAdapterItemWrapper itemWrapper = list.get(i);

            // Same text per kind as ItemFilter: airport code and name, recent light address plus
            // ", US", else the address string.
            switch (itemWrapper.getFilterType()){
                case AIRPORT: filterableString = itemWrapper.getAirportInfo().getCode()+":"+itemWrapper.getAirportInfo().getName();break;
                case ALL:   filterableString = itemWrapper.getAddrString();break;
                case RECENT:filterableString = itemWrapper.getRecentAddress().getLightAddress()+", US";break;
                default:break;
            }

            Logger.print(TAG, "filter = " + filterString + ", to check = " + filterableString + ", itemType = " + itemWrapper.getFilterType()+", from google = "+itemWrapper.fromGoogle());
            boolean toAdd = false;
            // An empty query shows airports and non-empty recent addresses only. With typed text,
            // Google results are always kept and the rest must match.
            if (filterString.length() == 0) {
                if (itemWrapper.getFilterType() == ItemFilter.FilterType.AIRPORT) {
                    toAdd = true;
                } else if (itemWrapper.getFilterType() == ItemFilter.FilterType.RECENT) {
                    if (itemWrapper.getRecentAddress() != null && !isEmptyAddress(itemWrapper.getRecentAddress())) {
                        toAdd = true;
                    }
                }
            } else if (itemWrapper.fromGoogle() || isFilterMatch(filterableString, filterString)) {
                toAdd = true;
            }

            if (toAdd) {
                nList.add(itemWrapper);
            }
        }
        results.values = nList;
        results.count = nList.size();

        return results;
    }

    /**
     * Case-insensitive substring match that ignores dots on either side, as in ItemFilter.
     */
    private boolean isFilterMatch(String filterableString, String filterString) {
        if (filterableString == null || filterString == null) {
            return false;
        }
        String target = filterableString.toLowerCase(Locale.US);
        String query = filterString.toLowerCase(Locale.US);
        return target.contains(query) || target.replaceAll("\\.", "").contains(query.replaceAll("\\.", ""))
                || target.replaceAll("\\.", "").contains(query) || target.contains(query.replaceAll("\\.", ""));
    }

    /**
     * A recent address counts as empty when its street or building is null or only "." after
     * trimming.
     */
    private boolean isEmptyAddress(Ws_Address address) {
        return address.getStreet() == null || address.getStreet().trim().equals(".") ||
                address.getBuilding() == null || address.getBuilding().trim().equals(".");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        adapter.setFilteredData((List<SearchAdapterItemWrapper>) results.values);
        adapter.notifyDataSetChanged();
    }
}
