/*
 * Holds one section's items in display order, together with a hash set used for duplicate checks
 * and lookups by job id. addItem appends only items that are not yet present, removeItem drops an
 * item from both collections, and setItems replaces the list and rebuilds the set from it.
 */
package com.sellarel.jlimomapprototype.adapter.joblist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class JobListGroup {

    /**
     * The list gives order and positions, and the set mirrors its contents; the methods below
     * update both together.
     */
    private List<JobListItem> itemList = new ArrayList<JobListItem>();
    private Set<JobListItem> itemSet = new HashSet<JobListItem>();
    private final JobListGroupType type;

    public JobListGroup(JobListGroupType type) {
        this.type = type;
    }

    public JobListGroupType getType() {
        return type;
    }

    /**
     * ASAP jobs come before scheduled ones. If both jobs are ASAP, items are ordered by job id
     * descending, e.g. 9 before 5. Otherwise the later request time comes first.
     */
    public void sortItemList() {
        // Scheduled items are compared by getReqDatetime, which must be non-null for them.
        // Example: ASAP 5, scheduled 10:00, ASAP 9 and scheduled 12:00 sort to ASAP 9, ASAP 5,
        // 12:00, 10:00.
        Collections.sort(itemList, new Comparator<JobListItem>() {
            @Override
            public int compare(JobListItem lhs, JobListItem rhs) {
                return lhs.getJob().isASAP() != rhs.getJob().isASAP() ? (lhs.getJob().isASAP() ? -1 : 1) :
                        lhs.getJob().isASAP() ?
                        (lhs.getJob().getJobId() >= rhs.getJob().getJobId() ?
                                lhs.getJob().getJobId() > rhs.getJob().getJobId() ? -1 : 0 :
                                1) :
                        (!lhs.getJob().getReqDatetime().before(rhs.getJob().getReqDatetime()) ?
                                lhs.getJob().getReqDatetime().after(rhs.getJob().getReqDatetime()) ? -1 : 0 :
                                1);
            }
        });
    }

    /**
     * Adopts the given list object rather than copying it, so this group shares one list with
     * whichever group supplied it.
     */
    public synchronized void setItems(List<JobListItem> itemList) {
        this.itemList = itemList;
        this.itemSet = new HashSet<JobListItem>(this.itemList);
    }

    public synchronized List<JobListItem> getItems() {
        return itemList;
    }

    /**
     * A second item for the same job id is ignored, so the Reservation object stored first is kept
     * rather than the newer one.
     */
    public synchronized void addItem(JobListItem item) {
        if (!itemSet.contains(item)) {
            itemSet.add(item);
            itemList.add(item);
        }
    }

    public JobListItem getItem(int position) {
        return itemList.get(position);
    }

    public int size(){
        return itemList.size();
    }

    public boolean hasItem(JobListItem item) {
        return itemSet.contains(item);
    }

    /**
     * Finds the list entry by job id, which agrees with equals; returns false when the item is
     * absent.
     */
    public synchronized boolean removeItem(JobListItem item) {
        if (itemSet.contains(item)) {
            itemSet.remove(item);
            for (Iterator<JobListItem> it = itemList.iterator(); it.hasNext(); ) {
                JobListItem itItem = it.next();
                if (itItem.getJob().getJobId() == item.getJob().getJobId()) {
                    it.remove();
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return itemSet.isEmpty();
    }
}
