/*
 * Verifies the same profile fields as the sibling dialog. Here the phone is entered through a
 * PhoneNumberView prefilled with the device number, the charges checkbox is hidden, and email is
 * always required. When Yes passes validation, it loads the terms URL from Config into a WebView
 * and shows it in a one-button question dialog, then closes itself. Only agreeing in that second
 * dialog calls the callback, with charges-accepted fixed to true. show, the on-show listener that
 * prefills fields and icons, and the null-callback fallback work as in the sibling.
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

public class VerifyFacebookDlg2
{
  public static final String TAG = VerifyFacebookDlg2.class.getCanonicalName();
  private final Context context;

  public interface Callback
  {
    public void onOk(String first_name, String last_name, String phone_number, String email,
        boolean isChargesAccepted);
  }

  /**
   * Fallback for a null callback; it only dismisses this dialog.
   */
  public class SimpleCallback implements Callback
  {
    @Override
    public void onOk(String first_name, String last_name, String phone_number, String email,
        boolean isChargesAccepted)
    {
      if (dialog != null)
        dialog.dismiss();
    }
  }

  protected Context getContext()
  {
    return context;
  }

  private Dialog               dialog;
  private Callback             callback;
  private PhoneNumberView      phoneNumberET;
  private TrButton             yesButton, noButton;
  private TrEditText           etFirstName, etLastName, etEmail;
  private ImageView            ivFirstName, ivLastName, ivEmail;
  private String               first_name, last_name, email;
  private CheckBox             cbAgreement;

  public VerifyFacebookDlg2(Context context)
  {
    this.context = context;
    init();
  }

  @SuppressLint("InflateParams")
  private void init()
  {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.dialog_verify_facebook2, null);

    ivFirstName = (ImageView) layout.findViewById(R.id.vf_firstname_imageview);
    ivLastName = (ImageView) layout.findViewById(R.id.vf_lastname_imageview);
    ivEmail = (ImageView) layout.findViewById(R.id.vf_email_imageview);
    phoneNumberET = (PhoneNumberView) layout.findViewById(R.id.vf_phone_number_view);
    // The device number is read once at construction, not on each show. A null or blank result is
    // passed on as null.
    String phoneStr = DeviceUtils.getDevicePhoneNumber(getContext());
    phoneNumberET.setPhoneNumber((phoneStr != null && !phoneStr.trim().isEmpty()) ? phoneStr : null);
    etFirstName = (TrEditText) layout.findViewById(R.id.vf_first_name_et);
    etLastName = (TrEditText) layout.findViewById(R.id.vf_last_name_et);
    etEmail = (TrEditText) layout.findViewById(R.id.vf_email_et);
    cbAgreement = (CheckBox) layout.findViewById(R.id.vf_future_charges_cb);
    // The checkbox is hidden and never read in this class; acceptance comes from the terms dialog
    // instead.
    cbAgreement.setVisibility(View.GONE);
    

    yesButton = (TrButton) layout.findViewById(R.id.vf_dlg_yes_btn);
    noButton = (TrButton) layout.findViewById(R.id.vf_dlg_no_btn);

    dialog = new Dialog(getContext());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(layout);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.setOnShowListener(new DialogInterface.OnShowListener()
    {
      @Override
      public void onShow(DialogInterface dialog)
      {
        setAllCompanyIcons();
        setupAllViewsAndValues();
      }
    });
    yesButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (isAllProfileFieldsValid())
        {
          // A new WebView is created on each successful tap and becomes the body of the terms
          // dialog.
          final WebView wv = new WebView(getContext());
          wv.loadUrl(Config.getTermsFileUrl());

          OneButtonViewBodyQuestionDlg dlg = new OneButtonViewBodyQuestionDlg(getContext());
          dlg.show("Terms and conditions", "I agree", wv, new OneButtonViewBodyQuestionDlg.Callback()
          {

            @Override
            public void onOk()
            {
              callback.onOk(etFirstName.getText().toString().trim(), etLastName.getText().toString().trim(), phoneNumberET.getPhoneNum().toString().trim(), etEmail.getText().toString().trim(), true);
            }

            @Override
            public void onCancel()
            {
              // Declining only shows an error; the callback is not called. Because this dialog is
              // already dismissed, the caller must invoke show again to retry.
              MessageDlg dlg = new MessageDlg(getContext());
              dlg.show("Error", "You must agree with service Terms and Conditions to proceed with ride");
            }
            
          });

          // Runs right after the terms dialog opens, before the user answers it.
          dialog.dismiss();
        }
      }
    });
    noButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Closes without calling the callback or showing the terms.
        dialog.dismiss();
      }
    });
  }

  public void show(Callback callback, String first_name, String last_name, String email)  //firstname, last_name, email
  {
    if (dialog != null)
    {
      this.callback = callback != null ? callback
          : new SimpleCallback();
      this.first_name = first_name;
      this.last_name = last_name;
      this.email = email;
      dialog.show();
      Point p = new Point();
      DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager()
          .getDefaultDisplay(), p);
      dialog.getWindow().setLayout(p.x, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }

  /**
   * Checks first name, last name, phone and email in order, and reports only the first failure
   * through showMsg. No agreement check is made here.
   */
  private Boolean isAllProfileFieldsValid()
  {
    AppState.getInitParameters(getContext()).isEmailReq();
    Boolean isInfoValid;

    // check if firstname is valid then last name then phone num
    // then email, which is always required here
    if (etFirstName.getText().toString().trim().isEmpty())
    {
      showMsg("First Name can not be empty");
      isInfoValid = false;
    }
    else if (etLastName.getText().toString().trim().isEmpty())
    {
      showMsg("Last Name can not be empty");
      isInfoValid = false;
    }
    else if (phoneNumberET.getPhoneNum().toString().trim().isEmpty())
    {
      showMsg("Phone Number can not be empty");
      isInfoValid = false;
    }
    else
    {
      String emailStr = etEmail.getText().toString().trim();
      // Rejects an empty address as well as one that ValidationUtils.isEmailValid refuses,
      // whatever the init parameters say.
      if (emailStr.isEmpty() || !ValidationUtils.isEmailValid(emailStr))
      {
        showMsg("Email Address required but it is empty or invalid");
        isInfoValid = false;
      }
      else if (!emailStr.isEmpty() && !ValidationUtils.isEmailValid(emailStr))
      {
        showMsg("Email address is invalid");
        isInfoValid = false;
      }
      else
        isInfoValid = true;
    }

    return isInfoValid;
  }

  private void setupAllViewsAndValues()
  {
    // Only non-null, non-empty prefill values overwrite the fields. The phone view is not touched
    // here; it keeps the value set in init.
    if (email != null && !email.equals(""))
      etEmail.setText(email);
    if (first_name != null && !first_name.equals(""))
      etFirstName.setText(first_name);
    if (last_name != null && !last_name.equals(""))
      etLastName.setText(last_name);
  }

  /**
   * Loads only three icons; the phone number view gets no icon from this class.
   */
  private void setAllCompanyIcons()
  {
    setSpecificIcon(ivFirstName, "user_icon.png");
    setSpecificIcon(ivLastName, "user_icon.png");
    setSpecificIcon(ivEmail, "email_icon.png");
  }

  /**
   * Loads the named icon at exactly 35 dp square and falls back to a recoloured bundled drawable
   * picked by view id. This class has no phone branch.
   */
  private void setSpecificIcon(ImageView iv, String iconName)
  {
    Bitmap bm = IconUtils.loadIcon(getContext(), iconName, (int) DisplayUtils.dp2pixel(getContext(), 35), (int) DisplayUtils.dp2pixel(getContext(), 35), IconUtils.ScaleMode.EXACTLY);

    int viewId = iv.getId();
    if (viewId == R.id.vf_firstname_imageview)
    {
      if (bm != null)
        iv.setImageBitmap(bm);
      else
        iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.user_icon));
    }
    else if (viewId == R.id.vf_lastname_imageview)
    {
      if (bm != null)
        iv.setImageBitmap(bm);
      else
        iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.user_icon));
    }
    else if (viewId == R.id.vf_email_imageview)
    {
      if (bm != null)
        iv.setImageBitmap(bm);
      else
        iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.email_icon));
    }
  }

  private void showMsg(String msg)
  {
    // Blank messages are skipped so no empty error dialog is shown.
    if (msg != null && !msg.trim().isEmpty())
    {
      MessageDlg dlg = new MessageDlg(getContext());
      dlg.show("Error", msg);
    }
  }
}
