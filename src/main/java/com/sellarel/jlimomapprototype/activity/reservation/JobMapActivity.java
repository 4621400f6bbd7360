/*
 * Shows one existing ride, loaded from the local database by the job id in the launching intent,
 * and keeps it current while the screen is in front. onCreate picks a map fragment or a summary
 * fragment from the ride's status. onResume registers reservationMonitorListener with the
 * ReservationMonitor, and onPause and onDestroy unregister it. Each status update flows through
 * setViews, which rebuilds the toolbar title, the driver panel and the menu, then into whichever
 * fragment isMap names. The menu drives cancel, call, message and map/details toggling. Address
 * and payment pickers return through onActivityResult to callbacks stored in fields, and Google
 * Calendar work reads googleCalendarState, set before the account picker opens.
 */
package com.sellarel.jlimomapprototype.activity.reservation;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.maps.model.LatLng;
import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.AbstractProgressActivity;
import com.sellarel.jlimomapprototype.activity.AddressSearchActivity;
import com.sellarel.jlimomapprototype.activity.FOPActivity2;
import com.sellarel.jlimomapprototype.activity.IActionButtonActivity;
import com.sellarel.jlimomapprototype.activity.IFragmentContainerActivity;
import com.sellarel.jlimomapprototype.activity.IProgressActivity;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.dialog.CancelJobDlg;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.dialog.QuestionDlg;
import com.sellarel.jlimomapprototype.dialog.QuestionYesNoDlg;
import com.sellarel.jlimomapprototype.dialog.SetRideRatingDlg;
import com.sellarel.jlimomapprototype.font.RobotoTypefaceManager;
import com.sellarel.jlimomapprototype.fragment.AppFragmentFactory;
import com.sellarel.jlimomapprototype.fragment.JobMapFragment;
import com.sellarel.jlimomapprototype.fragment.MiscChargeOptionsFragment;
import com.sellarel.jlimomapprototype.fragment.reservation.ReservationSummaryFragment2;
import com.sellarel.jlimomapprototype.utils.ActivityUtils;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.SellarelUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.MsgUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.CarClassObj;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.utils.google.GoogleCalendarUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationMonitor;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.DriverPanelRelativeLayout;
import com.sellarel.jlimomapprototype.view.ToolbarLayout;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.jlimomapprototype.view.mainscreen.IReservationButton;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.Ws_Base;
import com.sellarel.ws.obj.Ws_ETAMatrixResult;
import com.sellarel.ws.obj.Ws_InitParam;
import com.sellarel.ws.obj.Ws_MiscCharge;
import com.sellarel.ws.obj.car.Ws_CarInfo;
import com.sellarel.ws.obj.car.Ws_CarInfoExt;
import com.sellarel.ws.obj.job.Ws_JobInfo;
import com.sellarel.ws.obj.job.Ws_JobObj;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Serves as the host activity for the job map and reservation summary fragments, and takes their
 * requests through the reservation, container, misc-charge and action-button interfaces.
 */
public class JobMapActivity extends AbstractProgressActivity implements IReservationActivity,
        IFragmentContainerActivity, MiscChargeOptionsFragment.MiscChargeOptionCallback, IActionButtonActivity {

    /**
     * Number of CAR_ASSIGNED updates in one ETA cycle. Only the first update of each cycle asks
     * the server for a fresh ETA.
     */
    private static final int ETA_MONITOR_DELAY_INTERVAL = 12;
    /**
     * Counter value at which onReservationChanged sends an ETA matrix request instead of only
     * advancing the counter.
     */
    private static final int ETA_MONITOR_OK_REQUEST = 0;
    /**
     * Static, so every instance shares it and it keeps its value when the activity is recreated.
     * It runs from 0 up to ETA_MONITOR_DELAY_INTERVAL and then wraps back to 0.
     */
    private static int etaMonitorCount = 0;

    public static final String TAG = JobMapActivity.class.getCanonicalName();

    /**
     * Job id of the ride on screen. onCreate sets it and addReservationToMonitor replaces it after
     * a reorder. This class never clears it.
     */
    public static int currentJobId = 0;

    /**
     * True from handleOnResumeAndRequestRide until onPause. progressCallback reads it, and it is
     * static, so its value outlives this instance.
     */
    public static boolean isStarted = false;
    
    /**
     * Request code for the address picker, matched in onActivityResult. The switch there needs it
     * to differ from PAYMENT_OPTIONS_ACTIVITY and GoogleCalendarUtils.REQUEST_ACCOUNT_PICKER.
     */
    private static final int ADDRESS_SEARCH_ACTIVITY = 1;
    /**
     * Request code for the payment picker. When this code comes back, onActivityResult hands the
     * chosen card or account to paymentOptionsCallback.
     */
    private static final int PAYMENT_OPTIONS_ACTIVITY = 2;

    /**
     * True while the frame holds JobMapFragment and false while it holds
     * ReservationSummaryFragment2. Status updates, the rating refresh and the menu toggle title
     * all follow it.
     */
    private boolean isMap = true;

    private static final int REORDER_RIDE = 3;

    /**
     * The ride on screen. setViews reassigns it to its argument, and addReservationToMonitor swaps
     * in the new ride after a reorder.
     */
    private Reservation reservation;
    /**
     * Created and attached in onCreate, and detached in onDestroy, so the reservation does not
     * keep calling into a destroyed activity.
     */
    private Reservation.ReservationListener reservationListener;

    /**
     * Stays null until onCreateOptionsMenu runs. setViews and setMenuVisibility check for null
     * before touching it.
     */
    private Menu optionsMenu;

    private CancelJobDlg cancelDialog;

    /**
     * Held only while AddressSearchActivity is open. onActivityResult passes the parsed address to
     * it.
     */
    private IReservationActivity.SelectAddressCallback selectAddressCallback = null;
    /**
     * Held only while FOPActivity2 is open. onActivityResult calls either onCreditCardSelected or
     * onAccountSelected on it.
     */
    private IReservationActivity.PaymentOptionsCallback paymentOptionsCallback = null;

    /* layouts & ui components */
    private DriverPanelRelativeLayout driverPanelLayout;
    private Toolbar toolbar;
    private RelativeLayout rootLayout;

    /* progress overlay layout */
    private RelativeLayout progressLayout;
    /**
     * Views inside the inflated progress overlay. The protected getters at the bottom of the class
     * hand them to AbstractProgressActivity.
     */
    private TrTextView progressLayoutTV;
    private TrTextView progressCountdownTV;
    private RelativeLayout fadingProgressLayout;
    private TrTextView fadingTV;
    private ProgressBar progressBar;
    private ToolbarLayout toolbarLayout;

    /* total / summary layouts */
    private LinearLayout actionBtnWrap = null;

    /**
     * Created with the activity on the main thread. Network callbacks post through it so that
     * views are changed only on that thread.
     */
    private Handler handler = new Handler();
    /**
     * True between orderRidePressed and rideRequested or addReservationToMonitor. While it is set,
     * the title keeps "Confirmation" and handleOnResumeAndRequestRide skips monitor registration
     * for the old ride.
     */
    private boolean isReorderingRide = false;

    /**
     * On a progress timeout, only while isStarted is true, swaps the current overlay for a message
     * saying a car is still being requested.
     */
    private IProgressActivity.ProgressCallback progressCallback = new IProgressActivity.ProgressCallback() {
        @Override
        public void onTimeout() {
            Logger.print(TAG, "Is Started: " + isStarted);
            if (isStarted) {
                hideProgress();
                showProgress("Still requesting a car, please wait", 0, null);
            }
        }
    };

    /**
     * Receives ReservationMonitor updates while the activity is resumed. It throttles ETA
     * requests, refreshes the panel, title, menu and the visible fragment, and offers rating once
     * a ride is finalized and unrated.
     */
    private ReservationMonitor.ReservationMonitorListener reservationMonitorListener = new ReservationMonitor.ReservationMonitorListener() {

        @Override
        public void onReservationChanged(final Reservation r) {
            Logger.print(TAG, "reservationMonitroListener.onReservationChanged() for jobId = " + r.getJobId());
            // The monitor can report other jobs, so only updates whose job id matches the ride on
            // screen are handled.
            if (reservation.getJobId() == r.getJobId()) {
                // ETA is refreshed only when a driver is assigned and car info exists, because the
                // request needs the car's data.
                if (r != null && r.getJobInfo() != null && r.getJobInfo().getCarInfo() != null
                        && r.getStatus() == Reservation.ReservationStatus.CAR_ASSIGNED) {
                    /* Request a fresh ETA only once every ETA_MONITOR_DELAY_INTERVAL updates. */
                    if (etaMonitorCount == ETA_MONITOR_OK_REQUEST) {
                        etaMonitorCount = etaMonitorCount + 1;
                        // The ETA is measured from the car to the ride's pickup coordinates.
                        LatLng pickupLocation = new LatLng(r.getPUAddress().getLat(), r.getPUAddress().getLon());
                        Ws_CarInfo carInfo = r.getJobInfo().getCarInfo().createWsCarInfo();
                        List<Ws_CarInfo> carInfoList = new ArrayList<>();
                        carInfoList.add(carInfo);
                        // Sends a one-car list, so the first entry of the result is this car's
                        // ETA.
                        SellarelUtils.getETAMatrix(JobMapActivity.this, pickupLocation, carInfoList,
                                new SellarelUtils.GetMatrixCallback() {

                            @Override
                            public void onSuccess(Ws_ETAMatrixResult res) {
                                // A null or empty result leaves the ETA shown on the panel
                                // unchanged.
                                if (res != null && res.getCarETAList() != null && res.getCarETAList().size() > 0) {
                                    final List<Ws_ETAMatrixResult.Ws_CarETA> carETAList = res.getCarETAList();
                                    // Posted through handler so the driver panel is changed on the
                                    // main thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            driverPanelLayout.setEtaValue(carETAList.get(0).getTimeMin());
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(String msg) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        /* Fall back to the ETA that came with the job info. */
                                        if (r.getJobInfo().getCarInfo().getETA() > 0) {
                                            driverPanelLayout.setEtaValue(r.getJobInfo().getCarInfo().getETA());
                                        } else {
                                            // Used when neither the matrix call nor the job's car
                                            // info gives a positive ETA.
                                            driverPanelLayout.setEtaValue(-1);
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // Counts the skipped updates. Worked example: request on update 1 (counter
                        // 0 to 1), skip updates 2 to 11, update 12 sets the counter to 12 and
                        // resets it to 0, so update 13 requests again. That gives one request
                        // every 12 updates.
                        etaMonitorCount = etaMonitorCount + 1;
                        if (etaMonitorCount == ETA_MONITOR_DELAY_INTERVAL) {
                            etaMonitorCount = 0;
                        }
                    }
                }

                // Passes the activity's own reservation rather than r. The job ids match, so the
                // field keeps pointing to the same ride while views and menu are rebuilt.
                setViews(reservation);

                // Only the fragment that isMap says is showing receives the update.
                if (isMap) {
                    ((JobMapFragment) AppFragmentFactory.getJobMapFragment(r)).updateData();
                } else {
                    ((ReservationSummaryFragment2) AppFragmentFactory.getReservationSummaryFragment2(false)).updateData(r);
                }

                // A finalized, unrated ride is fetched again in full before rating. The rating
                // dialog opens only if that fetch brings a fare.
                if (!r.isRated() && r.getJobInfo() != null && r.getJobInfo().isJobFinalized()) {
                    ReservationUtils.GetJob(JobMapActivity.this, DeviceUtils.getDeviceId(JobMapActivity.this),
                            r.getCustId(), r.getJobId(), new ReservationUtils.GetJobCallback() {

                        @Override
                        public void onSuccess(Ws_JobObj jobObj) {
                            // Updates r in place with the server's job data, so the fare check
                            // below sees the fresh values.
                            r.updateReservation(jobObj);
                            if (r.getFare() != null) {
                                // Repeated monitor updates can reach this line. showRateRide's
                                // isRatingRunning guard keeps a second dialog from stacking.
                                showRateRide(r);
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            Logger.print(TAG, "getJob error " + msg);
                        }
                    });
                }

                Logger.print(TAG, "onReservationChanged was called for " + r.getJobId() + " status = " + r.getStatus());
            }
        }

        @Override
        public void onReservationTouched(Reservation r) {
        }

        @Override
        public void onDriverPictureLoaded(Reservation r) {
            // Refreshes the summary fragment, if one is attached under its tag, so it shows the
            // newly loaded driver photo.
            FragmentManager fm = getSupportFragmentManager();
            ReservationSummaryFragment2 frag = (ReservationSummaryFragment2) fm.findFragmentByTag(ReservationSummaryFragment2.TAG);
            if (frag != null) {
                frag.updateData(r);
            }
        }

        @Override
        public boolean isReservationChangedByUser() {
            // Reports every update as not made by the user.
            return false;
        }
    };

    @Override
    @SuppressLint("InflateParams")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_job_map);

        toolbarLayout = (ToolbarLayout) findViewById(R.id.primary_toolbar_layout);
        toolbar = (Toolbar) toolbarLayout.findViewById(R.id.general_toolbar);
        toolbarLayout.setToolbarTitleTextSize(15.0f);
        // Tapping the toolbar closes the screen with RESULT_OK, the same as the up arrow's finish
        // path.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        setSupportActionBar(toolbar);

        // hide the actionbar title because the title for the actionbar
        // is in the toolbar
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // add the up navigation to the actionbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Stays -1 unless the intent carries an "ARGS" bundle with "JOB_ID". A value of -1 then
        // fails the database lookup below.
        int jobId = -1;
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("ARGS")) {
            Bundle extras = getIntent().getExtras().getBundle("ARGS");
            jobId = extras.getInt("JOB_ID", -1);
        }

        // The ride's notification uses the job id as its notification id, so opening the ride
        // clears it. Only positive ids are cancelled.
        if (jobId > 0) {
            NotificationManager notifiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notifiManager.cancel(jobId);
        }

        DbProvider db = new DbProvider(this);
        // Looks the ride up by job id and by the current profile's customer id.
        reservation = db.getReservation(jobId, AppState.getCurrentProfile(this).getCustId());

        // A missing ride shows an error and finishes. The return stops the rest of onCreate from
        // using a null reservation.
        if (reservation == null) {
            new MessageDlg(this).show("Error", "Can't find ride #" + jobId);
            finish();
            return;
        }

        currentJobId = jobId;
        
        // isReorderingRide is still false from its initializer here, so the title is always set on
        // creation.
        if (!isReorderingRide) setTitleGen();

        // Finished and future rides open on the summary. Every other status opens on the live map.
        if (reservation.getStatus() == Reservation.ReservationStatus.DROPPED_OFF
                || reservation.getStatus() == Reservation.ReservationStatus.CANCELLED ||
                reservation.getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED) {
            isMap = false;

            // After recreation the fragment manager may already hold the summary under its tag.
            // Reusing it avoids adding a second copy to the frame.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(ReservationSummaryFragment2.TAG);
            if (fragment != null && fragment instanceof ReservationSummaryFragment2) {
                ((ReservationSummaryFragment2) fragment).setReservation(reservation);
            } else {
                Fragment newFragment = AppFragmentFactory.getReservationSummaryFragment2(IReservationButton.ReservationButtonType.NOW, true);
                if(newFragment instanceof ReservationSummaryFragment2){
                    ((ReservationSummaryFragment2) newFragment).setReservation(reservation);
                }
                getSupportFragmentManager().beginTransaction()
                .add(R.id.jm_framelayout, newFragment, ReservationSummaryFragment2.TAG).commit();
            }
            // The calendar offer is made only on the summary path. The dialog method further
            // requires FUTURE_SUBMITTED and a non-ASAP ride.
            showGoogleCalendarQuestionDlg();
        } else {
            isMap = true;
            // replace, so a map fragment restored with the activity gives way to the factory's one,
            // which holds the reservation and gets the status updates.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.jm_framelayout, AppFragmentFactory.getJobMapFragment(reservation), JobMapFragment.TAG)
                    .commit();
            
            // Shows the dispatch notice once per job. The job is flagged in AppState before the
            // dialog opens, so later creations of this screen skip it.
            if (AppState.getInitParameters(this).isDial7()
                    && reservation.getStatus() == Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER
                    && !AppState.isMsgShown(reservation.getJobId())) {
                AppState.setMsgShown(reservation.getJobId());
                MessageDlg msgDlg = new MessageDlg(this);
                msgDlg.show("#" + ReservationUtils.getFormattedJobId(this, reservation),
                        "Your car is being dispatched, you will receive your driver info shortly.");
            }
        }

        // Replaces the ride's car class with the full record from the database. The class id comes
        // from the reservation, falling back to "SD" when the reservation has none.
        String cc2Update = null;

        if (reservation.getCarClass() != null && reservation.getCarClass().getCarClass() != null) {
            cc2Update = reservation.getCarClass().getCarClass().getCarClassId();
        }

        if (cc2Update == null) {
            cc2Update = "SD";
        }

        CarClassObj cc = db.getCarClass(cc2Update);
        // When the database has no matching class, the reservation keeps the car class it had.
        if (cc != null) {
            reservation.setCarClass(cc);
        }

        LayoutInflater inflater = LayoutInflater.from(this);

        rootLayout = (RelativeLayout) findViewById(R.id.jm_activity_root_rl);

        /* Get progress overlay layout and all the views inside it. */
        progressLayout = (RelativeLayout) inflater.inflate(R.layout.progress_layout, null);
        progressLayoutTV = (TrTextView) progressLayout.findViewById(R.id.progress_textview);
        progressCountdownTV = (TrTextView) progressLayout.findViewById(R.id.progress_countdown);
        fadingTV = (TrTextView) progressLayout.findViewById(R.id.progress_fading_tv);
        fadingProgressLayout = (RelativeLayout) progressLayout.findViewById(R.id.progress_fading_container);
        progressBar = (ProgressBar) progressLayout.findViewById(R.id.progress_progressbar);

        // Panel with driver details and ETA. showJobInfo shows it only while the map fragment is
        // visible.
        driverPanelLayout = (DriverPanelRelativeLayout) findViewById(R.id.jm_driver_panel_layout);

        /* Add buttons to the action button wrapper object. */
        actionBtnWrap = (LinearLayout) findViewById(R.id.jm_submit_btn_wrap);

        // The only action this listener takes on a data change is to re-evaluate the summary
        // fragment's save button, if that fragment is attached. Reset and car class changes are
        // ignored.
        reservationListener = new Reservation.ReservationListener() {

            @Override
            public void onReservationReset() {
            }

            @Override
            public void onReservationDataChanged(Reservation.ReservationDataType type) {
                Logger.print(TAG, "reservationListener.onReservationDataChanged() was called for type = " + type);

                /* Enable save reservation / order ride button. */
                FragmentManager fm = getSupportFragmentManager();
                ReservationSummaryFragment2 frag = (ReservationSummaryFragment2) fm.findFragmentByTag(ReservationSummaryFragment2.TAG);
                if (frag != null) {
                    frag.setSaveReservationButton();
                }
            }

            @Override
            public void onCarClassChanged(CarClassObj carClass) {
            }
        };

        // Attached only after every early return above. onDestroy removes it.
        reservation.addReservationListener(reservationListener);

    }

    /**
     * Builds the toolbar title from the formatted job id and the status title. For example, with a
     * job id formatted as "123" and a status title "Car assigned", the title is "#123 - Car
     * assigned". When isDial7 is true and the ride is looking for a driver, the number is left
     * out.
     */
    private void setTitleGen() {
        String jobIdStr = ReservationUtils.getFormattedJobId(this, reservation);
        boolean dial7 = AppState.getInitParameters(this).isDial7();
        boolean lookingForADriver = reservation != null && reservation.getStatus() != null
                && reservation.getStatus() == Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER;
        
        // when dial7 and 'looking for a driver' --- do not show ride's number from this page
        String status = reservation.getStatus().getTitle(dial7);
        toolbarLayout.setActionBarTitle((dial7 && lookingForADriver ? "" : "#" + jobIdStr + " - ") + status);
        // The text gets smaller for long status titles: 24 characters or more use 11, shorter ones
        // use 14.
        toolbarLayout.setToolbarTitleTextSize(status.length() > 23 ? 11.0f : 14.0f);
    }

    /**
     * Inflates the job menu. It relies on item 0 being the map/details toggle, which is labelled
     * with the view it switches to, then applies status-based visibility.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.jobmap, menu);
        optionsMenu = menu;

        /* Show the option menu items. */
        menu.getItem(0).setVisible(true);

        /*
         * Set the title of the options menu item. If the JobMapFragment is visible, then the menu item title should read
         * as "Details", otherwise the menu item title should read as "Map".
         */
        if (isMap) {
            menu.getItem(0).setTitle("Details");
            setMenuItemIcon(true);
        } else {
            menu.getItem(0).setTitle("Map");
            setMenuItemIcon(false);
        }

        // Messaging the driver is hidden when isConnectedToAleph is true. setViews applies the
        // same rule through its messageDriver argument.
        if (AppState.getInitParameters(this).isConnectedToAleph()) {
            MenuItem item = menu.findItem((R.id.action_message_driver));
            if (item != null) {
                item.setVisible(false);
            }
        }

        // The dispatcher call item follows the isShowCallBaseIconOnMainScreen setting.
        if (!AppState.getInitParameters(this).isShowCallBaseIconOnMainScreen()) {
            MenuItem item = menu.findItem((R.id.action_call_dispatcher));
            if (item != null) {
                item.setVisible(false);
            }

        }

        // setViews runs again here because earlier calls from onResume can happen before the menu
        // exists, and setMenuVisibility does nothing without a menu.
        if (reservation != null) {
            setViews(reservation);
        }

        return true;
    }

    /**
     * Handles each menu action. Unknown items go to the superclass, and the method returns its
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int itemId = item.getItemId();

        // Up navigation finishes directly when Config.NEW_UI is set, and otherwise goes through
        // onBackPressed.
        if (itemId == android.R.id.home) {
            if (Config.NEW_UI) {
                this.finish();
            } else {
                this.onBackPressed();
            }
        } else if (itemId == R.id.action_show_details) {

            // Flips the view first, so the branch below builds the fragment for the new state and
            // labels the item with the state it would switch to next.
            isMap = !isMap;

            if (isMap) {

                // Replaces rather than adds, so only one fragment sits in the frame. The custom
                // animations slide the new view in from the bottom.
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_bottom, R.anim.stay, R.anim.stay, R.anim.go_to_bottom)
                        .replace(R.id.jm_framelayout, AppFragmentFactory.getJobMapFragment(reservation), JobMapFragment.TAG).commit();
                optionsMenu.getItem(0).setTitle("Details");
                optionsMenu.getItem(0).setEnabled(false);
                setMenuItemIcon(true);
            } else {

                // The factory result is checked by type before the ride is set on it, then placed
                // under the summary tag that other methods search for.
                Fragment fragment = AppFragmentFactory.getReservationSummaryFragment2(IReservationButton.ReservationButtonType.NOW, true);
                if(fragment instanceof ReservationSummaryFragment2){
                    ((ReservationSummaryFragment2) fragment).setReservation(reservation);
                }

                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_bottom, R.anim.stay, R.anim.stay, R.anim.go_to_bottom)
                        .replace(R.id.jm_framelayout, fragment, ReservationSummaryFragment2.TAG).commit();

                optionsMenu.getItem(0).setTitle("Map");
                optionsMenu.getItem(0).setEnabled(false);
                setMenuItemIcon(false);
            }

            /* Update the options menu for the new fragment. */
            setViews(reservation);
            
        } else if (itemId == R.id.action_cancel_ride) {
            // Cancels only after the user confirms in CancelJobDlg.
            cancelDialog = new CancelJobDlg(this);
            cancelDialog.show(new CancelJobDlg.Callback() {

                @Override
                public void onOk() {
                    try {
                        // The overlay goes up before the asynchronous call. Each outcome below,
                        // including the exception path, hides it again.
                        showProgress("Cancelling ride", 0, null);
                        ReservationUtils.cancelReservation(reservation, new ReservationUtils.CancelHandler() {

                            @Override
                            public void onSuccess(Ws_Base result) {
                                // A null or empty error string counts as success. The ride is then
                                // marked cancelled, saved locally, and its calendar event removed.
                                if (result.getError() == null || result.getError().isEmpty()) {

                                    reservation.setStatus(Reservation.ReservationStatus.CANCELLED);
                                    DbProvider db = new DbProvider(JobMapActivity.this);
                                    db.saveReservation(reservation);
                                    hideProgress();

                                    // Removes the calendar entry either through the saved Google
                                    // account or, when none is saved, from the local record only.
                                    deleteGoogleCalendarEvent();

                                } else {
                                    if(JobMapActivity.this != null) ToastUtils.showError(JobMapActivity.this, "Can't cancel ride",
                                            Toast.LENGTH_SHORT);
                                    hideProgress();
                                }
                            }

                            @Override
                            public void onError(String msg) {
                                new MessageDlg(JobMapActivity.this).show("Error", "Can't cancel ride ");
                                hideProgress();
                            }

                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        new MessageDlg(JobMapActivity.this).show("Error", "Can't cancel ride ");
                        hideProgress();
                    }

                };

                @Override
                public void onCancel() {

                }
            });

        } else if (itemId == R.id.action_call_dispatcher) {

            // Dials only when the init parameters hold a dispatch number that is not blank.
            Ws_InitParam ip = AppState.getInitParameters(this);

            if (ip != null && ip.getDispatchPhoneNumber() != null && !ip.getDispatchPhoneNumber().trim().isEmpty()) {
                DeviceUtils.callNumber(this, ip.getDispatchPhoneNumber());
            }

        } else if (itemId == R.id.action_call_driver) {

            // Dials only when the assigned car's info holds a non-empty driver cell number.
            if (reservation != null && reservation.getJobInfo() != null && reservation.getJobInfo().getCarInfo() != null
                    && reservation.getJobInfo().getCarInfo().getDriverCell() != null
                    && !reservation.getJobInfo().getCarInfo().getDriverCell().isEmpty()) {

                DeviceUtils.callNumber(this, reservation.getJobInfo().getCarInfo().getDriverCell());
            }

        } else if (itemId == R.id.action_message_driver) {
            // Asks for free text and sends it with the car's company, affiliate billing and car
            // ids so it reaches the assigned driver.
            new QuestionDlg(this).show("Message", "Message for driver", new QuestionDlg.Callback() {
                @Override
                public void onOk(String msg) {
                    // An empty or null message gets an error toast and is not sent.
                    if (msg == null || msg.isEmpty()) {
                        ToastUtils.showError(JobMapActivity.this, "Message can not be empty", Toast.LENGTH_SHORT);
                        return;
                    }
                    Ws_CarInfoExt car = reservation.getJobInfo().getCarInfo();
                    MsgUtils.sendMessageToDriver(DeviceUtils.getDeviceId(JobMapActivity.this), reservation.getJobId(), reservation.getCustId(),
                            car.getCompId(), car.getAffBlngId(), car.getCarId(), msg, new MsgUtils.SendMessageToDriverCallback() {
                                @Override
                                public void onSuccess() {
                                    ToastUtils.showNotification(JobMapActivity.this, "Message sent", Toast.LENGTH_SHORT);
                                }

                                @Override
                                public void onError(String errMsg) {
                                    ToastUtils.showError(JobMapActivity.this, errMsg, Toast.LENGTH_SHORT);
                                }
                            });
                }
            });
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Stops monitor updates while the screen is not in front, and clears isStarted so a progress
     * timeout no longer re-shows the overlay.
     */
    @Override
    public void onPause() {
        super.onPause();
        ReservationMonitor monitor = AppState.getReservationMonitor(getApplicationContext());
        monitor.removeReservation(reservation, reservationMonitorListener);
        isStarted = false;
    }

    /**
     * Set while a rating dialog is open or being submitted. It is cleared on resume and when
     * submitting throws.
     */
    private boolean isRatingRunning = false;

    /**
     * Opens the rating dialog at most once at a time. On OK it sends the rating, saves the rated
     * ride, fetches the job again, saves that copy, updates the on-screen reservation in place and
     * refreshes the visible fragment.
     */
    public void showRateRide(final Reservation r) {
        if (!isRatingRunning) {
            isRatingRunning = true;
            SetRideRatingDlg dlg = new SetRideRatingDlg(this);
            dlg.show(new SetRideRatingDlg.Callback() {
                @Override
                public void onOk(int newRating, String comment, Double gratuityAmount, double gratuityPercentage) {

                    try {
                        ReservationUtils.rateReservation(r, newRating, comment, gratuityPercentage, gratuityAmount,
                                new ReservationUtils.RateReservationCallback() {

                                    @Override
                                    public void onSuccess(Reservation ratedReservation) {
                                        /* Save the reservation to the local db. */
                                        DbProvider db = new DbProvider(JobMapActivity.this);
                                        db.saveReservation(ratedReservation);
                                        if(JobMapActivity.this != null) ToastUtils.showNotification(JobMapActivity.this, "Ride %d is rated",
                                                Toast.LENGTH_SHORT, ratedReservation.getJobId());
                                        /* Get the job and refresh the reservation. */
                                        ReservationUtils.GetJob(JobMapActivity.this, DeviceUtils.getDeviceId(JobMapActivity.this),
                                                r.getCustId(), r.getJobId(), new ReservationUtils.GetJobCallback() {

                                            @Override
                                            public void onSuccess(Ws_JobObj jobObj) {
                                                if (jobObj != null) {
                                                    // A new Reservation built from the fetched job is
                                                    // what gets saved. The activity's own instance is
                                                    // updated in place on the next step, so listeners
                                                    // and fragments holding it see the change.
                                                    Reservation updatedReservation = new Reservation(JobMapActivity.this, jobObj);
                                                    DbProvider db = new DbProvider(JobMapActivity.this);
                                                    db.saveReservation(updatedReservation);

                                                    reservation.updateReservation(jobObj);

                                                    // Fragment updates are posted to the main thread
                                                    // through handler.
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            /* Update the fragment. */
                                                            if (isMap) {
                                                                ((JobMapFragment) AppFragmentFactory.getJobMapFragment(r)).updateData();
                                                            } else {
                                                                Fragment fragment = AppFragmentFactory.getReservationSummaryFragment2(false);
                                                                if (fragment instanceof ReservationSummaryFragment2) {
                                                                    ((ReservationSummaryFragment2) fragment).updateData(r);
                                                                }
                                                            }
                                                        }
                                                    });

                                                }
                                            }

                                            @Override
                                            public void onError(String msg) {
                                                if(JobMapActivity.this != null) ToastUtils.showError(JobMapActivity.this, "Can not load ride",
                                                        Toast.LENGTH_SHORT);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(Reservation r, String msg) {
                                        new MessageDlg(JobMapActivity.this).show("Error", "Can not rate ride " + msg);
                                    }
                                });
                    } catch (Exception e) {
                        // Clearing the flag on failure lets a later monitor update or resume offer
                        // the rating again.
                        new MessageDlg(JobMapActivity.this).show("Error", "Can not rate ride " + e.getMessage());
                        e.printStackTrace();
                        isRatingRunning = false;
                    }
                }
            }, false, r);
        }
    }

    /**
     * Clears the rating guard so a finalized, unrated ride can prompt again after the user
     * returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        isRatingRunning = false;
        handleOnResumeAndRequestRide();
    }

    /**
     * Marks the activity started, re-registers with the monitor, requests fresh job info for the
     * route and rating check, refreshes views, and two seconds later decides whether the
     * request-in-progress overlay applies.
     */
    private void handleOnResumeAndRequestRide() {
        isStarted = true;
        // During a reorder, the old ride is neither monitored nor queried.
        if (reservation != null && !isReorderingRide) {
            ReservationMonitor monitor = AppState.getReservationMonitor(getApplicationContext());

            monitor.addReservation(reservation, reservationMonitorListener);

            try {
                // The second argument tells getReservationInfo whether the job is already
                // finished, computed as false when there is no job info.
                ReservationUtils.getReservationInfo(reservation, reservation.getJobInfo() != null
                        && reservation.getJobInfo().isFinished(), new ReservationUtils.ReservationInfoCallback() {

                    @Override
                    public String getSource() {
                        return TAG;
                    }

                    @Override
                    public void onSuccess(Reservation r, Ws_JobInfo jobInfo) {
                        Logger.print(TAG, "r = " + r + ", jobInfo = " + jobInfo);
                        if (jobInfo != null) {
                            // A route needs at least two points. Shorter lists are not passed to
                            // the summary fragment.
                            if (jobInfo.getLatLngList() != null && jobInfo.getLatLngList().size() >= 2) {

                                FragmentManager fm = getSupportFragmentManager();
                                ReservationSummaryFragment2 frag = (ReservationSummaryFragment2) fm
                                        .findFragmentByTag(ReservationSummaryFragment2.TAG);
                                if (frag != null) {
                                    frag.setLatLngListForReservation(jobInfo.getLatLngList());
                                }
                            }

                            // Covers a ride that was finalized while the screen was away, so the
                            // rating prompt appears without waiting for a monitor update.
                            if (!r.isRated() && jobInfo.isJobFinalized()) {
                                showRateRide(r);
                            }
                        }
                    }

                    @Override
                    public void onError(Reservation r, String msg) {
                    }
                });
            } catch (JSONException e) {
                // continue
                e.printStackTrace();
            }
        }

        setViews(reservation);

        // The two-second delay lets the state settle before choosing the overlay. For example, an
        // airport pickup still looking for a driver shows "Requesting a car" only once the
        // customer has arrived, and a regular pickup in that status always does.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                /*
                 * If the reservation is looking for a driver and it is an airport pickup which the customer has arrived
                 * or if it is a regular (not an airport pickup reservation), then show the fading requesting a car
                 * progress overlay.
                 */
                if (reservation != null
                        && reservation.getStatus() == Reservation.ReservationStatus.LOOKING_FOR_A_DRIVER
                        && (reservation.isAirportPU() && reservation.isCustomerArrived() || !reservation.isAirportPU())) {

                    // The fading overlay is not shown when isDial7 is true. The else branch still
                    // hides any other progress.
                    if (!AppState.getInitParameters(JobMapActivity.this).isDial7()) {
                        showFadingProgress("Requesting a car", 1000);
                    }

                } else {
                    hideProgress();
                }
            }
        }, 2000);
    }

    /**
     * Shows the driver panel with r's data only when r is non-null and the map fragment is
     * attached and visible. Otherwise it hides the panel, which is why callers pass null for
     * statuses without a driver.
     */
    private void showJobInfo(Reservation r) {

        FragmentManager fm = getSupportFragmentManager();
        JobMapFragment frag = (JobMapFragment) fm.findFragmentByTag(JobMapFragment.TAG);

        if (r != null && frag != null && frag.isVisible()) {

            if (driverPanelLayout != null) {
                Logger.print(TAG, "showProgerss doing things");
                driverPanelLayout.setData(r);
                driverPanelLayout.setVisibility(View.VISIBLE);
            }

        } else {

            if (driverPanelLayout != null) {
                driverPanelLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Detaches both listeners before the activity is destroyed, so neither the reservation nor the
     * monitor keeps calling into it.
     */
    @Override
    public void onDestroy() {
        ReservationMonitor monitor = AppState.getReservationMonitor(getApplicationContext());
        Logger.print(TAG, "reservation in activity " + (reservation == null ? "null" : "exist"));
        if (reservation != null) {
            Logger.print(TAG, "REMOVE RES LISTENER in DESTROY");
            reservation.removeReservationListener(reservationListener);
            monitor.removeReservation(reservation, reservationMonitorListener);
        }

        super.onDestroy();
    }

    /**
     * Makes r the current ride, hides the map/details toggle for cancelled and dropped-off rides,
     * refreshes the title, and sets the driver panel and menu items for the status.
     */
    private void setViews(Reservation r) {

        reservation = r;

        /*
         * For orders that have a done status of CANCELLED or DROPPED_OFF, hide the menu item to show details or show
         * the map (change from map to details or details to map).
         */
        if (reservation != null && optionsMenu != null && optionsMenu.getItem(0) != null) {
            /* Hide the option menu if it is visible. */
            if (reservation.getStatus() == Reservation.ReservationStatus.CANCELLED
                    || reservation.getStatus() == Reservation.ReservationStatus.DROPPED_OFF) {
                optionsMenu.getItem(0).setVisible(false);
            } else {
            	/* Show the option menu. */
                optionsMenu.getItem(0).setVisible(true);
            }
        }

        if (!isReorderingRide) setTitleGen();

        // The four menu flags are call driver, call dispatcher, message driver and cancel.
        // Example, CAR_ASSIGNED: panel shown, call driver on, dispatcher per
        // isShowCallBaseIconOnMainScreen, messaging unless isConnectedToAleph, and cancel per
        // isShowCancelCarAssigned.
        switch (r.getStatus()) {
        case FUTURE_SUBMITTED:
            showJobInfo(null);
            setMenuVisibility(false, AppState.getInitParameters(this).isShowCallBaseIconOnMainScreen(), false, true);
            break;
        case ON_LOCATION:
            showJobInfo(r);
            // ON_LOCATION follows CAR_ASSIGNED, except that the cancel item follows the
            // isShowCancelCarOnLocation setting instead.
            setMenuVisibility(true, AppState.getInitParameters(this).isShowCallBaseIconOnMainScreen(), !AppState
                    .getInitParameters(this).isConnectedToAleph(), AppState.getInitParameters(this)
                    .isShowCancelCarOnLocation());
            break;
        case LOOKING_FOR_A_DRIVER:
            showJobInfo(null);
            setMenuVisibility(false, AppState.getInitParameters(this).isShowCallBaseIconOnMainScreen(), false, true);
            break;
        case CAR_ASSIGNED:
            showJobInfo(r);
            setMenuVisibility(true, AppState.getInitParameters(this).isShowCallBaseIconOnMainScreen(), !AppState
                    .getInitParameters(this).isConnectedToAleph(), AppState.getInitParameters(this)
                    .isShowCancelCarAssigned());
            break;
        // Once the passenger is picked up the panel stays, but calling the driver, messaging and
        // cancelling are hidden.
        case PICKED_UP:
            showJobInfo(r);
            setMenuVisibility(false, AppState.getInitParameters(this).isShowCallBaseIconOnMainScreen(), false, false);
            break;
        // Finished rides hide every action in the menu, and the driver panel.
        case DROPPED_OFF:
            showJobInfo(null);
            setMenuVisibility(false, false, false, false);
            break;
        case NEW:
            showJobInfo(null);
            setMenuVisibility(false, AppState.getInitParameters(this).isShowCallBaseIconOnMainScreen(), false, true);
            break;
        case CANCELLED:
            showJobInfo(null);
            setMenuVisibility(false, false, false, false);
            break;
        // Any other status leaves the panel and menu as they were.
        default:
            break;
        }
    }

    /**
     * Matches items by id rather than position, so menu order does not matter. Items other than
     * these four keep their visibility. With no menu yet, it only logs.
     */
    private void setMenuVisibility(boolean callDriver, boolean callDispatcher, boolean messageDriver, boolean cancelJob) {
        if (optionsMenu == null) {
            Logger.print(TAG, "setMenuVisibility() was called for menu = null");
        } else {
            for (int i = 0; i < optionsMenu.size(); i++) {
                MenuItem item = optionsMenu.getItem(i);
                int itemId = item.getItemId();
                if (itemId == R.id.action_call_driver) {
                    item.setVisible(callDriver);
                } else if (itemId == R.id.action_call_dispatcher) {
                    item.setVisible(callDispatcher);
                } else if (itemId == R.id.action_message_driver) {
                    item.setVisible(messageDriver);
                } else if (itemId == R.id.action_cancel_ride) {
                    item.setVisible(cancelJob);
                }
            }
        }
    }

    /**
     * Switches back to the map only from the summary, and only for rides past NEW and
     * FUTURE_SUBMITTED. It first removes the summary's action buttons.
     */
    @Override
    public void showJobMap(Reservation reservation) {
        if (!isMap && reservation.getStatus() != Reservation.ReservationStatus.NEW
                && reservation.getStatus() != Reservation.ReservationStatus.FUTURE_SUBMITTED) {
            removeAllActionButtons();
            isMap = true;
            optionsMenu.getItem(0).setTitle("Details");
            setMenuItemIcon(true);
            Fragment f = AppFragmentFactory.getJobMapFragment(reservation);
            getSupportFragmentManager().beginTransaction().replace(R.id.jm_framelayout, f, JobMapFragment.TAG).commit();
        }
    }

    @Override
    public void openSummary(Reservation reservation) {

    }

    @Override
    public void openMiscCharge(Reservation reservation) {

    }

    /**
     * Stores the callback for onActivityResult, then opens the address search. The showAirportTab
     * flag is not forwarded.
     */
    @Override
    public void showSelectAddress(Location location, boolean enterAirline, boolean showAirportTab,
                                  IReservationActivity.SelectAddressCallback callback) {
        this.selectAddressCallback = callback;
        startAddressSearchActivity(location, enterAirline);
    }

    /**
     * The location is passed only when present. AddressSearchActivity always receives the
     * enterAirline flag.
     */
    private void startAddressSearchActivity(Location location, boolean enterAirline) {
        Bundle args = new Bundle();
        if (location != null) {
            args.putParcelable("location", location);
        }

        args.putBoolean("enterAirline", enterAirline);

        ActivityUtils.startActivity(this, AddressSearchActivity.class, args, true, ADDRESS_SEARCH_ACTIVITY);
    }

    /**
     * Stores the callback and opens FOPActivity2. Account mode also sends the account name. The
     * result comes back under PAYMENT_OPTIONS_ACTIVITY.
     */
    @Override
    public void showPaymentOptions(IReservationActivity.PaymentOptionsCallback callback, boolean selectPaymentForAccount,
                                   boolean continueRequestingCarAfterFinish, String acctName) {
        this.paymentOptionsCallback = callback;

        Bundle args = new Bundle();
        args.putInt(FOPActivity2.MODE, selectPaymentForAccount ? FOPActivity2.MODE_SELECT_FOP_FOR_ACCOUNT : FOPActivity2.MODE_SELECT);
        if (selectPaymentForAccount) {
            args.putString(FOPActivity2.ACCT_NAME, acctName);
        }

        ActivityUtils.startActivity(this, FOPActivity2.class, args, true, PAYMENT_OPTIONS_ACTIVITY);
    }

    /**
     * Sends child activity results to the stored callbacks or to the calendar helpers. Any non-OK
     * result is ignored without calling a callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case ADDRESS_SEARCH_ACTIVITY: {
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                // The address comes back as JSON and is parsed into Ws_Address before the callback
                // gets it.
                if (data.hasExtra("address")) {
                    String jsonAddress = data.getStringExtra("address");
                    Ws_Address addr = GsonUtils.fromJson(jsonAddress, Ws_Address.class);

                    if (selectAddressCallback != null) {
                        selectAddressCallback.onAddress(addr);
                    }
                }
                break;
            }

            case PAYMENT_OPTIONS_ACTIVITY: {
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                // A plain card id takes precedence. The account path applies only when the result
                // carries no card id and does carry both the account payment id and the account
                // JSON.
                if (data.hasExtra(FOPActivity2.ID)) {
                    long id = data.getLongExtra(FOPActivity2.ID, -1);
                    DbProvider db = new DbProvider(this);
                    PaymentObj obj = db.getPaymentObjById(id);

                    // The callback fires only when the id matches a stored payment record.
                    if (paymentOptionsCallback != null && obj != null) {
                        paymentOptionsCallback.onCreditCardSelected(obj);
                    }
                } else if(data.hasExtra(FOPActivity2.ACCT_PAYMENT_ID) && data.hasExtra(FOPActivity2.WS_MOBILE_ACCT_JSON)){
                    long id = data.getLongExtra(FOPActivity2.ACCT_PAYMENT_ID, -1);
                    DbProvider db = new DbProvider(this);
                    PaymentObj obj = db.getPaymentObjById(id);

                    Ws_MobileAccount acct = null;
                    // A JSON parse failure leaves acct null, so onAccountSelected is not called.
                    try {
                        acct = GsonUtils.fromJson(data.getStringExtra(FOPActivity2.WS_MOBILE_ACCT_JSON), Ws_MobileAccount.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (paymentOptionsCallback != null && obj != null && acct != null) {
                        paymentOptionsCallback.onAccountSelected(acct, obj);
                    }
                }

                break;
            }

            // Account picker result. googleCalendarState, set before the picker opened, decides
            // whether an event is created or updated. DELETE state does nothing here.
            case GoogleCalendarUtils.REQUEST_ACCOUNT_PICKER:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getExtras() != null) {
                        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        if (accountName != null) {
                            if (googleCalendarState == GoogleCalendarUtils.GoogleCalendarState.CREATE) {
                                GoogleCalendarUtils.checkOAuthAuthorizationAndCreateGoogleCalendarEvent(this, accountName, reservation,
                                        new GoogleCalendarUtils.GoogleCalendarCallback() {

                                            @Override
                                            public void onSuccess() {

                                            }

                                            @Override
                                            public void onFailure(String message) {

                                            }
                                        });
                            } else if (googleCalendarState == GoogleCalendarUtils.GoogleCalendarState.UPDATE) {
                                GoogleCalendarUtils.checkOAuthAuthorizationAndUpdateGoogleCalendarEvent(this, accountName, reservation,
                                        new GoogleCalendarUtils.GoogleCalendarCallback() {

                                            @Override
                                            public void onSuccess() {

                                            }

                                            @Override
                                            public void onFailure(String message) {

                                            }
                                        });
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads a 150dp square PNG for the toggle item. If that load returns null, it uses the
     * recolored bundled drawable. True selects the details icon, false the map icon.
     */
    private void setMenuItemIcon(Boolean isDetailsIcon) {
        if (isDetailsIcon) {
            final Bitmap icon = IconUtils.loadIcon(getApplicationContext(), "show_details_icon.png", (int) DisplayUtils.dp2pixel(this, 150), (int) DisplayUtils.dp2pixel(this, 150), IconUtils.ScaleMode.EXACTLY);
            if (icon != null) {
                optionsMenu.getItem(0).setIcon(new BitmapDrawable(icon));
            } else {
                optionsMenu.getItem(0).setIcon(IconUtils.recolorIcon(getApplicationContext(), R.drawable.show_details_icon));
            }
        } else {
            final Bitmap icon = IconUtils.loadIcon(getApplicationContext(), "show_map_icon.png", (int) DisplayUtils.dp2pixel(this, 150), (int) DisplayUtils.dp2pixel(this, 150), IconUtils.ScaleMode.EXACTLY);
            if (icon != null) {
                optionsMenu.getItem(0).setIcon(new BitmapDrawable(icon));
            } else {
                optionsMenu.getItem(0).setIcon(IconUtils.recolorIcon(getApplicationContext(), R.drawable.show_map_icon));
            }
        }
    }

    /**
     * Frame that holds the map or summary fragment.
     */
    @Override
    public int getMainFragmentId() {
        return R.id.jm_framelayout;
    }

    @Override
    public void showBackButton(boolean show) {
    }

    /**
     * Tells the summary fragment found by its tag that misc charges were chosen.
     */
    @Override
    public void onMiscChargesAccepted(List<Ws_MiscCharge> miscCharges) {
        FragmentManager fm = getSupportFragmentManager();
        ReservationSummaryFragment2 frag = (ReservationSummaryFragment2) fm.findFragmentByTag(ReservationSummaryFragment2.TAG);

        frag.setMiscChargesSelected();
    }

    /**
     * Root layout that AbstractProgressActivity uses for its overlays.
     */
    @Override
    protected RelativeLayout getRootLayout() {
        return rootLayout;
    }

    /**
     * Overlay inflated in onCreate.
     */
    @Override
    protected RelativeLayout getProgressLayout() {
        return progressLayout;
    }

    @Override
    protected TrTextView getProgressLayoutTV() {
        return progressLayoutTV;
    }

    @Override
    protected TrTextView getProgressCountdownTV() {
        return progressCountdownTV;
    }

    /**
     * Appends a full-width, 50dp-high button. With a 10dp margin, only the first button gets a top
     * margin; later ones sit 10dp below the previous one through its bottom margin.
     */
    @Override
    public TrButton addActionButton(String text, View.OnClickListener l) {
        final Context context = this;

        TrButton btn = new TrButton(this);
        btn.setOnClickListener(l);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) DisplayUtils.dp2pixel(JobMapActivity.this, 50f));

        int margin = (int) DisplayUtils.dp2pixel(JobMapActivity.this, 10f);
        lp.setMargins(margin, actionBtnWrap.getChildCount() > 0 ? 0 : margin, margin, margin);

        btn.setLayoutParams(lp);

        Typeface font = RobotoTypefaceManager.obtainTypeface(this, RobotoTypefaceManager.ROBOTO_MEDIUM);

        btn.setTrText(text);
        btn.setTextAppearance(context, R.style.ButtonStyle_ActionButton_Text);
        btn.setTypeface(font);
        btn.setBackgroundResource(R.drawable.selector_button_background_company);

        actionBtnWrap.addView(btn);

        return btn;
    }

    @Override
    public void removeActionButton(Button b) {
        actionBtnWrap.removeView(b);
    }

    @Override
    public void removeAllActionButtons() {
        actionBtnWrap.removeAllViews();
    }

    /**
     * Starts a reorder. It stops monitoring the passed ride and sets a "Confirmation" title that
     * setViews keeps while isReorderingRide is true.
     */
    @Override
    public void orderRidePressed(Reservation reservation) {
        isReorderingRide = true;
        ReservationMonitor monitor = AppState.getReservationMonitor(getApplicationContext());
        monitor.removeReservation(reservation, reservationMonitorListener);

        if (toolbarLayout != null) {
            toolbarLayout.setActionBarTitle("Confirmation");
            toolbarLayout.setToolbarTitleTextSize(20.0f);
        }
    }

    @Override
    public void rideRequested(Reservation reservation) {
        // Ends reorder mode. addReservationToMonitor only acts while reorder mode is on, so a call
        // after this one does nothing.
        isReorderingRide = false;
    }

    @Override
    public void resetReservation() {
    }

    @Override
    public Reservation getReservation() {
        return reservation;
    }

    @Override
    public void setReservation(Reservation r) {
    }

    @Override
    public void enableDrawer(boolean enable) {
    }

    @Override
    public void blockChildViews(boolean block, boolean withAnimation) {
    }

    @Override
    public void enableToolBarCallButton(boolean enable) {
    }

    /**
     * Blank messages are dropped. A missing or empty title falls back to "Error".
     */
    @Override
    public void showMessage(String title, String msg) {
        if (msg == null || msg.trim().isEmpty()) {
            return;
        }

        if (title == null || title.isEmpty()) {
            new MessageDlg(this).show("Error", msg);
        } else {
            new MessageDlg(this).show(title, msg);
        }
    }

    @Override
    public void addReservationToMonitor(Reservation r) {
        // Only during a reorder: adopts the new ride as current, updates currentJobId and the
        // title, and starts monitoring it.
        if (isReorderingRide) {
            this.reservation = r;
            currentJobId = reservation.getJobId();
            isReorderingRide = false;

            setTitleGen();

            ReservationMonitor monitor = AppState.getReservationMonitor(this);
            monitor.addReservation(r, reservationMonitorListener);
        }
    }

    // -------------------CALENDAR---------------------------------------------

    private GoogleCalendarUtils.GoogleCalendarState googleCalendarState = null;
    
    /**
     * Offers to save a future, non-ASAP ride to Google Calendar when the feature is on and no
     * calendar record exists for the job.
     */
    public void showGoogleCalendarQuestionDlg() {
        if (AppState.getInitParameters(this).isUseGoogleCalendar()
                && !reservation.isASAP()
                && reservation.getStatus() == Reservation.ReservationStatus.FUTURE_SUBMITTED) {
            final DbProvider mDbProvider = new DbProvider(this);
            if (!mDbProvider.doesGoogleCalendarEventExistByJobId(reservation.getJobId())) {
                QuestionYesNoDlg questionDlg = new QuestionYesNoDlg(this);
                questionDlg.show("Add to Google Calendar", "Save this ride in Google Calendar?", new QuestionYesNoDlg.Callback() {
                    @Override
                    public void onOk() {
                        createGoogleCalendarEvent();
                    }

                    @Override
                    public void onCancel() {
                        // Declining stores a record with empty fields, so the existence check
                        // above stops asking for this job.
                        mDbProvider.saveGoogleCalendarEvent(reservation.getJobId(), null, null, null);
                    }
                });
            }
        }
    }

    /**
     * Records the CREATE state before opening the account picker, so the picker's result creates
     * the event.
     */
    public void createGoogleCalendarEvent() {
        if (AppState.getInitParameters(this).isUseGoogleCalendar()) {
            googleCalendarState = GoogleCalendarUtils.GoogleCalendarState.CREATE;
            chooseGoogleAccountForCalendarEvent();
        }
    }

    /**
     * Uses the account saved for this ride, and opens the picker only when none is saved. The
     * UPDATE state tells onActivityResult to update the event.
     */
    public void updateGoogleCalendarEvent() {
        if (AppState.getInitParameters(this).isUseGoogleCalendar()) {
            googleCalendarState = GoogleCalendarUtils.GoogleCalendarState.UPDATE;
            String accountName = GoogleCalendarUtils.getGoogleAccountNameForReservation(this, reservation);
            if (accountName == null || accountName.isEmpty()) {
                chooseGoogleAccountForCalendarEvent();
            } else {
                GoogleCalendarUtils.checkOAuthAuthorizationAndUpdateGoogleCalendarEvent(this, accountName, reservation,
                        new GoogleCalendarUtils.GoogleCalendarCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure(String message) {

                    }
                });
            }

        }
    }

    /**
     * With no saved account, only the local calendar record is removed. Otherwise the event is
     * deleted through that account.
     */
    public void deleteGoogleCalendarEvent() {
        if (AppState.getInitParameters(this).isUseGoogleCalendar()) {
            googleCalendarState = GoogleCalendarUtils.GoogleCalendarState.DELETE;
            String accountName = GoogleCalendarUtils.getGoogleAccountNameForReservation(this, reservation);
            if (accountName == null || accountName.isEmpty()) {
                GoogleCalendarUtils.deleteGoogleEventFromSQLiteDB(this, reservation);
            } else {
                GoogleCalendarUtils.checkOAuthAuthorizationAndDeleteGoogleCalendarEvent(this, accountName, reservation,
                        new GoogleCalendarUtils.GoogleCalendarCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure(String message) {

                    }
                });
            }

        }
    }

    /**
     * The picker lists only "com.google" accounts. Its result returns to onActivityResult under
     * REQUEST_ACCOUNT_PICKER.
     */
    public void chooseGoogleAccountForCalendarEvent() {
        Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                new String[]{"com.google"}, false, null, null, null, null);
        startActivityForResult(intent, GoogleCalendarUtils.REQUEST_ACCOUNT_PICKER);
    }

    /**
     * Fading overlay views used by showFadingProgress in the base class.
     */
    @Override
    protected TrTextView getFadingTV() {
        return fadingTV;
    }

    @Override
    protected ProgressBar getProgressBar() {
        return progressBar;
    }

    @Override
    protected RelativeLayout getFadingProgressLayout() {
        return fadingProgressLayout;
    }

    /**
     * Null until onCreateOptionsMenu has run.
     */
    @Override
    public Menu getMenu() {
        return optionsMenu;
    }

    @Override
    public void openJobList() {
    }
}
