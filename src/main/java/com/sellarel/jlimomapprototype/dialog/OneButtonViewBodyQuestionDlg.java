/*
 * Shows an untitled, full-width dialog with a title, a caller-supplied body view and a single
 * button. Views and listeners are set up once in the constructor. show() stores the title, button
 * text, body view and callback, and the show listener then applies them, replacing the body
 * container's contents with the new view sized to two thirds of the display height. The button
 * reports onOk and the back key reports onCancel, and each also closes the dialog.
 */
package com.sellarel.jlimomapprototype.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;

public class OneButtonViewBodyQuestionDlg {

    public static final String TAG = OneButtonViewBodyQuestionDlg.class.getCanonicalName();

    private final Context context;
    private TrButton yesButton;
    private RelativeLayout bodyViewContainer;
    private TrRobotoTextView titleTV;
    /**
     * Empty until show() supplies the texts that the show listener applies.
     */
    private String title = "";
    private String buttonText = "";
    private android.view.View bodyView;

    public OneButtonViewBodyQuestionDlg(Context context) {
        this.context = context;
        init();
    }

    protected Context getContext() {
        return context;
    }

    @SuppressLint("InflateParams")
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.dialog_one_button_view_body_question, null);

        yesButton = (TrButton) rootView.findViewById(R.id.one_button_view_body_question_dlg_yes_btn);
        titleTV = (TrRobotoTextView) rootView.findViewById(R.id.one_button_view_body_question_dlg_title);
        bodyViewContainer = (RelativeLayout) rootView.findViewById(R.id.one_button_view_body_question_dlg_body_rl);

        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                titleTV.setTrText(title);
                yesButton.setTrText(buttonText);

                // Clears the view from an earlier show, so only the current body is in the
                // container.
                bodyViewContainer.removeAllViews();

                if (bodyView != null) {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Point outSize = new Point();
                    DisplayUtils.getDisplaySize(wm.getDefaultDisplay(), outSize);

                    // Integer arithmetic: a display 1920 pixels tall gives 1280, and one 1000
                    // pixels tall gives 666.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, outSize.y * 2 / 3);
                    bodyViewContainer.addView(bodyView, params);
                }
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = false;
                // Back closes the dialog, calls onCancel and returns true to consume the key;
                // other keys return false and keep their default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    callback.onCancel();
                    result = true;
                }
                return result;
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onOk runs before the dialog closes.
                callback.onOk();
                dialog.dismiss();
            }
        });
    }

    /**
     * Assigned in init() even though it is declared below it. The dialog is opened only by show(),
     * which sets callback first, so the listeners find it set.
     */
    private Dialog dialog;
    private Callback callback;

    /**
     * The fields must be set before dialog.show() because the show listener reads them. A null
     * callback becomes a SimpleCallback.
     */
    public void show(String title, String buttonText, View bodyView, Callback callback) {
        if (dialog != null) {
            this.title = title;
            this.buttonText = buttonText;
            this.bodyView = bodyView;
            this.callback = (callback == null) ? (new SimpleCallback()) : callback;
            dialog.show();

            // Applied after show(): full display width, with the height wrapping the content.
            Point ds = new Point();
            DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), ds);
            dialog.getWindow().setLayout(ds.x, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public interface Callback {

        void onOk();

        void onCancel();
    }

    /**
     * Default used when show() gets no callback; both events only close the dialog.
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
}
