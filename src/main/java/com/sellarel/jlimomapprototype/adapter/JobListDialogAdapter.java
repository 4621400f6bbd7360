/*
 * Shows a list of Ws_JobObj jobs as rows with a request time, a status label, and pickup and
 * dropoff addresses, each marked by a VerticalLineView. The constructor prepares two Paint objects
 * that every row's line views share. getView rebinds every row field each time, so a recycled row
 * shows nothing left over from its previous item. A row tap goes to the listener set through
 * setJobObjectOnClickListener, or to an empty default when none is set.
 */
package com.sellarel.jlimomapprototype.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.utils.StringUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.jlimomapprototype.view.VerticalLineView;
import com.sellarel.ws.obj.job.Ws_JobObj;

import java.util.Calendar;
import java.util.List;

public class JobListDialogAdapter extends ArrayAdapter<Ws_JobObj> {

    /**
     * Caches the six child views of an inflated row; it is built once per inflate and read back
     * from the row's tag on reuse.
     */
    class ViewHolder {

        TrTextView reqDateTV;
        TrTextView editViewTV;
        VerticalLineView puVLV;
        VerticalLineView doVLV;
        TrTextView puAddrTV;
        TrTextView doAddrTV;

        public ViewHolder(TrTextView reqDateTV, TrTextView editViewTV, VerticalLineView puVLV, VerticalLineView doVLV, TrTextView puAddrTV, TrTextView doAddrTV) {
            this.reqDateTV = reqDateTV;
            this.editViewTV = editViewTV;
            this.puVLV = puVLV;
            this.doVLV = doVLV;
            this.puAddrTV = puAddrTV;
            this.doAddrTV = doAddrTV;
        }
    }

    //interface for calling back when a job is selected
    public interface JobListDialogOnClickListener {

        /**
         * Called from the row's click listener with the job at that row's position when the row is
         * tapped.
         */
        public void onJobObjectSelected(Ws_JobObj jobObj);
    }

    /**
     * The list given to the constructor, which getJobObject indexes directly by row position
     * instead of going through getItem.
     */
    private List<Ws_JobObj> listOfJobs;
    private Context context;
    private LayoutInflater inflater;

    //Paints
    private Paint circlePaint = new Paint();
    /**
     * Both Paints are made once and handed to every row's line views, so changing either affects
     * all rows: a white filled circle with a grey, anti-aliased, 2-pixel outline.
     */
    private Paint circleBorderPaint = new Paint();

    //Calendar
    private Calendar calendar = Calendar.getInstance();

    //CallBack
    private JobListDialogOnClickListener callback;

    public JobListDialogAdapter(Context context, int resource, List<Ws_JobObj> objects) {
        super(context, resource, objects);

        this.listOfJobs = objects;
        this.context = context;

        //Set Circle Paint
        circlePaint.setColor(Color.WHITE);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        circleBorderPaint.setColor(Color.GRAY);
        circleBorderPaint.setAntiAlias(true);
        circleBorderPaint.setStyle(Paint.Style.STROKE);
        circleBorderPaint.setStrokeWidth(2f);
    }

    /**
     * Default Callback which is Empty
     */
    private JobListDialogOnClickListener DEFAULT_CALLBACK = new JobListDialogOnClickListener() {

        @Override
        public void onJobObjectSelected(Ws_JobObj jobObj) {
        }
    };

    /**
     * Get the Callback, or the default one if none is set
     */
    public JobListDialogOnClickListener getCallback() {
        // Falls back to the no-op DEFAULT_CALLBACK so the row click listener can call through
        // without a null check.
        return callback == null ? DEFAULT_CALLBACK : callback;
    }

    /**
     * Set the click Callback Listener
     */
    public void setJobObjectOnClickListener(JobListDialogOnClickListener callback) {
        this.callback = callback;
    }

    private LayoutInflater getLayoutInflater() {
        if (inflater == null) {
            inflater = LayoutInflater.from(this.context);
        }
        return inflater;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Read on every bind from a resource flag, so the line views get the value for the current
        // configuration.
        Boolean isTabletSize = context.getResources().getBoolean(R.bool.isTablet);

        TrTextView reqDateTV;
        TrTextView editViewTV;
        VerticalLineView puVLV;
        VerticalLineView doVLV;
        TrTextView puAddrTV;
        TrTextView doAddrTV;

        if (convertView == null) {
            // With a null parent, the layout attributes on the layout's root element are ignored
            // when the row is inflated.
            convertView = getLayoutInflater().inflate(R.layout.list_item_job_group_item, null);

            reqDateTV = (TrTextView) convertView.findViewById(R.id.li_job_group_item_date_tv);
            editViewTV = (TrTextView) convertView.findViewById(R.id.li_job_group_item_edit_view_tv);
            puVLV = (VerticalLineView) convertView.findViewById(R.id.li_job_group_item_pu_vlv);
            doVLV = (VerticalLineView) convertView.findViewById(R.id.li_job_group_item_do_vlv);
            puAddrTV = (TrTextView) convertView.findViewById(R.id.li_job_group_item_pu_address_tv);
            doAddrTV = (TrTextView) convertView.findViewById(R.id.li_job_group_item_do_address_tv);

            convertView.setTag(new ViewHolder(reqDateTV, editViewTV, puVLV, doVLV, puAddrTV, doAddrTV));
        } else {
            ViewHolder h = (ViewHolder) convertView.getTag();
            reqDateTV = h.reqDateTV;
            editViewTV = h.editViewTV;
            puVLV = h.puVLV;
            doVLV = h.doVLV;
            puAddrTV = h.puAddrTV;
            doAddrTV = h.doAddrTV;
        }


        //Start Pickup VLV Setup
        puVLV.setCenterLineViewType(VerticalLineView.CenterLineViewType.BOTTOM);
        // Like the center-line type just set (BOTTOM for pickup, TOP for dropoff), every line-view
        // property is applied on each bind rather than only at inflate, so a recycled row ends up
        // with the same settings as a new one.
        puVLV.setCirclePaint(circlePaint);
        puVLV.setCircleBorderPaint(circleBorderPaint);
        puVLV.setDrawCircle(true);
        puVLV.setDrawCircleBorder(true);

        //If tablet draw a bit more for the extra space
        puVLV.setIsTablet(isTabletSize);

        //End Pickup VLV Setup

        //Start Dropoff VLV Setup
        doVLV.setCenterLineViewType(VerticalLineView.CenterLineViewType.TOP);
        doVLV.setCirclePaint(circlePaint);
        doVLV.setCircleBorderPaint(circleBorderPaint);
        doVLV.setDrawCircle(true);
        doVLV.setDrawCircleBorder(true);

        //If tablet draw a bit more for the extra space
        doVLV.setIsTablet(isTabletSize);
        //End Dropoff VLV Setup

        //Set Tag with the job object
        editViewTV.setTag(getJobObject(position));

        // The date is shown only for a non-ASAP job whose time is set and is not earlier than the
        // calendar's instant. That instant is taken once when the adapter is built and is never
        // refreshed. An ASAP flag, a null time, or a time before that instant shows "ASAP". For
        // example, a job timed an hour after the adapter was built shows its date; one timed an
        // hour before shows ASAP.
        if (!getJobObject(position).isASAP() && getJobObject(position).getDatetime() != null && !getJobObject(position).getDatetime().before(calendar.getTime())) {
            reqDateTV.setTrText(StringUtils.date2StringFull(this.getContext(), getJobObject(position).getDatetime()));
            editViewTV.setTextColor(this.getContext().getResources().getColor(R.color.company_primary));
        } else {
            reqDateTV.setTrText("ASAP");
            editViewTV.setTextColor(Color.RED);
        }

        if (getJobObject(position) != null && getJobObject(position).getJobInfo() != null) {
            // A fresh Reservation is built on each bind and filled from the job so
            // ReservationUtils can derive a status. A null status or missing job info hides the
            // label; otherwise the status title and status colour replace the text and colour set
            // above.
            Reservation r = Reservation.createNewReservation(this.getContext());
            r.updateReservation(getJobObject(position));
            Reservation.ReservationStatus status = ReservationUtils.getStatus(r, getJobObject(position).getJobInfo());
            if (status != null) {
                editViewTV.setTrText(status.getTitle(false));
                editViewTV.setTextColor(ReservationUtils.getStatusColor(status));
                // recycled rows may have hidden the status before
                editViewTV.setVisibility(View.VISIBLE);
            } else {
                editViewTV.setVisibility(View.GONE);
            }
        } else {
            editViewTV.setVisibility(View.GONE);
        }


        puAddrTV.setTrText(getJobObject(position).getPUAddress().getLightAddress());
        // A dropoff flagged as directed shows the fixed text AS DIRECTED instead of an address.
        doAddrTV.setTrText(getJobObject(position).getDOAddress().isAsDirected() ? "AS DIRECTED" : getJobObject(position).getDOAddress().getLightAddress());

        // A new listener is set on each bind, replacing the one left from the row's previous item;
        // it looks the job up by position when tapped.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getCallback().onJobObjectSelected(getJobObject(position));
            }
        });

        return convertView;
    }

    /**
     * Get the Job object based on the position
     */
    private Ws_JobObj getJobObject(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list, as List.get does.
        return this.listOfJobs.get(position);
    }
}
