/*
 * Displays a read-only summary of a customer's first name, last name, email and phone number, with
 * Yes and No buttons. show stores the four values and the callback in fields. On each showing, the
 * show listener copies those values into disabled views and loads an icon per row through
 * IconUtils, falling back to a recoloured bundled drawable. Yes calls onOk and then dismisses, and
 * No only dismisses. The dismiss listener calls onCancel on every dismissal, so pressing Yes
 * reports onOk followed by onCancel.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.view.PhoneNumberView;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;

public class ProfileConfirmFieldsDialog {
    public static final String TAG = ProfileConfirmFieldsDialog.class.getCanonicalName();
    
    /**
     * onOk comes only from the Yes button. onCancel comes from every dismissal, whichever button
     * or gesture caused it.
     */
    public interface Callback {
        public void onOk();
        public void onCancel();
    }
    
    /**
     * Used when show receives null. onOk dismisses, so the Yes handler's own dismiss comes after
     * the dialog has already been dismissed. onCancel does nothing.
     */
    public class SimpleCallback implements Callback {

        @Override
        public void onOk() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        
        @Override
        public void onCancel() {
        }
    }
    
    private final Context context;
    private Dialog dialog;
    private Callback callback;
    
    private PhoneNumberView phoneNumberET;
    private TrEditText etFirstName;
    private TrEditText etLastName;
    private TrEditText etEmail;
    private CheckBox cbAgreement;
    private ImageView ivFirstName;
    private ImageView ivLastName;
    private ImageView ivEmail;
    private TrButton yesButton;
    private TrButton noButton;
    
    /**
     * Values captured by show and copied into the views on each showing. A null value leaves that
     * view holding whatever it showed before.
     */
    private String firstName;
    private String lastName;
    private String email;
    private String phoneNumber;
    
    
    
    protected Context getContext() {
        return this.context;
    }
    
    public ProfileConfirmFieldsDialog(Context ctx) {
        this.context = ctx;
        init();       
    }
    
    @SuppressLint("InflateParams") 
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        RelativeLayout profileDialogView = (RelativeLayout) inflater.inflate(R.layout.change_cust_info_dialog_layout, null);
        this.ivFirstName = (ImageView) profileDialogView.findViewById(R.id.vf_firstname_imageview);
        this.ivLastName = (ImageView) profileDialogView.findViewById(R.id.vf_lastname_imageview);
        this.ivEmail = (ImageView) profileDialogView.findViewById(R.id.vf_email_imageview);
        this.phoneNumberET = (PhoneNumberView) profileDialogView.findViewById(R.id.vg_phone_number_view);
        this.etFirstName = (TrEditText) profileDialogView.findViewById(R.id.vf_first_name_et);
        this.etLastName = (TrEditText) profileDialogView.findViewById(R.id.vf_last_name_et);
        this.etEmail = (TrEditText) profileDialogView.findViewById(R.id.vf_email_et);
        this.cbAgreement = (CheckBox) profileDialogView.findViewById(R.id.vf_future_charges_cb);
        this.cbAgreement.setVisibility(View.GONE);
        this.yesButton = (TrButton) profileDialogView.findViewById(R.id.vf_dlg_yes_btn);
        this.noButton = (TrButton) profileDialogView.findViewById(R.id.vf_dlg_no_btn);
        
        this.dialog = new Dialog(getContext());
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setContentView(profileDialogView);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The inputs are disabled so the values can only be viewed, and no code here reads them
        // back.
        this.etFirstName.setEnabled(false);
        this.etLastName.setEnabled(false);
        this.etEmail.setEnabled(false);
        this.phoneNumberET.setEnabled(false);
        
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface arg0) {
                // callback is set by show before the dialog can appear, so it is present whenever
                // a dismissal happens.
                callback.onCancel();
            }
        });

        this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            
            @Override
            public void onShow(DialogInterface arg0) {
                // Icons are reloaded on every showing rather than once in init.
                setAllCompanyIcons();
                
                if(firstName!=null)
                {
                   etFirstName.setText(firstName);
                }
                
                if(lastName!=null)
                {
                    etLastName.setText(lastName);
                }
                
                if(email!=null)
                {
                    etEmail.setText(email);
                }
                
                if(phoneNumber!=null)
                {
                    phoneNumberET.setPhoneNumber(phoneNumber);
                }
            }
        });
        
        this.yesButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                   // onOk runs while the dialog is still showing. The dismiss that follows then
                   // triggers onCancel as well.
                   callback.onOk();
                   dialog.dismiss();
            }
        });
        
        this.noButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View aView) {
                // No reports nothing directly; the dismiss listener turns it into onCancel.
                dialog.dismiss();
            }
        });
    }
    
    
    public void show(String aFirstName, String aLastName, String aPhoneNumber, String aEmail, Callback aCallback) {
        if (dialog != null) {
            callback = (aCallback != null) ? aCallback : new SimpleCallback();
            
            this.email = aEmail;
            this.phoneNumber = aPhoneNumber;
            this.lastName = aLastName;
            this.firstName = aFirstName;

            dialog.show();
            
            Point size = new Point();
            DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), size);
            // The width is the full display width that DisplayUtils wrote into size.x, and the
            // height wraps the content.
            dialog.getWindow().setLayout(size.x, LayoutParams.WRAP_CONTENT);
        }
    }
    
    private void setAllCompanyIcons() {
        setSpecificIcon(this.ivFirstName, "user_icon.png");
        setSpecificIcon(this.ivLastName, "user_icon.png");
        setSpecificIcon(this.ivEmail, "email_icon.png");
    }

    // Uses the company icon if available, otherwise a recolored built-in drawable
    private void setSpecificIcon(ImageView iv, String aFileName) {
                
        // Requests the named icon scaled exactly to 35dp by 35dp, converted to pixels for this
        // screen. A null bitmap selects the built-in drawable below.
        Bitmap bmp = IconUtils.loadIcon(getContext(), aFileName, (int) DisplayUtils.dp2pixel(getContext(), 35), (int) DisplayUtils.dp2pixel(getContext(), 35), IconUtils.ScaleMode.EXACTLY);
        
        // The branch is chosen by the view id, not by aFileName. Both name rows fall back to
        // user_icon, the email row falls back to email_icon, and an ImageView with any other id
        // gets no image.
        int id = iv.getId();
        if (id == R.id.vf_firstname_imageview) {
            if (bmp != null) {
                iv.setImageBitmap(bmp);
            }
            else {
                iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.user_icon));
            }
        }
        else if(id == R.id.vf_lastname_imageview) {
            if (bmp != null) {
                iv.setImageBitmap(bmp);
            }
            else {
                iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.user_icon));
            }
        }
        else if (id == R.id.vf_email_imageview) {
            if (bmp != null) {
                iv.setImageBitmap(bmp);
            }
            else {
                iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.email_icon));
            }
        }
    }
    
    /**
     * Shows an error MessageDlg only for text with non-whitespace content. A null or blank message
     * shows nothing.
     */
    private void showMsg(String aMessage) {
        if(aMessage !=null && !aMessage.trim().isEmpty()) {
            final MessageDlg msg = new MessageDlg(getContext());
            msg.show("Error", aMessage);
        }
    }
    
}
