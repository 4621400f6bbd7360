/*
 * Asks a yes/no question, optionally with an address line, and reports the answer. Every public
 * show overload ends in the six-argument show. That method turns null texts into empty strings,
 * stores them with the callback, sets the cancel flags and displays the dialog. The show listener
 * renders the question as HTML and sets the title and button labels. Yes and No each call the
 * callback before dismissing. The address field persists between calls, since only
 * showConfirmAddressYesNoDialog assigns it, and its view is only ever made visible.
 */
package com.sellarel.jlimomapprototype.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;

public class QuestionYesNoDlg {
    
    public static final String TAG = QuestionYesNoDlg.class.getCanonicalName();
    
    /**
     * A back key or outside tap, when allowed, dismisses without calling either method.
     */
    public interface Callback {
        public void onOk();
        public void onCancel();
    }
    
    /**
     * Fallback for a null callback. Both handlers dismiss, after which the button handler
     * dismisses again.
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
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
    
    private final Context context;
    private Dialog dialog;
    
    private Callback callback;
    private TrButton yesButton;
    private TrButton noButton;
    private TrRobotoTextView addressTV;
    private TrRobotoTextView description;
    private TrRobotoTextView titleTV;
    
    private String question;
    private String address;
    /**
     * Every show call overwrites these defaults before the dialog appears.
     */
    private String title = "";
    private String yesText = "Yes";
    private String noText = "No";
    
    protected Context getContext() {
        return context;
    }
    
    public QuestionYesNoDlg(Context ctx) {
        context = ctx;     
        init();       
    }
    
    @SuppressLint("InflateParams") 
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        RelativeLayout questionDialogView = (RelativeLayout) inflater.inflate(R.layout.dialog_question_yes_no, null);
        
        yesButton = (TrButton) questionDialogView.findViewById(R.id.q_dlg_yes_btn);
        noButton = (TrButton) questionDialogView.findViewById(R.id.q_dlg_no_btn);
        description = (TrRobotoTextView) questionDialogView.findViewById(R.id.q_dlg_description);
        titleTV = (TrRobotoTextView) questionDialogView.findViewById(R.id.q_dlg_title);
        addressTV = (TrRobotoTextView) questionDialogView.findViewById(R.id.q_dlg_address);
        
        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(questionDialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // question is non-null here because show maps null to an empty string. It is
                // parsed as HTML, so markup in it is rendered rather than shown literally.
                description.setTrText(Html.fromHtml(question));
                titleTV.setTrText(title);
                
                yesButton.setTrText(yesText);
                noButton.setTrText(noText);
                
                // A null or empty address leaves the view's visibility and text as the layout or
                // an earlier call left them.
                if(address!=null && !address.isEmpty())
                {
                    addressTV.setVisibility(View.VISIBLE);
                    addressTV.setTrText(address);
                }
            }
        });
        
        yesButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
               // The callback runs before the dismiss, while the dialog is still showing.
               callback.onOk();
               dialog.dismiss();
            }
        });
        
        noButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View aView) {
                callback.onCancel();
                dialog.dismiss();
            }
        });
    }
    
    public void showConfirmAddressYesNoDialog(String aTitle, String aQuestion, String address, Callback aCallback) {
        this.address = address;
        this.show(aTitle, aQuestion, aCallback);
    }
    
    public void show(String aTitle, String aQuestion, Callback aCallback) {
        // Cancelling by back key and by outside tap is enabled by default.
        show(aTitle, aQuestion, true, aCallback);
    }
    
    public void show(String aTitle, String aQuestion, boolean allowCancel, Callback aCallback) {
        show(aTitle, aQuestion, allowCancel, "Yes", "No", aCallback);
    }
    
    public void show(String aTitle, String aQuestion, boolean allowCancel, String aYes, String aNo, Callback aCallback) {
        // Null arguments become empty strings so the show listener never passes null on. These
        // fields are set even when dialog is null.
        question = aQuestion == null ? "" : aQuestion;
        title = aTitle == null ? "" : aTitle;
        yesText = aYes == null ? "" : aYes;
        noText = aNo == null ? "" : aNo;
        if (dialog != null) {
            callback = (aCallback != null) ? aCallback : new SimpleCallback();
            // allowCancel false turns off back-key and outside-tap cancelling; true turns them on.
            dialog.setCanceledOnTouchOutside(allowCancel);
            dialog.setCancelable(allowCancel);
            
            dialog.show();
            Point size = new Point();
            DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), size);
            dialog.getWindow().setLayout(size.x, LayoutParams.WRAP_CONTENT);
            
        }
    }
    
    /**
     * Returns false when no dialog exists, otherwise the dialog's current showing state.
     */
    public boolean isShowing() {
        if( dialog!=null) {
            return dialog.isShowing();
        }
        return false;
    }
    
}
