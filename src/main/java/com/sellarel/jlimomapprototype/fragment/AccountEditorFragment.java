/*
 * Shows an editor for the requirement fields of an account built from a stored payment record, and
 * hands the completed account to a listener. A caller sets the record with setPaymentObj, and
 * optionally the mode and listener, before the view is created. onCreateView parses the record's
 * JSON into an account and asks PaymentUtils for that account's current info. The reply either
 * goes straight to the listener when it has no requirements, or becomes one AcctReqView per
 * requirement. The save button then validates every view's requirement, writes the list into the
 * shared acct field and calls the listener.
 */
package com.sellarel.jlimomapprototype.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.IProgressActivity;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.PaymentUtils;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.view.AcctReqView;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.ws.obj.payment.account.Ws_AcctReq;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The lint suppression covers the root layout's touch listener, which consumes touches without
 * calling performClick.
 */
@SuppressLint("ClickableViewAccessibility")
public class AccountEditorFragment extends FOPFragment {

    public static final String TAG = AccountEditorFragment.class.getCanonicalName();

    /**
     * A do-nothing listener used when no listener is set, so listener is never null and the calls
     * to it need no null check.
     */
    private static class SimpleAccountEditorFragmentListener implements AccountEditorFragmentListener {
        @Override
        public void onSaveButtonPressed(Ws_MobileAccount acct, AccountEditorFragmentMode mode) {

        }
    }

    /**
     * Shared by all instances; setListener falls back to it when given null.
     */
    private static final AccountEditorFragmentListener DEFAULT_LISTENER = new SimpleAccountEditorFragmentListener();

    public interface AccountEditorFragmentListener {

        void onSaveButtonPressed(Ws_MobileAccount acct, AccountEditorFragmentMode mode);
    }

    /**
     * The mode only picks the save button's label and is passed back to the listener unchanged.
     */
    public enum AccountEditorFragmentMode{

        EDIT,
        CHECK;
    }

    private LinearLayout viewContainer;
    private TrButton saveBtn;
    /**
     * Starts as the account parsed from the record and is replaced by the server's account; the
     * save handler writes the collected requirements into it.
     */
    private Ws_MobileAccount acct;
    /**
     * Must be set before onCreateView runs, because the account is loaded only there.
     */
    private PaymentObj paymentObj;
    /**
     * Created with the fragment, so it posts to that thread's looper; the account-info callbacks
     * post their view work through it.
     */
    private Handler handler = new Handler();
    private AccountEditorFragmentMode mode = AccountEditorFragmentMode.EDIT;
    private AccountEditorFragmentListener listener = DEFAULT_LISTENER;
    private TrTextView tVrequireFields;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Enables the options menu so that onOptionsItemSelected receives the home item.
        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_edit_account, container, false);

        RelativeLayout rootLayout = rootView.findViewById(R.id.fec_parent_layout);
        // Returning true consumes every touch that reaches the root layout, so touches do not fall
        // through to views beneath the fragment.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        viewContainer = rootView.findViewById(R.id.fec_view_container);
        saveBtn = rootView.findViewById(R.id.fec_dlg_ok_btn);
        // The label is read from mode only here, so setMode must be called before the view is
        // created to take effect.
        switch (mode){
            case CHECK:
                saveBtn.setTrText("Confirm");
                break;
            case EDIT:
                saveBtn.setTrText("Save");
                break;
        }

        saveBtn.setOnClickListener(saveButtonOnClickListener);

        // Loading needs a record with a non-negative id and JSON; otherwise no account is fetched
        // and no requirement views are built.
        if (paymentObj != null && viewContainer != null && paymentObj.getId() >= 0 && paymentObj.getJsonObj() != null){
            showProgress(true);
            // Cleared first so an account from an earlier view creation is not used if parsing
            // fails.
            acct = null;
            try {
                // A parse failure leaves acct null, so no account info request is made; progress
                // is hidden and an error is shown.
                acct = GsonUtils.fromJson(paymentObj.getJsonObj(), Ws_MobileAccount.class);
            } catch (Exception e){
                showProgress(false);
                MessageDlg dlg = new MessageDlg(getActivity());
                dlg.show("Error", "Can not load account " + e.getMessage());
            }

            if (acct != null){
                // The customer id from the current profile, plus the company and display ids from
                // the parsed account, identify which account to fetch.
                PaymentUtils.getAccountInfo(getActivity(),
                                    AppState.getCurrentProfile(getActivity()).getCustId(),
                                    acct.getCompId(), acct.getAccountDispId(), new PaymentUtils.GetAccountInfoCallback() {
                            @Override
                            public void onSuccess(Ws_MobileAccount account) {

                                // The fetched account replaces the parsed one, so later saves send
                                // the server's values.
                                acct = account;
                                final List<Ws_AcctReq> reqs = acct.getReqs();
                                if (reqs == null || reqs.isEmpty()){
                                        // no requirements to ask for, pass the account on right away
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showProgress(false);
                                                if (acct != null) {
                                                    // The account's list is set back to the same reqs,
                                                    // which is null or empty here, before the listener
                                                    // receives it.
                                                    acct.setReqs(reqs);
                                                    hideKeyboard();
                                                    listener.onSaveButtonPressed(acct, mode);
                                                }

                                            }
                                        });
                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showProgress(false);
                                            // Requirement views are built in the posted runnable,
                                            // after progress is hidden.
                                            initReqViews(reqs);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(String errorMsg) {
                                // Progress is hidden through the handler, and the dialog then
                                // shows the message returned by the call.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showProgress(false);

                                    }
                                });
                                MessageDlg dlg = new MessageDlg(getActivity());
                                dlg.show("Error", "Can not load account requirements " + errorMsg);
                            }
                });


            }

        }
        tVrequireFields = rootView.findViewById(R.id.fec_acc_edit_require_text);
        // The label found by fec_acc_edit_require_text is drawn in red.
        tVrequireFields.setTextColor(Color.RED);
        return rootView;
    }

    private View.OnClickListener saveButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // With an empty container, for example before requirements load, a click does nothing.
            if (viewContainer != null && viewContainer.getChildCount() > 0) {
                List<Ws_AcctReq> reqs = new ArrayList<>();
                for (int i = 0; i < viewContainer.getChildCount(); i++) {
                    View view = viewContainer.getChildAt(i);
                    if (view instanceof AcctReqView) {
                        AcctReqView av = (AcctReqView) view;
                        // Each view yields two forms of its requirement: the false form is the one
                        // saved and the true form is the one validated.
                        Ws_AcctReq req = av.getReq(false);
                        Ws_AcctReq reqFull = av.getReq(true);
                        String msg = null;
                        // The first invalid requirement shows a dialog and ends the click, so acct
                        // keeps its earlier requirement list.
                        if (!validateReq(reqFull)) {
                            msg = "Requirement " + req.getDesc() + " value is invalid";
                        }
                        if (msg != null) {
                            MessageDlg dlg = new MessageDlg(getActivity());
                            dlg.show("Requirement error", msg);
                            return;
                        } else {
                            reqs.add(req);
                        }
                    }
                }

                // Only AcctReqView children contribute, in container order, and their requirements
                // replace the account's whole list.
                if (acct != null) {
                    acct.setReqs(reqs);
                    hideKeyboard();
                    listener.onSaveButtonPressed(acct, mode);
                }
            }



        }
    };

    /**
     * A null requirement is invalid, and one with ask false is always valid. An asked, mandatory
     * requirement with a null or empty value is invalid. A validated requirement with a value and
     * options must match an option ignoring case, and the value is rewritten to that option: with
     * options BUSINESS and PERSONAL, "business" becomes "BUSINESS" and is valid, while "other"
     * matches nothing and is invalid. Every other case, such as an empty non-mandatory value or an
     * empty option list, is valid.
     */
    private boolean validateReq(Ws_AcctReq req){

        boolean valid = false;
        if (req != null){
            if (!req.isAsk()){
                valid = true;
            } else if (req.isMust() && (req.getValue() == null || req.getValue().isEmpty())){
                valid = false;
            } else if (req.isValidate() && req.getValue() != null && !req.getValue().isEmpty()
                    && req.getOptions() != null && !req.getOptions().isEmpty()){
                // value must match one of the options; normalize it to the option's spelling
                for (String option: req.getOptions()){
                    if (option.equalsIgnoreCase(req.getValue())){
                        req.setValue(option);
                        valid = true;
                        break;
                    }
                }
            } else {
                valid = true;
            }
        }

        return valid;
    }

    private void showProgress(boolean show){
        // Progress is shown or hidden only when the host activity implements IProgressActivity;
        // otherwise the call does nothing.
        if (getActivity() instanceof IProgressActivity){
            if (show){
                ((IProgressActivity) getActivity()).showProgress(null, 0, null);
            } else {
                ((IProgressActivity) getActivity()).hideProgress();
            }
        }
    }



    /**
     * Clears the container, then adds one AcctReqView per requirement in list order. When the
     * account's display id is "5303", the requirement with sequence 5 keeps only the options whose
     * trimmed text is BUSINESS or PERSONAL. Null options are kept.
     */
    private void initReqViews(List<Ws_AcctReq> reqs){

        viewContainer.removeAllViews();

        for (Ws_AcctReq req: reqs){
            if (acct != null){
                if ("5303".equals(acct.getAccountDispId())){
                    if (req.getSeq().intValue() == 5){
                        if (req.getOptions() != null){
                            // Removing through the iterator edits the requirement's own option
                            // list in place, and it avoids a ConcurrentModificationException
                            // during the loop.
                            Iterator<String> it = req.getOptions().iterator();
                            while(it.hasNext()){
                                String str = it.next();
                                if (str != null){
                                    if (!"BUSINESS".equals(str.trim())
                                        && !"PERSONAL".equals(str.trim())){
                                        it.remove();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            AcctReqView view = new AcctReqView(getActivity());
            view.setReq(req);
            viewContainer.addView(view);
        }

    }

    @Override
    public void refresh() {  }

    /**
     * Takes effect only if called before onCreateView, which is the only place the record is read.
     */
    public void setPaymentObj(PaymentObj pObj){
        paymentObj = pObj;
    }

    /**
     * Hides the soft keyboard for the editor window of each requirement view that has a window
     * token. It calls getActivity, so the fragment must be attached.
     */
    private void hideKeyboard(){

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (viewContainer != null && viewContainer.getChildCount() > 0) {
                for (int i = 0; i < viewContainer.getChildCount(); i++) {
                    View view = viewContainer.getChildAt(i);
                    if (view instanceof AcctReqView) {
                        AcctReqView av = (AcctReqView) view;
                        if (av.getEditorFieldWindowToken() != null){
                            imm.hideSoftInputFromWindow(av.getEditorFieldWindowToken(), 0);
                        }
                    }
                }
            }

    }

    public AccountEditorFragmentMode getMode() {
        return mode;
    }

    public void setMode(AccountEditorFragmentMode mode) {
        this.mode = mode;
    }

    public AccountEditorFragmentListener getListener() {
        return listener;
    }

    public void setListener(AccountEditorFragmentListener listener) {
        // A null listener is replaced by the do-nothing default.
        this.listener = listener == null ? DEFAULT_LISTENER : listener;
    }

    @Override
    public void saveCurrentData() {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        boolean handled = true;
        // The home item triggers the host activity's onBackPressed(true) and is reported as
        // handled; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            getFOPActivity().onBackPressed(true);
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


}
