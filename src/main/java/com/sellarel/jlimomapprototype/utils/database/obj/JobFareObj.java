package com.sellarel.jlimomapprototype.utils.database.obj;

import java.util.Date;

/**
 * A fare quoted for a job and car class (a row of the fare_id table).
 */
public class JobFareObj {

	private final int jobId;
	private final String carClassId;
	private final String fareId;
	private final double price;
	private final int waitingMinutes;
	private final Date blockedTillDtm;

	public JobFareObj(int jobId, String carClassId, String fareId, double price, int waitingMinutes, Date blockedTillDtm) {
		super();
		this.jobId = jobId;
		this.carClassId = carClassId;
		this.fareId = fareId;
		this.price = price;
		this.waitingMinutes = waitingMinutes;
		this.blockedTillDtm = blockedTillDtm;
	}

	public int getJobId() {
		return jobId;
	}

	public String getCarClassId() {
		return carClassId;
	}

	public String getFareId() {
		return fareId;
	}

	public double getPrice() {
		return price;
	}

	public int getWaitingMinutes() {
		return waitingMinutes;
	}

	/**
	 * null when the row has none.
	 */
	public Date getBlockedTillDtm() {
		return blockedTillDtm;
	}
}
