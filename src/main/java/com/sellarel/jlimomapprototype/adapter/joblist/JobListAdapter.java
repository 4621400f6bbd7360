/*
 * Groups a list of reservations into expandable sections by status and renders them as header rows
 * and item rows for an expandable list. rebuildAdapter walks the source list and files each
 * reservation through addItem into a group kept in groupMap; only groups also placed in groupList
 * are shown, in enum ordinal order. Finished trips are collected in two hidden groups, one with
 * all finished trips and one with dropped-off trips only, and the shown PAST_TRIPS group borrows
 * the item list of one of them depending on the header checkbox. Groups are never cleared between
 * rebuilds, so a reservation whose status changed also stays in its old group until fixGroupType
 * removes it. An optional PROGRESS_BAR group sorts last and reports through the callback when its
 * row is drawn.
 */
package com.sellarel.jlimomapprototype.adapter.joblist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.utils.StringUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
import com.sellarel.jlimomapprototype.view.TrTextView;
import com.sellarel.jlimomapprototype.view.VerticalLineView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class JobListAdapter extends BaseExpandableListAdapter {

    private final Context context;

    /**
     * Read on every rebuild; the adapter keeps the caller's list itself, so reservations added to
     * it appear after the next rebuildAdapter call.
     */
    private List<Reservation> jobListSource;

    /**
     * Every group created so far, keyed by type, including the hidden PREVIOUS_TRIPS and
     * COMPLETED_TRIPS groups; groupList holds only the displayed ones, and an index into it is the
     * adapter's group position.
     */
    private Map<JobListGroupType, JobListGroup> groupMap = new HashMap<JobListGroupType, JobListGroup>();
    private List<JobListGroup> groupList = new ArrayList<JobListGroup>();

    /**
     * The same two Paint objects are handed to the line views of every inflated item row.
     */
    private Paint circlePaint = new Paint();
    private Paint circleBorderPaint = new Paint();

    private Calendar currentDtm = Calendar.getInstance();
    private Calendar calendar = Calendar.getInstance();

    /**
     * When true, the PAST_TRIPS section takes its items from COMPLETED_TRIPS (dropped-off only)
     * instead of PREVIOUS_TRIPS (dropped-off and cancelled).
     */
    private boolean showCompletedOnly = false;

    private  LayoutInflater inflater = null;

    /**
     * Attached to the PAST_TRIPS header checkbox; rebuilding with null leaves the progress row as
     * it is, then the list is refreshed.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            showCompletedOnly = isChecked;
            rebuildAdapter(null);
            notifyDataSetChanged();
        }
    };

    /**
     * Shared no-op callback, used whenever null is passed, so callback is never null after
     * construction.
     */
    private static final Callback DEFAULT_CALLBACK = new SimpleCallback();

    private Callback callback =  DEFAULT_CALLBACK;

    /**
     * Builds no groups; getGroupCount stays 0 until rebuildAdapter has run.
     */
    public JobListAdapter(Context context, List<Reservation> jobList, Callback callback) {
        super();
        this.context = context;
        this.jobListSource = jobList;

        setCallback(callback);

        inflater = LayoutInflater.from(context);

        circlePaint.setColor(Color.WHITE);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        circleBorderPaint.setColor(Color.GRAY);
        circleBorderPaint.setAntiAlias(true);
        circleBorderPaint.setStyle(Paint.Style.STROKE);
        circleBorderPaint.setStrokeWidth(2);

    }

    protected Context getContext() {
        return context;
    }

    public JobListAdapter(Context context, List<Reservation> jobList) {
        this(context, jobList, null);
    }

    /**
     * Statuses not listed below yield null, and addItem then skips the reservation; a null status
     * throws NullPointerException from the enum switch.
     */
    private JobListGroupType getGroupTypeByStatus(Reservation.ReservationStatus status) {
        JobListGroupType groupType =  null;
        switch (status) {
            case FUTURE_SUBMITTED:
                groupType = JobListGroupType.UPCOMING_TRIPS;
                break;
            case LOOKING_FOR_A_DRIVER:
            case CAR_ASSIGNED:
            case ON_LOCATION:
            case PICKED_UP:
                groupType = JobListGroupType.CURRENT_TRIPS;
                break;
            case CANCELLED:
            case DROPPED_OFF:
                groupType = JobListGroupType.PREVIOUS_TRIPS;
                break;
        }
        return groupType;
    }

    /**
     * @param r Reservation
     * @return The new group if the item have been moved to another one otherwise returns null.
     */
    public JobListGroupType fixGroupType(Reservation r) {
        // Only displayed groups are searched, so a finished trip is looked for under PAST_TRIPS
        // rather than the hidden PREVIOUS_TRIPS. Example: a CAR_ASSIGNED reservation still in
        // UPCOMING_TRIPS is removed there, that group is dropped if now empty, the rebuild files
        // the reservation under CURRENT_TRIPS, and CURRENT_TRIPS is returned.
        JobListGroupType newGroupType =  getGroupTypeByStatus(r.getStatus());
        // A fresh wrapper works for lookups because items compare by job id.
        JobListItem item = new JobListItem(r);
        JobListGroupType listedType = newGroupType == JobListGroupType.PREVIOUS_TRIPS ? JobListGroupType.PAST_TRIPS : newGroupType;
        for (JobListGroup group : groupList) {
            if (group.hasItem(item) && group.getType() == listedType)
                return null;
            else if (group.hasItem(item) && group.getType() != listedType) {
                group.removeItem(item);
                // Removing the type from both collections keeps groupMap and groupList in step;
                // addItem recreates the group later if needed.
                if (group.isEmpty())
                    groupList.remove(groupMap.remove(group.getType()));
                rebuildAdapter(null);
                return newGroupType;
            }
        }
        // Also reached when no displayed group holds the reservation, for example before the first
        // rebuild.
        return null;
    }

    /**
     * Groups are created lazily on first use. PREVIOUS_TRIPS is kept out of groupList because its
     * items are shown through PAST_TRIPS. The group ignores duplicates, so calling this again for
     * the same job adds nothing.
     */
    private void addItem(Reservation r) {
        JobListGroupType groupType = getGroupTypeByStatus(r.getStatus());
        if (groupType != null) {
            JobListGroup group = groupMap.get(groupType);
            if (group == null) {
                group = new JobListGroup(groupType);
                groupMap.put(groupType, group);
                if (groupType != JobListGroupType.PREVIOUS_TRIPS)
                    groupList.add(group);
            }
            group.addItem(new JobListItem(r));

            // Every finished trip ensures that COMPLETED_TRIPS exists, even if it stays empty, so
            // both hidden groups appear together; only DROPPED_OFF reservations are added to it,
            // and a CANCELLED one is not.
            if (groupType == JobListGroupType.PREVIOUS_TRIPS){
                groupType = JobListGroupType.COMPLETED_TRIPS;

                JobListGroup completedGroup = groupMap.get(groupType);
                if (completedGroup == null) {
                    completedGroup = new JobListGroup(groupType);
                    groupMap.put(groupType, completedGroup);
                }
                if (r.getStatus() == Reservation.ReservationStatus.DROPPED_OFF)
                    completedGroup.addItem(new JobListItem(r));
            }

        }
    }

    /**
     * Additive: existing groups keep their items and only new job ids are appended.
     * addProgressGroup true adds the loading row, false removes it, null leaves it unchanged.
     */
    public synchronized void rebuildAdapter(Boolean addProgressGroup) {

        for (Reservation job : jobListSource)
            addItem(job);

        // The PAST_TRIPS list is sorted again below, after it has been pointed at its source
        // group.
        for (JobListGroup group : groupList)
            group.sortItemList();

        //remove two groups PREVIOUS_TRIPS, COMPLETED_TRIPS and add single PAST_TRIPS.
        if (groupMap.containsKey(JobListGroupType.COMPLETED_TRIPS) &&
            groupMap.containsKey(JobListGroupType.PREVIOUS_TRIPS)) {

            groupList.remove(groupMap.get(JobListGroupType.COMPLETED_TRIPS));
            groupList.remove(groupMap.get(JobListGroupType.PREVIOUS_TRIPS));

            JobListGroup pastGroup = groupMap.get(JobListGroupType.PAST_TRIPS);
            if (pastGroup == null) {
                pastGroup = new JobListGroup(JobListGroupType.PAST_TRIPS);
                groupMap.put(JobListGroupType.PAST_TRIPS, pastGroup);
                groupList.add(pastGroup);
            }

            // setItems adopts the source group's list object itself, so later additions to that
            // group also appear in PAST_TRIPS; its membership set is rebuilt on each rebuild.
            if (showCompletedOnly)
                pastGroup.setItems(groupMap.get(JobListGroupType.COMPLETED_TRIPS).getItems());
            else
                pastGroup.setItems(groupMap.get(JobListGroupType.PREVIOUS_TRIPS).getItems());
            pastGroup.sortItemList();
        }

        if (addProgressGroup != null) {
            if (addProgressGroup && !groupMap.containsKey(JobListGroupType.PROGRESS_BAR)) {
                JobListGroup group = new JobListGroup(JobListGroupType.PROGRESS_BAR);
                groupList.add(group);
                groupMap.put(JobListGroupType.PROGRESS_BAR, group);
            } else if (!addProgressGroup && groupMap.containsKey(JobListGroupType.PROGRESS_BAR)){
                JobListGroup group = groupMap.remove(JobListGroupType.PROGRESS_BAR);
                groupList.remove(group);
            }
        }

        // Display order follows the enum declaration: upcoming, current, past, then the progress
        // row last. With this few constants, subtracting ordinals cannot overflow.
        Collections.sort(groupList, new Comparator<JobListGroup>() {
            @Override
            public int compare(JobListGroup lhs, JobListGroup rhs) {
                return lhs.getType().ordinal() - rhs.getType().ordinal();
            }
        });
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
         // Returns 0 for an out-of-range position instead of throwing.
         return groupPosition < 0 || groupPosition >= groupList.size() ? 0 : groupList.get(groupPosition).size();
    }

    @Override
    public JobListGroup getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public JobListItem getChild(int groupPosition, int childPosition) {
        JobListGroup group = groupList.get(groupPosition);
        if(group != null) {
            return group.getItem(childPosition);
        } else{
            throw new IndexOutOfBoundsException("Invalid group number");
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        // A type appears at most once in groupList, so the ordinal is unique per displayed group.
        return groupList.get(groupPosition).getType().ordinal();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions and change whenever rows shift, which is why hasStableIds
        // reports false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Caches the header row's child views in the row's tag, so recycled rows skip findViewById.
     */
    class GroupVH {
        TrTextView groupNameTV;
        ProgressBar progressBar;
        CheckBox completedOnlyCb;

        public GroupVH(TrTextView groupNameTV, ProgressBar progressBar, CheckBox completedOnlyCb) {
            this.groupNameTV = groupNameTV;
            this.progressBar = progressBar;
            this.completedOnlyCb = completedOnlyCb;
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TrTextView groupNameTV;
        ProgressBar progressBar;
        CheckBox completedOnlyCb;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_job_group, null);

            groupNameTV = (TrTextView) convertView.findViewById(R.id.li_job_group_textview);

            progressBar = (ProgressBar) convertView.findViewById(R.id.li_job_group_progress);

            completedOnlyCb = (CheckBox) convertView.findViewById(R.id.li_job_group_completed_only_cb);
            // The listener is attached once at inflation and stays on the checkbox when the header
            // is recycled.
            completedOnlyCb.setOnCheckedChangeListener(onCheckedChangeListener);

            convertView.setTag(new GroupVH(groupNameTV,progressBar,completedOnlyCb));
        } else {
            GroupVH vh = (GroupVH)convertView.getTag();
            groupNameTV = vh.groupNameTV;
            progressBar = vh.progressBar;
            completedOnlyCb = vh.completedOnlyCb;
        }
        groupNameTV.setTrText(String.valueOf(groupList.get(groupPosition).getType().getDescription()));

        // The progress row shows only the spinner. Because it sorts last, drawing it means the
        // list has been scrolled to its end, and the callback is told.
        if (groupList.get(groupPosition).getType() == JobListGroupType.PROGRESS_BAR) {
            groupNameTV.setVisibility(View.GONE);
            completedOnlyCb.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            if (callback != null)
                callback.onLastElementVisible();
        }
        else {
            groupNameTV.setVisibility(View.VISIBLE);
            if (groupList.get(groupPosition).getType() == JobListGroupType.PAST_TRIPS) {
                completedOnlyCb.setVisibility(View.VISIBLE);
                // Resets a recycled checkbox to the current flag; if its state differs, setChecked
                // fires the listener, which stores the same flag and rebuilds.
                completedOnlyCb.setChecked(showCompletedOnly);
            }
            else
                completedOnlyCb.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

        return(convertView);
    }

    class ItemVH {
        TrTextView reqDateTV;
        TrTextView editViewTV;
        VerticalLineView puVLV;
        VerticalLineView doVLV;
        TrTextView puAddrTV;
        TrTextView doAddrTV;

        public ItemVH(TrTextView reqDateTV, TrTextView editViewTV, VerticalLineView puVLV, VerticalLineView doVLV, TrTextView puAddrTV, TrTextView doAddrTV) {
            this.reqDateTV = reqDateTV;
            this.editViewTV = editViewTV;
            this.puVLV = puVLV;
            this.doVLV = doVLV;
            this.puAddrTV = puAddrTV;
            this.doAddrTV = doAddrTV;
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TrTextView reqDateTV, editViewTV, puAddrTV, doAddrTV;
        VerticalLineView puVLV, doVLV;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_job_group_item, null);

            reqDateTV = (TrTextView) convertView.findViewById(R.id.li_job_group_item_date_tv);
            editViewTV = (TrTextView) convertView.findViewById(R.id.li_job_group_item_edit_view_tv);
            puVLV = (VerticalLineView) convertView.findViewById(R.id.li_job_group_item_pu_vlv);
            doVLV = (VerticalLineView) convertView.findViewById(R.id.li_job_group_item_do_vlv);
            puAddrTV = (TrTextView) convertView.findViewById(R.id.li_job_group_item_pu_address_tv);
            doAddrTV = (TrTextView) convertView.findViewById(R.id.li_job_group_item_do_address_tv);

            // Line views are configured only when a row is inflated, because these settings are
            // the same for every item.
            Boolean isTabletSize = context.getResources().getBoolean(R.bool.isTablet);

            puVLV.setCenterLineViewType(VerticalLineView.CenterLineViewType.BOTTOM);
            puVLV.setCirclePaint(circlePaint);
            puVLV.setCircleBorderPaint(circleBorderPaint);
            puVLV.setDrawCircle(true);
            puVLV.setDrawCircleBorder(true);
            puVLV.setIsTablet(isTabletSize);

            doVLV.setCenterLineViewType(VerticalLineView.CenterLineViewType.TOP);
            doVLV.setCirclePaint(circlePaint);
            doVLV.setCircleBorderPaint(circleBorderPaint);
            doVLV.setDrawCircle(true);
            doVLV.setDrawCircleBorder(true);
            doVLV.setIsTablet(isTabletSize);

            convertView.setTag(new ItemVH(reqDateTV, editViewTV, puVLV, doVLV, puAddrTV, doAddrTV));
        } else {
            ItemVH vh = (ItemVH)convertView.getTag();
            reqDateTV = vh.reqDateTV;
            editViewTV = vh.editViewTV;
            puVLV = vh.puVLV;
            doVLV = vh.doVLV;
            puAddrTV = vh.puAddrTV;
            doAddrTV = vh.doAddrTV;
        }

        editViewTV.setTag(getChild(groupPosition, childPosition));
        // Which status title is shown depends on the isDial7 flag of the app's init parameters.
        editViewTV.setTrText(getChild(groupPosition,childPosition).getJob().getStatus().getTitle(AppState.getInitParameters(getContext()).isDial7()));

        editViewTV.setTextColor(ReservationUtils.getStatusColor(getChild(groupPosition,childPosition).getJob().getStatus()));

        // "ASAP" is shown for an ASAP job that is not cancelled or dropped off, or for any job
        // with no requested time; a finished ASAP job that has a time shows that time.
        if((getChild(groupPosition,childPosition).getJob().isASAP()
                && getChild(groupPosition,childPosition).getJob().getStatus() != Reservation.ReservationStatus.CANCELLED 
                && getChild(groupPosition,childPosition).getJob().getStatus() != Reservation.ReservationStatus.DROPPED_OFF) 
                || getChild(groupPosition,childPosition).getJob().getReqDatetime() == null){
            reqDateTV.setTrText("ASAP");
        }
        else{
            reqDateTV.setTrText(StringUtils.date2StringFull(getContext(), getChild(groupPosition,childPosition).getJob().getReqDatetime()));
        }

        puAddrTV.setTrText(getChild(groupPosition,childPosition).getJob().getPUAddress().getLightAddress());
        // An as-directed drop-off has no address, so a fixed label replaces it.
        doAddrTV.setTrText(getChild(groupPosition,childPosition).getJob().getDOAddress().isAsDirected() ? "AS DIRECTED" : getChild(groupPosition,childPosition).getJob().getDOAddress().getLightAddress());

        return(convertView);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
         return(true);
    }

    public static class SimpleCallback implements Callback {
        @Override public void onLastElementVisible() {}
    }

    public interface Callback {
        void onLastElementVisible();
    }

    /**
     * Passing null restores the shared no-op callback.
     */
    public void setCallback(Callback callback) {
        this.callback = callback == null ? DEFAULT_CALLBACK : callback;
    }
}
