/*
 * Shows a dialog that collects the current password, a new password and its confirmation, and
 * hands the trimmed new and current passwords to a caller callback. The constructor inflates the
 * layout and wires both buttons once; show stores the callback and sizes the window to the display
 * width, and the show listener loads the field icons each time the dialog appears. The yes button
 * runs validation, which reports the first failing check in an error MessageDlg, and only on
 * success calls onOk and dismisses. The no button dismisses without calling the callback.
 */
package com.sellarel.jlimomapprototype.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.ValidationUtils;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;

public class ChangePasswordDlg {

	public final static String TAG = ChangePasswordDlg.class.getCanonicalName();
	
	private final Context context;
	
	private Dialog dialog;
	private TrButton yesButton; 
	private TrButton noButton;
	private TrEditText etPassword;
	private TrEditText etConfirmPassword;
	private TrEditText etCurrentPassword;
	private ImageView ivPassword;
	private ImageView ivConfirmPassword;
	private ImageView ivCurrentPassword;
	
	/**
	 * Assigned in show before the dialog appears, so it is set whenever the buttons can be
	 * clicked.
	 */
	private ChangePasswordDlg.Callback callback;
	
	protected Context getContext() {
		return context;
	}
	
	public ChangePasswordDlg(Context context) {
		this.context = context;
		init();
	}
	
	@SuppressLint("InflateParams")
	private void init() {
		// ---request layout/view components-------------------
		LayoutInflater inflater = LayoutInflater.from(getContext());
		RelativeLayout rootView = (RelativeLayout)inflater.inflate(R.layout.dialog_change_password, null);
		
		yesButton = (TrButton)rootView.findViewById(R.id.cp_dlg_yes_btn);
		noButton = (TrButton)rootView.findViewById(R.id.cp_dlg_no_btn);
		etPassword = (TrEditText)rootView.findViewById(R.id.cp_password_et);
		etConfirmPassword = (TrEditText)rootView.findViewById(R.id.cp_confirm_passwork_et);
		etCurrentPassword = (TrEditText)rootView.findViewById(R.id.cp_current_password_et);
		ivPassword = (ImageView)rootView.findViewById(R.id.cp_password_imageview);
		ivConfirmPassword = (ImageView)rootView.findViewById(R.id.cp_confirm_password_imageview);
		ivCurrentPassword = (ImageView)rootView.findViewById(R.id.cp_current_password_imageview);
		
		// ---dialog initialization----------------------------
		dialog = new Dialog(getContext());	
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);             // before setContentView! 
		dialog.setContentView(rootView);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));   // make window transparent
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Icons are reloaded on every show, not cached between displays.
				setImageViewIcons();
			}
		});	
		
		// ---event handlers-----------------------------------
		/*
		 * Yes button
		 */
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onOk receives the new password first and the current one second, both trimmed;
				// the confirmation text is not passed on.
				if (isAllProfileFieldsValid()) {
					callback.onOk(etPassword.getText().toString().trim(), etCurrentPassword.getText().toString().trim());
					// Dismiss follows the callback, so onOk runs while the dialog is still
					// showing.
					dialog.dismiss();
				}
			}
		});
		
		/*
		 * No button
		 */
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancels without notifying the callback.
				dialog.dismiss();
			}
		});
	}
	
	public void show(ChangePasswordDlg.Callback callback) {
		if (dialog != null) {
			// A null callback becomes SimpleCallback, whose onOk only dismisses, so the yes
			// handler can call onOk with no null check.
			this.callback = (callback == null)? new SimpleCallback(): callback;
			dialog.show();
			
			// ---set preferred size of the dialog----------------- 
            Display display = dialog.getWindow().getWindowManager().getDefaultDisplay();
            Point dialogSize = new Point();
            DisplayUtils.getDisplaySize(display, dialogSize);			
            int preferredWidth = dialogSize.x;
            int preferredHeight = LayoutParams.WRAP_CONTENT;
            // The width becomes the full display width reported by DisplayUtils, and the height
            // wraps the content.
            dialog.getWindow().setLayout(preferredWidth, preferredHeight);			
		}
	}
	
	public interface Callback {
		public void onOk(String password, String previousPassword);
	}
	
	public class SimpleCallback implements Callback {
		@Override
		public void onOk(String password, String previousPassword) {
			if (dialog != null)
				dialog.dismiss();
		}
	}
	
	/**
	 * Checks run in the order current, new, confirm, then match, and stop at the first failure so
	 * only one error dialog opens. Fields are trimmed, so whitespace-only input counts as empty.
	 * Example: current "a", new "b", confirm " b " passes all empty checks, and isPasswordMatching
	 * then compares "b" with "b".
	 */
	private Boolean isAllProfileFieldsValid(){
		Boolean result = true;
		if(etCurrentPassword.getText().toString().trim().isEmpty()){
			showMsg("Current Password can not be empty");
			result = false;
		}
		else if(etPassword.getText().toString().trim().isEmpty()){
			showMsg("Password can not be empty");
			result = false;
		}
		else if(etConfirmPassword.getText().toString().trim().isEmpty()){
			showMsg("Confirm Password can not be empty");
			result = false;
		}
		else if(!ValidationUtils.isPasswordMatching(etPassword.getText().toString().trim(), etConfirmPassword.getText().toString().trim())){
			showMsg("Passwords do not match");
			result = false;
		}
		return result;
	}
	
	private void showMsg(String msg){
		// Null or blank messages are dropped instead of opening an empty error dialog; each call
		// creates a new MessageDlg.
		if(msg != null && !msg.trim().isEmpty()){
			new MessageDlg(getContext()).show("Error", msg);
		}
	}
	
	private void setImageViewIcons(){
		// Loads one 35 dp square bitmap scaled exactly, and this single bitmap is shared by all
		// three image views.
		Bitmap userBitmap = IconUtils.loadIcon(getContext(), "password_icon.png", (int)DisplayUtils.dp2pixel(getContext(), 35), 
				(int)DisplayUtils.dp2pixel(getContext(), 35), IconUtils.ScaleMode.EXACTLY);
	    if(userBitmap != null){
	    	ivPassword.setImageBitmap(userBitmap);
	    	ivConfirmPassword.setImageBitmap(userBitmap);
	    	ivCurrentPassword.setImageBitmap(userBitmap);
	    }
	    else{
		    // When loading gives null, each view falls back to the bundled password drawable
		    // passed through recolorIcon.
		    ivPassword.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.password_icon));
		    ivConfirmPassword.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.password_icon));
		    ivCurrentPassword.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.password_icon));
	    }
	}
}
