/*
 * Lists customer affiliate preferences in list_item_affiliate rows. Each row shows the affiliate's
 * name and an Active or Inactive label, in green or red, taken from the item's checked flag.
 */
package com.sellarel.jlimomapprototype.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.ws.obj.affiliate.Ws_CustAffPrefItem;

import java.util.List;

public class CustAffPrefAdapter extends ArrayAdapter<Ws_CustAffPrefItem> {

    private LayoutInflater mInflater;

    public CustAffPrefAdapter(Context context, List<Ws_CustAffPrefItem> items) {
        // ArrayAdapter never inflates resource id 0 here, because getView builds the rows itself.
        super(context, 0, items);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {

        Ws_CustAffPrefItem custAffPrefItem = getItem(position);
        ViewHolder vh;

        if (convertView == null) {

            // Inflating against the container with attachToRoot false gives the row the parent's
            // layout params without adding it to the parent.
            convertView = mInflater.inflate(R.layout.list_item_affiliate, container, false);
            vh = new ViewHolder();
            vh.tvAffName = (TrTextView) convertView.findViewById(R.id.tvAffiliateName);
            vh.tvState = (TrTextView) convertView.findViewById(R.id.tvState);

            convertView.setTag(vh);

        } else {
            vh = (ViewHolder) convertView.getTag();
        }


        if (custAffPrefItem != null && getCount() > 0) {

            // Without an affiliate, the name view is cleared so a recycled row shows no old name.
            if (custAffPrefItem.getAffiliate() != null) {
                vh.tvAffName.setText(custAffPrefItem.getAffiliate().getAffName());
            } else {
                vh.tvAffName.setText("");
            }

            // Both branches set the text and the color, so a recycled row never keeps the other
            // state's color.
            if (custAffPrefItem.isChecked()) {
                vh.tvState.setText("Active");
                vh.tvState.setTextColor(getContext().getResources().getColor(R.color.material_green_500));
            } else {
                vh.tvState.setText("Inactive");
                vh.tvState.setTextColor(getContext().getResources().getColor(R.color.material_red_500));


            }
        }

        return convertView;
    }

    /**
     * These overrides only delegate to ArrayAdapter and change no behaviour.
     */
    @Override
    public Ws_CustAffPrefItem getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    /**
     * Filled once for each inflated row and stored as its tag, so later binds skip findViewById.
     */
    public class ViewHolder {

        TrTextView tvAffName;
        TrTextView tvState;


    }


}
