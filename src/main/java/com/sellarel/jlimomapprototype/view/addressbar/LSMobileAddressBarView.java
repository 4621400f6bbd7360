/*
 * Provides an address bar view: a vertical stack of address rows (pick-up first, optional stops,
 * drop-off last) inside a scroll view, followed by a filter panel and an autocomplete list. The
 * private setState(state, item, skipCallback) is the single transition point. It decides which
 * rows are visible, which row is editable, which right icon each row shows, what mode the shared
 * action button is in, and whether the autocomplete list is open. Typing in a row is debounced and
 * sent to a place search and to airport lookups, and their results replace sections of one shared
 * adapter. Picking an entry geocodes or verifies it when needed, writes it into the selected row
 * and returns the bar to IN_ACTIVE or SHOW_ALL. The listener is told about progress, state changes
 * and by-the-hour requests, and setMapMoving slides the whole bar by animating its top margin.
 */
package com.sellarel.jlimomapprototype.view.addressbar;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.adapter.autocomplete.ItemFilter;
import com.sellarel.jlimomapprototype.adapter.autocomplete.SearchAdapterItemWrapper;
import com.sellarel.jlimomapprototype.adapter.autocomplete.SearchAutocompleteAdapter;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.appdata.reservation.ReservationSummaryItemType;
import com.sellarel.jlimomapprototype.dialog.AirportInfoDlg;
import com.sellarel.jlimomapprototype.utils.AddressUtils;
import com.sellarel.jlimomapprototype.utils.AirportUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.google.AddressAutocomplete;
import com.sellarel.jlimomapprototype.utils.google.GeocoderTask;
import com.sellarel.jlimomapprototype.utils.google.SearchPlaces;
import com.sellarel.jlimomapprototype.view.IReservationOptionChangeView;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.airport.Ws_AirportInfo;
import com.sellarel.ws.obj.airport.Ws_AirportInfoList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Keeps addressViewItems ordered as pick-up at index 0, drop-off at the last index once two or
 * more rows exist, and stops in between. wsAddressesHolder holds the same rows in the same order,
 * with the action button appended as its final child. Several methods (addStopAddress,
 * setDropOffAddress, setAddressViewsToInActiveState) depend on this layout.
 */
public class LSMobileAddressBarView extends LinearLayout implements ILSMobileAddressBarView, IReservationOptionChangeView {
    /**
     * Row height used only by getViewHeight. With the 2 dp margin below, two rows give 2 * (50 +
     * 2) + 2 = 106 dp.
     */
    public static final int WS_ADDRESS_VIEW_ITEM_SIZE_IN_DP = 50;
    public static final int WS_ADDRESS_VIEW_ITEM_TOP_MARGIN_SIZE_IN_DP = 2;
    /**
     * The three circle colours are parsed again for every row on every draw of the holder, by row
     * type.
     */
    private static String PU_CIRCLE_COLOR = "#4caf50";
    private static String DO_CIRCLE_COLOR = "#0080ea";
    private static String STOP_CIRCLE_COLOR = "#ffeb3b";
    /**
     * These two flags are passed as the skipAnimation argument: false animates rows in and out,
     * true hides them at once.
     */
    private static boolean DO_NOT_SKIP_ANIMATION = false;
    private static boolean SKIP_ANIMATION = true;
    public static final String TAG = LSMobileAddressBarView.class.getCanonicalName();

    /**
     * Margin animation started by setMapMoving. It is cancelled before a new one starts, so two
     * animations never write the top margin at the same time.
     */
    private ValueAnimator valueAnimator;

    /**
     * Because setState ignores a request for the state it is already in, several callers first
     * write RESET here directly to force a full transition.
     */
    private LSAddressBarState addressBarState;
    /**
     * Child order is rows in list order followed by the action button, so a new stop goes in at
     * getChildCount() - 2.
     */
    private LinearLayout wsAddressesHolder;

    /**
     * The list reflects what getAddresses returns. A row may be hidden, or kept as a view after it
     * has been removed from this list.
     */
    private List<AddressItemView> addressViewItems;

    /**
     * Created lazily by createAddItemAndToggleButtons the first time a drop-off address is set. It
     * switches between ADD_STOP, BY_THE_HOUR and OPEN_STOPS modes.
     */
    private LSByTheHourAddStopButton addressBarActionButton;
    private AutocompleteAddressViewFilterPanel filterView;


    /**
     * Compared in SHOW_ALL with the number of stop rows (rows minus 2). With the default of 2 and
     * two stops already present, 2 > 2 is false and the add-stop button is hidden.
     */
    private int maxStopsAmount = 2;

    /**
     * Starts as NEW. setReservationStatus only reacts when the value changes, and it controls the
     * by-the-hour offer and the drop-off delete icon.
     */
    private Reservation.ReservationStatus reservationStatus = Reservation.ReservationStatus.NEW;
    private ScrollView wsAddressesScrollView;

    // this one used for tracking pin on the google maps
    private AddressItemView itemToDisplayCurrentSearch = null;

    /**
     * Row that the current edit targets: autocomplete results, back handling and map editing all
     * write into this row.
     */
    private AddressItemView selectedItem;

    private ListView autoCompleteListView;

    private SearchAutocompleteAdapter searchAutoCompleteAdapter;
    /**
     * Fallback used by setPickUpAddress when it is handed a null address.
     */
    private Ws_Address lastKnownAddress;


    /**
     * Starts as the interface's default listener, and the setter swaps null for that default, so
     * calls on it need no null check.
     */
    private MobileAddressBarListener mobileAddressBarListener = ILSMobileAddressBarView.DEFAULT_EXTERNAL_AUTO_COMPLETE_LISTENER;
    private Paint smallCirclesForAddressViewItems;
    private Paint lineBetweenCircles;
    /**
     * Bound to the thread that constructs the view. It runs the one-second search debounce and the
     * posted filter refreshes, and doSearch clears every pending message on it.
     */
    private final Handler handler = new Handler();

    /**
     * While true, clicks on the action button are ignored. It is toggled only through
     * disableAllItems.
     */
    private boolean disableAddItems = false;

    /**
     * Handles a tap on an autocomplete entry by its filter type. Each branch ends in applyResult,
     * either directly or after a geocoder callback. Progress is shown for the duration of any
     * geocoder call.
     */
    private AdapterView.OnItemClickListener autoCompleteOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (searchAutoCompleteAdapter.getItem(position).getFilterType()) {
                case AIRPORT:
                    final Ws_AirportInfo info = searchAutoCompleteAdapter.getItem(position).getAirportInfo();
                    // A latitude or longitude of exactly 0.0 counts as missing, so such an airport
                    // is geocoded by its code, or by its text form when the code is null.
                    if  (info != null && (info.getLatitude() == 0.0 || info.getLongitude() == 0.0)) { //need to translate address using geocode

                        showExternalProgress(true);
                        GeocoderTask gt = new GeocoderTask(getContext(), info.getCode() != null ? info.getCode() :  info.toString(), GeocoderTask.GeocoderType.BY_STR, new GeocoderTask.Callback () {

                            @Override
                            public void onSuccess(Ws_Address res) {
                                // Passing true only for a pick-up row makes airportOnSuccess open
                                // the airline dialog. A drop-off airport is applied without it.
                                airportOnSuccess(info, res, getCurrentItemType() == AddressItemView.AddressItemType.PICK_UP_ADDRESS_ITEM);
                                showExternalProgress(false);
                            }

                            @Override
                            public void onError(String msg) {
                                Logger.print(TAG, "Geocoder error " + msg);
                                // On a geocoder error progress is hidden and the row is left
                                // unchanged.
                                showExternalProgress(false);
                            }
                        });
                        gt.execute();
                    } else { //it has coordinates anyway
                        // A null airport entry falls through both branches and the tap does
                        // nothing.
                        if (info != null) {
                            Logger.print(TAG, "Airport " + info.getCode() + " has coorinates, using them");
                            // Builds the address straight from the airport record's code, area
                            // code, coordinates, zone and town, with no network call.
                            Ws_Address res = new Ws_Address();
                            res.setAirport(info.getCode());
                            res.setAreaCode(info.getAreaCode());
                            res.setLatLng(info.getLatitude(), info.getLongitude());
                            res.setZoneId(info.getZoneId());
                            res.setCity(info.getTown());
                            airportOnSuccess(info, res, getCurrentItemType() == AddressItemView.AddressItemType.PICK_UP_ADDRESS_ITEM);

                        }
                    }
                    break;
                case ALL:

                    final String addrString = searchAutoCompleteAdapter.getItem(position).getAddrString();
                    final String placeId = searchAutoCompleteAdapter.getItem(position).getGooglePlaceId();

                    showExternalProgress(true);
                    // A place id is preferred and geocoded with BY_PLACEID. Only when it is null
                    // is the text looked up with BY_STR.
                    GeocoderTask gt = new GeocoderTask(getContext(), placeId != null ? placeId : addrString, placeId != null ? GeocoderTask.GeocoderType.BY_PLACEID : GeocoderTask.GeocoderType.BY_STR, new GeocoderTask.Callback () {

                        @Override
                        public void onSuccess(Ws_Address res) {
                            showExternalProgress(false);
                            // A precise result is applied at once. A null or imprecise result is
                            // handed to the listener to ask for a building number, and applyResult
                            // runs only if that callback succeeds.
                            if (res != null && res.isPrecise()) {
                                applyResult(res);
                            } else {
                                mobileAddressBarListener.askBuildingNumber(res, new BuildingNumberCallback() {
                                    @Override
                                    public void onSuccess(Ws_Address address) {
                                        applyResult(address);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            showExternalProgress(false);
                            Logger.print(TAG, "Geocoder error " + msg);
                        }
                    });
                    gt.execute();
                    break;
                case RECENT:
                    Ws_Address res = searchAutoCompleteAdapter.getItem(position).getRecentAddress();
                    if (res != null) {
                        // A stored recent address missing either coordinate is geocoded again from
                        // its generated address text before it is applied.
                        if (res.getLat() == 0 || res.getLon() == 0) { //ask the geocoder for coordinates
                            showExternalProgress(true);

                            GeocoderTask gt1 = new GeocoderTask(getContext(), res.genAddress(), GeocoderTask.GeocoderType.BY_STR, new GeocoderTask.Callback() {

                                @Override
                                public void onSuccess(Ws_Address res) {
                                    showExternalProgress(false);
                                    applyResult(res);
                                }

                                @Override
                                public void onError(String msg) {
                                    showExternalProgress(false);
                                    Logger.print(TAG, "Geocoder error " + msg);
                                }
                            });
                            gt1.execute();

                        } else { //no need to ask Geocode service
                            //hope they all are precise
                            res.setPrecise(true);
                            applyResult(res);
                        }
                    }
                    break;
                default:

            }
        }
    };

    /**
     * Passed to every adapter this view creates. Its onFiltered body is empty, so the end of
     * filtering triggers nothing here.
     */
    private SearchAutocompleteAdapter.FilterListener filterListener = new SearchAutocompleteAdapter.FilterListener() {
        @Override
        public void onFiltered() {
        }
    };

    /**
     * Does nothing when the geocoded address is null. Otherwise it stamps the airport code onto
     * the address, then either opens AirportInfoDlg (pick-up) or applies the address directly
     * (drop-off). The dialog receives the airport's no-inside-pickup flag.
     */
    private void airportOnSuccess(Ws_AirportInfo info, Ws_Address res, boolean enterAirline) {
        if (res != null) {
            res.setAirport(info.getCode());
            if (enterAirline) {
                AirportInfoDlg dlg = new AirportInfoDlg(getContext(), true, info.isNoInsidePickup() );
                dlg.show(res, new AirportInfoDlg.Callback () {
                    @Override
                    public void onOk(Ws_Address res) {
                        // Under the old UI, and when the init parameters' system company equals
                        // the given string, the inside setting chosen in the dialog is cleared
                        // before the address is applied.
                        if (!Config.NEW_UI && "LEGEND".equals(AppState.getInitParameters(getContext()).getSystemCompany())) {
                            res.setInside(null);
                        }
                        applyResult(res);
                    }

                    // If the dialog reports unset fields, nothing is applied and the row keeps its
                    // previous content.
                    @Override
                    public void onAirportFieldsNotSet() {

                    }
                });
            } else { //drop off , set simple airport
                applyResult(res);
            }
        }
    }

    //here we can verify address through jlimo, if it is enabled
    private void applyResult(final Ws_Address address) {
        // When the init parameters ask for matching, the address is sent to
        // verifyAddressThroughJlimo. Both an error callback and a thrown exception fall back to
        // applying the unverified address, so the user's pick is not lost.
        if (AppState.getInitParameters(getContext()).isMatchAddressInJlimo()) {
            try {
                showExternalProgress(true);
                AddressUtils.verifyAddressThroughJlimo(address, new AddressUtils.VerifyAddressThroughJlimoCallback() {
                    @Override
                    public void onSuccess(Ws_Address verifiedAddress) {
                        showExternalProgress(false);
                        applyResultInternal(verifiedAddress);
                    }

                    @Override
                    public void onError(String msg) {
                        showExternalProgress(false);
                        applyResultInternal(address);
                        Logger.print(TAG, "Couldn't verify address through jlimo " + msg );
                    }
                });

            } catch (Exception e) {
                showExternalProgress(false);
                applyResultInternal(address);
                e.printStackTrace();
            }
        } else {
            applyResultInternal(address);
        }
    }

    /**
     * Writes the address into the selected row and locks it. It then picks the next state from the
     * row count: two or fewer addresses give IN_ACTIVE, more give SHOW_ALL. For example, pick-up,
     * stop and drop-off make three and give SHOW_ALL, so the stop stays on screen.
     */
    private void applyResultInternal(Ws_Address address) {
        if (address != null && getSelectedItem() != null)
        {
            getSelectedItem().setAddress(address, true);
            getSelectedItem().setNotEditable();
        }

        // This check reads the edit state before setState below changes it. With two or more rows,
        // if the edited row is the last one (the drop-off), that row becomes the one that tracks
        // the map pin.
        if ((getState() == LSAddressBarState.EDIT_ON_MAP || getState() == LSAddressBarState.EDIT_WITH_AUTOCOMPLETE) &&
                addressViewItems  != null && addressViewItems.size() >= 2 && getSelectedItem().equals(addressViewItems.get(addressViewItems.size() - 1))) {
            setItemToDisplayCurrentSearch(addressViewItems.get(addressViewItems.size() - 1));
        }
        if (getAddresses() != null) {
            if (getAddresses().size() <= 2) {
                setState(LSAddressBarState.IN_ACTIVE, null);
            } else {
                setState(LSAddressBarState.SHOW_ALL, null);
            }
        }
        // Progress is hidden again here in case an earlier step left it showing.
        showExternalProgress(false);
    }

    private AddressItemView.LSAddressItemTextChange addressItemTextChangeCallback = new AddressItemView.LSAddressItemTextChange() {
        @Override
        public void onTextInAddressBarChange(AddressItemView item, String latestSearchString) {

            // The item argument is not used for the search itself, which always targets the filter
            // and adapter shared by all rows.
            doSearch(item, latestSearchString);
        }

        @Override
        public void onStartEditingAddressBar(AddressItemView item) {
            // setState already records item as selected. The explicit setSelectedItem still
            // matters when setState returns early for a by-the-hour address, so the tapped row
            // becomes selected anyway.
            setState(LSAddressBarState.EDIT_WITH_AUTOCOMPLETE, item);
            setSelectedItem(item);
        }

        @Override
        public void onTextStopEditingInAddressBar(AddressItemView item) {
            // Closes the list and filter panel, then hides the soft keyboard using the window
            // token of the selected row's text field.
            setAutocompleteActivated(false);

            if (getSelectedItem() != null && getSelectedItem().getTextEditView() != null) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getSelectedItem().getTextEditView().getWindowToken(), 0);
            }
        }
        @Override
        public void onRightIconButtonPressed(AddressItemView item, boolean isFocused) {
            // Throws a RuntimeException if the callback arrives with a null row.
            assertNull(item);
            switch (item.getRightIconType()) {
                // While editing, a saved address that is not as-directed is put back and the bar
                // returns to IN_ACTIVE, which undoes the edit. Only without such a snapshot does
                // delete act by row type.
                case DELETE_ICON:
                    //let's check if we have the address to recover
                    if (addressKeeperForBackButtonActions != null && !addressKeeperForBackButtonActions.isAsDirected()) {
                        item.setAddress(addressKeeperForBackButtonActions, true);
                        setState(LSAddressBarState.IN_ACTIVE, item);
                    } else {
                        switch (item.getType()) {
                            case DROP_OFF_ADDRESS_ITEM:
                                //remove drop off if exists
                                if (item.getAddress() != null && item.getAddress().isBthAddress()) {
                                    // Deleting a by-the-hour drop-off also tells the listener to
                                    // leave by-the-hour mode.
                                    mobileAddressBarListener.cancelByHourMode();
                                }
                                setDropOffAddress(new Ws_Address(true));
                                // Forcing RESET makes the following IN_ACTIVE call run in full
                                // even if the bar was already IN_ACTIVE, so rows, icons and the
                                // action button are refreshed.
                                LSMobileAddressBarView.this.addressBarState = LSAddressBarState.RESET; //this should reset address bar
                                setState(LSAddressBarState.IN_ACTIVE, null);
                                break;
                            case PICK_UP_ADDRESS_ITEM:
                                // Delete on the pick-up row has an effect only when it is the sole
                                // row, and then it returns to picking the pick-up on the map.
                                if (LSMobileAddressBarView.this.addressViewItems.size() == 1) {
                                    setState(LSAddressBarState.EDIT_ON_MAP, item);
                                }
                                break;
                            case STOP_ADDRESS_ITEM:
                                // The stop leaves the list, so getAddresses drops it. Its view
                                // stays in the holder, only hidden, and the following state
                                // depends on how many addresses remain.
                                LSMobileAddressBarView.this.addressViewItems.remove(item);
                                item.hideWithAnimation();
                                LSMobileAddressBarView.this.addressBarState = LSAddressBarState.RESET; //this should reset address bar
                                if (getAddresses().size() <= 2) {
                                    setState(LSAddressBarState.IN_ACTIVE, null);
                                } else {
                                    setState(LSAddressBarState.SHOW_ALL, null);
                                }
                                break;
                        }
                    }
                    break;
                case AIRPORT_ICON:
                    setState(LSAddressBarState.EDIT_WITH_AUTOCOMPLETE, item);
                    // The airport icon opens autocomplete for this row and switches the filter
                    // panel to airports, whose callback clears the text and refilters.
                    filterView.setFilterType(ItemFilter.FilterType.AIRPORT);
                    break;
            }



        }
    };


    /**
     * One listener serves both the action button and every address row, told apart by identity
     * with the button.
     */
    private View.OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(getAddressBarActionButton())) {
                if (!disableAddItems) {
                    if (getAddressBarActionButton().getMode() == LSByTheHourAddStopButton.LSAddressBarButtonMode.ADD_STOP) {
                        if (getState() == LSAddressBarState.SHOW_ALL || getState() == LSAddressBarState.IN_ACTIVE) {
                            // Index 0 never matches the reuse branch of addStopAddress, so a new
                            // hidden stop row is always inserted before the drop-off here.
                            AddressItemView stopItem = addStopAddress(null, 0); //this inserts new stop before drop off
                            // The field is written directly, so no IN_ACTIVE transition or
                            // callback runs. The following setState then opens the new stop for
                            // editing and shows it, because it is not yet visible.
                            addressBarState = LSAddressBarState.IN_ACTIVE;
                            setState(LSAddressBarState.EDIT_WITH_AUTOCOMPLETE, stopItem);

                        }
                    } else if (getAddressBarActionButton().getMode() == LSByTheHourAddStopButton.LSAddressBarButtonMode.BY_THE_HOUR) {
                        mobileAddressBarListener.openByHourDialog();
                    } else if (getAddressBarActionButton().getMode() == LSByTheHourAddStopButton.LSAddressBarButtonMode.OPEN_STOPS) {

                        setState(LSAddressBarState.SHOW_ALL, null);
                    }
                }
            } else { //clicked on some address item
                // A click may come from the row itself or from one of its direct children, so one
                // parent level is checked.
                AddressItemView item = null;
                if (v instanceof AddressItemView) {
                    item = (AddressItemView) v;
                } else if (v.getParent() != null && v.getParent() instanceof AddressItemView) {
                    item = (AddressItemView)v.getParent();
                }
                // Disabled rows ignore clicks. An enabled row opens autocomplete from map editing,
                // IN_ACTIVE or SHOW_ALL, and clicks made while already in autocomplete do nothing.
                if (item != null && item.isEnabled()) {
                    if (getState() == LSAddressBarState.EDIT_ON_MAP) {
                        setState(LSAddressBarState.EDIT_WITH_AUTOCOMPLETE, item);
                    } else if (getState() == LSAddressBarState.IN_ACTIVE || getState() == LSAddressBarState.SHOW_ALL) {
                        setState(LSAddressBarState.EDIT_WITH_AUTOCOMPLETE, item);
                    }
                }
            }

        }
    };

    private LSByTheHourAddStopButton getAddressBarActionButton() {
        return addressBarActionButton;
    }

    private void setAddressBarActionButton(LSByTheHourAddStopButton addressBarActionButton) {
        this.addressBarActionButton = addressBarActionButton;
    }

    /**
     * Address a row had when autocomplete editing began with more than one row. Delete and back
     * restore it, and setState clears it on any move to a non-editing state.
     */
    private Ws_Address addressKeeperForBackButtonActions;
    /**
     * Without an explicit tracked row it falls back by row count: one row gives the pick-up, two
     * give the drop-off, and more give the second-to-last. For example, with four rows it returns
     * index 2, the last stop.
     */
    public AddressItemView getItemToDisplayCurrentSearch() {
        if (itemToDisplayCurrentSearch == null && addressViewItems != null) {
            if (addressViewItems.size() == 1) {
                return addressViewItems.get(0);
            } else if (addressViewItems.size() == 2) {
                return addressViewItems.get(1);
            } else if (addressViewItems.size() > 2) {
                return  addressViewItems.get(addressViewItems.size() - 2);
            }
        }
        return itemToDisplayCurrentSearch;
    }

    public void setItemToDisplayCurrentSearch(AddressItemView itemToDisplayCurrentSearch) {
        this.itemToDisplayCurrentSearch = itemToDisplayCurrentSearch;
    }


    public Ws_Address getLastKnownAddress() {
        return lastKnownAddress;
    }

    public void setLastKnownAddress(Ws_Address lastKnownAddress) {
        this.lastKnownAddress = lastKnownAddress;
    }

    /**
     * Acts only on a change of status. The driver and trip statuses disable just the pick-up row,
     * and dropped-off or cancelled disable every row and the action button. No branch here
     * re-enables anything.
     */
    private void setReservationStatus(Reservation.ReservationStatus reservationStatus) {
        if (this.reservationStatus != reservationStatus) {
            this.reservationStatus = reservationStatus;
            switch (reservationStatus) {
                case LOOKING_FOR_A_DRIVER:
                case CAR_ASSIGNED:
                case ON_LOCATION:
                case PICKED_UP:
                    if (addressViewItems != null && addressViewItems.size() >= 1) {
                        addressViewItems.get(0).setEnabled(false);
                    }
                    break;
                case DROPPED_OFF:
                case CANCELLED:
                    disableAllItems(true);
                    break;
                default:
                    break;
            }
        }
    }

    private Reservation.ReservationStatus getReservationStatus() {
        return reservationStatus;
    }

    /**
     * Both constructors run init, which builds the children and leaves the bar in EDIT_ON_MAP on a
     * fresh pick-up row.
     */
    public LSMobileAddressBarView(Context context) {
        super(context);
        init();
    }

    public LSMobileAddressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LSAddressBarState getState() {
        return addressBarState;
    }
    /**
     * The steps run in a fixed order: open or close the list, store the new state, run the
     * per-state setup, clear the back snapshot outside editing, refresh every row's right icon,
     * then notify the listener. The icons come after the state is stored because
     * setRightIconForAddressBarItem reads it. skipCallback suppresses only the final notification.
     */
    private void setState(LSAddressBarState addressBarState, AddressItemView item, boolean skipCallback) {
        // Entering autocomplete on a by-the-hour address opens the by-the-hour dialog instead and
        // leaves the state untouched.
        if (addressBarState == LSAddressBarState.EDIT_WITH_AUTOCOMPLETE && item != null && item.getAddress() != null && item.getAddress().isBthAddress()) {
            mobileAddressBarListener.openByHourDialog();
            return;
        }
        if (this.addressBarState != addressBarState) {
            //also we should take care about showing/hiding the autocomplete view
            setAutocompleteActivated(addressBarState == LSAddressBarState.EDIT_WITH_AUTOCOMPLETE);
            this.addressBarState = addressBarState;

            switch (addressBarState) {
                case IN_ACTIVE:
                    // The field is already updated at this point, so setAddressBarActionButtonMode
                    // sees IN_ACTIVE and can offer OPEN_STOPS when stops exist.
                    setAddressViewsToInActiveState(DO_NOT_SKIP_ANIMATION);
                    setAddressBarActionButtonMode();
                    setAllViewsNotEditable();
                    break;
                case SHOW_ALL:
                    setAddressBarActionButtonMode();
                    setAddressViewsToShowAllState();
                    setAllViewsNotEditable();
                    break;
                case EDIT_ON_MAP:
                    setAllViewsNotEditable();
                    // Map editing dereferences item, so it requires a non-null row. Only that row
                    // stays visible, and it becomes both the tracked and the selected row.
                    hideAllItemsButEditable(item, DO_NOT_SKIP_ANIMATION);
                    setItemToDisplayCurrentSearch(item);
                    setSelectedItem(item);
                    // A missing or as-directed address is cleared so the row shows its hint while
                    // the map supplies the location.
                    if (item.getAddress() == null || item.getAddress().isAsDirected()) {
                        item.setAddress(null, true);
                    }
                    if (getAddressBarActionButton() != null)
                        getAddressBarActionButton().hideWithAnimation();
                    break;
                case EDIT_WITH_AUTOCOMPLETE:
                    if (item != null) { //we can handle pick up and drop off here
                        if (item.getAddress() != null) {
                            // A snapshot is taken only when more than the pick-up row exists, so a
                            // lone pick-up has nothing to restore on back.
                            if (addressViewItems.size() > 1) {
                                addressKeeperForBackButtonActions = item.getAddress();
                            }
                        }
                        if (item.getAddress() == null || item.getAddress().isAsDirected()) {
                            item.setAddress(null, true);
                        }

                        // false here means animate. The edited row is shown even if it was hidden,
                        // as a new stop is.
                        hideAllItemsButEditable(item, false);
                        setItemToDisplayCurrentSearch(item);
                        setSelectedItem(item);
                        item.setEditable();

                        if (getAddressBarActionButton() != null)
                            getAddressBarActionButton().hideWithAnimation();

                        if (getAddressBarActionButton() != null)
                            getAddressBarActionButton().hideWithAnimation();
                    }
                    break;
            }

            // Moving between the two editing states keeps the snapshot, so back from map editing
            // can still restore it.
            if ((addressBarState != LSAddressBarState.EDIT_ON_MAP && addressBarState != LSAddressBarState.EDIT_WITH_AUTOCOMPLETE)) {
                addressKeeperForBackButtonActions = null;
            }
            if (addressViewItems != null) {
                for (int index = 0; index < addressViewItems.size(); index++) {
                    setRightIconForAddressBarItem(addressViewItems.get(index));
                }
            }

            if (!skipCallback) {
                // SHOW_ALL is reported to the listener as IN_ACTIVE, which matches
                // getAddressBarState.
                mobileAddressBarListener.onStateChanged(addressBarState == LSAddressBarState.SHOW_ALL ? LSAddressBarState.IN_ACTIVE : addressBarState);
            }
        }
    }

    /**
     * this method must be called from all state transitions
     * @param addressBarState
     */
    @Override
    public void setState(LSAddressBarState addressBarState, AddressItemView item) {
        // Public transitions always notify the listener. Only setAddresses uses the private
        // overload to stay silent.
        setState(addressBarState, item, false);
    }

    @Override
    public Ws_Address getSavedItemForBackAction() {
        // The snapshot is offered for back handling only during map editing. In every other state
        // this returns null.
        return  getState() != LSAddressBarState.EDIT_ON_MAP ? null : addressKeeperForBackButtonActions;
    }

    @Override
    public void setAllViewsNotEditable() {

        if (addressViewItems != null) {
            for (AddressItemView item :addressViewItems) {
                item.setNotEditable();
            }
        }
    }

    @Override
    public void disableAllItems(boolean isDisable) {
        // Repeating the current value does nothing. The rows and the button are touched only when
        // the row list exists, and the button is enabled exactly when isDisable is false.
        if (isDisable != disableAddItems) {
            disableAddItems = isDisable;
            if (addressViewItems != null) {
                for (AddressItemView item :addressViewItems) {
                    item.setEnabled(!isDisable);
                }
                if (getAddressBarActionButton() != null) {
                    getAddressBarActionButton().setEnabled(isDisable ? false : true);
                }
            }
        }
    }

    @Override
    public AddressItemView.AddressItemType getAddressTypeOfCurentSearchItem() {
        // Returns null while no row is selected.
        return selectedItem != null ? selectedItem.getType() : null;
    }

    /**
     * decides do we need add stop
     */
    private void setAddressBarActionButtonMode() {
        // Throws if the row list is null. Editing states hide the button. With two rows the
        // drop-off content decides: none hides it, an as-directed drop-off on a new reservation
        // with by-the-hour enabled offers BY_THE_HOUR, any other as-directed or by-the-hour
        // drop-off hides it, and a normal address offers ADD_STOP. With stops, IN_ACTIVE offers
        // OPEN_STOPS and SHOW_ALL offers ADD_STOP while under the stop limit.
        assertNull(addressViewItems);
        if (getAddressBarActionButton() != null) {
            if (getState() == LSAddressBarState.EDIT_ON_MAP || getState() == LSAddressBarState.EDIT_WITH_AUTOCOMPLETE) {
                getAddressBarActionButton().hide();
            } else {
                // The stop count is passed only to OPEN_STOPS, where the button shows how many
                // stops are collapsed.
                int stopAmount = 0;
                for (AddressItemView addressItemView : addressViewItems) {
                    if (addressItemView.getType() == AddressItemView.AddressItemType.STOP_ADDRESS_ITEM) {
                        stopAmount++;
                    }
                }
                if (addressViewItems.size() == 1) {
                    getAddressBarActionButton().hide();
                } else if (addressViewItems.size() == 2) {
                    Ws_Address dropOffAddress = addressViewItems.get(addressViewItems.size() - 1).getAddress();
                    if (dropOffAddress == null) {
                        getAddressBarActionButton().hideWithAnimation();
                    } else if (dropOffAddress.isAsDirected() &&
                            AppState.getInitParameters(getContext()).isBTHEnabled() && getReservationStatus() == Reservation.ReservationStatus.NEW) {
                        getAddressBarActionButton().showWithAnimation(LSByTheHourAddStopButton.LSAddressBarButtonMode.BY_THE_HOUR, 0);
                    } else if (dropOffAddress.isAsDirected() || dropOffAddress.isBthAddress()) {
                        getAddressBarActionButton().hideWithAnimation();
                    } else {
                        getAddressBarActionButton().showWithAnimation(LSByTheHourAddStopButton.LSAddressBarButtonMode.ADD_STOP, 0);
                    }
                } else if (addressViewItems.size() > 2) {
                    if (getState() == LSAddressBarState.IN_ACTIVE) {
                        getAddressBarActionButton().showWithAnimation(LSByTheHourAddStopButton.LSAddressBarButtonMode.OPEN_STOPS, stopAmount);
                    } else if (getState() == LSAddressBarState.SHOW_ALL) {
                        // For example, with the default limit 2 and four rows, 4 - 2 = 2 stops are
                        // already present, so the button hides.
                        if (maxStopsAmount > addressViewItems.size() - 2) { // - drop off & pick up
                            getAddressBarActionButton().showWithAnimation(LSByTheHourAddStopButton.LSAddressBarButtonMode.ADD_STOP, 0);
                        } else {
                            getAddressBarActionButton().hideWithAnimation();
                        }
                    } else {
                        getAddressBarActionButton().hideWithAnimation();
                    }
                }
            }
        }
    }

    public AddressItemView getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(AddressItemView selectedItem) {
        this.selectedItem = selectedItem;
    }

    /**
     * sets the recent addresses for autocomplete
     */
    private void setAddressesForAutoComplete(List<Ws_Address> addresses) {
        List<SearchAdapterItemWrapper> wrapperList = new ArrayList<>();

        if (addresses != null && !addresses.isEmpty()) {
            for (Ws_Address address: addresses) {
                wrapperList.add(new SearchAdapterItemWrapper(address));
            }
        }
        searchAutoCompleteAdapter.replaceData(ItemFilter.FilterType.RECENT, wrapperList);
        // The refilter with empty text is posted rather than run inline. A later doSearch clears
        // pending handler messages and can drop this refresh before it runs.
        handler.post( new Runnable() {
            public void run() {
                searchAutoCompleteAdapter.getFilter().filter("");
                searchAutoCompleteAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * sets the airports for autocomplete
     */
    private void setAirportsForAutocomplete(List<Ws_AirportInfo> airports) {
        List<SearchAdapterItemWrapper> wrapperList = new ArrayList<>();

        if (airports != null && !airports.isEmpty()) {
            for (Ws_AirportInfo airport: airports) {
                wrapperList.add(new SearchAdapterItemWrapper(airport));
            }
        }
        searchAutoCompleteAdapter.replaceData(ItemFilter.FilterType.AIRPORT, wrapperList);
        handler.post( new Runnable() {
            public void run() {
                searchAutoCompleteAdapter.getFilter().filter("");
                searchAutoCompleteAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Does nothing when the list is null, which happens during init before the list exists, or
     * when it is already in the requested visibility. Opening fixes the list at 200 dp and shows
     * the filter panel; closing resets the height to MATCH_PARENT and hides both.
     */
    private void setAutocompleteActivated(boolean autocompleteActivated) {
        if (autoCompleteListView != null && !(autocompleteActivated && autoCompleteListView.getVisibility() == View.VISIBLE)
                && !(!autocompleteActivated && autoCompleteListView.getVisibility() == View.GONE)) {
            ViewGroup.LayoutParams params = autoCompleteListView.getLayoutParams();
            if (autocompleteActivated) {
                params.height = (int) DisplayUtils.dp2pixel(getContext(), 200);
                autoCompleteListView.setVisibility(View.VISIBLE);
                filterView.setVisibility(View.VISIBLE);
            } else {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                autoCompleteListView.setVisibility(View.GONE);
                filterView.setVisibility(View.GONE);
            }
            autoCompleteListView.setLayoutParams(params);
        }

    }

    /**
     * Order matters: the scroll view with the rows is added first, and building it already runs an
     * EDIT_ON_MAP transition, which works only because every later child is still null. The filter
     * panel and the list follow below it.
     */
    private void init() {
        setWillNotDraw(false);
        setOrientation(VERTICAL);
        // The bar is 500 px tall with 8 dp side margins and a top margin of 8 + 55 dp, the same
        // resting offset setMapMoving returns to.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 500);
        layoutParams.rightMargin = (int)DisplayUtils.dp2pixel(getContext(), 8);
        layoutParams.leftMargin = (int)DisplayUtils.dp2pixel(getContext(), 8);
        layoutParams.topMargin = (int)DisplayUtils.dp2pixel(getContext(), 8 + 55);
        setLayoutParams(layoutParams);

        wsAddressesScrollView = new ScrollView(getContext());

        LayoutParams addressesScrollViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        wsAddressesScrollView.setLayoutParams(addressesScrollViewLayoutParams);
        addView(wsAddressesScrollView);
        wsAddressesScrollView.addView(createWsAddressesView());
        filterView = new AutocompleteAddressViewFilterPanel(getContext());
        filterView.setCallback(new AutocompleteAddressViewFilterPanel.FilterAddressAutocompleteViewInterface() {
            @Override
            public void onAutocompleteFilterTypePicked(ItemFilter.FilterType type) {
                //clean up text
                if (type == ItemFilter.FilterType.AIRPORT) {
                    // Choosing the airport filter empties the text of the row that tracks the
                    // current search before the adapter is refiltered.
                    itemToDisplayCurrentSearch.getTextEditView().setText("");
                }
                ((ItemFilter)searchAutoCompleteAdapter.getFilter()).setFilterType(type);
                ((ItemFilter)searchAutoCompleteAdapter.getFilter()).filter("");
                searchAutoCompleteAdapter.notifyDataSetChanged();
            }

            @Override
            public void openMapClicked() {
                // Opening the map from the filter panel moves the selected row into map editing.
                // With no selection it does nothing.
                if (getSelectedItem() != null) {
                    setState(LSAddressBarState.EDIT_ON_MAP, getSelectedItem());
                }

            }
        });
        addView(filterView);
        filterView.setVisibility(GONE);

        autoCompleteListView = new ListView(getContext());

        DisplayUtils.getDisplaySize(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int margin = (int)DisplayUtils.dp2pixel(getContext(), 8);
        params.setMargins(margin, margin, margin, 0);
        autoCompleteListView.setLayoutParams(params);
        autoCompleteListView.setBackgroundResource(R.drawable.address_bar_border_radius_shape);
        autoCompleteListView.setVisibility(View.GONE);
        autoCompleteListView.setOnItemClickListener(autoCompleteOnItemClickListener);
        addView(autoCompleteListView);

        // The adapter is created here only when absent and starts empty. The three data setters
        // fill its RECENT, AIRPORT and ALL sections later.
        if (searchAutoCompleteAdapter == null) {
            searchAutoCompleteAdapter = new SearchAutocompleteAdapter(getContext(), new ArrayList<SearchAdapterItemWrapper>(), filterListener);
        }
        autoCompleteListView.setAdapter(searchAutoCompleteAdapter);

        // This paint's colour is overwritten for each row in the holder's draw, so the value set
        // here only stands until the first row is drawn.
        smallCirclesForAddressViewItems = new Paint();
        smallCirclesForAddressViewItems.setColor(Color.parseColor(PU_CIRCLE_COLOR));
        smallCirclesForAddressViewItems.setStrokeWidth(3.0f);
        smallCirclesForAddressViewItems.setStyle(Paint.Style.FILL_AND_STROKE);

        lineBetweenCircles = new Paint();
        lineBetweenCircles.setColor(Color.parseColor("#000000"));
        lineBetweenCircles.setStrokeWidth(3.0f);
        lineBetweenCircles.setStyle(Paint.Style.STROKE);

    }

    /**
     * Builds the row container with a draw override that paints marker circles and a connecting
     * line on top of the children. It also creates the pick-up row and starts the bar in
     * EDIT_ON_MAP.
     */
    private View createWsAddressesView() {

        wsAddressesHolder = new LinearLayout(getContext()) {

            @Override
            public void draw(Canvas canvas) {
                super.draw(canvas);
                //draw circles and lines between address view items
                for (AddressItemView addressViewItem : addressViewItems) {
                    if (addressViewItem.getVisibility() != GONE) { //draw only visible items
                        if (!addressViewItem.isAnimationRunning()) { //we run showWithAnimation animation on pick up and drop off; while showing them we should not draw anything
                            switch (addressViewItem.getType()) {
                                case DROP_OFF_ADDRESS_ITEM:
                                    smallCirclesForAddressViewItems.setColor(Color.parseColor(DO_CIRCLE_COLOR));
                                    break;
                                case PICK_UP_ADDRESS_ITEM:
                                    smallCirclesForAddressViewItems.setColor(Color.parseColor(PU_CIRCLE_COLOR));
                                    break;
                                case STOP_ADDRESS_ITEM:
                                    smallCirclesForAddressViewItems.setColor(Color.parseColor(STOP_CIRCLE_COLOR));
                                    break;
                            }
                            canvas.drawCircle(DisplayUtils.dp2pixel(getContext(), 35.0f), addressViewItem.getTop() + addressViewItem.getHeight() / 2, 10.0f, smallCirclesForAddressViewItems);
                        }
                    }
                }
                // The connecting line is drawn only in IN_ACTIVE with at least two rows, and only
                // when neither of the first two rows is animating.
                if (getState() == LSAddressBarState.IN_ACTIVE && addressViewItems.size() > 1) {
                    if (!addressViewItems.get(0).isAnimationRunning() && !addressViewItems.get(1).isAnimationRunning()) {
                        // The line runs from 18 px below the first circle's centre to 18 px above
                        // the last row's centre. For example, a 50 px first row at top 0 and a
                        // last row at top 104 give y = 43 to 111.
                        canvas.drawLine(DisplayUtils.dp2pixel(getContext(), 35.0f), addressViewItems.get(0).getTop() + addressViewItems.get(0).getHeight() / 2  + 18,
                                DisplayUtils.dp2pixel(getContext(), 35.0f),
                                addressViewItems.get(addressViewItems.size() - 1).getTop() + addressViewItems.get(addressViewItems.size() - 1).getHeight() / 2  - 18,
                                lineBetweenCircles);
                    }
                }
            }
        };

        // A LinearLayout skips its own drawing by default, so this is needed for the draw override
        // above to run.
        wsAddressesHolder.setWillNotDraw(false);

        LinearLayout.LayoutParams wsAddressesHolderParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        wsAddressesHolder.setOrientation(LinearLayout.VERTICAL);
        wsAddressesHolder.setLayoutParams(wsAddressesHolderParams);

        AddressItemView pickUpItem = createPickUpLocation();
        wsAddressesHolder.addView(pickUpItem);
        addressViewItems = new ArrayList<>();
        addressViewItems.add(pickUpItem);
        // This runs before the filter panel and autocomplete list exist; the null guards in
        // setAutocompleteActivated and on the action button cover that.
        setState(LSAddressBarState.EDIT_ON_MAP, pickUpItem);
        return wsAddressesHolder;
    }

    private AddressItemView createPickUpLocation() {
        return createAddressItem("Pick up location", null, AddressItemView.AddressItemType.PICK_UP_ADDRESS_ITEM);
    }

    /**
     * @return generated list (order is valuable)
     */
    @Override
    public List<Ws_Address> getAddresses() {
        // Returns null when no row list exists. Otherwise it returns one entry per row in row
        // order, null for rows without an address, so callers see positions and not just filled
        // values.
        List<Ws_Address> list = null;

        if (addressViewItems != null) {
            list = new ArrayList<>();
            for (int i = 0; i < addressViewItems.size(); i++) {
                AddressItemView addressItemView = addressViewItems.get(i);
                list.add(addressItemView.getAddress());
            }
        }
        return list;
    }

    /**
     * directly sets the addresses
     */
    @Override
    public void setAddresses(List<Ws_Address> addresses, Reservation.ReservationStatus reservationStatus, boolean changeState) {
        // A null list changes nothing. Stop rows are removed from both the list and the holder,
        // while the pick-up and drop-off rows are kept for reuse.
        if (addresses != null) {
            if (reservationStatus != null) {
                setReservationStatus(reservationStatus);
            }
            // let's remove all stops if exists
            if (addressViewItems != null) {
                for (int i = addressViewItems.size() - 1; i >= 0; i--) {
                    AddressItemView item = addressViewItems.get(i);
                    if (item.getType() == AddressItemView.AddressItemType.STOP_ADDRESS_ITEM) {
                        wsAddressesHolder.removeView(item);
                        addressViewItems.remove(item);
                    }
                }

            } else {
                addressViewItems = new ArrayList<>();
                wsAddressesHolder.removeAllViews();
            }

            //let's check if it is drop off p2p which re holding intermediate drop off bth address and waiting
            if (addresses.size() == 2 && addresses.get(0) == null && addresses.get(1).isAsDirected()) {
                addresses.remove(addresses.get(1));
            }

            if (addresses.size() == 0) {
                // With no addresses the pick-up falls back to lastKnownAddress. This is the only
                // branch that changes state without telling the listener.
                setPickUpAddress(null);
                if (changeState) {
                    addressBarState = LSAddressBarState.RESET;
                    setState(LSAddressBarState.EDIT_ON_MAP, addressViewItems.get(0), true);
                }
            } else if (addresses.size() == 1) {
                setPickUpAddress(addresses.get(0));
                // setDropOffAddress ignores null, so an existing drop-off row keeps its previous
                // address here.
                setDropOffAddress(null);
                if (changeState) {
                    addressBarState = LSAddressBarState.RESET;
                    setState(LSAddressBarState.EDIT_ON_MAP, addressViewItems.get(0));
                }

            } else if (addresses.size() == 2) {
                setPickUpAddress(addresses.get(0));
                setDropOffAddress(addresses.get(1));
                 if (changeState) {
                     addressBarState = LSAddressBarState.RESET; //in case we manually set to state Edit but it is not in visual UI state
                     setState(LSAddressBarState.IN_ACTIVE, null);
                 }
            } else {
                // Stops go in at indexes 1 to size - 2. Because all stops were removed above, each
                // call takes the creation branch and inserts before the drop-off. For example,
                // four addresses add stops from indexes 1 and 2 in their original order.
                setPickUpAddress(addresses.get(0));
                setDropOffAddress(addresses.get(addresses.size() - 1));
                 int size = addresses.size() - 1;
                 for (int i = 1; i < size; i++) {
                     addStopAddress(addresses.get(i), i);
                 }
                if (changeState) {
                    addressBarState = LSAddressBarState.RESET; //in case we manually set to state Edit but it is not in visual UI state
                    setState(LSAddressBarState.SHOW_ALL, null);

                }
            }
            // setState normally refreshes the right icons; without a state change they are
            // refreshed here.
            if (!changeState && addressViewItems != null) {
                for (int index = 0; index < addressViewItems.size(); index++) {
                    setRightIconForAddressBarItem(addressViewItems.get(index));
                }
            }

        }
    }

    /**
     * Reuses the stop row at index when it is not 0, not the last row and is a stop, and in that
     * case returns null. Otherwise, with a drop-off present, it inserts a new hidden stop just
     * before the drop-off and returns it. With one row or none it throws.
     */
    private AddressItemView addStopAddress(Ws_Address address, int index) {
        AddressItemView stopItemView = null;
        if (index != 0 && addressViewItems != null && addressViewItems.size() - 1 > index
                && addressViewItems.get(index).getType() == AddressItemView.AddressItemType.STOP_ADDRESS_ITEM) { // just reuse
            addressViewItems.get(index).setAddress(address, true);
        } else if (addressViewItems != null && addressViewItems.size() > 1) {// create new stop address view item && it always inserted before drop off
            stopItemView = createAddressItem("Enter stop location", address, AddressItemView.AddressItemType.STOP_ADDRESS_ITEM);
            addressViewItems.add(addressViewItems.size() - 1, stopItemView);
            stopItemView.setVisibility(GONE); //need this when adding after show all
            // Child count minus 2 skips the drop-off and the trailing action button. For example,
            // [pick-up, drop-off, button] gives index 1.
            wsAddressesHolder.addView(stopItemView, wsAddressesHolder.getChildCount() - 2); //always in the middle, before drop off
            // Once stops exist the drop-off loses its right icon; the next state transition
            // recomputes it.
            addressViewItems.get(addressViewItems.size() - 1).setRightIcon(AddressItemView.RightIconType.NO_ICON);
        } else {
            throw new RuntimeException("Invalid state before addStopAddress");
        }
        return stopItemView;
    }

    /**
     * Every row gets the shared text callback and the shared click listener, so all rows report
     * through the same handlers.
     */
    private AddressItemView createAddressItem(String hint, Ws_Address address, AddressItemView.AddressItemType type) {
        AddressItemView addressItemView = new AddressItemView(getContext(), type, hint);
        addressItemView.setAddress(address, true);
        addressItemView.setTextEditingCallback(addressItemTextChangeCallback);
        addressItemView.setOnClickListener(onClickListener);
        return addressItemView;
    }

    /**
     * Creates the row list if needed. A null address is replaced by lastKnownAddress, which may
     * itself be null. The first pick-up row is created and added to the holder, and later calls
     * only reset the address of row 0.
     */
    private void setPickUpAddress(Ws_Address address) {
        if (addressViewItems == null) {
            addressViewItems = new ArrayList<>();
        }
        if (address == null) {
            address = lastKnownAddress;
        }
        if (addressViewItems.size() == 0) {
            AddressItemView addrItemView = createAddressItem("Set pick up address", address, AddressItemView.AddressItemType.PICK_UP_ADDRESS_ITEM);
            if (addressViewItems.isEmpty()) { //add as first element
                addressViewItems.add(addrItemView);
            } else {
                addressViewItems.set(0, addrItemView);
            }

            wsAddressesHolder.addView(addressViewItems.get(0));
        } else {
            //here we just re- set the address and reuse old view
            addressViewItems.get(0).setAddress(address, true);
        }
    }

    /**
     * A null address does nothing. Throws when there is no pick-up row. The first drop-off row is
     * added hidden so the next state transition can show it, and later calls rewrite the last row,
     * which is the drop-off since stops go in before it.
     */
    private void setDropOffAddress(Ws_Address address) {
        assertNull(addressViewItems);
        if (address != null) {
            if (addressViewItems.isEmpty()) {
                throw new RuntimeException("Something wrong on setDropOff - don't have pick up");
            }
            if (addressViewItems.size() == 1) { //add drop off
                AddressItemView dropOffAddressItem = createAddressItem("Enter destination", address, AddressItemView.AddressItemType.DROP_OFF_ADDRESS_ITEM);
                addressViewItems.add(dropOffAddressItem);
                wsAddressesHolder.addView(dropOffAddressItem);
                dropOffAddressItem.setVisibility(GONE);

            } else {
                //reuse the existing drop off view
                addressViewItems.get(addressViewItems.size() - 1).setAddress(address, true);

            }
            //finally lets show AddItems button  and toggleBthButton
            createAddItemAndToggleButtons();
        }
    }

    /**
     * The button is built once and appended after the drop-off, hidden; its mode is recomputed on
     * every call.
     */
    private void createAddItemAndToggleButtons() {
        if (getAddressBarActionButton() == null) { //it will be null; usually we create address bar only once
            setAddressBarActionButton(new LSByTheHourAddStopButton(getContext()));
            getAddressBarActionButton().setOnClickListener(onClickListener);
            wsAddressesHolder.addView(getAddressBarActionButton());
            getAddressBarActionButton().setVisibility(View.GONE);
        }
        setAddressBarActionButtonMode();

    }

    /**
     * The bar slides out of view only while the user is picking a location on the map; in other
     * states this does nothing.
     */
    @Override
    public void hideAddressBar() {
        if (getState() == LSAddressBarState.EDIT_ON_MAP) {
            setMapMoving(true);
        }


    }

    /**
     * With changeState, SHOW_ALL collapses to IN_ACTIVE. The slide back is always requested, and
     * setMapMoving skips it when the bar is not hidden.
     */
    @Override
    public void showAddressBar(boolean changeState) {
        if (changeState) {
            if (getState() == LSAddressBarState.SHOW_ALL) {
                setState(LSAddressBarState.IN_ACTIVE, null);
            }
        }
        setMapMoving(false);

    }

    @Override
    public View getView() {
        return this;
    }


    @Override
    public void setRecentAddresses(List<Ws_Address> addressList) {
        setAddressesForAutoComplete(addressList);
    }

    @Override
    public void setAirports(List<Ws_AirportInfo> airports) {
        setAirportsForAutocomplete(airports);
    }

    @Override
    public void setMaxStopsAmount(int amount) {
        this.maxStopsAmount = amount;
    }

    /**
     * Reads the field directly, without the fallback in getItemToDisplayCurrentSearch, so it
     * returns null until a row has been tracked explicitly.
     */
    @Override
    public  AddressItemView.AddressItemType getCurrentItemType() {
        return itemToDisplayCurrentSearch != null ? itemToDisplayCurrentSearch.getType() : null;
    }

    /**
     * Drops every row and view and forgets the action button so the next drop-off rebuilds it.
     * Setting RESET makes the next setState run a full transition.
     */
    @Override
    public void resetAddressView() {
        //remove old
        if (addressViewItems != null) {
            addressViewItems.clear();
        }

        //totally reinit address bar
        addressViewItems = new ArrayList<>();
        wsAddressesHolder.removeAllViews();

        if (getAddressBarActionButton() != null) {
            wsAddressesHolder.removeView(getAddressBarActionButton());
            setAddressBarActionButton(null);
        }

        addressBarState = LSAddressBarState.RESET;
    }

    @Override
    public LSAddressBarState getAddressBarState() {
        //SHOW_ALL is reported to the parent view as IN_ACTIVE
        return getState() == LSAddressBarState.SHOW_ALL ? LSAddressBarState.IN_ACTIVE : getState();
    }

    /**
     * A null argument restores the default listener, keeping mobileAddressBarListener non-null.
     */
    @Override
    public void setMobileAddressBarListener(MobileAddressBarListener mobileAddressBarListener) {
        this.mobileAddressBarListener = mobileAddressBarListener == null ? ILSMobileAddressBarView.DEFAULT_EXTERNAL_AUTO_COMPLETE_LISTENER : mobileAddressBarListener;

    }


    //hides the stops and shows only pick up and drop off
    private void setAddressViewsToInActiveState(boolean skipanimation) {
        int size = addressViewItems.size();
        AddressItemView stopItemViewHolder = null;
        for (int i = 0; i < size; i++) {
            if (i != 0 && i != size - 1) {
                Ws_Address address = addressViewItems.get(i).getAddress();

                if (skipanimation) {
                    addressViewItems.get(i).hide();
                } else  {
                    addressViewItems.get(i).hideWithAnimation();
                }


                if (address == null && addressViewItems.get(i).getType() == AddressItemView.AddressItemType.STOP_ADDRESS_ITEM) {

                    stopItemViewHolder = addressViewItems.get(i);
                }

            } //always show pickup and dropoff
            else {
                addressViewItems.get(i).showWithAnimation(); //shows only pickUp and DropOff Address Item View
            }
        }
        // we remove this mock and just hide it
        if (stopItemViewHolder != null) {
            addressViewItems.remove(stopItemViewHolder);
        }
    }

    /**
     * Hides every other row. The chosen row is animated in only if it is not already visible, so a
     * visible row is left as it is. Does nothing for a null row or list.
     */
    private void hideAllItemsButEditable(AddressItemView item, boolean skipAnimation) {
        if (addressViewItems != null && item != null) {
            for (AddressItemView addressViewItem : addressViewItems) {
                if (!addressViewItem.equals(item)) {
                    if (skipAnimation) {
                        addressViewItem.hide();
                    } else {
                        addressViewItem.hideWithAnimation();
                    }
                }
            }
            if (item.getVisibility() != VISIBLE) {
                item.showWithAnimation();
            }
        }
    }

    /**
     * Every row, stops included, is animated back in.
     */
    private void setAddressViewsToShowAllState() {
        if (addressViewItems != null) {
            for (AddressItemView addressViewItem : addressViewItems) {
                addressViewItem.showWithAnimation(); //here we have to set it back to init state
            }
        }
    }



    /**
     * Always records the location as lastKnownAddress. It writes into the tracked row only outside
     * IN_ACTIVE and SHOW_ALL, which includes RESET as well as the two editing states.
     */
    @Override
    public void setCurrentLocationToDisplayWhileSearchingOnMap(Ws_Address address) {
        setLastKnownAddress(address);
        if  (addressBarState != LSAddressBarState.IN_ACTIVE && addressBarState != LSAddressBarState.SHOW_ALL && getItemToDisplayCurrentSearch() != null)
            getItemToDisplayCurrentSearch().setAddress(address, false);
    }

    /**
     * IN_ACTIVE counts two rows and every other state counts all rows. For example, three rows in
     * SHOW_ALL give 3 * 52 + 2 = 158 dp. With no rows it returns the measured height.
     */
    @Override
    public int getViewHeight() {
        int viewHeight = 0;
        if (addressViewItems != null && addressViewItems.size() > 0) {
            int countViewElements = addressViewItems.size();

            if (getState() == LSAddressBarState.IN_ACTIVE) {
                countViewElements = 2;  //drop off & pick up
            }
            float viewSizeInDP = countViewElements * (WS_ADDRESS_VIEW_ITEM_SIZE_IN_DP + WS_ADDRESS_VIEW_ITEM_TOP_MARGIN_SIZE_IN_DP) + WS_ADDRESS_VIEW_ITEM_TOP_MARGIN_SIZE_IN_DP;
            viewHeight = (int) DisplayUtils.dp2pixel(getContext(), viewSizeInDP);
        } else {
            viewHeight = getHeight();
        }
        return viewHeight;
    }

    /**
     * A map drag while the autocomplete is open switches the selected row to map editing.
     */
    @Override
    public void onMapMoved() {
        if (getState() == LSAddressBarState.EDIT_WITH_AUTOCOMPLETE && getSelectedItem() != null) {
            setState(LSAddressBarState.EDIT_ON_MAP, getSelectedItem());
        }
    }

    /**
     * Throws a RuntimeException when the argument is null and returns normally otherwise.
     */
    private void assertNull(Object object) {
        if (object == null) {
            throw new RuntimeException("Unexpected null object");
        }
    }


    /**
     * Each keystroke clears every pending handler message and schedules a new run one second
     * later, so typing a, ab and abc quickly searches only abc. Any non-empty text switches the
     * filter to ALL. AIRPORT queries airports only, while ALL runs the place search and the
     * airport lookup together.
     */
    private void doSearch(final AddressItemView item, final String searchString) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.print(TAG, filterView.getFilterType() + ".afterTextChanged() for s = " + searchString);
                if (searchString.length() > 0 && filterView.getFilterType() != ItemFilter.FilterType.ALL) {
                    filterView.setFilterType(ItemFilter.FilterType.ALL);
                }

                switch (filterView.getFilterType()) {
                    case AIRPORT:
                        try {
                            getAirports(searchString);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case ALL:
                        searchAddress(searchString);
                        try {
                            getAirports(searchString);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                }
            }
        }, 1000);
    }

    /**
     * Progress is hidden on both success and error. Results are matched against the same text that
     * started the search.
     */
    private void searchAddress(final String address) {
        showExternalProgress(true);
        SearchPlaces sp = new SearchPlaces(getContext(), new SearchPlaces.SearchPlacesCallback() {
            @Override
            public void onSuccess(final List<AddressAutocomplete.GooglePlaceResult> result) {
                showExternalProgress(false);
                processAutoCompleteResults(address, result);
            }

            @Override
            public void onError(String msg) {
                showExternalProgress(false);
            }
        });
        sp.execute(SearchPlaces.SearchPlacesType.GOOGLE_LOCAL, address);

    }

    /**
     * A null result list is ignored. Otherwise the ALL section is replaced, or the adapter is
     * created and attached if it was missing, and the list is filtered by the search text.
     */
    private void processAutoCompleteResults(String searchStr, List<AddressAutocomplete.GooglePlaceResult> addressList) {
        if (addressList != null) {
            List<SearchAdapterItemWrapper> lst = new ArrayList<>();
            for (AddressAutocomplete.GooglePlaceResult place : addressList) {
                lst.add(new SearchAdapterItemWrapper(place.address, place.googlePlaceId));
            }

            if (searchAutoCompleteAdapter == null) {
               searchAutoCompleteAdapter = new SearchAutocompleteAdapter(getContext(), lst, filterListener);
               autoCompleteListView.setAdapter(searchAutoCompleteAdapter);
            } else {
                searchAutoCompleteAdapter.replaceData(ItemFilter.FilterType.ALL, lst);
            }
            ((ItemFilter)searchAutoCompleteAdapter.getFilter()).filter(searchStr);
        }
    }

    /**
     * Needs the listener's current location, and any throwable from getting it just leaves the
     * location null and skips the lookup. Text of 0 to 2 characters, or null, fetches cached
     * airports near the location. Three or more characters query airports by text. For example, ab
     * takes the coordinate path and abc the text path.
     */
    private void getAirports(final String auto) throws JSONException {
        try {
            Location currentLocation = null;
            try {
                currentLocation = mobileAddressBarListener.getCurrentLocation();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            if (currentLocation != null) {
                if (auto == null || auto.length() < 3) {

                    double latitude = currentLocation == null ? 0 : currentLocation.getLatitude();
                    double longitude = currentLocation == null ? 0 : currentLocation.getLongitude();
                    Logger.print(TAG, "currentLocation = " + (currentLocation == null ? "null" : currentLocation.toString()));

                    showExternalProgress(true);
                    AirportUtils.getAirportByCoordCached(getContext(), latitude, longitude, new AirportUtils.GetAirportByCoordCallback() {

                        @Override
                        public void onSuccess(Ws_AirportInfoList res) {
                            showExternalProgress(false);
                            List<Ws_AirportInfo> airportList = res.getAirports();
                            List<SearchAdapterItemWrapper> tmpList = new ArrayList<>();

                            for (Ws_AirportInfo airportInfo : airportList) {
                                tmpList.add(new SearchAdapterItemWrapper(airportInfo));
                            }
                            // Only the AIRPORT section is replaced. The refilter and refresh are
                            // posted to the handler, after this callback returns.
                            searchAutoCompleteAdapter.replaceData(ItemFilter.FilterType.AIRPORT, tmpList);
                            handler.post( new Runnable() {
                                public void run() {
                                    searchAutoCompleteAdapter.getFilter().filter(auto == null ? "" : auto);
                                    searchAutoCompleteAdapter.notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void onError(String msg) {
                            showExternalProgress(false);
                            Logger.print(TAG, "error " + msg);
                        }
                    });

                } else if (auto.length() >= 3) {
                    showExternalProgress(true);
                    AirportUtils.getAirportByAutoComplete(getContext(), auto, new AirportUtils.GetAirportByAutoCompleteCallback() {

                        @Override
                        public void onSuccess(Ws_AirportInfoList res) {
                            showExternalProgress(false);
                            List<Ws_AirportInfo> airportList = res.getAirports();
                            List<SearchAdapterItemWrapper> tmpList = new ArrayList<>();

                            for (Ws_AirportInfo airportInfo : airportList) {
                                tmpList.add(new SearchAdapterItemWrapper(airportInfo));
                            }
                            searchAutoCompleteAdapter.replaceData(ItemFilter.FilterType.AIRPORT, tmpList);
                            handler.post( new Runnable() {
                                public void run() {
                                    searchAutoCompleteAdapter.getFilter().filter(auto);
                                    searchAutoCompleteAdapter.notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void onError(String msg) {
                            showExternalProgress(false);
                            Logger.print(TAG, "error " + msg);
                        }
                    });

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Forwards to the listener, which the setter keeps non-null. Every call that shows progress in
     * this view has matching hide calls in its callbacks.
     */
    private synchronized void showExternalProgress(boolean show) {
        if (mobileAddressBarListener != null) {
            Logger.print(TAG, "showExternalProgress " + show);
            if (show) {
                mobileAddressBarListener.showProgress();
            } else {
                mobileAddressBarListener.hideProgress();
            }
        }
    }

    /**
     * Requires a RelativeLayout parent, because the layout params are cast to that type. A show
     * request returns early unless the top margin is below -50 dp. Hiding animates the top margin
     * to minus the view's height and showing animates it to 63 dp, both over 200 ms, while alpha
     * is nudged per frame.
     */
    public void setMapMoving(final boolean mapMoving) {
            RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) getLayoutParams();
            int animSpeed = 200;
            if (!mapMoving && ll.topMargin > -DisplayUtils.dp2pixel(getContext(), 50)) {
                return;
            }

            // Hiding targets a top margin of minus getHeight(), already in pixels; showing targets
            // 55 + 8 dp, as in init.
            float scrollTo = mapMoving ? -getHeight() : DisplayUtils.dp2pixel(getContext(), 55 + 8);

            // Cancelling fires the old animation's cancel callback with its own mapMoving value,
            // so an interrupted show still resets alpha to 1.
            if (valueAnimator != null) {
                valueAnimator.cancel();
            }

            ObjectAnimator animation = new ObjectAnimator();


           // Only a float value is animated here, with no target object; the update listener
           // applies it to the layout params on each frame.
           valueAnimator = ObjectAnimator.ofFloat(ll.topMargin, scrollTo);
            valueAnimator.setDuration(animSpeed);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) getLayoutParams();

                    // Alpha moves 0.01 per frame and is applied only strictly between 0.7 and 1.0.
                    // Showing therefore never sets exactly 1.0 here, which is why the end and
                    // cancel callbacks set it.
                    float alpha = getAlpha() + (mapMoving ? -0.01f : 0.01f);
                    if (alpha > 0.7f && alpha < 1.0f) {
                        setAlpha(alpha);
                    }

                    // The animated float is truncated to whole pixels before it becomes the top
                    // margin.
                    ll.setMargins(ll.leftMargin, ((Float) animation.getAnimatedValue()).intValue(), ll.rightMargin, ll.bottomMargin);
                    setLayoutParams(ll);
                }
            });
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!mapMoving) {
                        setAlpha(1.0f);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (!mapMoving) {
                        setAlpha(1.0f);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            valueAnimator.start();
    }
    /**
     * Returns whether the back press was consumed. SHOW_ALL collapses. Map editing with a drop-off
     * reopens autocomplete on the cleared row. Autocomplete either returns a lone pick-up to the
     * map or restores or removes the edited row and collapses. Any state other than IN_ACTIVE at
     * the end also counts as consumed, except for the early return below.
     */
    @Override
    public boolean onBackButtonClicked(Reservation reservation) {
        boolean result = false;
        switch (getState()) {
            case IN_ACTIVE:
                break;
            case SHOW_ALL:
                result = true;
                setState(LSAddressBarState.IN_ACTIVE, null);
                break;
            case EDIT_ON_MAP:
                // With only a pick-up row, back from map editing is not consumed and returns false
                // before the final state check.
                if (getAddresses() != null && getAddresses().size() == 1) {
                    //it means no drop off
                    return result;
                }

                if (getAddresses() != null) { //we have drop off and have destination address and need to go to autocomplete view
                    result = true;
                    // The row is cleared before entering autocomplete, so no new snapshot is
                    // taken. The one from the earlier edit survives because moving between editing
                    // states keeps it.
                    getSelectedItem().setAddress(null, true);
                    setState(LSAddressBarState.EDIT_WITH_AUTOCOMPLETE, getSelectedItem());

                }
                break;
            case EDIT_WITH_AUTOCOMPLETE:
                if (getSelectedItem().getType() == AddressItemView.AddressItemType.PICK_UP_ADDRESS_ITEM && getAddresses().size() == 1) {
                    result = true;
                    setState(LSAddressBarState.EDIT_ON_MAP, getSelectedItem());
                } else if (getSelectedItem() != null) {
                    result = true;
                    getSelectedItem().setNotEditable();
                    // The snapshot is restored if present. Without one, a stop row is removed from
                    // the list and the holder, and any other row is set to a new Ws_Address(true).
                    if (addressKeeperForBackButtonActions != null) {
                        getSelectedItem().setAddress(addressKeeperForBackButtonActions, true);
                    }
                    else { //restore the address
                        //try to figure out what we going to do - if we have stop or drop off
                        if (getSelectedItem().getType() == AddressItemView.AddressItemType.STOP_ADDRESS_ITEM) {
                            addressViewItems.remove(getSelectedItem());
                            wsAddressesHolder.removeView(getSelectedItem());
                        } else {
                            getSelectedItem().setAddress(new Ws_Address(true), true);
                        }
                    }

                    setState(LSAddressBarState.IN_ACTIVE, getSelectedItem());
                }
                break;
        }

        if (!(getState() == LSAddressBarState.IN_ACTIVE)) {
            result = true;
        }

        return result;
    }

    /**
     * Picks each row's right icon from the current state. In IN_ACTIVE only a two-row drop-off
     * with an address gets an icon: airport when as-directed, none when by-the-hour or required
     * and not NEW, otherwise delete. SHOW_ALL lets stops and a lone drop-off be deleted. Map
     * editing gives the selected row the airport icon. Autocomplete gives delete to the selected
     * row when it has a snapshot or is a stop. RESET leaves icons as they are.
     */
    private void setRightIconForAddressBarItem(AddressItemView item) {
        if (item != null && addressViewItems != null) {
            switch (getState()) {
                case IN_ACTIVE:
                    switch (item.getType()) {
                        case DROP_OFF_ADDRESS_ITEM:
                            if (addressViewItems.size() == 2 && item.getAddress() != null) {
                                if (item.getAddress().isAsDirected()) {
                                    item.setRightIcon(AddressItemView.RightIconType.AIRPORT_ICON);
                                } else if ((item.getAddress().isBthAddress() || AppState.getInitParameters(getContext()).isRequireDestination()) &&
                                        getReservationStatus() != Reservation.ReservationStatus.NEW) {
                                    item.setRightIcon(AddressItemView.RightIconType.NO_ICON);
                                } else { //just normal address and we can delete it
                                    item.setRightIcon(AddressItemView.RightIconType.DELETE_ICON);
                                }
                            } else {
                                item.setRightIcon(AddressItemView.RightIconType.NO_ICON);
                            }
                            break;
                        case PICK_UP_ADDRESS_ITEM:
                            item.setRightIcon(AddressItemView.RightIconType.NO_ICON);
                            break;
                        case STOP_ADDRESS_ITEM:
                            item.setRightIcon(AddressItemView.RightIconType.NO_ICON);
                            break;
                    }
                    break;
                case SHOW_ALL:
                    switch (item.getType()) {
                        case DROP_OFF_ADDRESS_ITEM:
                            if (addressViewItems.size() > 2) {
                                item.setRightIcon(AddressItemView.RightIconType.NO_ICON);
                            } else if (addressViewItems.size() == 2) {//we can delete easy
                                item.setRightIcon(AddressItemView.RightIconType.DELETE_ICON);
                            }
                            break;
                        case PICK_UP_ADDRESS_ITEM:
                            item.setRightIcon(AddressItemView.RightIconType.NO_ICON);
                            break;
                        case STOP_ADDRESS_ITEM:
                            item.setRightIcon(AddressItemView.RightIconType.DELETE_ICON);
                            break;
                    }
                    break;
                case EDIT_ON_MAP:
                    if (item.equals(getSelectedItem())) {
                        item.setRightIcon(AddressItemView.RightIconType.AIRPORT_ICON);
                    } else {
                        item.setRightIcon(AddressItemView.RightIconType.NO_ICON);
                    }
                    break;
                case EDIT_WITH_AUTOCOMPLETE:
                    if ((addressKeeperForBackButtonActions != null
                            || item.getType() == AddressItemView.AddressItemType.STOP_ADDRESS_ITEM)
                            && item.equals(getSelectedItem())) {
                        item.setRightIcon(AddressItemView.RightIconType.DELETE_ICON);
                    } else  {
                        item.setRightIcon(AddressItemView.RightIconType.NO_ICON);
                    }
            }
        }
    }

    /**
     * Identifies this view to the reservation summary as the new-UI address bar type.
     */
    @Override
    public ReservationSummaryItemType getReservationType() {
        return ReservationSummaryItemType.ADDRESS_BAR_VIEW_NEW_UI;
    }
}
