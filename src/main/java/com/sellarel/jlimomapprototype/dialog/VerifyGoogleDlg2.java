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
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.ValidationUtils;
import com.sellarel.jlimomapprototype.view.PhoneNumberView;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;

/**
 * Variant of VerifyGoogleDlg. Phone is entered through PhoneNumberView, the agreement checkbox is
 * hidden, and acceptance comes from a separate terms dialog instead.
 */
public class VerifyGoogleDlg2 {
    public static final String TAG = VerifyGoogleDlg2.class.getCanonicalName();

    private final Context context;

    protected Context getContext() {
        return context;
    }
    public VerifyGoogleDlg2(Context context) {
        this.context = context;
        init();
    }

    public interface Callback {
        void onOk(String first_name, String last_name, String phone_number, String email, boolean isChargesAccepted);
    }
    private ImageView ivFirstName;
    private ImageView ivLastName;
    private ImageView ivEmail;

    private TrEditText etFirstName;
    private TrEditText etLastName;
    private TrEditText etEmail;
    private PhoneNumberView phoneNumberET;
    private CheckBox cbAgreement;

    private TrButton yesButton;
    private TrButton noButton;

    private Dialog dialog;


    @SuppressLint("InflateParams")
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A null parent is used since the Dialog supplies the window, so the root's XML layout
        // params are dropped.
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.dialog_verify_google2, null);

        ivFirstName = (ImageView) rootView.findViewById(R.id.vf_firstname_imageview);
        ivLastName = (ImageView) rootView.findViewById(R.id.vf_lastname_imageview);
        ivEmail = (ImageView) rootView.findViewById(R.id.vf_email_imageview);

        phoneNumberET =  (PhoneNumberView)rootView.findViewById(R.id.vg_phone_number_view);
        etFirstName = (TrEditText) rootView.findViewById(R.id.vf_first_name_et);
        etLastName = (TrEditText) rootView.findViewById(R.id.vf_last_name_et);
        etEmail = (TrEditText) rootView.findViewById(R.id.vf_email_et);
        cbAgreement = (CheckBox) rootView.findViewById(R.id.vf_future_charges_cb);
        // The checkbox stays in the layout but is hidden; its state is never read in this class.
        cbAgreement.setVisibility(View.GONE);

        yesButton = (TrButton)rootView.findViewById(R.id.vf_dlg_yes_btn);
        noButton = (TrButton)rootView.findViewById(R.id.vf_dlg_no_btn);



        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        // Transparent window background, so only the layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));


        // The device number is prefilled once, at construction, not on each show. A blank number
        // is passed as null.
        String phoneNum = DeviceUtils.getDevicePhoneNumber(getContext());
        phoneNumberET.setPhoneNumber(phoneNum!=null && !phoneNum.trim().isEmpty()?phoneNum: null);

        // Runs on every show, so the email from the latest show() call is applied.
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
                // After validation, the terms page is loaded into a WebView and shown in a second
                // dialog. This dialog is dismissed at once, so onOk and onCancel run after the
                // form has closed.
                if(isAllProfileFieldsValid()) {
                    final WebView webView = new WebView(getContext());
                    webView.loadUrl(Config.getTermsFileUrl());
                    final OneButtonViewBodyQuestionDlg dlg = new OneButtonViewBodyQuestionDlg(getContext());
                    dlg.show("Terms and conditions", "I agree", webView, new OneButtonViewBodyQuestionDlg.Callback(){
                        @Override
                        public void onOk() {
                            callback.onOk(etFirstName.getText().toString().trim(),
                                    etLastName.getText().toString().trim(),
                                    phoneNumberET.getPhoneNum().toString().trim(),
                                    etEmail.getText().toString().trim(), true);
                        }

                        @Override
                        public void onCancel() {
                            // Declining only shows an error. The form does not reopen and the
                            // entered values are not reported.
                            new MessageDlg(getContext()).show("Error", "You must agree with service Terms and Conditions to proceed with ride");
                        }
                    } );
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
     * null callback becomes SimpleCallback. Width is then set to the full display width and height
     * wraps the content.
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
     * Email is always required here. Empty or invalid input fails whatever the init parameters
     * say, and at most one message is shown.
     */
    private Boolean isAllProfileFieldsValid(){
        Boolean r = true;
        AppState.getInitParameters(getContext()).isEmailReq();
        if(etFirstName.getText().toString().trim().isEmpty()){
            r = false;
            showMsg("First Name can not be empty");
        }else if(etLastName.getText().toString().trim().isEmpty()){
            r = false;
            showMsg("Last Name can not be empty");
        }else if(phoneNumberET.getPhoneNum().toString().trim().isEmpty()){
            r = false;
            showMsg("Phone Number can not be empty");
        }else {// Email ops
            String email = etEmail.getText().toString().trim();
            if(!email.isEmpty() && ValidationUtils.isEmailValid(email)){
                if(!email.isEmpty() && !ValidationUtils.isEmailValid(email)){
                        r = false;
                        showMsg("Email address is invalid");
                }
            }else{
                r = false;
                showMsg("Email Address required but it is empty or invalid");
            }

        }
        return r;
    }

    private void setupAllViewsAndValues(){

        // A null or empty email leaves the field unchanged, including earlier text.
        if(email != null && !email.equals("")){
            etEmail.setText(email);
        }
    }

    /**
     * Only three icons; the phone row uses PhoneNumberView and has no icon here.
     */
    private void setAllCompanyIcons(){
        setSpecificIcon( ivFirstName, "user_icon.png");
        setSpecificIcon( ivLastName, "user_icon.png");
        setSpecificIcon( ivEmail, "email_icon.png");
    }

    /**
     * Uses the 35 dp square bitmap from the named file, or else a recolored drawable chosen by
     * view id. Any other id gets no image.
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
        }else if(id==R.id.vf_email_imageview) {
            if (b1 != null)
                iv.setImageBitmap(b1);
            else
                iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.email_icon));
        }
    }

    /**
     * Null or blank messages are ignored. Each call opens a new MessageDlg titled "Error".
     */
    private void showMsg(String msg){
        if(msg!=null && !msg.trim().isEmpty()){
            MessageDlg dlg = new MessageDlg(getContext());
            dlg.show("Error", msg);
        }
    }
}
