/*
 * Shows a dialog where the user types an activation code for a profile. The constructor builds the
 * views and the Dialog once, and show then records the profile and a callback and displays it.
 * Pressing activate sends the code through ProfileUtils.activateProfile. On success the dialog
 * closes and onOk is called; on error it stays open with the error text and an empty field. The
 * resend button asks ProfileUtils to send a new code. Progress and form visibility are switched
 * only through showProgress, which posts its work to a Handler.
 */
package com.sellarel.jlimomapprototype.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.ProfileUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.ws.obj.profile.Ws_Profile;

public class ActivateProfileDlg {
    private final Context context;
    /**
     * Set by show, which replaces a null argument with a SimpleCallback, so it is non-null once
     * the dialog has been shown.
     */
    private Callback callback;
    private Dialog dialog;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds the
     * dialog, and view changes requested from ProfileUtils callbacks run there.
     */
    private Handler handler = new Handler();
    private TrButton activateButton;
    private TrButton resendCodeButton;
    private TrEditText activationCode;
    private ProgressBar progressBar;
    /**
     * The profile passed to show, used for resend requests and handed to onOk.
     */
    private Ws_Profile profile;
    private TrRobotoTextView acTv;
    private TrRobotoTextView title;

    public ActivateProfileDlg(Context context) {
        super();
        this.context = context;
        init();
    }

    protected Context getContext() {
        return context;
    }

    @SuppressLint("InflateParams")
    private void init() {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.dialog_activate_profile, null);

        resendCodeButton = (TrButton) rootView.findViewById(R.id.ap_dlg_resend_code_btn);
        activateButton = (TrButton) rootView.findViewById(R.id.ap_dlg_activate_btn);
        activationCode = (TrEditText) rootView.findViewById(R.id.ap_first_name_et);
        progressBar = (ProgressBar) rootView.findViewById(R.id.ap_dlg_progressbar);
        acTv = (TrRobotoTextView) rootView.findViewById(R.id.ap_dlg_fn_tv);
        title = (TrRobotoTextView) rootView.findViewById(R.id.ap_dlg_title);

        // Starts in the input state, with the form visible and the spinner hidden.
        showProgress(false);
        activateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A blank or whitespace-only code is rejected with a toast and nothing is sent. A
                // non-blank code is sent as typed, surrounding spaces included.
                if (activationCode.getText().toString().trim().isEmpty()) {
                    if(getContext() != null){
                        ToastUtils.showError(getContext(),"Enter valid data",Toast.LENGTH_SHORT);
                    }

                } else {
                    showProgress(true);
                    String aCode = activationCode.getText().toString();
                    // Activation uses the profile that AppState reports as current, not the one
                    // given to show.
                    Ws_Profile curProfile = AppState.getCurrentProfile(getContext());
                    // Strips every character except digits and plus signs from the stored phone
                    // number before sending, so (12) 34-5 becomes 12345. This changes the current
                    // profile object itself.
                    curProfile.setPhoneNumber(curProfile.getPhoneNumber().replaceAll("[^0-9+]",""));
                    ProfileUtils.activateProfile(getContext(), curProfile, aCode, new ProfileUtils.ActivateProfileCallback() {
                        @Override
                        public void onSuccess() {
                            showProgress(false);
                            // The dialog is dismissed first and onOk is called after, so a
                            // SimpleCallback's own dismiss finds the dialog already closed.
                            dialog.dismiss();
                            callback.onOk(profile);

                        }

                        @Override
                        public void onError(String msg) {
                            showProgress(false);
                            // The error text replaces the label above the field, and the field is
                            // cleared for a fresh try.
                            acTv.setTrText(msg);
                            activationCode.setText("");
                            title.setTrText("Enter activation code again");
                        }
                    });
                }
            }
        });

        resendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the profile given to show, not the current profile from AppState.
                ProfileUtils.reqProfileActivation(getContext(), profile, new ProfileUtils.ReqProfileActivationCallback() {
                    @Override
                    public void onSuccess(boolean isActive, boolean activationCodeSent) {
                        // There are three outcomes: an already active profile shows a message
                        // dialog, a sent code shows a toast, and anything else shows nothing.
                        if (isActive){
                            new MessageDlg(getContext()).show("Activation", "Profile is already activated.");
                        } else {
                            if (activationCodeSent){
                                if (getContext() != null){
                                    ToastUtils.showNotification(getContext(), "New activation code has been sent.", Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        new MessageDlg(getContext()).show("Error", msg);
                    }
                });
            }
        });

        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        // A transparent window background leaves only the layout's own background visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) {

                }
            }
        });
        // Only a cancel, such as the back key, reaches onCancel. A plain dismiss, such as after
        // success or from dismissActivationDialog, does not.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Each show starts with an empty code field, even after an earlier failed attempt.
                activationCode.setText("");
            }
        });
    }

    public void show(Ws_Profile profile, Callback callback) {
        // Does nothing when profile is null, so the dialog is never shown without a profile to
        // activate.
        if (dialog != null &&
                profile != null) {
            this.callback = callback == null ? new SimpleCallback() : callback;
            this.profile = profile;
            dialog.show();
        }
    }

    public boolean isOnScreen() {
        return (dialog != null) ? dialog.isShowing() : false;
    }

    private void showProgress(final boolean show) {
        // Posting lets this be called from any thread. The change happens later on the handler's
        // thread, not before showProgress returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    progressBar.setVisibility(View.VISIBLE);
                    // Disabling and hiding the button blocks a second request while one is in
                    // flight.
                    activateButton.setEnabled(false);
                    activationCode.setVisibility(View.GONE);
                    activateButton.setVisibility(View.GONE);
                    acTv.setVisibility(View.GONE);
                    title.setTrText("Activation profile");
                } else {
                    progressBar.setVisibility(View.GONE);
                    activateButton.setEnabled(true);
                    activateButton.setVisibility(View.VISIBLE);
                    activationCode.setVisibility(View.VISIBLE);
                    acTv.setVisibility(View.VISIBLE);
                    title.setTrText("Enter activation code");
                }
                // The keyboard is hidden on every switch, in both directions.
                InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(activationCode.getWindowToken(), 0);
            }

        });
    }

    /**
     * Closes without calling onCancel, since dismiss does not fire the cancel listener.
     */
    public void dismissActivationDialog(){
        dialog.dismiss();
    }

    public static interface Callback {
        public void onOk(Ws_Profile profile);

        public void onError(String msg);

        public void onCancel();
    }

    /**
     * Used when show gets a null callback. Each method only closes the dialog, and it is an inner
     * class so it can reach the dialog field.
     */
    public class SimpleCallback implements Callback {
        @Override
        public void onOk(Ws_Profile profile) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        public void onError(String msg) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        public void onCancel() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

    }
}
