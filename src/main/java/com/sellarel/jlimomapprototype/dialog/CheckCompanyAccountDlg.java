/*
 * Shows a dialog where the user enters a company account id and password, checks them through
 * CompanyAccountUtils, and on success passes them to a caller callback as a
 * PaymentUtils.AccountHolder. The constructor inflates the layout and wires the add button once;
 * show stores the callback and widens the window to the display, and the show listener loads the
 * two field icons. A click validates that neither field is blank, hides the keyboard, and only if
 * a current language code exists starts the account check. Its success branch builds the holder,
 * calls onOk and dismisses, while its error branch shows a fixed message and leaves the dialog
 * open.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.CompanyAccountUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.PaymentUtils;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;

public class CheckCompanyAccountDlg {

	public final static String TAG = CheckCompanyAccountDlg.class.getCanonicalName();
	
	private final Context context;
	
	private Dialog dialog;
	private TrButton addAccountButton; 
	private TrEditText etPassword;
	private TrEditText etAccountId;
	private ImageView ivPassword;
	private ImageView ivAccountId;
	
	/**
	 * Assigned in show; the account check's success branch reads it when it runs, so it holds
	 * whichever callback the latest show set.
	 */
	private CheckCompanyAccountDlg.Callback callback;
	
	protected Context getContext() {
		return context;
	}
	
	public CheckCompanyAccountDlg(Context context) {
		this.context = context;
		init();
	}
	
	@SuppressLint("InflateParams")
	private void init() {
		// ---request layout/view components-------------------
		LayoutInflater inflater = LayoutInflater.from(getContext());
		RelativeLayout rootView = (RelativeLayout)inflater.inflate(R.layout.dialog_add_company_account, null);
		
		
		addAccountButton = (TrButton)rootView.findViewById(R.id.dialog_add_company_account_yes_btn);
		etPassword = (TrEditText)rootView.findViewById(R.id.dialog_add_company_account_password_et);
		etAccountId = (TrEditText)rootView.findViewById(R.id.dialog_add_company_account_account_id_et);
		ivPassword = (ImageView)rootView.findViewById(R.id.dialog_add_company_account_password_imageview);
		ivAccountId = (ImageView)rootView.findViewById(R.id.dialog_add_company_account_account_id_imageview);
		
		// ---dialog initialization----------------------------
		dialog = new Dialog(getContext());	
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);             // before setContentView! 
		dialog.setContentView(rootView);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));   // make window transparent
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				setAllCompanyIcons();
			}
		});	
		
		// ---event handlers-----------------------------------
		/*
		 * Yes button
		 */
		addAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAllFieldsValid()) {
					hideKeyboard();
					// When no language code is available the click ends here with no message
					// shown.
					String currentLangCode = AppState.getCurrentLangCode(getContext());
					if(currentLangCode != null){
						// Unlike validation, these reads do not trim, so the check and the holder
						// receive the text as typed; both are final so the anonymous callback can
						// capture them.
						final String accountId = etAccountId.getText().toString();
						final String password = etPassword.getText().toString();
						// The result arrives through this callback, so the dialog stays open until
						// onSuccess or onError runs.
						CompanyAccountUtils.checkCompanyAccount(getContext(), accountId, password, true, new CompanyAccountUtils.AddCompanyAccountCallback() {
							@Override
							public void onSuccess() {
								PaymentUtils.AccountHolder accountHolder = new PaymentUtils.AccountHolder();
								accountHolder.accountId = accountId;
								accountHolder.password = password;
								callback.onOk(accountHolder);
								// The dialog is hidden only after the caller's onOk has run.
								if (dialog != null) {
									hideKeyboard();
									dialog.dismiss();
								}
							}
							@Override
							public void onError(String msg) {
								// The msg argument is ignored and Callback.onError is not called,
								// so the user can correct the input and press add again.
								showMsg("Account id or password is invalid");
							}
						});
					}
				}
			}
		});
	}
	
	public void show(CheckCompanyAccountDlg.Callback callback) {
		if (dialog != null) {
			// A null callback becomes SimpleCallback, whose onOk dismisses and whose onError does
			// nothing.
			this.callback = (callback == null)? new SimpleCallback(): callback;
			dialog.show();
			
			// ---set preferred size of the dialog----------------- 
            Display display = dialog.getWindow().getWindowManager().getDefaultDisplay();
            Point dialogSize = new Point();
            DisplayUtils.getDisplaySize(display, dialogSize);			
            int preferredWidth = dialogSize.x;
            int preferredHeight = LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(preferredWidth, preferredHeight);			
		}
	}
	
	public interface Callback {
		public void onOk(PaymentUtils.AccountHolder accountHolder);
		public void onError(String error);
	}
	
	public class SimpleCallback implements Callback {
		@Override
		public void onOk(PaymentUtils.AccountHolder accountHolder) {
			if (dialog != null)
				dialog.dismiss();
		}
		@Override
		public void onError(String error) {
		}
	}
	
	/**
	 * The account id is checked before the password and only the first blank field is reported;
	 * whitespace-only input counts as blank.
	 */
	private Boolean isAllFieldsValid(){
		Boolean result = true;
		if(etAccountId.getText().toString().trim().isEmpty()){
			showMsg("Account id can not be empty");
			result = false;
		}
		else if(etPassword.getText().toString().trim().isEmpty()){
			showMsg("Password can not be empty");
			result = false;
		}
		return result;
	}
	
	private void showMsg(String msg){
		if(msg != null && !msg.trim().isEmpty()){
			new MessageDlg(getContext()).show("Error", msg);
		}
	}
	
	private void setAllCompanyIcons(){
		setSpecificIcon(ivAccountId, "user_icon.png");
		setSpecificIcon(ivPassword, "password_icon.png");
	}
	
	private void setSpecificIcon(ImageView iv, String iconName){
		// Loads the named asset as a 35 dp square bitmap; a null result falls back to a bundled
		// drawable.
		Bitmap bitmap = IconUtils.loadIcon(getContext(), iconName, (int)DisplayUtils.dp2pixel(getContext(), 35), 
				(int)DisplayUtils.dp2pixel(getContext(), 35), IconUtils.ScaleMode.EXACTLY);
		int viewId = iv.getId();
		// The fallback drawable is chosen by the view's id rather than by iconName; a view with
		// neither id is left unchanged even when the bitmap loaded.
		if(viewId == R.id.dialog_add_company_account_account_id_imageview){
			if(bitmap != null){
				iv.setImageBitmap(bitmap);
			}
			else{
				iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.user_icon));
			}
		}
		else if(viewId == R.id.dialog_add_company_account_password_imageview){
			if(bitmap != null){
				iv.setImageBitmap(bitmap);
			}
			else{
				iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.password_icon));
			}
		}
	}
	
	private void hideKeyboard(){
		// Asks the input method manager to hide the soft keyboard using each field's window token
		// in turn.
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etAccountId.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
	}
}
