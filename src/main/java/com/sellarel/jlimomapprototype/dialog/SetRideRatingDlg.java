/*
 * Shows a dialog where the user rates a ride with stars and an optional comment. For credit-card
 * reservations, when the init parameters allow it, the dialog also offers a gratuity section. init
 * builds and wires every view once. show stores the callback and the reservation, and the show
 * listener then reads that reservation to decide whether the tip section appears and to seed it
 * from the profile's default gratuity and the fare. Tip choices pass through
 * setTipValueAndRadioButton and recalculateFareTotals, which keep tipPercentValue, tipAmountValue
 * and the displayed totals in step with initFareAmount. OK passes the rating, the comment and,
 * only when Yes is checked, the tip values to the callback, then hides the keyboard and dismisses.
 */
package com.sellarel.jlimomapprototype.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SetRideRatingDlg {

	public static final String TAG = SetRideRatingDlg.class.getCanonicalName();

	/**
	 * Only used for the remaining-characters count in the title. For example, 40 typed characters
	 * show "Rate Ride (110)".
	 */
	private final static int MAX_COMMENT_LENGTH = 150;

	private final Context context;
	private Dialog dialog;
	private TrButton okButton;
	private TrRobotoTextView title;
	private TrRobotoTextView tvPercentage, tvPercentageValue, tvTipsTotalValue;
	private TrEditText commentET;
	private ImageView ivComment;
	private SeekBar seekBarPercentage;
	private LinearLayout feedbackLayout;
	private LinearLayout layoutTipQuestion, layoutTipValue;
	private RadioGroup gratuityRadioGroup, radioGroupYesNo;
	private RadioButton radio1, radio2, radio3, radioOther, radioYes, radioNo;
	private RatingBar ratingBar;

	/**
	 * Star rating rounded to an int by the rating bar listener and passed to onOk as newRating.
	 */
	private int ratingValue = 0;
	/**
	 * Stored as a fraction, so 15 percent becomes 0.15.
	 */
	private double tipPercentValue = 0.0;
	/**
	 * Tip rounded to cents by recalculateFareTotals, for example 18.00.
	 */
	private double tipAmountValue = 0.0;
	/**
	 * Base fare plus any misc amount, set in the show listener. While it is zero,
	 * recalculateFareTotals updates only the percent and leaves the money values unchanged.
	 */
	private double initFareAmount = 0.0;

	private Callback callback;
	private Reservation reservation;
	/**
	 * The three preset percentages map to radio1, radio2 and radio3. Any other percent selects
	 * radioOther and reveals the seek bar.
	 */
	private final int GRATUITY_PERCENT_10 = 10;
	private final int GRATUITY_PERCENT_15 = 15;
	private final int GRATUITY_PERCENT_20 = 20;

	protected Context getContext() {
		return context;
	}

	public SetRideRatingDlg(Context context) {
		this.context = context;
		init();
	}

	@SuppressLint({ "InflateParams", "NewApi" })
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());

		RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.dialog_set_ride_rating, null);
		okButton = (TrButton) rootView.findViewById(R.id.srr_dlg_ok_btn);
		title = (TrRobotoTextView) rootView.findViewById(R.id.srr_dlg_title);
		commentET = (TrEditText) rootView.findViewById(R.id.srr_et);
		ivComment = (ImageView) rootView.findViewById(R.id.srr_dlg_iv_comment);
		feedbackLayout = (LinearLayout) rootView.findViewById(R.id.srr_dlg_feedback_layout);
		layoutTipQuestion = (LinearLayout) rootView.findViewById(R.id.srr_dlg_tips_layout);
		layoutTipValue = (LinearLayout) rootView.findViewById(R.id.srr_dlg_tips_layout_2);

		// Both tip rows start hidden; the show listener decides whether they appear.
		layoutTipQuestion.setVisibility(View.GONE);
		layoutTipValue.setVisibility(View.GONE);

		radioGroupYesNo = (RadioGroup) rootView.findViewById(R.id.srr_dlg_radiogroup);
		radioYes = (RadioButton) rootView.findViewById(R.id.srr_dlg_radioyes);
		radioNo = (RadioButton) rootView.findViewById(R.id.srr_dlg_radiono);
		// No is checked before the listener is attached, so this does not fire it. It also means
		// tip values are reported as 0.0 unless Yes is chosen.
		radioNo.setChecked(true);
		radioGroupYesNo.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The rows are toggled only when isConnectedToAleph is false. Yes shows both the
				// question and the value rows; No keeps the question visible and hides the values.
				if (!AppState.getInitParameters(getContext()).isConnectedToAleph()) {
					if (checkedId == R.id.srr_dlg_radioyes) {
						layoutTipQuestion.setVisibility(View.VISIBLE);
						layoutTipValue.setVisibility(View.VISIBLE);
					} else if (checkedId == R.id.srr_dlg_radiono) {
						layoutTipQuestion.setVisibility(View.VISIBLE);
						layoutTipValue.setVisibility(View.GONE);
					} // if
				} // if
			} // onCheckedChanged
		});

		gratuityRadioGroup = (RadioGroup) rootView.findViewById(R.id.srr_gratuity_radio_group);
		radio1 = (RadioButton) rootView.findViewById(R.id.srr_gratuity_radio_1);
		radio2 = (RadioButton) rootView.findViewById(R.id.srr_gratuity_radio_2);
		radio3 = (RadioButton) rootView.findViewById(R.id.srr_gratuity_radio_3);
		radioOther = (RadioButton) rootView.findViewById(R.id.srr_gratuity_radio_other);
		gratuityRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The presets go through setTipValueAndRadioButton so that the seek bar and totals
				// follow. Other only reveals the seek bar and keeps the current percent until the
				// bar is moved.
				if (checkedId == R.id.srr_gratuity_radio_1) {
					setTipValueAndRadioButton(GRATUITY_PERCENT_10);
				} else if (checkedId == R.id.srr_gratuity_radio_2) {
					setTipValueAndRadioButton(GRATUITY_PERCENT_15);
				} else if (checkedId == R.id.srr_gratuity_radio_3) {
					setTipValueAndRadioButton(GRATUITY_PERCENT_20);
				} else if (checkedId == R.id.srr_gratuity_radio_other) {
					// seekBarPercentage is assigned further down in init. This works because the
					// listener can only run after init has finished.
					seekBarPercentage.setVisibility(View.VISIBLE);
				}
			} // onCheckedChanged
		});

		seekBarPercentage = (SeekBar) rootView.findViewById(R.id.srr_dlg_tip_seekbar);
		ratingBar = (RatingBar) rootView.findViewById(R.id.srr_ratingbar);
		// Both branches do the same thing: they tint layer 2 of the rating bar's LayerDrawable
		// with an opaque green. A null progress drawable is skipped.
		if (Build.VERSION.SDK_INT < 21) {
			LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
			if (stars != null) {
				stars.getDrawable(2).setColorFilter(Color.parseColor("#ff00ee00"), PorterDuff.Mode.SRC_ATOP);
			} // if
		} else {
			LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
			if (stars != null) {
				stars.getDrawable(2).setColorFilter(Color.parseColor("#ff00ee00"), PorterDuff.Mode.SRC_ATOP);
			}
		}

		tvPercentage = (TrRobotoTextView) rootView.findViewById(R.id.srr_dlg_tv_tips_percentage_amount);
		tvPercentageValue = (TrRobotoTextView) rootView.findViewById(R.id.srr_dlg_tv_tips_percentage_value);
		tvTipsTotalValue = (TrRobotoTextView) rootView.findViewById(R.id.srr_dlg_tv_tips_total_value);

		seekBarPercentage.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Also fires when setProgress changes the value in code, so the totals track the
				// bar whichever way it moves.
				recalculateFareTotals(progress);
			} // onProgressChanged
		});

		ratingBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Math.round rounds half up, so a 3.5 star rating becomes 4.
				ratingValue = Math.round(rating);
			}
		});

		commentET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The remaining-characters count is shown only while the comment field is visible;
				// otherwise the title is plain.
				if (commentET.getVisibility() == View.VISIBLE) {
					title.setTrText("Rate Ride (" + (MAX_COMMENT_LENGTH - s.toString().length()) + ")");
				} else {
					title.setTrText("Rate Ride");
				}
			}
		});

		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (callback != null) {
					// When No is checked, both tip values are sent as 0.0. The percent is sent as
					// a fraction, for example 0.15.
					callback.onOk(ratingValue, commentET.getText().toString(), radioYes.isChecked() ? tipAmountValue : 0.0,
							radioYes.isChecked() ? tipPercentValue : 0.0);
				}
				// The keyboard is hidden before dismiss, while commentET is still attached to a
				// window and has a token.
				hideKeyboard();
				dialog.dismiss();
			}
		});

		dialog = new Dialog(getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(rootView);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Runs on every show, so it uses the reservation passed to the most recent show
				// call.
				if (reservation != null) {
					// The tip section needs all three conditions: a credit-card form of payment,
					// isConnectedToAleph false, and isMobileShowTipQuestion true. Otherwise both
					// tip rows are hidden.
					if (reservation.isFOPCreditCard() && !AppState.getInitParameters(getContext()).isConnectedToAleph()
							&& AppState.getInitParameters(getContext()).isMobileShowTipQuestion()) {
						layoutTipQuestion.setVisibility(View.VISIBLE);
						Ws_Profile p = AppState.getCurrentProfile(getContext());
						if (p != null) {

							// A zero default gratuity skips preselection, which leaves the radio
							// group and seek bar as they were.
							if (p.getDefaultGratuityPct() != 0) {
								// The profile stores the percent as a fraction, so 0.18 becomes
								// 18, rounded to the nearest whole percent.
								int tipPercent = (int) Math.round(p.getDefaultGratuityPct() * 100);
								setTipValueAndRadioButton(tipPercent);
							}

							// A zero base fare hides the whole tip section. Example: base 100 and
							// misc 20 give initFareAmount 120. A default of 0.18 becomes 18, which
							// selects Other and gives a tip of 21.60 and a total of 141.60.
							if (reservation.getFare().getBaseFare() != 0) {

								if (reservation.getFare().getMiscAmount() != 0) {
									initFareAmount = reservation.getFare().getBaseFare() + reservation.getFare().getMiscAmount();
									// The pre-tip fare is shown first and then replaced with the
									// total by the recalculation below. The percent is applied
									// again because the call above may have run with an older or
									// zero initFareAmount.
									tvTipsTotalValue.setTrText(String.valueOf(initFareAmount));
									int tipPercent = (int) Math.round(p.getDefaultGratuityPct() * 100);
									setTipValueAndRadioButton(tipPercent);
								} else {
									initFareAmount = reservation.getFare().getBaseFare();
									tvTipsTotalValue.setTrText(String.valueOf(initFareAmount));
									int tipPercent = (int) Math.round(p.getDefaultGratuityPct() * 100);
									setTipValueAndRadioButton(tipPercent);
								} // if
								// Checking Yes fires the yes/no listener, which reveals the value
								// rows because the condition above already required
								// isConnectedToAleph to be false.
								radioGroupYesNo.check(R.id.srr_dlg_radioyes);
							} else {
								layoutTipQuestion.setVisibility(View.GONE);
								layoutTipValue.setVisibility(View.GONE);
							}

						} // if
					} else {
						layoutTipQuestion.setVisibility(View.GONE);
						layoutTipValue.setVisibility(View.GONE);
					}

				} // if
			}
		});

		title.setTrText("Rate Ride");
		ratingBar.setRating(ratingValue);
		setImageViewIcons();

	} // init

	/**
	 * Selects the radio button that matches the percent, shows the seek bar only for non-preset
	 * values, then syncs the bar and totals. For example, 15 checks radio2 and hides the bar,
	 * while 18 checks radioOther and shows it.
	 */
	private void setTipValueAndRadioButton(int value) {

		if (value == GRATUITY_PERCENT_10) {
			radio1.setChecked(true);
			seekBarPercentage.setVisibility(View.GONE);
		} else if (value == GRATUITY_PERCENT_15) {
			radio2.setChecked(true);
			seekBarPercentage.setVisibility(View.GONE);
		} else if (value == GRATUITY_PERCENT_20) {
			radio3.setChecked(true);
			seekBarPercentage.setVisibility(View.GONE);
		} else {
			radioOther.setChecked(true);
			seekBarPercentage.setVisibility(View.VISIBLE);
		}

		// setProgress triggers onProgressChanged only when the value actually changes. The
		// explicit call below still updates the totals when the progress already equals the value.
		seekBarPercentage.setProgress(value);
		recalculateFareTotals(value);

	}

	/**
	 * Converts the percent to a fraction, then derives the tip and total from initFareAmount. For
	 * example, 15 with a fare of 120 gives 0.15, a tip of "18.00" and a total of "138.00".
	 * Locale.US forces a dot as the decimal separator, so Double.valueOf can parse the formatted
	 * strings.
	 */
	private void recalculateFareTotals(int percentValue) {

		tvPercentage.setTrText(String.valueOf(percentValue));
		tipPercentValue = (double) percentValue / 100;

		// With no fare known, only the percent label and tipPercentValue change.
		if (initFareAmount != 0) {
			final DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
			String tipValue = df.format(initFareAmount * tipPercentValue);
			tipAmountValue = Double.valueOf(tipValue);
			tvPercentageValue.setTrText(tipValue);
			String totalValue = df.format(Double.valueOf(initFareAmount + Double.valueOf(tipValue)));
			tvTipsTotalValue.setTrText(totalValue);
		}
	}

	private void setImageViewIcons() {

		// Loads comment_icon.png at exactly 35dp square. If the load returns null, the image falls
		// back to the recolored drawable resource.
		Bitmap bitmap = IconUtils.loadIcon(getContext(), "comment_icon.png", (int) DisplayUtils.dp2pixel(getContext(), 35),
				(int) DisplayUtils.dp2pixel(getContext(), 35), IconUtils.ScaleMode.EXACTLY);
		if (bitmap != null) {
			ivComment.setImageBitmap(bitmap);
		} else {
			ivComment.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.comment_icon));
		}

	}

	/**
	 * When allowBackBtn is true, back still cancels and only a touch outside is ignored. When it
	 * is false, the dialog is not cancelable at all. The reservation is stored before
	 * dialog.show() so that the show listener can read it.
	 */
	public void show(Callback callback, boolean allowBackBtn, Reservation reservation) {
		if (dialog != null) {
			this.callback = callback == null ? new SimpleCallback() : callback;
			this.reservation = reservation;
			if (allowBackBtn) {
				dialog.setCanceledOnTouchOutside(false);
			} else {
				dialog.setCancelable(false);
			}
			dialog.show();

			// set dialog size
			Point ds = new Point();
			DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), ds);
			dialog.getWindow().setLayout(ds.x, LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * Fallback used when show receives a null callback; it only closes the dialog, which the OK
	 * handler also does.
	 */
	public class SimpleCallback implements Callback {

		@Override
		public void onOk(int newRating, String comment, Double gratuityAmount, double gratuityPercent) {
			if (SetRideRatingDlg.this.dialog != null) {
				SetRideRatingDlg.this.dialog.dismiss();
			}
		}
	}

	public static interface Callback {
		/**
		 * gratuityAmount is a boxed Double, so the double tip value from the OK handler is
		 * autoboxed.
		 */
		public void onOk(int newRating, String comment, Double gratuityAmount, double gratuityPercent);
	}

	private void hideKeyboard() {
		// Hides the soft keyboard attached to the comment field's window.
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(commentET.getWindowToken(), 0);
	}

}
