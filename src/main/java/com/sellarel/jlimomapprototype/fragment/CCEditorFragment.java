package com.sellarel.jlimomapprototype.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.IProgressActivity;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.dialog.ActivateProfileDlg;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.utils.CreditCardUtils;
import com.sellarel.jlimomapprototype.utils.PaymentUtils;
import com.sellarel.jlimomapprototype.utils.ProfileUtils;
import com.sellarel.jlimomapprototype.utils.database.obj.CreditCardInfoObj;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.IconView;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.payment.Ws_CreditCardInfo;
import com.sellarel.ws.obj.payment.Ws_Payment;
import com.sellarel.ws.obj.payment.Ws_SavePaymentResult;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that adds a credit card to the current profile: number, name on card, expiry, CVV and
 * billing zip code, typed in or filled from a card.io scan. Save sends the card to the server
 * with SavePayment and closes the fragment with a refresh of the payment list. The fields work as
 * in CreditCardEditorDlg.
 */
@SuppressLint("ClickableViewAccessibility")
public class CCEditorFragment extends FOPFragment {

    public static final String TAG = CCEditorFragment.class.getCanonicalName();

    /**
     * How many years the expiry year spinner offers, starting with the current year.
     */
    private static final int YEAR_COUNT = 11;
    private final String[] MONTHS = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    private TrEditText numberET;
    private TrEditText holderNameET;
    private Spinner dateMonthSpinner;
    private Spinner dateYearSpinner;
    private TrEditText cvvET;
    private TrEditText zipCodeET;
    private CheckBox defaultCB;
    private IconView icon;
    private TrTextView warningMsgTV;
    private TrButton saveButton;
    private TrButton cameraButton;

    /**
     * The card shown in the fields. Null until set; the fields then show an empty card.
     */
    private CreditCardInfoObj ccInfoObj;

    private String creditCardType = "";
    private boolean isWarningOn = false;
    /**
     * The first year of the year spinner; a spinner position is the year minus this.
     */
    private int startYear;
    private int currentMonthPosition = 0;
    private int currentYearPosition = 0;
    /**
     * Today with the time zeroed; the expiry may not lie in an earlier month.
     */
    private Calendar currentMonth = Calendar.getInstance(Locale.US);

    /**
     * Created with the fragment, so the server callbacks post their view changes to its thread.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cc_editor, container, false);

        // block clicks under fragment
        RelativeLayout rootLayout = (RelativeLayout) rootView.findViewById(R.id.fcc_parent_layout);
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        numberET = (TrEditText) rootView.findViewById(R.id.fcc_number_et);
        holderNameET = (TrEditText) rootView.findViewById(R.id.fcc_holder_name_et);
        dateMonthSpinner = (Spinner) rootView.findViewById(R.id.fcc_date_month_spinner);
        dateYearSpinner = (Spinner) rootView.findViewById(R.id.fcc_date_year_spinner);
        cvvET = (TrEditText) rootView.findViewById(R.id.fcc_cvv_et);
        zipCodeET = (TrEditText) rootView.findViewById(R.id.fcc_zipcode_et);
        defaultCB = (CheckBox) rootView.findViewById(R.id.fcc_isdefault_cb);
        icon = (IconView) rootView.findViewById(R.id.fcc_cc_iconview);
        warningMsgTV = (TrTextView) rootView.findViewById(R.id.fcc_warning_msg);
        saveButton = (TrButton) rootView.findViewById(R.id.fcc_save_btn);
        cameraButton = (TrButton) rootView.findViewById(R.id.fcc_camera_btn);

        currentMonth.set(Calendar.MILLISECOND, 0);
        currentMonth.set(Calendar.SECOND, 0);
        currentMonth.set(Calendar.HOUR_OF_DAY, 0);
        currentMonth.set(Calendar.MINUTE, 0);
        startYear = currentMonth.get(Calendar.YEAR);
        List<String> years = new ArrayList<>();
        for (int i = 0; i < YEAR_COUNT; i++) {
            years.add(String.valueOf(startYear + i));
        }

        ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<>(Arrays.asList(MONTHS)));
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateMonthSpinner.setAdapter(monthAdapter);
        dateMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currentMonthPosition = position;
                updateWarning(numberET.getText().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, years);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateYearSpinner.setAdapter(yearAdapter);
        dateYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currentYearPosition = position;
                updateWarning(numberET.getText().toString());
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
                checkNumber(s.toString());
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCurrentData();
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scanned card comes back through setCreditCardInfoObj.
                getFOPActivity().startCardIOActivity();
            }
        });

        // The month spinner starts at the current month, the year spinner at the current year.
        dateMonthSpinner.setSelection(currentMonth.get(Calendar.MONTH));
        showCreditCardInfo();

        return rootView;
    }

    /**
     * Shows the card in the fields. Called by FOPActivity2 with a card.io scan result and by
     * AppFragmentFactory; a null card shows empty fields.
     */
    public void setCreditCardInfoObj(CreditCardInfoObj ccObj) {
        this.ccInfoObj = ccObj;
        if (getView() != null) {
            showCreditCardInfo();
        }
    }

    @Override
    public void refresh() {
        if (getView() != null) {
            showCreditCardInfo();
        }
    }

    /**
     * Same checks as CreditCardEditorDlg (CreditCardUtils.getCCNumberWarning); the icon shows the
     * predicted type of a number of 12 or more characters.
     */
    private void checkNumber(String text) {
        String ccType = CreditCardUtils.showPredictedType(icon, text);
        if (ccType != null) {
            creditCardType = ccType;
        }
        updateWarning(text);
    }

    private void updateWarning(String numberText) {
        String msg = CreditCardUtils.getCCNumberWarning(numberText);
        if (msg == null && !validateDate()) {
            msg = "Date is invalid";
        }
        showWarningMessage(msg);
    }

    private void showCreditCardInfo() {
        if (ccInfoObj == null) {
            ccInfoObj = new CreditCardInfoObj(new Ws_CreditCardInfo());
        }
        Ws_CreditCardInfo ci = ccInfoObj.getCcInfo();
        if (ci == null) {
            ci = new Ws_CreditCardInfo();
            ccInfoObj.setCcInfo(ci);
        }

        // Setting the number runs checkNumber through the text watcher.
        numberET.setText(ci.getNumber() == null ? "" : ci.getNumber());
        holderNameET.setText(ci.getName() == null ? "" : ci.getName());
        cvvET.setText(ci.getCvv() == null ? "" : ci.getCvv());
        zipCodeET.setText(ccInfoObj.getZipCode() == null ? "" : ccInfoObj.getZipCode());
        defaultCB.setChecked(ccInfoObj.isDefault());

        // The expiry comes as "M/YYYY" from a scan or "MM/YY" from a saved card.
        int[] dateInt = CreditCardUtils.getMonthYear(ci.getExpire());
        if (dateInt != null && dateInt.length == 2) {
            if (dateInt[0] >= 1 && dateInt[0] <= 12) {
                dateMonthSpinner.setSelection(dateInt[0] - 1);
            }
            int year = dateInt[1] < 100 ? dateInt[1] + 2000 : dateInt[1];
            if (year >= startYear && year < startYear + YEAR_COUNT) {
                dateYearSpinner.setSelection(year - startYear);
            }
        }
        numberET.requestFocus();
    }

    /**
     * A null message hides the warning and allows saving. Any other message shows it and blocks
     * saving.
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
     * Only year and month decide: the current month is valid, an earlier one is not.
     */
    private boolean validateDate() {
        return CreditCardUtils.isExpiryDateValid(currentMonth, currentYearPosition + startYear, currentMonthPosition);
    }

    /**
     * Writes the fields into the card. The expiry is stored as "MM/YY", the display number as
     * "***" plus the last four digits.
     */
    private void readFields() {
        Ws_CreditCardInfo cci = ccInfoObj.getCcInfo();
        String number = numberET.getText().toString().trim();
        cci.setNumber(number);
        cci.setName(holderNameET.getText().toString().trim());
        cci.setCvv(cvvET.getText().toString().trim());
        cci.setDisplayNumber("***" + number.substring(number.length() - 4));
        int selectedMonth = dateMonthSpinner.getSelectedItemPosition() + 1;
        int selectedYear = dateYearSpinner.getSelectedItemPosition() + startYear;
        cci.setExpire(CreditCardUtils.formatExpire(selectedMonth, selectedYear));
        cci.setType(creditCardType);
        ccInfoObj.setDefault(defaultCB.isChecked());
        ccInfoObj.setZipCode(zipCodeET.getText().toString().trim());
    }

    /**
     * Checks the fields, then the profile, and sends the card. Also called by FOPActivity2 (while
     * this fragment is visible) once the user has signed in from handleNoProfileOnDevice.
     */
    @Override
    public void saveCurrentData() {
        // As in CreditCardEditorDlg, nothing is saved while a warning is shown.
        if (isWarningOn) {
            return;
        }
        if (numberET.getText().toString().trim().isEmpty()) {
            showWarningMessage("Please enter credit card number");
            return;
        }
        readFields();
        hideKeyboard();

        ProfileUtils.checkProfile(getActivity(), false, new ProfileUtils.CheckProfileCallback() {
            @Override
            public void onOk(Ws_Profile profile) {
                saveCreditCard(profile.getCustId());
            }

            @Override
            public void onError(String msg) {
                new MessageDlg(getActivity()).show("Error", "Can't check profile " + msg);
            }

            // The profile needs activation first; after activation the save is tried again.
            @Override
            public void onActivationCodeSend() {
                if (getContext() != null) {
                    ActivateProfileDlg dialog = new ActivateProfileDlg(getContext());
                    dialog.show(AppState.getCurrentProfile(getContext()), new ActivateProfileDlg.Callback() {
                        @Override
                        public void onOk(Ws_Profile profile) {
                            profile.setActive(true);
                            AppState.setCurrentProfile(getContext(), profile);
                            saveCurrentData();
                        }

                        @Override
                        public void onError(String msg) {
                            ToastUtils.showError(getActivity(), "Profile activation failed", Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            }

            @Override
            public void noProfileOnDevice() {
                getFOPActivity().handleNoProfileOnDevice();
            }
        });
    }

    private void saveCreditCard(int custId) {
        Ws_CreditCardInfo cci = ccInfoObj.getCcInfo();
        Ws_Payment payment = new Ws_Payment();
        payment.setType(creditCardType);
        payment.setIsDefault(ccInfoObj.isDefault());
        payment.setCreditCardInfo(cci);
        // The billing zip code goes with the payment's address, as in Reservation.setBillingZipCode.
        if (ccInfoObj.getZipCode() != null && !ccInfoObj.getZipCode().isEmpty()) {
            Ws_Address address = new Ws_Address();
            address.setZip(ccInfoObj.getZipCode());
            payment.setAddress(address);
        }

        showProgress(true);
        PaymentUtils.savePayment(getActivity(), custId, payment, new PaymentUtils.SavePaymentCallback() {
            @Override
            public void onSuccess(Ws_SavePaymentResult result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        // Closes the editor; the payment list reloads from the server.
                        getFOPActivity().onBackPressed(true);
                    }
                });
            }

            @Override
            public void onError(final String errorStr) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        new MessageDlg(getActivity()).show("Error", "Can't save credit card " + errorStr);
                    }
                });
            }
        });
    }

    private void showProgress(boolean show) {
        if (getActivity() instanceof IProgressActivity) {
            if (show) {
                ((IProgressActivity) getActivity()).showProgress(null, 0, null);
            } else {
                ((IProgressActivity) getActivity()).hideProgress();
            }
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(numberET.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(holderNameET.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(cvvET.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(zipCodeET.getWindowToken(), 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }
}
