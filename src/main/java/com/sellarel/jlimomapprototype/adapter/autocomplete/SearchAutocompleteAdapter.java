/*
 * Backs an address-search autocomplete list. It holds a full list of wrapped items (airports,
 * typed addresses and recent addresses) and a filtered list that the rows are drawn from. An
 * ItemFilter built around this adapter reaches the lists through getFullData and setFilteredData,
 * and each swap of the filtered list fires the FilterListener. replaceData swaps out every item of
 * one filter type and re-sorts, so recent entries come first, airports next and other addresses
 * last. getView picks an icon and text by type, trims long comma-separated addresses, and bolds
 * the first match of the highlight string.
 */
package com.sellarel.jlimomapprototype.adapter.autocomplete;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.view.IconView;
import com.sellarel.jlimomapprototype.view.TrTextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SearchAutocompleteAdapter extends BaseAdapter implements Filterable, ItemFilter.FilterableAdapter {

    public static final String TAG = SearchAutocompleteAdapter.class.getCanonicalName();

    /**
     * Built around this adapter, which the filter sees through the ItemFilter.FilterableAdapter
     * interface.
     */
    private ItemFilter filter = new ItemFilter(this);
    /**
     * Null means no highlighting; setHighlightString stores null for an empty string.
     */
    private String highLightStr = null;
    private final Context context;

    public interface FilterListener {
        void onFiltered();
    }

    public static class SimpleFilterListener implements FilterListener {
        @Override
        public void onFiltered() {}
    }

    private final FilterListener filterListener;

    //---------------------------------------------------------------------------------

    private List<SearchAdapterItemWrapper> dataList;
    private List<SearchAdapterItemWrapper> filteredList;
    private LayoutInflater inflater;

    public SearchAutocompleteAdapter(Context context, List<SearchAdapterItemWrapper> data, FilterListener listener) {
        this.context = context;

        dataList = data;
        // Both fields start as the same list object, so until a filter result replaces
        // filteredList, in-place changes from replaceData also show in the rows.
        filteredList = data;

        // A null listener is swapped for a no-op one, so setFilteredData can call it without a
        // check.
        this.filterListener = (listener == null) ? new SimpleFilterListener() : listener;

        this.inflater = LayoutInflater.from(getContext());
    }

    //---------------------------------------------------------------------------------

    protected Context getContext() {
        return context;
    }

    //---------------------------------------------------------------------------------

    @Override
    public int getCount() {
        // A null list counts as empty; getItem likewise returns null instead of indexing it.
        return filteredList == null ? 0 : filteredList.size();
    }

    @Override
    public SearchAdapterItemWrapper getItem(int position) {
        return filteredList == null ? null : filteredList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    //---------------------------------------------------------------------------------

    @SuppressLint( {"InflateParams", "DefaultLocale"} )
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final IconView liAddrSearchIV;
        final TrTextView liAddrSearchBuildingStreetTV;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_addr_search_layout, null);
            liAddrSearchIV = (IconView) convertView.findViewById(R.id.li_addr_search_IV);
            liAddrSearchBuildingStreetTV = (TrTextView) convertView.findViewById(R.id.li_addr_search_building_street_TV);

            // The holder is kept as the view tag so a recycled row skips the findViewById lookups
            // in the else branch.
            convertView.setTag(new ViewHolder(liAddrSearchIV, liAddrSearchBuildingStreetTV));

        } else {
            ViewHolder vh = (ViewHolder) convertView.getTag();

            liAddrSearchIV = vh.liAddrSearchIV;
            liAddrSearchBuildingStreetTV = vh.liAddrSearchBuildingStreetTV;
        }

        // Default icon; each case below sets its own, and a type outside these three cases keeps
        // this icon with empty text.
        liAddrSearchIV.setIcon("addr_location.png");

        SearchAdapterItemWrapper itemWrapper = getItem(position);

        String data = "";
        switch (itemWrapper.getFilterType()) {
            case AIRPORT: {
                liAddrSearchIV.setIcon("airport.png");

                // The town is appended only when present, giving code, name and town joined by a
                // comma and a space.
                data = itemWrapper.getAirportInfo().getCode() + ", " + itemWrapper.getAirportInfo().getName() +
                        (itemWrapper.getAirportInfo().getTown() == null ? "" : (", " + itemWrapper.getAirportInfo().getTown()));

            } break;
            case ALL: {
                liAddrSearchIV.setIcon("addr_location.png");

                data = itemWrapper.getAddrString();

            } break;
            case RECENT: {
                liAddrSearchIV.setIcon("recent.png");

                data = itemWrapper.getRecentAddress() == null ? "" : itemWrapper.getRecentAddress().getLightAddress();

            } break;
        }

        // With more than four comma-separated parts, only the first compSize - 3 are kept,
        // dropping the last three; e.g. "12, Main St, Springfield, IL, 62701, USA" has 6 parts and
        // shows "12, Main St, Springfield". Four or fewer parts are shown whole.
        String[] comp = data.split(", ");
        int compSize = comp.length;
        String buildingStreetString = data;
        if (compSize - 4 > 0) {
            buildingStreetString = "";
            for (int i = 0; i <= compSize - 4; i++) {
                buildingStreetString += (i != 0 ? ", " : "") + comp[i];
            }
        }


        boolean htmlFormat = false;
        if (highLightStr != null) {
            // The match is searched in a lowercased copy, but the substring is cut from the
            // original text at the same offset, so the bold text keeps its own case; replace then
            // wraps every occurrence of that exact text.
            int start = buildingStreetString.toLowerCase(Locale.US).indexOf(highLightStr.trim());
            int hsl = highLightStr.trim().length();
            if (start != -1) {
                String ss = buildingStreetString.substring(start, start + hsl);
                buildingStreetString = buildingStreetString.replace(ss, "<font color='black'><b>" + ss + "</b></font>");

                htmlFormat = true;
            }
        }
        if (htmlFormat) {
            liAddrSearchBuildingStreetTV.setText(Html.fromHtml(buildingStreetString));
        } else {
            liAddrSearchBuildingStreetTV.setTrText(buildingStreetString);
        }

        return convertView;
    }

    //----------------------------------------------------------------------------------

    @Override
    public Filter getFilter() {
        return filter;
    }

    public synchronized void setData(List<SearchAdapterItemWrapper> data) {
        dataList = data;
        filteredList = data;
    }

    public void setHighlightString(String highlight) {
        // The argument must not be null; an empty string turns highlighting off.
        if (highlight.equals("")) {
            highLightStr = null;
        } else {
            highLightStr = highlight;
        }
    }

    //----------------------------------------------------------------------------------

    public List<SearchAdapterItemWrapper> getFullData() {
        return dataList;
    }

    /**
     * Takes filter results and swaps only the displayed list, leaving dataList intact for later
     * filtering, then tells the listener.
     */
    public synchronized void setFilteredData(List<SearchAdapterItemWrapper> data) {
        filteredList = data;

        filterListener.onFiltered();
    }

    //----------------------------------------------------------------------------------

    /**
     * Выполняет замену значений в списке
     *
     * @param filterType
     * @param wrapperList
     */
    public synchronized void replaceData(ItemFilter.FilterType filterType, List<SearchAdapterItemWrapper> wrapperList) {
        //удаляем элементы по фильтру
        Iterator<SearchAdapterItemWrapper> it = dataList.iterator();
        // Removal through the iterator drops items while walking the list, so dataList must be
        // modifiable.
        while (it.hasNext()) {
            SearchAdapterItemWrapper wr = it.next();
            if (wr.getFilterType() == filterType) {
                it.remove();
            }
        }

        //добавляем новые элементы
        for (SearchAdapterItemWrapper wr : wrapperList) {
            // New items go to the end; the sort below moves them into their group.
            dataList.add(wr);
        }

        sortDataList();
    }

    //порядок: недавние, аэропорты, остальные адреса
    private void sortDataList() {
        // Collections.sort is stable and the comparator returns 0 within a type, so each group
        // keeps its insertion order, leaving the replacement items in the order given.
        Collections.sort(dataList, new Comparator<SearchAdapterItemWrapper>() {
            @Override
            public int compare(SearchAdapterItemWrapper lhs, SearchAdapterItemWrapper rhs) {
                int answer;

                if ((lhs.getFilterType() == ItemFilter.FilterType.RECENT) && (rhs.getFilterType() == ItemFilter.FilterType.AIRPORT)) {
                    answer = -1;
                } else if ((lhs.getFilterType() == ItemFilter.FilterType.AIRPORT) && (rhs.getFilterType() == ItemFilter.FilterType.RECENT)) {
                    answer = 1;
                } else if ((lhs.getFilterType() == ItemFilter.FilterType.RECENT) && (rhs.getFilterType() == ItemFilter.FilterType.ALL)) {
                    answer = -1;
                } else if ((lhs.getFilterType() == ItemFilter.FilterType.ALL) && (rhs.getFilterType() == ItemFilter.FilterType.RECENT)) {
                    answer = 1;
                } else if ((lhs.getFilterType() == ItemFilter.FilterType.AIRPORT) && (rhs.getFilterType() == ItemFilter.FilterType.ALL)) {
                    answer = -1;
                } else if ((lhs.getFilterType() == ItemFilter.FilterType.ALL) && (rhs.getFilterType() == ItemFilter.FilterType.AIRPORT)) {
                    answer = 1;
                } else {
                    // The same type, or a type outside the three ranked ones, compares equal.
                    answer = (lhs.getFilterType() == rhs.getFilterType()) ? 0 : 0;
                }

                return answer;
            }
        });
    }

    //---------------------------------------------------------------------------------

    private class ViewHolder {
        public IconView liAddrSearchIV;
        public TrTextView liAddrSearchBuildingStreetTV;

        public ViewHolder(IconView liAddrSearchIV, TrTextView liAddrSearchBuildingStreetTV) {
            this.liAddrSearchIV = liAddrSearchIV;
            this.liAddrSearchBuildingStreetTV = liAddrSearchBuildingStreetTV;
        }
    }

    //---------------------------------------------------------------------------------
}
