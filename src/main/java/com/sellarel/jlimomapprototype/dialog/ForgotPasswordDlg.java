/*
 * Shows a dialog that collects a recovery value for a password or, after a toggle, for a user
 * name, and hands that value and its recovery type to a Callback. init picks the email or username
 * field from AppState init parameters, pre-fills the hidden phone field and wires the focus
 * listeners. The focus listeners record whether the phone field or the email field was focused
 * last. On OK, isInformationValid checks only the visible, relevant fields. The button handler
 * then reports the first visible, non-empty field in a fixed order of preference and closes the
 * dialog. show sets the callback before displaying, and icons are reloaded each time the dialog is
 * shown.
 */
package com.sellarel.jlimomapprototype.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils.ScaleMode;
import com.sellarel.jlimomapprototype.utils.ValidationUtils;
import com.sellarel.jlimomapprototype.view.PhoneNumberView;
import com.sellarel.jlimomapprototype.view.PhoneNumberView.OnPhoneNumberFieldFocusedInterface;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.ws.obj.param.Ws_ForgotPasswordParam;

public class ForgotPasswordDlg {

	public static final String TAG = ForgotPasswordDlg.class.getCanonicalName();

	protected Context getContext() {
		return context;
	}

	private final Context context;
	private Dialog dialog;
	private TrButton yesButton;
	private TrEditText etEmail;

	LinearLayout usernameLayout;
	private TrEditText etUserName;
	LinearLayout emailLayout;

	LinearLayout phoneNumberLayout;
	private PhoneNumberView phoneNumberET;

	private Callback callback;

	private TrRobotoTextView titleTv;
	private TrRobotoTextView forgetPasswordLabelTv;
	private TrButton forgotUsernameButton;
	/**
	 * False means password mode and true means user-name mode; each click of forgotUsernameButton
	 * flips it.
	 */
	private boolean isforgotUsernameOn = false;
	private ImageView ivEmail;
	private ImageView ivPhone;
	private ImageView ivUserName;
	private TrRobotoTextView orDividerTv;
	/**
	 * Set true when the phone field gains focus and false when the email field does. It decides
	 * which of the two fields, when both are visible, is validated and reported.
	 */
	private boolean isPhoneNumberActive=false;

	public ForgotPasswordDlg(Context context) {
		this.context = context;
		init();
	}

	/**
	 * restoreInfo is the trimmed text of the chosen field, and restoreType names the field it came
	 * from.
	 */
	public interface Callback {
		void onOk(String restoreInfo, Ws_ForgotPasswordParam.RestorType restoreType);
	}

	@SuppressLint("InflateParams")
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.dialog_forgot_password, null);

		emailLayout = (LinearLayout) rootView.findViewById(R.id.fp_email_layout);
		etEmail = (TrEditText) rootView.findViewById(R.id.fp_email_et);
		ivEmail = (ImageView) rootView.findViewById(R.id.fp_email_icon);
		// This flag and the one below are negations of the same setting, so exactly one of the
		// email and username fields starts visible.
		boolean isLoginWithUsername = !AppState.getInitParameters(context).isUseEmailAsLogin();
		if (isLoginWithUsername)
			emailLayout.setVisibility(View.GONE);

		usernameLayout = (LinearLayout) rootView.findViewById(R.id.fp_user_name_layout);
		etUserName = (TrEditText) rootView.findViewById(R.id.fp_user_name_et);
		ivUserName = (ImageView) rootView.findViewById(R.id.fp_user_name_icon);
		boolean isLoginWithEmail = AppState.getInitParameters(context).isUseEmailAsLogin();
		if (isLoginWithEmail)
			usernameLayout.setVisibility(View.GONE);

		phoneNumberLayout = (LinearLayout) rootView.findViewById(R.id.fp_phone_number_layout);
		phoneNumberET = (PhoneNumberView) rootView.findViewById(R.id.fp_phonenum_view);
		ivPhone = (ImageView) rootView.findViewById(R.id.fp_phone_number_icon);
		// The device's reported line number pre-fills the phone field, even though that field
		// stays hidden until user-name mode is turned on.
		TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String mPhoneNumber = tMgr.getLine1Number();
		phoneNumberET.setPhoneNumber(mPhoneNumber);
		phoneNumberLayout.setVisibility(View.GONE);

		yesButton = (TrButton) rootView.findViewById(R.id.fp_dlg_yes_btn);

		titleTv = (TrRobotoTextView) rootView.findViewById(R.id.fp_dlg_title);

		forgetPasswordLabelTv = (TrRobotoTextView) rootView.findViewById(R.id.cp_forgot_password_label);

		forgotUsernameButton = (TrButton) rootView.findViewById(R.id.fp_forgot_username);
		// With this login type the mode toggle is hidden, so the dialog stays in password mode,
		// and the username field asks for an email address instead.
		if (AppState.getInitParameters(getContext()).isUseAlephLogin()) {
			forgotUsernameButton.setVisibility(View.GONE);
			etUserName.setTrHint("Enter email address");
		}
		forgetPasswordLabelTv.setTrText("Fill required fields to retrieve Password.");

		orDividerTv = (TrRobotoTextView) rootView.findViewById(R.id.fp_or_tv);
		orDividerTv.setVisibility(View.GONE);

		etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					isPhoneNumberActive=false;
				}
				
			}
		
		});
			
		
		phoneNumberET.setOnPhoneNumberFieldFocusedCallback(new OnPhoneNumberFieldFocusedInterface() {
			
			@Override
			public void gotFocusOnPhoneNumberField() {
				isPhoneNumberActive=true;
			}
			

		});
		
		dialog = new Dialog(getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(rootView);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Icons are set on every show, after the views are attached.
		dialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				setImageViewIcons();
			}
		});

		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A visible username field always takes priority. Otherwise email is sent if it is
				// visible, non-empty and the phone field was not focused last; failing that, the
				// phone number is sent if it is visible and non-empty. If no branch matches,
				// nothing is reported, but the dialog still closes.
				if (isInformationValid()) {
					if (usernameLayout.getVisibility() == View.VISIBLE)
						callback.onOk(etUserName.getText().toString().trim(), Ws_ForgotPasswordParam.RestorType.BY_USERNAME);
					else if (emailLayout.getVisibility() == View.VISIBLE && !etEmail.getText().toString().trim().isEmpty() && !isPhoneNumberActive ) {
						callback.onOk(etEmail.getText().toString().trim(), Ws_ForgotPasswordParam.RestorType.BY_EMAIL);
					} else if (phoneNumberLayout.getVisibility() == View.VISIBLE && !phoneNumberET.getPhoneNum().toString().trim().isEmpty() ) {
						callback.onOk(phoneNumberET.getPhoneNum().toString().trim(), Ws_ForgotPasswordParam.RestorType.BY_PHONE_NUMBER);
					}
					dialog.dismiss();
				}
			}
		});

		forgotUsernameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is relabelled with the mode it will switch to, while the title names
				// the current mode.
				isforgotUsernameOn = !isforgotUsernameOn;
				forgotUsernameButton.setTrText(isforgotUsernameOn ? "Forgot Password?" : "Forgot User Name?");
				titleTv.setTrText(!isforgotUsernameOn ? "Forgot Password?" : "Forgot User Name?");
				forgetPasswordLabelTv.setTrText("Fill required fields to retrieve " + (isforgotUsernameOn ? "user name." : "password."));

				if (isforgotUsernameOn) {
					// User-name mode always offers the phone field. Email and the "or" divider
					// appear only when logins are user names rather than emails.
					emailLayout.setVisibility(AppState.getInitParameters(context).isUseEmailAsLogin() ? View.GONE : View.VISIBLE);
					orDividerTv.setVisibility(AppState.getInitParameters(context).isUseEmailAsLogin() ? View.GONE : View.VISIBLE);
					phoneNumberLayout.setVisibility(View.VISIBLE);
					usernameLayout.setVisibility(View.GONE);

				} else {
					// Returning to password mode restores the same single field that init chose
					// from the login setting.
					if (AppState.getInitParameters(context).isUseEmailAsLogin()) {
						emailLayout.setVisibility(View.VISIBLE);
						usernameLayout.setVisibility(View.GONE);
					} else {
						usernameLayout.setVisibility(View.VISIBLE);
						emailLayout.setVisibility(View.GONE);
					}
					phoneNumberLayout.setVisibility(View.GONE);
					orDividerTv.setVisibility(View.GONE);
				}
			}
		});

	}

	public void show(Callback callBack) {
		if (dialog != null) {
			// A null callback is replaced by SimpleCallback, so the OK handler always has a
			// non-null target.
			this.callback = callBack != null ? callBack : new SimpleCallback();
			dialog.show();

			Point ds = new Point();
			// Width is applied after show so it affects the displayed window.
			DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), ds);
			dialog.getWindow().setLayout(ds.x, LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * Default callback that only closes the dialog and ignores the entered value.
	 */
	public class SimpleCallback implements Callback {

		@Override
		public void onOk(String restoreInfo, Ws_ForgotPasswordParam.RestorType restoreType) {
			if (dialog != null)
				dialog.dismiss();
		}
	}

	/**
	 * The first failing rule shows an error message and returns false. For example, in user-name
	 * mode with email visible, if the phone field was focused last and holds "12345", both email
	 * checks are skipped, and its length of 5 (under 6) gives "Phone number is invalid."
	 */
	private Boolean isInformationValid() {
		if ((emailLayout.getVisibility() == View.VISIBLE) && etEmail.getText().toString().trim().isEmpty()  && (!isPhoneNumberActive || phoneNumberLayout.getVisibility() == View.GONE)) {
			showMsg("Email can not be empty.");
			return false;

		} else if ((emailLayout.getVisibility() == View.VISIBLE) && !ValidationUtils.isEmailValid(etEmail.getText().toString().trim())  && (!isPhoneNumberActive || phoneNumberLayout.getVisibility() == View.GONE)) {
			showMsg("Email not valid.");
			return false;
		}  else if ((phoneNumberLayout.getVisibility() == View.VISIBLE ) && phoneNumberET.getPhoneNum().toString().trim().length() < 6  &&  (emailLayout.getVisibility() == View.GONE || isPhoneNumberActive)) {
			showMsg("Phone number is invalid.");
			return false;
		} else if (usernameLayout.getVisibility() == View.VISIBLE && etUserName.getText().toString().trim().isEmpty()) {
			showMsg("User Name can not be empty.");
			return false;
		}

		return true;
	}

	/**
	 * Blank messages are ignored; each error opens a new MessageDlg.
	 */
	private void showMsg(String msg) {
		if (msg != null && !msg.trim().isEmpty()) {
			new MessageDlg(getContext()).show("Error", msg);
		}
	}

	private void setImageViewIcons() {

		setIconForImageViewWithIconNameOrId(ivUserName, "user_icon.png", R.drawable.user_icon);
		setIconForImageViewWithIconNameOrId(ivEmail, "email_icon.png", R.drawable.email_icon);
		setIconForImageViewWithIconNameOrId(ivPhone, "call_dispatcher_icon.png", R.drawable.call_dispatcher_icon);

	}

	/**
	 * Tries to load the named icon at 35 dp square. If loadIcon returns null, it falls back to a
	 * recoloured copy of the bundled drawable.
	 */
	private void setIconForImageViewWithIconNameOrId(ImageView imageView, String iconName, int iconId) {
		Bitmap iconBitmap = IconUtils.loadIcon(getContext(), iconName, (int) DisplayUtils.dp2pixel(getContext(), 35), (int) DisplayUtils.dp2pixel(getContext(), 35), ScaleMode.EXACTLY);
		if (iconBitmap != null) {
			imageView.setImageBitmap(iconBitmap);
		} else {
			imageView.setImageDrawable(IconUtils.recolorIcon(getContext(), iconId));
		}

	}

}
