/*
 * A single fixed-height row in an autocomplete list, showing one address or one airport as centred
 * single-line text. An airport is converted into an address with its coordinates, code and display
 * text. A click always hands that address to the registered callback, or to a no-op callback when
 * none is set. The row text, lowercased, serves as the key the list filters on.
 */
package com.sellarel.jlimomapprototype.view.addressbar;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.airport.Ws_AirportInfo;

public class AddressAutocompleteViewItem extends LinearLayout implements View.OnClickListener {
    private TextView addressTextView;

    /**
     * This holds the address passed to the row on a click, whether it was given directly or built
     * from an airport.
     */
    private Ws_Address address = null;
    private Ws_AirportInfo airport = null;

    private AutocompleteItemInterface callback;

    /**
     * These two constructors skip init, so no text view exists, and getTextForFilter needs it.
     */
    public AddressAutocompleteViewItem(Context context) {
        super(context);
    }

    public AddressAutocompleteViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public AddressAutocompleteViewItem(Ws_Address addr, Context context) {
        super(context);
        address = addr;
        initWithWsAddress(addr);
    }

    public AddressAutocompleteViewItem(Ws_AirportInfo airportInfo, Context context) {
        super(context);
        airport = airportInfo;
        initWithWsAirportInfo(airportInfo);
    }


    private void initWithWsAddress(Ws_Address addr) {
        init();

        addressTextView.setText(addr.getAddress());
    }

    private void init() {
        // The row is 50dp tall with a 1dp top margin, converted to pixels for the current display
        // density.
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) DisplayUtils.dp2pixel(getContext(), 50));
        layoutParams.setMargins(0, (int) DisplayUtils.dp2pixel(getContext(), 1), 0, 0);
        setLayoutParams(layoutParams);

        addressTextView = new TextView(getContext());
        addressTextView.setGravity(Gravity.CENTER);
        addressTextView.setSingleLine(true);
        addressTextView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
        RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addressTextView.setLayoutParams(txtParams);
        addView(addressTextView);

        setOnClickListener(this);
    }

    private void initWithWsAirportInfo(Ws_AirportInfo airportInfo) {
        init();

        // The airport's toString result becomes both the address text and the visible row text, so
        // the filter matches on it too.
        Ws_Address addr = new Ws_Address();
        addr.setLat(airportInfo.getLatitude());
        addr.setLon(airportInfo.getLongitude());
        addr.setAirport(airportInfo.getCode());
        addr.setAddress(airportInfo.toString());

        address = addr;
        addressTextView.setText(airportInfo.toString());
    }

    public String getTextForFilter() {
        // Lowercasing lets a caller match case-insensitively when it lowercases its query as well.
        return addressTextView.getText().toString().toLowerCase();
    }

    @Override
    public void onClick(View v) {
        getCallback().onClickOnAutocompleteItem(address);
    }

    public interface AutocompleteItemInterface {
        void onClickOnAutocompleteItem(Ws_Address address);
    }

    private  AutocompleteItemInterface DEFAULT_CALLBACK = new AutocompleteItemInterface() {

        @Override
        public void onClickOnAutocompleteItem(Ws_Address address) {
            // do nothing
        }

    };

    public AutocompleteItemInterface getCallback() {
        // Falling back to the no-op callback lets onClick run before setCallback is called, and
        // after it is set to null.
        return callback == null? DEFAULT_CALLBACK:callback;
    }

    public void setCallback(AutocompleteItemInterface callback) {
        this.callback = callback;
    }

}
