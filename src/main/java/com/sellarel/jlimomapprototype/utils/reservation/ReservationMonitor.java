package com.sellarel.jlimomapprototype.utils.reservation;

import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;

/**
 * Watches reservations for changes and notifies the listeners registered for each one.
 */
public interface ReservationMonitor {
	
	public enum MonitorVersion  {
	    V1, V2
	}
	

	/**
	 * Receives change, refresh and driver picture events for one reservation.
	 */
	public interface ReservationMonitorListener {
		

		public boolean isReservationChangedByUser();

		/**
		 * Method called when job status was changed. Notify user about change.
		 */
		public void onReservationChanged(Reservation r);

		/**
		 * Method called when driver image become available. Update reservation
		 * driver image.
		 */
		public void onDriverPictureLoaded(Reservation r);

		/** Method called when job status new query was performed. */
		public void onReservationTouched(Reservation r);

	}

	
	/**
	 * Start monitor reservation changes.
	 * 
	 * @param r
	 *            - reservation which changes were monitored.
	 * @param l
	 *            - listener which was called when reservation changed.
	 */
	public void addReservation(Reservation r, ReservationMonitorListener l);

	/**
	 * Stop monitor reservation changes.
	 * 
	 * @param r
	 *            - reservation to stop monitoring.
	 * @param l
	 *            - listener associated with reservation.
	 */
	public void removeReservation(Reservation r, ReservationMonitorListener l);

	/**
	 * Drops every monitored reservation together with its listeners.
	 */
	public void cleanMonitor();
	
}
