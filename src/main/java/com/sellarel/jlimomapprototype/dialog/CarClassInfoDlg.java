/*
 * Builds a reusable dialog that presents one car class: its title, detailed description, a brief
 * list-item view and, when misc job options are enabled, a row of icon views for the class's misc
 * charges. The constructor inflates the layout and wires the listeners once. Each show call stores
 * the car class and callback, the show listener then fills the views from that stored class, and
 * the window is widened to the display width. The OK button dismisses the dialog and then calls
 * onOk, and the dismiss listener reports each dismissal through onDismiss.
 */
package com.sellarel.jlimomapprototype.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.view.CarListItemView;
import com.sellarel.jlimomapprototype.view.SettingView;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.ws.obj.Ws_MiscChargeLkupItem;
import com.sellarel.ws.obj.car.Ws_CarClass;

public class CarClassInfoDlg {

	public final static String TAG = CarClassInfoDlg.class.getCanonicalName();
	
	private final Context context;
	
	/**
	 * Created once in init and reused by every show call; this class never sets it back to null.
	 */
	private Dialog dialog;
	private TrButton okButton; 
	private TrRobotoTextView detailsTv;
	private TrRobotoTextView titleTv;
	private CarListItemView carClassView;
	/**
	 * Set by show before dialog.show, so the show listener reads the class for the current call; a
	 * null class skips filling, leaving whatever the views last displayed.
	 */
	private Ws_CarClass carClass;
	private LinearLayout optionsContainer;
	
	/**
	 * Non-null once show has run, because show substitutes a SimpleCallback for a null argument.
	 */
	private CarClassInfoDlg.Callback callback;
	
	protected Context getContext() {
		return context;
	}
	
	public CarClassInfoDlg(Context context) {
		this.context = context;
		init();
	}
	
	@SuppressLint("InflateParams")
	private void init() {
		// ---request layout/view components-------------------
		LayoutInflater inflater = LayoutInflater.from(getContext());
		RelativeLayout rootView = (RelativeLayout)inflater.inflate(R.layout.dialog_carclass_info, null);
		
		okButton = (TrButton)rootView.findViewById(R.id.cci_dlg_ok_btn);
		titleTv = (TrRobotoTextView)rootView.findViewById(R.id.cci_dlg_title);
		detailsTv = (TrRobotoTextView)rootView.findViewById(R.id.cci_dlg_carclass_details_tv);
		carClassView = (CarListItemView)rootView.findViewById(R.id.cci_dlg_carclass_brief);
		optionsContainer = (LinearLayout)rootView.findViewById(R.id.cci_dlg_carclass_options_container_ll);
		
		// ---event handlers-----------------------------------
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dismiss is requested before onOk, so the dialog is closing whatever the
				// callback does.
				dialog.dismiss();
				if (callback != null)
					callback.onOk();
			}
		});
		
		// ---dialog initialization----------------------------
		dialog = new Dialog(getContext());	
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);             // before setContentView! 
		dialog.setContentView(rootView);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));   // make window transparent
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The views are refilled on every show, so one instance can display different car
				// classes in turn.
				if(carClass != null){
					detailsTv.setTrText(carClass.getCarClassDescDetail());
					titleTv.setTrText(carClass.getCarClassDesc());
					carClassView.showInfoButton(false);
					carClassView.setCarClassData(carClass);
					
					// Options appear only when the app's init parameters enable misc job options;
					// otherwise the container is set to GONE so it takes no space.
					if (AppState.getInitParameters(getContext()).isUseMiscJobOptions()) {
						try{
							if(carClass.getMiscChargeList() != null){
								// Clears option views added by an earlier show so they do not pile
								// up across calls.
								optionsContainer.removeAllViews();
								for (Ws_MiscChargeLkupItem wsc : carClass.getMiscChargeList()) {
									new SettingView(getContext());
									SettingView miscChargeOption = new SettingView(getContext());
									// Each option view is fixed at 35 dp square, converted to
									// pixels for the current display density.
									miscChargeOption.setLayoutParams(
											new ViewGroup.LayoutParams((int)DisplayUtils.dp2pixel(getContext(), 35), 
													(int)DisplayUtils.dp2pixel(getContext(), 35)));
									miscChargeOption.setIcon(IconUtils.loadIcon(getContext(), wsc.getIcon()));
									// The same icon serves the normal and selected states, so
									// selection does not change the image.
									miscChargeOption.setIconSelected(IconUtils.loadIcon(getContext(), wsc.getIcon()));
									miscChargeOption.setViewBackgroundColor(Color.parseColor("#ffd4d4d4"));
									miscChargeOption.setBackgroundColorSelected(Color.parseColor("#ff616161"));
									miscChargeOption.setAmountBackgroundColor(Color.parseColor("#00ffffff"));
									miscChargeOption.setIgnoreSetState(true);
									optionsContainer.addView(miscChargeOption);
								}
								// An empty list still makes the container visible, just with no
								// children; only a null list hides it.
								optionsContainer.setVisibility(View.VISIBLE);
							}
							else{
								optionsContainer.setVisibility(View.GONE);
							}
						}
						catch(Exception e){
							// An exception while building options is only logged by its message,
							// leaving the container as the loop left it.
							Logger.print(TAG, e.getMessage());
						}
					}
					else{
						optionsContainer.setVisibility(View.GONE);
					}
				}
			}
		});	
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				callback.onDismiss();
			}
		});
	}
	
	/**
	 * Passes a null callback, which show replaces with a SimpleCallback.
	 */
	public void show(Ws_CarClass carClass) {
		this.show(carClass, null);
	}
	
	/**
	 * The class and callback are stored before dialog.show so the show listener sees them; the
	 * window layout is set after showing.
	 */
	public void show(Ws_CarClass carClass, Callback callback) {
		if (dialog != null) {
			this.callback = (callback == null)? new SimpleCallback(): callback;
			this.carClass = carClass;
			dialog.show();
			
			// ---set preferred size of the dialog----------------- 
            Display display = dialog.getWindow().getWindowManager().getDefaultDisplay();
            Point dialogSize = new Point();
            // Fills dialogSize with the display size; only its x is used, while the height wraps
            // the content.
            DisplayUtils.getDisplaySize(display, dialogSize);			
            int preferredWidth = dialogSize.x;
            int preferredHeight = LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(preferredWidth, preferredHeight);			
		}
	}
	
	public interface Callback {
		public void onOk();
		public void onDismiss();
	}
	
	/**
	 * Default callback used when none is given; as an inner class it reaches the outer dialog, and
	 * each method only dismisses it.
	 */
	public class SimpleCallback implements Callback {
		@Override
		public void onOk() {
			if (dialog != null)
				dialog.dismiss();
		}
		
		public void onDismiss(){
			if (dialog != null)
				dialog.dismiss();
		}
	}
}
