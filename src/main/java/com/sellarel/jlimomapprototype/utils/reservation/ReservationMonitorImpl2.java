/*
 * Keeps a set of reservations, each with its own listeners, and binds the monitor service while
 * that set is non-empty. Job info from the service comes back through reservationInfoCallback,
 * which updates the stored reservation and may fetch the driver picture. Status changes arrive
 * through reservationStatusListener. Both paths notify only the listeners of the reservation whose
 * jobId matches. addReservation and removeReservation decide when to bind and unbind, and the
 * connection callbacks register the info callback or undo the binding if the set emptied before
 * the connection arrived.
 */
package com.sellarel.jlimomapprototype.utils.reservation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;

import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.service.ReservationMonitorService;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.ws.obj.Ws_DriverPicture;
import com.sellarel.ws.obj.job.Ws_JobInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

/**
 * Auxiliary class used for Monitor Service.
 */
public class ReservationMonitorImpl2 implements ReservationMonitor {

  /**
   * Log tag for every message this class prints, including those from its inner callbacks.
   */
  public static final String TAG = ReservationMonitorImpl2.class.getCanonicalName();

  private final Context context;

  private final IMonitorBinderHelper binderHelper;

  /**
   * Each reservation maps to the listeners added for it, and a key is present only while its list
   * is non-empty. Keys are matched by Reservation equality, while the fire methods match by jobId.
   */
  private Map<Reservation, List<ReservationMonitorListener>> rMap = new ConcurrentHashMap<>();

  /**
   * Set only from a connected binder that yields a non-null service, and cleared on disconnect or
   * when the binding is undone.
   */
  private IMonitorService monitorService = null;

  /**
   * Becomes true only inside onServiceConnected, so calls to addReservation before the connection
   * arrives see false.
   */
  private boolean isMonitorServiceBound = false;

  /**
   * Fallback previous driver id for a jobId with no entry in prevDriverDspIds, so the first known
   * driver id always counts as a change.
   */
  private String prevDriverDspId = "";

  /**
   * Last non-null driver display id seen for each jobId, used to detect a driver change between
   * service updates.
   */
  private final Map<Integer, String> prevDriverDspIds = new ConcurrentHashMap<>();

  public ReservationMonitorImpl2(final Context context, final IMonitorBinderHelper binderHelper) {
    this.context = context;
    this.binderHelper = binderHelper;
    // The connection helper is registered here so connection callbacks can reach this instance
    // before any bind is requested.
    this.binderHelper.setServiceConnectionHelper(serviceConnectionHelper);
  }

  protected Context getContext() {
    return context;
  }

  @Override
  public synchronized void addReservation(final Reservation r, final ReservationMonitorListener l) {
    // A null list means this reservation is new to the monitor.
    List<ReservationMonitorListener> lList = rMap.get(r);
    Logger.print(TAG, "addReservation was called for jobId = " + r.getJobId() + ", and for listener = " + l.toString() +
            ", rMap.size = " + rMap.size() + ", listeners for " + r.getJobId() + " = " + ((lList == null) ? 0 : lList.size()));
    if (lList == null) {
      lList = new ArrayList<>();
      // The status listener is attached once per reservation, when its list is first created, and
      // detached in removeReservation when the list empties.
      r.addReservationStatusListener(reservationStatusListener);
      rMap.put(r, lList);
    }
    Logger.print(TAG, "map size is = " + rMap.size());
    // Adding the same listener twice for one reservation is ignored.
    if (!lList.contains(l)) {
      lList.add(l);
    }
    if (!isMonitorServiceBound) {
      binderHelper.bindMonitorService();
    }
  }

  @Override
  public synchronized void removeReservation(final Reservation r, final ReservationMonitorListener l) {
    Logger.print(TAG, "removeReservation was called for jobId = " + r.getJobId() + ", and listener = " + l.toString());
    // Removing a reservation or listener that was never added changes nothing.
    if ((rMap.get(r) != null) && (rMap.get(r).contains(l))) {
      rMap.get(r).remove(l);
    }
    if ((rMap.get(r) != null) && (rMap.get(r).isEmpty())) {
      rMap.remove(r);
      r.removeReservationStatusListener(reservationStatusListener);
    }
    // The service is unbound only when no reservation is left.
    if (rMap.isEmpty() && isMonitorServiceBound) {
      binderHelper.unbindMonitorService();
      isMonitorServiceBound = false;
    }
  }

  @Override
  public void cleanMonitor() {
    // This removes every status listener, empties the map and unbinds the service if it is bound.
    for (final Reservation r : rMap.keySet()) {
      r.removeReservationStatusListener(reservationStatusListener);
    }
    rMap.clear();
    synchronized (this) {
      if (isMonitorServiceBound) {
        // The callback is removed first so the service stops calling back before it is unbound.
        if (monitorService != null) {
          monitorService.removeReservationInfoCallback(reservationInfoCallback);
        }
        binderHelper.unbindMonitorService();
        isMonitorServiceBound = false;
      }
    }
  }

  private void fireReservationTouchListener(int jobId) {
    // Only the first key with a matching jobId is notified, through onReservationTouched. The two
    // methods below follow the same pattern but call onReservationChanged and
    // onDriverPictureLoaded.
    for (final Reservation r : rMap.keySet()) {
      if (r.getJobId() == jobId) {
        for (final ReservationMonitorListener l : rMap.get(r)) {
          l.onReservationTouched(r);
        }
        break;
      }
    }
  }

  private void fireMonitorListener(int jobId) {
    for (final Reservation r : rMap.keySet()) {
      if (r.getJobId() == jobId) {
        for (final ReservationMonitorListener l : rMap.get(r)) {
          l.onReservationChanged(r);
        }
        break;
      }
    }
  }

  private void fireOnDriverPictureLoaded(int jobId) {
    for (final Reservation r : rMap.keySet()) {
      if (r.getJobId() == jobId) {
        for (ReservationMonitorListener l : rMap.get(r)) {
          l.onDriverPictureLoaded(r);
        }
        break;
      }
    }
  }

  private IMonitorBinderHelper.IServiceConnectionHelper serviceConnectionHelper = new IMonitorBinderHelper
          .IServiceConnectionHelper() {
    @Override
    public void onServiceConnected(final IBinder service) {
      // Any other binder, or one without a service, is ignored and leaves the bound flag
      // unchanged.
      if ((service instanceof ReservationMonitorService.ReservationMonitorBinder) &&
              ((ReservationMonitorService.ReservationMonitorBinder) service).getService() != null) {
        monitorService = ((ReservationMonitorService.ReservationMonitorBinder) service).getService();
        monitorService.addReservationInfoCallback(reservationInfoCallback);
        synchronized (ReservationMonitorImpl2.this) {
          isMonitorServiceBound = true;
          // If every reservation was removed while the bind was pending, the connection is undone
          // at once so the service is not held with nothing to monitor.
          if (rMap.isEmpty()) {
            monitorService.removeReservationInfoCallback(reservationInfoCallback);
            monitorService = null;
            binderHelper.unbindMonitorService();
            isMonitorServiceBound = false;
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected() {
      // Any failure while removing the callback is printed and ignored so the state below is still
      // reset.
      try {
        monitorService.removeReservationInfoCallback(reservationInfoCallback);
      } catch (Throwable t) {
        t.printStackTrace();
      }
      monitorService = null;
      isMonitorServiceBound = false;
    }
  };

  private ReservationUtils.ReservationInfoCallback reservationInfoCallback = new ReservationUtils.ReservationInfoCallback() {

    @Override
    public void onSuccess(final Reservation origRes, final Ws_JobInfo jobInfo) {
      Reservation r = null;
      // Results are ignored for reservations no longer monitored.
      if (rMap.containsKey(origRes)) {
        //looking for reservation with jobId
        Iterator<Reservation> it = rMap.keySet().iterator();
        while (it.hasNext()) {
          Reservation item = it.next();
          if (item.getJobId() == origRes.getJobId()) {
            r = item;
            break;
          }
        }
        if (r != null) {
          Logger.print(TAG, "ReservationInfoCallback.onSuccess() was called for jobId = "
                  + r.getJobId());
          String currDrvrDsplId = null;
          if ((jobInfo != null) && (jobInfo.getCarInfo() != null) && (jobInfo.getCarInfo().getDrvrDsplId() != null)) {
            currDrvrDsplId = jobInfo.getCarInfo().getDrvrDsplId();
          }
          // The previous driver id is kept per jobId and defaults to prevDriverDspId, which is "".
          // For example, a first id of "7" differs from "", so the image is cleared, the
          // counter is reset and "7" is remembered.
          final String prevId = prevDriverDspIds.containsKey(r.getJobId()) ? prevDriverDspIds.get(r.getJobId()) : prevDriverDspId;
          // Example: stored "7" and current "7" keep the image. A current "9" clears it, resets
          // the counter and stores "9". A null current id clears it but stores nothing.
          if ((currDrvrDsplId == null) || (prevId == null)
                  || ((prevId != null) && (currDrvrDsplId != null) && !prevId.equals(currDrvrDsplId))) {
            //cleanup the image when the driver is unknown or has changed
            r.setDriverImage(null);
            r.setImageCallCount(0);
            if (currDrvrDsplId != null) {
              prevDriverDspIds.put(r.getJobId(), currDrvrDsplId);
            }
          }
          ReservationUtils.updateReservation(getContext(), r, jobInfo);
          Logger.print(TAG, "getCarInfo - " + ((jobInfo.getCarInfo() == null) ? "null" : "not null"));
          if (jobInfo.getCarInfo() != null) {          
            Logger.print(TAG, "COUNTER: " + r.getImageCallCount());
            // The counter caps picture requests at two for each driver, because it is reset only
            // when the driver changes. For example, counts 0 and 1 each trigger a request, and at
            // 2 no more requests are made while the image stays null.
            if ((r.getDriverImage() == null) && (r.getImageCallCount() < 2)) {
              r.setImageCallCount(r.getImageCallCount() + 1);
              try {
                DriverPictureCallback callback = new DriverPictureCallback(r, jobInfo);
                ReservationUtils.getDriverPicture(getContext(), r, callback);
              } catch (JSONException e) {
                e.printStackTrace();
              }              
            }          
          }
          //update UI without image
          fireReservationTouchListener(r.getJobId());
          return;
        }
      }
      Logger.print(TAG, "couldn't find reservation " + origRes.getJobId());
    }

    @Override
    public void onError(final Reservation r,final String msg) {
      Logger.print(TAG, "monitor error " + msg);
      if (msg == null) {
    	  return;
      }
      // Only a trip-not-found error on a reservation that is not yet dropped off or cancelled
      // marks it cancelled. The change is saved to the database, and then its listeners are
      // notified.
      if (msg.contains("Trip") && msg.contains("not found") && (r != null) && (r.getStatus() != Reservation.ReservationStatus.DROPPED_OFF) && (r.getStatus() != Reservation.ReservationStatus.CANCELLED)) {
          r.setStatus(Reservation.ReservationStatus.CANCELLED);
          DbProvider db = new DbProvider(r.getContext());
          db.saveReservation(r);
          fireReservationTouchListener(r.getJobId());          
      }
    }

    @Override
    public String getSource() {
      return ReservationMonitorImpl2.class.getSimpleName();
    }

    // Holds the reservation and job info so the picture result can be stored and written back
    // through updateReservation.
    class DriverPictureCallback implements ReservationUtils.DriverPictureCallback {

      private final Reservation r;
      private final Ws_JobInfo jobInfo;

      public DriverPictureCallback(final Reservation r, Ws_JobInfo j) {
        this.r = r;
        jobInfo = j;
      }

      @Override
      public void onSuccess(final Ws_DriverPicture driverPicture) {
        final String imageData64 = driverPicture.getIconData64();
        // With no image data, the image is cleared and listeners are still notified, so they do
        // not wait for a picture.
        if ((imageData64 == null) || imageData64.isEmpty()) {
          r.setDriverImage(null);
          ReservationUtils.updateReservation(getContext(), r, jobInfo);
          fireOnDriverPictureLoaded(r.getJobId());
          return;
        }
        Logger.print(TAG, "imageData64 is " + ((imageData64 == null ? "null" : imageData64.length())));
        final byte[] imageByteArray = decodeImage(imageData64);
        if (imageByteArray != null) {
          Logger.print(TAG, "imageByteArray size is " + imageByteArray.length);
          // The handler is bound to the looper of the calling thread, so the decoding below runs
          // on that thread after the current work finishes.
          Handler mHandler = new Handler();
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              BitmapFactory.Options options = new BitmapFactory.Options();
              // The first pass reads only the bitmap size without allocating pixels.
              options.inJustDecodeBounds = true;
              BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length, options);
              int inSampleSize = 1;
              // The sample size doubles while halving again still leaves at least 90 by 120.
              // Example: for 400x600, 1 becomes 2 (200x300), then 4 (100x150), and stops because
              // 400/8 = 50 < 90, so the decoded bitmap is about 100x150.
              while (options.outWidth / (inSampleSize * 2) >= 90 && options.outHeight / (inSampleSize * 2) >= 120) {
                inSampleSize *= 2;
              }
              options.inJustDecodeBounds = false;
              options.inSampleSize = inSampleSize;
              Bitmap imgBitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length, options);              
              r.setDriverImage(imgBitmap);
              ReservationUtils.updateReservation(getContext(), r, jobInfo);
              fireOnDriverPictureLoaded(r.getJobId());
            }
          });
        } else {
        	r.setDriverImage(null);
            ReservationUtils.updateReservation(getContext(), r, jobInfo);
            fireOnDriverPictureLoaded(r.getJobId());
        }
      }

      @Override
      public void onError(final String msg) {
        //do nothing
      }
    }

  };

  private Reservation.ReservationStatusListener reservationStatusListener = new Reservation.ReservationStatusListener() {
    @Override
    public void onStatusChanged(final Reservation r, final Reservation.ReservationStatus status) {
      Logger.print(TAG, "onStatusChanged was called for " + r.getJobId() + ", status = " + status);
      fireMonitorListener(r.getJobId());
    }
  };

  /**
   * Returns null for null, empty or whitespace-only input. Otherwise it returns the bytes decoded
   * with Android's default Base64 flags.
   */
  public static byte[] decodeImage(String imageDataString) {
    return imageDataString != null && !"".equals(imageDataString.trim())
            ? Base64.decode(imageDataString, Base64.DEFAULT)
            : null;
  }

}
