/*
 * Shows a modal dialog that collects airline, flight number, terminal and comment for an airport
 * address, checks the flight through AirportUtils.checkFlight, and writes the accepted values back
 * into the given Ws_Address. The constructor builds the views and listeners once through init;
 * show then supplies the address and callback, and the show listener fills the fields from that
 * address and loads airline suggestions from GlobalCache or a remote lookup. Leaving the airline
 * field fills terminal suggestions for a "CODE - Name" entry. The OK button validates, hides the
 * form behind a progress bar and either saves directly or asks whether to keep unverified data.
 * Every listener reads the address field, so show must supply it before the dialog appears.
 */
package com.sellarel.jlimomapprototype.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.adapter.summary.RSCheckBoxView;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.GlobalCache;
import com.sellarel.jlimomapprototype.utils.AirportUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.airport.Ws_Airline;
import com.sellarel.ws.obj.airport.Ws_AirportAirlineTerminal;
import com.sellarel.ws.obj.flight.Ws_ScheduledFlight;
import com.sellarel.ws.obj.flight.Ws_ScheduledFlightList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;

public class AirportInfoDlg {

    public static final String TAG = AirportInfoDlg.class.getCanonicalName();

    /**
     * Assigned by show, which substitutes a SimpleCallback for null, and read by saveAndClose and
     * the dismiss listener.
     */
    private Callback callback;

    private final Context context;
    private AutoCompleteTextView terminalACTV;
    private TrEditText flightNumberET;
    private AutoCompleteTextView airlineACTV;
    private ProgressBar progress;
    private TrButton okButton;
    private TrRobotoTextView title;
    private Dialog dialog;
    /**
     * Airline to be saved; set when focus leaves the airline field on a text that matches cached
     * terminal data, built from raw text on OK, and cleared on OK when the text no longer matches
     * it.
     */
    private Ws_Airline airline = null;
    /**
     * Created on the constructing thread, so posts from the terminal lookup callback run adapter
     * setup on that thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * Address being edited; assigned by show and changed in place by saveAndClose, so the caller's
     * object receives the results.
     */
    private Ws_Address address;
    private TrEditText commentET;
    private ImageView ivAirline, ivFlightNumber, ivTerminal, ivComment;
    /**
     * The pickup-option view is shown only when this flag is true, noInsidePickup is false and the
     * init parameters enable meet and greet.
     */
    private boolean showMeetAndGreet = false;
    private boolean noInsidePickup = false;

    public AirportInfoDlg(Context context) {
        this.context = context;
        init();
    }

    /**
     * The flags are assigned before init because init reads them to decide whether the
     * pickup-option view is shown.
     */
    public AirportInfoDlg(Context context, boolean showMeetAndGret, boolean noInsidePickup) {
        this.context = context;
        this.showMeetAndGreet = showMeetAndGret;
        this.noInsidePickup = noInsidePickup;
        init();
    }

    private RSCheckBoxView checkBoxMeetAndGreetView;

    protected Context getContext() {
        return context;
    }

    @SuppressLint("InflateParams")
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent because the view becomes the dialog's content below.
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.dialog_airport_info, null);
        okButton = (TrButton) rootView.findViewById(R.id.ai_dlg_ok_btn);
        title = (TrRobotoTextView) rootView.findViewById(R.id.ai_dlg_title);
        commentET = (TrEditText) rootView.findViewById(R.id.ai_comment);
        airlineACTV = (AutoCompleteTextView) rootView.findViewById(R.id.ai_airline_spinner);
        flightNumberET = (TrEditText) rootView.findViewById(R.id.ai_flight_number_et);
        terminalACTV = (AutoCompleteTextView) rootView.findViewById(R.id.ai_terminal_spinner);

        ivAirline = (ImageView) rootView.findViewById(R.id.ai_airline_imageview);
        ivFlightNumber = (ImageView) rootView.findViewById(R.id.ai_flight_number_imageview);
        ivTerminal = (ImageView) rootView.findViewById(R.id.ai_terminal_imageview);
        ivComment = (ImageView) rootView.findViewById(R.id.ai_comment_imageview);


        progress = (ProgressBar) rootView.findViewById(R.id.ai_progress);
        airlineACTV.requestFocus();

        checkBoxMeetAndGreetView = (RSCheckBoxView) rootView.findViewById(R.id.meet_and_greet_view_airport_info_dialog);
        // Without all three conditions the view keeps whatever visibility the layout gives it, and
        // it is not configured here.
        if (showMeetAndGreet) {

            if (AppState.getInitParameters(getContext()).isMeetAndGreetEnabled() && !noInsidePickup) {
                checkBoxMeetAndGreetView.setVisibility(View.VISIBLE);

                if (checkBoxMeetAndGreetView != null) {
                    checkBoxMeetAndGreetView.setCheckBoxText("Meet and Greet");
                    checkBoxMeetAndGreetView.setCheckBoxCurbsideText("Curbside pickup");
                    checkBoxMeetAndGreetView.setCheckBoxUnderText("** Additional charges may apply");
                    checkBoxMeetAndGreetView.setActionCallback(new RSCheckBoxView.ActionCallback() {

                        @Override
                        public void onCheckBoxCheckChanged(Object tag, boolean isChecked) {

                        }
                    });
                }
            }
        }


        // On focus loss the text is split at the first " - ": "AA - American Airlines" gives code
        // "AA" and name "American Airlines". Only when cached terminal data exists for the airport
        // and returns a terminal set for that airline is the airline stored and the terminal
        // suggestions replaced. Text without " - ", or a missing cache entry, leaves both airline
        // and terminal untouched.
        airlineACTV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String text = airlineACTV.getText().toString();
                    final Ws_AirportAirlineTerminal data = GlobalCache.getAirlineTerminalInfo(address.getAirport());
                    // The limit of 2 keeps a name that itself contains " - " whole in the second
                    // part.
                    if (data != null && text.split(" - ", 2).length == 2) {
                        final String airlineCd = text.split(" - ", 2)[0];
                        final String airlineNme = text.split(" - ", 2)[1];
                        final Set<String> terminals = data.getTerminals(new Ws_Airline(airlineCd, airlineNme));
                        if (terminals != null) {
                            airline = new Ws_Airline(airlineCd, airlineNme);
                            ArrayAdapter<String> aa = new ArrayAdapter<String>(getContext(),
                                    android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(terminals));
                            terminalACTV.setAdapter(aa);
                            // The prefilled terminal is the first one in the set's iteration
                            // order; an empty set gives an empty dropdown and leaves the terminal
                            // text unchanged.
                            if (terminals.size() > 0) {
                                String[] terminalArr = terminals.toArray(new String[terminals.size()]);
                                terminalACTV.setText(terminalArr[0]);
                            }
                        }
                    }
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // If the user edited the airline text after a suggestion was accepted, the stale
                // code is dropped so the typed text is used instead.
                if (airline != null && !airlineACTV.getText().toString()
                        .equals(airline.getAirlineCd() + " - " + airline.getAirlineNme())) {
                    airline = null;
                }
                if (airline == null) {
                    if (airlineACTV.getText().toString().trim().isEmpty()) {
                        if (getContext() != null) {
                            ToastUtils.showError(getContext(), "Incorrect airline!", Toast.LENGTH_SHORT);
                        }
                        return;
                    } else {
                        // Free text that is not a known airline becomes the code, with an empty
                        // name: typing "Delta" saves code "Delta" and name "".
                        airline = new Ws_Airline(airlineACTV.getText().toString(), "");
                    }
                }
                // Checks run in order: non-blank airline, non-blank flight number, then a chosen
                // pickup option, which is required only when the option view is not gone and
                // isLegend holds. The first check that fails shows a toast and leaves the form
                // open.
                if (flightNumberET.getText().toString().trim().isEmpty()) {
                    if (getContext() != null) {
                        ToastUtils.showError(getContext(), "Must enter flight number", Toast.LENGTH_SHORT);
                    }
                } else

                //if user did not check box
                if (checkBoxMeetAndGreetView != null && checkBoxMeetAndGreetView.getVisibility() != View.GONE
                        && AppState.getInitParameters(getContext()).isLegend()
                        && !checkBoxMeetAndGreetView.getGretAndMeetCBValue() && !checkBoxMeetAndGreetView.getCurbSideCBValue()) {
                    if (getContext() != null) {
                        ToastUtils.showError(getContext(), "Please select pick up options", Toast.LENGTH_SHORT);
                    }
                } else {
                    // The form is hidden behind the progress bar while verification runs; the
                    // cancel paths below restore it with setTitle(..., false).
                    hideKeyboard();
                    setTitle("Verifying flight information", true);

                    // The flight is looked up for the reservation's requested time unless the
                    // reservation is ASAP or has no time, in which case the current time is used.
                    AirportUtils.checkFlight(getContext(), airline.getAirlineCd(), flightNumberET.getText().toString(),
                            (!AppState.getCurrentReservation(getContext()).isASAP()
                                    && AppState.getCurrentReservation(getContext()).getReqDatetime() != null) ?
                                    AppState.getCurrentReservation(getContext()).getReqDatetime() : new Date(),
                            new AirportUtils.CheckFlightCallback() {

                                @Override
                                public void onSuccess(Ws_ScheduledFlightList fList) {
                                    // Only the first returned flight is examined. The address
                                    // airport is matched case-insensitively against the arrival
                                    // code first, then the departure code; for example airport
                                    // "JFK" against arrival "jfk" with terminal "4" sets the
                                    // terminal text to "TERMINAL 4". After a terminal is found,
                                    // the operator's carrier code and then the flight number are
                                    // compared. The first mismatch decides the warning text.
                                    boolean isWarning = false;
                                    String warningMsg = "";
                                    if (fList != null && fList.getList() != null && fList.getList().size() > 0) {
                                        Ws_ScheduledFlight flight = fList.getList().get(0);
                                        if (address.getAirport().equalsIgnoreCase(flight.getArrivalAirportFsCode())) {
                                            if (flight.getArrivalTerminal() != null) {
                                                terminalACTV.setText("TERMINAL " + flight.getArrivalTerminal());
                                            } else {
                                                isWarning = true;
                                                warningMsg = "Can not verify terminal";
                                            }
                                        } else if (address.getAirport().equalsIgnoreCase(flight.getDepartureAirportFsCode())) {
                                            if (flight.getDepartureTerminal() != null) {
                                                terminalACTV.setText("TERMINAL " + flight.getDepartureTerminal());
                                            } else {
                                                isWarning = true;
                                                warningMsg = "Can not verify terminal";
                                            }
                                        } else {
                                            isWarning = true;
                                            warningMsg = "Can not verify flight information";
                                        }
                                        if (!isWarning
                                                && flight.getOperator() != null
                                                && !flight.getOperator().getCarrierFsCode()
                                                .equalsIgnoreCase(airline.getAirlineCd())) {
                                            isWarning = true;
                                            warningMsg = "Can not verify airline";
                                        }
                                        if (!isWarning && (flight.getFlightNumber() == null
                                                || !flight.getFlightNumber()
                                                .equalsIgnoreCase(flightNumberET
                                                        .getText().toString()))) {
                                            isWarning = true;
                                            warningMsg = "Can not verify flight number";
                                        }
                                    } else {
                                        isWarning = true;
                                        warningMsg = "Can not verify flight information";
                                    }
                                    // A warning lets the user keep the data anyway (Ok saves) or
                                    // return to the form (Cancel restores the fields and title);
                                    // without a warning the data is saved at once.
                                    if (isWarning) {
                                        showMessageDlg("Warning", warningMsg + "\nKeep it anyway?",
                                                new MessageDlgCallback() {

                                                    @Override
                                                    public void onOk() {
                                                        saveAndClose();
                                                    }

                                                    @Override
                                                    public void onCancel() {
                                                        setTitle(address.getAirport() + " Enter flight information", false);
                                                    }
                                                });
                                    } else {
                                        saveAndClose();
                                    }
                                }

                                @Override
                                public void onError(String errorMsg) {
                                    // A failed lookup offers the same choice as an unverified
                                    // flight, with a generic message.
                                    showMessageDlg("Warning", "Can not verify flight information. Keep it anyway?", new MessageDlgCallback() {

                                        @Override
                                        public void onOk() {
                                            saveAndClose();
                                        }

                                        @Override
                                        public void onCancel() {
                                            setTitle(address.getAirport() + " Enter flight information", false);
                                        }
                                    });
                                }
                            });
                }
            }

        });

        // The dialog is built once and reused by every later show call on this instance.
        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        // A transparent window background leaves only the inflated layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Runs on every show, so the fields always reflect the address passed to the
                // latest show call.
                title.setTrText(address.getAirport() + " - Enter flight information");

                // Code and name are joined by " - " only when both are non-blank: code "UA" and
                // name "United" give "UA - United", a null code with name "United" gives "United",
                // and neither gives "". This is the same format the focus listener and the OK
                // check parse.
                airlineACTV.setText((address.getAirlineCd() != null && !address.getAirlineCd().trim().isEmpty() ? address.getAirlineCd() : "")
                        + (address.getAirline() != null && !address.getAirline().trim().isEmpty() ? ((address.getAirlineCd() != null && !address.getAirlineCd().trim().isEmpty() ? " - " : "")
                        + address.getAirline()) : ""));
                if (address.getFlight() != null) {
                    flightNumberET.setText(address.getFlight());
                }
                if (address.getTerminal() != null) {
                    terminalACTV.setText(address.getTerminal());
                }
                if (address.getComment() != null) {
                    commentET.setText(address.getComment());
                }
                // Cached data fills the adapters at once; otherwise it is fetched, stored in
                // GlobalCache for later shows, and the adapters are set through the handler on the
                // UI thread.
                Ws_AirportAirlineTerminal data = GlobalCache.getAirlineTerminalInfo(address.getAirport());
                if (data == null) {
                    // An exception thrown while starting the request shows the same error toast as
                    // a failed request.
                    try {
                        AirportUtils.getAirlineTerminalByAirport(getContext(), address.getAirport(),
                                new AirportUtils.GetAirlineTerminalByAirportCallback() {
                                    @Override
                                    public void onSuccess(final Ws_AirportAirlineTerminal res) {
                                        GlobalCache.addAirlineTerminalInfo(address.getAirport(), res);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                initViewAdapters(res);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(String errorMsg) {

                                        if (getContext() != null) {
                                            ToastUtils.showError(getContext(), "Error", Toast.LENGTH_SHORT);
                                        }
                                    }
                                });
                    } catch (Exception e) {
                        if (getContext() != null) {
                            ToastUtils.showError(getContext(), "Error", Toast.LENGTH_SHORT);
                        }
                    }
                } else {
                    initViewAdapters(data);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs after every dismissal, including the one in saveAndClose, where the fields
                // are normally set and so no callback is made here.
                if (!isAirportFieldsCorrect()) {
                    callback.onAirportFieldsNotSet();
                }
            }
        });

        setAllCompanyIcons();
    }

    /**
     * Requires airport, airline name, airline code and flight to be non-null; empty strings pass,
     * and terminal and comment are not checked.
     */
    private boolean isAirportFieldsCorrect() {
        return address != null && address.getAirport() != null && address.getAirline() != null
                && address.getAirlineCd() != null && address.getFlight() != null;
    }

    /**
     * Airlines are sorted by name ignoring case, and the adapter shows each one through its
     * toString. The terminal adapter is cleared so suggestions from an earlier airport do not
     * remain; new ones come only from the airline focus listener.
     */
    private void initViewAdapters(Ws_AirportAirlineTerminal data) {
        ArrayList<Ws_Airline> airlineList = new ArrayList<Ws_Airline>(data.getAirlines());
        Collections.sort(airlineList, new Comparator<Ws_Airline>() {

            @Override
            public int compare(Ws_Airline lhs, Ws_Airline rhs) {
                return lhs.getAirlineNme().compareToIgnoreCase(rhs.getAirlineNme());
            }
        });
        ArrayAdapter<Ws_Airline> aa = new ArrayAdapter<Ws_Airline>(getContext(),
                android.R.layout.simple_dropdown_item_1line, airlineList);
        airlineACTV.setAdapter(aa);
        terminalACTV.setAdapter(null);
    }

    /**
     * Nothing happens when the address is null or has no airport, so the dialog never opens
     * without an airport to show in the title. The width is set after the dialog is shown, to the
     * full display width with content height.
     */
    public void show(Ws_Address inputAddr, Callback callback) {
        if (dialog != null && inputAddr != null && inputAddr.getAirport() != null && !inputAddr.getAirport().isEmpty()) {
            this.callback = (callback != null) ? callback : new SimpleCallback();
            address = inputAddr;
            dialog.show();
            Point ds = new Point();
            DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), ds);
            dialog.getWindow().setLayout(ds.x, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Uses the window tokens of the flight and comment fields to hide the soft keyboard.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(flightNumberET.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(commentET.getWindowToken(), 0);
    }

    /**
     * true hides every input, icon and the OK button and shows the progress bar; false reverses
     * this.
     */
    private void setTitle(String title, boolean showProgress) {
        this.title.setTrText(title);
        if (showProgress) {


            airlineACTV.setVisibility(View.GONE);
            flightNumberET.setVisibility(View.GONE);
            terminalACTV.setVisibility(View.GONE);
            commentET.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);

            ivAirline.setVisibility(View.GONE);
            ivComment.setVisibility(View.GONE);
            ivFlightNumber.setVisibility(View.GONE);
            ivTerminal.setVisibility(View.GONE);
            if (showMeetAndGreet) {
                checkBoxMeetAndGreetView.setVisibility(View.GONE);
            }
            progress.setVisibility(View.VISIBLE);
        } else {
            // Restores the pickup-option view only under the same three conditions init uses.
            if (showMeetAndGreet && AppState.getInitParameters(getContext()).isMeetAndGreetEnabled() && !noInsidePickup) {
                checkBoxMeetAndGreetView.setVisibility(View.VISIBLE);
            }

            airlineACTV.setVisibility(View.VISIBLE);
            flightNumberET.setVisibility(View.VISIBLE);
            terminalACTV.setVisibility(View.VISIBLE);
            commentET.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);

            ivAirline.setVisibility(View.VISIBLE);
            ivComment.setVisibility(View.VISIBLE);
            ivFlightNumber.setVisibility(View.VISIBLE);
            ivTerminal.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a two-button alert; with a null callback both buttons only close the alert.
     */
    private void showMessageDlg(String title, String message, final MessageDlgCallback callback) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
        dlg.setTitle(title);
        dlg.setMessage(message);
        dlg.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onOk();
                }
            }
        });
        dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        dlg.create().show();
    }

    /**
     * Relies on airline being non-null, which the OK path ensures before verification starts.
     */
    private void saveAndClose() {
        address.setAirline(airline.getAirlineNme());
        address.setAirlineCd(airline.getAirlineCd());
        address.setTerminal(terminalACTV.getText().toString());
        address.setComment(commentET.getText().toString());
        address.setFlight(flightNumberET.getText().toString());
        // The inside-pickup flag is written only when the pickup options were requested, and it
        // takes the meet-and-greet checkbox value.
        if (showMeetAndGreet) {
            address.setInside(new Boolean(checkBoxMeetAndGreetView.getGretAndMeetCBValue()));
        }

        // The callback runs before dismiss, so the dismiss listener sees the filled fields.
        if (callback != null) {
            callback.onOk(address);
        }
        dialog.dismiss();
    }

    /**
     * Receives the Ok or Cancel choice from showMessageDlg.
     */
    interface MessageDlgCallback {

        void onOk();

        void onCancel();
    }

    /**
     * onOk receives the same address instance passed to show, now updated; onAirportFieldsNotSet
     * is called when the dialog closes with required fields still null.
     */
    public interface Callback {

        void onOk(Ws_Address res);

        void onAirportFieldsNotSet();
    }

    /**
     * setting values to icons
     */
    private void setAllCompanyIcons() {
        // The flight number and terminal rows share the same icon file.
        setSpecificIcon(ivAirline, "airline_icon.png");
        setSpecificIcon(ivFlightNumber, "info_icon.png");
        setSpecificIcon(ivTerminal, "info_icon.png");
        setSpecificIcon(ivComment, "comment_icon.png");
    }

    /**
     * Setting image(icons)
     *
     * @param iv       - imageview which need to set
     * @param fileName - name of image
     */
    private void setSpecificIcon(ImageView iv, String fileName) {
        // Loads the named icon at 35 dp square. When that returns null, a recolored bundled
        // drawable is chosen by the view's id, and a view with any other id is left unchanged.
        Bitmap icon = IconUtils.loadIcon(getContext(), fileName,
                (int) DisplayUtils.dp2pixel(getContext(), 35),
                (int) DisplayUtils.dp2pixel(getContext(), 35),
                IconUtils.ScaleMode.EXACTLY);

        int viewId = iv.getId();
        if (viewId == R.id.ai_airline_imageview) {
            if (icon != null) {
                iv.setImageBitmap(icon);
            } else {
                iv.setImageDrawable(IconUtils.recolorIcon((getContext()), R.drawable.airline_icon));
            }
        } else if (viewId == R.id.ai_flight_number_imageview) {
            if (icon != null) {
                iv.setImageBitmap(icon);
            } else {
                iv.setImageDrawable(IconUtils.recolorIcon((getContext()), R.drawable.info_icon));
            }
        } else if (viewId == R.id.ai_terminal_imageview) {
            if (icon != null) {
                iv.setImageBitmap(icon);
            } else {
                iv.setImageDrawable(IconUtils.recolorIcon((getContext()), R.drawable.info_icon));
            }
        } else if (viewId == R.id.ai_comment_imageview) {
            if (icon != null) {
                iv.setImageBitmap(icon);
            } else {
                iv.setImageDrawable(IconUtils.recolorIcon((getContext()), R.drawable.comment_icon));
            }
        }

    }

    /**
     * Default callback used when show receives null; both methods only dismiss the dialog. It is
     * an inner class so it can reach the dialog field.
     */
    public class SimpleCallback implements Callback {

        @Override
        public void onOk(Ws_Address res) {
            if (dialog != null) {
                dialog.dismiss();
            }

        }

        @Override
        public void onAirportFieldsNotSet() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
