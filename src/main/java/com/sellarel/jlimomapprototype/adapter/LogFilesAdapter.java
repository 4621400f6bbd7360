package com.sellarel.jlimomapprototype.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.OnAnimationEndListener;

import java.io.File;
import java.util.List;

/**
 * <p>
 * Adapter class used to get view filling for the {@link File}
 * in a {@link ListView}
 */
public class LogFilesAdapter extends ArrayAdapter<File> {

    /**
     * <p>
     * Interface used as a callback for the {@link LogFilesAdapter}
     */
    public interface LogFilesAdapterCallback {

        /**
         * <p>
         * Callback for sending the log file.
         *
         * @param logFile used for sending
         */
        public void sendLogFile(File logFile);

        /**
         * <p>
         * Callback for removing the log file.
         *
         * @param logFile used for removing
         */
        public void removeLogFile(File logFile);

        /**
         * <p>
         * Callback for opening the log file.
         *
         * @param logFile used for opening
         */
        public void openLogFile(File logFile);

    }

    /**
     * <p>
     * Default callback with empty methods.
     */
    private LogFilesAdapterCallback DEFAULT_CALLBACK = new LogFilesAdapterCallback() {

        @Override
        public void sendLogFile(File logFile) {
        }

        @Override
        public void removeLogFile(File logFile) {
        }

        @Override
        public void openLogFile(File logFile) {
        }
    };

    // Used for callbacks
    private LogFilesAdapterCallback callback;

    /** List of the log files in this adapter */
    private List<File> listOfFiles;

    /**
     * The resource id goes only to the super constructor. getView always inflates
     * log_file_item_view.
     */
    public LogFilesAdapter(Context context, int resource, List<File> objects) {
        super(context, resource, objects);
        // Rows read files from this list by position, so it must be the same list the adapter
        // holds.
        this.listOfFiles = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row keeps its views. All listeners are set again below so every button acts
        // on the file bound now.
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            convertView = vi.inflate(R.layout.log_file_item_view, null);
        } else {
            // A row collapsed by a delete is shown again at its normal height.
            convertView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            if (params != null) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                convertView.setLayoutParams(params);
            }
        }

        final File file = listOfFiles.get(position);

        // Get the text view to set the file name
        TextView textView = (TextView) convertView.findViewById(R.id.text_view_debug_activity);
        textView.setText(file.getName());

        final ImageButton sendIB = (ImageButton) convertView.findViewById(R.id.send_image_button_debug_activity);
        sendIB.setVisibility(View.VISIBLE);
        sendIB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getLogfileAdapterCallback().sendLogFile(file);
            }
        });

        // A final reference lets the dialog's listener collapse this row.
        final View view = convertView;
        final ImageButton removeIB = (ImageButton) convertView.findViewById(R.id.remove_image_button_debug_activuty);
        removeIB.setVisibility(View.VISIBLE);
        removeIB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Deletion happens only after the user confirms. Cancel closes the dialog and
                // changes nothing.
                new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Confirmation?")
                        .setMessage("DO you want to delete this log file?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Send and delete are hidden first so they cannot be pressed again
                                // while the row collapses.
                                sendIB.setVisibility(View.GONE);
                                removeIB.setVisibility(View.GONE);

                                // The callback reports the file for removal only after the
                                // collapse finishes.
                                removeAnimation(view, new OnAnimationEndListener() {

                                    @Override
                                    public void onAnimationEnd() {
                                        getLogfileAdapterCallback().removeLogFile(file);
                                    }
                                });

                            }
                        }).setNegativeButton("Cancel", null).show();
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getLogfileAdapterCallback().openLogFile(file);
            }
        });

        return convertView;
    }

    /**
     * <p>
     * Set the callback for the {@link LogFilesAdapter}
     *
     * @param callback to set
     */
    public void setLogFileAdapterCallback(LogFilesAdapterCallback callback) {
        this.callback = callback;
    }

    /**
     * <p>
     * Get the callback for the {@link LogFilesAdapter}
     *
     * @return the {@link LogFilesAdapterCallback}. If none have been set
     * then the default callback will be the response
     */
    public LogFilesAdapterCallback getLogfileAdapterCallback() {
        // Never returns null, so click handlers call it without a check.
        return this.callback == null ? DEFAULT_CALLBACK : this.callback;
    }

    /**
     * <p>
     * Used to create an animation when the view is removed.
     *
     * @param v        to animate off the list view
     * @param callback to be initiated upon completion
     */
    private void removeAnimation(final View v, final OnAnimationEndListener callback) {
        // create a floating point animator.
        new ObjectAnimator();
        // Shrinks from the row's current pixel height to 0 over 400 ms. For example, a 120 px row
        // passes through 60 px at the halfway point.
        ValueAnimator va = ObjectAnimator.ofFloat(v.getHeight(), 0);
        va.setDuration(400);

        // add a listener to update the parameter, in this case the height of
        // the view
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // get the view's layout parameters
                ViewGroup.LayoutParams params = v.getLayoutParams();
                // set the height to be the updated height
                // since it is added as an update listener, the value is
                // extracted from the animator
                params.height = ((Float) animation.getAnimatedValue()).intValue();
                // update the layout with the new parameters.
                v.setLayoutParams(params);
            }
        });

        // now to clean up the view, we'll add a listener that sets the view
        // visibility to GONE
        // when the animation is complete.
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // With a null callback the row is neither reported nor hidden, on end or on
                // cancel.
                if (callback != null) {
                    callback.onAnimationEnd();
                    v.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled collapse is treated like a finished one, so the file is still
                // reported for removal.
                if (callback != null) {
                    callback.onAnimationEnd();
                    v.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // start the animation.
        va.start();
    }
}
