/*
 * Builds a screen where a user with a customer profile types feedback, picks a type from a
 * spinner, submits it and sees earlier feedback in a list. onCreate sets up the toolbar, then init
 * binds the views, creates mobileFeedbackList (shared with the list adapter), adds the submit
 * button and requests the stored feedback. Submitting and loading both go through FeedbackUtils
 * with the current profile's customer id, and a successful submit reloads the list. Without a
 * valid profile, submit opens a profile creation dialog instead.
 */
package com.sellarel.jlimomapprototype.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.adapter.FeedbackAdapter;
import com.sellarel.jlimomapprototype.adapter.FeedbackTypeAdapter;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.dialog.CreateProfileDlg;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.font.RobotoTypefaceManager;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.FeedbackUtils;
import com.sellarel.jlimomapprototype.view.IconButton;
import com.sellarel.jlimomapprototype.view.ToolbarLayout;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.ws.obj.Ws_MobileFeedback;
import com.sellarel.ws.obj.Ws_MobileFeedbackList;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FeedbackActivity extends ActionBarActivity {
    private String TAG = FeedbackActivity.class.getCanonicalName();
    private Toolbar toolbar;
    private ToolbarLayout toolbarLayout;
    private IconButton toolbarBackButton;

    private TrEditText etFeedback;
    private Spinner spinnerFeedbackType;
    private FeedbackTypeAdapter feedbackTypeAdapter;
    private TrRobotoTextView tvNoFeedbackAvailable;
    private ListView feedbackListView;
    private FeedbackAdapter feedbackAdapter;
    /**
     * Backing list shared with feedbackAdapter; it is cleared and refilled in place so the adapter
     * keeps the same reference, and notifyDataSetChanged must follow each change.
     */
    private List<Ws_MobileFeedback> mobileFeedbackList;
    /**
     * Container for the buttons made by addActionButton; it must be found in init before
     * addActionButton runs.
     */
    private LinearLayout actionBtnWrap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        toolbarLayout = (ToolbarLayout) findViewById(R.id.primary_toolbar_layout);
        toolbar = (Toolbar) toolbarLayout.findViewById(R.id.general_toolbar);
        toolbarLayout.setActionBarTitle("Feedback");
        // Tapping the toolbar itself closes the activity.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setSupportActionBar(toolbar);
        // The built-in title is hidden and the activity title set empty, so only the title given
        // to toolbarLayout above is shown.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        setTitle("");


        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        init();
    }

    /**
     * Order matters: mobileFeedbackList and feedbackAdapter must exist before makeFeedbackCall,
     * whose success callback fills them, and actionBtnWrap must be found before addActionButton
     * adds to it.
     */
    private void init() {
        etFeedback = (TrEditText) findViewById(R.id.feedback_feedback_et);
        spinnerFeedbackType = (Spinner) findViewById(R.id.feedback_type_spinner);
        feedbackTypeAdapter = new FeedbackTypeAdapter(this, getResources().getStringArray(R.array.feedback_type_array));
        spinnerFeedbackType.setAdapter(feedbackTypeAdapter);

        tvNoFeedbackAvailable = (TrRobotoTextView) findViewById(R.id.feedback_no_feedback_found);

        mobileFeedbackList = new ArrayList<>();
        feedbackListView = (ListView) findViewById(R.id.feedback_listview);
        feedbackAdapter = new FeedbackAdapter(this, mobileFeedbackList);
        feedbackListView.setAdapter(feedbackAdapter);

        actionBtnWrap = (LinearLayout) findViewById(R.id.feedback_action_btn_wrap);

        addActionButton("Submit Feedback", submitFeedbackListener);


        makeFeedbackCall();
        // Sets the empty-list message from the list's current contents; the success callback in
        // makeFeedbackCall does this again once entries arrive.
        hideOrShowFeedbackAvailable();
    }

    private View.OnClickListener submitFeedbackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Surrounding whitespace is removed, so input of only spaces counts as empty.
            final String feedback = etFeedback.getText().toString().trim();
            // The profile is checked first, so with no profile the empty-text message is never
            // shown and the dialog opens instead.
            if (doesCurrentProfileExist()) {
                if (!feedback.isEmpty()) {
                    try {
                        // The spinner's selected item is sent as the feedback type, cast to
                        // String.
                        FeedbackUtils.saveMobileFeedback(getApplicationContext(), AppState.getCurrentProfile(getApplicationContext()).getCustId(),
                                feedback, (String) spinnerFeedbackType.getSelectedItem(), new FeedbackUtils.MobileFeedbackCallback() {
                            @Override
                            public void onSuccess(Ws_MobileFeedback feedback) {
                                hideKeyboard();
                                showMsg("Feedback", "Thank you for your Feedback");
                                // After success the field is cleared and the list reloaded so the
                                // new entry can appear.
                                etFeedback.getText().clear();
                                makeFeedbackCall();
                            }

                            @Override
                            public void onError(String msg) {
                                hideKeyboard();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showMsg(null, "Feedback cannot be empty");
                }
            } else {
                // The typed text is not sent from this branch; once a profile is created and
                // stored, only the list is loaded, and the user taps submit again to send.
                CreateProfileDlg dlg = new CreateProfileDlg(FeedbackActivity.this);
                dlg.show(new CreateProfileDlg.Callback() {
                    @Override
                    public void onOk(Ws_Profile profile) {
                        if (profile != null) {
                            AppState.setCurrentProfile(FeedbackActivity.this, profile);
                            makeFeedbackCall();
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        showMsg(null, msg);
                    }
                });
            }
        }
    };

    /**
     * Does nothing without a valid profile. On success with at least one entry, the list contents
     * are replaced; a null or empty result leaves the current entries and the empty message as
     * they are, and errors are ignored.
     */
    private void makeFeedbackCall() {
        if (doesCurrentProfileExist()) {
            try {
                FeedbackUtils.getMobileFeedbackByCustId(FeedbackActivity.this, AppState.getCurrentProfile(FeedbackActivity.this).getCustId(), new FeedbackUtils.MobileFeedbackListCallback() {
                    @Override
                    public void onSuccess(Ws_MobileFeedbackList feedbackList) {
                        if (feedbackList != null && feedbackList.getMobileFeedbackList() != null && feedbackList.getMobileFeedbackList().size() > 0) {
                            mobileFeedbackList.clear();
                            mobileFeedbackList.addAll(feedbackList.getMobileFeedbackList());
                            hideOrShowFeedbackAvailable();
                            feedbackAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(String msg) {
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void hideOrShowFeedbackAvailable() {
        if (mobileFeedbackList.size() > 0) {
            tvNoFeedbackAvailable.setVisibility(View.GONE);
        } else {
            tvNoFeedbackAvailable.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A profile counts only when it exists and its customer id is above zero, so an id of 0 or
     * below is treated like no profile.
     */
    private boolean doesCurrentProfileExist() {
        return AppState.getCurrentProfile(this) != null && AppState.getCurrentProfile(this).getCustId() > 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The keyboard is hidden before going back.
                hideKeyboard();
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds a full-width button 50dp tall with 10dp side and bottom margins and appends it to
     * actionBtnWrap. Only the first button gets a top margin: with two buttons, the first has 10dp
     * on top and the second 0dp, so the gap between them is the first button's 10dp bottom margin.
     */
    private TrButton addActionButton(String text, View.OnClickListener listener) {
        TrButton btn = new TrButton(this);
        btn.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) DisplayUtils.dp2pixel(this, 50.0F));
        int margin = (int) DisplayUtils.dp2pixel(this, 10.0F);
        lp.setMargins(margin,
                actionBtnWrap.getChildCount() > 0 ? 0 : margin,
                margin,
                margin);
        btn.setLayoutParams(lp);
        Typeface font = RobotoTypefaceManager.obtainTypeface(this, RobotoTypefaceManager.ROBOTO_MEDIUM);
        btn.setTrText(text);
        btn.setTextAppearance(getApplicationContext(), R.style.ButtonStyle_ActionButton_Text);
        // setTypeface comes after setTextAppearance so the style cannot replace the Roboto medium
        // font.
        btn.setTypeface(font);
        btn.setBackgroundResource(R.drawable.selector_button_background_company);
        actionBtnWrap.addView(btn);
        return btn;
    }


    /**
     * Hides the soft keyboard
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the feedback field's window token, so etFeedback must already be bound by init when
        // this runs.
        imm.hideSoftInputFromWindow(etFeedback.getWindowToken(), 0);
    }

    /**
     * Nothing is shown for a null or blank message; a null or empty title falls back to "Error".
     */
    private void showMsg(String title, String msg) {
        if (msg != null && !msg.trim().isEmpty()) {
            if (title != null && !title.isEmpty()) {
                MessageDlg fragment = new MessageDlg(FeedbackActivity.this);
                fragment.show(title, msg);
            } else {
                MessageDlg fragment = new MessageDlg(FeedbackActivity.this);
                fragment.show("Error", msg);
            }
        }
    }
}
