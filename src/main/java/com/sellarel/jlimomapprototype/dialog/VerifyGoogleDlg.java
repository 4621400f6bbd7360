package com.sellarel.jlimomapprototype.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.ValidationUtils;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;

/**
 * Dialog that collects first name, last name, phone number and email, then reports them through
 * Callback. All views and the Dialog are built once in the constructor, so show() can be called
 * again on the same instance and typed text is kept between showings.
 */
public class VerifyGoogleDlg {
    public static final String TAG = VerifyGoogleDlg.class.getCanonicalName();

    private final Context context;

    protected Context getContext() {
        return context;
    }
    public VerifyGoogleDlg(Context context) {
        this.context = context;
        init();
    }

    public interface Callback {
        void onOk(String first_name, String last_name, String phone_number, String email, boolean isChargesAccepted);
    }
    private ImageView ivFirstName;
    private ImageView ivLastName;
    private ImageView ivEmail;
    private ImageView ivPhoneNumber;

    private TrEditText etFirstName;
    private TrEditText etLastName;
    private TrEditText etEmail;
    private TrEditText etPhoneNumber;
    private CheckBox cbAgreement;

    private TrButton yesButton;
    private TrButton noButton;

    private Dialog dialog;


    /**
     * Inflated with a null parent because the Dialog provides the window, so the root's layout
     * params from XML are not applied. Width is set in show() instead.
     */
    @SuppressLint("InflateParams")
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.dialog_verify_google, null);

        ivFirstName = (ImageView) rootView.findViewById(R.id.vf_firstname_imageview);
        ivLastName = (ImageView) rootView.findViewById(R.id.vf_lastname_imageview);
        ivEmail = (ImageView) rootView.findViewById(R.id.vf_email_imageview);
        ivPhoneNumber = (ImageView) rootView.findViewById(R.id.vf_phonenum_imageview);

        etFirstName = (TrEditText) rootView.findViewById(R.id.vf_first_name_et);
        etLastName = (TrEditText) rootView.findViewById(R.id.vf_last_name_et);
        etEmail = (TrEditText) rootView.findViewById(R.id.vf_email_et);
        etPhoneNumber = (TrEditText) rootView.findViewById(R.id.vf_phonenum_et);
        cbAgreement = (CheckBox) rootView.findViewById(R.id.vf_future_charges_cb);

        yesButton = (TrButton)rootView.findViewById(R.id.vf_dlg_yes_btn);
        noButton = (TrButton)rootView.findViewById(R.id.vf_dlg_no_btn);



        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        // Fully transparent window background, so only the layout's own background is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        // Runs on every show, so icons are reapplied and the email from the latest show() call is
        // used.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                setAllCompanyIcons();
                setupAllViewsAndValues();
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On failure the dialog stays open; the reason has already been shown by
                // isAllProfileFieldsValid.
                if(isAllProfileFieldsValid()) {
                    // Phone is passed before email, following the Callback parameter order.
                    callback.onOk(etFirstName.getText().toString().trim(),
                                etLastName.getText().toString().trim(),
                                etPhoneNumber.getText().toString().trim(),
                                etEmail.getText().toString().trim(),
                                cbAgreement.isChecked());
                    dialog.dismiss();
                }
            }
        });


        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    private Callback callback;
    private String email;


    /**
     * Callback and email are stored before dialog.show() because the show listener reads email. A
     * null callback is replaced by SimpleCallback, which only dismisses. Width is set after show()
     * to the full display width; height wraps the content.
     */
    public void show(Callback callback, String email) {
        if(dialog != null) {
            this.callback = callback != null?callback:new SimpleCallback();
            this.email = email;
            dialog.show();

            Point ds = new Point();
            DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), ds);
            dialog.getWindow().setLayout(ds.x, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public class SimpleCallback implements Callback {
        public SimpleCallback() {

        }

        @Override
        public void onOk(String first_name, String last_name, String phone_number, String email, boolean isChargesAccepted) {
            if(dialog != null) dialog.dismiss();
        }
    }

    /**
     * Stops at the first failing field and shows one message at most, in this order: first name,
     * last name, phone, email, agreement. Only trimmed text counts, so whitespace-only input is
     * empty.
     */
    private Boolean isAllProfileFieldsValid(){
        Boolean r = true;
        Boolean isEmailReq = AppState.getInitParameters(getContext()).isEmailReq();
        if(etFirstName.getText().toString().trim().isEmpty()){
            r = false;
            showMsg("First Name can not be empty");
        }else if(etLastName.getText().toString().trim().isEmpty()){
            r = false;
            showMsg("Last Name can not be empty");
        }else if(etPhoneNumber.getText().toString().trim().isEmpty()){
            r = false;
            showMsg("Phone Number can not be empty");
        }else {// Email ops
            String email = etEmail.getText().toString().trim();
            // When email is required it must be non-empty and valid. Otherwise an empty email
            // passes, but a non-empty one must still be valid.
            if(isEmailReq){
                if(email.isEmpty() || !ValidationUtils.isEmailValid(email)){
                        showMsg("Email Address required but it empty or invalid");
                        return false;
                }
            }else { // Email not required
                if(!email.isEmpty() && !ValidationUtils.isEmailValid(email)){
                    showMsg("Email address is invalid");
                    return false;
                }
            }
            // Reached only when email passes, so an email error and an agreement error never show
            // together.
            if(!cbAgreement.isChecked()){
                r = false;
                showMsg("You must accept future charges agreement");
            }
        }
        return r;
    }

    private void setupAllViewsAndValues(){

        // A null or empty email leaves the field as it is, including text from an earlier showing.
        if(email != null && !email.equals("")){
            etEmail.setText(email);
        }
    }

    private void setAllCompanyIcons(){
        setSpecificIcon( ivFirstName, "user_icon.png");
        setSpecificIcon( ivLastName, "user_icon.png");
        setSpecificIcon( ivPhoneNumber, "phonenumber_icon.png");
        setSpecificIcon( ivEmail, "email_icon.png");
    }

    /**
     * Loads a 35 dp square bitmap from the named file. If that fails, it uses a recolored built-in
     * drawable chosen by the view id. An ImageView with any other id gets no image, even when the
     * bitmap loaded.
     */
    private void setSpecificIcon(ImageView iv, String iconName){
        Bitmap b1 = IconUtils.loadIcon(getContext(), iconName, (int) DisplayUtils.dp2pixel(getContext(),35), (int) DisplayUtils.dp2pixel(getContext(),35), IconUtils.ScaleMode.EXACTLY);
        int id=iv.getId();
        if(id==R.id.vf_firstname_imageview) {
            if (b1 != null)
                iv.setImageBitmap(b1);
            else
                iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.user_icon));
        }else if(id==R.id.vf_lastname_imageview) {
            if (b1 != null)
                iv.setImageBitmap(b1);
            else
                iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.user_icon));
        }else if(id==R.id.vf_phonenum_imageview) {
            if (b1 != null)
                iv.setImageBitmap(b1);
            else
                iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.phonenumber_icon));
        }else if(id==R.id.vf_email_imageview) {
            if (b1 != null)
                iv.setImageBitmap(b1);
            else
                iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.email_icon));
        }
    }

    /**
     * Null or blank messages are ignored. Each call opens a separate MessageDlg titled "Error".
     */
    private void showMsg(String msg){
        if(msg!=null && !msg.trim().isEmpty()){
            MessageDlg dlg = new MessageDlg(getContext());
            dlg.show("Error", msg);
        }
    }
}
