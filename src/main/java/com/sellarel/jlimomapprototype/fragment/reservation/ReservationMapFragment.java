package com.sellarel.jlimomapprototype.fragment.reservation;

import android.content.Context;
import android.location.Location;
import android.support.v4.app.Fragment;

import com.sellarel.jlimomapprototype.activity.reservation.IProgressActivity2;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.view.mainscreen.IReservationButton;
import com.sellarel.ws.obj.Ws_Address;

/**
 * Base for the reservation screen's map fragments; holds the current reservation and the last
 * attached context.
 */
public abstract class ReservationMapFragment extends Fragment {

    /**
     * Fallback for hosts that are not an IProgressActivity2, so callers can show or hide progress
     * without null checks.
     */
    private static final IProgressActivity2 DEFAULT_PROGRESS_ACTIVITY = new IProgressActivity2() {

        @Override
        public void showProgress() {
            // do nothing, method must be implemented in parental activity
        }

        @Override
        public void hideProgress(boolean force) {
            // do nothing, method must be implemented in parental activity
        }

        @Override
        public void hideProgress() {
            // do nothing, method must be implemented in parental activity
        }
    };

    /** interface for handling reservation fragment events **/
    public interface ReservationMapListener {
        /** called when search bar is triggered **/
        void onSearchBar(Location location);

        /** called when reservation button is triggered **/
        void onReservationButton(IReservationButton.ReservationButtonType buttonType);

        /** called when map is loaded and ready **/
        void onMapLoaded();

        /** called when current location is found **/
        void onCurrentLocationFound();
    }

    /**
     * No-op listener; extend it to override only the events needed.
     */
    public static class SimpleReservationMapListener implements ReservationMapListener {
        @Override
        public void onSearchBar(Location location) {

        }

        @Override
        public void onReservationButton(IReservationButton.ReservationButtonType buttonType) {

        }

        @Override
        public void onMapLoaded() {

        }

        @Override
        public void onCurrentLocationFound() {

        }
    }

    /**
     * Set only through setReservation; null until then.
     */
    private Reservation reservation = null;
    private Context internalContext = null;

    /** stops GPS tracking **/
    public abstract void stopGps();

    /** returns tag of the currently loaded fragment **/
    public abstract String getFragmentTag();

    public abstract void setCurrentAddress(Ws_Address address);

    public void setReservation(Reservation reservation) {
        this.reservation = reservation;
    }

    public Reservation getReservation() {
        return reservation;
    }

    /**
     * Never returns null: a detached fragment or a host without progress support gets the no-op
     * fallback.
     */
    public IProgressActivity2 getProgressActivity() {
        return getActivity() instanceof IProgressActivity2 ? (IProgressActivity2) getActivity() : DEFAULT_PROGRESS_ACTIVITY;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Never cleared here, so it still holds the last context after detach.
        internalContext = context;
    }

    /** returns the context the fragment was last attached to **/
    protected final Context getInternalContext() {
        return internalContext;
    }

    /** resets reservation fragment UI elements to initial state **/
    public abstract void resetReservationFragmentUI();

    public abstract void setReservationMapListener(ReservationMapListener listener);
}
