/*
 * Combines a country code spinner and a phone number text field into one input and keeps a parsed
 * libphonenumber object in step with them. Edits in either child run reparseValues, which rebuilds
 * the parsed number from the selected code and the typed digits, while setPhoneNumber goes the
 * other way and pushes a parsed number into both children. A single skipCheck flag lets these
 * programmatic updates suppress the next listener callback so they do not trigger a reparse.
 * Getters expose the national number, the code and an international form built from both.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.adapter.CountryListAdapter;
import com.sellarel.jlimomapprototype.utils.StringUtils;

/**
 * It's a View with 2 fields: phone number and country code.
 * If country code is empty it's automatically placed as US
 */
public class PhoneNumberView extends LinearLayout {

    private Spinner countryCodeSpinner;
    private TrEditText phoneNumberET;

    /**
     * Keys are numeric calling codes and values display names; SparseArray keeps keys sorted, so
     * spinner position n maps to keyAt(n), with the blank entry under key 0.
     */
    private SparseArray<String> countryCodeList = null;

    private PhoneNumberUtil phoneUtil;
    private String phoneNumber = "";
    /**
     * -1 means no code; getInternationalPhoneNum then adds no prefix.
     */
    private int countryCode = -1;
    /**
     * Null when the last parse failed; isValidPhoneNumber depends on it.
     */
    private Phonenumber.PhoneNumber phoneNumberParser = null;


    public OnPhoneNumberFieldFocusedInterface getOnPhoneNumberFieldFocusedCallback() {
        return onPhoneNumberFieldFocusedCallback;
    }

    public void setOnPhoneNumberFieldFocusedCallback(OnPhoneNumberFieldFocusedInterface onPhoneNumberFieldFocusedCallback) {
        this.onPhoneNumberFieldFocusedCallback = onPhoneNumberFieldFocusedCallback;
    }

    private OnPhoneNumberFieldFocusedInterface onPhoneNumberFieldFocusedCallback;

    // Do not execute changing on phoneNumberET and CountryCodeSpinnerSelection if this field is true
    private boolean skipCheck = false;


    public PhoneNumberView(Context context) {
        super(context);
        phoneUtil = PhoneNumberUtil.getInstance();
        init();
    }

    public PhoneNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        phoneUtil = PhoneNumberUtil.getInstance();
        init();
    }

    public interface OnPhoneNumberFieldFocusedInterface {
        void gotFocusOnPhoneNumberField();
    }

    public static final String TAG = PhoneNumberView.class.getCanonicalName();

    /**
     * Method initialise view and fill all fields
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout rootLayout = (LinearLayout) inflater.inflate(R.layout.phone_number_layout, this);
        countryCodeSpinner = (Spinner) rootLayout.findViewById(R.id.phone_number_view_country_code_spinner);
        phoneNumberET = (TrEditText) rootLayout.findViewById(R.id.phone_number_view_phone_number_et);
        setCountryCodeAdapter();
        // set listeners
        phoneNumberET.setOnFocusChangeListener(new OnFocusChangeListener() {
                                                   @Override
                                                   public void onFocusChange(View v, boolean hasFocus) {
                                                       // Called on any focus change of the field, whether
                                                       // it gains or loses focus.
                                                       if (onPhoneNumberFieldFocusedCallback != null) {
                                                           onPhoneNumberFieldFocusedCallback.gotFocusOnPhoneNumberField();
                                                       }
                                                   }
                                               }
        );

        countryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // One flag is shared by the spinner and the text watcher, so whichever callback
                // runs next consumes a pending skip.
                if (skipCheck) {
                    skipCheck = false;
                } else {
                    // The spinner position is turned into a calling code through the sorted key
                    // list before reparsing.
                    countryCode = countryCodeList.keyAt(position);
                    reparseValues();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (skipCheck) {
                    skipCheck = false;
                } else {
                    // With no selection, the spinner returns to the blank entry at position 0
                    // without a reparse.
                    setCountryCodeSpinnerSelection(0, true);
                }
            }
        });

        phoneNumberET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (skipCheck) {
                    skipCheck = false;
                } else {
                    reparseValues();
                }
            }
        });
        // On a new view phoneNumber is still empty, so the fields always start cleared with US
        // selected.
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            clearFields();
        }
    }

    /**
     * Method tries to reparse PhoneNumberParser object and set phone number filed correct
     */
    private void reparseValues() {
        String phone = phoneNumberET.getText().toString();
        try {
            // E.g. countryCode 1 and text 9874561234 give +19874561234, national number
            // 9874561234; on failure only the parser is cleared and phoneNumber keeps its last
            // value.
            phoneNumberParser = phoneUtil.parseAndKeepRawInput("+" + String.valueOf(countryCode) + phone, null);
            phoneNumber = String.valueOf(phoneNumberParser.getNationalNumber());
        } catch (NumberParseException e) {
            phoneNumberParser = null;
            e.printStackTrace();
        }
    }

    /**
     * Sets adapter for country codes spinner, initialise {@link #countryCodeList} if needed
     */
    public void setCountryCodeAdapter() {
        if (countryCodeList == null) {
            countryCodeList = new SparseArray<>();
            // Blank entry under key 0 gives the spinner an empty choice, used when a number cannot
            // be parsed.
            countryCodeList.append(0, "");
            String[] countryCodeRes = getContext().getResources().getStringArray(R.array.country_codes);
            for (int i = 0; i < countryCodeRes.length; i++) {
                try {
                    String s = countryCodeRes[i];
                    // Each resource entry is read as code,name; an entry that fails to split or
                    // parse is skipped by the catch.
                    int countryCode = Integer.valueOf(s.split(",")[0]);
                    String countryCodeName = s.split(",")[1];
                    countryCodeList.append(countryCode, countryCodeName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (countryCodeList != null) {
            countryCodeSpinner.setAdapter(new CountryListAdapter(getContext(), countryCodeList));
        }
    }

    /**
     * Clear all fields
     */
    private void clearFields() {
        // The spinner below is moved to US with listener updates skipped, so countryCode is set
        // to 1 here to match it.
        countryCode = 1;
        phoneNumber = "";
        setPhoneNumETValue("", true);
        // US is added under the name us if the resource did not supply key 1, so the selection
        // below always finds it.
        if (countryCodeList.get(1) == null)
            countryCodeList.append(1, "us");
        setCountryCodeSpinnerSelection(countryCodeList.indexOfKey(1), true);
    }

    private void setPhoneNumETValue(String text, boolean skipCheck) {
        this.skipCheck = skipCheck;
        // setText triggers the text watcher, which consumes the skip flag set just before.
        phoneNumberET.setText(text);
    }

    private void setCountryCodeSpinnerSelection(int position, boolean skipCheck) {
        // The skip is armed only when the position changes, so the flag is not left pending when
        // no selection callback follows.
        this.skipCheck = skipCheck && countryCodeSpinner.getSelectedItemPosition() != position;
        countryCodeSpinner.setSelection(position);
    }

    /**
     * Main method which sets new phone number to the view
     */
    public void setPhoneNumber(String inputPhoneNum) {
        if (inputPhoneNum == null || inputPhoneNum.trim().isEmpty()) {
            clearFields();
        } else {
            // check if this is correct phone number e.g. 19874561234 and we can create country code on our own
            String clearedPhoneNum = inputPhoneNum.replaceAll("[\\ .\\(\\)\\+]", "");
            String fullPhoneNum = "";
            // E.g. 987.456.1234 cleans to 9874561234, ten digits, and becomes +19874561234;
            // 19874561234 matches the next branch and only gets a plus; anything else, such as
            // 442071234567, also just gets a plus.
            if (clearedPhoneNum.length() == 10 && StringUtils.isNumeric(clearedPhoneNum)) {
                fullPhoneNum = "+1" + clearedPhoneNum;
            } else if (clearedPhoneNum.length() == 11 && StringUtils.isNumeric(clearedPhoneNum) &&
                    StringUtils.startsWith(clearedPhoneNum, "1")) {
                fullPhoneNum = "+" + clearedPhoneNum;
            } else if (!fullPhoneNum.startsWith("+")) {
                fullPhoneNum = "+" + clearedPhoneNum;
            }

            // try to parse entered phone number
            try {
                phoneNumberParser = phoneUtil.parseAndKeepRawInput(fullPhoneNum, null);
            } catch (NumberParseException e) {
                phoneNumberParser = null;
                e.printStackTrace();
            }

            // Unparseable input is kept as entered with a "+" prefix, and the spinner shows the
            // blank entry. clearFields runs first, then the country code is reset to -1.
            if (phoneNumberParser == null) {
                // With countryCode -1, getInternationalPhoneNum returns fullPhoneNum unchanged,
                // since it already carries the plus.
                clearFields();
                countryCode = -1;
                phoneNumber = fullPhoneNum;
                setPhoneNumETValue(fullPhoneNum, true);
                setCountryCodeSpinnerSelection(0, true);
            } else {
                countryCode = phoneNumberParser.getCountryCode();
                this.phoneNumber = Long.toString(phoneNumberParser.getNationalNumber());
                // A code missing from the list is added with a blank name so the spinner has a
                // position for it; e.g. +442071234567 selects 44 and puts 2071234567 in the text
                // field.
                if (countryCode > 0) {
                    if (countryCodeList.get(countryCode) == null) {
                        countryCodeList.append(countryCode, "");
                    }
                    int position = countryCodeList.indexOfKey(countryCode);
                    setCountryCodeSpinnerSelection(position, true);
                }
                setPhoneNumETValue(phoneNumber, true);
            }
            this.invalidate();
        }
    }

    /**
     * Returns true if the entered number is in US
     */
    public boolean isUSPhoneNumber() {
        return countryCode == 1;
    }

    /**
     * Returns parsed phone number from this view
     * Ex. 9959995999
     */
    public String getPhoneNum() {
        return phoneNumber;
    }

    /**
     * Returns parsed phone number with country code from this view
     * Ex. +19959995999
     */
    public String getInternationalPhoneNum() {
        // countryCode -1 or 0 adds no prefix, so the result is phoneNumber alone.
        return (countryCode > 0 ? "+" + String.valueOf(countryCode) : "") + phoneNumber;
    }

    /**
     * Tries to parse this number using PhoneNumberUtils libs
     *
     * @return true or false
     */
    public boolean isValidPhoneNumber() {
        // Requires a successful last parse, then both libphonenumber checks: the length-based
        // possibility check and full validity.
        return phoneNumberParser != null && phoneUtil.isPossibleNumber(phoneNumberParser) && phoneUtil.isValidNumber(phoneNumberParser);
    }

    public int getCountryCode() {
        return countryCode;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Children keep their own enabled state, so both are updated explicitly along with the
        // layout.
        phoneNumberET.setEnabled(enabled);
        countryCodeSpinner.setEnabled(enabled);
    }
}
