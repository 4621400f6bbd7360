/*
 * Shows a list of integers in a spinner. The closed view and each drop-down row inflate
 * spinner_text_item, keep its text view in a ViewHolder tag, and show the number, with -1 shown as
 * blank. After setReadOnly has been called, the closed view's text is drawn in grey.
 */
package com.sellarel.jlimomapprototype.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;

import java.util.List;

public class PassengerLuggageAdapter extends ArrayAdapter<Integer> {

    private LayoutInflater mInflater;
    private boolean isReadOnly = false;

    public PassengerLuggageAdapter(Context context, List<Integer> resource) {
        // Resource id 0 is passed because getView and getDropDownView both inflate their own
        // layout and never use ArrayAdapter's.
        super(context, 0, resource);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Integer amount = getItem(position);

        TrRobotoTextView tvAmount;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.spinner_text_item, parent, false);

            tvAmount=(TrRobotoTextView)convertView.findViewById(R.id.spinner_text_item_textview);

            ViewHolder holder=new ViewHolder();
            holder.tvAmount=tvAmount;

            convertView.setTag(holder);
        } else {
            tvAmount=((ViewHolder)convertView.getTag()).tvAmount;
        }

        // An amount of -1 shows an empty string, so the list [-1, 1, 2] shows a blank first choice
        // followed by 1 and 2.
        tvAmount.setTrText(amount == -1 ? "" : String.valueOf(amount));

        // Only the closed view is recoloured; drop-down rows keep the layout's colour. Nothing in
        // this class clears the flag once it is set.
        if (isReadOnly) {
            tvAmount.setTextColor(getContext().getResources().getColor(R.color.material_grey_400));
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        Integer amount = getItem(position);

        TrRobotoTextView tvAmount;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.spinner_text_item, parent, false);

            tvAmount=(TrRobotoTextView)convertView.findViewById(R.id.spinner_text_item_textview);

            ViewHolder holder=new ViewHolder();
            holder.tvAmount=tvAmount;

            convertView.setTag(holder);
        } else {
            tvAmount=((ViewHolder)convertView.getTag()).tvAmount;

        }

        tvAmount.setTrText(amount == -1 ? "" : String.valueOf(amount));

        return convertView;
    }

    @Override
    public Integer getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    public void setReadOnly() {
        isReadOnly = true;
    }

    public class ViewHolder {
        TrRobotoTextView tvAmount;
    }

}
