/*
 * Lets the user pick an address by typing, by choosing an airport, or from recent addresses, and
 * returns the choice to the caller as JSON under the "address" extra. Typed text goes through a
 * one-second debounce in doSearch, which starts a place autocomplete and an airport lookup. Their
 * results, and the recent addresses loaded at start, are loaded into one
 * SearchAutocompleteAdapter, grouped by the ItemFilter filter type. The current tab picks which of
 * these groups the list shows. A tapped row is turned into a Ws_Address, by geocoding or from
 * stored coordinates, and may pass through a confirmation dialog before sendResult finishes the
 * activity. The request callbacks post their adapter refresh through the shared handler.
 */
package com.sellarel.jlimomapprototype.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.adapter.autocomplete.ItemFilter;
import com.sellarel.jlimomapprototype.adapter.autocomplete.SearchAdapterItemWrapper;
import com.sellarel.jlimomapprototype.adapter.autocomplete.SearchAutocompleteAdapter;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.dialog.AddressCheckDlg;
import com.sellarel.jlimomapprototype.dialog.AirportInfoDlg;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.dialog.QuestionYesNoDlg;
import com.sellarel.jlimomapprototype.utils.AddressUtils;
import com.sellarel.jlimomapprototype.utils.AirportUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.google.AddressAutocomplete;
import com.sellarel.jlimomapprototype.utils.google.GeocoderTask;
import com.sellarel.jlimomapprototype.utils.google.SearchPlaces;
import com.sellarel.jlimomapprototype.view.ActionBarAddressSearchRelativeLayout;
import com.sellarel.jlimomapprototype.view.TrEditText;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.Ws_AddressList;
import com.sellarel.ws.obj.airport.Ws_AirportInfo;
import com.sellarel.ws.obj.airport.Ws_AirportInfoList;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class AddressSearchActivity extends ActionBarActivity{
    public static final String TAG = AddressSearchActivity.class.getCanonicalName();

    private ActionBarAddressSearchRelativeLayout actionBar;
    private TrEditText addrSearchET;
    private SearchAutocompleteAdapter addressSearchAdapter;
    private ProgressBar progressBar;
    private ListView suggestionsLV;
    private TrTextView noResultsFoundTV;

    /**
     * Optional location read from ARGS/"location"; when it is null the airport lookup by
     * coordinates sends 0,0 instead.
     */
    private Location currentLocation = null;

    /**
     * When true (the default), a chosen airport opens AirportInfoDlg before returning; when false
     * the airport address is returned at once.
     */
    private boolean enterAirline = true;
    /**
     * Read from the extras; when true, onCreate switches the action bar to airport mode on start.
     */
    private boolean showAirportTab = false;

    /**
     * Selected tab. afterTextChanged uses it to choose which lookup runs, and any non-empty input
     * forces it back to ADDRESS.
     */
    private SearchMode searchMode = SearchMode.ADDRESS;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper, the UI
     * thread. It carries both the typing debounce and the adapter refreshes posted by the request
     * callbacks.
     */
    private Handler handler = new Handler();

    /**
     * Guards showMessageDlg so that several failing requests show only one error dialog at a time.
     */
    private boolean messageDlgStarted = false;

    /**
     * Geocoded address that lacked a building number, kept so its zip can be compared with the
     * address geocoded after the user edits it.
     */
    private Ws_Address selectedAddress = new Ws_Address();
    /**
     * Result of geocoding the edited address. isAddressZipcodeMatch reads it, so it must be
     * assigned before that check runs.
     */
    private Ws_Address geocoderAddress = new Ws_Address();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_search);
        // Arguments arrive nested in a bundle under "ARGS"; if it is absent, the field defaults
        // above stay in force.
        Bundle b = getIntent().getExtras();
        if(b != null && b.containsKey("ARGS")) {
            b = b.getBundle("ARGS");
            if(b.containsKey("location")) {
                currentLocation = (Location)b.getParcelable("location");
            }

            enterAirline = b.getBoolean("enterAirline", true);
            showAirportTab = b.getBoolean("showAirportTab", false);
        }

        actionBar = (ActionBarAddressSearchRelativeLayout)findViewById(R.id.toolbar_address_search);
        actionBar.setListener(new ActionBarAddressSearchRelativeLayout.Listener() {
            @Override
            public void onSearchModeChanged(SearchMode searchMode, boolean clearText) {
                // The mode is stored before the text is cleared. The afterTextChanged fired by
                // setText("") therefore already sees the new tab.
                AddressSearchActivity.this.searchMode = searchMode;
                if(clearText) {
                    addrSearchET.setText("");
                }

                // Creates an adapter if this callback runs before onCreate builds one, so the
                // filter calls below do not work on null.
                if(addressSearchAdapter == null) {
                    addressSearchAdapter = new SearchAutocompleteAdapter(AddressSearchActivity.this, new ArrayList<SearchAdapterItemWrapper>(), filterListener);
                }

                // Maps each tab to a filter type so only that group of items is listed. The filter
                // is then rerun with an empty query to show the whole group.
                switch(searchMode) {
                    case ADDRESS:
                        ((ItemFilter)addressSearchAdapter.getFilter()).setFilterType(ItemFilter.FilterType.ALL);
                        break;
                    case AIRPORT:
                        ((ItemFilter)addressSearchAdapter.getFilter()).setFilterType(ItemFilter.FilterType.AIRPORT);
                        break;
                    case RECENT:
                        ((ItemFilter)addressSearchAdapter.getFilter()).setFilterType(ItemFilter.FilterType.RECENT);
                        break;
                    default:
                        break;
                }
                ((ItemFilter)addressSearchAdapter.getFilter()).filter("");
                addressSearchAdapter.notifyDataSetChanged();
            }

            @Override
            public void onBackBtn() {
                onBackPressed();
            }
        });

        addrSearchET = (TrEditText)findViewById(R.id.sa_search_et);
        suggestionsLV = (ListView)findViewById(R.id.sa_suggestions_lv);
        progressBar = (ProgressBar)findViewById(R.id.sa_progress);
        noResultsFoundTV = (TrTextView)findViewById(R.id.sa_no_results_tv);

        addrSearchET.setText("");
        addrSearchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Logger.print(TAG,  searchMode.toString() + ".afterTextChanged() for s = " + s.toString());

                // Typing in the airport or recent tab switches back to ADDRESS with the ALL
                // filter. The AIRPORT and RECENT branches below are therefore reached only with
                // empty text, for example after a tab change clears the field.
                if(s.length() > 0 && searchMode != SearchMode.ADDRESS) {
                    actionBar.setSearchMode(SearchMode.ADDRESS, false);
                    searchMode = SearchMode.ADDRESS;
                    ((ItemFilter)addressSearchAdapter.getFilter()).setFilterType(ItemFilter.FilterType.ALL);
                }

                switch(searchMode) {
                    case ADDRESS:
                        doSearch(s.toString());
                        break;
                    case AIRPORT:
                        try {
                            getAirports(s.toString());
                        }catch(JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case RECENT:
                        ((ItemFilter)addressSearchAdapter.getFilter()).filter(s.toString());
                        break;
                }
            }
        });
        // Puts the search icon, 35 dp wide after dp-to-pixel conversion, at the left of the input
        // field.
        IconUtils.setTextViewIcon(AddressSearchActivity.this, addrSearchET,
                "search.png",IconUtils.loadIcon(AddressSearchActivity.this, "search.png"),
                (int)DisplayUtils.dp2pixel(AddressSearchActivity.this,35),IconUtils.ButtonIconPlace.LEFT);

        suggestionsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Each row keeps the filter type of the group it came from, and that type decides
                // how the tap becomes an address.
                switch(addressSearchAdapter.getItem(position).getFilterType()) {
                    case ALL:
                        String addrString = addressSearchAdapter.getItem(position).getAddrString();
                        String placeId = addressSearchAdapter.getItem(position).getGooglePlaceId();

                        // Always use placeid if supplied by google autocomplete
                        addrString = (placeId != null) ? placeId : addrString;

                        // Geocodes by place id when there is one, otherwise by the row text. A
                        // result with a non-blank building number is returned at once; anything
                        // else, including a null result, goes to promptUserForBuildNumber.
                        GeocoderTask gt = new GeocoderTask(AddressSearchActivity.this,
                                addrString,
                                (placeId != null) ? GeocoderTask.GeocoderType.BY_PLACEID : GeocoderTask.GeocoderType.BY_STR,
                                new GeocoderTask.Callback() {
                                    @Override
                                    public void onSuccess(Ws_Address res) {
                                        if (res != null && res.getBuilding() != null && !res.getBuilding().trim().isEmpty()) {
                                            sendResult(res);
                                        } else {
                                            promptUserForBuildNumber(res);
                                        }
                                    }

                                    @Override
                                    public void onError(String msg) {
                                        // A geocoding failure is only logged: the activity stays
                                        // open and no result is set.
                                        Logger.print(TAG, "Geocoder error " + msg);
                                    }
                                });
                        gt.execute();

                        break;
                    case AIRPORT:
                        final Ws_AirportInfo info = addressSearchAdapter.getItem(position).getAirportInfo();
                        // First check if lat and lon is included in the airport info
                        if(info != null && (info.getLatitude() == 0.0 || info.getLongitude() == 0.0)) {
                            // A zero latitude or a zero longitude counts as missing coordinates.
                            // The airport is then geocoded by its code, or by its string form when
                            // the code is null.
                            gt = new GeocoderTask(AddressSearchActivity.this, info.getCode() != null ? info.getCode() : info.toString(), GeocoderTask.GeocoderType.BY_STR, new GeocoderTask.Callback() {
                                @Override
                                public void onSuccess(Ws_Address res) {
                                    airportOnSuccess(info, res);
                                }

                                @Override
                                public void onError(String msg) {
                                    Logger.print(TAG, "Geocoder error " + msg);
                                }
                            });
                            gt.execute();
                        } else {
                            // With both coordinates non-zero, the address is built from the
                            // airport record itself with no network call. A null airport record is
                            // ignored.
                            if(info != null) {
                                Logger.print(TAG, "Airport " + info.getCode() + " has coorinates, using them");
                                Ws_Address res = new Ws_Address();
                                res.setAirport(info.getCode());
                                res.setAreaCode(info.getAreaCode());
                                res.setLatLng(info.getLatitude(), info.getLongitude());
                                res.setZoneId(info.getZoneId());
                                res.setCity(info.getTown());
                                airportOnSuccess(info, res);
                            }
                        }
                        break;
                    case RECENT:
                        Ws_Address res = addressSearchAdapter.getItem(position).getRecentAddress();
                        if(res != null) {
                            // A stored address with both coordinates non-zero is marked precise
                            // and returned as it is. Otherwise its generated address text is
                            // geocoded, and that result is returned without the building-number
                            // check.
                            if (res.getLat() != 0 && res.getLon() != 0) {
                                res.setPrecise(true);
                                sendResult(res);
                            } else {
                                gt = new GeocoderTask(AddressSearchActivity.this, res.genAddress(), GeocoderTask.GeocoderType.BY_STR, new GeocoderTask.Callback() {
                                    @Override
                                    public void onSuccess(Ws_Address res) {
                                        sendResult(res);
                                    }

                                    @Override
                                    public void onError(String msg) {
                                        Logger.print(TAG, "Geocoder error " + msg);
                                    }
                                });
                                gt.execute();
                            }
                        }
                        break;
                }
            }
        });

        // Starts empty. getAirports, getRecent and processAutoCompleteResults later fill their own
        // groups through replaceData.
        addressSearchAdapter = new SearchAutocompleteAdapter(this, new ArrayList<SearchAdapterItemWrapper>(), filterListener);
        suggestionsLV.setAdapter(addressSearchAdapter);
        addressSearchAdapter.getFilter().filter("");

        // Passes true so the text is cleared as the tab changes, matching the clearText flag
        // handled by the listener above.
        if(showAirportTab) {
            actionBar.setSearchMode(SearchMode.AIRPORT, true);
        }

        // Passing null makes getAirports use the coordinate lookup, so nearby airports and recent
        // addresses are both loaded at start whatever the tab is.
        try {
            getAirports(null);
            getRecent();
        }catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tags the address with the airport code and returns it, going through AirportInfoDlg first
     * when enterAirline is set. A null address ends the flow without a result.
     */
    private void airportOnSuccess(Ws_AirportInfo info, Ws_Address res) {
        if(res != null) {
            res.setAirport(info.getCode());
            if (enterAirline) {
                AirportInfoDlg dlg = new AirportInfoDlg(AddressSearchActivity.this);
                dlg.show(res, new AirportInfoDlg.Callback() {
                    @Override
                    public void onOk(Ws_Address res) {
                        // When the system company from the init parameters equals this literal,
                        // the inside field is cleared before the address is returned.
                        if ("LEGEND".equals(AppState.getInitParameters(AddressSearchActivity.this).getSystemCompany())) {
                            res.setInside(null);
                        }
                        sendResult(res);
                    }

                    // No action is taken here, so the activity stays open without a result.
                    @Override
                    public void onAirportFieldsNotSet() {
                    }
                });
            } else {
                sendResult(res);
            }
        }
    }

    /**
     * Debounces typing. Each call hides the list, shows the spinner and cancels the pending run,
     * so the search starts only after 1000 ms without another change.
     */
    private void doSearch(final String s) {
        suggestionsLV.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        noResultsFoundTV.setVisibility(View.GONE);
        // Removing every callback on the shared handler also drops any adapter refresh posted by
        // an airport or recent callback that has not run yet.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the search if the field has changed since this run was scheduled. For
                // example, "Main" typed and then extended to "Main St" within the delay runs only
                // for "Main St".
                if(s != null && s.equals(addrSearchET.getText().toString())) {
                    // Non-blank text starts both the place autocomplete and the airport
                    // autocomplete. Blank text only refilters the existing items with an empty
                    // query.
                    if(s != null && !"".equals(s.toString().trim())) {
                        searchAddress(s.toString());
                        try {
                            getAirports(s.toString());
                        }catch(JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        addressSearchAdapter.getFilter().filter("");
                    }
                    suggestionsLV.setVisibility(View.VISIBLE);
                }
                // The empty-state check runs right after the searches start, so it reflects what
                // the adapter held before their results arrive.
                progressBar.setVisibility(View.GONE);
                if(!addressSearchAdapter.isEmpty()) {
                    noResultsFoundTV.setVisibility(View.GONE);
                } else {
                    noResultsFoundTV.setVisibility(View.VISIBLE);
                }
            }
        }, 1000);
    }

    /**
     * Loads the customer's recent addresses into the RECENT group. Without a current profile it
     * returns and that group stays empty.
     */
    private void getRecent() throws JSONException {
        Ws_Profile profile = AppState.getCurrentProfile(AddressSearchActivity.this);
        if(profile == null) {
            return;
        }

        showProgress(true, "getRecent()");
        try {
            // The cached lookup reports back through the callback. Any exception thrown while
            // starting it is printed and then ignored.
            AddressUtils.getRecentAddressByCustomerIdCached(AddressSearchActivity.this, profile.getCustId(), new AddressUtils.RecentAddressByCustomerIdCallback() {
                @Override
                public void onSuccess(Ws_AddressList res) {

                    List<SearchAdapterItemWrapper> addrList = new ArrayList<SearchAdapterItemWrapper>();
                    for(Ws_Address addr : res.getAddresses()) {
                        addrList.add(new SearchAdapterItemWrapper(addr));
                    }
                    // The data is replaced here, while the refilter and notify are posted to the
                    // handler so they run on the UI thread.
                    addressSearchAdapter.replaceData(ItemFilter.FilterType.RECENT, addrList);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            addressSearchAdapter.getFilter().filter("");
                            addressSearchAdapter.notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onError(String msg) {
                    Logger.print(TAG, "error " + msg);
                    showProgress(false, "getRecent().RecentAddrByCustId.Error");
                    showMessageDlg(msg);
                }
            });
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Airports come from two sources. Text of three or more characters uses the autocomplete
     * service; null or shorter text uses the cached lookup by current coordinates. Either way the
     * result replaces the AIRPORT group.
     */
    private void getAirports(final String auto) throws JSONException {
        try {
            // First get by auto complete
            if(auto != null && auto.length() >= 3) {
                if(auto.length() >= 3) {
                    showProgress(true, "getAirport.AirportByAutoComplete");
                    AirportUtils.getAirportByAutoComplete(AddressSearchActivity.this, auto, new AirportUtils.GetAirportByAutoCompleteCallback() {
                        @Override
                        public void onSuccess(Ws_AirportInfoList res) {
                            List<Ws_AirportInfo> airportList = res.getAirports();
                            List<SearchAdapterItemWrapper> addrList = new ArrayList<SearchAdapterItemWrapper>();
                            for(Ws_AirportInfo a : airportList) {
                                addrList.add(new SearchAdapterItemWrapper(a));
                            }
                            addressSearchAdapter.replaceData(ItemFilter.FilterType.AIRPORT, addrList);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Refilters with the same text that was sent to the service,
                                    // so the list matches the query.
                                    addressSearchAdapter.getFilter().filter(auto);
                                    addressSearchAdapter.notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void onError(String msg) {
                            Logger.print(TAG, "error " + msg);
                            showProgress(false, "getAirport.AirportByAutoComplete.Error");
                            showMessageDlg(msg);
                        }
                    });
                }
            } else {
                // With no location, 0,0 is sent. For example, "JF" is shorter than three
                // characters, so it takes this branch and the results are then filtered by "JF".
                double lat = currentLocation == null ? 0 : currentLocation.getLatitude();
                double lng = currentLocation == null ? 0 : currentLocation.getLongitude();
                Logger.print(TAG, "currentLocation = " + ((currentLocation == null) ? "null" : currentLocation.toString()));

                // Otherwise get airports by current location
                showProgress(true, "getAirports().AirportByCoord");
                AirportUtils.getAirportByCoordCached(AddressSearchActivity.this, lat, lng, new AirportUtils.GetAirportByCoordCallback() {
                    @Override
                    public void onSuccess(Ws_AirportInfoList res) {
                        List<Ws_AirportInfo> airportList = res.getAirports();
                        List<SearchAdapterItemWrapper> addrList = new ArrayList<SearchAdapterItemWrapper>();
                        for(Ws_AirportInfo a : airportList) {
                            addrList.add(new SearchAdapterItemWrapper(a));
                        }
                        addressSearchAdapter.replaceData(ItemFilter.FilterType.AIRPORT, addrList);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null query becomes "", which lists every airport returned.
                                addressSearchAdapter.getFilter().filter(auto == null ? "" : auto);
                                addressSearchAdapter.notifyDataSetChanged();
                            }
                        });
                        showProgress(false, "getAirports().AirportByCoord.Success");
                    }

                    @Override
                    public void onError(String msg) {
                        Logger.print(TAG, "error " + msg);
                        showProgress(false, "getAirports().AirportByCoord.Error");
                        showMessageDlg(msg);
                    }
                });
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows AddressCheckDlg so the user can complete an address that has no building number. The
     * edited text is then geocoded again. The new result is returned directly, or after a yes/no
     * confirmation when its zip differs from the original.
     */
    private void promptUserForBuildNumber(final Ws_Address res) {
        selectedAddress = res;
        AddressCheckDlg dlg = new AddressCheckDlg(AddressSearchActivity.this);
        dlg.show(res, false, new AddressCheckDlg.Callback() {
            @Override
            public void onOk(final Ws_Address res) {
                if (res != null) {
                    Logger.print(TAG, res.getAddress());
                    // The edited address is geocoded from its full text, never by place id.
                    GeocoderTask gt = new GeocoderTask(AddressSearchActivity.this, res.getAddress(), GeocoderTask.GeocoderType.BY_STR, new GeocoderTask.Callback() {
                        @Override
                        public void onSuccess(final Ws_Address addr) {
                            Logger.print(TAG, addr.getAddress());

                            // Must be stored before isAddressZipcodeMatch below, which compares
                            // this field with selectedAddress.
                            geocoderAddress = addr;

                            // if building number is still null, send result
                            if(isAddressBuildingNumberExist(addr)) {

                                // A building number is present. Matching zips return silently; for
                                // example, 10001 against 10001 returns at once, while 10001
                                // against 10002, or a missing zip on either side, asks the user to
                                // confirm.
                                if(isAddressZipcodeMatch()) {
                                    sendResult(addr);
                                } else {
                                    QuestionYesNoDlg dlg = new QuestionYesNoDlg(AddressSearchActivity.this);
                                    dlg.show("Address Found", "Is this the Address you are looking for? \n\n" + addr.getAddress(), new QuestionYesNoDlg.Callback() {
                                        @Override
                                        public void onOk() {
                                            sendResult(addr);
                                        }

                                        // Declining leaves the activity open so the user can pick
                                        // another row.
                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                                }
                            } else {
                                // If geocoding still yields no building number, the address is
                                // returned as geocoded without further checks.
                                sendResult(addr);
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            Logger.print(TAG, msg);
                        }
                    });
                    gt.execute();
                }
            }
        });
    }

    /**
     * True only for a non-null address whose building, once trimmed, is non-empty.
     */
    private boolean isAddressBuildingNumberExist(Ws_Address addr) {
        return addr != null && addr.getBuilding() != null && !addr.getBuilding().trim().isEmpty();
    }

    /**
     * Compares the zips of the two stored fields. It is false whenever either address or either
     * zip is null, so a missing zip leads to the confirmation dialog.
     */
    private boolean isAddressZipcodeMatch() {
        return (selectedAddress != null && geocoderAddress != null) &&
                (selectedAddress.getZip() != null && geocoderAddress.getZip() != null) &&
                selectedAddress.getZip().equals(geocoderAddress.getZip());
    }

    /**
     * Serialises the address with Gson under "address", sets RESULT_OK, hides the keyboard and
     * finishes. It is the only place this activity sets a result.
     */
    private void sendResult(Ws_Address res) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("address", GsonUtils.toJson(res));
        setResult(RESULT_OK, resultIntent);
        closeKeyboard();
        finish();
    }

    /**
     * Hides the soft keyboard using the search field's window token, which works only while that
     * field is attached to a window.
     */
    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(addrSearchET.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard before the default back handling closes the activity, which leaves it
     * without a result.
     */
    @Override
    public void onBackPressed() {
        closeKeyboard();
        super.onBackPressed();
    }

    /**
     * Runs the place autocomplete for the text. The original text is passed on so the results are
     * filtered by the same query. Errors are dropped without any change to the list.
     */
    private void searchAddress(final String address) {
        SearchPlaces sp = new SearchPlaces(this, new SearchPlaces.SearchPlacesCallback() {
            @Override
            public void onSuccess(List<AddressAutocomplete.GooglePlaceResult> result) {
                processAutoCompleteResults(address, result);
            }

            @Override
            public void onError(String msg) {
            }
        });
        sp.execute(SearchPlaces.SearchPlacesType.GOOGLE_LOCAL, address);
    }

    /**
     * Wraps each place result with its address text and place id, so a tap can later geocode by
     * place id. The results replace the ALL group and are then filtered by the search text. A null
     * list leaves the adapter unchanged.
     */
    private void processAutoCompleteResults(String searchStr, List<AddressAutocomplete.GooglePlaceResult> addressList) {
        if(addressList != null) {
            List<SearchAdapterItemWrapper> addrList = new ArrayList<SearchAdapterItemWrapper>();
            for(AddressAutocomplete.GooglePlaceResult s : addressList) {
                addrList.add(new SearchAdapterItemWrapper(s.address, s.googlePlaceId));
            }

            // When no adapter exists yet, one is built from these results and attached to the
            // list.
            if (addressSearchAdapter == null) {
                addressSearchAdapter = new SearchAutocompleteAdapter(this, addrList, filterListener);
                suggestionsLV.setAdapter(addressSearchAdapter);
            } else {
                addressSearchAdapter.replaceData(ItemFilter.FilterType.ALL, addrList);
            }
            ((ItemFilter)addressSearchAdapter.getFilter()).filter(searchStr);
        }
    }

    /**
     * Called by the adapter after each filtering pass, to end the progress state that the request
     * started.
     */
    private SearchAutocompleteAdapter.FilterListener filterListener = new SearchAutocompleteAdapter.FilterListener() {
        @Override
        public void onFiltered() {
            showProgress(false, "filterListener.onFiltered()");
        }
    };

    private void showProgress(boolean showProgress, String caller) {
    }

    /**
     * Applies one progress state to the views. Showing progress hides the list and the empty
     * message; hiding it shows the list or the empty message, depending on the adapter count.
     */
    class ShowProgressRunnable implements Runnable {

        private final boolean show;
        private final String caller;

        public ShowProgressRunnable(boolean show, String caller) {
            this.show = show;
            this.caller = caller;
        }

        @Override
        public void run() {
            if(show) {
                Logger.print(TAG, caller + " showing progress");
                suggestionsLV.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                noResultsFoundTV.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
                Logger.print(TAG, "suggestionsLV size = " + suggestionsLV.getAdapter().getCount());
                // Reads the count from the list's own adapter, so the empty message follows the
                // filtered rows that are actually displayed.
                if(suggestionsLV.getAdapter().getCount() == 0) {
                    Logger.print(TAG, caller + " showing no results found");
                    suggestionsLV.setVisibility(View.GONE);
                    noResultsFoundTV.setVisibility(View.VISIBLE);
                } else {
                    Logger.print(TAG, caller + " showing list");
                    suggestionsLV.setVisibility(View.VISIBLE);
                    noResultsFoundTV.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Synchronized together with the flag, so concurrent error callbacks open at most one dialog.
     * Errors arriving while one is open are dropped, not queued.
     */
    private synchronized void showMessageDlg(final String msg) {
        if(!messageDlgStarted) {
            messageDlgStarted = true;
            MessageDlg dlg = new MessageDlg(this);
            dlg.show("Error", msg, new MessageDlg.Callback() {
                @Override
                public void onOk() {
                    // The flag is reset on both OK and dismiss, so a later error can open a new
                    // dialog whichever way this one closed.
                    messageDlgStarted = false;
                }

                @Override
                public void onDismiss() {
                    messageDlgStarted = false;
                }
            });
        }
    }
}
