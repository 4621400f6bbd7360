/*
 * Shows a no-title dialog for entering or editing one payment card: number, holder name, expiry
 * month and year, CVV, zip code and a default flag. The constructor builds the views and listeners
 * once. show() or showCCEdit() then stores the CreditCardInfoObj, mode and callback, and the show
 * listener copies that object into the fields and focuses one field according to the mode. The
 * spinner and number listeners share one warning label and flag, and the OK button acts only while
 * that flag is off. On OK the fields are written back into the same object, which goes to
 * callback.onOk; the camera button hands control to onCameraPressed.
 */
package com.sellarel.jlimomapprototype.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.CreditCardUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.database.obj.CreditCardInfoObj;
import com.sellarel.jlimomapprototype.view.IconView;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.ws.obj.payment.Ws_CreditCardInfo;

import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class CreditCardEditorDlg {

    private final Context context;
    private Dialog dialog;

    private int MY_SCAN_REQUEST_CODE = 100;
    private Spinner dateMonthSpinner;
    private Spinner dateYearSpinner;
    private CheckBox defaultCB;
    private TrEditText numberET;
    private TrEditText holderNameET;
    private TrEditText cvvET;
    private TrEditText zipCodeET;
    private TrButton okButton;
    private TrButton cameraButton;
    private IconView icon;
    private LinearLayout linearLayoutDivider;
    private TrTextView warningMsgTV;
    /**
     * The card being edited: set by show() or showCCEdit(), created empty on show if it is null,
     * and filled in place by OK.
     */
    private CreditCardInfoObj ccInfoObj;
    private CreditCard ccObj;

    /**
     * Decides which field gets focus when the dialog appears.
     */
    private Mode mode = Mode.EDITOR;

    private Callback callback;

    /**
     * Last type predicted from the typed number; it starts empty, and a null prediction leaves the
     * earlier value.
     */
    private String creditCardType = "";

    /**
     * Set only by showCCEdit(). show() never clears it, so once it is true the camera button stays
     * hidden on every later show of this instance.
     */
    private boolean isCCEdit = false;

    /**
     * Index 0 to 11 matches Calendar.MONTH, which lets init select the current month by that
     * number directly.
     */
    private final String[] MONTHS = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    /**
     * Filled in init with eleven years, START_YEAR through START_YEAR + 10.
     */
    private final String[] YEARS = new String[11];
    /**
     * Spinner positions kept by the listeners and read by validateDate; the month position is
     * 0-based.
     */
    private int currentMonthPosition = 0;
    private int currentYearPosition = 0;
    /**
     * The first of the YEARS offered, the current year; later ones follow one a year.
     */
    private final int START_YEAR = Calendar.getInstance(Locale.US).get(Calendar.YEAR);
    /**
     * One flag for both date and number warnings, decided by whichever listener ran last. For
     * example, typing a number whose warning is null clears an earlier date warning.
     */
    private boolean isWarningOn = false;
    /**
     * Construction time, with the time of day zeroed at the end of init; it is taken once per
     * instance and used as the reference in validateDate.
     */
    private Calendar currentMonth = Calendar.getInstance(Locale.US);
    public enum Mode {
        EDITOR, CVV
    }

    protected Context getContext() {
        return context;
    }

    public CreditCardEditorDlg(Context context) {
        this.context = context;
        init();
    }

    @SuppressLint("InflateParams")
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.dialog_cc_info_editor, null);

        okButton = (TrButton) rootView.findViewById(R.id.cce_dlg_ok_btn);
        cameraButton = (TrButton) rootView.findViewById(R.id.cce_dlg_camera_btn);
        linearLayoutDivider = (LinearLayout) rootView.findViewById(R.id.cce_dlg_divider);
        numberET = (TrEditText) rootView.findViewById(R.id.cce_number_et);
        holderNameET = (TrEditText) rootView.findViewById(R.id.cce_holder_name_et);
        dateMonthSpinner = (Spinner) rootView.findViewById(R.id.cce_date_month_et);
        dateYearSpinner = (Spinner) rootView.findViewById(R.id.cce_date_year_et);
        cvvET = (TrEditText) rootView.findViewById(R.id.cce_cvv_et);
        icon = (IconView) rootView.findViewById(R.id.cce_cc_iconview);
        warningMsgTV = (TrTextView) rootView.findViewById(R.id.cce_dlg_warning_msg);
        defaultCB = (CheckBox) rootView.findViewById(R.id.cce_dlg_isdefault_cb);
        zipCodeET = (TrEditText) rootView.findViewById(R.id.cce_dlg_zipcode_et);


        ArrayAdapter<String> aa = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new ArrayList<>(Arrays.asList(MONTHS)));
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateMonthSpinner.setAdapter(aa);
        dateMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored before validating, so validateDate sees the new month
                // together with the year already kept.
                currentMonthPosition = position;
                if(!validateDate()){
                    showWarningMessage("Date is invalid");
                }
                else{
                    showWarningMessage(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Each entry is START_YEAR plus its index, e.g. index 10 is ten years after the current
        // one.
        for (int i = 0; i < YEARS.length; i++) {
            YEARS[i] = String.valueOf(START_YEAR + i);
        }
        ArrayAdapter<String> aa2 = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new ArrayList<>(Arrays.asList(YEARS)));
        aa2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateYearSpinner.setAdapter(aa2);
        dateYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same as the month listener: store the year position, then recheck the whole
                // date.
                currentYearPosition = position;
                if(!validateDate()){
                    showWarningMessage("Date is invalid");
                }
                else{
                    showWarningMessage(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        numberET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Updates the brand icon while typing; only a non-null prediction replaces
                // creditCardType.
                String ccType = CreditCardUtils.showPredictedType(icon, text);
                if (ccType != null) {
                    creditCardType = ccType;
                }
                // Replaces any current warning, including a date warning, with the number warning,
                // or clears it when that warning is null.
                showWarningMessage(CreditCardUtils.getCCNumberWarning(text));
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocked while any warning shows or the number field is empty; the text is not
                // trimmed for this test.
                if(isWarningOn == false && ! numberET.getText().toString().isEmpty()){
                    Ws_CreditCardInfo cci = ccInfoObj.getCcInfo();
                    // An object with no card info yet gets a new one attached before the fields
                    // are copied in.
                    if (cci == null) {
                        cci = new Ws_CreditCardInfo();
                        ccInfoObj.setCcInfo(cci);
                    }

                    // Values are stored exactly as typed, without trimming.
                    cci.setCvv(cvvET.getText().toString());
                    cci.setNumber(numberET.getText().toString());
                    cci.setName(holderNameET.getText().toString());
                    // Keeps "***" plus the last four characters, e.g. "4111111111111111" gives
                    // "***1111". A shorter number is kept whole, e.g. "411" gives "***411".
                    cci.setDisplayNumber("***"+numberET.getText().toString().substring(Math.max(0, numberET.getText().toString().length()-4), numberET.getText().toString().length()));
                    // Spinner positions become a 1-based month and a full year, e.g. positions 0
                    // and 0 give January of START_YEAR.
                    int selectedMonth = dateMonthSpinner.getSelectedItemPosition()+1;
                    int selectedYear = dateYearSpinner.getSelectedItemPosition()+ START_YEAR;


                    // Builds an "MM/YY" expiry. For example, month position 2 and year position 4
                    // give "03/30" when the list starts at 2026.
                    cci.setExpire(CreditCardUtils.formatExpire(selectedMonth, selectedYear));
                    cci.setType(creditCardType);
                    // -1 marks a card with no customer yet; such a card is given the current
                    // profile's id, while an existing id is kept.
                    if(ccInfoObj.getCustId() == -1){
                        ccInfoObj.setCustId(AppState.getCurrentProfile(getContext()).getCustId());
                    }

                    ccInfoObj.setDefault(defaultCB.isChecked());

                    // An empty zip field leaves any earlier zip in the object unchanged.
                    if(!zipCodeET.getText().toString().isEmpty()){
                        ccInfoObj.setZipCode(zipCodeET.getText().toString());
                    }
                    // The callback runs before the keyboard is hidden and the dialog dismissed.
                    callback.onOk(ccInfoObj);
                    hideKeyboard();
                    dialog.dismiss();
                }
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The callback is told first, then the dialog closes; no card data is written
                // back.
                callback.onCameraPressed();
                dialog.dismiss();
            }
        });

        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Runs on every show, so the fields always reflect the object passed most recently.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (ccInfoObj == null) {
                    ccInfoObj = new CreditCardInfoObj(new Ws_CreditCardInfo());
                }

                // In edit mode the camera option and its divider are removed, and OK takes the
                // bottom-rounded shape selector.
                if(isCCEdit){
                    cameraButton.setVisibility(View.GONE);
                    linearLayoutDivider.setVisibility(View.GONE);
                    DisplayUtils.setBackground(okButton, getContext().getResources().getDrawable(R.drawable.bottom_round_corners_shape_selector));
                }

                Ws_CreditCardInfo ci = ccInfoObj.getCcInfo();

                numberET.setText(ci.getNumber() == null ? "" : ci.getNumber());
                holderNameET.setText(ci.getName() == null ? "" : ci.getName());
                // Expiry is applied only when parsing yields exactly two numbers; month 1 to 12
                // becomes spinner position 0 to 11.
                int dateInt[] = CreditCardUtils.getMonthYear(ccInfoObj.getCcInfo().getExpire());
                if(dateInt !=  null && dateInt.length == 2 ) {
                    dateMonthSpinner.setSelection(dateInt[0]-1);
                    // A two-digit year is read as 20YY; a year the spinner does not offer leaves
                    // its selection as it is.
                    int year = dateInt[1] < 100 ? dateInt[1] + 2000 : dateInt[1];
                    if (year >= START_YEAR && year < START_YEAR + YEARS.length) {
                        dateYearSpinner.setSelection(year - START_YEAR);
                    }
                }
                cvvET.setText(ci.getCvv() == null ? "" : ci.getCvv());

                // A null prediction leaves the icon as it was.
                String cardType = CreditCardUtils.predictCCType(ci.getNumber() == null ? "" : ci.getNumber());
                if (cardType != null) {
                    icon.setIcon(cardType + ".png");
                    icon.setVisibility(View.VISIBLE);
                }

                if(ccInfoObj.getZipCode() != null){
                    zipCodeET.setText(ccInfoObj.getZipCode());
                } else {
                    zipCodeET.setText("");
                }

                defaultCB.setChecked(ccInfoObj.isDefault());

                // CVV mode focuses the CVV field, EDITOR the number field.
                switch (mode) {
                    case CVV:
                        cvvET.requestFocus();
                        break;
                    case EDITOR:
                        numberET.requestFocus();
                        break;
                }
            }
        });
        // Zeroing the time leaves only the date in currentMonth. The month spinner then starts on
        // the current month, e.g. Calendar.MONTH 2 selects Mar.
        currentMonth.set(Calendar.MILLISECOND,0);
        currentMonth.set(Calendar.SECOND,0);
        currentMonth.set(Calendar.HOUR_OF_DAY,0);
        currentMonth.set(Calendar.MINUTE,0);
        dateMonthSpinner.setSelection(currentMonth.get(Calendar.MONTH));
    }

    /**
     * Does nothing if the dialog was never built. A null callback becomes a SimpleCallback. After
     * showing, the window width is set to the display width and the height wraps the content.
     */
    public void show(CreditCardInfoObj input, Mode mode, Callback callback) {
        if (dialog != null) {
            ccInfoObj = input;
            this.callback = callback == null ? new SimpleCallback() : callback;
            this.mode = mode;
            dialog.show();
            Point ds = new Point();
            DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), ds);
            dialog.getWindow().setLayout(ds.x, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Same as show(), but it also sets isCCEdit, which the show listener reads to hide the camera
     * button.
     */
    public void showCCEdit(CreditCardInfoObj input, Mode mode, Callback callback) {
        if (dialog != null) {
            ccInfoObj = input;
            this.callback = callback == null ? new SimpleCallback() : callback;
            this.mode = mode;
            isCCEdit = true;
            dialog.show();
            Point ds = new Point();
            DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), ds);
            dialog.getWindow().setLayout(ds.x, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }


    /**
     * Null hides the label and clears the flag; any other value, even empty text, shows the label
     * and blocks OK.
     */
    private void showWarningMessage(String msg) {
        if (msg == null) {
            isWarningOn = false;
            warningMsgTV.setVisibility(View.GONE);
        } else {
            isWarningOn = true;
            warningMsgTV.setTrText(msg);
            warningMsgTV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the stored spinner positions, not the spinners themselves; the month is passed 0-based
     * and the year as START_YEAR plus its position.
     */
    private boolean validateDate(){
        // Only year and month decide the result. For example, on 14 Mar 2019, Mar 2019 is valid
        // and Feb 2019 is not.
        return CreditCardUtils.isExpiryDateValid(currentMonth, currentYearPosition + START_YEAR, currentMonthPosition);
    }


    /**
     * onOk receives the same object that was passed to show, now updated.
     */
    public interface Callback {

        void onOk(CreditCardInfoObj profile);

        void onCameraPressed();
    }

    /**
     * Used for a null callback; both methods only dismiss, so the edited card is dropped.
     */
    public class SimpleCallback implements Callback {

        @Override
        public void onOk(CreditCardInfoObj profile) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        public void onCameraPressed() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Hides the soft keyboard through the window token of each of the three text fields.
     */
    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(numberET.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(holderNameET.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(cvvET.getWindowToken(), 0);
    }
}
