package com.sellarel.jlimomapprototype.adapter.joblist;

/**
 * Section kinds. The declaration order is the display order, because the adapter sorts groups by
 * ordinal, and each description becomes the header text.
 */
public enum JobListGroupType {
    UPCOMING_TRIPS ("Upcoming Trips"), CURRENT_TRIPS("Current Trips"), PREVIOUS_TRIPS ("Previous Trips"),
    COMPLETED_TRIPS ("Previous Trips (completed only)"), PAST_TRIPS ("Previous Trips"),
    PROGRESS_BAR (""), ;

    private String description;

    JobListGroupType(String description) {
        this.description = description;
    }

    public CharSequence getDescription() {
        return description;
    }
}
