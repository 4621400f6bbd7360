/*
 * Builds one reusable dialog for editing a customer's first name, last name and phone number. The
 * constructor inflates the layout and wires every listener once. show() stores the values and the
 * callback, and the show listener copies those values into the fields on each appearance. Confirm
 * runs checkInfo, reports the entered values through the callback and then dismisses. Every
 * dismissal, including the one after Confirm, reaches the dismiss listener and so calls onCancel.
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.PhoneNumberView;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;

public class CustomerInfoDialog {

    public static final String TAG = CustomerInfoDialog.class.getCanonicalName();
    private final Context context;

    protected Context getContext() {
        return context;
    }

    private ImageView ivFirstName;
    private ImageView ivLastName;
    private PhoneNumberView phoneNumberET;
    private TrEditText etFirstName;
    private TrEditText etLastName;

    private TrButton changeInfoButton;
    private TrButton cancelButton;
    private Dialog dialog;
    /**
     * Assigned only in show(), and the dialog can only be dismissed after show(), so the listeners
     * that dereference it see a non-null value.
     */
    private ChangeCustomerInfoCallback callback;
    private TrRobotoTextView dialogTitleTv;

    /**
     * Values handed to show(); a null leaves the matching field with whatever text it already
     * holds, so passing null for lastName on a second show keeps the last name typed before.
     */
    private String firstName;
    private String phoneNumber;
    private String lastName;

    public interface ChangeCustomerInfoCallback {
        void onInfoChanged(String firstname, String lastName, String phoneNumber);
        void onCancel();
    }

    public CustomerInfoDialog(Context context) {
        this.context = context;
        init();
    }

    /**
     * Substituted when show() receives null, so the listeners can call the callback without null
     * checks.
     */
    public ChangeCustomerInfoCallback DEFAULT_CALLBACK = new ChangeCustomerInfoCallback() {
        @Override
        public void onInfoChanged(String firstname, String lastName, String phoneNumber) {

        }

        @Override
        public void onCancel() {

        }
    };


    @SuppressLint("InflateParams")
    private void init() {

        // dialog initialization

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with a null parent because the Dialog becomes the view's parent in
        // setContentView; the lint suppression covers this.
        final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.change_cust_info_dialog_layout, null);

        ivFirstName = (ImageView) layout.findViewById(R.id.vf_firstname_imageview);
        ivLastName = (ImageView) layout.findViewById(R.id.vf_lastname_imageview);
        phoneNumberET = (PhoneNumberView) layout.findViewById(R.id.vg_phone_number_view);
        etFirstName = (TrEditText) layout.findViewById(R.id.vf_first_name_et);
        etLastName = (TrEditText) layout.findViewById(R.id.vf_last_name_et);
        changeInfoButton = (TrButton) layout.findViewById(R.id.vf_dlg_yes_btn);
        cancelButton = (TrButton) layout.findViewById(R.id.vf_dlg_no_btn);

        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        // The transparent window background lets the inflated layout's own background define the
        // dialog's visible shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogTitleTv = (TrRobotoTextView) layout.findViewById(R.id.cust_info_dialog_title);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, so a confirmed edit delivers onInfoChanged followed by
                // onCancel.
                callback.onCancel();
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Icons, field values and labels are reapplied on every show, because the same
                // dialog instance is reused across calls to show().
                setAllCompanyIcons();

                if(firstName != null){
                    etFirstName.setText(firstName);
                }
                if(lastName != null){
                    etLastName.setText(lastName);
                }
                if(phoneNumber != null){
                    phoneNumberET.setPhoneNumber(phoneNumber);
                }

                if (dialogTitleTv != null)
                    dialogTitleTv.setTrText("Change Customer Information");
                if (changeInfoButton != null)
                    changeInfoButton.setTrText("Confirm");
                if (cancelButton != null)
                    cancelButton.setTrText("Cancel");
            }
        });

        changeInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When validation fails the dialog stays open and checkInfo has already shown the
                // error toast.
                if(checkInfo()){
                    callback.onInfoChanged(etFirstName.getText().toString(), etLastName.getText().toString(), phoneNumberET.getPhoneNum());
                    dialog.dismiss();
                }
            }
        });


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The checks run in order first name, last name, then phone, and only the first failure is
     * reported. A name made only of spaces is not the empty string, so it passes.
     */
    private boolean checkInfo(){
        String errorMsg = null;
        if(etFirstName.getText() == null || "".equals(etFirstName.getText().toString())){
            errorMsg = "Name can not be empty.";
        } else if(etLastName.getText() == null || "".equals(etLastName.getText().toString())){
            errorMsg = "Last name can not be empty.";
        } else if(!phoneNumberET.isValidPhoneNumber()){
            errorMsg = "Phone number is invalid";
        }
        if(errorMsg != null && getContext() != null)
            ToastUtils.showError(getContext(), errorMsg, Toast.LENGTH_SHORT);
        return (errorMsg == null);
    }

    public void show(String firstName, String lastName, String phoneNumber, ChangeCustomerInfoCallback callback) {
        if (dialog != null) {
            this.callback = (callback == null) ? DEFAULT_CALLBACK : callback;
            this.phoneNumber = phoneNumber;
            this.lastName = lastName;
            this.firstName = firstName;
            dialog.show();
            Point ds = new Point();
            // ds receives the display size from DisplayUtils, and its x becomes the dialog width
            // while the height wraps the content. This is applied after dialog.show(), on the
            // window that show() has just displayed.
            DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), ds);
            dialog.getWindow().setLayout(ds.x, LayoutParams.WRAP_CONTENT);
        }
    }

    private void setAllCompanyIcons() {
        setSpecificIcon(ivFirstName, "user_icon.png");
        setSpecificIcon(ivLastName, "user_icon.png");
    }

    private void setSpecificIcon(ImageView iv, String iconName) {

        // Requests a 35 dp square icon, converted to pixels for this context. A null bitmap falls
        // back to the recoloured bundled user_icon drawable.
        Bitmap b = IconUtils.loadIcon(getContext(), iconName, (int) DisplayUtils.dp2pixel(getContext(), 35.0F),
                (int) DisplayUtils.dp2pixel(getContext(), 35.0F), IconUtils.ScaleMode.EXACTLY);

        // Only the two known image views receive an image; any other view passed in is left
        // unchanged.
        int id = iv.getId();
        if (id == R.id.vf_firstname_imageview) {
            if (b != null)
                iv.setImageBitmap(b);
            else
                iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.user_icon));
        } else if (id == R.id.vf_lastname_imageview) {
            if (b != null)
                iv.setImageBitmap(b);
            else
                iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.user_icon));
        }
    }

    /**
     * True only while the dialog exists and is currently visible.
     */
    public boolean isOnScreen() {
        return (dialog != null && dialog.isShowing());
    }


    private void showMsg(String msg) {
        // Null or whitespace-only messages produce no dialog.
        if (msg == null || msg.trim().isEmpty())
            return;
        MessageDlg df = new MessageDlg(getContext());
        df.show("Error", msg);
    }
}
