/*
 * Shows fare breakdown rows, each pairing a description with a value; money values get a dollar
 * sign and a sign prefix, while other values show as plain two-decimal text.
 */
package com.sellarel.jlimomapprototype.adapter.fare;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.view.TrTextView;

import java.util.List;

public class FareDescriptionAdapter extends ArrayAdapter<FareDescriptionItem> {

    private LayoutInflater inflater;

    public FareDescriptionAdapter(Context context, List<FareDescriptionItem> fareDescItemList) {
        // The layout and text id let ArrayAdapter serve items from this list, while getView below
        // inflates and fills the rows itself.
        super(context, R.layout.list_item_fare_description, R.id.li_fd_description, fareDescItemList);

        inflater = LayoutInflater.from(context);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TrTextView descTV, valueTV;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_fare_description, null);
            descTV = (TrTextView) convertView.findViewById(R.id.li_fd_description);
            valueTV = (TrTextView) convertView.findViewById(R.id.li_fd_value);

            // Tagging the holder lets recycled rows reuse both text views without another lookup.
            convertView.setTag(new ViewHolder(descTV, valueTV));
        } else {
            ViewHolder vh = (ViewHolder) convertView.getTag();

            descTV = vh.descTV;
            valueTV = vh.valueTV;
        }

        FareDescriptionItem item = getItem(position);

        if (item != null) {
            descTV.setTrText(item.getFareDesc());
            // MONEY values print as sign, dollar and absolute amount: -3.5 gives "-$3.50" and 0.0
            // gives "$0.00"; other types give just the two-decimal figure, e.g. 2 gives "2.00".
            // The format uses the default locale's decimal mark.
            valueTV.setTrText((item.getType() == FareDescriptionItem.Type.MONEY ? ((item.getValue() >= 0.0) ? "$" : "-$") : "") +
                                      String.format("%.2f", Math.abs(item.getValue()))
                              );
        } else {
            // A null item blanks both texts so a recycled row shows none of its old content.
            descTV.setTrText("");
            valueTV.setTrText("");
        }

        return convertView;
    }

    //---------------------------------------------------------------------------------

    class ViewHolder {
        TrTextView descTV, valueTV;

        ViewHolder(TrTextView str, TrTextView value) {
            this.descTV = str;
            this.valueTV = value;
        }
    }
}
