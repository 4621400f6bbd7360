/*
 * Collects first name, last name, phone number and email in a title-less, full-width dialog,
 * optionally prefilled. It hands the trimmed values to a callback only after they pass validation
 * and the future-charges checkbox is ticked. init inflates the layout and wires the listeners
 * once; show stores the callback and prefill values, opens the dialog and widens it; the on-show
 * listener then loads the field icons and copies the prefill values into the fields. Yes runs
 * isAllProfileFieldsValid, which reports the first failure in an error MessageDlg and leaves this
 * dialog open. No dismisses without calling the callback.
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

public class VerifyFacebookDlg
{
  public static final String TAG = VerifyFacebookDlg.class.getCanonicalName();
  private final Context context;

  public interface Callback
  {
    public void onOk(String first_name, String last_name, String phone_number, String email,
        boolean isChargesAccepted);
  }

  /**
   * Fallback used when show gets a null callback; it only dismisses, so the entered values are
   * dropped.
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

  private TrButton             yesButton, noButton;
  private TrEditText           etFirstName, etLastName, etEmail, etPhoneNumber;
  private ImageView            ivFirstName, ivLastName, ivEmail, ivPhoneNumber;
  /**
   * Prefill values stored by show and copied into the edit fields only when the dialog is actually
   * shown.
   */
  private String               first_name, last_name, email;
  private CheckBox             cbAgreement;

  public VerifyFacebookDlg(Context context)
  {
    this.context = context;
    init();
  }

  @SuppressLint("InflateParams")
  private void init()
  {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.dialog_verify_facebook, null);

    ivFirstName = (ImageView) layout.findViewById(R.id.vf_firstname_imageview);
    ivLastName = (ImageView) layout.findViewById(R.id.vf_lastname_imageview);
    ivEmail = (ImageView) layout.findViewById(R.id.vf_email_imageview);
    ivPhoneNumber = (ImageView) layout.findViewById(R.id.vf_phonenum_imageview);

    etFirstName = (TrEditText) layout.findViewById(R.id.vf_first_name_et);
    etLastName = (TrEditText) layout.findViewById(R.id.vf_last_name_et);
    etEmail = (TrEditText) layout.findViewById(R.id.vf_email_et);
    etPhoneNumber = (TrEditText) layout.findViewById(R.id.vf_phonenum_et);
    cbAgreement = (CheckBox) layout.findViewById(R.id.vf_future_charges_cb);

    yesButton = (TrButton) layout.findViewById(R.id.vf_dlg_yes_btn);
    noButton = (TrButton) layout.findViewById(R.id.vf_dlg_no_btn);

    dialog = new Dialog(getContext());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(layout);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // Runs on every show, so a reused instance reloads its icons and applies the values most
    // recently passed to show.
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
          // The argument order is first name, last name, phone, email, checkbox state. Phone comes
          // before email here, unlike the parameter order of show.
          callback.onOk(etFirstName.getText().toString().trim(), etLastName.getText().toString().trim(), etPhoneNumber.getText().toString().trim(), etEmail.getText().toString().trim(), cbAgreement.isChecked());
          // Dismisses only after a successful check; on failure the dialog stays open with the
          // typed text intact.
          dialog.dismiss();
        }
      }
    });
    noButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Closes without calling the callback.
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
   * Checks the fields in a fixed order and stops at the first failure, showing one message for it.
   * Whether email is required comes from the AppState init parameters, which are read on each
   * call.
   */
  private Boolean isAllProfileFieldsValid()
  {
    boolean emailReq = AppState.getInitParameters(getContext()).isEmailReq();
    Boolean isInfoValid;

    // check if firstname is valid then last name then phone num
    // then email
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
    else if (etPhoneNumber.getText().toString().trim().isEmpty())
    {
      showMsg("Phone Number can not be empty");
      isInfoValid = false;
    }
    else
    {
      String emailStr = etEmail.getText().toString().trim();
      // When email is required, an empty or invalid address fails. When it is optional, an empty
      // field passes, but any non-empty text must still pass ValidationUtils.isEmailValid.
      if (emailReq)
      {
        if (emailStr.isEmpty() || !ValidationUtils.isEmailValid(emailStr))
        {
          showMsg("Email Address required but it empty or invalid");
          // Returns at once, so the checkbox check below is skipped when the email fails.
          return false;
        }
      }
      else if (!emailStr.isEmpty() && !ValidationUtils.isEmailValid(emailStr))
      {
        showMsg("Email address is invalid");
        return false;
      }

      // Reached only after every text field has passed, so the agreement message never hides an
      // earlier field error.
      if (!cbAgreement.isChecked())
      {
        showMsg("You must accept future charges agreement");
        isInfoValid = false;
      }
      else
        isInfoValid = true;
    }

    return isInfoValid;
  }

  private void setupAllViewsAndValues()
  {
    // A null or empty prefill leaves the field untouched, so text typed during an earlier showing
    // of the same instance remains.
    if (email != null && !email.equals(""))
      etEmail.setText(email);
    if (first_name != null && !first_name.equals(""))
      etFirstName.setText(first_name);
    if (last_name != null && !last_name.equals(""))
      etLastName.setText(last_name);
  }

  private void setAllCompanyIcons()
  {
    setSpecificIcon(ivFirstName, "user_icon.png");
    setSpecificIcon(ivLastName, "user_icon.png");
    setSpecificIcon(ivPhoneNumber, "phonenumber_icon.png");
    setSpecificIcon(ivEmail, "email_icon.png");
  }

  /**
   * Loads the named icon scaled to exactly 35 dp, converted to pixels, in each direction. When
   * loadIcon returns null, it falls back to a recoloured bundled drawable chosen by the view's id.
   * A view with any other id receives no image.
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
    else if (viewId == R.id.vf_phonenum_imageview)
    {
      if (bm != null)
        iv.setImageBitmap(bm);
      else
        iv.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.phonenumber_icon));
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
    // Null or blank messages are ignored, so no empty error dialog appears.
    if (msg != null && !msg.trim().isEmpty())
    {
      MessageDlg dlg = new MessageDlg(getContext());
      dlg.show("Error", msg);
    }
  }
}
