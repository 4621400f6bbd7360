package com.sellarel.jlimomapprototype.fragment.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.adapter.autocomplete.ItemFilter;
import com.sellarel.jlimomapprototype.adapter.autocomplete.SearchAdapterItemWrapper;
import com.sellarel.jlimomapprototype.view.addressbar.AddressItemView;
import com.sellarel.jlimomapprototype.view.addressbar.LSMobileAddressBarView;
import com.sellarel.jlimomapprototype.view.mainscreen.mapview.MobileMapView3;
import com.sellarel.ws.obj.Ws_Address;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.booking.BookingState;

/** An airport as pickup, with its airline, flight and terminal. */
@RunWith(RobolectricTestRunner.class)
public class AirportJobTest {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    /**
     * The user types "Kennedy" as pickup and picks the airport the server found, enters Delta's
     * flight 400 in the airport dialog, adds a drop-off and requests the car.
     */
    @Test
    public void airportPickupTakesAirlineAndFlight() {
        MainScreen.activated(servers, "Amy", "Lane", "2125550131", "amy@example.com");
        ReservationActivity2 main = MainScreen.start();
        pickAirport(main, AddressItemView.AddressItemType.PICK_UP_ADDRESS_ITEM, "Kennedy", "JFK");

        Dialog dlg = MainScreen.dialogShowing("JFK - Enter flight information");
        EditText flight = deltaFlight(dlg);
        AutoCompleteTextView terminal = dlg.findViewById(R.id.ai_terminal_spinner);
        assertEquals("T4", terminal.getText().toString());
        flight.setText("400");
        MainScreen.click(dlg, R.id.ai_dlg_ok_btn);
        AppRun.waitUntil("the airport dialog to close", () -> !dlg.isShowing());
        AppRun.waitUntil("the airport as pickup", () -> AppRun.texts(MainScreen.addressItem(main, AddressItemView.AddressItemType.PICK_UP_ADDRESS_ITEM)).toString().contains("JFK"));

        MainScreen.typeAndPick(main, MainScreen.addressItem(main, AddressItemView.AddressItemType.DROP_OFF_ADDRESS_ITEM), "11 Wall", "11 Wall Street");
        AppRun.waitUntil("the drop-off in the address bar", () -> AppRun.texts(MainScreen.addressItem(main, AddressItemView.AddressItemType.DROP_OFF_ADDRESS_ITEM)).toString().contains("11 Wall Street"));
        RideRun.waitUntil(main, "the price from the airport", () -> RideRun.screen(main).contains("$58.1"));
        assertTrue(RideRun.screen(main), RideRun.screen(main).contains("DL-400, TERMINAL T4"));
        int before = servers.booking.rides().size();
        MainScreen.mainButton(main).performClick();
        Dialog arrived = MainScreen.dialogShowing("Did you arrive and pick up your luggage?");
        MainScreen.click(arrived, R.id.q_dlg_yes_btn);
        AppRun.waitUntil("the ride on the server", () -> servers.booking.rides().size() > before);
        AppRun.waitUntil("the ride booked on screen", () -> MainScreen.shows(main, "CANCEL RIDE"));
        BookingState.Ride ride = servers.booking.rides().get(before);
        Ws_Address pu = ride.job.getAddrList().get(0);
        assertEquals("JFK", pu.getAirport());
        assertEquals("DL", pu.getAirlineCd());
        assertEquals("400", pu.getFlight());
        assertEquals("TERMINAL T4", pu.getTerminal());
        assertTrue(ride.custArrived);
    }

    /**
     * The user drags the map to the Downtown Manhattan Heliport (an airport the server keeps no
     * outline of): Google's reverse geocoding names it, the server gives its terminal by GPS, and
     * the pin takes it as pickup for the ride.
     */
    @Test
    public void mapMovedToAnAirportTakesItsTerminal() {
        MainScreen.activated(servers, "Cal", "Moss", "2125550132", "cal@example.com");
        ReservationActivity2 main = MainScreen.start();
        dragMapTo(main, 40.7012, -74.009);
        // the address bar shows no airport the geocoder found (building and street only); the pin holds it
        AppRun.waitUntil("the heliport with its terminal at the pin", () -> "JRB Pier 6".equals(pinAddress(main)));
        MainScreen.tapPin(main);
        assertTrue(RideRun.screen(main), RideRun.screen(main).contains("JRB, Pier 6/outSide"));
        MainScreen.typeAndPick(main, MainScreen.addressItem(main, AddressItemView.AddressItemType.DROP_OFF_ADDRESS_ITEM), "30 Rock", "30 Rockefeller Plaza");
        AppRun.waitUntil("the drop-off in the address bar", () -> AppRun.texts(MainScreen.addressItem(main, AddressItemView.AddressItemType.DROP_OFF_ADDRESS_ITEM)).toString().contains("30 Rockefeller Plaza"));

        int before = servers.booking.rides().size();
        MainScreen.mainButton(main).performClick();
        MainScreen.click(MainScreen.dialogShowing("Did you arrive and pick up your luggage?"), R.id.q_dlg_no_btn);
        AppRun.waitUntil("the ride on the server", () -> servers.booking.rides().size() > before);
        // not at the airport yet: saved to wait for the customer's arrival
        RideRun.waitUntil(main, "the ride saved, waiting for the customer", () -> MainScreen.shows(main, "Arrived and got luggage"));
        Ws_Address pu = servers.booking.rides().get(before).job.getAddrList().get(0);
        assertEquals("JRB", pu.getAirport());
        assertEquals("Pier 6", pu.getTerminal());
    }

    /**
     * The user drags the map into JFK (inside the airport's outline on the server, whose east edge
     * runs due north-south): the pin takes the airport, with its nearest terminal, as pickup, not
     * just what Google's reverse geocoding names there.
     */
    @Test
    public void mapMovedIntoAnAirportsOutlineTakesTheAirport() {
        MainScreen.activated(servers, "Eve", "Park", "2125550134", "eve@example.com");
        ReservationActivity2 main = MainScreen.start();
        // inside the outline, over a mile from every terminal (the server's terminal lookup by GPS names none there)
        dragMapTo(main, 40.655, -73.81);
        AppRun.waitUntil("JFK at the pin", () -> String.valueOf(pinAddress(main)).startsWith("JFK"));
        MainScreen.tapPin(main);
        AppRun.waitUntil("JFK as pickup on screen", () -> RideRun.screen(main).contains("From:, JFK"));
        assertTrue(RideRun.screen(main), RideRun.screen(main).contains("T8/outSide"));
        Ws_Address pu = MainScreen.fragment(main).getReservation().getPUAddress();
        assertEquals("JFK", pu.getAirport());
        assertEquals("T8", pu.getTerminal());
    }

    /**
     * A flight the server does not know (CheckFlight refuses it): the airport dialog says it can
     * not verify it and asks; on Cancel the form is back for editing and the pickup stays as it was.
     */
    @Test
    public void unknownFlightIsNotTakenOnCancel() {
        MainScreen.activated(servers, "Dan", "Roe", "2125550133", "dan@example.com");
        ReservationActivity2 main = MainScreen.start();
        MainScreen.tapPin(main);
        pickAirport(main, AddressItemView.AddressItemType.PICK_UP_ADDRESS_ITEM, "Kennedy", "JFK");
        Dialog dlg = MainScreen.dialogShowing("JFK - Enter flight information");
        EditText flight = deltaFlight(dlg);
        flight.setText("999");
        MainScreen.click(dlg, R.id.ai_dlg_ok_btn);

        AlertDialog warning = (AlertDialog) MainScreen.dialogShowing("Can not verify flight information. Keep it anyway?");
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        MainScreen.idle();
        assertTrue(dlg.isShowing());
        assertTrue(AppRun.texts(dlg.getWindow().getDecorView()).contains("JFK Enter flight information"));
        assertEquals(View.VISIBLE, flight.getVisibility());
        Ws_Address pu = MainScreen.fragment(main).getReservation().getPUAddress();
        assertTrue(pu.getBuildingStreetAddress(), "350 5th Avenue".equals(pu.getBuildingStreetAddress()) && pu.getFlight() == null);
    }

    /**
     * Drags the map as a finger would (down, move, up on the map view); the map moves its camera to
     * the point while the finger moves, as Google's map does.
     */
    static void dragMapTo(ReservationActivity2 main, double lat, double lng) {
        MobileMapView3 map = RideRun.find(main.getWindow().getDecorView(), MobileMapView3.class);
        AppRun.waitUntil("the map laid out", () -> map.getWidth() > 0 && map.getGoogleMap() != null);
        long t = android.os.SystemClock.uptimeMillis();
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 120, y + 120, 0));
        GoogleMap g = map.getGoogleMap();
        g.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lat, lng), g.getCameraPosition().zoom)));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 120, y + 120, 0));
        MainScreen.idle();
    }

    /** The airport and terminal, or building and street, of the address the map's pin stands on. */
    static String pinAddress(ReservationActivity2 main) {
        try {
            java.lang.reflect.Field f = ReservationMapFragmentNewUI.class.getDeclaredField("currentAddress");
            f.setAccessible(true);
            Ws_Address a = (Ws_Address) f.get(MainScreen.fragment(main));
            return a == null ? null : a.isAirport() ? a.getAirport() + " " + a.getTerminal() : a.getBuildingStreetAddress();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the address item, types the text and picks the airport with that code among the suggestions. */
    static void pickAirport(ReservationActivity2 main, AddressItemView.AddressItemType type, String text, String code) {
        AddressItemView item = MainScreen.addressItem(main, type);
        item.performClick();
        MainScreen.idle();
        item.getTextEditView().setText(text);
        ListView list = MainScreen.all(MainScreen.all(main.getWindow().getDecorView(), LSMobileAddressBarView.class).get(0), ListView.class).get(0);
        AppRun.waitUntil("the airport " + code + " among the suggestions", () -> airport(list, code) >= 0);
        int i = airport(list, code);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        MainScreen.idle();
    }

    private static int airport(ListView list, String code) {
        if (list.getVisibility() != View.VISIBLE || list.getAdapter() == null) {
            return -1;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SearchAdapterItemWrapper w = (SearchAdapterItemWrapper) list.getAdapter().getItem(i);
            if (w.getFilterType() == ItemFilter.FilterType.AIRPORT && code.equals(w.getAirportInfo().getCode())) {
                return i;
            }
        }
        return -1;
    }

    /** The text of the adapter's entry that reads so (as the list shows it). */
    static String item(ListAdapter adapter, String text) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(String.valueOf(adapter.getItem(i)))) {
                return text;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    /** In the airport dialog: airline DL picked once the airport's airlines are listed; the flight number field, focused. */
    private static EditText deltaFlight(Dialog dlg) {
        AutoCompleteTextView airline = dlg.findViewById(R.id.ai_airline_spinner);
        AppRun.waitUntil("the airport's airlines", () -> airline.getAdapter() != null && airline.getAdapter().getCount() > 0);
        airline.setText(item(airline.getAdapter(), "DL - Delta Air Lines"));
        EditText flight = dlg.findViewById(R.id.ai_flight_number_et);
        flight.requestFocus();
        return flight;
    }
}
