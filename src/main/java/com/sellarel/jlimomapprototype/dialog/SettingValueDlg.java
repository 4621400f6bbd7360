/*
 * Presents the available values of one reservation setting as tappable circular text cells, and
 * reports the chosen value or a cancel through a listener. The dialog shell is built once in the
 * constructor. The cells are rebuilt in the show listener from the setting passed to
 * setSettingDetails, so that setter must be called before show for values to appear. Choosing a
 * value or pressing cancel only notifies the listener; the dialog closes through dismiss. Until a
 * listener is set, or after null is set, a shared listener that does nothing absorbs the events.
 */
package com.sellarel.jlimomapprototype.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSettingDetails;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.view.IconButton;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.ws.obj.Ws_Value;

import java.util.List;

public class SettingValueDlg {
	
	private Context context;
	
	protected Context getContext() {
		return context;
	}


	public SettingValueDlg(Context context) {
		this.context = context;
		initDialog();
	}
	

	/**
	 * Holds no state, so one static instance serves every dialog.
	 */
	private static final SimpleSettingValueDlgListener DEFAULT_LISTENER = new SimpleSettingValueDlgListener();

	private ReservationSettingDetails setting;
	/**
	 * Starts as the no-op default, so the click handlers never need a null check.
	 */
	private SettingValueDlgListener listener = DEFAULT_LISTENER;
	
	private Dialog dialog;
    private TrButton cancelButton;
    private LinearLayout valueContainer;
	private IconButton iconButton;
	/**
	 * Width and height of each value cell in pixels, converted from 50dp in initDialog.
	 */
	private int textViewSize = 0;
	
	private void initDialog(){

		this.textViewSize = (int)DisplayUtils.dp2pixel(getContext(), 50);
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		
		RelativeLayout rootView = (RelativeLayout)inflater.inflate(R.layout.dialog_setting_value, null);

		this.iconButton = (IconButton) rootView.findViewById(R.id.setting_value_dlg_icon);
		this.cancelButton = (TrButton) rootView.findViewById(R.id.setting_value_dlg_cancel_btn);
		this.cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel does not dismiss the dialog; the listener decides what happens next.
				listener.onCancel();
			}
		});
		this.valueContainer = (LinearLayout) rootView.findViewById(R.id.setting_value_scroll_container_linear_layout);
		
		dialog = new Dialog(getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(rootView);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				
				//create values
				valueContainer.removeAllViews();
				
				// With a null setting the container stays empty and the icon is left as it was.
				if(setting != null){
				
					iconButton.setIcon(setting.getIcon());
					TrTextView tv ;

					List<Ws_Value> valueList = setting.getAvailableValues();
					for(final Ws_Value item:valueList){
						
						tv = new TrTextView(getContext());
						tv.setWidth(textViewSize);
						tv.setHeight(textViewSize);
						tv.setGravity(Gravity.CENTER);
						tv.setTrText(item.toString());
						tv.setTextColor(Color.BLACK);
						tv.setTextSize((float) 20);
						// The current value is highlighted in white on the circle background only
						// when the setting is set and its value equals this item.
						if(setting.isSet() && setting.getValue().equals(item)) {
							tv.setBackgroundResource(R.drawable.circle_background_shape);
							tv.setTextColor(Color.WHITE);
						} else {
							tv.setTextColor(Color.BLACK);
						}
						
						// Each item is stored in its view's tag, so the click listener reads the
						// value from the tapped view. A null tag is ignored.
						tv.setTag(item);
						tv.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Ws_Value item = (Ws_Value) v.getTag();
								if(item != null){
									listener.onValue(item);
								}
							}
						});
						
						valueContainer.addView(tv);

					}// for
				} // if
			}
		});			
		
	} // initDialog

	/**
	 * Read by the show listener, so a new setting appears only at the next show.
	 */
	public void setSettingDetails(ReservationSettingDetails details){
		this.setting = details;
	}
		
	public void show(){
		if(dialog != null){
			dialog.show();
		}
	} // show
	
	public void dismiss(){
		if(dialog != null){
			dialog.dismiss();
		}
	} // dismiss	
	
	public void setSettingValueDlgListener(SettingValueDlgListener l)
	{
		// Passing null restores the shared no-op listener.
		this.listener = l==null?DEFAULT_LISTENER:l; 
	}	

	public ReservationSettingDetails getReservationSettingDetails()
	{
		return this.setting; 
	}
	
	public static interface SettingValueDlgListener {
	
		public void onValue(Ws_Value value);
		
		public void onCancel();
	}

	public static class SimpleSettingValueDlgListener implements SettingValueDlgListener
	{

		@Override
		public void onValue(Ws_Value value) {
		}

		@Override
		public void onCancel() {
		}
	}

}//class
