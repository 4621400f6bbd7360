package com.sellarel.jlimomapprototype.fragment.reservation;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.dialog.AddressCheckDlg;
import com.sellarel.jlimomapprototype.dialog.JobListDialog;
import com.sellarel.jlimomapprototype.dialog.QuestionYesNoDlg;
import com.sellarel.jlimomapprototype.fragment.BackButtonEventHandler;
import com.sellarel.jlimomapprototype.utils.AddressUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.google.GeocoderTask;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.MainActionButtonContainer;
import com.sellarel.jlimomapprototype.view.addressbar.ILSMobileAddressBarView;
import com.sellarel.jlimomapprototype.view.mainscreen.IMapTargetView;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.job.Ws_JobListObj;
import com.sellarel.ws.obj.job.Ws_JobObj;

public class ReservationMapFragmentNewUI extends ReservationMapFragment implements BackButtonEventHandler {
    public static final String TAG = ReservationMapFragmentNewUI.class.getCanonicalName();
    private MainActionButtonContainer mainActionButtonContainer;
    private Ws_Address currentAddress = null;
    private Handler handler = new Handler();

    /**
     * Does nothing when there is no current address. A precise address is verified through Jlimo.
     * An imprecise one first goes through the check dialog and the geocoder, is marked precise,
     * and then comes back here.
     */
    private void checkCurrentAddressThroughJlimo(final IMapTargetView view, final IMapTargetView.ViewState currentState) {
        Ws_Address address = getCurrentAddress();
        if (address != null) {
            try {
                if (address.isPrecise()) {
                    getProgressActivity().showProgress();
                    AddressUtils.verifyAddressThroughJlimo(address, new AddressUtils.VerifyAddressThroughJlimoCallback() {
                        @Override
                        public void onSuccess(Ws_Address address) {
                            getProgressActivity().hideProgress();
                            // Stores the verified address before checkCurrentAddress runs, so the
                            // next step sees the Jlimo result and not the input.
                            currentAddress = address;
                            checkCurrentAddress(view, currentState);
                        }

                        @Override
                        public void onError(String msg) {
                            getProgressActivity().hideProgress();
                            // A failed verification does not stop the flow. It goes on with the
                            // unverified address.
                            checkCurrentAddress(view, currentState);
                        }
                    });
                } else {
                    new AddressCheckDlg(getInternalContext()).show(address, false, new AddressCheckDlg.Callback() {
                        @Override
                        public void onOk(Ws_Address res) {
                            if (res != null) {
                                Logger.print(TAG, res.getAddress());
                                new GeocoderTask(getInternalContext(), res.getAddress(), GeocoderTask.GeocoderType.BY_STR, new GeocoderTask.Callback() {
                                    @Override
                                    public void onSuccess(final Ws_Address addr) {
                                        Logger.print(TAG, addr.getAddress());
                                        if (isAddressBuildingNumberExist(addr)) {
                                            // When the zip codes differ here, nothing further
                                            // happens and the address stays as it was.
                                            if (isAddressZipCodeMatch(address, addr)) {
                                                setAddressCurrent(view, currentState, addr);
                                                if (isAddressBuildingNumberExist(addr)) {
                                                    if (isAddressZipCodeMatch(getCurrentAddress(), addr)) {
                                                        currentAddress = addr;
                                                        // Marking the geocoded result precise makes the
                                                        // recursive call take the Jlimo branch, so the check
                                                        // dialog is not shown a second time.
                                                        currentAddress.setPrecise(true);
                                                        checkCurrentAddressThroughJlimo(view, currentState);
                                                    } else {
                                                        new QuestionYesNoDlg(getInternalContext()).showConfirmAddressYesNoDialog("Address Found", "Is this the address you are looking for?", addr.getAddress(), new QuestionYesNoDlg.Callback() {
                                                            @Override
                                                            public void onOk() {
                                                                currentAddress = addr;
                                                                currentAddress.setPrecise(true);
                                                                checkCurrentAddressThroughJlimo(view, currentState);
                                                            }

                                                            @Override
                                                            public void onCancel() {

                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        } else {
                                            // A geocoded result with no building number is
                                            // accepted as it is and still marked precise before
                                            // verification.
                                            currentAddress = addr;
                                            currentAddress.setPrecise(true);
                                            checkCurrentAddressThroughJlimo(view, currentState);
                                        }
                                    }

                                    @Override
                                    public void onError(String msg) {
                                        Logger.print(TAG, msg);
                                    }
                                }).execute();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                getProgressActivity().hideProgress();
                checkCurrentAddress(view, currentState);
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs a non-null current address, because getCurrentAddress() is dereferenced without a
     * check. Airports skip the precision check entirely.
     */
    private void checkCurrentAddress(final IMapTargetView view, final IMapTargetView.ViewState currentState) {
        if (getCurrentAddress().isAirport()) {
            setAddressCurrent(view, currentState, getCurrentAddress());
        } else if (!getCurrentAddress().isPrecise()) {
            new AddressCheckDlg(getInternalContext()).show(getCurrentAddress(), false, new AddressCheckDlg.Callback() {
                @Override
                public void onOk(Ws_Address res) {
                    if (res != null) {
                        Logger.print(TAG, res.getAddress());
                        new GeocoderTask(getInternalContext(), res.getAddress(), GeocoderTask.GeocoderType.BY_STR, new GeocoderTask.Callback() {
                            @Override
                            public void onSuccess(Ws_Address addr) {
                                Logger.print(TAG, addr.getAddress());
                                if (isAddressBuildingNumberExist(addr)) {
                                    if (isAddressZipCodeMatch(getCurrentAddress(), addr)) {
                                        setAddressCurrent(view, currentState, addr);
                                        if (isAddressBuildingNumberExist(addr)) {
                                            if (isAddressZipCodeMatch(getCurrentAddress(), addr)) {
                                                setAddressCurrent(view, currentState, addr);
                                            } else {
                                                // The geocoded building exists but its zip differs
                                                // from the selected one, so the user must confirm.
                                                // On cancel, nothing is set.
                                                new QuestionYesNoDlg(getInternalContext()).showConfirmAddressYesNoDialog("Address Found", "Is this the address you are looking for?", addr.getAddress(), new QuestionYesNoDlg.Callback() {
                                                    @Override
                                                    public void onOk() {
                                                        setAddressCurrent(view, currentState, addr);
                                                    }

                                                    @Override
                                                    public void onCancel() {

                                                    }
                                                });
                                            }
                                        }
                                    }
                                } else {
                                    setAddressCurrent(view, currentState, addr);
                                }
                            }

                            @Override
                            public void onError(String msg) {
                                // Geocoding errors are only logged. The current address stays
                                // unchanged and the user gets no prompt.
                                Logger.print(TAG, msg);
                            }
                        }).execute();
                    }
                }
            });
        } else {
            setAddressCurrent(view, currentState, getCurrentAddress());
        }
    }

    /**
     * The callback fires only with an address the user accepted. A null dialog result, a geocoder
     * error, or cancelling the confirmation leaves it uncalled.
     */
    public void askBuildingNumberInAddressView(final Ws_Address address, final ILSMobileAddressBarView.BuildingNumberCallback callback) {
        new AddressCheckDlg(getInternalContext()).show(address, false, new AddressCheckDlg.Callback() {
            @Override
            public void onOk(Ws_Address res) {
                if (res != null) {
                    Logger.print(TAG, res.getAddress());
                    new GeocoderTask(getInternalContext(), res.getAddress(), GeocoderTask.GeocoderType.BY_STR, new GeocoderTask.Callback() {
                        @Override
                        public void onSuccess(final Ws_Address addr) {
                            Logger.print(TAG, addr.getAddress());
                            if (isAddressBuildingNumberExist(addr)) {
                                // The zip is compared with the address passed in, not with the
                                // current address of the fragment.
                                if (isAddressZipCodeMatch(address, addr)) {
                                    callback.onSuccess(addr);
                                } else {
                                    new QuestionYesNoDlg(getInternalContext()).showConfirmAddressYesNoDialog("Address Found", "Is this the address you are looking for?", addr.getAddress(), new QuestionYesNoDlg.Callback() {
                                        @Override
                                        public void onOk() {
                                            callback.onSuccess(addr);
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                                }
                            } else {
                                callback.onSuccess(addr);
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            Logger.print(TAG, msg);
                        }
                    }).execute();
                }
            }
        });
    }

    private boolean isAddressBuildingNumberExist(Ws_Address addr) {
        // A building made only of whitespace counts as missing. For example, "  " gives false.
        return addr != null && addr.getBuilding() != null && !addr.getBuilding().trim().isEmpty();
    }

    private boolean isAddressZipCodeMatch(final Ws_Address selectedAddress, final Ws_Address geocoderAddress) {
        // Both zips must be non-null, and they must match as exact, case-sensitive strings. Two
        // null zips do not match, and "10001" does not match "10001-1234".
        return selectedAddress != null && geocoderAddress != null && selectedAddress.getZip() != null && geocoderAddress.getZip() != null && selectedAddress.getZip().equals(geocoderAddress.getZip());
    }
    private boolean isMakingReservation = false;

    /**
     * Synchronized together with the setter, so a reader on another thread sees the latest value.
     */
    private synchronized boolean isMakingReservation() {
        return isMakingReservation;
    }

    /**
     * The flag is always updated. The address bar is only toggled when both a reservation and the
     * bar exist.
     */
    private synchronized void setMakingReservation(boolean isMakingReservation) {
        if (getReservation() != null && getAddressBarView() != null) {
            if (isMakingReservation) {
                getAddressBarView().disableAllItems(true);
            } else {
                getAddressBarView().disableAllItems(false);
            }
        }
        this.isMakingReservation = isMakingReservation;
    }

    /**
     * The action card is hidden whether the UI is being enabled or disabled.
     */
    private void setUIElementsEnabled(boolean enabled) {
        blockAllViews(!enabled);
        mainActionButtonContainer.setMainButtonEnable(enabled);
        hideCardViewWithActionButtons();
        getAddressBarView().disableAllItems(!enabled);
    }

    private void checkForExistingReservationsAndRequest(final View v) {
        // Looks for existing jobs only for an unsaved reservation (job id of zero or less) and
        // only when the init parameters ask for it. Otherwise the car is requested at once.
        if (getReservation().getJobId() <= 0 && AppState.getInitParameters(getActivity()).isCheckForExistingJobsBeforeSave()) {
            try {
                ReservationUtils.getJobList(getActivity(), AppState.getCurrentProfile(getActivity()).getCustId(), 30, null, true, new ReservationUtils.GetJobListCallback() {
                    @Override
                    public void onSuccess(Ws_JobListObj res) {
                        if (res != null && res.isSuccess()) {
                            if(res.getTotalJobs() == 0) {
                                // With no existing jobs, the request is posted to the handler's
                                // looper instead of running inside the job-list callback.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestCarInternal(v);
                                    }
                                });
                            } else {
                                // Every way out of the dialog either goes on with the request or
                                // restores the blocked UI.
                                new JobListDialog(getActivity()).show(res.getJobList(), new JobListDialog.Callback() {
                                    @Override
                                    public void onCreateNewReservation() {
                                        requestCarInternal(v);
                                    }
                                    @Override
                                    public void onCancel() {
                                        unblockUIAndShowSlidingPanelBack();
                                    }
                                    @Override
                                    public void onExistingReservationSelected(Ws_JobObj jobObject) {
                                        // Needs the fragment to still be attached and the job to
                                        // have a positive id. If either is missing, this handler
                                        // does nothing.
                                        if(getActivity() != null && jobObject.getJobId() > 0) {
                                            DbProvider db = new DbProvider(getActivity());
                                            // Loads the saved reservation from the local database,
                                            // keyed by job id and the current profile's customer.
                                            Reservation res = db.getReservation(jobObject.getJobId(), AppState.getCurrentProfile(getActivity()).getCustId());
                                            setReservation(res);
                                            unblockUIAndShowSlidingPanelBack();
                                        }
                                    }

                                    @Override
                                    public void onDismiss() {
                                        unblockUIAndShowSlidingPanelBack();
                                    }
                                });
                            }
                        } else {
                            // The fragment may be detached by the time the reply arrives, so the
                            // toast is shown only when an activity is present. The progress and
                            // the panel are restored in either case so the user can retry.
                            if (getActivity() != null) {
                                ToastUtils.showError(getActivity(), "Error", Toast.LENGTH_SHORT);
                            }
                            getProgressActivity().hideProgress(false);
                            unblockUIAndShowSlidingPanelBack();
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        if (getActivity() != null) {
                            ToastUtils.showError(getActivity(), "Couldn't check for existing ride. Please try again", Toast.LENGTH_SHORT);
                        }
                        getProgressActivity().hideProgress(false);
                        unblockUIAndShowSlidingPanelBack();
                    }
                });
            } catch (Exception e) {
                if (getActivity() != null) {
                    ToastUtils.showError(getActivity(), "Couldn't check for existing ride. Please try again", Toast.LENGTH_SHORT);
                }
                e.printStackTrace();
                getProgressActivity().hideProgress(false);
                unblockUIAndShowSlidingPanelBack();
            }
        } else {
            requestCarInternal(v);
        }
    }

}
