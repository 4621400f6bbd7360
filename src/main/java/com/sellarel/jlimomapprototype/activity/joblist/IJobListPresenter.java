/*
 * Presenter contract for the job list screen. The activity forwards lifecycle callbacks, back
 * presses, child clicks and scroll events here, and the presenter answers through
 * IJobListActivity.
 */
package com.sellarel.jlimomapprototype.activity.joblist;

import android.content.Intent;
import android.widget.AbsListView;

import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;

public interface IJobListPresenter {

    Reservation getCurrentReservation();
    void setPreviousJobId(int jobId);
    
    //**********
    //LIFE CYCLE METHODS
    //**********
    void onResume();
    void onPause();
    void onActivityResult(int requestCode, int resultCode, Intent data);
    /**
     * True means the presenter handled the press, so the activity skips its default back action.
     */
    boolean onBackButtonPressed();

    //**********
    //LISTENERS
    //**********
    boolean onChildClick(int groupPosition, int childPosition);
    void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

    void removeReservationFromMonitor(Reservation curJob);

}
