/*
 * Shows a full-width, untitled dialog that lists jobs and reports the user's choice through a
 * Callback. The dialog, its views and its listeners are built once in the constructor. Each show()
 * stores the callback, sorts the given jobs, builds a fresh adapter and opens the dialog, and the
 * show listener then attaches that adapter to the list. Picking a job, pressing the
 * new-reservation button or cancelling each goes to the callback, and the dismiss listener also
 * reports onDismiss, so a choice is followed by a dismiss notice.
 */
package com.sellarel.jlimomapprototype.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.adapter.JobListDialogAdapter;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.ws.obj.job.Ws_JobObj;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class JobListDialog {

    public static final String TAG = JobListDialog.class.getCanonicalName();

    private final Context context;
    private TrButton okButton;
    private TrRobotoTextView titleTv;
    private ListView jobListView;
    /**
     * Created once in init() and kept for the object's life, so every show() reopens the same
     * window.
     */
    private Dialog dialog;

    /**
     * Set by each show() and read by the listeners only when an event happens, so the latest
     * show() decides who is notified.
     */
    private Callback callback;
    /**
     * Rebuilt by each createJobListAdapter(); the show listener hands the current adapter to the
     * list view.
     */
    private JobListDialogAdapter jobListAdapter;

    protected Context getContext() {
        return context;
    }

    public JobListDialog(Context context) {
        this.context = context;
        init();
    }

    @SuppressLint("InflateParams")
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent because setContentView() gives the view its place in the
        // dialog; the SuppressLint above silences the lint warning about the null root.
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.job_list_dialog, null);

        okButton = (TrButton) rootView.findViewById(R.id.job_list_dialog_create_new_reservation_button);
        titleTv = (TrRobotoTextView) rootView.findViewById(R.id.job_list_dialog_title_text_view);
        jobListView = (ListView) rootView.findViewById(R.id.job_list_dialog_list_view);

        // Notifies the callback first and then closes the dialog; closing also fires the dismiss
        // listener, so the callback's onDismiss follows.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCreateNewReservation();

                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);

        // A transparent window background lets the inflated layout's own background define what is
        // drawn, in place of the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                if (jobListAdapter != null) {
                    // The adapter is attached when the window appears rather than in show(), so
                    // the list is filled from the adapter built for this showing.
                    jobListView.setAdapter(jobListAdapter);
                }
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onCancel();
                }

                // Here dialog is the listener's parameter, which shadows the field of the same
                // name.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) {
                    callback.onDismiss();
                }
            }
        });
    }

    /**
     * Sorts the caller's list in place, ascending by getDatetime(), so a job whose datetime
     * compares lower is listed first. It then wraps the list in a new adapter whose row clicks
     * report the chosen job and close the dialog.
     */
    public void createJobListAdapter(List<Ws_JobObj> jobObjects) {

        Collections.sort(jobObjects, new Comparator<Ws_JobObj>() {
            @Override
            public int compare(Ws_JobObj jobObj1, Ws_JobObj jobObj2) {
                return jobObj1.getDatetime().compareTo(jobObj2.getDatetime());
            }
        });

        jobListAdapter = new JobListDialogAdapter(getContext(), R.layout.list_item_job_group_item, jobObjects);
        jobListAdapter.setJobObjectOnClickListener(new JobListDialogAdapter.JobListDialogOnClickListener() {
            @Override
            public void onJobObjectSelected(Ws_JobObj jobObj) {
                if (callback != null) {
                    callback.onExistingReservationSelected(jobObj);
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * A null callback is replaced by a SimpleCallback. The adapter must exist before dialog.show()
     * because the show listener reads it.
     */
    public void show(List<Ws_JobObj> listOfJobObjects, Callback callback) {
        if (dialog != null) {
            this.callback = (callback == null) ? (new SimpleCallback()) : callback;

            createJobListAdapter(listOfJobObjects);

            dialog.show();

            // Applied after show(): the window takes the full display width while its height wraps
            // the content.
            Point ds = new Point();
            DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), ds);
            dialog.getWindow().setLayout(ds.x, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public interface Callback {

        void onCreateNewReservation();

        void onCancel();

        void onExistingReservationSelected(Ws_JobObj jobObject);

        void onDismiss();
    }

    /**
     * Default used when show() gets no callback; each event only closes the dialog.
     */
    public class SimpleCallback implements Callback {

        @Override
        public void onCreateNewReservation() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        public void onCancel() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }


        @Override
        public void onExistingReservationSelected(Ws_JobObj jobObject) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        public void onDismiss() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
