package com.sellarel.jlimomapprototype.fragment.reservation;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import com.google.android.gms.maps.model.Marker;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.dialog.ActivateProfileDlg;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.fragment.BackButtonEventHandler;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.ProfileUtils;
import com.sellarel.jlimomapprototype.utils.SmsReceiver;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationMonitor;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.InterruptRelativeLayout;
import com.sellarel.jlimomapprototype.view.MainActionButtonContainer;
import com.sellarel.jlimomapprototype.view.addressbar.ILSMobileAddressBarView;
import com.sellarel.jlimomapprototype.view.mainscreen.IMapTargetView;
import com.sellarel.jlimomapprototype.view.mainscreen.mapview.IMobileMapView;
import com.sellarel.ws.obj.profile.Ws_Profile;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.util.List;

public class ReservationMapFragmentNewUI extends ReservationMapFragment
        implements BackButtonEventHandler {

    private InterruptRelativeLayout mapInterruptLayout;

    private List<Marker> addressMarkers;

    private ReservationMonitor reservationMonitor;

    private Location currentLocation = null;

    private Handler handler = new Handler();

    private boolean mapDidFinishMoving = true;

    private boolean isMovingPanelPreparedForShowing = false;
    private boolean isUIReady = false;
    private boolean isGeocoderRunning = false;
    private boolean restartProcessRunning = false;

    private boolean mapLoaded = false;

    private boolean slidingPanelExpanded = false;

    private IMapTargetView mapTargetView;
    private IMobileMapView mapView;

    private ImageButton myLocationBtn;
    private MainActionButtonContainer mainActionButtonContainer;


    public boolean isMapLoaded() {
        return mapLoaded;
    }

    public void setMapLoaded(boolean mapLoaded) {
        this.mapLoaded = mapLoaded;
    }

    private ReservationMonitor getReservationMonitor() {
        if (reservationMonitor == null) {
            // Created lazily on first use with the V2 monitor and reused afterwards.
            reservationMonitor = AppState.getReservationMonitor(getInternalContext(), ReservationMonitor.MonitorVersion.V2, binderHelper);
        }
        return reservationMonitor;
    }


    private boolean isSmsReciverRegistred = false;

    public boolean isSmsReciverRegistred() {
        return isSmsReciverRegistred;
    }

    public void setSmsReciverRegistred(boolean smsReciverRegistred) {
        // Acts only when the state changes, so the receiver is never registered twice through this
        // method.
        if (isSmsReciverRegistred != smsReciverRegistred) {
            if (!smsReciverRegistred) {
                // Any failure while unregistering is ignored and the flag is still cleared.
                try {
                    getActivity().unregisterReceiver(getSmsReceiver());
                    getSmsReceiver().removeCallback(SMSCallback);
                } catch (Exception e) {
                }
            } else {
                IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
                getActivity().registerReceiver(getSmsReceiver(), intentFilter);
                getSmsReceiver().addCallback(SMSCallback);
            }
            isSmsReciverRegistred = smsReciverRegistred;
        }
    }

    private ILSMobileAddressBarView addressBarView;

    private ILSMobileAddressBarView getAddressBarView() {
        return addressBarView;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    private SlidingUpPanelLayout getPanelLayout() {
        return panelLayout;
    }


    private ImageView hideShowSlidingPanelArrowIconDown;

    private ImageView hideShowSlidingPanelArrowIconUp;

    private SlidingUpPanelLayout panelLayout;

    public boolean isUIReady() {
        // Reports false whenever the internal context is null. A non-null context that is not a
        // ReservationActivity2 throws ClassCastException.
        return ((ReservationActivity2) getInternalContext()) == null ? false : this.isUIReady;
    }

    private IMapTargetView getMapTargetView() {
        return mapTargetView;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public void setUIReady(boolean UIReady) {
        isUIReady = UIReady;
    }


    public boolean isGeocoderRunning() {
        return isGeocoderRunning;
    }

    public void setGeocoderRunning(boolean geocoderRunning) {
        isGeocoderRunning = geocoderRunning;
    }

    public boolean isRestartProcessRunning() {
        return restartProcessRunning;
    }

    public void setRestartProcessRunning(boolean restartProcessRunning) {
        this.restartProcessRunning = restartProcessRunning;
    }

    public boolean isSlidingPanelExpanded() {
        return slidingPanelExpanded;
    }

    public void setSlidingPanelExpanded(boolean slidingPanelExpanded) {
        this.slidingPanelExpanded = slidingPanelExpanded;
    }

    private void setReservation(Reservation reservation, boolean resetUIElements) {
        // The outgoing reservation is removed from the monitor first, so the listener stops
        // receiving its updates.
        if (getReservation() != null) {
            getReservationMonitor().removeReservation(getReservation(), reservationMonitorListener);
        }

        super.setReservation(reservation);
        // Status tracking restarts at NEW for every reservation set here, including null.
        previousStatusOfCurrentReservation = Reservation.ReservationStatus.NEW;
        // UI data is filled only when the UI is ready and the reservation is not null.
        if (reservation != null && isUIReady()) {
            initializeUIData(true);
        }
    }

    private SlidingUpPanelLayout.PanelState slidingPanelState = SlidingUpPanelLayout.PanelState.DRAGGING;

    public synchronized SlidingUpPanelLayout.PanelState getSlidingPanelState() {
        return slidingPanelState;
    }

    public synchronized void setSlidingPanelState(
            final SlidingUpPanelLayout.PanelState slidingPanelState) {
        if (slidingPanelState != this.slidingPanelState) {
            // the panel state is only changed when the panel is not in motion
            if (this.getPanelLayout().getPanelState() != SlidingUpPanelLayout.PanelState.DRAGGING && this.getPanelLayout().getPanelState() != SlidingUpPanelLayout.PanelState.ANCHORED ){
                // Posted so the panel change runs later on the handler's thread, not inside this
                // synchronized call.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getPanelLayout().setPanelState(slidingPanelState);
                    }
                });
            }
            // The padding and the requested state are updated even when the panel is moving and no
            // setPanelState was posted; the restore step in onPanelStateChanged applies the stored
            // state once the panel settles.
            adjustGoogleBoundsAndMyLocationButtonPadding(slidingPanelState);
            this.slidingPanelState = slidingPanelState;
        }
    }

    private void adjustGoogleBoundsAndMyLocationButtonPadding(
            SlidingUpPanelLayout.PanelState slidingPanelState) {

        // Skipped while detached, since the dp conversions need the activity.
        if (getActivity() != null) {
            // Hidden panel: the top padding is 0 while the address bar is in EDIT_ON_MAP,
            // otherwise bar height plus 100 dp, e.g. 300 px + 100 dp at density 2 = 500 px.
            if (slidingPanelState == SlidingUpPanelLayout.PanelState.HIDDEN) {
                ((ViewGroup.MarginLayoutParams) myLocationBtn.getLayoutParams()).bottomMargin = (int) DisplayUtils.dp2pixel(getActivity(), 25);

                mapView.setGoogleMapPadding( 0,
                        (getAddressBarView().getAddressBarState() == ILSMobileAddressBarView.LSAddressBarState.EDIT_ON_MAP) ? 0 : getAddressBarView().getViewHeight() + (int) DisplayUtils.dp2pixel(getActivity(), 100), 0, 0);
            } else if (slidingPanelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                float addressBarSize = addressBarView.getViewHeight() + DisplayUtils.dp2pixel(getActivity(), 100);

                // The last value is the panel height minus 25 dp, e.g. 400 px − 25 dp at density 2
                // = 350 px.
                mapView.setGoogleMapPadding(0, (getAddressBarView().getAddressBarState() == ILSMobileAddressBarView.LSAddressBarState.EDIT_ON_MAP) ? 0 : (int) addressBarSize, 0, getPanelLayout().getPanelHeight() - (int) DisplayUtils.dp2pixel(getActivity(), 25));
                ((ViewGroup.MarginLayoutParams) myLocationBtn.getLayoutParams()).bottomMargin = getPanelLayout().getPanelHeight() + (int) DisplayUtils.dp2pixel(getActivity(), 25) - (int) DisplayUtils.dp2pixel(getActivity(), 25);
            }
        }
    }


    private SlidingUpPanelLayout.PanelSlideListener panelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {

            // Map touches are intercepted once the panel has slid more than 10% open.
            mapInterruptLayout.setInterruptTouchEvents(slideOffset > 0.1f);
            if (previousSlidingOffset != slideOffset) {
                // Only an exact offset of 1.0 marks the panel expanded; this listener never clears
                // the flag.
                if (slideOffset == 1.0f) {
                    setSlidingPanelExpanded(true);
                }
            }
            previousSlidingOffset = slideOffset;

        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                        SlidingUpPanelLayout.PanelState newState) {

            // Runs on the first state change only; the flag keeps it from repeating.
            if (!isMovingPanelPreparedForShowing) {
                prepareMovingPanelForFirstAppearanceOnNewReservation();
                isMovingPanelPreparedForShowing = true;
            }

            // Recentres on collapse unless the transition before this one started from EXPANDED.
            // Example: EXPANDED→DRAGGING sets prevSolidState to EXPANDED, so the following
            // DRAGGING→COLLAPSED skips the move. Before the first callback prevSolidState is null,
            // so the first collapse recentres.
            if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED
                    && prevSolidState != SlidingUpPanelLayout.PanelState.EXPANDED) {
                moveToLocationOnMapAndDrawMarkers();
            }


            // Fires only when the panel has settled in the requested state and both flags are set.
            // The flag is cleared before posting, so each request yields one delayed move.
            if (slidingPanelState == newState && isRequestToCreateNewReservationHaveToBeAsked()
                    && isMarkersPinGoogleMapBordersShouldBeModifide()) {
                setMarkersPinGoogleMapBordersShouldBeModifide(false);
                // Waits one second before moving the camera and drawing markers.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        moveToLocationOnMapAndDrawMarkers();
                    }
                }, 1000);
            }

            if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                hideShowSlidingPanelArrowIconDown.setVisibility(View.VISIBLE);
                hideShowSlidingPanelArrowIconUp.setVisibility(View.GONE);
            } else if (newState != SlidingUpPanelLayout.PanelState.DRAGGING) {
                hideShowSlidingPanelArrowIconDown.setVisibility(View.GONE);
                hideShowSlidingPanelArrowIconUp.setVisibility(View.VISIBLE);
            }

            prevSolidState = previousState;
            // Returns without restoring while the panel is dragging or anchored, already in the
            // requested state, or expanded. Any other settled state is treated as a deviation and
            // reset to the requested state below.
            if (newState == SlidingUpPanelLayout.PanelState.DRAGGING || newState == SlidingUpPanelLayout.PanelState.ANCHORED || getSlidingPanelState() == newState || newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    slidingPanelState = getSlidingPanelState();
                }
                return;
            }

            // the panel settled in a state other than the requested one; restore the requested state
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getPanelLayout().setPanelState(getSlidingPanelState());
                    slidingPanelState = getSlidingPanelState();
                }
            });
        }
    };


    @Override
    public void setReservation(Reservation reservation) {
        boolean resetUIElements = true;
        setReservation(reservation, resetUIElements);
    }

    private void setAddressMarkers(List<Marker> addressMarkers) {
        this.addressMarkers = addressMarkers;
    }

    private float previousSlidingOffset = 0f;


    public boolean isMapDidFinishMoving() {
        return mapDidFinishMoving;
    }

    public void setMapDidFinishMoving(boolean mapDidFinishMoving) {
        this.mapDidFinishMoving = mapDidFinishMoving;
    }


    private ActivateProfileDlg activationCodeDialog = null;


    private SmsReceiver.SmsReceiverCallback SMSCallback = new SmsReceiver.SmsReceiverCallback() {
        @Override
        public void receivedActivationCode(String code) {
            final Ws_Profile curProfile = AppState.getCurrentProfile(getActivity());
            // Keeps only digits and '+', e.g. "(212) 555-0100" becomes "2125550100".
            curProfile.setPhoneNumber(curProfile.getPhoneNumber().replaceAll("[^0-9+]", ""));
            ProfileUtils.activateProfile(getActivity(), curProfile, code, new ProfileUtils.ActivateProfileCallback() {
                @Override
                public void onSuccess() {
                    if ((activationCodeDialog != null) && activationCodeDialog.isOnScreen()) {
                        activationCodeDialog.dismissActivationDialog();
                    }
                    // After activation the request-a-car action continues as if its button had
                    // been tapped.
                    requestACarOnClickListener.onClick(mainActionButtonContainer);

                    // The fragment may be detached by the time the callback arrives.
                    if (getActivity() != null)
                        ToastUtils.showNotification(getActivity(), "Profile has been activated", 0);
                }

                @Override
                public void onError(String msg) {
                    if (getActivity() != null) {
                        MessageDlg dlg = new MessageDlg(getActivity());
                        dlg.show("Error", msg);
                    }
                }
            });

        }
    };


    private Reservation.ReservationStatus previousStatusOfCurrentReservation = Reservation.ReservationStatus.NEW;

    private SlidingUpPanelLayout.PanelState prevSolidState = null;


}
