/*
 * Turns a list of misc charge settings into grid cells, each showing the setting's name in a
 * TrTextView and its icon and value in a SettingView. getView either inflates a new cell and
 * stores its two child views in a ViewHolder tag, or gets them back from a recycled cell's tag. It
 * then refills every property from the item at that position, so nothing shown for a previous item
 * stays on a reused cell.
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
import com.sellarel.jlimomapprototype.appdata.misccharges.MiscChargeSettingDetails;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.view.SettingView;
import com.sellarel.jlimomapprototype.view.TrTextView;

import java.util.List;

public class MiscChargeOptionsAdapter extends ArrayAdapter<MiscChargeSettingDetails> {

	private LayoutInflater inflater;

	public MiscChargeOptionsAdapter(Context c,
                                    List<MiscChargeSettingDetails> settingsDetailsList) {
		// The layout and text view id given here serve only ArrayAdapter's own default views;
		// getView below builds its cells itself.
		super(c, R.layout.misc_charge_option_layout, R.id.option_grid_option_text, settingsDetailsList);
		inflater = LayoutInflater.from(c);

	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
        MiscChargeSettingDetails settingsDetails = getItem(position);

		TrTextView optionText;
		SettingView settingView;

		if (convertView == null) {
			// A null parent is passed, so the layout root's own layout params are ignored; the
			// lint warning for that is suppressed above.
			convertView = inflater.inflate(R.layout.misc_charge_option_layout, null);
			optionText = (TrTextView) convertView.findViewById(R.id.option_grid_option_text);
			settingView = (SettingView) convertView.findViewById(R.id.option_grid_option_icon);

			convertView.setTag(new ViewHolder(optionText, settingView));

		} else {
			ViewHolder vh = (ViewHolder) convertView.getTag();
			optionText = vh.getOptionText();
			settingView = vh.getSettingView();

		}

        optionText.setTrText(settingsDetails.getName());

        // The same icon is loaded for both the normal and the selected state, so selection only
        // changes the background colour.
        settingView.setIcon(IconUtils.loadIcon(getContext(), settingsDetails.getIcon()));
        settingView.setIconSelected(IconUtils.loadIcon(getContext(), settingsDetails.getIcon()));

        settingView.setViewBackgroundColor(Color.parseColor("#ffd4d4d4"));
        settingView.setBackgroundColorSelected(Color.parseColor("#ff616161"));
        settingView.setAmountBackgroundColor(Color.parseColor("#00ffffff"));
        settingView.setAmountTextColor(getContext().getResources().getColor(R.color.company_primary));

        settingView.setValue(settingsDetails.getValue());

        settingView.setIgnoreSetState(true);

        // postInvalidate asks for a redraw, from any thread, once all the properties above are
        // set.
        settingView.postInvalidate();

		return convertView;

	}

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
