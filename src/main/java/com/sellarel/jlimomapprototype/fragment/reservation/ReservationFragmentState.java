/*
 * Lists three reservation fragment states: new job, address editing, and job.
 */
package com.sellarel.jlimomapprototype.fragment.reservation;

public enum ReservationFragmentState {
    NEW_JOB,
    ADDRESS_EDIT,
    JOB
}
