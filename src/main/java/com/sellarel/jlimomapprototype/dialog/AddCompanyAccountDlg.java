/*
 * Shows a full-width, untitled dialog where the user enters an account id and password to add a
 * company account to the current profile. The constructor inflates the layout and wires the
 * listeners once. show() stores the caller's callback, or a SimpleCallback that only dismisses,
 * and then displays the dialog. The add button validates both fields and calls
 * CompanyAccountUtils.addCompanyAccount with the profile's company and customer ids. On success
 * the callback's onOk runs and the dialog closes; on error a MessageDlg shows the reason.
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
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.CompanyAccountUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;

public class AddCompanyAccountDlg {
    public static final String TAG = AddCompanyAccountDlg.class.getCanonicalName();

    private final Context context;
    protected Context getContext() { return context; }

    private Dialog dialog;
    /**
     * Stays null until show() runs. The add button is reachable only once the dialog is shown, so
     * onSuccess relies on show() having set it.
     */
    private Callback callback;

    private TrButton addAccountButton;
    private TrEditText etPassword;
    private TrEditText etAccountId;
    private ImageView ivPassword;
    private ImageView ivAccountId;

    public AddCompanyAccountDlg(Context context) {
        this.context = context;
        // Runs in the constructor, so the views and the dialog exist before any show() call.
        init();
    }

    @SuppressLint("InflateParams")
    private void init() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no parent; the dialog's setContentView attaches it, which is why the
        // InflateParams lint warning is suppressed.
        final RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.dialog_add_company_account, null);
        addAccountButton = (TrButton) view.findViewById(R.id.dialog_add_company_account_yes_btn);
        etPassword = (TrEditText) view.findViewById(R.id.dialog_add_company_account_password_et);
        etAccountId = (TrEditText) view.findViewById(R.id.dialog_add_company_account_account_id_et);
        ivPassword = (ImageView) view.findViewById(R.id.dialog_add_company_account_password_imageview);
        ivAccountId = (ImageView) view.findViewById(R.id.dialog_add_company_account_account_id_imageview);

        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // A transparent window background leaves only the layout's own drawing visible, without
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Icons are reloaded on every show, not once in init.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                setAllCompanyIcons();
            }
        });

        addAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // On failure isAllFieldsValid has already shown its own error message, so the click
            // simply ends here.
            if (isAllFieldsValid())
            {
                hideKeyboard();

                // Needs a current profile with a positive customer id; otherwise no request is
                // sent and the dialog stays open without a message.
                if (AppState.getCurrentProfile(getContext()) != null && AppState.getCurrentProfile(getContext()).getCustId() > 0)
                {
                    // Both fields are sent as typed, not trimmed. Validation only checked that
                    // their trimmed form is non-empty, so " abc " is sent with its spaces.
                    CompanyAccountUtils.addCompanyAccount(getContext(), AppState.getCurrentProfile(getContext()).getCompId(), AppState.getCurrentProfile(getContext()).getCustId(), etAccountId.getText().toString(), etPassword.getText().toString(), true,
                            new CompanyAccountUtils.AddCompanyAccountCallback()
                            {
                                @Override
                                public void onSuccess()
                                {
                                    // The callback runs first, while the dialog is still showing;
                                    // the dismiss follows.
                                    callback.onOk();
                                    if(dialog != null)
                                    {
                                        hideKeyboard();
                                        dialog.dismiss();
                                    }

                                }

                                @Override
                                public void onError(String msg)
                                {
                                    // The prefix keeps the text non-blank, so showMsg always
                                    // displays it, even when msg is empty.
                                    showMsg("Can not add account - " +msg);
                                }
                            });
                }


            }
            }
        });
    }

    /**
     * A null callback is replaced with SimpleCallback, so later onOk calls never hit null.
     */
    public void show(Callback callback) {
        if (dialog != null) {
            this.callback = (callback == null) ?
                    new SimpleCallback() : callback;
            dialog.show();

            Point ds = new Point();

            DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), ds);

            // Applied after show(). The width spans the display width measured into ds, and the
            // height wraps the content.
            dialog.getWindow().setLayout(ds.x, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Inner, non-static class, so it can reach the enclosing dialog field. onOk dismisses; onError
     * does nothing.
     */
    public class SimpleCallback implements Callback {

        @Override
        public void onOk() {
            if(dialog != null)
            {
                dialog.dismiss();
            }

        }

        @Override
        public void onError(String msg) {

        }

    }

    public interface Callback {
        void onOk();
        void onError(String msg);
    }


    /**
     * Checks the account id before the password, so only the first failing field's message
     * appears. Whitespace-only input counts as empty.
     */
    private Boolean isAllFieldsValid()
    {
        if (etAccountId.getText().toString().trim().isEmpty())
        {
            showMsg("Account id can not be empty");
            return false;
        }

        else if (etPassword.getText().toString().trim().isEmpty())
        {
            showMsg("Password can not be empty");
            return false;
        }

        return true;
    }


    /**
     * Null or blank messages are ignored, so no empty error dialog appears.
     */
    private void showMsg(String msg)
    {
        if (msg != null && !msg.trim().isEmpty())
        {
            (new MessageDlg(getContext())).show("Error", msg);
        }
    }

    private void setAllCompanyIcons()
    {
        setSpecificIcon(ivAccountId, "user_icon.png");
        setSpecificIcon(ivPassword, "password_icon.png");
    }

    /**
     * Loads a 35dp square bitmap by file name through IconUtils. If that returns null, it falls
     * back to a recolored drawable chosen by the image view's id. A view with any other id is left
     * unchanged.
     */
    private void setSpecificIcon(ImageView iv, String iconName)
    {
        Bitmap icon = IconUtils.loadIcon(getContext(), iconName, (int) DisplayUtils.dp2pixel(getContext(), 35.0f), (int) DisplayUtils.dp2pixel(getContext(), 35.0f), IconUtils.ScaleMode.EXACTLY);

        switch (iv.getId())
        {
            case R.id.dialog_add_company_account_account_id_imageview:
                if (icon != null) { iv.setImageBitmap(icon); }
                else { iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.user_icon)); }
                break;
            case R.id.dialog_add_company_account_password_imageview:
                if (icon != null) { iv.setImageBitmap(icon); }
                else { iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.password_icon)); }
                break;
        }
    }

    /**
     * Both fields' window tokens are passed, so the keyboard is hidden whichever field had focus.
     */
    private void hideKeyboard()
    {
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etAccountId.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
    }

}
