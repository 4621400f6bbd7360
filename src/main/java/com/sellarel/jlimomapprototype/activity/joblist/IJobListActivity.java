/*
 * View contract that the job list presenter drives. The presenter toggles the progress bar,
 * empty-state text and list, builds and refreshes the expandable list adapter, reads rows back by
 * group and child position, and asks the view to open a job or finish. JobListActivity2 implements
 * it and passes itself to JobListModule as this type.
 */
package com.sellarel.jlimomapprototype.activity.joblist;

import android.content.Context;
import android.content.Intent;

import com.sellarel.jlimomapprototype.adapter.joblist.JobListAdapter;
import com.sellarel.jlimomapprototype.adapter.joblist.JobListGroupType;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;

import java.util.List;

public interface IJobListActivity {

    //**********
    //SHOW METHODS
    //**********
    void showJob(int jobId);
    void showMsg(String msg);

    //**********
    //OTHER METHODS
    //**********
    void setResultAndFinish(Intent intent, int resultCode);
    void finishActivity();
    Context getContext();

    //**********
    //UI METHODS
    //**********
    void setProgressBarVisible(boolean visible);
    void setNoTripsFoundTextViewVisible(boolean visible);
    void setListViewVisible(boolean visible);

    //**********
    //ADAPTER METHODS
    //**********
    void createAdapter(List<Reservation> jobList);
    /**
     * In JobListActivity2, createAdapter must run before this and the adapter methods below, which
     * use the adapter without a null check.
     */
    void setAdapterCallback(JobListAdapter.Callback jobListAdapterCallback);

    //**********
    //ADAPTER VIEW METHODS
    //**********
    void rebuildAdapter(boolean addProgressGroup);
    void redrawListView();
    void expandListView(boolean expand);

    //**********
    //OTHER GETTERS & SETTERS
    //**********
    JobListGroupType fixGroupType(Reservation reservation);
    /**
     * Returns null when no adapter exists yet or the position holds no child.
     */
    Reservation getChildItem(int groupPosition, int childPosition);

}
