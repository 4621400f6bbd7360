/*
 * Polls the current customer's unfinished reservations in the background and posts a status
 * notification when a ride's status changes. onCreate schedules monitorThread on a one-thread
 * executor; each run reads reservations from the local database and calls
 * ReservationUtils.getReservationInfo for each, with callbackWrapper as the callback. The wrapper
 * passes each result to the callbacks that bound clients registered through IMonitorService or, if
 * none are registered, to infoCallback, which updates the stored reservation and may notify.
 * notificationSent is shared by the polling run and infoCallback and keeps, per job id, the
 * statuses already notified or seeded, so onSuccess does not notify the same status twice for a
 * job.
 */
package com.sellarel.jlimomapprototype.service;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.IReservationActivity;
import com.sellarel.jlimomapprototype.activity.reservation.JobMapActivity;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivityUtils;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation.ReservationStatus;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.reservation.IMonitorService;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils.ReservationInfoCallback;
import com.sellarel.ws.obj.job.Ws_JobInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class ReservationMonitorService extends Service implements IMonitorService{

  public static final String TAG = ReservationMonitorService.class.getCanonicalName();

  /**
   * One thread, so checks never overlap; with a fixed delay each wait starts only after the
   * previous check ends.
   */
  private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

  @SuppressLint("UseSparseArrays")
  private Map<Integer, Set<Reservation.ReservationStatus>> notificationSent = new HashMap<>();
  private List<ReservationUtils.ReservationInfoCallback> callbackList = new ArrayList<>();
  private boolean firstRun = true;

  @Override
  public void onCreate() {
    super.onCreate();
    // Initial delay 0 runs the first check at once; later checks follow the configured interval in
    // milliseconds.
    executor.scheduleWithFixedDelay(monitorThread, 0, Config.getReservationMonitorIntervalBackground(), TimeUnit.MILLISECONDS);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY lets the system recreate the service after killing it, and onCreate then
    // schedules polling again.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    // Interrupts a running check and cancels every later run.
    executor.shutdownNow();
    super.onDestroy();
  }

  @Override
  public synchronized void addReservationInfoCallback(@NonNull ReservationUtils.ReservationInfoCallback callback) {
    // contains uses equals, so a callback registered twice is kept once and receives each result
    // once.
    if (!callbackList.contains(callback)) {
      callbackList.add(callback);
    }
  }

  @Override
  public synchronized void removeReservationInfoCallback(@NonNull ReservationUtils.ReservationInfoCallback callback) {
    callbackList.remove(callback);
  }

  /**
   * Handed to bound clients so they can reach the IMonitorService methods.
   */
  private final IBinder binder = new ReservationMonitorBinder();
  @Override public IBinder onBind(Intent intent) {
    return binder;
  }


  private Runnable monitorThread = new Runnable() {
    @Override
    public void run() {
      try {
      DbProvider db = new DbProvider(getApplicationContext());
      int customerId = AppState.getCurrentProfile(getApplicationContext()).getCustId();
      // A non-positive customer id skips the database query, and the run does no work.
      if (customerId > 0) {
        List<Reservation> rList = db.getUnfinishedResevations(customerId);
        for (Reservation r : rList) {
          try {
            // Jobs starting within two hours (7,200,000 ms), already past, or ASAP (no time) are
            // seeded once with their current status, so the status known at the first check is
            // never notified. Only later changes are.
            if ((r.getReqDatetime() == null || r.getReqDatetime().getTime() - System.currentTimeMillis() < 2*60*60*1000)
                    && !notificationSent.containsKey(r.getJobId())) {
              notificationSent.put(r.getJobId(), new HashSet<ReservationStatus>());
              if (r.getStatus() != null) {
                notificationSent.get(r.getJobId()).add(r.getStatus());
              }
            }
            // The result arrives through callbackWrapper, not as a return value.
            ReservationUtils.getReservationInfo(r, false, callbackWrapper);
          }
          catch (JSONException e) {
            Logger.print(TAG, "JSONException!!!");
          }
        }
      }
      firstRun = false;
      } catch (RuntimeException e) {
        Logger.print(TAG, "Monitor check failed: " + e);
      }
    }
  };


  /**
   * Lock shared with addReservationInfoCallback and removeReservationInfoCallback, so the list
   * cannot change while it is iterated. While any client is registered, infoCallback is skipped:
   * the service neither updates the stored reservation nor notifies.
   */
  private ReservationInfoCallback callbackWrapper = new ReservationInfoCallback() {
    @Override
    public void onSuccess(Reservation r, Ws_JobInfo jobInfo) {
      synchronized (ReservationMonitorService.this) {
        if (callbackList.size() == 0) {
          infoCallback.onSuccess(r, jobInfo);
        }
        else {
          for (ReservationInfoCallback callback : callbackList) {
            callback.onSuccess(r, jobInfo);
          }
        }
      }
    }

    @Override
    public void onError(Reservation r, String msg) {
      synchronized (ReservationMonitorService.this) {
        if (callbackList.size() == 0) {
          infoCallback.onError(r, msg);
        }
        else {
          for (ReservationInfoCallback callback : callbackList) {
            callback.onError(r, msg);
          }
        }
      }
    }

    @Override
    public String getSource() {
      String res = "";
      // With registered sources "A" and "B" the result is " A B", with a leading space; with none
      // it is the service's own name.
      if (callbackList.size() == 0) {
        res = infoCallback.getSource();
      }
      else {
        for (ReservationInfoCallback callback : callbackList) {
          res += " " + callback.getSource();
        }
      }
      return res;
    }
  };

  private ReservationInfoCallback infoCallback = new ReservationInfoCallback() {
    @Override
    @SuppressLint("NewApi")
    public void onSuccess(Reservation r, Ws_JobInfo jobInfo) {
      Logger.print(TAG, "info callback from service");
      // Jobs more than two hours ahead were not seeded by the polling run, so they get an empty
      // set here and their first status can be notified.
      if (!notificationSent.containsKey(r.getJobId())) {
        notificationSent.put(r.getJobId(), new HashSet<ReservationStatus>());
      }
      ReservationUtils.updateReservation(getApplicationContext(), r, jobInfo);
      KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
      boolean locked = km.inKeyguardRestrictedInputMode();
      Logger.print(TAG, "locked = " + locked + ", jobmapactivity started = " + JobMapActivity.isStarted
              + ", status = " + r.getStatus());
      // The condition reduces to: status not yet notified, and either no job screen open, or the
      // screen locked, or the open job screen showing a different job. Example: ON_LOCATION for
      // job 7 while JobMapActivity shows job 7 with the screen unlocked is not notified, and is
      // not recorded, so it can still notify later.
      if (!notificationSent.get(r.getJobId()).contains(r.getStatus())
              && (((isJobViewStarted() && locked)  // if job view started, but screen is locked, then show notification
              || !isJobViewStarted()) // if job view is not started show notification
              || (isJobViewStarted() && !isJobViewShowJob(r.getJobId())))) { // if job view is started but shows different job, show notification
        showNotification(r.getJobId(), getNotificationTitle(r), getNotificationText(r), r.getStatus());
        // Recorded only after posting, so a suppressed status stays eligible.
        notificationSent.get(r.getJobId()).add(r.getStatus());
      }
    }

    @Override
    public void onError(Reservation r, String msg) {
      // An error message containing both "Trip" and "not found" marks a ride that is not yet
      // dropped off or cancelled as cancelled, saves it and notifies.
      if (msg != null && msg.contains("Trip") && msg.contains("not found")
              && r != null && (r.getStatus() != ReservationStatus.DROPPED_OFF)
              && (r.getStatus() != ReservationStatus.CANCELLED)) {
        r.setStatus(ReservationStatus.CANCELLED);
        DbProvider db = new DbProvider(r.getContext());
        db.saveReservation(r);
        showNotification(r.getJobId(), getNotificationTitle(r), "Ride was cancelled", ReservationStatus.CANCELLED);
      }
    }

    @Override
    public String getSource() {
      return ReservationMonitorService.class.getSimpleName();
    }
  };

  /**
   * Connected to Aleph with an external reference, the title shows its last four characters, e.g.
   * "AB123456" gives "Ride #3456 "; a shorter reference is used whole. Otherwise the job id is
   * shown, and without a job object the generic title is returned.
   */
  private String getNotificationTitle(Reservation r) {
    String text = "Ride status is updated";
    if (r != null && r.getJobObj() != null) {
      text = "Ride #"
              + ((AppState.getInitParameters(this).isConnectedToAleph()
              && r.getJobObj().getRefInJobId() != null) ?
              r.getJobObj().getRefInJobId().substring(
                      (r.getJobObj().getRefInJobId().length() - 4 >= 0) ? r.getJobObj().getRefInJobId().length() - 4 : 0,
                      r.getJobObj().getRefInJobId().length()
              ) : String.valueOf(r.getJobId()))
              + " ";
    }
    return text;
  }

  /**
   * Statuses not handled in the switch, and a null status, keep the default text. A known car id
   * is put into the text, e.g. "Car #12 has arrived".
   */
  private String getNotificationText(Reservation r) {
    String text = "Ride status was updated";
    if (r != null && r.getStatus() != null) {
      String carId = null;
      if (r.getJobInfo() != null && r.getJobInfo().getCarInfo() != null) {
        carId = r.getJobInfo().getCarInfo().getCarId();
      }
      switch (r.getStatus()) {
        case CANCELLED: text = "Ride is canceled"; break;
        case CAR_ASSIGNED: text = "Your driver is on the way - Car" + (carId != null ? " #" + carId + " " : " "); break;
        case DROPPED_OFF: text = "Completed"; break;
        case LOOKING_FOR_A_DRIVER: text = "Looking for a driver"; break;
        case ON_LOCATION: text = "Car" + (carId != null ? " #" + carId + " " : " ") + "has arrived"; break;
        case PICKED_UP: text = "On trip"; break;
      }

    }
    return text;
  }

  private void showNotification(int jobId, String title, String text, ReservationStatus status) {
    NotificationCompat.Builder mBuilder;
    // From Lollipop on, the small icon is ic_notification instead of the launcher icon; the rest
    // of the notification is the same.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      mBuilder = new NotificationCompat.Builder(getApplicationContext())
              .setSmallIcon(R.drawable.ic_notification)
              .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
              .setContentTitle(title)
              .setContentText(text);
    }
    else {
      mBuilder = new NotificationCompat.Builder(getApplicationContext())
              .setSmallIcon(R.drawable.ic_launcher)
              .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
              .setContentTitle(title)
              .setContentText(text);
    }
    // The target activity class comes from ReservationActivityUtils, and the ACTION extra decides
    // which screen it opens.
    Intent resultIntent = new Intent(this, ReservationActivityUtils.getReservationActivityClass());
    Bundle bundle = new Bundle();
    // Cancelled and finished rides ask for JobMapActivity; ReservationActivity2 reads no ACTION
    // and opens the ride itself from its own JOB_ID.
    if (Config.NEW_UI && status != ReservationStatus.CANCELLED && status != ReservationStatus.DROPPED_OFF) {
      bundle.putString(ReservationActivity.ACTION, ReservationActivity2.class.getCanonicalName());
      bundle.putInt(ReservationActivity2.JOB_ID, jobId);
    }
    else {
      bundle.putString(ReservationActivity.ACTION, JobMapActivity.class.getCanonicalName());
      // The job id key depends on which UI is active, so the receiving screen finds it under the
      // key it reads.
      bundle.putInt(Config.NEW_UI ? ReservationActivity2.JOB_ID : ReservationActivity.JOB_ID, jobId);
    }
    // Both values travel together in one bundle under "ARGS".
    resultIntent.putExtra("ARGS", bundle);
    mBuilder.setAutoCancel(true);
    // Adds the target's parent activities, so Back from the opened screen goes through the app's
    // own screens.
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
    stackBuilder.addParentStack(ReservationActivityUtils.getReservationActivityClass());
    stackBuilder.addNextIntent(resultIntent);
    // The job id is the request code, so each ride has its own PendingIntent. FLAG_UPDATE_CURRENT
    // replaces the extras of that ride's earlier one.
    PendingIntent resultPendingIntent =
            stackBuilder.getPendingIntent(
                    jobId,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
    mBuilder.setContentIntent(resultPendingIntent);
    NotificationManager mNotificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    Notification n = mBuilder.build();
    // Adds the default sound, vibration and lights on top of the built notification.
    n.defaults |= Notification.DEFAULT_ALL;
    // Using the job id as notification id replaces that ride's earlier notification instead of
    // stacking a new one.
    mNotificationManager.notify(jobId, n);
  }

  private boolean isJobViewStarted() {
    // Reads static flags the two job screens keep, so no reference to the screens is needed.
    return JobMapActivity.isStarted || ReservationActivity2.isStarted;
  }

  private boolean isJobViewShowJob(int jobId) {
    // JobMapActivity is checked through its static current job id, ReservationActivity2 through
    // the reservation of its live instance.
    if (JobMapActivity.isStarted && JobMapActivity.currentJobId == jobId) return true;
    if (ReservationActivity2.isStarted) {
      IReservationActivity activity = ReservationActivity2.getInstance();
      if (activity != null && activity.getReservation() != null && activity.getReservation().getJobId() == jobId) return true;
    }
    return false;
  }

  /**
   * getService returns this service as IMonitorService, which is how bound clients add and remove
   * callbacks.
   */
  public class ReservationMonitorBinder extends Binder{
    public IMonitorService getService() {
      return ReservationMonitorService.this;
    }
  }
}
