/*
 * Builds list rows for payment entries, each with a sliding panel that slides left to uncover
 * back, delete, edit and set-default buttons. getView fills the panel's texts and sizes each
 * button for its item, giving hidden buttons zero width. A tap on the panel slides it open by the
 * total button width, and lastView, shared by both click listeners, records the open panel so that
 * only one stays open. A tap on a button slides the panel closed and, for delete, edit and set
 * default, hands the action and the row position to the callback set through setCallBack.
 */
package com.sellarel.jlimomapprototype.adapter;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.PaymentUtils;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.view.IconView;
import com.sellarel.jlimomapprototype.view.TrTextView;

import java.util.List;

public class PaymentInfoAdapter extends ArrayAdapter<PaymentObj> {

    public static final String TAG = PaymentInfoAdapter.class.getCanonicalName();

    public enum SwipeButtonType {DELETE, EDIT, SET_DEFAULT}

    /**
     * When false, taps on the panel do nothing, and getView attaches neither the panel listener
     * nor the position tag to new rows.
     */
    public boolean isSwipeActive = true;
    private LayoutInflater inflater;
    public SwipeActionInterface callBack;
    /**
     * A "CH" item whose display string equals this value is shown as "Voucher" instead of as a
     * corporate account.
     */
    private String parentAcctDisplayStr;
    private boolean isOnlyAccountCanBeSetToDefault = false;

    /**
     * The moving panel that is open or opening, or null when every panel is closed.
     */
    private View lastView;

    class ViewHolder {
        IconView icon;
        TrTextView displayNumberTV;
        TrTextView defaultTV;
        TrTextView corpAcctTV;

        ViewHolder(IconView icon, TrTextView displayNumberTV, TrTextView defaultTV, TrTextView corpAcctTV) {
            this.icon = icon;
            this.displayNumberTV = displayNumberTV;
            this.defaultTV = defaultTV;
            this.corpAcctTV=corpAcctTV;
        }
    }

    /**
     * Toggles a row's panel. Any other open panel is closed first, and a tap on the panel that is
     * already open just closes it.
     */
    private View.OnClickListener onClickOnMovingPanel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isSwipeActive) {
                if (lastView != null) {
                    // Fades the row's background from white to the second colour and, 200 ms
                    // later, back, so the tap gets a short flash.
                    animateColorChange("#ffffff", "#F5F5F5", v).start();
                    ValueAnimator va = animateColorChange("#F5F5F5", "#ffffff", v);
                    va.setStartDelay(200);
                    va.start();
                    animateMovingPanel(0, lastView).start();
                    if (lastView == v) {
                        lastView=null;
                        return;
                    }
                }
                animateColorChange("#ffffff", "#F5F5F5", v).start();
                ValueAnimator va = animateColorChange("#F5F5F5", "#ffffff", v);
                va.setStartDelay(200);
                va.start();

                // The panel's parent also holds the action buttons, so their widths are measured
                // there.
                View mainView = (View) v.getParent();

                // Buttons hidden by getView have width 0 and add nothing. For example, at density
                // 2 a row with only delete and back visible gives 120 + 120 = 240 px, and the
                // panel slides to -240.
                int swipeSize = mainView.findViewById(R.id.swipe_back).getWidth()
                        + mainView.findViewById(R.id.swipe_delete).getWidth()
                        + mainView.findViewById(R.id.swipe_edit).getWidth()
                        + mainView.findViewById(R.id.swipe_set_default).getWidth();

                Logger.print(TAG, "swope size " + swipeSize);

                animateMovingPanel(-swipeSize, v).start();
                lastView = v;
            }
        };
    };


    /**
     * Handles the back, delete, edit and set-default buttons, telling them apart by the Integer
     * tags 4, 1, 2 and 3 that getView gives them.
     */
    private View.OnClickListener hiddenPanelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If no panel is recorded, the button's own row panel is used, so the back button can
            // still close it.
            if (lastView == null) {
                lastView = ((View) v.getParent()).findViewById(R.id.moving_platform);
            }
            if (v.getTag() != null && v.getTag() instanceof Integer && ((Integer) v.getTag()).intValue() == 4) {
                animateMovingPanel(0, lastView).start();
                lastView = null;
            } else if (v.getTag() != null && v.getTag() instanceof Integer && lastView != null && lastView.getTag() != null && lastView.getTag() instanceof Integer) {
                // The margin is read before the closing animation starts, so the check below sees
                // how far the panel was open at the moment of the tap.
                RelativeLayout.LayoutParams actionParams = (RelativeLayout.LayoutParams) lastView.getLayoutParams();
                animateMovingPanel(0, lastView).start();
                // An action fires only if the panel was more than 110 px to the left. A panel that
                // has barely started opening closes without a callback. The row position comes
                // from the panel's tag.
                if (((Integer) v.getTag()).intValue() == 1 && actionParams.leftMargin < -110) {
                    callBack.onCallBack(SwipeButtonType.DELETE, (Integer) lastView.getTag());
                }
                if (((Integer) v.getTag()).intValue() == 2 && actionParams.leftMargin < -110) {
                    callBack.onCallBack(SwipeButtonType.EDIT, (Integer) lastView.getTag());
                }
                if (((Integer) v.getTag()).intValue() == 3 && actionParams.leftMargin < -110) {
                    callBack.onCallBack(SwipeButtonType.SET_DEFAULT, (Integer) lastView.getTag());
                }

                lastView = null;
            }
        }
    };

    /**
     * Receives the chosen action and the list position of the row it came from.
     */
    public interface SwipeActionInterface {
        public void onCallBack(SwipeButtonType type, Integer pos);
    }


    public PaymentInfoAdapter(Context c, List<PaymentObj> ccInfoObjList, String parentAcctDisplayStr) {
        // The layout and text view id given here serve only ArrayAdapter's default views; getView
        // inflates list_item_credit_card_layout itself.
        super(c, R.layout.list_item_carclass, R.id.li_carclass_name_textview, ccInfoObjList);
        this.parentAcctDisplayStr=parentAcctDisplayStr;
        inflater = LayoutInflater.from(c);
    }

    public void setOnlyAccountCanBeSetToDefault(boolean onlyAccountCanBeSetToDefault) {
        isOnlyAccountCanBeSetToDefault = onlyAccountCanBeSetToDefault;
    }

    /**
     * Replaces the inflater used for rows inflated from now on; existing rows are not rebuilt.
     */
    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setParentAcctDisplayStr(String parentAcctDisplayStr) {
        this.parentAcctDisplayStr = parentAcctDisplayStr;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {

        IconView icon;
        TrTextView displayNumberTV;
        TrTextView defaultTV;
        TrTextView corpAcctTV;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_credit_card_layout, null);

            icon = (IconView) convertView.findViewById(R.id.li_cc_icon_IV);
            displayNumberTV = (TrTextView) convertView.findViewById(R.id.li_cc_display_number_TV);
            defaultTV = (TrTextView) convertView.findViewById(R.id.li_cc_is_default_TV);
            corpAcctTV=(TrTextView) convertView.findViewById(R.id.li_corp_acct_TV);

            convertView.setTag(new ViewHolder(icon, displayNumberTV, defaultTV, corpAcctTV));
        } else {
            ViewHolder vh = (ViewHolder) convertView.getTag();

            icon = vh.icon;
            displayNumberTV = vh.displayNumberTV;
            defaultTV = vh.defaultTV;
            corpAcctTV = vh.corpAcctTV;
        }

        PaymentObj item = getItem(position);

        // The icon asset name is the payment type followed by ".png".
        icon.setIcon(item.getPaymentType() + ".png");
        icon.setBackPaintColor(Color.parseColor("#00ffffff"));
        // For "CH" items a matching parent account shows as "Voucher" with a blank corporate
        // label. Any other "CH" item shows the corporate label, and its display string gets "
        // (INACTIVE)" when the JSON text holds "activeForUser":false exactly as written, with no
        // spaces.
        if("CH".equals(item.getPaymentType())){
            if(parentAcctDisplayStr!= null && parentAcctDisplayStr.equals(item.getDisplayStr())){
                corpAcctTV.setTrText("");
                displayNumberTV.setTrText("Voucher");
            } else {
                corpAcctTV.setTrText("CH".equals(item.getPaymentType()) ? "Corp. Account" : "");

                displayNumberTV.setTrText(item.getDisplayStr() +
                        ("CH".equals(item.getPaymentType()) &&
                                item.getJsonObj().contains("\"activeForUser\":false") ? " (INACTIVE)" : ""));
            }
        } else {
            corpAcctTV.setTrText("");
            displayNumberTV.setTrText(item.getDisplayStr());
        }

        defaultTV.setVisibility(item.isDefault() ? View.VISIBLE : View.GONE);

        // The position is stored on the panel so the button listener can report which row was
        // acted on.
        if (isSwipeActive) {
            View actionView = convertView.findViewById(R.id.moving_platform);
            actionView.setOnClickListener(onClickOnMovingPanel);
            actionView.setTag(Integer.valueOf(position));
        }

        View deleteView = convertView.findViewById(R.id.swipe_delete);
        View editView = convertView.findViewById(R.id.swipe_edit);
        View setDefaultView = convertView.findViewById(R.id.swipe_set_default);
        View backArrowtView = convertView.findViewById(R.id.swipe_back);

        // All four buttons share one listener; the tags set below tell it which button was tapped.
        backArrowtView.setOnClickListener(hiddenPanelListener);
        deleteView.setOnClickListener(hiddenPanelListener);
        editView.setOnClickListener(hiddenPanelListener);
        setDefaultView.setOnClickListener(hiddenPanelListener);

        deleteView.setTag(1);
        editView.setTag(2);
        setDefaultView.setTag(3);
        backArrowtView.setTag(4);

        RelativeLayout.LayoutParams deleteParams = (RelativeLayout.LayoutParams) deleteView.getLayoutParams();
        RelativeLayout.LayoutParams editParams = (RelativeLayout.LayoutParams) editView.getLayoutParams();
        RelativeLayout.LayoutParams setDefaultParams = (RelativeLayout.LayoutParams) setDefaultView.getLayoutParams();
        RelativeLayout.LayoutParams backArrowtParams = (RelativeLayout.LayoutParams) backArrowtView.getLayoutParams();

        // Widths start at zero on every call, because a recycled row may still carry the widths of
        // the item shown in it before.
        backArrowtParams.width = 0;
        setDefaultParams.width = 0;
        deleteParams.width = 0;
        editParams.width = 0;

        float density = getContext().getResources().getDisplayMetrics().density;
        int hiddenPanelSIngleElementWidht = (int)(60 * density);
        // Set default and back appear only for an item that is not already the default, that meets
        // the accounts-only restriction when it is on, and that is not an account marked inactive
        // for the user.
        if (!item.isDefault() &&
                (!isOnlyAccountCanBeSetToDefault || PaymentUtils.isAccount(item.getPaymentType())) &&
                (!PaymentUtils.isAccount(item.getPaymentType()) ||
                        !item.getJsonObj().contains("\"activeForUser\":false"))) {
            setDefaultParams.width = hiddenPanelSIngleElementWidht;
            backArrowtParams.width = hiddenPanelSIngleElementWidht;
        }
        // Every type except "CA" gets delete and back, and "CH" also gets edit. A default "CA"
        // item ends up with four zero widths, so its panel slides by 0 px and does not visibly
        // move.
        if (!item.getPaymentType().equals("CA")) {
            if(item.getPaymentType().equals("CH")){
                editParams.width = hiddenPanelSIngleElementWidht;
            }
            deleteParams.width = hiddenPanelSIngleElementWidht;
            backArrowtParams.width = hiddenPanelSIngleElementWidht;
        }

        deleteView.setLayoutParams(deleteParams);
        setDefaultView.setLayoutParams(setDefaultParams);
        editView.setLayoutParams(editParams);
        backArrowtView.setLayoutParams(backArrowtParams);

        return convertView;
    }

    /**
     * Returns an unstarted 200 ms animation of the view's left margin, from its current value to
     * toValue. The listener below rearranges the row's texts as the panel opens and closes.
     */
    private ValueAnimator animateMovingPanel(final int toValue, final View anmtView) {

        final RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) anmtView.getLayoutParams();

        ValueAnimator va = ValueAnimator.ofInt(relativeParams.leftMargin, toValue);
        va.setDuration(200);

        va.addUpdateListener(new SimpleAnimatorUpdateListener(anmtView, relativeParams));

        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // When the panel starts opening with the default label visible, that label moves
                // to the bottom with 3dp right padding. The display number is hidden while both
                // texts are non-empty and stays hidden until the end step shows it again.
                if (anmtView.getId() == R.id.moving_platform && toValue < 0) {
                    if (anmtView.findViewById(R.id.li_cc_is_default_TV).getVisibility() ==  View.VISIBLE) {
                        ((RelativeLayout.LayoutParams)anmtView.findViewById(R.id.li_cc_is_default_TV).getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, 0);
                        ((RelativeLayout.LayoutParams)anmtView.findViewById(R.id.li_cc_is_default_TV).getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                        anmtView.findViewById(R.id.li_cc_is_default_TV).setPadding(0, 0, (int)DisplayUtils.dp2pixel(getContext(), 3f), 0);
                        if (canChangeTextViewPositins()) {
                            ((TrTextView) anmtView.findViewById(R.id.li_cc_display_number_TV)).setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // End and cancel run the same step, so the row's layout settles even when an
                // animation is cut short.
                setListElementsForOpenState();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                setListElementsForOpenState();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            // True only when the display number and corporate label both exist and have text. A
            // non-"CH" row, whose corporate label is empty, keeps its layout untouched.
            private boolean canChangeTextViewPositins() {
                TrTextView ccDispNumber = ((TrTextView) anmtView.findViewById(R.id.li_cc_display_number_TV));
                TrTextView ccCompAccount = (TrTextView) anmtView.findViewById(R.id.li_corp_acct_TV);
                return ccDispNumber != null && ccCompAccount  != null &&
                        ccDispNumber.getText() != null && ccCompAccount.getText() != null &&
                        !ccDispNumber.getText().toString().isEmpty() && !ccCompAccount.getText().toString().isEmpty();
            }
            // A closed panel gets the default label centred with 15dp padding, and the display
            // number sits to the right of the corporate label. An open panel stacks the corporate
            // label at the top, with the display number shown again below it, each with 10dp
            // padding.
            private void setListElementsForOpenState() {
                if (anmtView.getId() == R.id.moving_platform) {
                    int padding_15dp = (int) DisplayUtils.dp2pixel(getContext(), 15);
                    if (toValue == 0) {
                        if (anmtView.findViewById(R.id.li_cc_is_default_TV).getVisibility() ==  View.VISIBLE) {
                            ((RelativeLayout.LayoutParams) anmtView.findViewById(R.id.li_cc_is_default_TV).getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, 1);
                            ((RelativeLayout.LayoutParams) anmtView.findViewById(R.id.li_cc_is_default_TV).getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                            anmtView.findViewById(R.id.li_cc_is_default_TV).setPadding(0, 0, (int) DisplayUtils.dp2pixel(getContext(), 15), 0);
                        }
                        if (canChangeTextViewPositins()) {
                            ((RelativeLayout.LayoutParams) anmtView.findViewById(R.id.li_cc_display_number_TV).getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.li_corp_acct_TV);
                            ((RelativeLayout.LayoutParams) anmtView.findViewById(R.id.li_cc_display_number_TV).getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, 1);
                            ((RelativeLayout.LayoutParams) anmtView.findViewById(R.id.li_cc_display_number_TV).getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
                            ((TrTextView) anmtView.findViewById(R.id.li_cc_display_number_TV)).setPadding(padding_15dp, 0, 0, 0);

                            ((RelativeLayout.LayoutParams) anmtView.findViewById(R.id.li_corp_acct_TV).getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, 1);
                            ((RelativeLayout.LayoutParams) anmtView.findViewById(R.id.li_corp_acct_TV).getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                            ((TrTextView) anmtView.findViewById(R.id.li_corp_acct_TV)).setPadding(padding_15dp, 0, 0, 0);
                        }
                    } else {
                        if (canChangeTextViewPositins()) {
                            ((TrTextView) anmtView.findViewById(R.id.li_cc_display_number_TV)).setVisibility(View.VISIBLE);

                            ((RelativeLayout.LayoutParams) anmtView.findViewById(R.id.li_cc_display_number_TV).getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.li_cc_icon_IV);
                            ((RelativeLayout.LayoutParams) anmtView.findViewById(R.id.li_cc_display_number_TV).getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, 0);
                            ((RelativeLayout.LayoutParams) anmtView.findViewById(R.id.li_cc_display_number_TV).getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.li_corp_acct_TV);
                            ((TrTextView) anmtView.findViewById(R.id.li_cc_display_number_TV)).setPadding(0, 0, 0, (int) DisplayUtils.dp2pixel(getContext(), 10));

                            ((RelativeLayout.LayoutParams) anmtView.findViewById(R.id.li_corp_acct_TV).getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, 0);
                            ((RelativeLayout.LayoutParams) anmtView.findViewById(R.id.li_corp_acct_TV).getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
                            ((TrTextView) anmtView.findViewById(R.id.li_corp_acct_TV)).setPadding(0, (int) DisplayUtils.dp2pixel(getContext(), 10), 0, 0);
                        }
                    }
                }
            }
        });

        return va;
    }

    /**
     * Applies each animated value as a left margin, and its negative as the right margin, so the
     * view shifts sideways without changing width.
     */
    public class SimpleAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        View view;
        RelativeLayout.LayoutParams relativeParams;

        public SimpleAnimatorUpdateListener(View view, RelativeLayout.LayoutParams relativeParams) {
            this.view = view;
            this.relativeParams = relativeParams;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int newMargin = (Integer) animation.getAnimatedValue();

            // For example, at -240 the left margin is -240 and the right margin is 240.
            relativeParams.setMargins(newMargin, 0, -newMargin, 0);

            // This inner panel gets the opposite left margin, 240 in that example, which cancels
            // the shift so it stays in the same place on screen while the rest slides.
            if (view.getId() == R.id.moving_platform) {
                ((RelativeLayout.LayoutParams)view.findViewById(R.id.panel_that_should_stay_on_same_place).getLayoutParams()).leftMargin =  - newMargin;
            }

            view.setLayoutParams(relativeParams);
        }
    }

    /**
     * Returns an unstarted 200 ms background fade between two parsed colours, blended channel by
     * channel with ArgbEvaluator. The caller can add a start delay before starting it.
     */
    private ValueAnimator animateColorChange(String colorFrom, String colorTo, final View anmtView) {
        final ValueAnimator colorAnimation = new ValueAnimator();

        ValueAnimator anim = new ValueAnimator();
        anim.setIntValues(Color.parseColor(colorFrom), Color.parseColor(colorTo));
        anim.setEvaluator(new ArgbEvaluator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                anmtView.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
            }
        });
        anim.setDuration(200);
        return anim;
    }

    /**
     * Must be set before any delete, edit or set-default button is tapped, because the button
     * listener calls it directly.
     */
    public void setCallBack(SwipeActionInterface callBack) {
        this.callBack = callBack;
    }
}
