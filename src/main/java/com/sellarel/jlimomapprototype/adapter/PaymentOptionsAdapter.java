/*
 * Binds PaymentObj entries to list rows that each show an icon, a display string and a
 * corporate-account label. getView recycles rows by storing a ViewHolder in each inflated row's
 * tag, so the child views are looked up only once per row. The icon file name is built from the
 * payment type, and the label is filled only when the type is "CH".
 */
package com.sellarel.jlimomapprototype.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.view.IconView;
import com.sellarel.jlimomapprototype.view.TrTextView;

import java.util.List;

public class PaymentOptionsAdapter extends ArrayAdapter<PaymentObj> {
    private LayoutInflater inflater;


    public PaymentOptionsAdapter(Context context, List<PaymentObj> ccInfoObjList) {
        // Resource id 0 is passed because getView inflates its own layout and never relies on the
        // base class's row creation.
        super(context, 0, ccInfoObjList);
        inflater = LayoutInflater.from(context);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IconView icon;
        TrTextView displayNumberTV;
        TrTextView corpAcctTV;

        if (convertView == null) {
            // With a null parent, the layout parameters declared on the XML root are not applied
            // to the inflated row.
            convertView = inflater.inflate(R.layout.list_item_payment_options_layout, null);

            icon = (IconView) convertView.findViewById(R.id.li_cc_icon_IV);
            displayNumberTV = (TrTextView)convertView.findViewById(R.id.li_cc_display_number_TV);
            corpAcctTV = (TrTextView)convertView.findViewById(R.id.li_corp_acct_TV);

            // The holder is what the else branch reads back when this row is handed in again as
            // convertView.
            convertView.setTag(new ViewHolder(icon,displayNumberTV,corpAcctTV));
        } else {
            ViewHolder vh = (ViewHolder) convertView.getTag();
            icon = vh.icon;
            displayNumberTV = vh.displayNumberTV;
            corpAcctTV = vh.corpAcctTV;
        }

        PaymentObj item = getItem(position);
        // The payment type becomes the icon name, e.g. type "CH" gives "CH.png".
        icon.setIcon(item.getPaymentType()+".png");
        // The leading 00 alpha byte makes the icon's back paint fully transparent.
        icon.setBackPaintColor(Color.parseColor("#00ffffff"));
        // Both branches set the label, so a recycled row never keeps the "Corp. Account" text from
        // an earlier item.
        if("CH".equals(item.getPaymentType())){
            corpAcctTV.setTrText("Corp. Account");
        }
        else{
            corpAcctTV.setTrText("");
        }

        // getDisplayStr() must not return null here, since isEmpty() is called on it; an empty
        // string clears the field.
        if(!item.getDisplayStr().isEmpty()){
            displayNumberTV.setTrText(item.getDisplayStr());
        }else{
            displayNumberTV.setTrText("");
        }

        return convertView;
    }


    /**
     * Caches the three child views of one inflated row so that reuse skips findViewById.
     */
    class ViewHolder {
        IconView icon;
        TrTextView displayNumberTV;
        TrTextView corpAcctTV;

        ViewHolder(IconView icon,TrTextView displayNumberTV,TrTextView corpAcctTV) {
            this.icon = icon;
            this.displayNumberTV = displayNumberTV;
            this.corpAcctTV = corpAcctTV;
        }
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public PaymentObj getItem(int position) {
        return super.getItem(position);
    }


}
