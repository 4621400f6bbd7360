package com.sellarel.jlimomapprototype.utils.loader;

/**
 * Runs queued batches on a limited number of worker threads.
 */
public interface LoadManager {

	void queueBatch(Batch b);

	/**
	 * Starts running queued batches, or resumes after suspendQueue.
	 */
	void startQueue();

	/**
	 * No new batch starts until startQueue; running ones finish.
	 */
	void suspendQueue();

	void stopQueue();

	/**
	 * Drops the batches that haven't started.
	 */
	void clearQueue();

	/**
	 * The most batches that run at once.
	 */
	void setThreadCount(int c);

	int getThreadCount();
}
