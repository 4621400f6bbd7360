/*
 * Polls the server for every watched reservation on one background thread and passes the results
 * to that reservation's listeners. addReservation registers a listener, hooks the reservation's
 * status listener the first time and starts a fixed-delay executor; removeReservation and
 * cleanMonitor undo this and stop the executor once nothing is watched. Each poll reports to
 * reservationInfoCallback, which resets the driver image when the driver id changes, updates the
 * reservation, asks for the driver picture and notifies touch listeners. Status changes reach
 * listeners through fireMonitorListener, and decoded pictures reach them through
 * fireOnDriverPictureLoaded.
 */
package com.sellarel.jlimomapprototype.utils.reservation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.ws.obj.Ws_DriverPicture;
import com.sellarel.ws.obj.job.Ws_JobInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class ReservationMonitorImpl implements ReservationMonitor {

	/** The Constant TAG. */
	public static final String TAG = ReservationMonitorImpl.class
			.getCanonicalName();

	/** The reservation map with listeners. */
	private Map<Reservation, List<ReservationMonitorListener>> rMap = 
			new ConcurrentHashMap<Reservation, List<ReservationMonitorListener>>();

	/** Executor that runs the monitor worker. */
	private ScheduledExecutorService executor = null;

	/** The runnable task */
	private Runnable monitorWorker = new Runnable() {

		@Override
		public void run() {
			// rMap is a ConcurrentHashMap, so this iterator tolerates reservations being added or
			// removed by other threads during the loop. A JSON failure for one reservation is
			// printed and the loop moves on to the next.
			Iterator<Reservation> it = rMap.keySet().iterator();
			while (it.hasNext()) {
				try {
                   ReservationUtils.getReservationInfo(it.next(), false, reservationInfoCallback);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private ReservationUtils.ReservationInfoCallback reservationInfoCallback = new ReservationUtils.ReservationInfoCallback() {
		// Holds the last driver id seen for each reservation, by job id. A reservation starts
		// empty, so its first driver id differs and resets the image state.
		final Map<Integer, String> prevDrvrDspIds = Collections.synchronizedMap(new HashMap<Integer, String>());
		@Override
		public void onSuccess(Reservation r, Ws_JobInfo jobInfo) {
			Logger.print( TAG, "ReservationInfoCallback.onSuccess() was called for jobId = "+r.getJobId());
			String prevDrvrDspId = prevDrvrDspIds.containsKey(r.getJobId()) ? prevDrvrDspIds.get(r.getJobId()) : "";
			
			    // A driver id that differs from the stored one drops the cached picture and zeroes
			    // the call counter, so that a picture is fetched for the new driver.
			    if (prevDrvrDspId != null && jobInfo != null && jobInfo.getCarInfo() != null &&
			    		!prevDrvrDspId.equals(jobInfo.getCarInfo().getDrvrDsplId()))
				{
					r.setDriverImage(null);
					r.setImageCallCount(0);
					prevDrvrDspIds.put(r.getJobId(), jobInfo.getCarInfo().getDrvrDsplId());
					
				}
						    
				ReservationUtils.updateReservation(getContext(), r, jobInfo);
				
					Logger.print(TAG,  
							"getCarInfo - " + (jobInfo.getCarInfo() == null? "null" : "not null"));  
				if (jobInfo.getCarInfo() != null) {
					Logger.print(TAG,  "COUNTER: "+r.getImageCallCount());
					// After a reset to 0, the first poll with car info raises the counter to 1
					// and, if no image is set, requests the picture. The next poll raises it to 2,
					// and the request is not repeated even if the first one brought no image.
					r.setImageCallCount(r.getImageCallCount() + 1);
					if (r.getDriverImage() == null
							&& r.getImageCallCount() < 2) {

						try {

							DriverPictureCallback callback =  new DriverPictureCallback(r, jobInfo);
							ReservationUtils.getDriverPicture(getContext(),
									r, callback);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
				fireReservationTouchListener(r.getJobId());
			
						
		}
			
			
		

		@Override
		public void onError(Reservation r, String msg) {
			
			Logger.print(TAG,  "monitor error " + msg);  
			// A message containing both "Trip" and "not found" marks a reservation that is still
			// active as cancelled and saves it. Reservations already dropped off or cancelled are
			// left alone, and other errors are only logged.
			if (msg != null && msg.contains("Trip")
					&& msg.contains("not found") && r != null
					&& (r.getStatus()!= Reservation.ReservationStatus.DROPPED_OFF 
					 && r.getStatus() != Reservation.ReservationStatus.CANCELLED)) {

				r.setStatus(Reservation.ReservationStatus.CANCELLED);
				
				DbProvider db = new DbProvider(r.getContext()); 
				db.saveReservation(r);
       
				fireReservationTouchListener(r.getJobId());

			}

		}

		@Override
		public String getSource() {
			return ReservationMonitorImpl.class.getSimpleName();
		}
		
		
		// Keeps the reservation and the job info of the poll that asked for the picture, so the
		// reservation can be updated with that same job info once the image is decoded.
		class DriverPictureCallback implements ReservationUtils.DriverPictureCallback {

			private final Reservation r;
			private final Ws_JobInfo jobInfo;
			
			public DriverPictureCallback(Reservation r, Ws_JobInfo jobInfo) {
				this.r = r;
				this.jobInfo = jobInfo;
			}

			@Override
			public void onSuccess(Ws_DriverPicture driverPicture) {

				String imageData64 = driverPicture.getIconData64();
				
				Logger.print( TAG, "imageData64 is " + (imageData64 == null ? "null" : imageData64.length()) );

				final byte[] imageByteArray = decodeImage(imageData64);
				
				if (imageByteArray != null) {
					
					Logger.print( TAG, "imageByteArray size is " + imageByteArray.length);

					// new Handler() binds to the looper of the thread delivering this callback, so
					// decoding and the listener call run on that thread's queue.
					Handler mHandler = new Handler();

					mHandler.post(new Runnable() {
						@Override
						public void run() {

							// The first pass reads only the image dimensions. The sample size then
							// doubles while halving once more still leaves at least 90x120.
							// Example: a 400x600 image goes from 1 to 2 (200x300) to 4 (100x150)
							// and stops there, because the next step would give 50x75.
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeByteArray(
									imageByteArray, 0, imageByteArray.length, options);
							int inSampleSize = 1;
							while (options.outWidth / (inSampleSize * 2) >= 90
									&& options.outHeight / (inSampleSize * 2) >= 120) {
								inSampleSize *= 2;
							}
							options.inJustDecodeBounds = false;
							options.inSampleSize = inSampleSize;

							Bitmap bitmap = BitmapFactory.decodeByteArray(
									imageByteArray, 0, imageByteArray.length, options);

							r
									.setDriverImage(bitmap);
							ReservationUtils.updateReservation(getContext(), r, jobInfo);
							fireOnDriverPictureLoaded(r.getJobId());

						}
					});

				}

			}
			

			@Override
			public void onError(String msg) {
			}
			
		}

		
	};

	/** The context. */
	private final Context context;
	
	private Reservation.ReservationStatusListener reservationStatusListener = new Reservation.ReservationStatusListener() {
		
		@Override
		public void onStatusChanged(Reservation r, Reservation.ReservationStatus status) {
			Logger.print(TAG, "onStatusChanged was called for "+r.getJobId()+", status = "+status);
			fireMonitorListener(r.getJobId());
	        
		}
	};

	
	public ReservationMonitorImpl(Context context) {
		super();
		this.context = context;
	}

	
	protected Context getContext() {
		return context;
	}


	/**
	 * Start an executor thread to run the worker task.
	 */
	private void startExecutor() {
		// Repeated addReservation calls reuse the executor already running. The delay of 0 starts
		// the first poll at once, and each later poll begins the configured interval after the
		// previous one ends.
		if (executor == null) {
			executor = Executors.newScheduledThreadPool(1);
			executor.scheduleWithFixedDelay(monitorWorker, 0,
					Config.getReservationMonitorInterval(), TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Stop executor thread.
	 */
	private void stopExecutor() {
		// shutdown lets a poll that is already running finish but schedules no more; clearing the
		// field lets the next addReservation create a new executor.
		if (executor != null
				&& (!executor.isTerminated() || !executor.isShutdown())) {
			executor.shutdown();
		}
		executor = null;
	}

	@Override
	public synchronized void addReservation(Reservation r,
			ReservationMonitorListener l) {
		
		List<ReservationMonitorListener> lList = rMap.get(r);
		
		Logger.print(TAG, "addReservation was called for jobId = "+r.getJobId()+", and for listener = "+l.toString()+", rMap.size = "+rMap.size()+", listeners for "+ r.getJobId()
				+" = " + (lList == null ? 0 : lList.size() ));
		// The status listener is attached only when a reservation gets its first listener, and a
		// listener that is already registered is not added twice.
		if (lList == null) {
			lList = new ArrayList<ReservationMonitorListener>();
			r.addReservationStatusListener(reservationStatusListener);
			
			rMap.put(r, lList);
		}
		Logger.print(TAG, "map size is = "+ rMap.size() );
		if (!lList.contains(l)) {
			lList.add(l);
		}

		startExecutor();
	}

	@Override
	public synchronized void removeReservation(Reservation r,
			ReservationMonitorListener l) {
		
		Logger.print(TAG, "removeReservation was called for jobId = "+r.getJobId()+", and listener = "+l.toString());
		if (rMap.get(r) != null && rMap.get(r).contains(l)) {
			rMap.get(r).remove(l);
		}
		// When its last listener goes, the reservation is dropped and unhooked; an empty map stops
		// polling.
		if (rMap.get(r) != null && rMap.get(r).isEmpty()) {
			rMap.remove(r);
			r.removeReservationStatusListener(reservationStatusListener);
		}
		if (rMap.isEmpty()) {
			stopExecutor();
		}
	}

	/**
	 * Method for cleaning monitor state.
	 */
	@Override
	public void cleanMonitor() {
		for (Reservation r : rMap.keySet()) {
			r.removeReservationStatusListener(reservationStatusListener);
		}
		rMap.clear();
		synchronized (this) {
			stopExecutor();
		}
	}

	private void fireReservationTouchListener(int jobId) {
		// Notifies the listeners of the first watched reservation with this job id, then stops; a
		// job id that is not watched notifies nobody. The two fire methods below work the same
		// way.
		for (Reservation r : rMap.keySet()) {
			if (r.getJobId() == jobId) {
				for (ReservationMonitorListener listener : rMap.get(r)) {
					listener.onReservationTouched(r);
				}
				break;
			}
		}
	}

	private void fireMonitorListener(int jobId) {

		for (Reservation r : rMap.keySet()) {
			if (r.getJobId() == jobId) {
				for (ReservationMonitorListener listener : rMap.get(r)) {
					listener.onReservationChanged(r);
				}
				break;
			}
		}

	}

	private void fireOnDriverPictureLoaded(int jobId) {
		for (Reservation r : rMap.keySet()) {
			if (r.getJobId() == jobId) {
				for (ReservationMonitorListener listener : rMap.get(r)) {
					listener.onDriverPictureLoaded(r);
				}
				break;
			}
		}
	}



	public static byte[] decodeImage(String imageDataString) {

		// Null, empty or all-whitespace input returns null, which makes the picture callback skip
		// decoding.
		if (imageDataString == null || "".equals(imageDataString.trim()))
			return null;

		return Base64.decode(imageDataString,  Base64.DEFAULT);

	}

}
