package com.sellarel.jlimomapprototype.utils.google;

/**
 * A Google Calendar event made for a job (a row of the google_calendar table).
 */
public class GoogleCalendarEvent {

    private final int jobId;
    private final String eventId;
    private final String calendarId;
    private final String accountName;

    public GoogleCalendarEvent(int jobId, String eventId, String calendarId, String accountName) {
        this.jobId = jobId;
        this.eventId = eventId;
        this.calendarId = calendarId;
        this.accountName = accountName;
    }

    public int getJobId() {
        return jobId;
    }

    public String getEventId() {
        return eventId;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public String getAccountName() {
        return accountName;
    }
}
