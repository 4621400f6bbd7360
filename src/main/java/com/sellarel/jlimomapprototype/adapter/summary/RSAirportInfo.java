/*
 * Shows a reservation address's airport details as up to two rows, airline/flight and terminal,
 * each made of a vertical-line marker and a text. setAddr decides which rows are visible and what
 * they say from a Ws_Address, and it chooses how each marker's center line connects to the other
 * row. Both markers draw their circles with one shared white anti-aliased Paint set up in init. A
 * caller must set the address after construction; until then the layout shows whatever the
 * inflated XML defines.
 */
package com.sellarel.jlimomapprototype.adapter.summary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.jlimomapprototype.view.VerticalLineView;
import com.sellarel.ws.obj.Ws_Address;

import java.util.Locale;

/**
 * Airport info view for Reservation Summary (terminal, arrival info)
 */

public class RSAirportInfo extends LinearLayout{

    private VerticalLineView airlineFlightVLV;
    private TrRobotoTextView airlineFlightTV;
    private VerticalLineView terminalVLV;
    private TrRobotoTextView terminalTV;
    /**
     * Shared by both line views, so any later change to this Paint changes the circles of both
     * rows.
     */
    private Paint circlePaint = new Paint();
    private Ws_Address addr;

    public RSAirportInfo(Context context) {
        super(context);
        init();
    }

    public RSAirportInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RSAirportInfo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called from every constructor; inflating with this as the root attaches the layout's
     * children to this view, so the lookups below find them.
     */
    private void init() {
        circlePaint.setColor(Color.WHITE);
        circlePaint.setAntiAlias(true);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.rs_airport_info_layout, this);

        airlineFlightVLV = (VerticalLineView)rootView.findViewById(R.id.rs_airport_info_airline_flight_vlv);
        airlineFlightVLV.setDrawCircle(true);
        airlineFlightVLV.setDrawCircleBorder(true);
        airlineFlightVLV.setCircleRadiusPx(13);
        airlineFlightVLV.setCirclePaint(circlePaint);
        airlineFlightVLV.setIsTablet(getResources().getBoolean(R.bool.isTablet));

        airlineFlightTV = (TrRobotoTextView) rootView.findViewById(R.id.rs_airport_info_airline_flight_tv);

        terminalVLV = (VerticalLineView)rootView.findViewById(R.id.rs_airport_info_terminal_vlv);
        terminalVLV.setDrawCircle(true);
        terminalVLV.setDrawCircleBorder(true);
        terminalVLV.setCirclePaint(circlePaint);
        terminalVLV.setCircleRadiusPx(13);
        terminalVLV.setIsTablet(getResources().getBoolean(R.bool.isTablet));

        terminalTV = (TrRobotoTextView) rootView.findViewById(R.id.rs_airport_info_terminal_tv);
    }

    public Ws_Address getAddr() {
        return addr;
    }

    public void setAddr(Ws_Address addr) {
        this.addr = addr;

        // A null address or a non-airport address hides all four child views.
        if (addr != null && addr.isAirport()) {

            // The `!isEmpty() != false` test is the same as `!isEmpty()`. The airline name wins,
            // then the airline code, else null; for example, name "" and code "AA" give "AA".
            String airlineText = (addr.getAirline() != null && !addr.getAirline().isEmpty() !=  false)?
                    addr.getAirline() : (addr.getAirlineCd() != null && !addr.getAirlineCd().isEmpty() != false)?
                    addr.getAirlineCd() : null;

            if (airlineText != null && !airlineText.isEmpty() != false) {

                // With airline "Delta" and flight "12a" the row reads "DELTA FLIGHT 12A";
                // Locale.US keeps the upper-casing the same whatever the device locale is.
                String airlineTextFinal = (addr.getFlight() != null && !addr.getFlight().isEmpty() != false)?
                        (String.format("%s FLIGHT %s", airlineText, addr.getFlight()).toUpperCase(Locale.US)) :
                        airlineText.toUpperCase(Locale.US);
                airlineFlightTV.setTrText(airlineTextFinal);
                airlineFlightTV.setVisibility(VISIBLE);
                airlineFlightVLV.setVisibility(VISIBLE);
                // Starts with no connector; the terminal block below switches it to BOTTOM if that
                // row is also shown, so this row must be decided first.
                airlineFlightVLV.setCenterLineViewType(VerticalLineView.CenterLineViewType.NONE);
            } else {
                airlineFlightTV.setVisibility(GONE);
                airlineFlightVLV.setVisibility(GONE);
            }

           if (addr.getTerminal() != null && !addr.getTerminal().isEmpty() != false) {

               // Only the terminal is upper-cased and the comment is appended as given; terminal
               // "b" with comment "gate 5" gives "B -> gate 5".
               String terminalTextFinal = (addr.getTerminal().toUpperCase(Locale.US)) +
                       ((addr.getComment() != null && !addr.getComment().isEmpty() != false)?
                               " -> " + addr.getComment() : "");

               terminalTV.setTrText(terminalTextFinal);
               terminalTV.setVisibility(VISIBLE);
               terminalVLV.setVisibility(VISIBLE);

               // Both rows are shown, so the lines join: the airline marker runs down and the
               // terminal marker runs up.
               if (airlineFlightVLV.getVisibility() == VISIBLE) {
                   airlineFlightVLV.setCenterLineViewType(VerticalLineView.CenterLineViewType.BOTTOM);
                   terminalVLV.setCenterLineViewType(VerticalLineView.CenterLineViewType.TOP);
               } else {
                   // we are here first
                   terminalVLV.setCenterLineViewType(VerticalLineView.CenterLineViewType.NONE);
               }
           } else {
               terminalTV.setVisibility(GONE);
               terminalVLV.setVisibility(GONE);
           }
        } else {
            airlineFlightVLV.setVisibility(GONE);
            airlineFlightTV.setVisibility(GONE);

            terminalVLV.setVisibility(GONE);
            terminalTV.setVisibility(GONE);
        }

        invalidate();
    }

    /**
     * Colors both texts whether or not they are visible.
     */
    public void setTextColor(int color) {
        terminalTV.setTextColor(color);
        airlineFlightTV.setTextColor(color);
    }
}
