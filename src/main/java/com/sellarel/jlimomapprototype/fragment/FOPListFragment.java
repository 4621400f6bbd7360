/*
 * Shows the signed-in customer's forms of payment in a list and acts on taps and swipes according
 * to the host activity's current mode. Each resume or refresh starts a background thread that
 * fetches payments from the server through PaymentUtils, rebuilds this customer's cached rows in
 * DbProvider, reads them back and filters them into paymentObjList. View changes go through a
 * Handler back to the thread that built the fragment. Taps and swipe buttons become select,
 * set-default, remove or edit-account calls on the FOP activity. setShowAddPayment is read in
 * onCreateView and setParentAccount in onResume and the loader, so each takes effect only if
 * called before those run.
 */
package com.sellarel.jlimomapprototype.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.IFOPActivity;
import com.sellarel.jlimomapprototype.adapter.PaymentInfoAdapter;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.dialog.StringListDlg;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.PaymentUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.ws.obj.payment.Ws_Payment;
import com.sellarel.ws.obj.payment.Ws_Payments;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FOPListFragment extends FOPFragment implements PaymentInfoAdapter.SwipeActionInterface{
    public static final String TAG = FOPListFragment.class.getCanonicalName();

    private TrButton addPaymentBtn;
    private ListView listView;
    private ProgressBar progressBar;
    private PaymentInfoAdapter adapter;
    private TrRobotoTextView paymentText;
    /**
     * Read only in onCreateView: true shows the add button and hides paymentText, false does the
     * reverse.
     */
    private boolean showAddPayment = true;
    /**
     * When set, the list keeps only payment types this account allows, the title shows its display
     * id, and a single remaining entry is selected automatically.
     */
    private Ws_MobileAccount parentAcct = null;

    /**
     * Bound to the looper of the thread that constructs the fragment; the loader thread posts
     * every view change through it.
     */
    private Handler handler = new Handler();

    /**
     * The same instance is passed to every setAdapter call, so clearing and refilling it changes
     * the data the adapter was first given.
     */
    private List<PaymentObj> paymentObjList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fop_list, container, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.fop_list_progress);
        progressBar.setVisibility(View.VISIBLE);

        paymentText = (TrRobotoTextView) rootView.findViewById(R.id.fop_list_add_payment_for_account_tv);

        addPaymentBtn = (TrButton) rootView.findViewById(R.id.fop_list_add_payment_btn);
        addPaymentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFOPActivity().addPayment();
            }
        });
        // The add button and paymentText are mutually exclusive: exactly one of them is visible.
        addPaymentBtn.setVisibility(showAddPayment ? View.VISIBLE : View.GONE);

        paymentText.setVisibility(!showAddPayment ? View.VISIBLE : View.GONE);

        listView = (ListView) rootView.findViewById(R.id.fop_list_listview);
        listView.setOnItemClickListener(onItemClickListener);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.print(TAG, "onResume() ");

        //  reset title with account display id
        if (parentAcct != null && getFOPActivity() != null) {
            getFOPActivity().setActivityTitle(parentAcct.getAccountDispId() + " charge options");
        }

        // The list is rebuilt from the server on every resume, not only on first display.
        loadPaymentList();
    }

    /**
     * Loads the payment list on a background thread.
     */
    private void loadPaymentList() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                loadPaymentListInternal();
            }
        });
        t.start();
    }

    private void loadPaymentListInternal() {
        // Safe to call from the loader thread, because showProgress only posts to the handler.
        showProgress(true);
        // Only a profile with a positive customer id is fetched from the server; a missing profile
        // or an id of zero or less falls to the offline cash-only branch below.
        if (AppState.getCurrentProfile(getActivity()) != null
                && AppState.getCurrentProfile(getActivity()).getCustId() > 0) {
            PaymentUtils.getPayments(getActivity(), AppState.getCurrentProfile(getActivity()).getCustId(), new PaymentUtils.GetPaymentsCallback() {
                @Override
                public void onSuccess(Ws_Payments payments) {
                    // cache them in the db
                    DbProvider db = new DbProvider(getActivity());
                    // Clears this customer's cached rows first, so the list read back below holds
                    // only what this response saves.
                    db.deletePayments(AppState.getCurrentProfile(getActivity()).getCustId());

                    boolean paymentsFound = false;
                    boolean defaultFound = false;
                    // Credit Cards in car
                    boolean ccInCar = payments.isCcInCar();
                    // Card in car replaces stored cards: either the real cards are saved or one
                    // synthetic "Credit Card in Car" row is, never both.
                    if (!ccInCar) {
                        boolean showAllCreditCards = AppState.getInitParameters(getActivity()).isShowAllCreditCards();
                        boolean ccEnabled = AppState.getInitParameters(getActivity()).isEnableCCFOP();
                        PaymentObj pObj;
                        if (payments.getCreditCards() != null && !payments.getCreditCards().isEmpty() && ccEnabled) {
                            for (Ws_Payment payment : payments.getCreditCards()) {
                                if (!payment.isCreditCard() || payment.getCreditCardInfo() == null) {
                                    continue;
                                }

                                // Example: with showAllCreditCards false, a card whose source code
                                // is not "W" is skipped when parentAcct is null but kept when a
                                // parent account is set.
                                if (showAllCreditCards
                                        // otherwise only "W" source cards, or any card when opened for an account
                                        || !showAllCreditCards && "W".equals(payment.getCreditCardInfo().getSourceCd())
                                        || !showAllCreditCards && parentAcct != null) {

                                    pObj = new PaymentObj();
                                    if (payment.getIsDefault()) {
                                        defaultFound = true;
                                    }
                                    pObj.setDefault(payment.getIsDefault());
                                    pObj.setDisplayStr(payment.getCreditCardInfo().getDisplayNumber());
                                    pObj.setFopSeqNum(payment.getSeqInt());
                                    pObj.setPaymentType(payment.getType());
                                    db.savePayment(AppState.getCurrentProfile(getActivity()).getCustId(), pObj);
                                    paymentsFound = true;
                                }
                            }
                        }
                    } else {
                        // if ccInCar is true add a fake record that indicates this user can select 'Credit Card in Car'
                        PaymentObj pObj = new PaymentObj();
                        pObj.setDefault(false);
                        pObj.setDisplayStr("Credit Card in Car");
                        // A negative sequence number marks this synthetic row; the remove checks
                        // below require a sequence of zero or more, so it can never be removed.
                        pObj.setFopSeqNum(-98);
                        pObj.setPaymentType("CC");
                        db.savePayment(AppState.getCurrentProfile(getActivity()).getCustId(), pObj);
                    }

                    // check if cash is enabled if so add that as a data point also
                    if (payments.isCashEnabled() && AppState.getInitParameters(getActivity()).isEnableCashFOP()) {
                        PaymentObj pObj = new PaymentObj();
                        // Cash becomes the default when no card was saved, no saved card was
                        // flagged default, or card in car is on. Example: two saved cards, neither
                        // default, gives paymentsFound true and defaultFound false, so cash is
                        // default.
                        pObj.setDefault(!paymentsFound || !defaultFound || ccInCar);
                        pObj.setDisplayStr("CASH");
                        pObj.setFopSeqNum(-99);
                        pObj.setPaymentType("CA");
                        db.savePayment(AppState.getCurrentProfile(getActivity()).getCustId(), pObj);
                    }
                    // load accounts
                    if (payments.getAccounts() != null && !payments.getAccounts().isEmpty()) {
                        for (Ws_MobileAccount acct : payments.getAccounts()) {
                            // Accounts go through a savePayment overload that takes a
                            // Ws_MobileAccount, so they reach the list only by being read back
                            // from the database.
                            db.savePayment(AppState.getCurrentProfile(getActivity()).getCustId(), acct);
                        }
                    }

                    // load db payments
                    List<PaymentObj> list = db.getPaymentObjList(AppState.getCurrentProfile(getActivity()).getCustId());
                    paymentObjList.clear();

                    // when opened for an account, keep only the payments that account allows
                    for (Iterator<PaymentObj> it = list.iterator(); it.hasNext(); ) {
                        PaymentObj item = it.next();
                        if (parentAcct != null) {
                            // An entry is dropped when the parent account does not allow its type.
                            // Example: a parent that is not a cash account drops "CA"; a "CH"
                            // entry survives only if the parent is a charge account and its
                            // display id is null or equals the entry's display string.
                            if (("CA".equals(item.getPaymentType()) && !parentAcct.isCashAccount())
                                    ||
                                    ("CC".equals(item.getPaymentType()) && !parentAcct.isCcInCar())
                                    ||
                                    (("VI".equals(item.getPaymentType()) || "MC".equals(item.getPaymentType()) || "DC".equals(item.getPaymentType()) || "AE".equals(item.getPaymentType())) && !parentAcct.isCcAccount())
                                    ||
                                    ("CH".equals(item.getPaymentType()) && (!parentAcct.isChargeAccount() || (parentAcct.getAccountDispId() != null && !parentAcct.getAccountDispId().equals(item.getDisplayStr()))))) {
                                continue;
                            }
                            paymentObjList.add(item);
                        } else {
                            paymentObjList.add(item);
                        }
                    }

                    if (parentAcct != null) {

                        // Exactly one remaining entry is passed with clickZero, which acts as a
                        // tap on it instead of waiting for the user.
                        if (paymentObjList.size() > 1) {
                            setAdapter(paymentObjList, true);

                        } else if (paymentObjList.size() == 1) {
                            setAdapter(paymentObjList, true, true);

                        } else {
                            setAdapter(paymentObjList, true);
                        }

                    } else {
                        // Applies only without a parent account, and only when the init parameter
                        // asks to hide cards and cash once any account exists.
                        if (getContext() != null && AppState.getInitParameters(getContext()).isNotShowCCAndCAWhenAccountAdded()) {
                            // Hide CC and CA when an account is added
                            boolean hasAccount = false;
                            for (PaymentObj pObj : paymentObjList) {
                                if (PaymentUtils.isAccount(pObj.getPaymentType())) {
                                    hasAccount = true;
                                    break;
                                }
                            }
                            if (hasAccount) {
                                for (Iterator<PaymentObj> it2 = paymentObjList.iterator(); it2.hasNext();) {
                                    PaymentObj pObj = it2.next();
                                    // Example with an account present: in edit mode a "VI" card is
                                    // kept and "CA" removed; in any other mode every non-account
                                    // entry is removed.
                                    if (pObj.getPaymentType() != null && PaymentUtils.isAccount(pObj.getPaymentType())) {
                                        // Keep accounts
                                    } else if (getFOPActivity().getCurrentMode() == IFOPActivity.MODE_EDIT && !"CA".equals(pObj.getPaymentType())) {
                                        // Keep everything except cash in edit mode
                                    } else {
                                        it2.remove();
                                    }
                                }
                            }
                        }
                        setAdapter(paymentObjList, true);
                    }
                }

                @Override
                public void onError(String msg) {
                    new MessageDlg(getActivity()).show("Error", "Can not load payments from server " + msg);
                    showProgress(false);
                }

            });

        } else {
            DbProvider db = new DbProvider(getActivity());
            // Without a profile the cache is cleared under id -1, the same id the cash row below
            // is saved under.
            db.deletePayments(AppState.getCurrentProfile(getActivity()) != null ? AppState.getCurrentProfile(getActivity()).getCustId() : -1);

            // Offline list: a single default cash entry when cash is enabled, otherwise empty.
            if (AppState.getInitParameters(getActivity()).isEnableCashFOP()) {
                PaymentObj pObj = new PaymentObj();
                pObj.setDefault(true);
                pObj.setDisplayStr("CASH");
                pObj.setFopSeqNum(-99);
                pObj.setPaymentType("CA");
                db.savePayment(-1, pObj);
                paymentObjList.clear();
                paymentObjList.add(pObj);

            } else {
                paymentObjList.clear();
            }

            // hideProgressBar is false here, but the runnable still ends with showProgress(false),
            // so the spinner is hidden either way.
            setAdapter(paymentObjList, false);
        }

    }

    /**
     * Refreshes the list without auto-selecting an entry.
     */
    private void setAdapter(final List<PaymentObj> pObjList, final boolean hideProgressBar) {
        setAdapter(pObjList, hideProgressBar, false);
    }

    /**
     * Runs on the handler's thread. The adapter is built only on the first call; later calls
     * ignore pObjList and only refresh, which works because every caller passes paymentObjList
     * itself.
     */
    private void setAdapter(final List<PaymentObj> pObjList, final boolean hideProgressBar, final boolean clickZero) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter == null) {
                    adapter = new PaymentInfoAdapter(getActivity(), pObjList, parentAcct != null ? parentAcct.getAccountDispId() : null);
                    adapter.setCallBack(FOPListFragment.this);

                    if (hideProgressBar) {
                        progressBar.setVisibility(View.GONE);
                    }

                    listView.setAdapter(adapter);

                    // The swipe flag is set only when the adapter is created, so a later change of
                    // mode does not re-enable or disable swipes.
                    if (getFOPActivity().getCurrentMode() != IFOPActivity.MODE_EDIT) {
                        // disable swipes outside edit mode
                        adapter.isSwipeActive = false;
                    }
                }

                if (adapter != null) {
                    // Recomputed on every post, because the list contents can change between
                    // loads.
                    adapter.setOnlyAccountCanBeSetToDefault(getContext() != null &&
                            AppState.getInitParameters(getContext()).isNotShowCCAndCAWhenAccountAdded() && isHasAccount());
                    if (!clickZero) {
                        adapter.notifyDataSetChanged();
                    } else {
                        // Passes null for parent and view; the listener reads only the position,
                        // so this acts as a tap on the first entry. In this branch
                        // notifyDataSetChanged is not called.
                        onItemClickListener.onItemClick(null, null, 0, 0);
                    }
                }

                // Every post ends with the list visible and the spinner hidden.
                showProgress(false);
            }
        });
    }

    /**
     * Scans the current list and returns true at the first entry whose type PaymentUtils treats as
     * an account; an empty list gives false.
     */
    private boolean isHasAccount() {
        if (paymentObjList != null && paymentObjList.size() > 0) {
            for (PaymentObj pObj:paymentObjList) {
                if (PaymentUtils.isAccount(pObj.getPaymentType())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The list and the spinner are shown one at a time; posting lets the loader thread call this.
     */
    private void showProgress(final boolean show) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    listView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Does nothing: this screen has no unsaved input.
     */
    @Override
    public void saveCurrentData() {

    }

    @Override
    public void refresh() {
        // Starts the same background reload that onResume runs.
        loadPaymentList();
    }

    public boolean isShowAddPayment() {
        return showAddPayment;
    }

    public void setShowAddPayment(boolean showAddPayment) {
        this.showAddPayment = showAddPayment;
    }

    /**
     * Select mode picks the payment (charge accounts go through an account check); the
     * select-for-account mode always picks it; edit mode opens an options dialog.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PaymentObj pObj = adapter.getItem(position);

            if (getFOPActivity().getCurrentMode() == IFOPActivity.MODE_SELECT) {
                // select mode - select the clicked payment
                if ("CH".equals(pObj.getPaymentType())) {
                    // A raw text match on the stored JSON: a charge account whose JSON contains
                    // exactly this fragment is ignored on tap, and a different spacing of the same
                    // field would not match.
                    if (!pObj.getJsonObj().contains("\"activeForUser\":false")) {
                        getFOPActivity().checkAccountReqAndFop(pObj);
                    }
                } else {
                    getFOPActivity().selectPayment(pObj);
                }

            } else if (getFOPActivity().getCurrentMode()  == IFOPActivity.MODE_SELECT_FOP_FOR_ACCOUNT) {
                // add mode - follow the add flow
                getFOPActivity().selectPayment(pObj);

            } else if (getFOPActivity().getCurrentMode() == IFOPActivity.MODE_EDIT) {
                List<String> options = new ArrayList<String>();

                // Credit Card in Car
                if (pObj.getPaymentType().equals("CC")) {
                    // Card in car offers no edit options at all.
                    return;

                } else {
                    // check if default
                    if (!pObj.isDefault()) {
                        options.add("Set default");
                    }

                    boolean disablePaymentRemove = false;

                    // charge account options
                    if (pObj.getPaymentType().equals("CH")) {
                        Ws_MobileAccount acct = null;
                        try {
                            acct = GsonUtils.fromJson(pObj.getJsonObj(), Ws_MobileAccount.class);
                        } catch (Exception e) {
                            // A parse failure leaves acct null, which hides "Edit account" and
                            // leaves removal allowed.
                            e.printStackTrace();
                        }

                        if (acct != null && acct.getReqs() != null && !acct.getReqs().isEmpty()) {
                            // do not show 'Edit account' for account 5000 in company UTOG
                            if (!"5000".equals(acct.getAccountDispId()) ||
                                    !"UTOG".equals(AppState.getInitParameters(getActivity()).getSystemCompany()) ) {
                                options.add("Edit account");
                            }

                        }

                        // account 5000 in company UTOG cannot be removed
                        if (acct != null && "5000".equals(acct.getAccountDispId()) &&
                                "UTOG".equals(AppState.getInitParameters(getActivity()).getSystemCompany())) {
                            disablePaymentRemove = true;
                        }
                    }

                    //if this is cash we don't allow removal
                    if (!"CA".equals(pObj.getPaymentType()) && !disablePaymentRemove) {
                        options.add("Remove payment");
                    }

                    // An empty option list shows no dialog. Example: the default cash entry gets
                    // neither "Set default" nor "Remove payment", so nothing opens.
                    if (!options.isEmpty()) {
                        StringListDlg dlg = new StringListDlg(getActivity());
                        dlg.show(options, new StringListDlg.Callback() {
                            @Override
                            public void onOk(int position, String text) {
                                if ("Set default".equals(text)) {
                                    // Cash is never passed itself: the stored default is looked up
                                    // and, if it is a saved payment with a positive sequence or a
                                    // charge account, passed with false.
                                    if (pObj.getPaymentType().equals("CA")) {
                                        DbProvider db = new DbProvider(getActivity());
                                        PaymentObj pObjDefault = db.getDefaultPayment(AppState.getCurrentProfile(getActivity()).getCustId());
                                        if (pObjDefault.getFopSeqNum() > 0 || pObjDefault.getPaymentType().equals("CH")) {
                                            getFOPActivity().setPaymentDefault(pObjDefault, false);
                                        }
                                    } else {
                                        getFOPActivity().setPaymentDefault(pObj, true);
                                    }

                                } else if ("Remove payment".equals(text)) {
                                    // && binds before ||, so a "CH" entry always passes; any other
                                    // type needs a sequence of zero or more and must not be "CA"
                                    // or "CC".
                                    if (pObj.getFopSeqNum() >= 0 && !pObj.getPaymentType().equals("CA") && !pObj.getPaymentType().equals("CC")
                                            || pObj.getPaymentType().equals("CH")) {
                                        getFOPActivity().removePayment(pObj);
                                    }
                                } else if ("Edit account".equals(text)) {
                                    if (pObj.getPaymentType().equals("CH")) {
                                        getFOPActivity().editAccount(pObj, AccountEditorFragment.AccountEditorFragmentMode.EDIT);
                                    }
                                }
                            }
                        });
                    }
                }
            }

        }
    };

    /**
     * Call before onResume so the title, the filter and the single-entry auto-select see the
     * account.
     */
    public void setParentAccount(Ws_MobileAccount acct) {
        this.parentAcct = acct;
    }

    @Override
    public void onCallBack(PaymentInfoAdapter.SwipeButtonType buttonType, Integer position) {

        // The position Integer is unboxed into getItem, so a null position throws.
        PaymentObj pObj = adapter.getItem(position);

        if (buttonType == PaymentInfoAdapter.SwipeButtonType.SET_DEFAULT) {
            if (pObj.getPaymentType().equals("CA")) {
                DbProvider db = new DbProvider(getActivity());
                PaymentObj pObjDefault = db.getDefaultPayment(AppState.getCurrentProfile(getActivity()).getCustId());
                // Same rule as the dialog: cash itself is never passed; the current default is
                // passed with false.
                if (pObjDefault.getFopSeqNum() > 0 || pObjDefault.getPaymentType().equals("CH")) {
                    getFOPActivity().setPaymentDefault(pObjDefault, false);
                }
            } else {
                getFOPActivity().setPaymentDefault(pObj, true);
            }
        }

        if (buttonType == PaymentInfoAdapter.SwipeButtonType.DELETE) {
            // Same removal rule as the dialog: "CH" always passes, other types need a sequence of
            // zero or more and must not be cash or card in car.
            if (pObj.getFopSeqNum() >= 0 && !pObj.getPaymentType().equals("CA") && !pObj.getPaymentType().equals("CC")
                    || pObj.getPaymentType().equals("CH")) {
                getFOPActivity().removePayment(pObj);
            }
        }

        if (buttonType == PaymentInfoAdapter.SwipeButtonType.EDIT) {
            // Only charge accounts can be edited; the edit swipe on other types does nothing.
            if (pObj.getPaymentType().equals("CH")) {
                getFOPActivity().editAccount(pObj, AccountEditorFragment.AccountEditorFragmentMode.EDIT);
            }
        }
    }
}
