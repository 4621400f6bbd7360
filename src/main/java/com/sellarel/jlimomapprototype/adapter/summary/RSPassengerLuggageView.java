/*
 * Lets the user pick passenger and luggage counts from two spinners and reports both values
 * together to a listener whenever either selection changes. The lists hold 1 to 40 passengers and
 * 0 to 40 bags, and when forced selection is on each gets a leading -1 entry. setReservation maps
 * the reservation's stored counts to spinner indexes, which depend on whether that -1 entry is
 * present, so the force flag should be set before setReservation. disableView turns both spinners
 * read only.
 */
package com.sellarel.jlimomapprototype.adapter.summary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.adapter.PassengerLuggageAdapter;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;

import java.util.ArrayList;
import java.util.List;

public class RSPassengerLuggageView extends RelativeLayout {

    private String TAG = RSPassengerLuggageView.class.getCanonicalName();
    private static final RSPassengerLuggageViewListener DEFAULT_LISTENER
            = new SimpleRSPassengerLuggageViewListener();

    private RSPassengerLuggageViewListener listener = DEFAULT_LISTENER;

    /**
     * Highest count offered in each spinner.
     */
    private final int PASSENGER_MAX_AMOUNT = 40;
    private final int LUGGAGE_MAX_AMOUNT = 40;

    private TrRobotoTextView tvPassenger;
    private TrRobotoTextView tvLuggage;
    private RelativeLayout rootView;

    private Spinner spinnerPassenger;
    private Spinner spinnerLuggage;

    private PassengerLuggageAdapter passengerAdapter;
    private PassengerLuggageAdapter luggageAdapter;

    /**
     * Backing lists handed to the adapters in init; populateArrays refills these same list objects
     * in place.
     */
    private List<Integer> passengerAmountList = new ArrayList<Integer>();
    private List<Integer> luggageAmountList = new ArrayList<Integer>();


    /**
     * Last selected index of each spinner, so a change on one can report the other's current
     * value; both start at index 0.
     */
    private int luggageSpinnerPosition = 0;
    private int passengerSpinnerPosition = 0;

    /**
     * When true, both lists start with -1, shifting every real count one index later.
     */
    private boolean forcePassengerAndLuggageSelection = false;

    private Reservation reservation;

    public RSPassengerLuggageView(Context context) {
        super(context);
        init();
    }

    public RSPassengerLuggageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RSPassengerLuggageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater;

        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = (RelativeLayout) inflater.inflate(R.layout.rs_passenger_luggage_layout, this);

        tvPassenger = ((TrRobotoTextView) rootView.findViewById(R.id.rs_passenger_label));
        tvLuggage = ((TrRobotoTextView) rootView.findViewById(R.id.rs_luggage_label));

        spinnerPassenger = (Spinner) rootView.findViewById(R.id.spinnerPassenger);
        spinnerLuggage = (Spinner) rootView.findViewById(R.id.spinnerLuggage);

        // Lists are filled before the adapters are built, so the spinners start with the full
        // ranges.
        populateArrays();

        passengerAdapter = new PassengerLuggageAdapter(getContext(), passengerAmountList);
        luggageAdapter = new PassengerLuggageAdapter(getContext(), luggageAmountList);

        spinnerPassenger.setAdapter(passengerAdapter);
        spinnerLuggage.setAdapter(luggageAdapter);

        spinnerPassenger.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                passengerSpinnerPosition = position;
                // Reports the new passenger value with the luggage value at the stored luggage
                // index; Integer items are unboxed into the listener's int parameters, and in
                // forced mode either can be -1.
                listener.onSpinnerAmountSelected(((Integer) spinnerPassenger.getItemAtPosition(position)), ((Integer) spinnerLuggage.getItemAtPosition(luggageSpinnerPosition)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerLuggage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                luggageSpinnerPosition = position;
                // Mirror of the passenger callback, using the stored passenger index.
                listener.onSpinnerAmountSelected((Integer) spinnerPassenger.getItemAtPosition(passengerSpinnerPosition), (Integer) spinnerLuggage.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

    }

    private void populateArrays() {
        passengerAmountList.clear();
        luggageAmountList.clear();

        // 40 entries, 1 to 40, so without forcing, index i holds i + 1 passengers.
        for (int i = 1; i <= PASSENGER_MAX_AMOUNT; i++) {
            passengerAmountList.add(i);
        }
        // 41 entries, 0 to 40, so without forcing, index i holds i bags.
        for (int i = 0; i <= LUGGAGE_MAX_AMOUNT; i++) {
            luggageAmountList.add(i);
        }

        // Inserting at index 0 shifts the rest: a passenger count n then sits at index n, and a
        // luggage count n at index n + 1.
        if(isForcePassengerAndLuggageSelection()) {
            passengerAmountList.add(0, -1); //since passengerAmountList starts at 1 I add -1 here.
            luggageAmountList.add(0, -1); //since luggageAmountList starts at 0 I add -1 here.
        }
    }

    public boolean isForcePassengerAndLuggageSelection() {
        return forcePassengerAndLuggageSelection;
    }

    public void setForcePassengerAndLuggageSelection(boolean forcePassengerAndLuggageSelection) {
        this.forcePassengerAndLuggageSelection = forcePassengerAndLuggageSelection;
        populateArrays(); //Repopulate passenger and luggage lists in case this is changed after the view is already initialized. This is being done because I added -1 here to the lists above.
    }

    public void setRSPassengerLuggageViewListener(RSPassengerLuggageViewListener l) {
        this.listener = l != null ? l : DEFAULT_LISTENER;
    }

    /**
     * Stores the reservation and moves both spinners to its counts; a null reservation or one
     * without a job object leaves the spinners unchanged.
     */
    public void setReservation(Reservation r) {
        reservation = r;
        setCurrentPassengerAndLuggageAmounts();
    }

    private void setCurrentPassengerAndLuggageAmounts() {

        Logger.print(TAG, "setCurrentPassengerAndLuggageAmounts()");
        // Both counts come from the reservation itself; the job object only gates the update and
        // feeds the log line, which prints its passengers minus one and its luggage.
        if (reservation != null && reservation.getJobObj() != null) {

            Logger.print(TAG, "setCurrentPassengerAndLuggageAmounts() psg = " + (reservation.getJobObj().getPassengers() - 1) + ", lgg = " + reservation.getJobObj().getLuggage());

            int passengerSelection;
            int luggageSelection;
            // Example: 3 passengers and 2 bags select indexes 3 and 3 in forced mode, and 2 and 2
            // otherwise. Zero or negative passengers, and negative luggage, fall back to index 0,
            // which in forced mode is the -1 entry.
            if(isForcePassengerAndLuggageSelection()) {
                passengerSelection = reservation.getPassengers() > 0 ? reservation.getPassengers() : 0;
                luggageSelection =  reservation.getLuggage() >= 0 ? reservation.getLuggage() + 1 : 0; //+1 because this list now starts at -1 and I need it to start at 0
            } else {
                passengerSelection = reservation.getPassengers() > 0 ? reservation.getPassengers() - 1 : 0;
                luggageSelection = reservation.getLuggage() >= 0 ? reservation.getLuggage() : 0;
            }
            spinnerPassenger.setSelection(passengerSelection);
            spinnerLuggage.setSelection(luggageSelection);
        }
    }

    /**
     * Greys both labels, disables both spinners and switches both adapters to read only, then
     * notifies the adapters so the spinners redraw their rows.
     */
    public void disableView() {
        rootView.setClickable(false);
        spinnerLuggage.setEnabled(false);
        spinnerPassenger.setEnabled(false);

        tvPassenger.setTextColor(getResources().getColor(R.color.material_grey_400));
        tvLuggage.setTextColor(getResources().getColor(R.color.material_grey_400));

        passengerAdapter.setReadOnly();
        passengerAdapter.notifyDataSetChanged();
        
        luggageAdapter.setReadOnly();
        luggageAdapter.notifyDataSetChanged();
        
    }


    // -------------------------------------------------------------------------------------------
    public interface RSPassengerLuggageViewListener {
        /**
         * Receives both current counts on every selection change of either spinner.
         */
        void onSpinnerAmountSelected(int passengerAmount, int luggageAmount);
    }

    // -------------------------------------------------------------------------------------------
    public static class SimpleRSPassengerLuggageViewListener implements RSPassengerLuggageViewListener {
        /**
         * No-op default so listener is never null; the setter restores it when given null.
         */
        @Override
        public void onSpinnerAmountSelected(int passengerAmount, int luggageAmount) { }
    }
}
