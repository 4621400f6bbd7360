/*
 * A settings panel that lists the customer's affiliate preferences as tappable rows and reports
 * changes. setAffiliates hides the progress indicator and adds one AffiliateItemView per item,
 * tagging each row with its item. A tap flips the row's checked state, copies it into the tagged
 * item and passes the whole list to the callback. onCheckedChanged does the same for compound
 * buttons tagged with an item. The callback defaults to a no-op, so it may be left unset.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.ws.obj.affiliate.Ws_CustAffPrefItem;

import java.util.List;

public class AffiliateLinearLayoutView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    private LinearLayout rootView;
    private LinearLayout checkboxLayout;
    private TrRobotoTextView affiliateHelp;
    private RelativeLayout progressBarWrapper;
    /**
     * The constructor's context, used to build each row.
     */
    private Context context;
    private List<Ws_CustAffPrefItem> affiliateCustPrefItems;

    public AffiliateLinearLayoutView(Context context) {
        super(context);
        this.context = context;
        init();

    }

    public AffiliateLinearLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = (LinearLayout) inflater.inflate(R.layout.affiliates_settings_layout, this);
        checkboxLayout = (LinearLayout) rootView.findViewById(R.id.affiliates_check_boxes);
        affiliateHelp = (TrRobotoTextView) rootView.findViewById(R.id.affiliates_help);
        progressBarWrapper = (RelativeLayout) rootView.findViewById(R.id.progress_bar_wrapper);
    }

    /**
     * The list reference is kept and later handed to the callback, so the callback sees the same
     * item objects that taps update. Rows are appended, and nothing in this class removes earlier
     * ones.
     */
    public void setAffiliates(List<Ws_CustAffPrefItem> affiliateCustPrefItems) {
        this.affiliateCustPrefItems = affiliateCustPrefItems;
        progressBarWrapper.setVisibility(View.GONE);
        for (int i = 0; i < affiliateCustPrefItems.size(); i++) {
            Ws_CustAffPrefItem affItem = affiliateCustPrefItems.get(i);
            AffiliateItemView affItemView = new AffiliateItemView(context);
            affItemView.setOnClickListener(onclicklistener);
            affItemView.setTag(affItem);
            affItemView.setAffName(affItem.getAffiliate().getAffName());
            // The list index sets the placeholder color, so colors rotate through the palette in
            // list order.
            affItemView.setPlaceholderColor(i);
            if (getContext() != null) {
                // The icon path is built from the company id and system company, as
                // comp_icons/<compId>_<sysComp>.png. If no bitmap loads, the letter placeholder
                // stays.
                Bitmap bm = IconUtils.loadIcon(getContext(), "comp_icons/" + affItem.getAffiliate().getAffCompId() + "_" + affItem.getAffiliate().getAffSysComp() + ".png");
                if (bm != null) {
                    affItemView.setAffIcon(bm);
                }
            }
            // Setting the initial state also plays the row's flash animation.
            affItemView.setChecked(affItem.isChecked());
            checkboxLayout.addView(affItemView);
        }
    }

    View.OnClickListener onclicklistener = new OnClickListener() {
        @Override
        public void onClick(View componentView) {
            Object tagObject = componentView.getTag();
            if (componentView instanceof AffiliateItemView) {
                AffiliateItemView affItemView = (AffiliateItemView) componentView;
                // The row is toggled first, then its new state is copied into the tagged item
                // before the callback fires.
                affItemView.setChecked(!affItemView.isChecked);
                if (tagObject instanceof Ws_CustAffPrefItem) {
                    Ws_CustAffPrefItem affItem = (Ws_CustAffPrefItem) tagObject;
                    affItem.setChecked(affItemView.isChecked);
                }
                // The callback fires for any AffiliateItemView click, even one whose tag is not an
                // item.
                callback.onAffiliateListChanged(affiliateCustPrefItems);
            }
        }
    };


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Buttons whose tag is not an item still trigger the callback with the unchanged list.
        Object tagObject = buttonView.getTag();
        if (tagObject instanceof Ws_CustAffPrefItem) {
            Ws_CustAffPrefItem affItem = (Ws_CustAffPrefItem) tagObject;
            affItem.setChecked(isChecked);
        }
        callback.onAffiliateListChanged(affiliateCustPrefItems);
    }


    public void showNoProfileMessage() {
        // Both views come from the inflated layout and are null only if it lacks their ids.
        if (affiliateHelp != null && progressBarWrapper != null) {
            affiliateHelp.setTrText("Log in to see list of affiliates");
            progressBarWrapper.setVisibility(View.GONE);
        }
    }

    private static final AffiliateLinearLayoutCallback DEFAULT_CALLBACK = new AffiliateLinearLayoutCallback() {
        public void onAffiliateListChanged(List<Ws_CustAffPrefItem> affiliateCustPrefItems) {
            //NOP
        }

    };
    private AffiliateLinearLayoutCallback callback = DEFAULT_CALLBACK;

    public void setAffiliateLinearLayoutCallback(AffiliateLinearLayoutCallback callback) {
        // Null restores the no-op default, so callback is never null when a click is handled.
        this.callback = callback != null ? callback : DEFAULT_CALLBACK;
    }

    public interface AffiliateLinearLayoutCallback {
        public void onAffiliateListChanged(List<Ws_CustAffPrefItem> affiliateCustPrefItems);
    }


}
