/*
 * Shows a modal coupon-entry dialog that the constructor builds once and every show call reuses.
 * show stores the current coupon and a callback, then opens the dialog. The show listener fills
 * the text field from that coupon and shows the remove button only when a coupon exists. OK
 * reports the trimmed entry through Callback.onOk, remove reports Callback.onDelete, and cancel
 * reports nothing. Each of the three buttons also closes the soft keyboard and the dialog.
 */
package com.sellarel.jlimomapprototype.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;

public class CouponDlg {
    public static final String TAG = CouponDlg.class.getCanonicalName();

    private final Context context;

    private Dialog dialog;
    /**
     * The coupon passed to the latest show call. The show listener reads it to prefill the field
     * and to decide whether remove is offered.
     */
    private String currentCoupon;
    /**
     * Assigned by show and not null after that, since show replaces a null argument with
     * SimpleCallback. The button handlers call it without a check, so show must run before any
     * button is pressed.
     */
    private Callback callback;

    protected Context getContext() {
        return context;
    }

    private TrButton yesButton;
    private TrButton noButton;
    private TrEditText etCoupon;
    private ImageView ivCoupon;

    private TrButton removeButton;
    private LinearLayout removeBtnDivider;

    public CouponDlg(Context context) {
        this.context = context;
        init();
    }

    @SuppressLint("InflateParams")
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.dialog_coupon, null);
        yesButton = (TrButton)rootView.findViewById(R.id.co_dlg_yes_btn);
        noButton = (TrButton)rootView.findViewById(R.id.co_dlg_no_btn);
        etCoupon = (TrEditText)rootView.findViewById(R.id.co_dlg_coupon_et);
        etCoupon.setTrHint("Coupon Code");
        ivCoupon = (ImageView)rootView.findViewById(R.id.co_coupon_imageview);

        removeButton = (TrButton)rootView.findViewById(R.id.co_dlg_remove_btn);
        removeBtnDivider = (LinearLayout)rootView.findViewById(R.id.co_dlg_divider3);

        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        // A transparent window background leaves only the inflated layout's own drawing visible,
        // without the default dialog background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                setImageViewIcons();
                // A whitespace-only coupon counts as none. For "  " the field is cleared and
                // remove and its divider are hidden; for "SAVE10" the field shows the code and
                // both views appear.
                if((currentCoupon != null) && !currentCoupon.trim().isEmpty()) {
                    etCoupon.setText(currentCoupon);
                    removeButton.setVisibility(View.VISIBLE);
                    removeBtnDivider.setVisibility(View.VISIBLE);
                } else {
                    etCoupon.setText("");
                    removeButton.setVisibility(View.GONE);
                    removeBtnDivider.setVisibility(View.GONE);
                }
            }
        });

        // Covers dismissals that bypass the buttons, such as a back press, so the keyboard is also
        // closed on those exit paths.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                hideKeyboard();
            }
        });


        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is trimmed but not checked, so it can be empty. The callback runs
                // before the dialog is dismissed.
                callback.onOk(etCoupon.getText().toString().trim());
                hideKeyboard();
                dialog.dismiss();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                dialog.dismiss();
            }
        });
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal passes no code; the caller decides what to clear.
                callback.onDelete();
                hideKeyboard();
                dialog.dismiss();
            }
        });

    }

    public void show(String currentCoupon, Callback callback) {
        if(dialog != null) {
            // Both fields are assigned before dialog.show() because the show listener reads them.
            this.currentCoupon = currentCoupon;
            this.callback = callback == null ? new SimpleCallback() : callback;
            dialog.show();
            Point ds = new Point();
            // Stretches the dialog window to the full display width (ds.x) with the height
            // wrapping its content. This is applied after show() has opened the window.
            DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), ds);
            dialog.getWindow().setLayout(ds.x, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void setImageViewIcons() {
        // Prefers the coupon_icon.png asset scaled to a 35 dp square. When loadIcon returns null,
        // it falls back to the bundled drawable as recolored by IconUtils.
        Bitmap icon = IconUtils.loadIcon(getContext(), "coupon_icon.png", (int) DisplayUtils.dp2pixel(getContext(), 35), (int) DisplayUtils.dp2pixel(getContext(), 35), IconUtils.ScaleMode.EXACTLY);
        if (icon != null) {
            ivCoupon.setImageBitmap(icon);
        } else {
            ivCoupon.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.coupon_icon));
        }

    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etCoupon.getWindowToken(), 0);
    }

    /**
     * Results reported by the dialog; cancelling is not reported.
     */
    public interface Callback {
        void onOk(String couponCode);
        void onDelete();
    }

    /**
     * Fallback used when show receives a null callback; it only dismisses the dialog. It is an
     * inner class so it can reach the enclosing dialog field.
     */
    public class SimpleCallback implements Callback {
        @Override
        public void onOk(String couponCode) {
            if(dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        public void onDelete() {
            if(dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
