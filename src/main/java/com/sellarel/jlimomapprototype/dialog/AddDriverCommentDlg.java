/*
 * Shows a full-width dialog for a comment to the driver. Its title shows how many characters
 * remain, and a list offers suggested comments fetched from the server. Each show prefills the
 * text from the current reservation's comments, shows a progress layout and posts a
 * GetDriverComments JSON-RPC call whose result refills the suggestion list. Tapping a suggestion
 * copies it into the text field. OK hides the keyboard, passes the typed text to the callback set
 * by show() and dismisses the dialog.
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
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcClient;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcException;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcJavaClient;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.ws.obj.param.Ws_ParamDriverComments;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDriverCommentDlg {
    public static final String TAG = AddDriverCommentDlg.class.getCanonicalName();

    /**
     * Used to compute the count in the title: with 40 characters typed the title shows 210.
     */
    private static final int MAX_COMMENT_LENGTH = 250;
    private final Context context;

    private Dialog dialog;
    private ImageView ivComment;
    private TrButton okButton;
    private Callback callback;
    private ProgressBar progressBar;
    private LinearLayout progressLayout;
    private TrEditText commentET;
    private ListView suggestionsLV;
    private TrRobotoTextView title;
    /**
     * Backing list of the adapter set on the ListView. It must be changed in place with clear and
     * add, because the adapter keeps this same list object.
     */
    private List<String> suggestionsList;
    private ArrayAdapter<String> listAdapter;

    protected Context getContext() { return context; }

    public AddDriverCommentDlg(Context context) {
        this.context = context;
        init();
    }

    @SuppressLint("InflateParams")
    private void init() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.dialog_add_driver_comment, null);
        progressLayout = (LinearLayout) view.findViewById(R.id.dc_dlg_progress_layout);
        progressBar = (ProgressBar) view.findViewById(R.id.dc_dlg_progressbar);
        okButton = (TrButton) view.findViewById(R.id.dc_dlg_ok_btn);
        title = (TrRobotoTextView) view.findViewById(R.id.dc_dlg_title);
        commentET = (TrEditText) view.findViewById(R.id.dc_et);
        suggestionsLV = (ListView) view.findViewById(R.id.dc_suggestions_lv);
        ivComment = (ImageView) view.findViewById(R.id.dc_dlg_iv_comment);
        listAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, suggestionsList);

        // The adapter attached to the ListView is the one built here over this new list; the
        // suggestion callback later updates this pair.
        suggestionsList = new ArrayList<>();
        listAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, suggestionsList);
        suggestionsLV.setAdapter(listAdapter);
        suggestionsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Replaces the whole text rather than appending, and fires the TextWatcher, so the
                // remaining count updates.
                commentET.setText(suggestionsList.get(position));
            }
        });

        commentET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputed after every change, including the setText calls from onShow and from
                // suggestion taps.
                title.setFormatTrText("Enter Comment(%d)", MAX_COMMENT_LENGTH - s.toString().length());
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(commentET.getWindowToken(), 0);
                // show() never leaves the callback null; this check only matters if the button is
                // pressed without show().
                if(callback != null) {
                    callback.onOk(commentET.getText().toString());
                }
                dialog.dismiss();
            }
        });

        // Set once at construction, so the comment icon is not reloaded on later shows.
        setImageViewIcons();

        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The progress layout is made visible before the request is posted, and both
                // outcomes hide it again.
                progressLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                // A Handler created here posts to the current thread's looper, so the fetch starts
                // after onShow returns and the dialog is drawn first.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getDriverComments();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Prefills on every show. A null reservation comment sets an empty string,
                // clearing text left from an earlier show.
                if (AppState.getCurrentReservation(getContext()).getComments() != null) {
                    commentET.setText(AppState.getCurrentReservation(getContext()).getComments());
                }
                else {
                    commentET.setText("");
                }
            }
        });
    }

    /**
     * Same pattern as the other dialogs: a null callback becomes SimpleCallback, then the window
     * is sized to full display width with wrapped height.
     */
    public void show(Callback callback) {
        if (dialog != null) {
            this.callback = (callback == null) ?
                    new SimpleCallback() : callback;
            dialog.show();

            Point ds = new Point();

            DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), ds);

            dialog.getWindow().setLayout(ds.x, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public class SimpleCallback implements Callback {
        @Override
        public void onOk(String comment) {
            if(dialog != null)
            {
                dialog.dismiss();
            }
        }
    }

    public interface Callback {
        void onOk(String comment);
    }

    /**
     * Creates a new JsonRpcJavaClient per call from Config's auth token and servlet URL. The
     * "params" entry holds a Gson JSON string of the parameter object. Without a current profile
     * the customer id is sent as 0.
     */
    public void getDriverComments() throws JSONException {
        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());
        JSONObject args = new JSONObject();
        Ws_ParamDriverComments wsParamDriverCommentsObj = new Ws_ParamDriverComments();

        if (AppState.getCurrentProfile(getContext()) != null) {
            wsParamDriverCommentsObj.setCust_id(AppState.getCurrentProfile(getContext()).getCustId());
            args.put("params", GsonUtils.toJson(wsParamDriverCommentsObj));
            Logger.print(TAG, "CustId: " + AppState.getCurrentProfile(getContext()).getCustId());
        } else {
            wsParamDriverCommentsObj.setCust_id(0);
            args.put("params", GsonUtils.toJson(wsParamDriverCommentsObj));
            Logger.print(TAG, "CustId: " + 0);
        }

        // The response is expected to be a JSON object whose "driverCommentArray" holds strings.
        // Its strings replace the suggestions.
        client.call("GetDriverComments", args, new JsonRpcClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                String jsonStr = data.toString();
                try {
                    JSONObject json = new JSONObject(jsonStr);

                    // getJSONArray throws when the key is missing, before clear runs, so the old
                    // suggestions survive. If getString fails mid-loop, the list keeps only the
                    // entries read so far.
                    JSONArray jsonArray = json.getJSONArray("driverCommentArray");
                    suggestionsList.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        suggestionsList.add(jsonArray.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after both a parse success and a caught JSONException, so the progress
                // layout is hidden either way. notifyDataSetChanged makes the ListView show the
                // refilled list.
                progressLayout.setVisibility(View.GONE);
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(JsonRpcException caught) {
                Logger.print(TAG, "error " + caught.getMessage());
                progressLayout.setVisibility(View.GONE);
            }
        });
    }

    private void setImageViewIcons() {
        // Requests a 35dp square bitmap. When IconUtils returns null, the recolored drawable
        // resource is used instead.
        Bitmap icon = IconUtils.loadIcon(getContext(), "comment_icon.png", (int) DisplayUtils.dp2pixel(getContext(), 35.0f), (int) DisplayUtils.dp2pixel(getContext(), 35.0f), IconUtils.ScaleMode.EXACTLY);
        if (icon != null) { ivComment.setImageBitmap(icon); }
        else { ivComment.setImageDrawable(IconUtils.recolorIcon(getContext(), R.drawable.comment_icon)); }
    }
}
