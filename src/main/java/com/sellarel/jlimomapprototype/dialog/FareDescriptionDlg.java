/*
 * Builds and shows a full-width, title-less dialog that breaks a fare into money rows and a
 * formatted total. The constructor inflates the layout and wires the close button once, so one
 * instance can be shown many times. Each call to show refreshes the warning texts. It then
 * switches between a no-fare mode, which shows only the estimate warning, and an itemised mode
 * whose rows come from buildAdapter. buildAdapter turns each positive fare component into a row
 * and drops parking, tolls, gratuity, coupon, NYS fund, voucher, tax and card-fee rows when a
 * subtotal is requested.
 */
package com.sellarel.jlimomapprototype.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.adapter.fare.FareDescriptionAdapter;
import com.sellarel.jlimomapprototype.adapter.fare.FareDescriptionItem;
import com.sellarel.jlimomapprototype.adapter.fare.FareDescriptionItem.Type;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.ws.obj.Ws_Fare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class FareDescriptionDlg {

	public static final String TAG = FareDescriptionDlg.class.getCanonicalName();

	protected Context getContext() {
		return context;
	}

	private final Context context;
	private Dialog dialog;
	private TrButton yesButton;
	private ListView fareLV;
	private TrTextView totalTV;

	private TrTextView totalTitle;
	private TrTextView estimateFareExp;

	private TrTextView estimatedFare2;
	private View fareSeparator;

	public FareDescriptionDlg(Context context) {
		this.context = context;
		init();
	}

	/**
	 * Inflating with a null parent means the root's layout size is not applied, so the window
	 * width is set explicitly in show instead.
	 */
	@SuppressLint("InflateParams")
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.dialog_fare_description, null);

		yesButton = (TrButton) rootView.findViewById(R.id.fd_dlg_yes_btn);
		fareLV = (ListView) rootView.findViewById(R.id.fd_fare_desc_list);
		totalTV = (TrTextView) rootView.findViewById(R.id.fd_total_tv);
		fareSeparator = rootView.findViewById(R.id.fd_fare_separator);
		
		estimateFareExp = (TrTextView) rootView.findViewById(R.id.fd_dlg_estimate_warning);
		totalTitle = (TrTextView) rootView.findViewById(R.id.fd_total_title);
		estimatedFare2 = (TrTextView) rootView.findViewById(R.id.fd_dlg_estimate_2);

		// Removes the row dividers so the items read as one continuous list.
		fareLV.setDivider(null);

		dialog = new Dialog(getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(rootView);
		// A transparent window background lets the layout's own background show instead of the
		// default dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		
		dialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
			}
		});

		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only hides the dialog; the same instance can be filled and shown again by a
				// later show call.
				dialog.dismiss();
			}
		});
	}

	/**
	 * A null fare shows only the warning text; unknownFare controls the starred estimate note, and
	 * subtotal picks both the total figure and which rows buildAdapter includes.
	 */
	public void show(Ws_Fare f, boolean unknownFare, boolean subtotal) {
		if (dialog != null) {
			estimateFareExp.setTrText (Config.getFareDescriptionText()) ;
			estimatedFare2.setTrText("* " + Config.getFareDescriptionText()) ;
			
			// In no-fare mode the list, total, separator and total title are hidden, and the main
			// warning becomes visible.
			if (f == null) {
				fareLV.setVisibility(View.GONE);
				totalTV.setVisibility(View.GONE);
				fareSeparator.setVisibility(View.GONE);
				totalTitle.setVisibility(View.GONE);
				estimateFareExp.setVisibility(View.VISIBLE);
				estimatedFare2.setVisibility(View.GONE);
			} else if (fareLV != null && totalTV != null) {
				fareLV.setVisibility(View.VISIBLE);
				totalTV.setVisibility(View.VISIBLE);
				fareSeparator.setVisibility(View.VISIBLE);
				totalTitle.setVisibility(View.VISIBLE);
				estimateFareExp.setVisibility(View.GONE);
				
				fareLV.setAdapter(buildAdapter(f, subtotal));
				// Formats with two decimals in the default locale, for example a total of 42.5
				// shows as "$42.50".
				totalTV.setTrText("$" + String.format("%.2f", subtotal ? f.getSubTotal() : f.getTotal()));
				if (unknownFare) {
					estimatedFare2.setVisibility(View.VISIBLE);
				} else estimatedFare2.setVisibility(View.GONE);
			}
			// The window is sized only after show, so the full display width and wrap-content
			// height apply to the window as actually displayed.
			dialog.show();
			Point ds = new Point();
			DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), ds);
			dialog.getWindow().setLayout(ds.x, LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * Rows are added in a fixed order, and an amount of zero or less adds no row. Discount and
	 * coupon are stored negated so they read as deductions, for example a discount of 5 becomes a
	 * row of -5.
	 */
	private ListAdapter buildAdapter(Ws_Fare f, boolean subtotal) {
		List<FareDescriptionItem> itemList = new ArrayList<FareDescriptionItem>();

		if (f.getBaseFare() > 0) {
			FareDescriptionItem item = new FareDescriptionItem(Type.MONEY, "Base fare", f.getBaseFare());
			itemList.add(item);
		}

		if (f.getStopsAmount() > 0) {
			FareDescriptionItem item = new FareDescriptionItem(Type.MONEY, "Stops amount", f.getStopsAmount());
			itemList.add(item);
		}

		if (f.getWaitAmount() > 0) {
			FareDescriptionItem item = new FareDescriptionItem(Type.MONEY, "Waiting amount", f.getWaitAmount());
			itemList.add(item);
		}

		if (f.getParkingAmount() > 0 && !subtotal) {
			FareDescriptionItem item = new FareDescriptionItem(Type.MONEY, "Parking", f.getParkingAmount());
			itemList.add(item);
		}

		if (f.getMeetGreetAmount() > 0) {
			FareDescriptionItem item = new FareDescriptionItem(Type.MONEY, "Meet/greet", f.getMeetGreetAmount());
			itemList.add(item);
		}

		if (f.getMiscAmount() > 0) {
			FareDescriptionItem item = new FareDescriptionItem(Type.MONEY, "Misc", f.getMiscAmount());
			itemList.add(item);
		}

		if (f.getTollsAmount() > 0 && !subtotal) {
			FareDescriptionItem item = new FareDescriptionItem(Type.MONEY, "Tolls", f.getTollsAmount());
			itemList.add(item);
		}

		if (f.getDiscountAmount() > 0) {
			FareDescriptionItem item = new FareDescriptionItem(Type.MONEY, "Discount", -f.getDiscountAmount());
			itemList.add(item);
		}

		if (f.getGratuityAmount() > 0 && !subtotal) {
			FareDescriptionItem item = new FareDescriptionItem(Type.MONEY, "Gratuity", f.getGratuityAmount());
			itemList.add(item);
		}

		if (f.getCouponAmount() > 0 && !subtotal) {
			FareDescriptionItem item = new FareDescriptionItem(Type.MONEY, "Coupon", -f.getCouponAmount());
			itemList.add(item);
		}

		if (f.getNysFundAmount() > 0 && !subtotal) {
			FareDescriptionItem item = new FareDescriptionItem(Type.MONEY,
					(f.getNysFundPct() > 0 ? formatPct(f.getNysFundPct()) + "%" : "") + " NYS Fund", f.getNysFundAmount());
			itemList.add(item);
		}

		if (f.getVoucherChargeAmount() > 0 && !subtotal) {
			FareDescriptionItem item = new FareDescriptionItem(Type.MONEY, "Voucher charge", f.getVoucherChargeAmount());
			itemList.add(item);
		}

		if (f.getTaxAmount() > 0 && !subtotal) {
			FareDescriptionItem item = new FareDescriptionItem(Type.MONEY,
					(f.getTaxPct() > 0 ? formatPct(f.getTaxPct()) + "% " : "") + "Sales tax", f.getTaxAmount());
			itemList.add(item);
		}
		
		if (f.getCcProcessingFeeAmount() > 0 && !subtotal) {
			FareDescriptionItem item = new FareDescriptionItem(Type.MONEY,
					(f.getCcProcessingFeePct() > 0 ? formatPct(f.getCcProcessingFeePct()) + "% " : "") + "CC Processing fee", f.getCcProcessingFeeAmount());
			itemList.add(item);
		}

		return new FareDescriptionAdapter(getContext(), itemList);
	}

	/**
	 * Converts a fraction to a percent string. For example, 0.0875 becomes 8.75, and 0.08 becomes
	 * 8.00 and is then stripped to "8". For 0.1, stripping yields 1E+1, which toPlainString
	 * renders as "10".
	 */
	private static String formatPct(double fraction) {
		return BigDecimal.valueOf(fraction).movePointRight(2).stripTrailingZeros().toPlainString();
	}

}
