/*
 * Shows the current customer's trips in an expandable list and pages them in from the server ten
 * at a time. onResume calls loadReservations, which fetches a page, turns it into stored
 * Reservation objects through saveJobList, registers the active ones with the shared reservation
 * monitor, and tracks the oldest request time in maxJobDtm so the next page can start from it.
 * Scrolling to the bottom, or the adapter's callback, asks for the next page, and the
 * loadingReservations flag keeps only one request in flight. A tapped trip either opens
 * JobMapActivity or hands its id back to the caller. onActivityResult passes reorder results on or
 * fetches the tapped job again, and onPause unregisters everything this screen registered with the
 * monitor.
 */
package com.sellarel.jlimomapprototype.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.JobMapActivity;
import com.sellarel.jlimomapprototype.adapter.joblist.JobListAdapter;
import com.sellarel.jlimomapprototype.adapter.joblist.JobListGroupType;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.utils.ActivityUtils;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationMonitor;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
import com.sellarel.jlimomapprototype.view.ToolbarLayout;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.ws.obj.job.Ws_JobListObj;
import com.sellarel.ws.obj.job.Ws_JobObj;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JobListActivity extends ActionBarActivity {
    public final static String TAG = JobListActivity.class.getCanonicalName();
    private ToolbarLayout toolbarLayout;
    private Toolbar toolbar;

    private ExpandableListView listView;
    private JobListAdapter adapter;
    private ProgressBar progressBar;
    private TrRobotoTextView noTripsFoundTV;
    /**
     * Earliest request time among all loaded reservations, used as the paging cursor; it stays
     * null until the first page with entries arrives.
     */
    private Date maxJobDtm = null;
    /**
     * Stays null until the first successful load, which hands it to the new adapter; later pages
     * are appended to this same list.
     */
    private List<Reservation> jobList;
    /**
     * Page size; a page that comes back with exactly this many entries is taken as a sign that
     * more may follow.
     */
    private static final int LOAD_JOB_COUNT = 10;
    /**
     * Created with the activity on the main thread, so every post() below runs its view work
     * there.
     */
    private Handler handler = new Handler();
    /**
     * Volatile because it is cleared inside server callbacks; while it is set, further calls to
     * loadReservations return at once.
     */
    private volatile boolean loadingReservations = false;
    private Reservation currentReservation;
    /**
     * Reservations this screen added to the monitor, kept so onPause can remove exactly these.
     */
    private List<Reservation> monitoredJobList = new ArrayList<>();
    /**
     * Request code for JobMapActivity; onActivityResult handles only results that carry it.
     */
    private static final int ON_TOOLBAR_BACK_PRESSED_REQUEST_CODE = 999;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_list);

        toolbarLayout = (ToolbarLayout) findViewById(R.id.primary_toolbar_layout);
        toolbar = (Toolbar) toolbarLayout.findViewById(R.id.general_toolbar);
        toolbarLayout.setActionBarTitle("Trips");
        // Tapping anywhere on the toolbar closes the screen.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setSupportActionBar(toolbar);
        // The built-in title is hidden because ToolbarLayout shows "Trips" itself; the up arrow
        // with the custom back icon reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        setTitle("");

        //Listview part

        listView = (ExpandableListView) findViewById(R.id.jl_listview);
        progressBar = (ProgressBar) findViewById(R.id.jl_progressbar);
        noTripsFoundTV = (TrRobotoTextView) findViewById(R.id.jl_not_trips_found);

        // The list stays hidden behind the progress bar until the first page has been bound.
        listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // No expand/collapse arrow is drawn, since group clicks are swallowed below and every
        // group is kept open.
        listView.setGroupIndicator(null);
        listView.setDivider(null);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Bottom position at which a load was last started, so the same bottom does not start
            // it again on every scroll event.
            int preLastItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: firstVisibleItem 5, visibleItemCount 5 and totalItemCount 10 give
                // lastItem 10, which equals the total, so the next page loads once. If all 10 rows
                // fit on screen, visibleItemCount equals totalItemCount and nothing loads from
                // here. preLastItem is updated only when loadReservations did not throw.
                if (totalItemCount != 0) {
                    final int lastItem = firstVisibleItem + visibleItemCount;

                    if (lastItem == totalItemCount) {
                        if (preLastItem != lastItem && visibleItemCount != totalItemCount) { // to avoid multiple calls for last item

                            Logger.print(TAG, "Last item reached");

                            try {
                                loadReservations(false);
                                preLastItem = lastItem;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });

        // override group click so you can't collapse group
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            // Returning true marks the click as handled, so the list never collapses or expands
            // the group.
            public boolean onGroupClick(ExpandableListView parent, final View v, int groupPosition, final long id)
            {
                return true;
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                if (adapter != null && adapter.getChild(groupPosition, childPosition) != null) {
                    final int jobId = adapter.getChild(groupPosition, childPosition).getJob().getJobId();
                    currentReservation = adapter.getChild(groupPosition, childPosition).getJob();
                    // With the old UI every trip opens the map screen. With the new UI only
                    // cancelled or dropped-off trips open it, and any other trip is returned to
                    // the caller as JOB_ID with RESULT_OK.
                    if (!Config.NEW_UI) {
                        showJob(jobId);
                    } else {
                        if (currentReservation.getStatus() == Reservation.ReservationStatus.CANCELLED ||
                                currentReservation.getStatus() == Reservation.ReservationStatus.DROPPED_OFF) {
                            showJob(jobId);
                        } else {
                            // Before leaving, the tapped reservation is removed from the monitor
                            // together with this screen's listener.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppState.getReservationMonitor(JobListActivity.this).removeReservation(currentReservation, reservationMonitorListener);
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("JOB_ID", jobId);
                                    setResult(RESULT_OK, resultIntent);
                                    finish();
                                }
                            });
                        }
                    }
                }

                // Returning false leaves the click unconsumed, so the list's default child-click
                // handling still runs.
                return false;
            }
        });
    }

    /**
     * Ids of zero or below are ignored. Otherwise the job id goes to JobMapActivity under JOB_ID,
     * and the activity is started for a result with ON_TOOLBAR_BACK_PRESSED_REQUEST_CODE.
     */
    private void showJob(final int jobId) {
        if(jobId > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle args = new Bundle();
                    args.putInt("JOB_ID", jobId);
                    AppState.getReservationMonitor(JobListActivity.this).removeReservation(currentReservation, reservationMonitorListener);
                    ActivityUtils.startActivity(JobListActivity.this, JobMapActivity.class, args, true, ON_TOOLBAR_BACK_PRESSED_REQUEST_CODE);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK this screen always finishes. Under the new UI it first copies JOB_ID and
        // the REORDER_RIDE or REORDER_RIDE_BACK flag into its own result. If both flags are set,
        // the second setResult replaces the first. If neither is set, no result is set here.
        if (requestCode == ON_TOOLBAR_BACK_PRESSED_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if(Config.NEW_UI) {
                    if (data.getBooleanExtra("REORDER_RIDE", false)) {
                        int jobId = data.getIntExtra("JOB_ID", -1);
                        if (jobId > 0) {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("JOB_ID", jobId);
                            resultIntent.putExtra("REORDER_RIDE", true);
                            setResult(RESULT_OK, resultIntent);
                        }
                    }

                    if (data.getBooleanExtra("REORDER_RIDE_BACK", false)) {
                        int jobId = data.getIntExtra("JOB_ID", -1);
                        if (jobId > 0) {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("JOB_ID", jobId);
                            resultIntent.putExtra("REORDER_RIDE_BACK", true);
                            setResult(RESULT_OK, resultIntent);
                        }
                    }
                    finish();
                } else finish();
            } else {
                // Any other result code means the user came back to the list, so the tapped job is
                // fetched again from the server. It is taken off the monitor, updated in place,
                // saved, shown again and, depending on its status, registered once more.
                if(currentReservation != null && currentReservation.getJobId() > 0) {
                    ReservationUtils.GetJob(this, DeviceUtils.getDeviceId(this), AppState.getCurrentProfile(this).getCustId(), currentReservation.getJobId(), new ReservationUtils.GetJobCallback() {
                        @Override
                        public void onSuccess(Ws_JobObj job) {
                            AppState.getReservationMonitor(JobListActivity.this).removeReservation(currentReservation, reservationMonitorListener);
                            currentReservation.updateReservation(job);
                            final DbProvider db = new DbProvider(JobListActivity.this);
                            db.saveReservation(currentReservation);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The adapter is rebuilt from the same shared objects, so the
                                    // job updated in place shows its new state.
                                    adapter.rebuildAdapter(true);
                                    adapter.notifyDataSetChanged();
                                    addReservationToMonitor(currentReservation);
                                }
                            });
                        }

                        @Override
                        public void onError(String errorMessage) {
                            Logger.print(TAG, "Error " + errorMessage);
                        }
                    });
                }
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        Logger.print(TAG, "onResume()");
        try {
            // Passing true sends no cursor, so the request starts from the first page.
            loadReservations(true);
        } catch (Exception e) {
            showMsg("Can not load job list : " + e.getMessage());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Logger.print(TAG, "onSavedInstanceState is called");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.print(TAG, "onPause was called");

        // Every reservation registered here is unregistered when the screen pauses, and the list
        // is emptied; the reload in onResume registers them again.
        for (Reservation r : monitoredJobList) {
            AppState.getReservationMonitor(this).removeReservation(r, reservationMonitorListener);
        }
        monitoredJobList.clear();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.print(TAG, "onStop was called");
    }

    /**
     * Asks the server for up to LOAD_JOB_COUNT jobs. With reload true no cursor is sent; otherwise
     * maxJobDtm is sent, so the page starts at the oldest trip already shown. The call does
     * nothing while an earlier request is still pending.
     */
    private void loadReservations(boolean reload) throws Exception {
        if (!loadingReservations) {
            loadingReservations = true;

            // The full-screen spinner appears only when nothing is shown yet; later pages load
            // under a list that stays visible.
            if(jobList == null || jobList.isEmpty()) {
                progressBar.setVisibility(View.VISIBLE);
                noTripsFoundTV.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
            }

            ReservationUtils.getJobList(this, AppState.getCurrentProfile(this).getCustId(), LOAD_JOB_COUNT, reload ? null : maxJobDtm, false, new ReservationUtils.GetJobListCallback() {
                @Override
                public void onSuccess(Ws_JobListObj res) {
                    final List<Reservation> list = saveJobList(res);
                    for (Reservation r : list) {
                        addReservationToMonitor(r);
                    }

                    // Keeps the earliest request time seen so far. Example: if maxJobDtm is null
                    // and a page has 10:00, 9:00 and 8:00, maxJobDtm ends at 8:00, and the next
                    // page is requested from 8:00.
                    for (Reservation r : list) {
                        if (maxJobDtm == null) {
                            maxJobDtm = r.getReqDatetime();
                        } else {
                            if (r.getReqDatetime().before(maxJobDtm)) {
                                maxJobDtm = r.getReqDatetime();
                            }
                        }
                    }

                    // The first success builds the adapter and attaches the scroll-end callback.
                    // Later successes only append, and the posted rebuild below then shows the new
                    // rows.
                    if(jobList == null) {
                        jobList = list;
                        adapter = new JobListAdapter(JobListActivity.this, jobList);
                        adapter.setCallback(jobListAdapterCallback);
                        listView.setAdapter(adapter);
                    } else {
                        jobList.addAll(list);
                    }

                    // A full page of 10 gives rebuildAdapter true, and a short page such as 7
                    // gives false.
                    final int listSize = list.size();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.rebuildAdapter(listSize == LOAD_JOB_COUNT);
                            progressBar.setVisibility(View.GONE);
                            if(jobList.isEmpty()) {
                                noTripsFoundTV.setVisibility(View.VISIBLE);
                            } else {
                                noTripsFoundTV.setVisibility(View.GONE);
                            }
                            adapter.notifyDataSetChanged();
                            // Every group is expanded after each rebuild, because users cannot
                            // open groups themselves.
                            for (int i=0; i < adapter.getGroupCount(); i++) {
                                listView.expandGroup(i);
                            }

                            listView.setVisibility(View.VISIBLE);
                        }
                    });

                    // The guard is cleared as soon as the data is merged, while the posted view
                    // update may still be waiting to run.
                    loadingReservations = false;
                }

                @Override
                public void onError(String errorMessage) {
                    // Clearing the guard lets a later scroll or onResume try again; the empty-list
                    // text shows only if nothing was loaded before.
                    showMsg("Can not load job list from server. Please try again later...");
                    progressBar.setVisibility(View.GONE);
                    if (jobList == null || jobList.isEmpty()) {
                        noTripsFoundTV.setVisibility(View.VISIBLE);
                    } else { noTripsFoundTV.setVisibility(View.GONE); }
                    loadingReservations = false;
                }
            });
        }
    }

    /**
     * New, cancelled and dropped-off trips are not watched. Any other status is added to the
     * monitor and recorded for removal in onPause.
     */
    private void addReservationToMonitor(Reservation r) {
        if (r.getStatus() == Reservation.ReservationStatus.NEW
                || r.getStatus() == Reservation.ReservationStatus.CANCELLED
                || r.getStatus() == Reservation.ReservationStatus.DROPPED_OFF) {
            // do nothing
        } else {
            AppState.getReservationMonitor(this).addReservation(r, reservationMonitorListener);
            monitoredJobList.add(r);
        }
    }

    /**
     * A second trigger for the next page, used by the adapter; the loadingReservations guard keeps
     * it from overlapping with the scroll listener.
     */
    private JobListAdapter.Callback jobListAdapterCallback = new JobListAdapter.Callback() {
        @Override
        public void onLastElementVisible() {
            try {
                loadReservations(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shared by every registration this screen makes, so removeReservation calls elsewhere pass
     * this same listener object.
     */
    private ReservationMonitor.ReservationMonitorListener reservationMonitorListener = new ReservationMonitor.ReservationMonitorListener() {
        @Override
        public void onReservationChanged(Reservation r) {
            Logger.print(TAG, "onReservationChanged for " + r.getJobId());
        }

        @Override
        public void onReservationTouched(Reservation r) {
            Logger.print(TAG, "onReservationTouched for " + r.getJobId());
            // The adapter moves the reservation to the group that fits it now; null means nothing
            // moved and nothing is redrawn. A trip that moves to previous trips stops being
            // watched.
            final JobListGroupType groupType = adapter.fixGroupType(r);
            if (groupType != null) {
                if (groupType == JobListGroupType.PREVIOUS_TRIPS) {
                    AppState.getReservationMonitor(JobListActivity.this).removeReservation(r, this);
                }

                // The refresh is posted twice over, so it runs only after tasks already queued on
                // the main thread, including any queued behind the first post.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        }

        @Override
        public void onDriverPictureLoaded(Reservation r) {

        }

        @Override
        public boolean isReservationChangedByUser() {
            // Always false: this screen never reports a reservation as changed by the user.
            return false;
        }
    };


    /**
     * The toolbar's up arrow is handled as a normal back press, and every other item goes to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * A null message shows nothing; any other message opens a dialog titled "Error".
     */
    private void showMsg(String msg) {
        if (msg != null) {
            new MessageDlg(this).show("Error", msg);
        }
    }

    /**
     * Converts each server job into a Reservation, keeping server order. A null or empty job list
     * returns an empty list without opening the database. Jobs with job info go through
     * ReservationUtils.updateReservation, and the others are saved straight to the database.
     */
    private List<Reservation> saveJobList(Ws_JobListObj jl) {
        List<Reservation> res = new ArrayList<>();
        if (jl.getJobList() != null && jl.getJobList().size() > 0) {
            DbProvider db = new DbProvider(this);

            for (Ws_JobObj job : jl.getJobList()) {
                Reservation r = new Reservation(this, job);
                if (job.getJobInfo() != null) {
                    ReservationUtils.updateReservation(this, r, job.getJobInfo());
                } else {
                    db.saveReservation(r);
                }

                res.add(r);
            }

        }

        return res;
    }
}
