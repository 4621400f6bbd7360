/*
 * Shows an untitled, full-width message dialog with a title, a message that may hold HTML and a
 * single button. Views and listeners are built once in the constructor. Every show() overload
 * leads to the four-argument one, which saves the title, message, button text and callback in
 * fields, and the show listener copies them into the views when the window appears. Plain strings
 * are parsed with Html.fromHtml, and the link movement method makes links in the message tappable.
 * The button closes the dialog and calls onOk, and each dismissal is passed to the callback's
 * onDismiss.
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
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;

public class MessageDlg {

    public static final String TAG = MessageDlg.class.getCanonicalName();

    private final Context context;
    private Spanned message;
    private TrButton okButton;
    private TrRobotoTextView titleTv;
    private TrRobotoTextView messageTv;
    private Dialog dialog;

    private String title;

    private Callback callback;
    /**
     * Starts as OK and is replaced only by a non-blank okBtnStr, so a custom label stays in effect
     * for later shows that pass none.
     */
    private String okButtonText = "OK";

    public MessageDlg(Context context) {
        this.context = context;
        init();
    }

    protected Context getContext() {
        return context;
    }

    @SuppressLint("InflateParams")
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.dialog_message, null);

        okButton = (TrButton) rootView.findViewById(R.id.msg_dlg_ok_btn);
        titleTv = (TrRobotoTextView) rootView.findViewById(R.id.msg_dlg_title);
        messageTv = (TrRobotoTextView) rootView.findViewById(R.id.msg_dlg_message_tv);
        // Without a movement method, links in the Spanned message would be drawn but would not
        // respond to taps.
        messageTv.setMovementMethod(LinkMovementMethod.getInstance());

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing comes before onOk, and closing also fires the dismiss listener, which
                // calls the callback's onDismiss.
                dialog.dismiss();
                if (callback != null) {
                    callback.onOk();
                }
            }
        });

        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The text is applied on each show from the fields saved by show(). A message with
                // no translation is shown as the Spanned itself, so its links and formatting are
                // kept; a translated one is plain text.
                titleTv.setTrText(title);
                messageTv.setTrText(String.valueOf(message));
                if (messageTv.getText().toString().equals(String.valueOf(message))) {
                    messageTv.setText(message);
                }
                okButton.setTrText(okButtonText);
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, whether from the button or any other way the dialog
                // closes.
                callback.onDismiss();
            }
        });
    }

    public void show(String title, String message, Callback callback) {
        // The message is parsed as HTML, so for example <b>Done</b> shows Done in bold; the button
        // keeps its current label.
        show(title, Html.fromHtml(message), null, callback);
    }


    public void show(String title, String message) {
        show(title, Html.fromHtml(message), null, null);
    }

    public void show(String title, Spanned message) {
        show(title, message, null, null);
    }

    /**
     * Only stores the values; the views are filled by the show listener once dialog.show() opens
     * the window. A null, empty or whitespace-only okBtnStr leaves the previous label in place.
     */
    public void show(String title, Spanned message, String okBtnStr, Callback callback) {
        if (dialog != null) {
            this.callback = (callback == null) ? (new SimpleCallback()) : callback;
            this.title = title;
            this.message = message;
            if (okBtnStr != null && !okBtnStr.trim().isEmpty()) {
                okButtonText = okBtnStr;
            }
            dialog.show();

            // Applied after show() so the window spans the display width while its height wraps
            // the content.
            Point ds = new Point();
            DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), ds);
            dialog.getWindow().setLayout(ds.x, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public interface Callback {

        void onOk();

        void onDismiss();
    }

    /**
     * Default used when show() gets no callback; each event only closes the dialog.
     */
    public class SimpleCallback implements Callback {

        @Override
        public void onOk() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        public void onDismiss() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
