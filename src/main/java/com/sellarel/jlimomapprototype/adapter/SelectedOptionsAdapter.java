/*
 * Renders each selected ReservationSettingDetails as a bare SettingView built in code instead of
 * inflated. Each view is 50 dp square, draws no background and has setIgnoreSetState(true). A
 * recycled view carries a ViewHolder that points back to itself, so it is only rebound with the
 * new item.
 */
package com.sellarel.jlimomapprototype.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSettingDetails;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.view.SettingView;

import java.util.List;

public class SelectedOptionsAdapter extends ArrayAdapter<ReservationSettingDetails>{
    public SelectedOptionsAdapter(Context context, List<ReservationSettingDetails> settingList) {
        // getView builds its views in code, so the layout and text ids given here serve only the
        // base class's own view creation.
        super(context, R.layout.reservation_option_layout, R.id.option_grid_option_text, settingList);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingView settingView;

        if (convertView == null) {
            settingView = new SettingView(getContext());
            settingView.setDrawBackground(false);
            settingView.setIgnoreSetState(true);
            // AbsListView.LayoutParams fits a view placed directly in a list or grid. Both sides
            // are 50 dp converted by DisplayUtils and truncated to int pixels.
            settingView.setLayoutParams(new AbsListView.LayoutParams((int) DisplayUtils.dp2pixel(getContext(), 50.0F),
                    (int) DisplayUtils.dp2pixel(getContext(), 50.0F)));

            // The holder references the view itself, so on reuse vh.getSettingView() returns the
            // same object as convertView.
            settingView.setTag(new ViewHolder(settingView));
        } else {
            ViewHolder vh = (ViewHolder) convertView.getTag();
            settingView = vh.getSettingView();
        }

        ReservationSettingDetails data = getItem(position);
        settingView.setReservationSettingDetails(data);

        // The return value equals convertView on reuse, and the new view otherwise.
        return settingView;
    }

    class ViewHolder {
        private SettingView settingView;

        public ViewHolder(SettingView settingView) {
            this.settingView = settingView;
        }

        public SettingView getSettingView() {
            return settingView;
        }
    }

}
