/*
 * Asks a yes-or-no question in an untitled, full-width dialog that is built once in the
 * constructor. show() stores the callback and opens the window. Yes calls onOk and then closes the
 * dialog, while No closes it without notifying anyone.
 */
package com.sellarel.jlimomapprototype.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.view.TrButton;

public class MiscChargeYesNoDlg {

	public static final String TAG = MiscChargeYesNoDlg.class
			.getCanonicalName();

	private final Context context;
	private TrButton yesButton, noButton;
	private Reservation mReservation;

	protected Context getContext() {
		return context;
	}

	public MiscChargeYesNoDlg(Context context) {
		this.context = context;
		init();
	}

	/**
	 * Built in init(). The click listeners read this field and callback only when clicked, which
	 * happens after show() has set the callback.
	 */
	private Dialog dialog;

	@SuppressLint("InflateParams")
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		RelativeLayout rootView = (RelativeLayout) inflater.inflate(
				R.layout.dialog_misc_charge_yes_no, null);

		yesButton = (TrButton) rootView.findViewById(R.id.mc_dlg_yes_btn);
		noButton = (TrButton) rootView.findViewById(R.id.mc_dlg_no_btn);

		dialog = new Dialog(getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(rootView);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {

			}
		});

		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onOk runs before the dialog closes.
				callback.onOk();
				dialog.dismiss();
			}
		});

		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declining closes the dialog without any callback.
				dialog.dismiss();
			}
		});
	}

	private Callback callback;

	public void show(Callback callback) {
		if (dialog != null) {
			// A null callback becomes a SimpleCallback, because the Yes listener calls it without
			// a null check.
			this.callback = (callback == null) ? (new SimpleCallback())
					: callback;
			dialog.show();

			// Applied after show(): the window takes the display width and its height wraps the
			// content.
			Point ds = new Point();
			DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager()
					.getDefaultDisplay(), ds);
			dialog.getWindow().setLayout(ds.x, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	public interface Callback {

		void onOk();
	}

	/**
	 * Default callback whose onOk only closes the dialog.
	 */
	public class SimpleCallback implements Callback {

		@Override
		public void onOk() {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}
}
