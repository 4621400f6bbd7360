/*
 * Shows a reusable yes/no confirmation dialog, built once in the constructor from an inflated
 * layout and opened again by each show call. show stores the caller's callback, optionally
 * replaces the message text, opens the dialog and stretches it to the display width. The Yes
 * button reports onOk, while the No button and a back-key or outside-touch cancel both report
 * onCancel, and both buttons then dismiss the dialog.
 */
package com.sellarel.jlimomapprototype.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnShowListener;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;

public class CancelJobDlg {
    public static final String TAG = CancelJobDlg.class.getCanonicalName();

    private final Context context;
    private Dialog dialog;
    /**
     * Set by show before the dialog appears; the buttons and the cancel listener all call it, so
     * none of them may run before the first show.
     */
    private Callback callback;
    private TrRobotoTextView cancelTV;
    private LinearLayout bodySub1Layout;
    private TrButton yesButton;
    private TrButton noButton;
    private Reservation mReservation;

    protected Context getContext() {
        return context;
    }

    public CancelJobDlg(final Context context) {
        this.context = context;
        init();
    }

    @SuppressLint("InflateParams")
    private void init() {
        LayoutInflater dialogInflater = LayoutInflater.from(getContext());
        // Inflated with no parent, so the root's layout parameters from the XML are not applied;
        // the window size is set later in show.
        RelativeLayout dialogLayout = (RelativeLayout) dialogInflater.inflate(R.layout.dialog_cancel_job, null);
        yesButton = (TrButton) dialogLayout.findViewById(R.id.cj_dlg_yes_btn);
        noButton = (TrButton) dialogLayout.findViewById(R.id.cj_dlg_no_btn);
        cancelTV = (TrRobotoTextView) dialogLayout.findViewById(R.id.cj_dlg_bldng_num_tv);

        dialog = new Dialog(getContext());
        // Android requires window features to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogLayout);
        // A transparent window background leaves only the layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                // Runs only when the dialog is cancelled (back key or touch outside), not after
                // Yes and No. It relies on show() having set callback first.
                callback.onCancel();
            }
        });
        dialog.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss does not fire the cancel listener, so Yes yields exactly one callback.
                callback.onOk();
                dialog.dismiss();
            }

        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No reports through the same onCancel a back-key cancel reaches, so callers
                // cannot tell the two apart.
                callback.onCancel();
                dialog.dismiss();
            }
        });
    }

    public void show(final Callback callback) {
        show(null, callback);
    }

    public void show(String text, final Callback callback) {
    	if(dialog==null){
    		return;
    	}
        // A null callback becomes a SimpleCallback that only dismisses the dialog.
        this.callback = (callback != null ? callback : new SimpleCallback());
        // With null text the previous message stays, since the same view is reused across shows.
        if(text!=null){
            cancelTV.setTrText(text);
        }

        dialog.show();

        // stretch the dialog to the full display width
        Point displaySize = new Point();
        DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), displaySize);
        // Width is read again on every show, e.g. 1080 on a 1080-pixel-wide display, while the
        // height wraps the content.
        dialog.getWindow().setLayout(displaySize.x, LayoutParams.WRAP_CONTENT);

    }

    public interface Callback {
        public void onOk();

        public void onCancel();
    }
    /**
     * An inner class, so it can reach the outer dialog; it dismisses on either answer.
     */
    public class SimpleCallback implements Callback {

        @Override
        public void onOk() {
            if(dialog!=null){
                dialog.dismiss();
            }
        }

        @Override
        public void onCancel() {
            if(dialog!=null){
                dialog.dismiss();
            }
        }
    }


}
