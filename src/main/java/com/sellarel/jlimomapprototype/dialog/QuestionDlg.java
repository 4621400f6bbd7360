/*
 * Asks for one line of free text under a title and a prompt, and returns the trimmed entry. show
 * stores the title, text and callback in fields. On each showing, the show listener copies them
 * into the title, the label and the input hint, and reloads the icon. The Yes button passes the
 * trimmed input to callback.onOk and then dismisses. The same input view is reused across calls
 * and never cleared, so text typed earlier remains on the next showing.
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

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;

public class QuestionDlg {
    
    public static final String TAG = QuestionDlg.class.getCanonicalName();
    
    /**
     * There is a single outcome. Closing by back key or outside tap reports nothing.
     */
    public interface Callback {
        public void onOk(String text);
    }
    
    /**
     * Fallback for a null callback. Its dismiss is followed by the Yes handler's own dismiss.
     */
    public class SimpleCallback implements Callback {
        @Override
        public void onOk(String text) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
        
    private final Context context;
    private Dialog dialog;
    private Callback callback;
    private TrButton yesButton;
    private TrEditText etQuestion;
    private ImageView ivQuestion;
    private TrRobotoTextView questionTextTV;
    private TrRobotoTextView titleTV;
    private String title = "";
    private String text = "";
    
    protected Context getContext() {
        return context;
    }
    
    public QuestionDlg(Context ctx) {
        context = ctx;     
        init();       
    }
    
    @SuppressLint("InflateParams") 
    private void init() {
        
        LayoutInflater inflater = LayoutInflater.from(getContext());
        RelativeLayout questionDialogView = (RelativeLayout) inflater.inflate(R.layout.dialog_question, null);
        
        yesButton = (TrButton) questionDialogView.findViewById(R.id.question_dlg_yes_btn);
        etQuestion = (TrEditText) questionDialogView.findViewById(R.id.question_et);
        ivQuestion = (ImageView) questionDialogView.findViewById(R.id.question_imageview);
        questionTextTV = (TrRobotoTextView) questionDialogView.findViewById(R.id.question_dlg_text_label);
        titleTV = (TrRobotoTextView) questionDialogView.findViewById(R.id.question_dlg_title);
        
        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(questionDialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            
            @Override
            public void onShow(DialogInterface arg0) {
                
                setImageViewIcons();
                titleTV.setTrText(title);
                questionTextTV.setTrText(text);
                // The prompt doubles as the hint, which is visible only while the input is empty.
                etQuestion.setTrHint(text);
            }
        });
        
        yesButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
               // Example: an input of "  abc  " is reported as "abc", and an empty input is
               // reported as an empty string, not null.
               callback.onOk(etQuestion.getText().toString().trim());
               dialog.dismiss();
            }
        });
    }
    
    public void show(final String aTitle, final String aText, final Callback aCallback) {
        // The three-argument form keeps outside-tap cancelling enabled.
        show(aTitle, aText, false, aCallback);        
    }
    
    public void show(String aTitle, String aText, boolean disableTouches, Callback aCallback) {
        if (dialog != null) {
            title = aTitle;
            text = aText;
            callback = (aCallback != null) ? aCallback : new SimpleCallback();
            // disableTouches true stops outside taps from closing the dialog. Cancelability is not
            // changed here, so the back key still follows the Dialog's current setting.
            dialog.setCanceledOnTouchOutside(!disableTouches);
            dialog.show();           
            Point size = new Point();
            DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), size);
            dialog.getWindow().setLayout(size.x, LayoutParams.WRAP_CONTENT);
        }
    }
    
    private void setImageViewIcons() {
        // Scaled exactly to 35dp square. When no bitmap is returned, the bundled email drawable is
        // recoloured instead.
        Bitmap bmp = IconUtils.loadIcon(getContext(), "email_icon.png", (int) DisplayUtils.dp2pixel(getContext(), 35), (int) DisplayUtils.dp2pixel(getContext(), 35), IconUtils.ScaleMode.EXACTLY);
        if (bmp != null) {
            ivQuestion.setImageBitmap(bmp);
        }
        else {
            ivQuestion.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.email_icon));
        }
    }
    
    /**
     * Dismisses without calling the callback.
     */
    public void close() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
    
}
