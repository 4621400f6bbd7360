/*
 * Lets the user pick a number for a misc charge setting from a horizontal picker, then confirm it,
 * back out or remove the charge. The dialog and its listeners are built once in the constructor.
 * show() stores the callback, the setting details and the unselected flag, rebuilds the picker
 * values from the setting's min, max and step, and opens the window. The show listener then
 * arranges the buttons and fills the description texts. Yes reports the picked number through
 * onOk, Remove reports onRemove, and No only closes the dialog.
 */
package com.sellarel.jlimomapprototype.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.misccharges.MiscChargeSettingDetails;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.wefika.horizontalpicker.HorizontalPicker;

import java.util.ArrayList;
import java.util.List;

public class MiscChargeDlg {

    public static final String TAG = MiscChargeDlg.class.getCanonicalName();

    private final Context context;
    /**
     * String forms of the values the picker offers, in picker order; the Yes listener parses the
     * selected entry back to an int.
     */
    private final List<String> values = new ArrayList<>();
    private TrButton yesButton;
    private TrButton noButton;
    private TrButton removeButton;
    private TrRobotoTextView tvValueDesc;
    private TrRobotoTextView tvDescription;
    private HorizontalPicker picker;

    private Dialog dialog;
    private Callback callback;
    private MiscChargeSettingDetails settingDetails;
    /**
     * Read by the show listener to decide whether the Remove button and its divider appear; show()
     * assigns it before opening the window.
     */
    private Boolean isUnselected;
    private LinearLayout removeBtnNoBtnDivider;

    public MiscChargeDlg(Context context) {
        this.context = context;
        init();
    }

    protected Context getContext() {
        return context;
    }

    @SuppressLint("InflateParams")
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.dialog_misc_charge, null);

        yesButton = (TrButton) rootView.findViewById(R.id.mc_dlg_yes_btn);
        noButton = (TrButton) rootView.findViewById(R.id.mc_dlg_no_btn);
        removeButton = (TrButton) rootView.findViewById(R.id.mc_dlg_remove_btn);

        tvDescription = (TrRobotoTextView) rootView.findViewById(R.id.mc_dlg_description);
        tvValueDesc = (TrRobotoTextView) rootView.findViewById(R.id.mc_dlg_value_description);
        removeBtnNoBtnDivider = (LinearLayout) rootView.findViewById(R.id.mc_dlg_divider);

        picker = (HorizontalPicker) rootView.findViewById(R.id.mc_dlg_picker);
        // Keeps one neighbouring value visible on each side of the selected one.
        picker.setSideItems(1);

        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // With Remove and its divider hidden, No gets the left-edge background; otherwise
                // it gets the center background and Remove is shown next to it.
                if (isUnselected) {
                    Logger.print(TAG,"IS SELECTED:" +isUnselected.toString());
                    removeButton.setVisibility(View.GONE);
                    removeBtnNoBtnDivider.setVisibility(View.GONE);
                    DisplayUtils.setBackground(noButton, getContext().getResources().getDrawable(R.drawable.selector_button_background_left_company));
                } else {
                    DisplayUtils.setBackground(noButton, getContext().getResources().getDrawable(R.drawable.selector_button_background_center_company));
                    removeBtnNoBtnDivider.setVisibility(View.VISIBLE);
                    removeButton.setVisibility(View.VISIBLE);
                }
                // Both texts come from the details saved by the latest show().
                tvValueDesc.setTrText(settingDetails.getValueDescription());
                tvDescription.setTrText(settingDetails.getDescription());
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The size check keeps an empty value list, for example when min is above max,
                // from reaching values.get(); in that case Yes only closes the dialog.
                if (picker != null && picker.getSelectedItem() < values.size()) {
                    callback.onOk(Integer.parseInt(values.get(picker.getSelectedItem())));
                }
                dialog.dismiss();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No closes the dialog without telling the callback.
                dialog.dismiss();
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before the window closes.
                callback.onRemove();
                dialog.dismiss();
            }
        });
    }

    /**
     * The fields must be set before dialog.show() because the show listener reads settingDetails
     * and isUnselected. A null callback becomes a SimpleCallback.
     */
    public void show(Callback callback, MiscChargeSettingDetails settingDetails, Boolean isUnselected) {
        if (dialog != null) {
            this.callback = (callback == null) ? (new SimpleCallback()) : callback;
            this.settingDetails = settingDetails;
            this.isUnselected = isUnselected;
            initPicker();
            dialog.show();

            Point ds = new Point();
            DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), ds);
            dialog.getWindow().setLayout(ds.x, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Builds one entry per step from min to max inclusive. For example, min 0, max 10 and step 5
     * give 0, 5 and 10, and a saved INT value of 5 selects index 1. For any other type, or when
     * there is no saved value or none matches, index 0 is selected.
     */
    private void initPicker() {
        values.clear();
        int selectedIndex = 0;
        int selectedIndexTemp = 0;
        for (int i = settingDetails.getMin(); i <= settingDetails.getMax(); i = i + settingDetails.getStep()) {
            values.add(String.valueOf(i));

            if ("INT".equals(settingDetails.getType())) {
                if (settingDetails.getValue() != null && settingDetails.getValue().getInt() == i) {
                    selectedIndex = selectedIndexTemp;
                }
            }
            // Counts positions apart from i, so it always equals the index of the entry just
            // added.
            selectedIndexTemp++;
        }
        picker.setValues(values.toArray(new String[values.size()]));
        picker.setSelectedItem(selectedIndex);
    }

    public interface Callback {

        void onOk(int val);

        void onRemove();
    }

    /**
     * Default used when show() gets no callback; each event only closes the dialog.
     */
    public class SimpleCallback implements Callback {

        @Override
        public void onOk(int val) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        public void onRemove() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
