/*
 * Shows a no-title dialog that asks for a username, a password and its confirmation, and hands the
 * trimmed username and password to a caller's Callback. The constructor inflates the layout and
 * builds the Dialog once. show() then stores the callback and opens the dialog at full display
 * width. Each time the dialog appears, the three field icons are loaded again. The yes button runs
 * the field checks in a fixed order and calls onOk and dismisses only when all of them pass; the
 * no button just dismisses.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.ValidationUtils;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;

public class CreateUsernamePasswordDlg {

    public static final String TAG = CreateUsernamePasswordDlg.class.getCanonicalName();
    private final Context context;

    private Dialog dialog;
    private TrButton yesButton;
    private TrButton noButton;

    private TrEditText etUsername;
    private TrEditText etPassword;
    private TrEditText etConfirmPassword;

    private ImageView ivUsername;
    private ImageView ivPassword;
    private ImageView ivConfirmPassword;

    /**
     * Set by show(), which replaces a null argument with a SimpleCallback, so the yes handler
     * never sees null once the dialog has been shown.
     */
    private Callback callback;

    protected Context getContext() {
        return context;
    }

    public CreateUsernamePasswordDlg(Context context) {
        this.context = context;
        init();
    }

    @SuppressLint("InflateParams")
    private void init() {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no parent because the Dialog becomes its container through setContentView
        // below.
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.dialog_create_username_password, null);

        yesButton = (TrButton) rootView.findViewById(R.id.cup_dlg_yes_btn);
        noButton = (TrButton) rootView.findViewById(R.id.cup_dlg_no_btn);
        etUsername = (TrEditText) rootView.findViewById(R.id.cup_username_et);
        etPassword = (TrEditText) rootView.findViewById(R.id.cup_password_et);
        etConfirmPassword = (TrEditText) rootView.findViewById(R.id.cup_confirm_password_et);
        ivUsername = (ImageView) rootView.findViewById(R.id.cup_username_imageview);
        ivPassword = (ImageView) rootView.findViewById(R.id.cup_password_imageview);
        ivConfirmPassword = (ImageView) rootView.findViewById(R.id.cup_confirm_password_imageview);

        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Icons are set here on every show rather than once in init, so each showing loads them
        // again.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                setAllCompanyIcons();
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On failure the checks have already shown an error message, and the dialog stays
                // open.
                if (isAllProfileFieldsValid()) {
                    // Both values are trimmed, so leading or trailing spaces typed by the user
                    // never reach the callback.
                    callback.onOk(etUsername.getText().toString().trim(),
                            etPassword.getText().toString().trim());
                    dialog.dismiss();
                }
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Does nothing if the dialog was never built. The width is set after show(): for example, a
     * display 1080 pixels wide gives a dialog 1080 pixels wide, and the height wraps the content.
     */
    public void show(Callback callback) {
        if (dialog != null) {
            this.callback = callback == null ? new SimpleCallback() : callback;
            dialog.show();
            Point ds = new Point();
            DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), ds);
            dialog.getWindow().setLayout(ds.x, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Stops at the first failing check, so only one error appears per tap. Every check trims
     * first, so a field holding only spaces counts as empty. The match is tested last, once all
     * three fields hold text.
     */
    private Boolean isAllProfileFieldsValid() {

        if (etUsername.getText().toString().trim().isEmpty()) {
            showMsg("Username can not be empty");
            return false;
        } else if (etPassword.getText().toString().trim().isEmpty()) {
            showMsg("Password can not be empty");
            return false;
        } else if (etConfirmPassword.getText().toString().trim().isEmpty()) {
            showMsg("Confirm Password can not be empty");
            return false;
        } else if (!ValidationUtils.isPasswordMatching(etPassword.getText().toString().trim(), etConfirmPassword.getText().toString().trim())){
            showMsg("Passwords do not match");
            return false;
        }

        return true;
    }

    /**
     * Null or blank messages are ignored; otherwise each call opens a new error dialog.
     */
    private void showMsg(String msg) {
        if (msg != null && !msg.trim().isEmpty()) {
            MessageDlg msgDlg =  new MessageDlg(getContext());
            msgDlg.show("Error", msg);
        }
    }

    private void setAllCompanyIcons() {
        setSpecificIcon(ivUsername, "user_icon.png");
        setSpecificIcon(ivPassword, "password_icon.png");
        setSpecificIcon(ivConfirmPassword, "password_icon.png");
    }

    /**
     * Loads the named image at 35 dp square, converted to pixels for this screen. If that returns
     * null, the view's id picks a built-in drawable instead, recolored through IconUtils. A view
     * with none of the three ids gets no image.
     */
    private void setSpecificIcon(ImageView iv, String iconName) {
        Bitmap icon = IconUtils.loadIcon(getContext(), iconName, (int) DisplayUtils.dp2pixel(getContext(), 35), (int) DisplayUtils.dp2pixel(getContext(), 35), IconUtils.ScaleMode.EXACTLY);
        int viewId = iv.getId();
        if (viewId == R.id.cup_username_imageview) {
            if (icon != null) {
                iv.setImageBitmap(icon);
            } else {
                iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.user_icon));
            }
        } else if (viewId == R.id.cup_password_imageview) {
            if (icon != null) {
                iv.setImageBitmap(icon);
            } else {
                iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.password_icon));
            }
        } else if (viewId == R.id.cup_confirm_password_imageview) {
            if (icon != null) {
                iv.setImageBitmap(icon);
            } else {
                iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.password_icon));
            }
        }
    }

    /**
     * Receives the trimmed username and password, and only after all checks pass.
     */
    public interface Callback {
        void onOk(String username, String password);
    }

    /**
     * Default used when show() gets a null callback; it only dismisses the dialog, so the entered
     * values are dropped.
     */
    public class SimpleCallback implements Callback {

        @Override
        public void onOk(String username, String password) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
