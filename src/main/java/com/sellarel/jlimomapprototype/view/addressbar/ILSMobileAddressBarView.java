package com.sellarel.jlimomapprototype.view.addressbar;

import android.location.Location;
import android.view.View;

import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.airport.Ws_AirportInfo;

import java.util.List;

/**
 * Contract between the map screen and the mobile address bar view. The bar reports back through
 * MobileAddressBarListener and is driven through the setters and state methods below.
 */
public interface ILSMobileAddressBarView {



    public interface MobileAddressBarListener {

        /**
         * Called when address bar state changed
         * @param newState the new state
         */
        public void onStateChanged(LSAddressBarState newState);

        /**
         * Called when map loading is started, so mobile address bar needs to show waiting progress
         */
        public void showProgress();

        /**
         * Called when the map finished loading, so mobile address bar can hide the waiting progress
         */
        public void hideProgress();

        public void onShowAddressBarAnimationFinished();

        public Location getCurrentLocation();

        public void openByHourDialog();

        public void cancelByHourMode();

        /**
         * The implementation passes the callback. The address bar goes on with the completed
         * address only when onSuccess is invoked.
         */
        public void askBuildingNumber(Ws_Address address, BuildingNumberCallback callback);

    }

    /**
     * Default external auto complete listener - if not set then this instance will be used
     */
    public static MobileAddressBarListener DEFAULT_EXTERNAL_AUTO_COMPLETE_LISTENER = new MobileAddressBarListener() {
        @Override
        public void onStateChanged(LSAddressBarState newState) {

        }

        @Override
        public void showProgress() {

        }

        @Override
        public void hideProgress() {

        }

        @Override
        public void onShowAddressBarAnimationFinished() {

        }

        @Override
        public Location getCurrentLocation() {
            // Unlike the other no-op methods, this one throws. Any path that asks for the current
            // location while the default listener is installed fails at runtime instead of getting
            // null.
            throw new RuntimeException("not implemented");
        }

        @Override
        public void openByHourDialog() {

        }

        @Override
        public void cancelByHourMode() {

        }

        // The callback is never invoked here, so onSuccess never fires while the default listener
        // is in place.
        @Override
        public void askBuildingNumber(Ws_Address address, BuildingNumberCallback callback){

        }
    };

    public void hideAddressBar();

    public void showAddressBar(final boolean changeState);

    public int getViewHeight();

    public View getView();

    public void setMobileAddressBarListener(MobileAddressBarListener mobileAddressBarListener);

    /**
     * Changes the state and, in the same call, the item being edited. newCurrentItem applies to
     * the new state.
     */
    public void setState(final LSAddressBarState newState, AddressItemView newCurrentItem);

    /**
     * reservationStatus and changeState are passed with the list so the bar can set itself up for
     * them in one step.
     */
    public void setAddresses(List<Ws_Address> addresses, Reservation.ReservationStatus reservationStatus, boolean changeState);

    public List<Ws_Address> getAddresses();

    public void setRecentAddresses(List<Ws_Address> recentAddresses);

    public void setAirports(List<Ws_AirportInfo> listAirports);

    public Ws_Address getSavedItemForBackAction();

    public void setCurrentLocationToDisplayWhileSearchingOnMap(Ws_Address currentLocation);

    public void resetAddressView();

    public void disableAllItems(boolean disable);

    public void setAllViewsNotEditable();

    public void setMaxStopsAmount(final int maxStops);

    /**
     * Handles the back button click in the address bar. This method should called only when address bar is in EDIT mode
     *1. Go back to SHOW_ALL state:
         *	In case reservation is not null:
         *		  If no changes has been made to the open reservation (destination, formAddress, stops, py, date, time)
         *			- Go back to the associated reservation drop down screen
         *			with default map (no panning, no zoom)
         *		 In case there changes have been made to the open reservation: stay on map screen with address changes
         *		In case reservation is null:
         *			Go back to the associated with new reservation drop down screen, reset all changes -
         *			when no changes have been made on current new reservation - stay on map screen,
         *			when pressing on back button after change in the pickup or destination address
     *
     * @return true only when address bar changed its state back to SHOW_ALL as a result of
     *  pressing on the back button
     */
    public boolean onBackButtonClicked(Reservation reservation);

    public LSAddressBarState getAddressBarState();

    AddressItemView.AddressItemType getAddressTypeOfCurentSearchItem();

   AddressItemView.AddressItemType getCurrentItemType();

    void onMapMoved();

    /**
     * States the bar moves through. onStateChanged reports each new one, and onBackButtonClicked
     * returns true only on a return to SHOW_ALL.
     */
    public enum LSAddressBarState
    {
        IN_ACTIVE,
        SHOW_ALL,
        EDIT_ON_MAP,
        EDIT_WITH_AUTOCOMPLETE,
        RESET
    }

    /**
     * Single-method callback for askBuildingNumber. It receives the address the user completed.
     */
    public interface BuildingNumberCallback{
        void onSuccess(Ws_Address address);
    }
}
