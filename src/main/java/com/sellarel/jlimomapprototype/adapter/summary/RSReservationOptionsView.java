/*
 * Shows a reservation's car class as a button with the class name and icon, plus a row with
 * passenger and luggage capacity that opens a CarClassInfoDlg when tapped. updateCarClassButton
 * rebuilds all of this, looking the class up in the local database through DbProvider to get its
 * description and capacities. It runs once during init with no reservation, which shows the Select
 * Car Class placeholder, and again on each non-null setReservation. Taps on the button go to the
 * RSReservationOptionsViewListener, which defaults to a no-op.
 */
package com.sellarel.jlimomapprototype.adapter.summary;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.dialog.CarClassInfoDlg;
import com.sellarel.jlimomapprototype.font.RobotoTypefaceManager;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.CarClassObj;
import com.sellarel.jlimomapprototype.view.CornerMarkButton;
import com.sellarel.jlimomapprototype.view.SettingView;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;

import java.util.List;

public class RSReservationOptionsView extends RelativeLayout {
    private String TAG = RSReservationOptionsView.class.getCanonicalName();

    private Reservation reservation;
    private CornerMarkButton carClassBtn;
    private LinearLayout passengerNLuggageLayout;
    private TrRobotoTextView passCapacityTV;
    private TrRobotoTextView luggCapacityTV;
    /**
     * Car classes last read from DbProvider. This stays null until a reservation with a car class
     * has been shown.
     */
    private List<CarClassObj> carClassObjList;
    private SettingView passenger;
    private SettingView luggage;

    public RSReservationOptionsView(Context context) {
        super(context);
        init();
    }

    public RSReservationOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RSReservationOptionsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.rs_reservation_options_layout, this);

        passengerNLuggageLayout = (LinearLayout) rootView.findViewById(R.id.rs_car_type_passengerluggage_layout);
        carClassBtn = (CornerMarkButton) rootView.findViewById(R.id.rs_car_type_btn);

        carClassBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCarClassBtn();
            }
        });

        carClassBtn.setTextSize(18);
        carClassBtn.setTypeface(RobotoTypefaceManager.obtainTypeface(getContext(), RobotoTypefaceManager.ROBOTO_REGULAR));

        // The capacity text views are created in code, not inflated, and only updateCarClassButton
        // attaches them to the row.
        passCapacityTV = new TrRobotoTextView(getContext());
        luggCapacityTV = new TrRobotoTextView(getContext());

        // Each capacity number gets a 50dp icon, converted to pixels, on its left.
        IconUtils.setTextViewIcon(getContext(), passCapacityTV, "setting_passengers.png",
                IconUtils.loadIcon(getContext(), "setting_passengers.png"),
                (int)DisplayUtils.dp2pixel(getContext(), 50), IconUtils.ButtonIconPlace.LEFT);
        IconUtils.setTextViewIcon(getContext(), luggCapacityTV, "setting_luggage.png",
                IconUtils.loadIcon(getContext(), "setting_luggage.png"),
                (int)DisplayUtils.dp2pixel(getContext(), 50), IconUtils.ButtonIconPlace.LEFT);
        passCapacityTV.setGravity(Gravity.CENTER_VERTICAL);
        luggCapacityTV.setGravity(Gravity.CENTER_VERTICAL);
        passCapacityTV.setTextSize(20);
        luggCapacityTV.setTextSize(20);
        passengerNLuggageLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoDlg();
            }
        });

        // reservation is still null at this point, so this call only sets the placeholder text and
        // clears the icon.
        updateCarClassButton();
    }

    public interface RSReservationOptionsViewListener {
        public void onCarClassBtn();
    }

    public static class SimpleRSReservationOptionsViewListener implements RSReservationOptionsViewListener{
        @Override
        public void onCarClassBtn(){}
    }

    private static final RSReservationOptionsViewListener DEFAULT_LISTENER = new SimpleRSReservationOptionsViewListener();
    private RSReservationOptionsViewListener listener = DEFAULT_LISTENER;

    /**
     * Null restores the shared no-op listener, so the button's click handler never calls through
     * null.
     */
    public void setRSReservationOptionsViewListener(RSReservationOptionsViewListener l) {
        if (null == l) {
            this.listener = DEFAULT_LISTENER;
        } else {
            this.listener = l;
        }
    }

    /**
     * Clears the row first: the two text views are reused, and addView throws if a child already
     * has a parent. With no car class id the placeholder label is shown without an icon. Otherwise
     * each stored class is compared by id, and a match supplies the description and the passenger
     * and luggage counts. With no match the row stays empty and the button keeps its previous
     * text.
     */
    private void updateCarClassButton() {
        passengerNLuggageLayout.removeAllViews();

        if (reservation == null || reservation.getCarClass() == null || reservation.getCarClass().getCarClass() == null) {
            carClassBtn.setText("Select Car Class");
            IconUtils.setTextViewIcon(getContext(), carClassBtn, null,
                    null, 0, IconUtils.ButtonIconPlace.RIGHT);
        } else {
            DbProvider mDbProvider = new DbProvider(getContext());
            carClassObjList = mDbProvider.getCarClasses();

            for (CarClassObj cco : carClassObjList) {
                if (cco.getCarClass().getCarClassId().equals(reservation.getCarClass().getCarClass().getCarClassId())) {
                    carClassBtn.setText(cco.getCarClass().getCarClassDesc());
                    passCapacityTV.setText(String.valueOf(cco.getCarClass().getPassangerQty()));
                    luggCapacityTV.setText(String.valueOf(cco.getCarClass().getLuggageQty()));
                    passengerNLuggageLayout.addView(passCapacityTV);
                    passengerNLuggageLayout.addView(luggCapacityTV);
                }
            }

            // The icon comes from the reservation's car class, not the database entry, with
            // cc_default.png as the fallback. It is drawn at 35dp on the right.
            String iconName;
            if (reservation.getCarClass().getCarClass().getIcon() != null) {
                iconName = reservation.getCarClass().getCarClass().getIcon().getName();
            } else {
                iconName = "cc_default.png";
            }
            Bitmap bmp = IconUtils.loadIcon(getContext(), iconName);
            IconUtils.setTextViewIcon(getContext(), carClassBtn, iconName, bmp,
                    (int)DisplayUtils.dp2pixel(getContext(), 35), IconUtils.ButtonIconPlace.RIGHT);
        }
        // postInvalidate queues a redraw and may be called from any thread.
        carClassBtn.postInvalidate();
    }

    /**
     * A null reservation is stored, but the current display is left unchanged.
     */
    public void setReservation(Reservation r) {
        this.reservation = r;
        if (reservation != null) {
            updateCarClassButton();
        }
    }

    public void setTextColor(int color) {
        carClassBtn.setTextColor(color);
    }

    public void setDrawCorner(boolean draw) {
        carClassBtn.setDrawCorner(draw);
    }

    /**
     * Does nothing unless the reservation has a car class. Tapping the capacity row also calls it.
     */
    public void showInfoDlg() {
        if (reservation != null && reservation.getCarClass() != null && reservation.getCarClass().getCarClass() != null) {
            CarClassInfoDlg dlg = new CarClassInfoDlg(getContext());
            dlg.show(reservation.getCarClass().getCarClass());
        }
    }
}
