package com.sellarel.jlimomapprototype.utils.loader;

/**
 * One unit of work for a LoadManager. process() runs on a worker thread.
 */
public interface Batch {

	void process();

	BatchStatus getStatus();

	/**
	 * The outcome, or null when there is none.
	 */
	BatchResult getResult();
}
