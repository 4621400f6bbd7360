/*
 * Runs the ride-booking screen. A map fragment fills one container, a summary or misc-charge
 * fragment can be stacked over it, and there is a navigation drawer plus a toolbar whose first
 * menu item calls or texts the dispatcher or driver. onCreate loads the reservation for a job id
 * passed in the launching intent from the local database, or makes a new one. onResumeFragments
 * re-adds the map fragment if it is missing and applies any ride picked for reordering. Fragments
 * call back through the activity interfaces to open overlays, block input, count progress requests
 * and start the payment, profile and job-list screens, whose results come back through
 * onActivityResult by request code.
 */
package com.sellarel.jlimomapprototype.activity.reservation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.DebugActivity;
import com.sellarel.jlimomapprototype.activity.FOPActivity2;
import com.sellarel.jlimomapprototype.activity.FeedbackActivity;
import com.sellarel.jlimomapprototype.activity.IFragmentContainerActivity;
import com.sellarel.jlimomapprototype.activity.SettingsActivity;
import com.sellarel.jlimomapprototype.activity.WebViewActivity;
import com.sellarel.jlimomapprototype.activity.joblist.JobListActivity2;
import com.sellarel.jlimomapprototype.activity.profile.ProfileActivityUtils;
import com.sellarel.jlimomapprototype.adapter.MenuOption;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.dialog.CheckCompanyAccountDlg;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.dialog.QuestionDlg;
import com.sellarel.jlimomapprototype.dialog.QuestionYesNoDlg;
import com.sellarel.jlimomapprototype.dialog.StringListDlg;
import com.sellarel.jlimomapprototype.fragment.AppFragmentFactory;
import com.sellarel.jlimomapprototype.fragment.BackButtonEventHandler;
import com.sellarel.jlimomapprototype.fragment.MiscChargeOptionsFragment;
import com.sellarel.jlimomapprototype.fragment.NavigationDrawerFragment;
import com.sellarel.jlimomapprototype.fragment.reservation.ReservationMapFragment;
import com.sellarel.jlimomapprototype.fragment.reservation.ReservationMapFragmentNewUI;
import com.sellarel.jlimomapprototype.fragment.reservation.ReservationSummaryFragment2;
import com.sellarel.jlimomapprototype.utils.ActivityUtils;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.MsgUtils;
import com.sellarel.jlimomapprototype.utils.PaymentUtils;
import com.sellarel.jlimomapprototype.utils.ValidationUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.database.obj.PaymentObj;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.view.ToolbarLayout;
import com.sellarel.jlimomapprototype.view.mainscreen.IReservationButton;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.Ws_InitParam;
import com.sellarel.ws.obj.Ws_MiscCharge;
import com.sellarel.ws.obj.car.Ws_CarInfoExt;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;
import com.sellarel.ws.obj.profile.Ws_Profile;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.Arrays;
import java.util.List;

public class ReservationActivity2 extends ActionBarActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        IReservationActivity,
        MiscChargeOptionsFragment.MiscChargeOptionCallback,
        IFragmentContainerActivity,
        IProgressActivity2,
        ICustomReservationActivity {
    /**
     * Serves as both the log tag and the prefix for the action and job-id extra keys, so those
     * keys are unique to this class.
     */
    public static final String TAG = ReservationActivity2.class.getCanonicalName();
    public static final String ACTION = ReservationActivity2.TAG + ".Action";

    /**
     * String job id for passing through intent to activity controlled this reservation
     */
    public static final String JOB_ID = ReservationActivity2.TAG + ".JobId";
    /**
     * These three strings are both the labels shown in the call/text picker and the values the
     * picker callback matches against, so changing one changes both.
     */
    public static final String CALL_DRIVER = "Call Driver";
    public static final String CALL_DISPATCHER = "Call Dispatcher";
    public static final String TEXT_DRIVER = "Text Driver";
    /**
     * Set true in onResume and false in onPause, so other code can tell whether this screen is in
     * the foreground.
     */
    public static boolean isStarted = false;
    public final static String LATEST_RESERVATION_STATUS_TITLE = "LAST_RESERVATION_STATUS_TITLE";
    /**
     * Put into the payment-options request bundle and read back from the result intent in
     * onActivityResult, where it decides whether to call continueAction on the stored callback.
     */
    public static final String CONTINUE_REQUESTING_CAR_AFTER_FINISH_ACCOUNT_SELECTION = "CONTINUE_REQUESTING_CAR_AFTER_FINISH_ACCOUNT_SELECTION";
    /**
     * Request codes passed to startActivity for results; each one selects a branch in
     * onActivityResult, so they must stay distinct.
     */
    private static final int PAYMENT_OPTIONS_ACTIVITY = 2;
    private static final int HANDLE_NO_PROFILE_ON_DEVICE_CODE = 3;
    public static final int JOB_LIST_ACTIVITY = 4;
    /**
     * Points at this activity only between onResume and onPause; outside that window getInstance
     * returns null.
     */
    private static IReservationActivity instance = null;
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment navigationDrawerFragment;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private ToolbarLayout toolbarLayout;
    private Menu optionsMenu;
    private SmoothProgressBar progressBar;
    /**
     * Number of outstanding showProgress calls not yet matched by hideProgress; the bar is visible
     * while it is above zero.
     */
    private int progressCounter = 0;
    /**
     * The blocking overlay is drawn in semi-transparent white when input is blocked and fully
     * transparent when not; only the non-animated path of blockChildViews uses these colors.
     */
    private final int BLOCK_VIEW_BLOCKED_COLOR = Color.parseColor("#aaffffff");
    private final int BLOCK_VIEW_UNBLOCKED_COLOR = Color.parseColor("#00ffffff");
    /**
     * Nesting depth of blockChildViews(true) calls; only the first block and the last unblock
     * change the overlay.
     */
    private int blockCount=0;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it touch views on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Stored by showPaymentOptions and invoked from onActivityResult when the payment screen
     * returns, so only the most recent caller is notified.
     */
    private PaymentOptionsCallback paymentOptionsCallback = null;
    private Reservation reservation = null;
    /**
     * Tracks whether the summary overlay is on the back stack; checked by openSummary,
     * onBackPressed and the home button.
     */
    private boolean isSummaryOpen = false;
    /**
     * Tracks whether the misc-charge overlay is on the back stack; cleared by back or by
     * onMiscChargesAccepted.
     */
    private boolean isMiscChargeOpen = false;
    /**
     * One-shot flag: set when a job chosen from the list is loaded, passed to the new-UI map
     * fragment in onResumeFragments, then reset there.
     */
    private boolean isFromJobList = false;


    /**
     * A cloned reservation picked for reordering in the job list; onActivityResult only stores it,
     * and onResumeFragments applies it through reorderRide and then clears it.
     */
    private Reservation reorderRideReservation = null;

    /**
     * Returns null whenever the activity is paused, so callers must check for null.
     */
    public static IReservationActivity getInstance() {
        return instance;
    }

    @Override
    public Reservation getReservation() {
        return reservation;
    }

    @Override
    public void setReservation(Reservation reservation) {
        setReservation(reservation,false);
    }

    /**
     * The flag is consumed once in onResumeFragments, so a reservation set with true only marks
     * the next fragment resume as coming from the job list.
     */
    protected void setReservation(Reservation reservation, boolean isFromJobList) {
        this.isFromJobList = isFromJobList;
        this.reservation = reservation;
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.print(TAG, "onCreate was called");

        // The layout must contain the toolbar layout, the block view, the drawer, the progress bar
        // and the reservation_fragment container that are looked up below.
        setContentView(R.layout.activity_main2);

        toolbarLayout = (ToolbarLayout) findViewById(R.id.primary_toolbar_layout);
        toolbar = (Toolbar) toolbarLayout.findViewById(R.id.general_toolbar);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.print(TAG,"Toolbar on click listener was called");
            }
        });

        // The overlay view that blockChildViews fades in and makes clickable to swallow touches
        // aimed at the views beneath it.
        blockView = findViewById(R.id.block_view);

        setSupportActionBar(toolbar);
        // All default action bar parts are turned off; the title and buttons come from the custom
        // ToolbarLayout and the drawer fragment.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setShowHideAnimationEnabled(true);


        //Set up navigation drawer
        navigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Set up the drawer.
        navigationDrawerFragment.setToolbar(toolbar);
        // Kept in a field so enableDrawer and setActionBarTitle can lock and unlock the drawer
        // later.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Hidden and shown only from runnables posted by showProgress and hideProgress.
        progressBar = (SmoothProgressBar) findViewById(R.id.activity_main_progress_bar);

        //get job_id
        int jobId = -1;
        // The job id arrives inside a nested bundle under "ARGS"; if it is missing at any level,
        // jobId stays -1 and a new reservation is made.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle.containsKey("ARGS")) {
                Bundle args = bundle.getBundle("ARGS");
                if (args.containsKey(JOB_ID)) {
                    jobId = args.getInt(JOB_ID);
                }
            }
        }

        //hide notification from the statusbar
        if (jobId > 0) {
            // The job id doubles as the notification id, so opening a job clears its status-bar
            // notification.
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(jobId);
        }

        //create new reservation or open existing from database
        if (jobId > 0) {
            // Loads the stored reservation for this job and the current customer; if the lookup
            // returns null, the check below falls back to a new reservation.
            DbProvider db = new DbProvider(this);
            Reservation res = db.getReservation(jobId, AppState.getCurrentProfile(this).getCustId());
            setReservation(res);
        }

        if (getReservation() == null) {
            setReservation(Reservation.createNewReservation(this));
        }

        // The map fragment is given the listener and the current reservation and is added under
        // its own tag, so onResumeFragments can find it by tag and avoid adding a second one.
        reservationMapFragment = AppFragmentFactory.getReservationMapFragment(this,reservationMapListener,false, getReservation());
        getSupportFragmentManager().beginTransaction().add(R.id.reservation_fragment, reservationMapFragment,reservationMapFragment.getFragmentTag()).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.print(TAG, "onResume was called");

        // The drawer header name joins the first and last names, skipping nulls: first "Ann" with
        // last null gives "Ann", first null with last "Lee" gives " Lee", with a leading space.
        Ws_Profile profile = AppState.getCurrentProfile(ReservationActivity2.this);
        if (profile != null) {
            if (navigationDrawerFragment != null){
                String custName = ((profile.getNameFirst() == null) ? "" : profile.getNameFirst()) +
                        ((profile.getNameLast() == null) ? "" : ( " "+profile.getNameLast()));
                navigationDrawerFragment.setCustNameTV(custName);
            }
        }

        //redirect user to profile activity if aleph login or a profile is required and the profile has no valid email
        if (AppState.getInitParameters(this).isUseAlephLogin() ||
                AppState.getInitParameters(this).isRequireProfileForWork()) {
            // The profile screen is opened when there is no profile, the customer id is not
            // positive, or the email is missing or fails validation; this check runs on every
            // resume until the profile is valid.
            if (profile == null || profile.getCustId() <= 0 || profile.getEmail() == null || !ValidationUtils.isEmailValid(profile.getEmail())) {
                Bundle bundle = new Bundle();
                if (AppState.getInitParameters(this).isUseAlephLogin()) {
                    bundle.putBoolean(ProfileActivityUtils.SHOW_ALEPH_MESSAGE, true);
                }
                ActivityUtils.startActivity(this, ProfileActivityUtils.getProfileActivityClass(), bundle);
            }
        }

        // Guards against a null reservation, since onResumeFragments and the menu code call
        // getReservation() without checking it.
        if (getReservation() == null) {
            setReservation(Reservation.createNewReservation(this));
        }

        // Published only now, so getInstance and isStarted reflect a fully resumed activity.
        instance = this;
        isStarted = true;

        // First-run setup is offered only to devices without a customer id; for the Legend
        // configuration the user is asked about a charge account, and every way out of the dialogs
        // turns the first-run flag off so the question is not asked again.
        if (DeviceUtils.isFirstRun(this)) {
            if(profile == null || profile.getCustId() <= 0) {
                if (AppState.getInitParameters(this).isLegend()) {
                    QuestionYesNoDlg yesNoDlg = new QuestionYesNoDlg(this);
                    yesNoDlg.show("Account set up", "Are you charge account user?", false, new QuestionYesNoDlg.Callback() {
                        @Override
                        public void onOk() {
                            CheckCompanyAccountDlg checkDialog = new CheckCompanyAccountDlg(ReservationActivity2.this);
                            checkDialog.show(new CheckCompanyAccountDlg.Callback() {
                                @Override
                                public void onOk(PaymentUtils.AccountHolder account) {
                                    // A confirmed account becomes the device default, and
                                    // resetReservation rebuilds the reservation so it picks up
                                    // that default payment.
                                    if (account != null) {
                                        DeviceUtils.setAccount(ReservationActivity2.this, account);
                                        resetReservation();
                                        if (ReservationActivity2.this != null) {
                                            ToastUtils.showNotification(ReservationActivity2.this, "Account %s was set as default", Toast.LENGTH_SHORT, account.accountId);
                                        }
                                    }
                                    DeviceUtils.setFirstRunOff(ReservationActivity2.this);
                                }

                                @Override
                                public void onError(String msg) {
                                    DeviceUtils.setFirstRunOff(ReservationActivity2.this);
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                            DeviceUtils.setFirstRunOff(ReservationActivity2.this);
                        }
                    });
                } else {
                    DeviceUtils.setFirstRunOff(this);
                }
            }
        }

    }

    @Override
    public void enableDrawer(boolean enabled) {
        // Unlocked means the hamburger is shown; locked closed shows a back button instead, used
        // while an existing job is displayed.
        if (enabled) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            showBackButton(false);

        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            showBackButton(true);

        }
    }


    private final int BLOCK_ANIMATION_ELEVATION = 170;
    private View blockView;
    private ValueAnimator blockAnimator;
    private ValueAnimator.AnimatorUpdateListener blockAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            blockView.setAlpha(((Integer) valueAnimator.getAnimatedValue()).floatValue() / 255f);
        }
    };


    @Override
    public synchronized void blockChildViews(boolean block, boolean animated) {
        Logger.print(TAG, "blockChildViews block = " + block + " blockCount = " + blockCount);

        // Returns before counting, so calls made before onCreate finds the view do not change
        // blockCount.
        if (blockView == null) {
            return;
        }
        if (block) {
            blockCount++;
        } else {
            blockCount--;
        }
        if ((block && blockCount > 1) || (!block && blockCount > 0)) {
            return;
        }
        if (!block) {
            blockCount = 0;
        }

        if (animated) {
            int _BLOCK_ANIMATION_ELEVATION = -1;
            if (blockAnimator != null && blockAnimator.isRunning()) {
                // A cancelled fade toward blocked that had reached, say, 90 restarts from 90
                // toward 0 instead of snapping to the full value first.
                _BLOCK_ANIMATION_ELEVATION = (int) blockAnimator.getAnimatedValue();
                blockAnimator.cancel();
                blockAnimator = null;
            }
            int startCount;
            if (_BLOCK_ANIMATION_ELEVATION > 0) {
                startCount = _BLOCK_ANIMATION_ELEVATION;
            } else {
                startCount = block ? 0 : BLOCK_ANIMATION_ELEVATION;
            }

            blockAnimator = ValueAnimator.ofInt(startCount, block ? BLOCK_ANIMATION_ELEVATION : 0);
            blockAnimator.addUpdateListener(blockAnimatorUpdateListener);
            blockAnimator.addListener(new BlockAnimatorListener(block));
            blockAnimator.setDuration(100);
            blockAnimator.start();
        } else {
            // The non-animated path sets the background color, while the animated path changes
            // alpha, so both properties together decide how the overlay looks.
            if (blockAnimator != null && blockAnimator.isRunning()) {
                blockAnimator.cancel();
                blockAnimator = null;
            }
            blockView.setBackgroundColor(block ? BLOCK_VIEW_BLOCKED_COLOR : BLOCK_VIEW_UNBLOCKED_COLOR);
            blockView.setClickable(block);
        }
        Logger.print(TAG, "blockChildViews block = " + block + " processed. Current blockCount = " + blockCount);
    }

    @Override
    public void enableToolBarCallButton(boolean b) {
        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.action_call_dispatcher);
            if (item != null) {
                if (b) {
                    setMenuItemIcon();
                } else {
                    optionsMenu.getItem(0).setIcon(R.drawable.white_rectangle);
                }
                item.setEnabled(b);
            }
        }
    }

    /**
     * Keeps the overlay clickable, and so swallowing touches, for the whole fade in either
     * direction; at end or cancel it takes the final state of this run.
     */
    class BlockAnimatorListener implements Animator.AnimatorListener {
        private final boolean block;

        public BlockAnimatorListener(boolean block) {
            this.block = block;
        }

        @Override
        public void onAnimationStart(Animator animator) {
            blockView.setClickable(true);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            blockView.setClickable(block);
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            blockView.setClickable(block);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    }

    /**
     * Handles the picker opened from the toolbar call button. The tapped label chooses the action,
     * and a call is placed only when the number is non-empty.
     */
    private StringListDlg.Callback callOrTextDrvrOrDispCallback = new StringListDlg.Callback() {
        @Override
        public void onOk(int position, String str) {
            if (CALL_DISPATCHER.equals(str)) {
                String dispatchPhoneNumber = getDispatcherPhoneNumber(ReservationActivity2.this);
                if (dispatchPhoneNumber != null && !dispatchPhoneNumber.isEmpty()) {
                    DeviceUtils.callNumber(ReservationActivity2.this, dispatchPhoneNumber);
                }
            } else if (CALL_DRIVER.equals(str)) {
                String driverCellPhone = getDriverPhoneNumber(getReservation());
                if (driverCellPhone != null && !driverCellPhone.isEmpty()) {
                    DeviceUtils.callNumber(ReservationActivity2.this, driverCellPhone);
                }
            } else if (TEXT_DRIVER.equals(str)) {
                QuestionDlg questionDlg = new QuestionDlg(ReservationActivity2.this);
                questionDlg.show("Message", "Message for driver", new QuestionDlg.Callback() {
                    @Override
                    public void onOk(String msg) {
                        if (msg != null && !msg.isEmpty()) {
                            // All the car details are required to send a text; if any is missing,
                            // nothing is sent and no toast is shown.
                            if (ReservationActivity2.this != null && getReservation() != null
                                    && getReservation().getJobObj() != null &&
                                    getReservation().getJobInfo() != null && getReservation().getJobInfo().getCarInfo() != null
                                    && getReservation().getJobInfo().getCarInfo().getCompId() != null
                                    && getReservation().getJobInfo().getCarInfo().getCarId() != null
                                    && getReservation().getJobInfo().getCarInfo().getDriverCell() != null) {
                                MsgUtils.sendMessageToDriver(
                                        DeviceUtils.getDeviceId(ReservationActivity2.this),
                                        getReservation().getJobId(),
                                        getReservation().getCustId(),
                                        getReservation().getJobInfo().getCarInfo().getCompId(),
                                        getReservation().getJobInfo().getCarInfo().getAffBlngId(),
                                        getReservation().getJobInfo().getCarInfo().getCarId(),
                                        msg,
                                        new MsgUtils.SendMessageToDriverCallback() {
                                            @Override
                                            public void onSuccess() {
                                                if (ReservationActivity2.this != null) {
                                                    ToastUtils.showNotification(ReservationActivity2.this, "Message sent", Toast.LENGTH_SHORT);
                                                }
                                            }

                                            @Override
                                            public void onError(String errMsg) {
                                                if (ReservationActivity2.this != null) {
                                                    ToastUtils.showError(ReservationActivity2.this, errMsg, Toast.LENGTH_SHORT);
                                                }
                                            }
                                        });
                            }
                        } else {
                            if (ReservationActivity2.this != null) {
                                ToastUtils.showError(ReservationActivity2.this, "Message can not be empty", Toast.LENGTH_SHORT);
                            }
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onResumeFragments() {
        Logger.print(TAG, "onResumeFragments was called");

        // This factory call with false is used only to set the flag and read the fragment tag; the
        // instance that gets added comes from the second call with true.
        ReservationMapFragment reservationMapFragment = AppFragmentFactory.getReservationMapFragment(this, reservationMapListener, false, reservation);
        if (reservationMapFragment instanceof ReservationMapFragmentNewUI) {
            ((ReservationMapFragmentNewUI) reservationMapFragment).setRideFromTheList(isFromJobList);
        }
        isFromJobList = false;

        // open the fragment if it is not added yet
        if (getSupportFragmentManager().findFragmentByTag(reservationMapFragment.getFragmentTag()) == null) {
            reservationMapFragment = AppFragmentFactory.getReservationMapFragment(this, reservationMapListener, true, reservation);
            getSupportFragmentManager().beginTransaction().add(
                    R.id.reservation_fragment,
                    reservationMapFragment,
                    reservationMapFragment.getFragmentTag()).commit();
        }
        // A job id above zero means an existing job is shown, so the drawer is locked and a back
        // button is shown; a new booking has id zero or less and keeps the drawer.
        if (getReservation().getJobId() > 0) {
            enableDrawer(false);
        } else {
            enableDrawer(true);
        }

        if (reorderRideReservation != null) {
            reorderRide(reorderRideReservation);
            reorderRideReservation = null;
        }
        super.onResumeFragments();
    }


    @Override
    public void onNavigationDrawerItemSelected(int option) {

        MenuOption menuOption = navigationDrawerFragment.getOption(option);
        if (menuOption != null) {
            switch (menuOption.getId()) {
                case NavigationDrawerFragment.MY_TRIPS:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // In the new UI the job list is started for a result and told which
                            // job was on screen, so the choice returns through JOB_LIST_ACTIVITY
                            // in onActivityResult.
                            if (Config.NEW_UI) {
                                Bundle args = null;
                                if (getReservation() != null && getReservation().getJobId() > 0) {
                                    args = new Bundle();
                                    args.putInt(JobListActivity2.CAME_FROM_JOB_ID, getReservation().getJobId());
                                }
                                ActivityUtils.startActivity(ReservationActivity2.this, JobListActivity2.class, args, true, JOB_LIST_ACTIVITY);
                            } else {
                                ActivityUtils.startActivity(ReservationActivity2.this, JobListActivity2.class);
                            }
                        }
                    });
                    break;
                case NavigationDrawerFragment.PROFILE:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onCustNameClicked();
                        }
                    });
                    break;
                case NavigationDrawerFragment.PAYMENT:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ActivityUtils.startActivity(ReservationActivity2.this, FOPActivity2.class);

                        }
                    });
                    break;
                case NavigationDrawerFragment.SUPPORT:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            Bundle bundle = new Bundle();

                            bundle.putString(WebViewActivity.TITLE, "Support");
                            bundle.putString(WebViewActivity.URL, Config.getSupportFileUrl());

                            ActivityUtils.startActivity(ReservationActivity2.this, WebViewActivity.class, bundle);
                        }
                    });
                    break;
                case NavigationDrawerFragment.ABOUT:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Bundle bundle = new Bundle();
                            bundle.putString(WebViewActivity.TITLE, "About");
                            bundle.putString(WebViewActivity.URL, Config.getAboutFileUrl());
                            ActivityUtils.startActivity(ReservationActivity2.this, WebViewActivity.class, bundle);
                        }
                    });
                    break;
                case NavigationDrawerFragment.FEEDBACK:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ActivityUtils.startActivity(ReservationActivity2.this, FeedbackActivity.class);
                        }
                    });
                    break;
                case NavigationDrawerFragment.SETTINGS:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ActivityUtils.startActivity(ReservationActivity2.this, SettingsActivity.class);
                        }
                    });
                    break;
                case NavigationDrawerFragment.TERMS:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Bundle bundle = new Bundle();
                            bundle.putString(WebViewActivity.TITLE, "Terms and Conditions");
                            bundle.putString(WebViewActivity.URL, Config.getTermsFileUrl());
                            ActivityUtils.startActivity(ReservationActivity2.this, WebViewActivity.class, bundle);
                        }
                    });

                    break;
                case NavigationDrawerFragment.NEW_RIDE:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            resetReservation();
                        }
                    });
                    break;
                case NavigationDrawerFragment.DEBUG_MENU:
                    ActivityUtils.startActivity(this, DebugActivity.class);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        this.optionsMenu = menu;

        Logger.print(TAG, "onCreateOptionsMenu was called");

        if (!AppState.getInitParameters(this).isShowCallBaseIconOnMainScreen()) {
            menu.getItem(0).setIcon(R.drawable.white_rectangle);
            menu.getItem(0).setEnabled(false);
        }

        menu.getItem(0).setVisible(true);
        setMenuItemIcon();

        String drvrPhoneNum = getDriverPhoneNumber(getReservation());
        String dispPhoneNum = getDispatcherPhoneNumber(this);


        switch (getCallOptions(AppState.getInitParameters(this))) {
            case CALL_AND_TEXT_DRIVER_AND_CALL_DISPATCHER:
                break;
            case CALL_DRIVER_AND_DISPATCHER:
                break;
            case CALL_DRIVER_ONLY:
                if (drvrPhoneNum == null) {
                    enableToolBarCallButton(false);
                }
                break;
            case CALL_DISPATCHER_ONLY:
                if (dispPhoneNum == null) {
                    enableToolBarCallButton(false);
                }
                break;
            case CALL_AND_TEXT_DRIVER_ONLY:
                break;
            case NONE:
                enableToolBarCallButton(false);
                break;
        }

        return true;
    }

    /**
     * Maps two toolbar flags, plus the texting flag, to a mode. Driver on with dispatcher not
     * disabled gives both, with or without texting. Driver on with dispatcher disabled gives
     * driver only. Driver off with dispatcher allowed gives dispatcher only. Driver off with
     * dispatcher disabled gives NONE.
     */
    private CallOptionsEnum getCallOptions(Ws_InitParam ip) {

        if (ip.isCallDriverFromToolbar() && !ip.isDisableCallDispatcherFromToolBar()) {
            return (ip.isCustCanSendMsgsToDriver()) ? CallOptionsEnum.CALL_AND_TEXT_DRIVER_AND_CALL_DISPATCHER : CallOptionsEnum.CALL_DRIVER_AND_DISPATCHER;
        }
        if (ip.isCallDriverFromToolbar() && ip.isDisableCallDispatcherFromToolBar()) {
            return (ip.isCustCanSendMsgsToDriver()) ? CallOptionsEnum.CALL_AND_TEXT_DRIVER_ONLY : CallOptionsEnum.CALL_DRIVER_ONLY;
        }
        if (!ip.isDisableCallDispatcherFromToolBar() && !ip.isCallDriverFromToolbar()) {
            return CallOptionsEnum.CALL_DISPATCHER_ONLY;
        }
        return CallOptionsEnum.NONE;
    }

    public enum CallOptionsEnum {
        CALL_AND_TEXT_DRIVER_AND_CALL_DISPATCHER,
        CALL_DRIVER_AND_DISPATCHER,
        CALL_DRIVER_ONLY,
        CALL_DISPATCHER_ONLY,
        CALL_AND_TEXT_DRIVER_ONLY,
        NONE
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_call_dispatcher) {


            Ws_InitParam ip = AppState.getInitParameters(this);

            switch (getCallOptions(ip)) {
                case CALL_AND_TEXT_DRIVER_AND_CALL_DISPATCHER:
                    if (getDriverPhoneNumber(getReservation()) == null) {
                        String dispatchPhoneNumber = getDispatcherPhoneNumber(ReservationActivity2.this);
                        if (dispatchPhoneNumber != null && !dispatchPhoneNumber.isEmpty()) {
                            DeviceUtils.callNumber(ReservationActivity2.this, dispatchPhoneNumber);
                        }
                    } else {
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.call_text_driver_layout, R.id.action_text_view, Arrays.asList(CALL_DISPATCHER, CALL_DRIVER, TEXT_DRIVER));
                        new StringListDlg(this).show(adapter, callOrTextDrvrOrDispCallback);
                    }
                    break;
                case CALL_DRIVER_AND_DISPATCHER:
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.call_text_driver_layout, R.id.action_text_view, Arrays.asList(CALL_DISPATCHER, CALL_DRIVER));
                    new StringListDlg(this).show(adapter, callOrTextDrvrOrDispCallback);
                    break;
                case CALL_DRIVER_ONLY:
                    String driverCellPhone = getDriverPhoneNumber(getReservation());
                    if (driverCellPhone != null && !driverCellPhone.isEmpty()) {
                        DeviceUtils.callNumber(ReservationActivity2.this, driverCellPhone);
                    }
                    break;
                case CALL_DISPATCHER_ONLY:
                    String dispatchPhoneNumber = getDispatcherPhoneNumber(ReservationActivity2.this);
                    if (dispatchPhoneNumber != null && !dispatchPhoneNumber.isEmpty()) {
                        DeviceUtils.callNumber(ReservationActivity2.this, dispatchPhoneNumber);
                    }
                    break;
                case CALL_AND_TEXT_DRIVER_ONLY:
                    ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, R.layout.call_text_driver_layout, R.id.action_text_view, Arrays.asList(CALL_DRIVER, TEXT_DRIVER));
                    new StringListDlg(this).show(adapter2, callOrTextDrvrOrDispCallback);
                    break;
                case NONE:

                    break;
            }


            return true;
        }
        if (id == android.R.id.home) {
            if (isSummaryOpen || isMiscChargeOpen) {
                onBackPressed();
            } else {
                // The map fragment returned by the factory is cast to BackButtonEventHandler, so
                // it must implement that interface.
                if(!((BackButtonEventHandler)AppFragmentFactory.getReservationMapFragment(ReservationActivity2.this, false)).onBackButton()){
                    navigationDrawerFragment.openDrawer();
                };
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the configured dispatch number unchanged, or null when it is missing or only
     * whitespace, so callers can test for null.
     */
    private String getDispatcherPhoneNumber(Context context) {
        Ws_InitParam ip = AppState.getInitParameters(context);
        if (ip != null && ip.getDispatchPhoneNumber() != null && !ip.getDispatchPhoneNumber().trim().isEmpty()) {
            return ip.getDispatchPhoneNumber();
        }
        return null;
    }

    /**
     * Gives the driver's cell only while the reservation is in process with a car and the number
     * is not blank; otherwise it returns null, which hides driver options in the menu logic.
     */
    private String getDriverPhoneNumber(Reservation reservation) {
        String driverCellPhone = null;
        if (reservation != null &&
                reservation.getJobInfo() != null &&
                reservation.getJobInfo().getCarInfo() != null) {
            Ws_CarInfoExt car = reservation.getJobInfo().getCarInfo();
            if (car.getDriverCell() != null && !car.getDriverCell().trim().isEmpty()) {
                if(ReservationUtils.isReservationInProcessWithCar(reservation)){
                    driverCellPhone = car.getDriverCell();
                }
            }
        }
        return driverCellPhone;
    }



    @Override
    public void onPause() {
        super.onPause();
        instance = null;
        isStarted = false;
        Logger.print(TAG, "onPause()");
        AppFragmentFactory.getReservationMapFragment(ReservationActivity2.this, false).stopGps();
    }

    /**
     * An open drawer is closed and the press is consumed.
     */
    @Override
    public void onBackPressed() {

        if(navigationDrawerFragment.isDrawerOpen()){
            navigationDrawerFragment.closeDrawer();
            return;
        }

        if (isSummaryOpen) {
            isSummaryOpen = false;
            resetReservation();
            showBackButton(false);
            super.onBackPressed();
        } else if (isMiscChargeOpen) {
            isMiscChargeOpen = false;
            super.onBackPressed();
        } else if (AppFragmentFactory.getReservationSummaryFragment2(false) instanceof BackButtonEventHandler && AppFragmentFactory.getReservationSummaryFragment2(false).isVisible()) {
            if (!((BackButtonEventHandler) AppFragmentFactory.getReservationSummaryFragment2(false)).onBackButton()) {
                resetReservation();
                super.onBackPressed();
            }
        } else if (AppFragmentFactory.getReservationMapFragment(this, false) instanceof BackButtonEventHandler &&
                AppFragmentFactory.getReservationMapFragment(this, false).isVisible()) {
            if(!((BackButtonEventHandler) AppFragmentFactory.getReservationMapFragment(this, false)).onBackButton()){
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }

    }


    public void setActionBarTitle(String title) {
        // A null title marks the main map state: the drawer is unlocked and the call icon shown.
        // Any other title locks the drawer, shows a back button and hides the call icon. Nothing
        // happens before toolbarLayout is set.
        if (toolbarLayout != null) {
            toolbarLayout.setActionBarTitle(title);
            if (title == null) {

                //unlock navigation drawer
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                navigationDrawerFragment.showBackButton(false);

                //add Call menu icon
                if (optionsMenu != null && optionsMenu.getItem(0) != null) {
                    optionsMenu.getItem(0).setVisible(true);
                }

            } else {

                //lock navigation drawer
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                navigationDrawerFragment.showBackButton(true);


                //remove Call menu icon
                if (optionsMenu != null && optionsMenu.getItem(0) != null) {
                    optionsMenu.getItem(0).setVisible(false);
                }
                // Clears the activity title so only the toolbar layout's title is visible.
                setTitle("");

            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Logger.print(TAG, "onSavedInstanceState is called");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.print(TAG, "onActivityResult was called");
        switch (requestCode) {
            case PAYMENT_OPTIONS_ACTIVITY:
                // A card result carries only ID; an account result needs both the
                // payment id and the account JSON.
                if (resultCode == RESULT_OK) {
                    if( data.hasExtra(FOPActivity2.ID)) {
                        long id = data.getLongExtra(FOPActivity2.ID, -1);
                        DbProvider db = new DbProvider(this);
                        PaymentObj obj = db.getPaymentObjById(id);
                        if (paymentOptionsCallback != null && obj != null) {
                            paymentOptionsCallback.onCreditCardSelected(obj);
                        }
                    }
                    else if (data.hasExtra(FOPActivity2.ACCT_PAYMENT_ID) && data.hasExtra(FOPActivity2.WS_MOBILE_ACCT_JSON)) {
                        long id = data.getLongExtra(FOPActivity2.ACCT_PAYMENT_ID, -1);

                        DbProvider db = new DbProvider(this);
                        PaymentObj obj = db.getPaymentObjById(id);

                        Ws_MobileAccount acct = null;
                        try {
                            // If the account JSON fails to parse, acct stays null and the callback
                            // below is skipped.
                            acct = GsonUtils.fromJson(data.getStringExtra(FOPActivity2.WS_MOBILE_ACCT_JSON),Ws_MobileAccount.class);
                        }catch(Exception e){
                            e.printStackTrace();
                        }


                        if (paymentOptionsCallback != null && obj != null && acct != null) {
                            paymentOptionsCallback.onAccountSelected(acct, obj);
                        }

                    }
                    // Checked after either branch, so continueAction runs even when no card or
                    // account was delivered, as long as the flag came back true.
                    if( data.getBooleanExtra(CONTINUE_REQUESTING_CAR_AFTER_FINISH_ACCOUNT_SELECTION, false)){
                        if(paymentOptionsCallback != null){
                            paymentOptionsCallback.continueAction();
                        }
                    }
                }
                break;
            case HANDLE_NO_PROFILE_ON_DEVICE_CODE:
                if (resultCode == RESULT_OK) {
                    // The summary fragment is found by tag; when it is not attached, the profile
                    // result does nothing here.
                    Fragment reservSummary = getSupportFragmentManager().findFragmentByTag(ReservationSummaryFragment2.TAG);
                    if (reservSummary != null) {
                        ((ReservationSummaryFragment2) reservSummary).saveCurrentData();
                    }

                }
                break;


            case JOB_LIST_ACTIVITY:
                if(Config.NEW_UI){
                    if(resultCode==RESULT_OK){
                        // A missing or non-positive job id means the list returned with no job
                        // picked, so a fresh reservation replaces the current one.
                        int jobId = data.getIntExtra("JOB_ID",-1);
                        if(jobId > 0) {
                            DbProvider db = new DbProvider(this);
                            Reservation res = db.getReservation(jobId, AppState.getCurrentProfile(this).getCustId());
                            if(res != null){
                                // Flags are checked in order: a reorder clones the ride, a
                                // reorder-back clones the return trip, PREVIOUS_JOB loads the job
                                // as is, and anything else loads it marked as coming from the
                                // list.
                                if(data.getBooleanExtra("REORDER_RIDE",false)) {
                                    reorderRideReservation = res.cloneReservation();
                                }else if(data.getBooleanExtra("REORDER_RIDE_BACK",false)){
                                    reorderRideReservation = res.cloneReservationBack();
                                }else if(data.getBooleanExtra("PREVIOUS_JOB",false)){
                                    setReservation(res);
                                }else{
                                    setReservation(res,true);
                                }

                            }
                        } else {
                            resetReservation();
                        }
                    }
                }
                break;


        }

    }

    @Override
    public void showJobMap(Reservation reservation) {
        Logger.print(TAG, "showJobMap was called");
    }

    @Override
    public void showSelectAddress(Location location, boolean enterAirline, boolean showAirportTab, IReservationActivity.SelectAddressCallback callback) {
        Logger.print(TAG, "showSelectAddress was called");
    }

    @Override
    public void openSummary(final Reservation reservation) {
        Logger.print(TAG, "openSummary was called");

        // isSummaryOpen guards against adding a second summary. It is set before the runnable is
        // posted, so a second call before the runnable runs is ignored.
        if (isSummaryOpen) {
            return;
        }
        isSummaryOpen = true;

        handler.post(new Runnable() {
            @Override
            public void run() {
                Fragment resFragment = AppFragmentFactory.getReservationSummaryFragment2(IReservationButton.ReservationButtonType.NOW, true);
                if (resFragment instanceof ReservationSummaryFragment2) {
                    ((ReservationSummaryFragment2) resFragment).setReservation(reservation);
                }
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_bottom, R.anim.go_to_bottom, R.anim.stay, R.anim.stay)
                        .add(R.id.reservation_fragment, resFragment, ReservationSummaryFragment2.TAG).addToBackStack(null)
                        .commit();
                isSummaryOpen = true;
            }
        });
    }

    @Override
    public void openMiscCharge(Reservation reservation) {
        if (isMiscChargeOpen) {
            return;
        }
        // The flag stops a second overlay from being added; it is cleared by onBackPressed or
        // onMiscChargesAccepted.
        MiscChargeOptionsFragment miscChargeOptionFragment = (MiscChargeOptionsFragment) AppFragmentFactory.getMiscChargeOptionFragment(reservation);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.reservation_fragment, miscChargeOptionFragment, MiscChargeOptionsFragment.TAG)
                .addToBackStack(null)
                .commit();
        // Added to the back stack, so the default back handling removes the overlay after
        // onBackPressed clears the flag.
        isMiscChargeOpen = true;
    }

    /**
     * Opens profile from Drawer Fragment
     */
    @Override
    public void onCustNameClicked() {
        // The drawer is closed 300 ms after starting the profile screen, so it closes behind the
        // new activity.
        ActivityUtils.startActivity(this, ProfileActivityUtils.getProfileActivityClass());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                navigationDrawerFragment.closeDrawer();
            }
        }, 300);
    }

    @Override
    public void onMiscChargesAccepted(List<Ws_MiscCharge> miscChargeList) {
        // Expects the new-UI map fragment to be attached under its tag, since the result is cast
        // and used without a null check.
        FragmentManager fm = getSupportFragmentManager();
        ReservationMapFragmentNewUI frag = (ReservationMapFragmentNewUI) fm.findFragmentByTag(ReservationMapFragmentNewUI.TAG);
        frag.setMiscChargesSelected(miscChargeList);

        isMiscChargeOpen = false;
    }

    @Override
    public int getMainFragmentId() {
        return R.id.reservation_fragment;
    }

    private ReservationMapFragment reservationMapFragment;


    private ReservationMapFragment.ReservationMapListener reservationMapListener = new ReservationMapFragment.ReservationMapListener() {
        @Override
        public void onMapLoaded() {

        }

        @Override
        public void onCurrentLocationFound() {

        }


        @Override
        public void onSearchBar(Location loc) {
            // The callback, if invoked with an address, sets it on whichever map fragment the
            // factory currently returns.
            showSelectAddress(loc, true, false, new IReservationActivity.SelectAddressCallback() {
                @Override
                public void onAddress(Ws_Address address) {
                    ReservationMapFragment reservationMapFragment = AppFragmentFactory.getReservationMapFragment(ReservationActivity2.this, false);
                    reservationMapFragment.setCurrentAddress(address);
                }
            });
        }

        @Override
        public void onReservationButton(IReservationButton.ReservationButtonType type) {
            Logger.print(TAG, "onReservationButton was called " + ((type==null)?"null":type));
        }

    };

    @Override
    public void showBackButton(boolean show) {
        navigationDrawerFragment.showBackButton(show);
    }

    /**
     * The custom call icon is loaded as a 150 dp square from the named asset. If it cannot be
     * loaded, a recolored built-in phone icon is used; if the base icon is turned off, the blank
     * rectangle is used. optionsMenu must already exist.
     */
    private void setMenuItemIcon() {
        Bitmap bmp = IconUtils.loadIcon(getApplicationContext(), "call_dispatcher_icon.png", (int) DisplayUtils.dp2pixel(this, 150), (int) DisplayUtils.dp2pixel(this, 150), IconUtils.ScaleMode.EXACTLY);
        if (AppState.getInitParameters(this).isShowCallBaseIconOnMainScreen()) {
            if (bmp != null) {
                optionsMenu.getItem(0).setIcon(new BitmapDrawable(bmp));
            } else {
                optionsMenu.getItem(0).setIcon(IconUtils.recolorIcon(getApplicationContext(), R.drawable.phonenumber_icon));
            }
        } else {
            optionsMenu.getItem(0).setIcon(R.drawable.white_rectangle);
        }
    }

    @Override
    public void orderRidePressed(Reservation reservation) {

    }

    @Override
    public void resetReservation() {
        setReservation(Reservation.createNewReservation(this));
        reservationMapFragment.resetReservationFragmentUI();
        if (getReservation() != null) {
            DbProvider db = new DbProvider(this);
            if (db != null) {
                PaymentObj pObj = db.getDefaultPayment(getReservation().getCustId());
                if (pObj != null && PaymentUtils.isAccount(pObj.getPaymentType())) {
                    getReservation().setAccountDispId(pObj.getDisplayStr());
                }
            }
        }
        reservationMapFragment.setReservation(getReservation());
    }

    @Override
    public void rideRequested(Reservation reservation) {

    }

    @Override
    public void showMessage(String title, String message) {
        // A null or blank message shows nothing; a missing or empty title falls back to "Error".
        if (message != null && !message.trim().isEmpty()) {
            if (title != null && !title.isEmpty()) {
                new MessageDlg(this).show(title,message);
            } else {
                new MessageDlg(this).show("Error",message);
            }
        }
    }

    public void hideActionBar() {
        // Slides the toolbar up out of view while the map is being dragged; showActionBar slides
        // it back.
        setMapMoving(true);
    }


    public void showActionBar() {
        setMapMoving(false);
    }

    @Override
    public void addReservationToMonitor(Reservation reservation) {

    }

    @Override
    public Menu getMenu() {
        return optionsMenu;
    }

    @Override
    public void openJobList() {
        // The job list's choice returns through JOB_LIST_ACTIVITY in onActivityResult.
        isFromJobList = false;
        ActivityUtils.startActivity(this, JobListActivity2.class, null, true, JOB_LIST_ACTIVITY);
    }

    @Override
    public void showPaymentOptions(PaymentOptionsCallback callback, boolean selectPaymentForAccount, boolean continueRequestingCarAfterFinish, String acctName) {
        paymentOptionsCallback = callback;
        Bundle bundle = new Bundle();

        bundle.putInt(FOPActivity2.MODE, (selectPaymentForAccount) ? FOPActivity2.MODE_SELECT_FOP_FOR_ACCOUNT : FOPActivity2.MODE_SELECT);

        if(continueRequestingCarAfterFinish){
            bundle.putBoolean(CONTINUE_REQUESTING_CAR_AFTER_FINISH_ACCOUNT_SELECTION, true);
        }

        if (selectPaymentForAccount) {
            bundle.putString(FOPActivity2.ACCT_NAME, acctName);
        }
        ActivityUtils.startActivity(this, FOPActivity2.class, bundle, true, PAYMENT_OPTIONS_ACTIVITY);
    }

    @Override
    public synchronized void showProgress() {
        Logger.print(TAG,"showProgress counter is "+progressCounter);
        progressCounter++;

        if (progressCounter == 1) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.print(TAG, "showing progress");
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
        }

    }

    @Override
    public synchronized  void hideProgress(boolean force) {
        Logger.print(TAG,"hideProgress counter is "+progressCounter);

        if(force || --progressCounter <=0) {
            progressCounter = 0;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.print(TAG, "hiding progress");
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void hideProgress() {
        hideProgress(false);
    }


    /**
     * Unlike the single-argument version, these overloads change only the title and its text size
     * and leave the drawer and call icon alone.
     */
    public void setActionBarTitle(String title, int textSize){
        toolbarLayout.setActionBarTitle(title);
        toolbarLayout.setToolbarTitleTextSize(textSize);
    }

    public void setActionBarTitle(String title, int textSize, Object... params){
        toolbarLayout.setActionBarTitle(title, params);
        toolbarLayout.setToolbarTitleTextSize(textSize);
    }


    private ValueAnimator valueAnimator;
    /**
     * Animates the toolbar's top margin over 200 ms from its current value to minus its height, or
     * back to zero. With a 56 px toolbar, hiding runs the margin from 0 to -56. Any running
     * animation is cancelled first so two animations do not fight over the margin.
     */
    public void setMapMoving(boolean mapMoving){
        float margin = mapMoving ? -toolbarLayout.getHeight() : DisplayUtils.dp2pixel(ReservationActivity2.this, 0);
        if(valueAnimator != null){
            valueAnimator.cancel();
        }
        ObjectAnimator animator = new ObjectAnimator();
        valueAnimator = ObjectAnimator.ofFloat(((RelativeLayout.LayoutParams)toolbarLayout.getLayoutParams()).topMargin,margin);
        valueAnimator.setDuration(200);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)toolbarLayout.getLayoutParams();
                lp.setMargins(lp.leftMargin, ((Float)valueAnimator.getAnimatedValue()).intValue(), lp.rightMargin, lp.bottomMargin);
                toolbarLayout.setLayoutParams(lp);

            }
        });
        valueAnimator.start();

    }

    /**
     * Asks a user with no profile to log in or register; accepting opens the profile screen for a
     * result, and a successful result makes the summary fragment save its data.
     */
    public void handleNoProfileOnDevice() {

        MessageDlg dlg = new MessageDlg(this);
        dlg.show("Warning", Html.fromHtml("You are not registered user for this application. Would you like to login or create new profile?"), "Login or create profile", new MessageDlg.Callback() {
            @Override
            public void onOk() {
                Bundle bundle = new Bundle();
                bundle.putBoolean(ProfileActivityUtils.CHECK_PROFILE_CALLER, true);

                ActivityUtils.startActivity(ReservationActivity2.this, ProfileActivityUtils.getProfileActivityClass(), bundle, true, HANDLE_NO_PROFILE_ON_DEVICE_CODE);
            }

            @Override
            public void onDismiss() {


            }
        });
    }

    /**
     * Marks the clone, makes it the current reservation without the job-list flag, and replaces
     * rather than adds the map fragment, so the old map is swapped for one built around the clone.
     */
    public void reorderRide(Reservation res) {
        Logger.print(TAG,"reorderRide was called");
        res.setCloned(true);
        setReservation(res ,false);

        reservationMapFragment = AppFragmentFactory.getReservationMapFragment(this, reservationMapListener,true, reservation);
        getSupportFragmentManager().beginTransaction().replace(R.id.reservation_fragment, reservationMapFragment,reservationMapFragment.getFragmentTag()).commit();
    }



}
