/*
 * Keeps a reservation's event in the user's primary Google Calendar in step with the app, and
 * keeps a local database row that maps the reservation's job id to the calendar id, event id and
 * account name. A public entry method first runs AuthorizationCheckTask, which builds an OAuth2
 * credential for the given account. Its onPostExecute then starts a create, update or delete task
 * that calls the Calendar API on a background thread. The create task writes the local mapping,
 * and the update and delete tasks read it. SyncCalendarEventTask prunes mapping rows whose events
 * are gone from the calendar. The static mAuthTask and mCredential are shared across calls.
 */
package com.sellarel.jlimomapprototype.utils.google;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Strings;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;
import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class GoogleCalendarUtils {
    /**
     * Log tag used by every task's error logging.
     */
    private static String TAG = GoogleCalendarUtils.class.getCanonicalName();
    public static final int REQUEST_ACCOUNT_PICKER = 1000;
    public static final int REQUEST_AUTHORIZATION = 1001;
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;


    /**
     * The calendar scope grants read and write access to the user's calendars, which insert,
     * update and delete need.
     */
    public static final String[] SCOPES = {"https://www.googleapis.com/auth/calendar"};
    /**
     * The JSON factory and HTTP transport are shared by every client built in
     * getCalendarServiceHandle.
     */
    public static final JsonFactory JSON_FACTORY = new AndroidJsonFactory();
    public static final HttpTransport HTTP_TRANSPORT = AndroidHttp.newCompatibleTransport();
    /**
     * The authorization check in flight, if any. A task sets it in doInBackground and clears it in
     * onPostExecute or onCancelled, and performAuthCheck cancels it before starting another.
     */
    private static AuthorizationCheckTask mAuthTask = null;
    /**
     * Holds the credential from the most recent check that got past the email test. The CRUD tasks
     * take their credential as a constructor argument instead of reading this field.
     */
    public static GoogleAccountCredential mCredential = null;


    /**
     * The create, update and delete tasks call these methods from doInBackground, so they run on a
     * worker thread and any UI work in them has to be posted to the main thread.
     */
    public interface GoogleCalendarCallback {
        void onSuccess();

        void onFailure(String errorMessage);
    }

    public enum GoogleCalendarState {
        CREATE,
        UPDATE,
        DELETE
    }

    /**
     * Returns the account name that the create task stored for the reservation's job id. The
     * result is null when res is null or when the lookup throws. If the lookup returns no row,
     * calling getAccountName on null throws, the exception is caught, and null comes back as well.
     */
    public static String getGoogleAccountNameForReservation(Activity activity, Reservation res) {
        String result = null;
        try {
            if (res != null) {
                DbProvider mDbProvider = new DbProvider(activity);
                GoogleCalendarEvent e = mDbProvider.getGoogleCalendarEventByJobId(res.getJobId());
                result = e.getAccountName();
            }
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Removes only the local mapping row and leaves the calendar event itself untouched.
     * Exceptions from the database are ignored.
     */
    public static void deleteGoogleEventFromSQLiteDB(Activity activity, Reservation res) {
        try {
            if (res != null) {
                DbProvider mDbProvider = new DbProvider(activity);
                if (mDbProvider.doesGoogleCalendarEventExistByJobId(res.getJobId())) {
                    mDbProvider.deleteGoogleCalendarEventByJobID(res.getJobId());
                }
            }
        } catch (Exception e) {

        }
    }


    /**
     * Builds a new client on each call and makes no network request. The credential is attached as
     * the request initializer, and the root URL comes from Config.
     */
    public static Calendar getCalendarServiceHandle(@Nullable GoogleAccountCredential credential) {
        Calendar mService = new Calendar.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                .setApplicationName("JLimoMobileNative")
                .setRootUrl(Config.getGoogleCalendarUrl())
                .build();
        return mService;
    }


    /**
     * Called from AuthorizationCheckTask.doInBackground, so it runs on a worker thread. It returns
     * false only when the status is one the user can resolve, and in that case it shows the dialog
     * first.
     */
    public static boolean checkGooglePlayServicesAvailable(final Activity activity) {
        final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = api.isGooglePlayServicesAvailable(activity);
        if (api.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(activity, connectionStatusCode);
            return false;
        }
        return true;
    }

    public static void showGooglePlayServicesAvailabilityErrorDialog(final Activity activity, final int connectionStatusCode) {
        final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // The caller may be a worker thread, and a dialog has to be created and shown on the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Request code 0 is the code handed to startActivityForResult if the user accepts
                // the dialog's resolution.
                Dialog dialog = api.getErrorDialog(
                        activity,
                        connectionStatusCode,
                        0);
                dialog.show();
            }
        });
    }

    /**
     * The create task is started only from the auth check's onSuccess. When the check fails, the
     * empty onFailure below returns without calling the given callback.
     */
    public static void checkOAuthAuthorizationAndCreateGoogleCalendarEvent(final Activity activity, String accountName, final Reservation reservation, final GoogleCalendarCallback callback) {
        performAuthCheck(activity, accountName, new AuthorizationCheckTask.AuthorizationCheckCallback() {
            @Override
            public void onSuccess(GoogleAccountCredential credential) {
                new CreateCalendarEventTask(activity, credential, reservation, callback).execute();
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Same chain as the create variant, but it ends in UpdateCalendarEventTask, which needs the
     * mapping row that an earlier create stored.
     */
    public static void checkOAuthAuthorizationAndUpdateGoogleCalendarEvent(final Activity activity, String accountName, final Reservation reservation, final GoogleCalendarCallback callback) {
        performAuthCheck(activity, accountName, new AuthorizationCheckTask.AuthorizationCheckCallback() {
            @Override
            public void onSuccess(GoogleAccountCredential credential) {
                new UpdateCalendarEventTask(activity, credential, reservation, callback).execute();
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Same chain, ending in DeleteCalendarEventTask, which removes both the calendar event and its
     * mapping row.
     */
    public static void checkOAuthAuthorizationAndDeleteGoogleCalendarEvent(final Activity activity, String accountName, final Reservation reservation, final GoogleCalendarCallback callback) {
        performAuthCheck(activity, accountName, new AuthorizationCheckTask.AuthorizationCheckCallback() {
            @Override
            public void onSuccess(GoogleAccountCredential credential) {
                new DeleteCalendarEventTask(activity, credential, reservation, callback).execute();
            }

            @Override
            public void onFailure() {

            }
        });
    }


    /**
     * The account name becomes params[0] of the new task. Because any earlier check is cancelled
     * first, only the latest request's callback is meant to fire.
     */
    public static void performAuthCheck(
            Activity activity,
            String emailAccount,
            AuthorizationCheckTask.AuthorizationCheckCallback callback) {

        if (mAuthTask != null) {
            try {
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the earlier
                // request's callback is never called, and mAuthTask is reset there.
                mAuthTask.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        new AuthorizationCheckTask(activity, callback).execute(emailAccount);
    }


    /**
     * Builds the credential off the UI thread and reports back on the UI thread, where starting
     * the follow-on AsyncTask is allowed.
     */
    public static class AuthorizationCheckTask extends AsyncTask<String, Integer, Boolean> {


        public interface AuthorizationCheckCallback {
            void onSuccess(GoogleAccountCredential credential);

            void onFailure();
        }

        /**
         * The Activity from which task was called
         */
        Activity mActivity;
        AuthorizationCheckCallback mCallback;
        private GoogleAccountCredential mTaskCredential = null;


        public AuthorizationCheckTask(Activity activity, AuthorizationCheckCallback callback) {
            this.mActivity = activity;
            this.mCallback = callback;
        }

        /**
         * Background task to check Authorization Status.
         *
         * @param params the account email as the first element.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // Returning here happens before the task registers itself in mAuthTask.
            if (!checkGooglePlayServicesAvailable(mActivity)) {
                return false;
            }

            String emailAccount = params[0];

            // Registration happens on the worker thread, so a performAuthCheck issued before this
            // point does not see this task yet.
            mAuthTask = this;
            // Null or empty names both fail. For example, an empty string returns false, and
            // onPostExecute then calls onFailure.
            if (emailAccount == null || Strings.isNullOrEmpty(emailAccount)) {
                //do nothing because email was not specified
                return false;
            }

            // No token is fetched at this point. The credential gets its token when a Calendar
            // request runs, which is where UserRecoverableAuthIOException can surface in the tasks
            // below.
            mTaskCredential = GoogleAccountCredential.usingOAuth2(
                    mActivity,
                    Arrays.asList(SCOPES));
            // set account to credential
            mTaskCredential.setSelectedAccountName(emailAccount);
            GoogleCalendarUtils.mCredential = mTaskCredential;

            return true;
        }

        /**
         * this is the UI thread and can properly interact with these widgets already
         *
         * @param result is the boolean value from the Background work from doInBackground()
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, so the execute() call made inside onSuccess starts the next
            // task from the main thread.
            if (result) {
                // The callback receives this task's own credential rather than the shared static
                // one, which holds whatever the latest doInBackground stored.
                mCallback.onSuccess(mTaskCredential);
            } else {
                mCallback.onFailure();
            }

            mAuthTask = null;
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
        }
    }


    /**
     * Inserts one event for the reservation into the primary calendar and records the mapping. The
     * credential is kept so its account name can be stored with the mapping.
     */
    public static class CreateCalendarEventTask extends AsyncTask<Void, Void, Void> {
        Activity mActivity;
        private Calendar mService = null;
        Reservation reservation = null;
        GoogleCalendarCallback callback;
        GoogleAccountCredential credential = null;

        public CreateCalendarEventTask(Activity activity, GoogleAccountCredential credential, Reservation reservation, GoogleCalendarCallback callback) {
            // If reservation is null the field stays null, and createCalendarEvent returns without
            // a request or a callback.
            if (reservation != null) {
                this.reservation = reservation;
            }
            this.mActivity = activity;
            this.credential = credential;
            this.callback = callback;

            // Building the client here does no I/O, so it is fine on the calling (UI) thread.
            this.mService = getCalendarServiceHandle(credential);
        }

        @Override
        protected Void doInBackground(Void... params) {
            createCalendarEvent();
            return null;
        }

        @Override
        protected void onPostExecute(Void answer) {
            super.onPostExecute(answer);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs inside doInBackground. It builds the event, inserts it, saves the mapping, and then
         * reports through the callback.
         */
        private void createCalendarEvent() {
            if (reservation != null) {
                Event event = new Event()
                        .setSummary(AppState.getInitParameters(mActivity).getSystemCompany() + " - Future Reservation");

                // The description holds both addresses when both exist, and only the pick-up when
                // the drop-off is null. With no pick-up address no description is set, even if a
                // drop-off exists.
                if (reservation.getPUAddress() != null && reservation.getDOAddress() != null) {
                    event.setDescription("Pick-up: " + reservation.getPUAddress().toString() + ", Drop-off: " + reservation.getDOAddress().toString());
                } else if (reservation.getPUAddress() != null) {
                    event.setDescription("Pick-up: " + reservation.getPUAddress().toString());
                }

                DateTime startDateTime = new DateTime(reservation.getReqDatetime());
                EventDateTime start = new EventDateTime()
                        .setDateTime(startDateTime);
                event.setStart(start);

                // Start and end both come from the reservation's requested date-time, so the event
                // has zero length.
                DateTime endDateTime = new DateTime(reservation.getReqDatetime());
                EventDateTime end = new EventDateTime()
                        .setDateTime(endDateTime);
                event.setEnd(end);

                // "primary" is the Calendar API alias for the signed-in account's main calendar.
                String calendarId = "primary";
                try {
                    // The returned event is the server's copy, which carries the id assigned by
                    // the calendar.
                    event = mService.events().insert(calendarId, event).execute();

                    if (event != null) {
                        // The mapping saved here is what update, delete and
                        // getGoogleCalendarEventByJobId use later to find this event.
                        if (!event.getId().isEmpty()) {
                            DbProvider mDbProvider = new DbProvider(mActivity);
                            mDbProvider.saveGoogleCalendarEvent(
                                    reservation.getJobId(),
                                    calendarId,
                                    event.getId(),
                                    credential.getSelectedAccountName());
                        }
                    }

                    callback.onSuccess();
                } catch (UserRecoverableAuthIOException userRecoverableException) {
                    // The intent asks the user for consent, and its result reaches the Activity's
                    // onActivityResult with REQUEST_AUTHORIZATION. No callback method is called on
                    // this path.
                    mActivity.startActivityForResult(userRecoverableException.getIntent(), GoogleCalendarUtils.REQUEST_AUTHORIZATION);
                    Log.e(TAG, Log.getStackTraceString(userRecoverableException));
                } catch (IOException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    // An IOException with a null or empty message reports its class name instead.
                    callback.onFailure(e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() : e.toString());
                }

            }
        }

    }

    /**
     * Deletes the calendar event recorded for the reservation's job id, then drops its mapping
     * row. Unlike the create task, it does not keep the credential.
     */
    public static class DeleteCalendarEventTask extends AsyncTask<Void, Void, Void> {
        Activity mActivity;
        private Calendar mService = null;
        Reservation reservation = null;
        GoogleCalendarCallback callback;


        public DeleteCalendarEventTask(Activity activity, GoogleAccountCredential credential, Reservation reservation, GoogleCalendarCallback callback) {
            if (reservation != null) {
                this.reservation = reservation;
            }
            this.mActivity = activity;
            this.callback = callback;
            this.mService = getCalendarServiceHandle(credential);
        }

        @Override
        protected Void doInBackground(Void... params) {
            deleteCalendarEvent();
            return null;
        }

        @Override
        protected void onPostExecute(Void answer) {
            super.onPostExecute(answer);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs inside doInBackground. It looks up the stored calendar and event ids by job id.
         */
        private void deleteCalendarEvent() {
            if (reservation != null) {
                DbProvider mDbProvider = new DbProvider(mActivity);
                GoogleCalendarEvent mEvent = mDbProvider.getGoogleCalendarEventByJobId(reservation.getJobId());
                // When no mapping row exists, no request is sent and neither callback method is
                // called.
                if (mEvent != null) {
                    try {
                        // The remote delete runs before the local row is removed. If it throws,
                        // the row stays, and a later delete can still find the event.
                        mService.events().delete(mEvent.getCalendarId(), mEvent.getEventId()).execute();
                        mDbProvider.deleteGoogleCalendarEventByJobID(reservation.getJobId());
                        callback.onSuccess();
                    } catch (UserRecoverableAuthIOException userRecoverableException) {
                        mActivity.startActivityForResult(userRecoverableException.getIntent(), GoogleCalendarUtils.REQUEST_AUTHORIZATION);
                        Log.e(TAG, Log.getStackTraceString(userRecoverableException));
                    } catch (IOException e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                        callback.onFailure(e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() : e.toString());
                    }
                }
            }
        }

    }

    /**
     * Rewrites the description and times of the calendar event recorded for the reservation,
     * keeping its other fields.
     */
    public static class UpdateCalendarEventTask extends AsyncTask<Void, Void, Void> {
        Activity mActivity;
        private Calendar mService = null;
        Reservation reservation = null;
        GoogleCalendarCallback callback;


        public UpdateCalendarEventTask(Activity activity, GoogleAccountCredential credential, Reservation reservation, GoogleCalendarCallback callback) {
            if (reservation != null) {
                this.reservation = reservation;
            }
            this.mActivity = activity;
            this.callback = callback;
            this.mService = getCalendarServiceHandle(credential);
        }

        @Override
        protected Void doInBackground(Void... params) {
            updateCalendarEvent();
            return null;
        }

        @Override
        protected void onPostExecute(Void answer) {
            super.onPostExecute(answer);
        }

        @Override
        protected void onCancelled() {
        }

        private void updateCalendarEvent() {
            if (reservation != null) {
                DbProvider mDbProvider = new DbProvider(mActivity);
                GoogleCalendarEvent mEvent = mDbProvider.getGoogleCalendarEventByJobId(reservation.getJobId());
                if (mEvent != null) {
                    try {
                        // The current event is fetched first because events.update replaces the
                        // whole resource, and starting from this copy keeps the summary and other
                        // fields.
                        Event event = mService.events().get(mEvent.getCalendarId(), mEvent.getEventId()).execute();

                        // Without a pick-up address the fetched description is left as it was.
                        if (reservation.getPUAddress() != null && reservation.getDOAddress() != null) {
                            event.setDescription("Pick-up: " + reservation.getPUAddress().toString() + ", Drop-off: " + reservation.getDOAddress().toString());
                        } else if (reservation.getPUAddress() != null) {
                            event.setDescription("Pick-up: " + reservation.getPUAddress().toString());
                        }

                        // As in create, start and end are the same instant taken from the
                        // requested date-time.
                        DateTime startDateTime = new DateTime(reservation.getReqDatetime());
                        EventDateTime start = new EventDateTime()
                                .setDateTime(startDateTime);
                        event.setStart(start);

                        DateTime endDateTime = new DateTime(reservation.getReqDatetime());
                        EventDateTime end = new EventDateTime()
                                .setDateTime(endDateTime);
                        event.setEnd(end);

                        String calendarId = "primary";
                        Event updatedEvent = mService.events().update(calendarId, event.getId(), event).execute();

                        callback.onSuccess();
                    } catch (UserRecoverableAuthIOException userRecoverableException) {
                        mActivity.startActivityForResult(userRecoverableException.getIntent(), GoogleCalendarUtils.REQUEST_AUTHORIZATION);
                        Log.e(TAG, Log.getStackTraceString(userRecoverableException));
                    } catch (IOException e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                        callback.onFailure(e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() : e.toString());
                    }
                }
            }
        }

    }

    /**
     * Reconciles the local mapping table against the primary calendar and reports nothing back,
     * since it takes no callback.
     */
    public static class SyncCalendarEventTask extends AsyncTask<Void, Void, Void> {
        Activity mActivity;
        private Calendar mService = null;

        public SyncCalendarEventTask(Activity activity, GoogleAccountCredential credential) {
            this.mActivity = activity;
            this.mService = getCalendarServiceHandle(credential);
        }

        @Override
        protected Void doInBackground(Void... params) {
            syncCalendarEvent();
            return null;
        }

        @Override
        protected void onPostExecute(Void answer) {
            super.onPostExecute(answer);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Lists every event in the calendar, collects their ids, and deletes each mapping row
         * whose event id is not among them.
         */
        private void syncCalendarEvent() {
            DbProvider mDbProvider = new DbProvider(mActivity);
            List<Event> items = new ArrayList<>();
            HashMap<String, String> eventHashMap = new HashMap<>();
            List<GoogleCalendarEvent> googleCalendarEventList = new ArrayList<>();

            try {
                String pageToken = null;
                String calendarId = "primary";
                // Each response's next-page token feeds the next request, and a null token ends
                // the loop. For example, three pages come back as token A, then B, then null,
                // which makes three requests.
                do {
                    Events events = mService.events().list(calendarId).setPageToken(pageToken).execute();
                    // collect the events of every page
                    List<Event> pageItems = events.getItems();
                    if (pageItems != null) {
                        items.addAll(pageItems);
                    }
                    pageToken = events.getNextPageToken();
                } while (pageToken != null);

                eventHashMap.clear();
                if (items != null && items.size() > 0) {
                    for (Event e : items) {
                        // Only the keys are read later, so the map works as a set of event ids.
                        eventHashMap.put(e.getId(), e.getId());
                    }
                }

                googleCalendarEventList = mDbProvider.getGoogleCalendarEvents();
                if (googleCalendarEventList != null && googleCalendarEventList.size() > 0) {
                    // If the calendar returned no events the map is empty, and no rows are
                    // deleted.
                    if (eventHashMap != null && eventHashMap.size() > 0) {
                        // Remove google calendar events from the database
                        // if they don't exist in the calendar anymore
                        for (GoogleCalendarEvent gce : googleCalendarEventList) {
                            // For example, with local rows for events e1 and e2 and a calendar
                            // returning e1 and e3, only the e2 row is deleted.
                            if (!eventHashMap.containsKey(gce.getEventId())) {
                                mDbProvider.deleteGoogleCalendarEventByEventID(gce.getEventId());
                            }
                        }
                    }
                }

            } catch (UserRecoverableAuthIOException userRecoverableException) {
                // The IOException catch below, unlike this one, only logs; the task has no
                // callback, so failures reach no caller.
                mActivity.startActivityForResult(userRecoverableException.getIntent(), GoogleCalendarUtils.REQUEST_AUTHORIZATION);
                Log.e(TAG, Log.getStackTraceString(userRecoverableException));
            } catch (IOException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }

    }
}
