/*
 * Backs an autocomplete list with SearchAdapterItemWrapper items, keeping a full list and a
 * filtered list. getCount, getItem and getView read only the filtered list. An
 * AddressAutoCompleteItemFilter built with this adapter reads getFullData and returns its matches
 * through setFilteredData. Both lists start as the same object passed to the constructor. The
 * methods that set or replace data are synchronized on the adapter.
 */
package com.sellarel.jlimomapprototype.adapter.autocomplete;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;

import java.util.List;

public class AddressAutoCompleteAdapter extends BaseAdapter implements Filterable, ItemFilter.FilterableAdapter {
    public static final String TAG = AddressAutoCompleteAdapter.class.getCanonicalName();
    private final Context context;
    private LayoutInflater inflater;
    private List<SearchAdapterItemWrapper> dataList;
    private List<SearchAdapterItemWrapper> filteredList;
    /**
     * This initializer runs before the constructor body, so the filter receives the adapter while
     * both lists are still null.
     */
    private AddressAutoCompleteItemFilter filter = new AddressAutoCompleteItemFilter(this);
    private String highLightStr = null;
    public AddressAutoCompleteAdapter(Context context, List<SearchAdapterItemWrapper> data) {
        this.context = context;
        this.dataList = data;
        // Both fields point at one list until a filter pass installs a different filtered list.
        this.filteredList = data;
        inflater = LayoutInflater.from(getContext());
    }

    protected Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        // A null filtered list counts as zero rows.
        return filteredList == null ? 0 : filteredList.size();
    }

    @Override
    public SearchAdapterItemWrapper getItem(int position) {
        // Returns null only when the filtered list is null; a position out of range throws from
        // List.get.
        return filteredList == null ? null : filteredList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position in the current filtered list, so ids change whenever the
        // filter changes the list.
        return position;
    }

    @SuppressLint({"InflateParams", "DefaultLocale"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TrRobotoTextView addressTV;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.autocomplete_text_item, null);
            addressTV = (TrRobotoTextView) convertView.findViewById(R.id.autocomplete_text_item);
            convertView.setTag(new ViewHolder(addressTV));
        } else {
            ViewHolder vh = (ViewHolder) convertView.getTag();
            addressTV = vh.addressTV;
        }

        SearchAdapterItemWrapper itemWrapper = getItem(position);
        // A null item leaves the row with whatever text it had before, even when the row was
        // recycled.
        if(itemWrapper!=null) {
            String data = itemWrapper.getAddrString();
            addressTV.setTrText(data);
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Setting data also resets the filtered view to the full list. No change notification is sent
     * from here.
     */
    public synchronized void setData(List<SearchAdapterItemWrapper> data) {
        this.dataList = data;
        filteredList = data;
    }

    public void setHighlightString(String str){
        // An empty highlight is stored as null; a null argument throws on equals.
        if(str.equals("")){
            highLightStr = null;
        }
        else {
            highLightStr = str;
        }
    }

    public List<SearchAdapterItemWrapper> getFullData(){
        return dataList;
    }

    public synchronized void  setFilteredData(List<SearchAdapterItemWrapper> data){
        this.filteredList = data;
    }

    /**
     * dataList is the list object given to the constructor or setData, so this clears and refills
     * the caller's list in place. When filteredList is that same object, the shown rows change
     * too. No notification is sent.
     */
    public synchronized void replaceData(List<SearchAdapterItemWrapper> wrapperList) {
        dataList.clear();
        for(SearchAdapterItemWrapper wrapper:wrapperList) {
            dataList.add(wrapper);
        }
    }

    private class ViewHolder {
        public TrRobotoTextView addressTV;

        public ViewHolder(TrRobotoTextView addressTV) {
            this.addressTV = addressTV;
        }


    }
}
