/*
 * Wraps one reservation so that it can be kept in sets and compared by job id.
 */
package com.sellarel.jlimomapprototype.adapter.joblist;

import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;

public class JobListItem {
    private final Reservation job;

    public JobListItem(Reservation job) {
        this.job = job;
    }

    public Reservation getJob() {
        return job;
    }

    @Override
    public String toString() {
        return "JobListItem:" + (job != null && job.getJobObj() != null ? job.getJobId() : "null");
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode go through toString, so items wrapping different Reservation
        // objects with the same job id are equal, and all items with a null job or job object are
        // equal to one another.
        if (o != null && o instanceof JobListItem)
            return ((JobListItem) o).toString().equals(this.toString());
        return false;
    }

    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }
}
