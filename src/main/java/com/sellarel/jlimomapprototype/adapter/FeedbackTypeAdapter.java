/*
 * Supplies an array of strings to a spinner, and draws both the closed selection and each
 * drop-down row from the spinner_text_item layout. Each method reuses a recycled view when one is
 * given, keeping the text view in a ViewHolder tag, and sets only the row's text, so the two kinds
 * of row look the same.
 */
package com.sellarel.jlimomapprototype.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;

public class FeedbackTypeAdapter extends ArrayAdapter<String> {
	
	/**
	 * Holds the single text view of an inflated row; getView and getDropDownView both use it
	 * because both inflate the same layout.
	 */
	public class ViewHolder {
		
		TrRobotoTextView tvFeedbackType;
	}
	
	private LayoutInflater mInflater;
	
	public FeedbackTypeAdapter(Context context, String[] items) {
		super(context, 0, items);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final String data = getItem(position);
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.spinner_text_item, parent, false);
			holder = new ViewHolder();
			holder.tvFeedbackType = (TrRobotoTextView) convertView.findViewById(R.id.spinner_text_item_textview);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.tvFeedbackType.setTrText(data);
		
		return convertView;
	}
	
	/**
	 * Mirrors getView step for step, so the open list shows each string exactly as the closed
	 * spinner does.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		final String data = getItem(position);
		final ViewHolder holder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.spinner_text_item, parent, false);
			holder = new ViewHolder();
			holder.tvFeedbackType = (TrRobotoTextView) convertView.findViewById(R.id.spinner_text_item_textview);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.tvFeedbackType.setTrText(data);
		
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
	
}
