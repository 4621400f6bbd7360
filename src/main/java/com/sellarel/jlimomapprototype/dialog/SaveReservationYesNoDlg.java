/*
 * Builds a confirmation dialog with yes and no buttons, a transparent background and no title, and
 * reports only the yes choice through Callback. The constructor inflates and wires the views once,
 * so show can be called many times on the same instance. show stores the callback before it
 * displays the dialog, which the yes handler depends on, and then stretches the window to the full
 * display width. Yes calls onOk and then dismisses; no dismisses without calling back.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.view.TrButton;

public class SaveReservationYesNoDlg {

    public static final String TAG = SaveReservationYesNoDlg.class.getCanonicalName();

    private final Context context;
    private Dialog dialog;
    private TrButton yesButton;
    private TrButton noButton;

    /**
     * Set by show before the dialog becomes visible, and never left null there, so the yes handler
     * can call it without a check.
     */
    private Callback callback;

    protected Context getContext() {
	return context;
    }

    public SaveReservationYesNoDlg(Context context) {
	this.context = context;
	init();
    }

    @SuppressLint("InflateParams")
    private void init() {
	LayoutInflater inflater = LayoutInflater.from(getContext());

	RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.dialog_save_reservation_yes_no, null);
	
	yesButton = (TrButton) rootView.findViewById(R.id.sr_dlg_yes_btn);
	noButton = (TrButton) rootView.findViewById(R.id.sr_dlg_no_btn);

	dialog = new Dialog(getContext());
	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	dialog.setContentView(rootView);
	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	dialog.setOnShowListener(new DialogInterface.OnShowListener() {

	    @Override
	    public void onShow(DialogInterface dialog) {
	    }

	});
	yesButton.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// onOk runs while the dialog is still showing. With SimpleCallback the dialog is
			// dismissed there, and dismissing again on the next line has no further effect.
			callback.onOk();
			dialog.dismiss();
		}
	});
	
	
	noButton.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	});

    } // init

    public void show(Callback callback) {
	if (dialog != null) {
	    // A null argument is replaced by SimpleCallback, so the yes button always has a callback
	    // to call.
	    this.callback = callback == null ? new SimpleCallback() : callback;
	    dialog.show();
	    //set dialog size 
	    Point ds = new Point();
	    // The layout is applied after show(). The width comes from the display size that
	    // DisplayUtils fills into the Point, and the height wraps the content.
	    DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), ds);
	    dialog.getWindow().setLayout(ds.x, LayoutParams.WRAP_CONTENT);
	}
    }

    /**
     * Fallback callback whose only action is to close the owning dialog.
     */
    public class SimpleCallback implements Callback {

	@Override
	public void onOk() {
	    if (SaveReservationYesNoDlg.this.dialog != null) {
		SaveReservationYesNoDlg.this.dialog.dismiss();
	    }
	}

    }

    public static interface Callback {

	public void onOk();

    }

}
