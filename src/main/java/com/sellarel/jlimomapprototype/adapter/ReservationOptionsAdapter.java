/*
 * Shows each ReservationSettingDetails as a row with a translated name label and a SettingView
 * that receives the whole details object. Rows are recycled through a ViewHolder kept in the row's
 * tag, so findViewById runs only when a row is first inflated.
 */
package com.sellarel.jlimomapprototype.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSettingDetails;
import com.sellarel.jlimomapprototype.view.SettingView;
import com.sellarel.jlimomapprototype.view.TrTextView;

import java.util.List;

public class ReservationOptionsAdapter extends ArrayAdapter<ReservationSettingDetails> {
    private LayoutInflater inflater;

    public ReservationOptionsAdapter(Context context, List<ReservationSettingDetails> settingList) {
        // The layout and text-view ids match what getView inflates. The base class still uses them
        // for its own drop-down views, which this class does not override.
        super(context, R.layout.reservation_option_layout, R.id.option_grid_option_text, settingList);
        inflater = LayoutInflater.from(context);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TrTextView optionText;
        SettingView settingView;

        if (convertView == null) {
            // With a null parent, the root layout parameters from the XML are dropped.
            convertView = inflater.inflate(R.layout.reservation_option_layout, null);
            optionText = (TrTextView) convertView.findViewById(R.id.option_grid_option_text);
            settingView = (SettingView) convertView.findViewById(R.id.option_grid_option_icon);
            // The tag is what lets the else branch reuse the cached views.
            convertView.setTag(new ViewHolder(optionText, settingView));
        } else {
            ViewHolder vh = (ViewHolder) convertView.getTag();
            optionText = vh.getOptionText();
            settingView = vh.getSettingView();
        }

        // getItem(position) is the base ArrayAdapter lookup, so position must be within the list
        // passed to the constructor.
        ReservationSettingDetails data = getItem(position);
        optionText.setTrText(data.getName());
        // The SettingView gets the full details object, not just the name, and decides its own
        // rendering from it.
        settingView.setReservationSettingDetails(data);

        return convertView;
    }

    /**
     * Holds the two child views of one row so that a recycled row can be bound again without
     * lookups.
     */
    class ViewHolder {
        private TrTextView optionText;
        private SettingView settingView;

        public ViewHolder(TrTextView optionText, SettingView settingView) {
            this.optionText = optionText;
            this.settingView = settingView;
        }

        public TrTextView getOptionText() {
            return optionText;
        }

        public SettingView getSettingView() {
            return settingView;
        }
    }
}
