/*
 * Shows a list of strings with one inflated simple_list_item row each. The row's TrTextView is
 * cached in a ViewHolder on the row's tag, and the text is set again on every bind.
 */
package com.sellarel.jlimomapprototype.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.view.TrTextView;

import java.util.List;

public class SimpleStringAdapter extends ArrayAdapter<String> {

    private LayoutInflater mInflater;

    public SimpleStringAdapter(Context context, List<String> items) {
        // Resource id 0 is passed because getView inflates its own layout.
        super(context, 0, items);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        @SuppressWarnings("SpellCheckingInspection") final SimpleStringAdapter.ViewHolder vh;
        String text = getItem(position);

        if (convertView == null) {
            // Passing the parent with attachToRoot false applies the parent's layout parameters
            // without attaching the row, which the list view does itself.
            convertView = mInflater.inflate(R.layout.simple_list_item, parent, false);

            vh = new SimpleStringAdapter.ViewHolder();
            vh.tvText = (TrTextView) convertView.findViewById(R.id.simple_list_item_tv);
            convertView.setTag(vh);
        } else {
            // A recycled row already has its holder, so only the text is rebound below.
            vh = (SimpleStringAdapter.ViewHolder) convertView.getTag();
        }

        // Null or empty items clear the text view.
        if((text!=null)&&(!text.isEmpty())){
            vh.tvText.setTrText(text);
        } else {
            vh.tvText.setTrText("");
        }

        return convertView;
    }


    @Override
    public String getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    /**
     * tvText is filled once, when the row is first inflated.
     */
    public class ViewHolder {
        TrTextView tvText;
    }

}
