/*
 * A form row for one account request field, shown either as a free-text autocomplete box or as a
 * dropdown list, which reads the user's entry back. setReq stores the request and, when it is
 * non-null, initViewValues picks the mode from the request's web-lookup, options and validate
 * flags. setMode then shows the matching layout, and a helper fills that widget. getReq clones the
 * stored request and writes the current widget value into the copy, so setReq with a non-null
 * request must come before getReq. currentMode is the shared state that tells getReq which widget
 * to read.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.ws.obj.payment.account.Ws_AcctReq;

public class AcctReqView extends RelativeLayout {
    private LinearLayout autoCompleteLayout;
    private AutoCompleteTextView autoCompleteTV;
    private LinearLayout spinnerLayout;
    private Spinner spinner;
    private IconView iconView;
    private IconView spinnerIconView;

    private TrRobotoTextView nameTV;

    private Ws_AcctReq req;
    /**
     * Stays null until setReq receives a non-null request.
     */
    private Mode currentMode = null;


    public AcctReqView(Context context) {
        super(context);
        init();
    }

    public AcctReqView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AcctReqView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the row layout into this view and gives both icon views the same comment.png icon.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.list_item_acct_req, this);

        nameTV = (TrRobotoTextView) rootView.findViewById(R.id.liar_name_tv);
        autoCompleteLayout = (LinearLayout) rootView.findViewById(R.id.liar_autocomplete_layout);
        autoCompleteTV = (AutoCompleteTextView) rootView.findViewById(R.id.liar_autocomplete_tv);
        spinnerLayout = (LinearLayout) rootView.findViewById(R.id.liar_spinner_layout);
        spinner = (Spinner) rootView.findViewById(R.id.liar_spinner);
        iconView = (IconView) rootView.findViewById(R.id.liar_item_iconview);
        spinnerIconView = (IconView) rootView.findViewById(R.id.liar_spinner_iconview);

        iconView.setIcon(IconUtils.loadIcon(getContext(), "comment.png"));
        spinnerIconView.setIcon(IconUtils.loadIcon(getContext(), "comment.png"));
    }

    /**
     * The value comes from the autocomplete text, or from the selected spinner item. It is null
     * when the spinner has no selection (position -1). With full false the copy's options are
     * cleared. If cloning throws, the stack trace is printed and null is returned.
     */
    public Ws_AcctReq getReq(boolean full) {
        Ws_AcctReq res = null;
        try {
            // The value and options are changed on the clone, not on req itself.
            res = (Ws_AcctReq) req.clone();

            if (!full) {
                res.setOptions(null);
            }

            switch (getMode()) {
                case AUTO_COMPLETE:
                    res.setValue(autoCompleteTV.getText().toString());
                    break;
                case LIST:
                    res.setValue(spinner.getSelectedItemPosition() == -1 ? null : (String) spinner.getItemAtPosition(spinner.getSelectedItemPosition()));
                    break;
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return res;
    }

    public void setReq(Ws_AcctReq req) {
        this.req = req;

        if (req != null) initViewValues();
    }

    /**
     * LIST is chosen only when web lookup is on, options are non-empty and validate is set. Web
     * lookup with options but no validate gives an autocomplete with those options as suggestions,
     * and anything else gives a plain autocomplete. Example: web lookup on, options [A, B],
     * validate off gives AUTO_COMPLETE suggesting A and B.
     */
    private void initViewValues() {
        if (req != null) {
            nameTV.setTrText(req.getDesc() + " : ");
            if (req.isWebLookup() && req.getOptions() != null && !req.getOptions().isEmpty()) {
                if (req.isValidate()) {
                    setMode(Mode.LIST, req.isMust());

                    // A preset value missing from the options is appended to req's own list so the
                    // spinner can select it. For example, options [A, B] with value C become [A,
                    // B, C] and C is selected.
                    if (req.getValue() != null && !req.getValue().isEmpty()) {
                        if (!req.getOptions().contains(req.getValue())) {
                            req.getOptions().add(req.getValue());
                        }
                    }

                    setSpinnerValue();
                } else {
                    setMode(Mode.AUTO_COMPLETE, req.isMust());
                    setAutoCompleteValue(true);
                }
            } else {
                setMode(Mode.AUTO_COMPLETE, req.isMust());
                setAutoCompleteValue(false);
            }
        }
    }

    /**
     * The adapter is backed by req's options list.
     */
    private void setSpinnerValue() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, req.getOptions());
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinner.setAdapter(adapter);

        if (req.getValue() != null && !req.getValue().isEmpty()) {
            if (req.getOptions().indexOf(req.getValue()) >= 0) {
                spinner.setSelection(req.getOptions().indexOf(req.getValue()));
            }
        }

        // The spinner is locked only when a value is already set and the field is not editable.
        if (req.getValue() != null && !req.getValue().isEmpty() && !req.isEditable()) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }

    }

    /**
     * With withSuggestions false a null adapter is set, which removes any earlier suggestions.
     */
    private void setAutoCompleteValue(boolean withSuggestions) {

        ArrayAdapter<String> adapter = null;
        if (withSuggestions) {
            adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, req.getOptions());

        }
        autoCompleteTV.setAdapter(adapter);

        if (req.getValue() != null && !req.getValue().isEmpty()) {
            autoCompleteTV.setText(req.getValue());
        }

        if (req.getDesc() != null && !req.getDesc().isEmpty()) {
            // The hint reads "Enter " plus the description, in italic over its whole length.
            String tempString = "Enter " + req.getDesc();
            SpannableString spanString  = new SpannableString(tempString);
            StyleSpan boldSpan          = new StyleSpan(Typeface.ITALIC);
            spanString.setSpan(boldSpan, 0, spanString.length(), 0);
            autoCompleteTV.setHint(spanString);
        }

        // This reduces to editable or value empty, so a non-editable field can still be typed into
        // while it has no value.
        autoCompleteTV.setEnabled(req.isEditable() || (!req.isEditable() && (req.getValue() == null || req.getValue().isEmpty())));
    }


    private Mode getMode() {
        return currentMode;
    }

    /**
     * Records the mode for getReq. A required field gets a red label.
     */
    private void setMode(Mode mode, boolean required) {
        currentMode = mode;
        if (required) {
            nameTV.setTextColor(Color.RED);
        }

        switch (mode) {
            case AUTO_COMPLETE:
                autoCompleteLayout.setVisibility(VISIBLE);
                spinnerLayout.setVisibility(GONE);
                break;

            case LIST:
                autoCompleteLayout.setVisibility(GONE);
                spinnerLayout.setVisibility(VISIBLE);
                break;
        }
    }

    public IBinder getEditorFieldWindowToken() {
        // The field is null only if the layout lacked its id.
        return autoCompleteTV !=null ?  autoCompleteTV.getWindowToken(): null;
    }

    private enum Mode  {
        LIST, AUTO_COMPLETE
    }
}
