/*
 * Drives a paged trip list: onResume, onScroll and the adapter callback all call loadReservations,
 * which fetches LOAD_JOB_COUNT jobs at a time, stores each one locally and appends it to jobList,
 * the list the activity's adapter is created from. Jobs with a status other than NEW, CANCELLED or
 * DROPPED_OFF are registered with the reservation monitor. Its touch events regroup and redraw the
 * list, and onPause unregisters them again. Clicks, activity results and back presses hand a job
 * id back to the calling screen through setResultAndFinish. The loadingReservations flag allows
 * only one page request at a time.
 */
package com.sellarel.jlimomapprototype.activity.joblist;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.widget.AbsListView;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.adapter.joblist.JobListAdapter;
import com.sellarel.jlimomapprototype.adapter.joblist.JobListGroupType;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationMonitor;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
import com.sellarel.ws.obj.job.Ws_JobListObj;
import com.sellarel.ws.obj.job.Ws_JobObj;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

public class JobListPresenter implements IJobListPresenter {

    public static final String TAG = JobListPresenter.class.getCanonicalName();

    /**
     * Page size. A page that comes back with exactly this many jobs makes the result handler pass
     * true to rebuildAdapter.
     */
    private static final int LOAD_JOB_COUNT = 10;

    /**
     * Only results carrying this request code are handled in onActivityResult.
     */
    private static final int ON_TOOLBAR_BACK_PRESSED_REQUEST_CODE = 999;

    /**
     * Bound to the looper of the thread that builds the presenter; callbacks post their view
     * updates through it.
     */
    private final Handler handler = new Handler();

    /**
     * Last clicked reservation. A non-OK activity result refetches it from the server.
     */
    private Reservation currentReservation;

    private IJobListActivity activity;
    /**
     * Null until the first successful load. After that it is the list handed to createAdapter, and
     * each later page is added to it with addAll.
     */
    private List<Reservation> jobList;
    /**
     * Set at the start of loadReservations and cleared only in its success or error callback, so
     * triggers that arrive while a request is pending are dropped.
     */
    private boolean loadingReservations = false;
    /**
     * The lastItem value that last started a load, so repeated scroll events at the same bottom
     * position do not request the same page again.
     */
    private int preLastItem;

    /**
     * Reservations this presenter registered with the monitor, kept so that onPause can unregister
     * them.
     */
    private List<Reservation> monitoredJobList = new ArrayList<>();

    @Inject
    public JobListPresenter(IJobListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount == 0) {
            return;
        }

        // Example: first 3, visible 7, total 10 gives lastItem 10, so the bottom is reached. When
        // the whole list fits on screen (visible equals total), no load starts.
        final int lastItem = firstVisibleItem + visibleItemCount;
        if (lastItem == totalItemCount && preLastItem != lastItem && visibleItemCount != totalItemCount) {

            Logger.print(TAG, "Last item reached");

            try {
                loadReservations(false);
                // Recorded only if loadReservations did not throw, so a failed start can be
                // retried from the same position.
                preLastItem = lastItem;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Oldest request time loaded so far; the next page is requested from it
    private Date maxJobDtm = null;

    /**
     * With last true (from onResume) null is sent instead of maxJobDtm. Results are appended to
     * jobList in both cases.
     */
    private void loadReservations(boolean last) throws Exception {


        if (loadingReservations) {
            return;
        }

        loadingReservations = true;

        // The spinner replaces the list only while nothing is loaded yet. Later pages load behind
        // the visible list.
        if (jobList == null || jobList.isEmpty()) {
            activity.setProgressBarVisible(true);
            activity.setNoTripsFoundTextViewVisible(false);
            activity.setListViewVisible(false);
        }

        ReservationUtils.getJobList(activity.getContext(),
                AppState.getCurrentProfile(activity.getContext()).getCustId(),
                LOAD_JOB_COUNT,
                last ? null : maxJobDtm,
                false,
                new ReservationUtils.GetJobListCallback() {

                    @Override
                    public void onSuccess(Ws_JobListObj res) {

                        List<Reservation> list = saveJobList(res);


                        // saveJobList returns an empty list rather than null, so the second loop
                        // below is also safe on an empty page.
                        if (list != null && !list.isEmpty()) {
                            for (final Reservation r : list) {
                                addReservationToMonitor(r);
                            }

                        }

                        // Keeps the earliest request time ever seen. For example, times 10:00,
                        // 9:00 and 9:30 leave maxJobDtm at 9:00, and it never moves later.
                        for (final Reservation r : list) {
                            if (maxJobDtm == null) {
                                maxJobDtm = r.getReqDatetime();
                            } else if (r.getReqDatetime().before(maxJobDtm)) {
                                maxJobDtm = r.getReqDatetime();
                            }
                        }

                        // The first page creates the adapter and registers the paging callback.
                        // Later pages only grow the same list.
                        if (jobList == null) {
                            jobList = list;
                            activity.createAdapter(jobList);

                            activity.setAdapterCallback(jobListAdapterCallback);
                        } else {
                            jobList.addAll(list);
                        }

                        final int listSize = list.size();
                        // View updates go through the handler rather than running directly inside
                        // the network callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                activity.rebuildAdapter(listSize == LOAD_JOB_COUNT);

                                activity.setProgressBarVisible(false);
                                if (jobList.isEmpty()) {
                                    activity.setNoTripsFoundTextViewVisible(true);
                                } else {
                                    activity.setNoTripsFoundTextViewVisible(false);
                                }
                                activity.redrawListView();
                                activity.expandListView(true);
                                activity.setListViewVisible(true);
                            }
                        });

                        // Cleared before the posted runnable runs, so a new load may start while
                        // this page's view update is still queued.
                        loadingReservations = false;
                    }

                    @Override
                    public void onError(String msg) {
                        activity.showMsg("Can not load job list from server. Please try again later...");

                        activity.setProgressBarVisible(false);

                        // The empty-list message appears only when nothing has been loaded yet, so
                        // an error on a later page keeps the rows already shown.
                        if (jobList == null || jobList.isEmpty()) {
                            activity.setNoTripsFoundTextViewVisible(true);
                        } else {
                            activity.setNoTripsFoundTextViewVisible(false);
                        }
                        loadingReservations = false;
                    }
                });

    }

    /**
     * Converts each server job into a Reservation. A job with job info is passed to
     * ReservationUtils.updateReservation; any other job is saved straight to the database. Every
     * converted job is returned, in server order.
     */
    private List<Reservation> saveJobList(Ws_JobListObj jl) {
        List<Reservation> res = new ArrayList<>();

        if (jl.getJobList() != null && jl.getJobList().size() > 0) {
            DbProvider db = new DbProvider(activity.getContext());


            for (Ws_JobObj job : jl.getJobList()) {
                Reservation r = new Reservation(activity.getContext(), job);


                if(job.getJobInfo()!=null){
                    ReservationUtils.updateReservation(activity.getContext(), r, job.getJobInfo());
                }

                else {
                    db.saveReservation(r);
                }

                res.add(r);

            }
        }

        return res;
    }

    private ReservationMonitor.ReservationMonitorListener reservationMonitorListener = new ReservationMonitor.ReservationMonitorListener() {

        @Override
        public void onReservationChanged(Reservation r) {
            Logger.print(TAG, "onReservationChanged for " + r.getJobId());

        }

        @Override
        public void onReservationTouched(Reservation r) {
            Logger.print(TAG, "onReservationTouched for " + r.getJobId());

            // Only a non-null group leads to a redraw. A reservation that is now in PREVIOUS_TRIPS
            // is also dropped from monitoring.
            final JobListGroupType groupType = activity.fixGroupType(r);
            if (groupType != null) {
                if (groupType == JobListGroupType.PREVIOUS_TRIPS) {
                    AppState.getReservationMonitor(activity.getContext()).removeReservation(r, reservationMonitorListener);
                }

                // The redraw is posted twice, so it runs only after the messages already queued
                // behind the first post.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                activity.redrawListView();
                            }
                        });
                    }
                });
            }
        }

        @Override
        public boolean isReservationChangedByUser() {
            // Always false for this screen.
            return false;
        }

        @Override
        public void onDriverPictureLoaded(Reservation r) {
        }
    };

    private void addReservationToMonitor(Reservation r) {
        // A reservation added twice is also listed twice in monitoredJobList.
        if (r.getStatus()!=Reservation.ReservationStatus.NEW&&r.getStatus()!=Reservation.ReservationStatus.CANCELLED&&r.getStatus()!= Reservation.ReservationStatus.DROPPED_OFF) {
            AppState.getReservationMonitor(activity.getContext()).addReservation(r, reservationMonitorListener);
            monitoredJobList.add(r);
        }
    }

    @Override
    public void removeReservationFromMonitor(Reservation r) {
        AppState.getReservationMonitor(activity.getContext()).removeReservation(r, reservationMonitorListener);
    }

    private JobListAdapter.Callback jobListAdapterCallback = new JobListAdapter.Callback() {

        // Runs alongside onScroll. Both can fire for the same bottom, and the loadingReservations
        // guard absorbs the duplicate request.
        @Override
        public void onLastElementVisible() {
            try {
                loadReservations(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onPause() {

        // Every reservation monitored here since the last pause is unregistered, including ones
        // already removed elsewhere. The reload in onResume registers them again.
        for (Reservation r : monitoredJobList) {
            AppState.getReservationMonitor(activity.getContext()).removeReservation(r, reservationMonitorListener);
        }
        monitoredJobList.clear();
    }

    @Override
    public void onResume() {
        try {
            loadReservations(true);
        } catch (Exception e) {
            activity.showMsg("Can not load job list : " + e.getMessage());
        }
    }


    @Override
    public boolean onChildClick(int groupPosition, int childPosition) {
         // A null item, for example a group header position, makes the click do nothing.
         Reservation tRes = activity.getChildItem(groupPosition, childPosition);
        if (tRes != null) {
            currentReservation = tRes;
             final int jobId = currentReservation.getJobId();

            // The old UI always opens the job. The new UI opens only cancelled or dropped-off
            // jobs; any other job stops being monitored and its id is returned to the caller.
            if (!Config.NEW_UI) {
                activity.showJob(jobId);
            } else {
                if (currentReservation.getStatus() == Reservation.ReservationStatus.CANCELLED || currentReservation.getStatus() == Reservation.ReservationStatus.DROPPED_OFF) {
                    activity.showJob(jobId);
                    return false;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the currentReservation field when the runnable runs, while jobId
                        // was captured at click time.
                        AppState.getReservationMonitor(activity.getContext()).removeReservation(currentReservation, reservationMonitorListener);
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("JOB_ID", jobId);
                        activity.setResultAndFinish(resultIntent, Activity.RESULT_OK);
                    }
                });
            }
        }

        return false;
    }

    @Override
    public Reservation getCurrentReservation() {
        return currentReservation;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With RESULT_OK the new UI forwards a reorder request and the old UI just finishes. Any
        // other result refreshes the clicked job from the server.
        if (requestCode == ON_TOOLBAR_BACK_PRESSED_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (Config.NEW_UI) {
                    if (data != null) {
                        if (data.getBooleanExtra("REORDER_RIDE", false)) {
                            final int jobId = data.getIntExtra("JOB_ID", -1);
                            // The default of -1 means a missing JOB_ID extra fails this check and
                            // nothing is returned.
                            if (jobId > 0) {
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("JOB_ID", jobId);
                                resultIntent.putExtra("REORDER_RIDE", true);
                                activity.setResultAndFinish(resultIntent, Activity.RESULT_OK);
                            }
                        }
                        if (data.getBooleanExtra("REORDER_RIDE_BACK", false)) {
                            final int jobId = data.getIntExtra("JOB_ID", -1);
                            if (jobId > 0) {
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("JOB_ID", jobId);
                                resultIntent.putExtra("REORDER_RIDE_BACK", true);
                                activity.setResultAndFinish(resultIntent, Activity.RESULT_OK);
                            }
                        }
                    }
                } else {
                    activity.finishActivity();
                }
            } else {
                // Nothing can be refreshed without a clicked job that has a positive id.
                if (currentReservation == null || currentReservation.getJobId() <= 0) {
                    return;
                }

                ReservationUtils.GetJob(
                        activity.getContext(),
                        DeviceUtils.getDeviceId(activity.getContext()),
                        AppState.getCurrentProfile(activity.getContext()).getCustId(),
                        currentReservation.getJobId(),
                        new ReservationUtils.GetJobCallback() {
                            @Override
                            public void onSuccess(Ws_JobObj jobObj) {

                                // The old registration is removed before the update. The posted
                                // addReservationToMonitor registers it again only if its new
                                // status is still one that is monitored.
                                AppState.getReservationMonitor(activity.getContext()).removeReservation(currentReservation, reservationMonitorListener);

                                currentReservation.updateReservation(jobObj);
                                DbProvider db = new DbProvider(activity.getContext());
                                db.saveReservation(currentReservation);

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.rebuildAdapter(true);
                                        activity.redrawListView();

                                        addReservationToMonitor(currentReservation);
                                    }
                                });

                            }

                            @Override
                            public void onError(String msg) {

                                Logger.print(TAG, "Error " + msg);
                            }
                        });
            }
        }
    }

    /**
     * Stays -1 until setPreviousJobId is called, and is sent as-is on back.
     */
    private int previousJobId = -1;

    @Override
    public void setPreviousJobId(int jobId) {
        previousJobId = jobId;
    }

    @Override
    public boolean onBackButtonPressed() {

        // Back always finishes with RESULT_OK and PREVIOUS_JOB set, and returns true so the press
        // counts as handled.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("JOB_ID", previousJobId);
        resultIntent.putExtra("PREVIOUS_JOB", true);
        activity.setResultAndFinish(resultIntent, Activity.RESULT_OK);

        return true;
    }

}
