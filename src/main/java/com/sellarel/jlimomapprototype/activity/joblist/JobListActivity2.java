/*
 * Shows reservations in an expandable list and leaves the decisions to an injected presenter.
 * onCreate sets up the toolbar, injects the presenter through a new component built with this
 * activity as the view, reads an optional previous job id, and wires list listeners that forward
 * scrolls and child clicks. The presenter calls back through the IJobListActivity methods to
 * create the adapter, switch between progress bar, empty text and list, and open a job. onResume,
 * onPause, onActivityResult and back presses are passed on to the presenter.
 */
package com.sellarel.jlimomapprototype.activity.joblist;

import android.content.Context;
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

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.JobMapActivity;
import com.sellarel.jlimomapprototype.adapter.joblist.JobListAdapter;
import com.sellarel.jlimomapprototype.adapter.joblist.JobListGroupType;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.utils.ActivityUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.view.ToolbarLayout;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;

import java.util.List;

import javax.inject.Inject;

public class JobListActivity2 extends ActionBarActivity implements IJobListActivity
{
    /**
     * The canonical class name prefixes the extra key below and labels log lines.
     */
    public static final String TAG = JobListActivity2.class.getCanonicalName();
    public static final String CAME_FROM_JOB_ID = TAG + ".CAME_FROM_JOB_ID";

    /**
     * Sent when opening JobMapActivity; the result comes back through onActivityResult to the
     * presenter.
     */
    private static final int ON_TOOLBAR_BACK_PRESSED_REQUEST_CODE = 999;

    //*********************
    //FIELDS
    //*********************
    private int cameFromJobId = -1;

    private Toolbar toolbar;
    private ToolbarLayout toolbarLayout;

    /**
     * Set by JobListActivity2_MembersInjector inside onCreate and null before that, so the
     * listeners and lifecycle methods rely on onCreate having run.
     */
    @Inject
    IJobListPresenter presenter;

    private ExpandableListView listView;
    private ProgressBar progressBar;
    private TrRobotoTextView noTripsFoundTV;
    private JobListAdapter adapter;

    /**
     * Created when the activity is constructed on the main thread, so posted runnables run on the
     * UI thread after the current callback returns.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_list);

        //
        // Init Toolbar
        //
        toolbarLayout = (ToolbarLayout) findViewById(R.id.primary_toolbar_layout);
        toolbar = (Toolbar) toolbarLayout.findViewById(R.id.general_toolbar);
        toolbarLayout.setActionBarTitle("Trips");

        // A tap anywhere on the toolbar closes the screen without setting a result.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        setSupportActionBar(toolbar);
        // ToolbarLayout shows the title, so the action bar's own title is hidden and only the up
        // arrow, drawn with ic_back, remains.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        //
        // Init members
        //
        setTitle("");

        //
        // Dagger 2
        //
        DaggerJobListComponent.builder().jobListModule(new JobListModule(this)).build().inject(this);

        // The presenter was injected just above, before this read, because setPreviousJobId needs
        // it. Each onCreate builds a new component, so a recreated activity gets a new presenter.
        // The extras sit in a nested bundle under "ARGS".
        Bundle extras = getIntent().getBundleExtra("ARGS");
        if (extras != null && extras.containsKey(CAME_FROM_JOB_ID))
        {
            cameFromJobId = extras.getInt(CAME_FROM_JOB_ID);

            // cameFromJobId stays -1 when the extra is absent. A stored value of 0 or below is
            // kept locally but never reaches the presenter.
            if (cameFromJobId > 0)
                presenter.setPreviousJobId(cameFromJobId);
        }

        //**********
        //INITIALIZE VIEWS
        //**********
        listView = (ExpandableListView) findViewById(R.id.jl_listview);
        progressBar = (ProgressBar) findViewById(R.id.jl_progressbar);
        noTripsFoundTV = (TrRobotoTextView) findViewById(R.id.jl_not_trips_found);

        //**********
        //LIST VIEW PROPERTIES & LISTENERS
        //**********
        listView.setVisibility(View.GONE);
        // Starts in the loading state, with the list hidden until the presenter switches views.
        progressBar.setVisibility(View.VISIBLE);
        // Hides the default expand arrow and the row dividers.
        listView.setGroupIndicator(null);
        listView.setDivider(null);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Passes the raw positions and counts through unchanged.
                presenter.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        // group clicks are consumed so groups cannot be collapsed by the user
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The presenter's return value tells the list whether the click was consumed.
                return presenter.onChildClick(groupPosition, childPosition);
            }
        });


    }
    /**
     * Ids of 0 or below are ignored. The work is posted to the handler so it runs after the
     * current callback finishes. Inside, the current reservation is removed from monitoring before
     * JobMapActivity starts with the id under "JOB_ID" and request code 999.
     */
    public void showJob(final int jobId)
    {
        if (jobId > 0)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle args = new Bundle();
                    args.putInt("JOB_ID", jobId);
                    presenter.removeReservationFromMonitor(presenter.getCurrentReservation());
                    ActivityUtils.startActivity(JobListActivity2.this, JobMapActivity.class, args, true, ON_TOOLBAR_BACK_PRESSED_REQUEST_CODE);
                }
            });
        }
    }
    /**
     * setResult comes before finish so the caller receives this code and intent.
     */
    public void setResultAndFinish(Intent resultIntent, int resultCode)
    {
        setResult(resultCode, resultIntent);
        finish();
    }
    public void finishActivity()
    {
        finish();
    }

    //**********
    //UI METHODS
    //**********
    public void setProgressBarVisible(boolean visible)
    {
        // GONE rather than INVISIBLE, so hidden views take no layout space; the two methods below
        // do the same.
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    public void setNoTripsFoundTextViewVisible(boolean visible)
    {
        noTripsFoundTV.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    public void setListViewVisible(boolean visible)
    {
        listView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    //**********
    //ADAPTER METHODS
    //**********
    public void createAdapter(List<Reservation> jobList)
    {
        // Each call builds and attaches a new adapter that replaces the previous one. Until the
        // first call, the adapter methods below throw a NullPointerException.
        adapter = new JobListAdapter(getContext(), jobList);
        listView.setAdapter(adapter);
    }
    public void setAdapterCallback(JobListAdapter.Callback jobListAdapterCallback)
    {
        adapter.setCallback(jobListAdapterCallback);
    }

    //**********
    //ADAPTER VIEW METHODS
    //**********
    public void rebuildAdapter(boolean addProgressGroup)
    {
        adapter.rebuildAdapter(addProgressGroup);
    }
    public void redrawListView()
    {
        // Refreshes rows from the current adapter's data without replacing the adapter.
        adapter.notifyDataSetChanged();
    }
    public void expandListView(boolean expand)
    {
        // Walks every group by index. Group clicks are consumed in onCreate, so the user cannot
        // toggle groups themselves.
        for (int i = 0; i < adapter.getGroupCount(); i++)
        {
            if (expand)
                listView.expandGroup(i);
            else
                listView.collapseGroup(i);
        }
    }

    //**********
    //OTHER GETTERS & SETTERS
    //**********
    public JobListGroupType fixGroupType(Reservation reservation)
    {
        return adapter.fixGroupType(reservation);
    }
    public Reservation getChildItem(int groupPosition, int childPosition)
    {
        // Returns null when the adapter is missing or the position holds no child, for example
        // before createAdapter. getChild runs twice, once to check and once to read getJob.
        return // Validate
                adapter == null
                ||
                adapter.getChild(groupPosition, childPosition) == null ? null

                :

                adapter.getChild(groupPosition, childPosition).getJob();
    }

    //*********************
    //ACTIVITY LIFE CYCLE
    //*********************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result, including the one for request code 999, goes straight to the presenter.
        presenter.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onResume()
    {
        super.onResume();


        Logger.print(TAG, "onResume()");

        // The presenter starts after super.onResume, and onPause likewise calls super before the
        // presenter.
        presenter.onResume();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        Logger.print(TAG, "onSavedInstanceState is called");
    }
    @Override
    public void onPause()
    {
        super.onPause();
        Logger.print(TAG, "onPause was called");

        presenter.onPause();
    }
    @Override
    public void onStop()
    {
        super.onStop();
        Logger.print(TAG, "onStop was called");
    }

    //*********************
    //ACTIONS
    //*********************
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        // The home case is the up arrow enabled in onCreate. It goes through onBackPressed so the
        // presenter can intercept it like the back key.
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    //*********************
    //UTILITIES
    //*********************
    public void showMsg(String msg)
    {
        // Null messages are ignored; any other message opens a dialog titled "Error".
        if (msg != null)
        {
            final MessageDlg dlg = new MessageDlg(this);
            dlg.show("Error", msg);
        }
    }
    public Context getContext()
    {
        return this;
    }

    @Override
    public void onBackPressed()
    {
        // The presenter decides first. Only when it returns false does the default back action
        // finish the activity.
        if (!presenter.onBackButtonPressed())
            super.onBackPressed();
    }
}
