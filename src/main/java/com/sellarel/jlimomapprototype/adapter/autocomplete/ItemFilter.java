/*
 * Filters SearchAdapterItemWrapper items and publishes the matches to a FilterableAdapter.
 * performFiltering lowercases the query, hands it to the adapter as the highlight, builds a match
 * text for each item from the item's kind, and keeps items by rules that depend on this filter's
 * own filterType. publishResults then installs the kept list and notifies the adapter. On Android,
 * performFiltering runs on a worker thread and publishResults runs on the UI thread.
 */
package com.sellarel.jlimomapprototype.adapter.autocomplete;

import android.widget.Filter;

import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.ws.obj.Ws_Address;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ItemFilter extends Filter {
    public static final String TAG = ItemFilter.class.getCanonicalName();

    private final FilterableAdapter adapter;
    /**
     * The mode defaults to ALL until setFilterType changes it.
     */
    private FilterType filterType = FilterType.ALL;

    public ItemFilter(FilterableAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        //noinspection SpellCheckingInspection
        String filterString = constraint.toString().toLowerCase(Locale.US);
        // The constraint must be non-null, because toString() was already called on it.
        adapter.setHighlightString(filterString);

        FilterResults results = new FilterResults();

        // Each pass starts from the full list, not from the previous result, so narrowing and
        // widening the query both work.
        List<SearchAdapterItemWrapper> list = adapter.getFullData();

        int count = list.size();
        final List<SearchAdapterItemWrapper> nList = new ArrayList<>(count);

        String filterableString = "";


        for (int i = 0; i < count; i++) {
            SearchAdapterItemWrapper itemWrapper = list.get(i);

            // The match text depends on the item kind. An airport gives "code:name", e.g.
            // "ABC:Alpha". A recent address gives its light address plus ", US", or null when
            // there is none.
            switch (itemWrapper.getFilterType()){
                case AIRPORT: filterableString = itemWrapper.getAirportInfo().getCode()+":"+itemWrapper.getAirportInfo().getName();break;
                case ALL:   filterableString = itemWrapper.getAddrString();break;
                case RECENT:filterableString = itemWrapper.getRecentAddress() == null ? null : itemWrapper.getRecentAddress().getLightAddress()+", US";break;
                default:break;
            }


            //noinspection SpellCheckingInspection
            Logger.print(TAG, "filter = " + filterString + ", to check = " + filterableString + ", filterType = " + filterType + ", itemType = " + itemWrapper.getFilterType()+", from google = "+itemWrapper.fromGoogle());
            boolean toAdd = false;
            // In ALL mode with an empty query, only airports and recent addresses with a usable
            // street and building are kept, and plain address items are dropped. With a query,
            // items carrying a Google place id are kept unconditionally, and the others need a
            // text match.
            if (filterType == FilterType.ALL) {
                if (filterString.length() == 0) {
                    if (itemWrapper.getFilterType() == FilterType.AIRPORT) {
                        toAdd = true;
                    } else if (itemWrapper.getFilterType() == FilterType.RECENT) {
                        if (itemWrapper.getRecentAddress() != null) {
                            if (!isEmptyAddress(itemWrapper.getRecentAddress())) {
                                toAdd = true;
                            }
                        }
                    }
                } else {
                    if (itemWrapper.fromGoogle()) {
                        toAdd = true;
                    } else {
                        if (isFilterMatch(filterableString, filterString)) {
                            toAdd = true;
                        }
                    }
                }
            } else if (filterType == FilterType.RECENT && itemWrapper.getFilterType() == FilterType.RECENT) {
                if (filterString.length() == 0) {
                    toAdd = true;
                } else {
                    if (isFilterMatch(filterableString, filterString)) {
                        toAdd = true;
                    }
                }
            } else if (filterType == FilterType.AIRPORT && itemWrapper.getFilterType() == FilterType.AIRPORT) {
                if (filterString.length() == 0) {
                    toAdd = true;
                } else {
                    if (isFilterMatch(filterableString, filterString)) {
                        toAdd = true;
                    }
                }
            }

            if (toAdd) {
                Logger.print(TAG,"addding "+filterableString);
                // list.get(i) is the same object as itemWrapper.
                nList.add(list.get(i));
            }
            else {
                Logger.print(TAG,"rejecting "+filterableString);
            }

        }
        results.values = nList;
        results.count = nList.size();


        return results;
    }

    /**
     * filterString arrives already lowercased, so this checks whether the item text contains the
     * query, with dots optionally removed from either side. "St Louis" with query "st." fails the
     * plain check, but it matches once the dot is removed from the query, because "st louis"
     * contains "st". A null on either side gives false.
     */
    private boolean isFilterMatch(String filterableString, String filterString) {
        return (filterableString != null
                && filterString != null
                && ((filterableString.toLowerCase(Locale.US).contains(filterString)) ||
                (filterableString.toLowerCase(Locale.US).replaceAll("\\.", "").contains(filterString.toLowerCase(Locale.US))) ||
                (filterableString.toLowerCase(Locale.US).replaceAll("\\.", "").contains(filterString.toLowerCase(Locale.US).replaceAll("\\.","")))||
                (filterableString.toLowerCase(Locale.US).contains(filterString.toLowerCase(Locale.US).replaceAll("\\.",""))))

        );
    }

    /**
     * True when the street or the building is null or only "." after trimming, e.g. a street of "
     * . ".
     */
    private boolean isEmptyAddress(Ws_Address address) {
        //noinspection SimplifiableIfStatement
        if (address.getStreet() == null || address.getStreet().trim().equals(".") ||
                address.getBuilding() == null || address.getBuilding().trim().equals(".")) {
            return true;
        }
        return false;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // The cast holds because performFiltering always stores an ArrayList in results.values.
        adapter.setFilteredData((ArrayList<SearchAdapterItemWrapper>) results.values);
        adapter.notifyDataSetChanged();
    }

    public void setFilterType(FilterType type) {
        this.filterType = type;
    }

    /**
     * Each value serves both as an item's kind and as this filter's mode.
     */
    public enum FilterType {ALL, AIRPORT, RECENT}

    /** What the filter needs of the adapter it fills: SearchAutocompleteAdapter, AddressAutoCompleteAdapter. */
    public interface FilterableAdapter {
        void setHighlightString(String highlight);

        List<SearchAdapterItemWrapper> getFullData();

        void setFilteredData(List<SearchAdapterItemWrapper> data);

        /**
         * The signature matches BaseAdapter's method, so a BaseAdapter subclass meets this
         * requirement by inheritance.
         */
        void notifyDataSetChanged();
    }
}
