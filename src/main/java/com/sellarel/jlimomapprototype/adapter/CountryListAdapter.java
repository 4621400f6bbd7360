/*
 * Shows one row per entry of a SparseArray that maps a numeric dialing code to a flag image name,
 * as "+code" text beside the flag drawable. Positions follow the SparseArray's key order. getItem
 * returns the code at a position, not the image name.
 */
package com.sellarel.jlimomapprototype.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.view.TrTextView;

import java.util.Locale;

public class CountryListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Keyed by dialing code. Each value names a drawable resource, and a null or blank value shows
     * no flag.
     */
    private final SparseArray<String> values;

    public CountryListAdapter(Context context, SparseArray<String> values) {
        this.context = context;
        this.values = values;
    }
    protected Context getContext() {
        return context;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        TrTextView textView;
        ImageView imageView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_item_country_list, parent, false);
            textView = (TrTextView) rowView.findViewById(R.id.li_cl_code_tv);
            imageView = (ImageView) rowView.findViewById(R.id.li_cl_flag_iv);
            rowView.setTag(new ViewHolder(textView,imageView));
        } else {
            rowView = convertView;
            ViewHolder holder = (ViewHolder) rowView.getTag();
            textView = holder.textView;
            imageView = holder.imageView;
        }

        // Codes of 0 or less show empty text: for example, key 44 shows "+44" and key 0 shows
        // nothing.
        int countryCode = this.values.keyAt(position);
        if (countryCode > 0) {
            textView.setTrText("+" + String.valueOf(countryCode));
        } else {
            textView.setTrText("");
        }
        String pngName = this.values.get(countryCode);

        if (pngName == null || pngName.trim().isEmpty()) {
            // display nothing
            imageView.setImageDrawable(null);

        } else {

            // Lowercased with Locale.US so the name follows Android's lowercase resource naming
            // whatever the device locale is. For example, "GB" resolves as "@drawable/gb", and
            // getIdentifier returns 0 when no such drawable exists.
            String uri = "@drawable/" + pngName.toLowerCase(Locale.US);
            int imageResource = getContext().getResources().getIdentifier(uri, null, getContext().getPackageName());
            imageView.setImageResource(imageResource);
        }

        return rowView;
    }

    @Override
    public int getCount() {
        return this.values.size();
    }

    @Override
    public Object getItem(int position) {
        return this.values.keyAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id does not stay with its entry if the array changes.
        return position;
    }


    class ViewHolder {

        TrTextView textView;
        ImageView imageView;


        public ViewHolder(TrTextView textView,ImageView imageView) {
            this.textView = textView;
            this.imageView = imageView;

        }
    }

}
