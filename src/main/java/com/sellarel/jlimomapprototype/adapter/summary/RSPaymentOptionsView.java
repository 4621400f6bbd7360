/*
 * Renders the payment part of a reservation summary: a main payment button, a second button for
 * the payment type under an account, with a divider, and an amount label that a progress bar can
 * replace. setPaymentInfo chooses between a direct card or cash display and an account display.
 * setPaymentList fills the list that PaymentOptionsDlg shows when the main button is tapped. User
 * choices leave the view only through the RSPaymentOptionsViewListener, which defaults to a no-op
 * instance. setAmount, showAmountProgress and setAmountNA each set the amount visibility, so the
 * last call decides it.
 */
package com.sellarel.jlimomapprototype.adapter.summary;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.dialog.PaymentOptionsDlg;
import com.sellarel.jlimomapprototype.font.RobotoTypefaceManager;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.view.CornerMarkButton;
import com.sellarel.jlimomapprototype.view.IconButton;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.ws.obj.payment.Ws_Payment;

import java.util.ArrayList;
import java.util.List;

public class RSPaymentOptionsView extends RelativeLayout {
    public static final String TAG = RSPaymentOptionsView.class.getCanonicalName();

    private boolean showProgress = false;
    /**
     * Choices shown in the payment dialog. It is empty until setPaymentList runs, and from then on
     * it always ends with the synthetic Manage Payments entry.
     */
    private List<PaymentObj> paymentObjList = new ArrayList<PaymentObj>();
    private CornerMarkButton basePaymentTypeBtn;
    /**
     * Shows the payment type used under an account, and is hidden for direct card or cash
     * payments.
     */
    private CornerMarkButton acctPaymentTypeBtn;
    private TrTextView amountTV;
    private ProgressBar amountPB;
    private IconButton explIconBtn;
    private LinearLayout paymentTypeDiv;

    public RSPaymentOptionsView(Context context) {
        super(context);
        init();
    }

    public RSPaymentOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RSPaymentOptionsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflates the layout into this view, looks up the child views once and wires the click
     * handlers that the setters below rely on.
     */
    private void init() {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.rs_payment_options_layout, this);

        basePaymentTypeBtn = (CornerMarkButton) rootView.findViewById(R.id.rs_payment_type_btn);
        amountTV = (TrTextView)rootView.findViewById(R.id.rs_amount_textview);
        explIconBtn = (IconButton)rootView.findViewById(R.id.rs_amount_explain_button);
        amountPB = (ProgressBar)rootView.findViewById(R.id.rs_amount_progressbar);
        paymentTypeDiv = (LinearLayout)rootView.findViewById(R.id.rs_payment_type_divider);

        acctPaymentTypeBtn = (CornerMarkButton) rootView.findViewById(R.id.rs_acct_payment_type_btn);
        //corner for acct payment is not displayed!
        acctPaymentTypeBtn.setDrawCorner(false);

        explIconBtn.setIcon("rs_more_info.png");
        explIconBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the listener field at click time, so a listener set after construction is
                // still used.
                listener.onMoreInfoButtonClicked();
            }
        });

        // In legend mode a tap is ignored while the profile's customer id is not positive and the
        // device account is valid. Otherwise, with no payment list yet, the listener is asked to
        // manage payments. With a list, the dialog opens and its choices are forwarded to the
        // listener.
        basePaymentTypeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In LEGEND - allow manage payment only when is logged in
                if (AppState.getInitParameters(getContext()).isLegend() &&
                        AppState.getCurrentProfile(getContext()).getCustId() <= 0 &&
                        DeviceUtils.getAccount(getContext()).isValid()) {

                    return;
                }

                // This branch is taken only before the first setPaymentList call, because that
                // method always appends Manage Payments. For example, after setPaymentList(null)
                // the list holds one entry and the dialog opens.
                if (paymentObjList.isEmpty()) {
                    listener.onManagePaymentSelected();
                } else {
                    PaymentOptionsDlg paymentDialog = new PaymentOptionsDlg(getContext());
                    paymentDialog.show(paymentObjList, new PaymentOptionsDlg.Callback() {
                        @Override
                        public void onOk(PaymentObj payment) {
                            listener.onCreditCardSelected(payment);
                        }

                        @Override
                        public void onAccountOk(PaymentObj childPayment) {
                            listener.onAccountSelected(childPayment);
                        }

                        @Override
                        public void onManagePayments() {
                            listener.onManagePaymentSelected();
                        }

                        @Override
                        public void onDismiss() {}

                        @Override
                        public void onCancel() {}
                    });
                }
            }
        });


        basePaymentTypeBtn.setTrText("Select Payment");
        basePaymentTypeBtn.setTypeface(RobotoTypefaceManager.obtainTypeface(getContext(), RobotoTypefaceManager.ROBOTO_REGULAR));
        acctPaymentTypeBtn.setTypeface(RobotoTypefaceManager.obtainTypeface(getContext(), RobotoTypefaceManager.ROBOTO_REGULAR));
    }

    private final long MANAGE_PAYMENT_OBJ_ID = 9999;

    /**
     * Appends a PaymentObj with type MP and the fixed id as the last dialog option. Only
     * setPaymentList calls it, after the caller's items are copied.
     */
    private void addManagePaymentsOption() {
        PaymentObj newPayment = new PaymentObj();
        newPayment.setDisplayStr("Manage Payments");
        newPayment.setId(MANAGE_PAYMENT_OBJ_ID);
        newPayment.setPaymentType("MP");
        paymentObjList.add(newPayment);
    }

    public interface RSPaymentOptionsViewListener {
        public void onMoreInfoButtonClicked();
        public void onManagePaymentSelected();
        public void onCreditCardSelected(PaymentObj selectedPayment);
        public void onAccountSelected(PaymentObj childPayment);
    }

    /**
     * No-op implementation to subclass when only some callbacks are needed.
     */
    public static class SimpleRSPaymentOptionsViewListener implements RSPaymentOptionsViewListener{
        @Override
        public void onMoreInfoButtonClicked(){}
        @Override
        public void onManagePaymentSelected(){}
        @Override
        public void onCreditCardSelected(PaymentObj paymentObj){}
        @Override
        public void onAccountSelected(PaymentObj childPayment){}
    }

    private static final RSPaymentOptionsViewListener DEFAULT_LISTENER = new SimpleRSPaymentOptionsViewListener();
    private RSPaymentOptionsViewListener listener = DEFAULT_LISTENER;

    /**
     * Null restores the shared no-op listener, so the click handlers never call through null.
     */
    public void setRSPaymentOptionsViewListener(RSPaymentOptionsViewListener l) {
        if (null == l) {
            this.listener = DEFAULT_LISTENER;
        } else {
            this.listener = l;
        }
    }

    /**
     * Zero hides the amount and its info icon. Any other value is shown with two decimals after a
     * dollar sign, so 42.5 becomes $42.50 and -3 becomes $-3.00.
     */
    public void setAmount(double amount) {
        if (0 == amount) {
            amountTV.setVisibility(View.GONE);
            explIconBtn.setVisibility(View.GONE);
        } else {
            amountTV.setTrText("$" + String.format("%.2f", amount));
            amountTV.setVisibility(View.VISIBLE);
            explIconBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * While loading, the amount text becomes INVISIBLE rather than GONE, so it keeps its space
     * while the progress bar shows. Turning progress off shows the text but hides the info icon,
     * which setAmount or setExplIconBtnVisible can bring back.
     */
    public void showAmountProgress(boolean show) {
        Logger.print(TAG, "showAmountProgress was called for show = " + show);
        showProgress = show;
        if (show) {
            amountTV.setVisibility(View.INVISIBLE);
            amountPB.setVisibility(View.VISIBLE);
            explIconBtn.setVisibility(View.VISIBLE);
        } else {
            amountPB.setVisibility(View.GONE);
            explIconBtn.setVisibility(View.GONE);
            amountTV.setVisibility(View.VISIBLE);
        }
    }

    public void setAmountNA() {
        amountTV.setVisibility(View.GONE);
        explIconBtn.setVisibility(View.GONE);
    }

    public void setExplIconBtnVisible(boolean visible) {
        explIconBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing when the reservation or its job object is null. A null, empty, WEBCLIENT or
     * VISA account display id counts as a direct payment. Any other id is shown as an account,
     * with the reservation's payment as its payment type.
     */
    public void setPaymentInfo(final Reservation currentResv) {
        if (null == currentResv || null == currentResv.getJobObj()) {
            return;
        }

        if (null == currentResv.getAccountDisplayId() ||
                currentResv.getAccountDisplayId().isEmpty() ||
                    "WEBCLIENT".equals(currentResv.getAccountDisplayId()) ||
                        "VISA".equals(currentResv.getAccountDisplayId()) ) {
            setCcInfoObj(currentResv.getPayment());
        } else {
            setAccountInfo(currentResv.getAccountDisplayId(), currentResv.getPayment());
        }
    }

    /**
     * Puts a fixed account icon and the account name on the main button, and the account's payment
     * type on the second button.
     */
    private void setAccountInfo(final String accountName, final Ws_Payment acctPayment) {
        //Set account name on base payment type button
        Bitmap bmp = IconUtils.loadIcon(getContext(), "CH.png");
        IconUtils.setTextViewIcon(getContext(), basePaymentTypeBtn, "CH.png", bmp, (int)DisplayUtils.dp2pixel(getContext(), 30), IconUtils.ButtonIconPlace.LEFT);
        basePaymentTypeBtn.setTrText(accountName);

        // A null payment falls back to a cash icon and a CASH label.
        if (null == acctPayment) {
            //for account, set cash as default payment value if does not exist
            final Bitmap acctPTImg = IconUtils.loadIcon(getContext(), "pt_cash.png");
            IconUtils.setTextViewIcon(getContext(), acctPaymentTypeBtn, "pt_cash.png", acctPTImg, (int)DisplayUtils.dp2pixel(getContext(), 30), IconUtils.ButtonIconPlace.LEFT);
            acctPaymentTypeBtn.setTrText("CASH");
        } else {
            //payment type icon
            final Bitmap acctPTImg = IconUtils.loadIcon(getContext(), acctPayment.getType() + ".png");
            IconUtils.setTextViewIcon(getContext(), acctPaymentTypeBtn, acctPayment.getType() + ".png", acctPTImg, (int)DisplayUtils.dp2pixel(getContext(), 30), IconUtils.ButtonIconPlace.LEFT);

            // Type CA is labelled CASH, and any other type shows its details string. The icon file
            // name is the type code plus .png.
            acctPaymentTypeBtn.setTrText("CA".equals(acctPayment.getType()) ? "CASH" : acctPayment.getDetails());
        }

        // no need to show card details on registered account if card exists
        if (acctPayment != null && acctPayment.getDetails() != null
                && (acctPayment.getDetails().equals(accountName) || acctPayment.getDetails().contains("Charge"))) {
            // INVISIBLE rather than GONE keeps the space reserved. Details equal to the account
            // name, or containing Charge, as in "Charge to account", take this branch.
            acctPaymentTypeBtn.setVisibility(View.INVISIBLE);
            paymentTypeDiv.setVisibility(View.INVISIBLE);
        } else {
            acctPaymentTypeBtn.setVisibility(View.VISIBLE);
            paymentTypeDiv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a direct payment on the main button and hides the account row. The icon is set unless
     * the type is CA while cash is disabled in the init parameters. The label is CASH for CA when
     * cash is enabled, Select Payment for CA when it is not, Credit Card in Car for CC, and the
     * details string for any other type.
     */
    private void setCcInfoObj(final Ws_Payment paymentObj) {
        acctPaymentTypeBtn.setVisibility(View.INVISIBLE);
        paymentTypeDiv.setVisibility(View.INVISIBLE);

        if (null == paymentObj) {
            basePaymentTypeBtn.setTrText("Select Payment");
        } else {
            if (AppState.getInitParameters(getContext()).isEnableCashFOP() ||
                        !"CA".equals(paymentObj.getType())) {
                //payment type icon
                final Bitmap ptImg = IconUtils.loadIcon(getContext(), paymentObj.getType() + ".png");
                IconUtils.setTextViewIcon(getContext(), basePaymentTypeBtn, paymentObj.getType() + ".png", ptImg, (int)DisplayUtils.dp2pixel(getContext(), 30), IconUtils.ButtonIconPlace.LEFT);
            }

            // show details as display string
            if ("CA".equals(paymentObj.getType())) {
                if (AppState.getInitParameters(getContext()).isEnableCashFOP()) {
                    basePaymentTypeBtn.setTrText("CASH");
                } else {
                    basePaymentTypeBtn.setTrText("Select Payment");
                }
            } else if ("CC".equals(paymentObj.getType())) {
                //"CC" means the card is presented in the car
                basePaymentTypeBtn.setTrText("Credit Card in Car");
            } else {
                basePaymentTypeBtn.setTrText(paymentObj.getDetails());
            }
        }
    }

    /**
     * Recolors both payment buttons and the amount label, but not the progress bar or the info
     * icon.
     */
    public void setTextColor(int color) {
        basePaymentTypeBtn.setTextColor(color);
        acctPaymentTypeBtn.setTextColor(color);

        amountTV.setTextColor(color);
    }

    public void drawCorner(boolean draw) {
        basePaymentTypeBtn.setDrawCorner(draw);
    }

    /**
     * Enables or disables only the main payment button, with draw as the enabled flag.
     */
    public void enableButton(boolean draw) {
        basePaymentTypeBtn.setEnabled(draw);
    }

    /**
     * Copies the given items into a new list, so later appends never touch the caller's list, then
     * adds Manage Payments last. For example, two cards give three options and null gives one.
     */
    public void setPaymentList(final List<PaymentObj> list) {
        paymentObjList = new ArrayList<PaymentObj>();

        if (list != null) {
            for (PaymentObj p: list) {
                paymentObjList.add(p);
            }
        }
        addManagePaymentsOption();
    }
}
