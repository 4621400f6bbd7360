/*
 * A RelativeLayout panel that shows a reservation's form of payment and price, and lets the user
 * open a payment picker or a fare breakdown. On construction it inflates its layout, wires the
 * click handlers and starts a background load that fills paymentObjList from the payment service
 * and a local database cache, ending with a synthetic "Manage Payments" entry. Callers push
 * reservation data in through setPaymentInfo and setPriceToDisplay. showProgressBar and
 * hideProgressBar are meant to be called in pairs, because a counter decides when the price and
 * info icon reappear. User choices leave through the listener, which falls back to a no-op
 * default, and fare-detail taps go through the callback.
 */
package com.sellarel.jlimomapprototype.view.movingpanelviews;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSummaryItemType;
import com.sellarel.jlimomapprototype.dialog.PaymentOptionsDlg;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.PaymentUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
import com.sellarel.jlimomapprototype.view.IReservationOptionChangeView;
import com.sellarel.jlimomapprototype.view.IconView;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.ws.obj.Ws_Fare;
import com.sellarel.ws.obj.Ws_MiscCharge;
import com.sellarel.ws.obj.car.Ws_CarPrice;
import com.sellarel.ws.obj.payment.Ws_Payment;
import com.sellarel.ws.obj.payment.Ws_Payments;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PaymentOptionsMovingPanelView extends RelativeLayout implements IReservationOptionChangeView {

    public static final String TAG = PaymentOptionsMovingPanelView.class.getCanonicalName();
    /**
     * Shared no-op listener; the field below starts with it and the setter maps null back to it,
     * so the listener calls in this class need no null checks.
     */
    private static final PaymentOptionsMovingPanelViewListener DEFAULT_LISTENER = new SimpleRSPaymentOptionsViewListener();
    private PaymentOptionsMovingPanelViewListener listener = DEFAULT_LISTENER;
    /**
     * Icon sizes are in dp and are converted to pixels with DisplayUtils.dp2pixel each time an
     * icon is loaded.
     */
    private final long ICON_SIZE_DP = 18;
    private final long ICON_TYPE_OF_PAYMENT_SIZE_DP = 30;
    /**
     * Id given to the synthetic "Manage Payments" entry that addManagePaymentsOption appends.
     */
    private final long MANAGE_PAYMENT_OBJ_ID = 9999;
    private TrTextView paymentOptionsTextView;
    private TrTextView paymentAccountOptionsTextView;
    private TrTextView priceTextView;
    private ImageView paymentOptionIcon;
    private ImageView paymentAccountOptionIcon;
    private ImageView paymentOptionDollarIcon;
    private RelativeLayout paymentOptionsLayout;
    private IconView infoIconView;
    private RelativeLayout ccCashAccountLayoutWrapper;
    private RelativeLayout priceTouchArea;
    /**
     * Fare behind the shown price, rebuilt by setPriceToDisplay; while it is null, the price tap
     * does nothing and hideProgressBar keeps the info icon hidden.
     */
    private Ws_Fare fare = null;
    private PaymentMovingViewInterface callback;
    /**
     * True only when the init parameters mark isLegend and the reservation is a FOP company
     * account; it suppresses the fare dialog and the info icon.
     */
    private boolean lagendsAndFOPCompAccount = false;
    /**
     * Entries offered by the picker dialog. It is empty until the first background load finishes,
     * and after a successful load its last entry is the "Manage Payments" item.
     */
    private List<PaymentObj> paymentObjList = new ArrayList<PaymentObj>();
    private ProgressBar progressBar;
    private View.OnClickListener paymentOptionOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tap is ignored only when a context exists, isNotShowCCAndCAWhenAccountAdded is
            // on, no profile with a positive customer id is present, and the device account is
            // valid; in every other case it proceeds.
            if (getContext() == null || !AppState.getInitParameters(getContext()).isNotShowCCAndCAWhenAccountAdded() || (AppState.getCurrentProfile(getContext()) != null && AppState.getCurrentProfile(getContext()).getCustId() > 0) || !DeviceUtils.getAccount(getContext()).isValid()) {
                // An empty list means the load has not finished yet, so the user is sent straight
                // to payment management instead of an empty picker.
                if (paymentObjList.isEmpty()) {
                    listener.onManagePaymentSelected(false);
                } else {
                    openSelectPaymentDialog();
                }
            }
        }
    };
    /**
     * Last value given to setPriceToView: -1 when there is no price, and 1 as a placeholder for
     * legend company accounts.
     */
    private double priceToDisplay = 0;
    /**
     * Number of showProgressBar calls not yet matched by hideProgressBar; the setter clamps it at
     * 0.
     */
    private int callCounterForProgressBar = 0;
    /**
     * No-op used by getCallback when no fare dialog callback has been set.
     */
    private PaymentMovingViewInterface DEFAULT_CALLBACK = new PaymentMovingViewInterface() {
        @Override
        public void openFareDescDialog(Ws_Fare fare) {
        }
    };

    public void setPaymentFareDialogListener(PaymentMovingViewInterface callback) {
        this.callback = callback;
    }

    public PaymentOptionsMovingPanelView(Context context) {
        super(context);
        init();
    }

    public PaymentOptionsMovingPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PaymentMovingViewInterface getCallback() {
        // Never returns null, so click handlers can call it directly.
        return callback == null ? DEFAULT_CALLBACK : callback;
    }

    /**
     * Finds every view before anything reads it, then starts the payment load last. The price text
     * and the account row start hidden until setPriceToDisplay or setAccountInfo reveals them.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.payment_options_moving_panel_view, this);
        paymentOptionsTextView = (TrTextView) rootView.findViewById(R.id.payment_options_text_view_moving_panel_view);
        paymentOptionsTextView.setTrHint("Select payment");
        paymentOptionIcon = (ImageView) rootView.findViewById(R.id.payment_options_icon_moving_panel_view);
        paymentAccountOptionIcon = (ImageView) rootView.findViewById(R.id.payment_options_icon_account_moving_panel_view);
        paymentAccountOptionsTextView = (TrTextView) rootView.findViewById(R.id.payment_options_account_text_view_moving_panel_view);
        paymentAccountOptionsTextView.setTrText("Select payment");
        progressBar = (ProgressBar) rootView.findViewById(R.id.payment_options_amount_progressbar);
        progressBar.setVisibility(View.GONE);

        infoIconView = (IconView) rootView.findViewById(R.id.info_icon_payment_view);
        infoIconView.setIcon("rs_more_info.png");
        paymentOptionsLayout = (RelativeLayout) rootView.findViewById(R.id.payment_options_payment_layout);

        priceTouchArea = (RelativeLayout) rootView.findViewById(R.id.price_touch_area_payment_view);
        priceTouchArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same three conditions that hideProgressBar uses for the info icon, so the
                // price is tappable exactly when the icon would be shown.
                if (fare != null && priceToDisplay > 0 && !isLegendsAndFOPCompanyAccount()) {
                    getCallback().openFareDescDialog(fare);
                }
            }
        });

        ccCashAccountLayoutWrapper = (RelativeLayout) rootView.findViewById(R.id.cc_cash_account_wrapper);
        // The wrapper and the payment row share one listener, so a tap on either area behaves the
        // same.
        ccCashAccountLayoutWrapper.setOnClickListener(paymentOptionOnClickListener);

        priceTextView = (TrTextView) rootView.findViewById(R.id.prices_text_view_payment_options);
        priceTextView.setVisibility(View.GONE);
        priceTextView.setTextColor(Color.BLACK);

        paymentOptionsTextView.setTextColor(Color.BLACK);
        paymentAccountOptionsTextView.setTextColor(Color.BLACK);
        paymentOptionDollarIcon = (ImageView) rootView.findViewById(R.id.payment_option_icon);
        paymentOptionDollarIcon.setImageDrawable(IconUtils.recolorIcon(getContext(), "dollar_icon.png"));
        paymentAccountOptionIcon.setVisibility(View.GONE);
        paymentAccountOptionsTextView.setVisibility(View.GONE);
        paymentOptionsLayout.setOnClickListener(paymentOptionOnClickListener);

        paymentOptionsTextView.setAlpha(1f);
        paymentAccountOptionsTextView.setAlpha(1f);
        // Runs from the constructor, so the list starts loading as soon as the view exists.
        loadCCList();
    }

    public void openSelectPaymentDialog() {
        openSelectPaymentDialog(null);
    }

    /**
     * A non-empty title selects the titled dialog constructor; null or "" uses the plain one.
     * Choosing a card or an account reports true to the callback; choosing payment management or
     * cancelling reports false. Dismissal reports nothing.
     */
    public void openSelectPaymentDialog(String title, final SelectedPaymentDialogCallback callback) {
        if (getContext() != null) {
            PaymentOptionsDlg paymentDialog;
            if (title != null && !title.isEmpty()) {
                paymentDialog = new PaymentOptionsDlg(getContext(), title, true);
            } else {
                paymentDialog = new PaymentOptionsDlg(getContext());
            }
            if(paymentDialog != null) {
                // The dialog receives the live paymentObjList, including the trailing "Manage
                // Payments" entry.
                paymentDialog.show(paymentObjList, new PaymentOptionsDlg.Callback() {
                    @Override
                    public void onOk(PaymentObj payment) {
                        listener.onCreditCardSelected(payment);
                        if (callback != null)
                            callback.onDialogDissmised(true);
                    }

                    @Override
                    public void onAccountOk(PaymentObj childPayment) {
                        listener.onAccountSelected(childPayment);
                        if (callback != null)
                            callback.onDialogDissmised(true);
                    }

                    @Override
                    public void onManagePayments() {
                        listener.onManagePaymentSelected(false);
                        if (callback != null)
                            callback.onDialogDissmised(false);
                    }

                    @Override
                    public void onDismiss() {

                    }

                    @Override
                    public void onCancel() {
                        if (callback != null)
                            callback.onDialogDissmised(false);
                    }
                });
            }
        }
    }

    public void openSelectPaymentDialog(SelectedPaymentDialogCallback callback) {
        openSelectPaymentDialog(null, callback);
    }

    // Loads the payment list off the UI thread
    private void loadCCList() {
        // Each call starts a new thread, so refresh and init each trigger their own load.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                reloadCCList();
            }
        });
        t.start();
    }

    /**
     * With a profile whose customer id is positive, fetches payments from the service and rebuilds
     * that customer's cached rows. Without one, it clears the cache and posts a list holding at
     * most a cash entry.
     */
    private void reloadCCList() {
        if (AppState.getCurrentProfile(getContext()) != null && AppState.getCurrentProfile(getContext()).getCustId() > 0) {
            PaymentUtils.getPayments(getContext(), AppState.getCurrentProfile(getContext()).getCustId(), new PaymentUtils.GetPaymentsCallback() {
                @Override
                public void onSuccess(Ws_Payments allPayments) {
                    DbProvider db = new DbProvider(getContext());
                    // Old rows for this customer are removed first, so the list read back below
                    // reflects only this response.
                    db.deletePayments(AppState.getCurrentProfile(getContext()).getCustId());
                    boolean defaultFound = false;
                    boolean paymentsFound = false;
                    boolean ccInCar = allPayments.isCcInCar();
                    // When the service reports card-in-car, individual cards are skipped and one
                    // synthetic card entry with sequence -98 is saved in their place.
                    if (!ccInCar) {
                        boolean showAllCreditCards = AppState.getInitParameters(getContext()).isShowAllCreditCards();
                        boolean ccEnabled = AppState.getInitParameters(getContext()).isEnableCCFOP();
                        if (allPayments.getCreditCards() != null && !allPayments.getCreditCards().isEmpty() && ccEnabled) {
                            for (Ws_Payment payment : allPayments.getCreditCards()) {
                                // A card needs its card info. When showAllCreditCards is off, only
                                // cards whose source code is "W" pass.
                                if (payment.isCreditCard() && payment.getCreditCardInfo() != null && (showAllCreditCards || !showAllCreditCards && "W".equals(payment.getCreditCardInfo().getSourceCd()))) {
                                    PaymentObj pObj = new PaymentObj();
                                    if (payment.getIsDefault()) {
                                        defaultFound = true;
                                    }
                                    pObj.setDefault(payment.getIsDefault());
                                    pObj.setDisplayStr(payment.getCreditCardInfo().getDisplayNumber());
                                    pObj.setFopSeqNum(payment.getSeqInt());
                                    pObj.setPaymentType(payment.getType());
                                    db.savePayment(AppState.getCurrentProfile(getContext()).getCustId(), pObj);
                                    paymentsFound = true;
                                }
                            }
                        }
                    } else {
                        PaymentObj pObj = new PaymentObj();
                        pObj.setDefault(false);
                        pObj.setDisplayStr("Credit Card in Car");
                        pObj.setFopSeqNum(-98L);
                        pObj.setPaymentType("CC");
                        db.savePayment(AppState.getCurrentProfile(getContext()).getCustId(), pObj);
                    }
                    if (allPayments.isCashEnabled() && AppState.getInitParameters(getContext()).isEnableCashFOP()) {
                        PaymentObj pObj = new PaymentObj();
                        // Cash becomes default when no card was saved, no saved card is default,
                        // or card-in-car is on. For example, two cards with neither default gives
                        // defaultFound false, so cash is default; one default card without
                        // card-in-car makes cash non-default.
                        pObj.setDefault(!paymentsFound || !defaultFound || ccInCar ? true : false);
                        pObj.setDisplayStr("CASH");
                        // Sequence -99 marks the cash entry, as -98 marks card-in-car.
                        pObj.setFopSeqNum(-99L);
                        pObj.setPaymentType("CA");
                        db.savePayment(AppState.getCurrentProfile(getContext()).getCustId(), pObj);
                    }

                    if (allPayments.getAccounts() != null && !allPayments.getAccounts().isEmpty()) {
                        for (Ws_MobileAccount acct : allPayments.getAccounts()) {
                            // Accounts go through the savePayment overload that takes a
                            // Ws_MobileAccount.
                            db.savePayment(AppState.getCurrentProfile(getContext()).getCustId(), acct);
                        }
                    }
                    // The list is read back from the database, so its order and contents come from
                    // DbProvider rather than from the loops above.
                    List<PaymentObj> list = db.getPaymentObjList(AppState.getCurrentProfile(getContext()).getCustId());
                    paymentObjList.clear();
                    Iterator<PaymentObj> it = list.iterator();
                    while(it.hasNext()) {
                        PaymentObj item = it.next();
                        // "CH" rows carry account JSON, and accounts not active for the user are
                        // dropped. If the JSON fails to parse, the stack trace is printed and the
                        // row is kept.
                        if("CH".equals(item.getPaymentType())) {
                            try {
                                Ws_MobileAccount acct = GsonUtils.fromJson(item.getJsonObj(), Ws_MobileAccount.class);
                                if(!acct.isActiveForUser()) {
                                    continue;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        paymentObjList.add(item);
                    }
                    // When any account survives, every non-account entry, including cash and
                    // entries with a null type, is removed. The account-only list then holds
                    // accounts alone.
                    if(getContext() != null && AppState.getInitParameters(getContext()).isNotShowCCAndCAWhenAccountAdded()) {
                        boolean hasAccount = false;
                        for(PaymentObj pObj : paymentObjList) {
                            if(PaymentUtils.isAccount(pObj.getPaymentType())) {
                                hasAccount = true;
                                break;
                            }
                        }
                        if(hasAccount) {
                            it = paymentObjList.iterator();
                            while(it.hasNext()) {
                                PaymentObj pObj = it.next();
                                if (pObj.getPaymentType() != null && PaymentUtils.isAccount(pObj.getPaymentType())) {

                                } else {
                                    it.remove();
                                }
                            }
                        }
                    }
                    // Appended last, after all filtering, so the manage entry is never removed by
                    // it.
                    addManagePaymentsOption();
                }

                // Leaves paymentObjList and the cached rows as they were.
                @Override
                public void onError(String msg) {

                }
            });
        }
        else {
            DbProvider db = new DbProvider(getContext());
            // The customer id falls back to -1, which is also the id the guest cash entry is saved
            // under below.
            db.deletePayments(AppState.getCurrentProfile(getContext()) != null ? AppState.getCurrentProfile(getContext()).getCustId() : -1);
            // This runs on the loader thread, so the list itself is only changed on the UI
            // thread, where it is read.
            if(AppState.getInitParameters(getContext()).isEnableCashFOP()) {
                final PaymentObj pObj = new PaymentObj();
                pObj.setDefault(true);
                pObj.setDisplayStr("CASH");
                pObj.setFopSeqNum(-99L);
                pObj.setPaymentType("CA");
                db.savePayment(-1, pObj);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        paymentObjList.clear();
                        paymentObjList.add(pObj);
                        addManagePaymentsOption();
                    }
                });
            }
            else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        paymentObjList.clear();
                        addManagePaymentsOption();
                    }
                });
            }
        }
    }

    /**
     * True when there is more than one entry, except for exactly two entries with cash first. For
     * example, [CA, MP] gives false, [CC, MP] gives true and [CA, CC, MP] gives true.
     */
    public boolean isPaymentObjectListHasOptionsToChoose() {
        return paymentObjList != null && !paymentObjList.isEmpty() && paymentObjList.size() > 1 && !(paymentObjList.size() == 2 && "CA".equals(paymentObjList.get(0).getPaymentType()));
    }

    /**
     * The entry has type "MP" and id 9999 but no sequence number or default flag.
     */
    private void addManagePaymentsOption() {
        PaymentObj managePaymentObj = new PaymentObj();
        managePaymentObj.setDisplayStr("Manage Payments");
        managePaymentObj.setId(MANAGE_PAYMENT_OBJ_ID);
        managePaymentObj.setPaymentType("MP");
        paymentObjList.add(managePaymentObj);
    }

    public void refresh() {
        // Starts another background load; the list is replaced only when that load reaches its
        // success path or guest branch.
        loadCCList();
    }

    @Override
    public ReservationSummaryItemType getReservationType() {
        return ReservationSummaryItemType.PAYMENT_OPTIONS;
    }

    public void setPaymentOptionsMovingPanelViewListener(PaymentOptionsMovingPanelViewListener l) {
        listener = l == null ? DEFAULT_LISTENER : l;
    }

    /**
     * An account id that is non-empty and is neither "WEBCLIENT" nor "VISA" selects the account
     * display; otherwise the card/cash display is used. Nothing changes when the reservation or
     * its job object is null.
     */
    public void setPaymentInfo(Reservation r) {
        if (r != null && r.getJobObj() != null) {
            if (r.getAccountDisplayId() != null && !r.getAccountDisplayId().isEmpty() && !"WEBCLIENT".equals(r.getAccountDisplayId()) && !"VISA".equals(r.getAccountDisplayId())) {
                setAccountInfo(r.getAccountDisplayId(), r.getPayment());
            } else {
                setCcInfoObj(r.getPayment());
            }
        }
    }

    /**
     * Shows the account row with the CH icon and the text "id : ", plus a payment row below it. A
     * null payment is shown as cash.
     */
    private void setAccountInfo(String accountDisplayId, Ws_Payment acctPayment) {
        if (getContext() != null) {
            paymentAccountOptionsTextView.setVisibility(View.VISIBLE);
            paymentAccountOptionIcon.setVisibility(View.VISIBLE);
            paymentAccountOptionIcon.setImageBitmap(IconUtils.loadIcon(getContext(), "CH.png", (int) DisplayUtils.dp2pixel(getContext(), ICON_SIZE_DP), (int) DisplayUtils.dp2pixel(getContext(), ICON_TYPE_OF_PAYMENT_SIZE_DP),
                    IconUtils.ScaleMode.BY_HEIGHT));
            paymentAccountOptionsTextView.setTrText(accountDisplayId + " : ");
            if (acctPayment == null) {
                paymentOptionIcon.setImageBitmap(IconUtils.loadIcon(getContext(), "pt_cash.png", (int) DisplayUtils.dp2pixel(getContext(), ICON_TYPE_OF_PAYMENT_SIZE_DP), (int) DisplayUtils.dp2pixel(getContext(), ICON_TYPE_OF_PAYMENT_SIZE_DP),
                        IconUtils.ScaleMode.BY_HEIGHT));
                paymentOptionsTextView.setTrText("CASH");

            } else {
                // The icon file is named after the payment type, so type "CC" loads "CC.png".
                paymentOptionIcon.setImageBitmap(IconUtils.loadIcon(getContext(), acctPayment.getType() + ".png", (int) DisplayUtils.dp2pixel(getContext(), ICON_TYPE_OF_PAYMENT_SIZE_DP), (int) DisplayUtils.dp2pixel(getContext(), ICON_TYPE_OF_PAYMENT_SIZE_DP),
                        IconUtils.ScaleMode.BY_HEIGHT));
                paymentOptionsTextView.setTrText("CA".equals(acctPayment.getType()) ? "CASH" : acctPayment.getDetails());
            }
            // When the payment details equal the account id or contain "Charge", the payment row
            // is hidden and the account id is shown without the colon. For example, id "A100" with
            // details "A100" shows only "A100".
            if (acctPayment != null && acctPayment.getDetails() != null && (acctPayment.getDetails().equals(accountDisplayId) || acctPayment.getDetails().contains("Charge"))) {
                paymentOptionsTextView.setVisibility(View.GONE);
                paymentOptionIcon.setVisibility(View.GONE);
                paymentAccountOptionsTextView.setTrText(accountDisplayId);
            } else {
                paymentOptionsTextView.setVisibility(View.VISIBLE);
                paymentOptionIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the account row. A null or cash payment shows "CASH" when cash is enabled and "Select
     * payment" otherwise; any other payment shows its details.
     */
    private void setCcInfoObj(Ws_Payment paymentObj) {
        if (getContext() != null) {
            String selectPayment = "Select payment";
            paymentAccountOptionIcon.setVisibility(View.GONE);
            paymentAccountOptionsTextView.setVisibility(View.GONE);
            if (paymentObj == null || "CA".equals(paymentObj.getType())) {
                paymentOptionIcon.setVisibility(View.GONE);
                if(AppState.getInitParameters(getContext()).isEnableCashFOP()) {
                    paymentOptionsTextView.setTrText("CASH");
                    paymentOptionIcon.setVisibility(View.VISIBLE);
                }
                else {
                    paymentOptionIcon.setVisibility(View.GONE);
                    paymentOptionsTextView.setTrText(selectPayment);
                }
            } else {
                paymentOptionsTextView.setTrText(paymentObj.getDetails());
                paymentOptionIcon.setVisibility(View.VISIBLE);
            }

            // A null payment hides the icon here even when the cash branch above made it visible,
            // so it shows "CASH" text with no icon. A cash payment keeps its icon, loaded as
            // "CA.png".
            if (paymentObj != null && paymentObj.getType() != null) {
                paymentOptionIcon.setImageBitmap(IconUtils.loadIcon(getContext(), paymentObj.getType() + ".png", (int) DisplayUtils.dp2pixel(getContext(), ICON_TYPE_OF_PAYMENT_SIZE_DP),
                        (int) DisplayUtils.dp2pixel(getContext(), ICON_TYPE_OF_PAYMENT_SIZE_DP), IconUtils.ScaleMode.BY_HEIGHT));
            } else {
                paymentOptionIcon.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Stores the price first, because the tap handler and hideProgressBar read priceToDisplay. A
     * positive price reveals the text only when no progress is pending. A non-positive price
     * blanks the text but leaves its visibility alone.
     */
    private void setPriceToView(double price) {
        priceToDisplay = price;
        if (price > 0) {
            if (getCallCounterForProgressBar() == 0) {
                if (priceTextView.getVisibility() == View.GONE) {
                    priceTextView.setVisibility(View.VISIBLE);
                }
            }
            // The pattern "0.#" keeps at most one decimal, so 45.0 shows "$45" and 12.34 shows
            // "$12.3".
            DecimalFormat format = new DecimalFormat("0.#");
            priceTextView.setTrText("$" + format.format(price));
        } else {
            priceTextView.setTrText("");
        }
    }

    public void setPriceToDisplay(Reservation reservation) {
        if (reservation != null) {
            // Price entry for the selected car class, or null when no class is chosen; only the
            // hourly branch below reads it.
            Ws_CarPrice cp = reservation.getCarClass() != null && reservation.getCarClass().getCarClass() != null
                    ? reservation.getPrice(reservation.getCarClass().getCarClass().getCarClassId()) : null;
            // Cleared first so a fare from an earlier reservation cannot linger when neither rule
            // below sets one.
            fare = null;
            // Must run before the branches below, which read the flag when choosing what to show.
            setLegendAndFOPCompAccount(reservation.isFOPCompanyAcct());
            // A new, non-hourly reservation gets its fare built from the car price map entry for
            // the chosen class.
            if (reservation.getDOAddress() != null && reservation.getDOAddress().isBthAddress() == false
                    && reservation.getCarPriceMap() != null
                    && reservation.getCarClass() != null && reservation.getCarClass().getCarClass() != null
                    && reservation.getStatus() == Reservation.ReservationStatus.NEW
                    && reservation.getCarPriceMap().containsKey(reservation.getCarClass().getCarClass().getCarClassId())) {

                fare = ReservationUtils.carPrice2Fare(reservation.getCarPriceMap().get(reservation.getCarClass().getCarClass().getCarClassId()));
            }
            // For any status other than NEW or DROPPED_OFF, the reservation's own fare wins when
            // present.
            if (reservation.getStatus() != Reservation.ReservationStatus.NEW && reservation.getStatus() != Reservation.ReservationStatus.DROPPED_OFF && reservation.getFare() != null) {
                fare = reservation.getFare();
            }
            // A new hourly reservation shows hourly rate × hours, for example 60 × 3 = 180,
            // displayed as "$180". The info icon is shown here even though fare may be null.
            if (reservation.getStatus() == Reservation.ReservationStatus.NEW && cp != null && reservation.getDOAddress() != null && reservation.getDOAddress().isBthAddress()) {
                double price = cp.getHourlyRate() * reservation.getDOAddress().getHours();
                setPriceToView(price);
                infoIconView.setVisibility(View.VISIBLE);
            } else if (fare != null) {
                double price = 0;
                // The init parameter chooses between the subtotal and the total.
                if (AppState.getInitParameters(getContext()).isShowSubTotalOnUnfinishedJob()) {
                    price = fare.getSubTotal();
                } else {
                    price = fare.getTotal();
                }
                if (isLegendsAndFOPCompanyAccount()) {
                    // Passing 1 keeps priceToDisplay positive and writes "$1", while the info icon
                    // is hidden; the price tap stays inert because of the company-account flag.
                    setPriceToView(1d);
                    infoIconView.setVisibility(View.GONE);
                } else {
                    // While progress is pending the icon stays hidden; hideProgressBar shows it
                    // once the counter reaches 0.
                    if (getCallCounterForProgressBar() == 0) {
                        if (price > 0)
                            infoIconView.setVisibility(View.VISIBLE);
                    }
                    setPriceToView(price);
                }
            } else {
                // -1 blanks the price text and hides the icon when there is nothing to show.
                setPriceToView(-1);
                infoIconView.setVisibility(View.GONE);
            }
        } else {
            setPriceToView(-1);
        }

    }

    private void setCallCounterForProgressBar(int counter) {
        // Clamping makes an unmatched hide harmless. For example, with the counter at 0, a hide
        // gives max(-1, 0) = 0, and the restore branch still runs.
        this.callCounterForProgressBar = Math.max(counter, 0);
    }

    private int getCallCounterForProgressBar() {
        return callCounterForProgressBar;
    }

    public void showProgressBar() {
        // Each call adds one and hides the price and icon, whatever was visible before.
        setCallCounterForProgressBar(getCallCounterForProgressBar() + 1);
        progressBar.setVisibility(View.VISIBLE);
        infoIconView.setVisibility(View.GONE);
        priceTextView.setVisibility(View.GONE);
    }

    /**
     * Only the hide that brings the counter back to 0 restores the view. For example, show, show,
     * hide leaves 1 and stays hidden; the second hide restores the price and applies the same icon
     * rule as the price tap.
     */
    public void hideProgressBar() {
        setCallCounterForProgressBar(getCallCounterForProgressBar() - 1);
        if (getCallCounterForProgressBar() == 0) {
            progressBar.setVisibility(View.GONE);
            priceTextView.setVisibility(View.VISIBLE);
            if (fare != null && priceToDisplay > 0 && !isLegendsAndFOPCompanyAccount()) {
                infoIconView.setVisibility(View.VISIBLE);
            } else {
                infoIconView.setVisibility(View.GONE);
            }
        }
    }

    private boolean isLegendsAndFOPCompanyAccount() {
        return lagendsAndFOPCompAccount;
    }

    private void setLegendAndFOPCompAccount(boolean isFOPCompAccount) {
        // Needs a context to read the init parameters; without one the flag is false.
        lagendsAndFOPCompAccount = getContext() != null && AppState.getInitParameters(getContext()).isLegend() && isFOPCompAccount;
    }

    /**
     * Returns the price of the first charge whose code matches, or whose short title matches when
     * its code is null. It returns null when code is null or nothing matches; miscCharges is
     * iterated without a null check whenever code is non-null.
     */
    private Double getMiscChargePriceByCode(String code, List<Ws_MiscCharge> miscCharges) {
        Double result = null;
        if (code != null) {
            for (Ws_MiscCharge item : miscCharges) {
                if (item != null) {
                    if (item.getCode() != null && code.equals(item.getCode()) || (item.getCode() == null && code.equals(item.getShortTitle()))) {
                        result = item.getPrice();
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Receives true when a card or account was chosen, and false for payment management or cancel.
     */
    public interface SelectedPaymentDialogCallback {
        void onDialogDissmised(boolean selectedPayment);
    }

    /**
     * Events the panel raises. onManagePaymentSelected receives false at every call site in this
     * class.
     */
    public interface PaymentOptionsMovingPanelViewListener {
        void onMoreInfoButtonClicked();

        void onManagePaymentSelected(boolean isUseManageCurrentJobPaymentAction);

        void onCreditCardSelected(PaymentObj payment);

        void onAccountSelected(PaymentObj accountChildPayment);
    }

    /**
     * Empty implementation used as the default listener, so the panel works before one is set.
     */
    public static class SimpleRSPaymentOptionsViewListener implements PaymentOptionsMovingPanelViewListener {

        @Override
        public void onMoreInfoButtonClicked() {
        }

        @Override
        public void onManagePaymentSelected(boolean isUseManageCurrentJobPaymentAction) {

        }

        @Override
        public void onCreditCardSelected(PaymentObj payment) {

        }

        @Override
        public void onAccountSelected(PaymentObj accountChildPayment) {

        }

    }

    /**
     * Asked to show the fare breakdown when the user taps a positive, non-company-account price.
     */
    public interface PaymentMovingViewInterface {
        public void openFareDescDialog(Ws_Fare fareToDisplay);
    }

}
