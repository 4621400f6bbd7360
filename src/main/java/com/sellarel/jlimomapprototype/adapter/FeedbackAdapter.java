/*
 * Binds a list of Ws_MobileFeedback records to rows of list_item_feedback, one row per item.
 * getView inflates a row only when no recycled view is given, and keeps the row's child views in a
 * ViewHolder stored as the view tag. It then fills in the date, id and feedback text, and the
 * reply when there is one. The reply section's visibility is reset on every bind because rows are
 * reused for different items.
 */
package com.sellarel.jlimomapprototype.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.ws.obj.Ws_MobileFeedback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class FeedbackAdapter extends ArrayAdapter<Ws_MobileFeedback> {
	
	/**
	 * Caches the row's child views so recycled rows skip the findViewById lookups; one is made per
	 * inflated row and read back through getTag.
	 */
	public class ViewHolder {
		TrTextView tvDate;
		TrTextView tvFeedbackId;
		TrTextView tvFeedbackText;
		TrTextView tvFeedbackReply;
		RelativeLayout replyContainer;
		View replySeperator;
	}
	
	private LayoutInflater mInflater;
	private Calendar currentDtm = Calendar.getInstance();
	SimpleDateFormat dateFormat;
	
	public FeedbackAdapter(Context context, List<Ws_MobileFeedback> items) {
		super(context, 0, items);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Ws_MobileFeedback itemData = getItem(position);
		final ViewHolder holder;
		// A null convertView means a new row; otherwise the cast below relies on the row having
		// been inflated here and tagged with a ViewHolder.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_feedback, parent, false);
			holder = new ViewHolder();
			holder.tvDate = (TrTextView) convertView.findViewById(R.id.li_feedback_date_tv);
			holder.tvFeedbackId = (TrTextView) convertView.findViewById(R.id.li_feedback_number_view_tv);
			holder.tvFeedbackText = (TrTextView) convertView.findViewById(R.id.li_feedback_feedback_text_tv);
			holder.tvFeedbackReply = (TrTextView) convertView.findViewById(R.id.li_feedback_feedback_reply_tv);
			holder.replySeperator = convertView.findViewById(R.id.li_feedback_separator_view_2);
			holder.replyContainer = (RelativeLayout) convertView.findViewById(R.id.li_feedback_reply_container);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (itemData != null) {
			if (this.getCount() > 0) {
				if (itemData.getFeedback_time() != null) {
					// The pattern prints month/day/year and a 12-hour clock with an AM/PM marker;
					// a null time sets a blank date so the recycled row's old value is not left
					// showing.
					dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
					holder.tvDate.setTrText(dateFormat.format(itemData.getFeedback_time()));
				} else {
					holder.tvDate.setTrText("");
				}
				
				holder.tvFeedbackId.setTrText(String.valueOf(itemData.getFeedbackId()));
				holder.tvFeedbackText.setTrText(itemData.getFeedback());
				
				// A null or empty reply hides both the separator and the reply container, so only
				// rows with real reply text show that section.
				if (itemData.getFeedback_reply() != null && itemData.getFeedback_reply().equals("") == false) {
					holder.tvFeedbackReply.setTrText(itemData.getFeedback_reply());
					// recycled rows may have hidden the reply before
					holder.replySeperator.setVisibility(View.VISIBLE);
					holder.replyContainer.setVisibility(View.VISIBLE);
				} else {
					holder.replySeperator.setVisibility(View.GONE);
					holder.replyContainer.setVisibility(View.GONE);
				}
			}
		}
		return convertView;
	}
	
	@Override
	public Ws_MobileFeedback getItem(int position) {
		return super.getItem(position);
	}
	
	@Override
	public int getCount() {
		return super.getCount();
	}
	
}
