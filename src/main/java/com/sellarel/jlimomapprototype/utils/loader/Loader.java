package com.sellarel.jlimomapprototype.utils.loader;

import android.os.Handler;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Runs queued batches on worker threads, at most mThreadCount at once. A single dispatcher thread
 * takes batches from the queue and starts a new thread for each one.
 */
public class Loader implements LoadManager {

	
	/** The Constant TAG. */
	public static final String TAG = LoadManager.class.getCanonicalName();
	
	/**
	 * Placeholder listener that keeps mListener non-null, so completion callbacks never need a
	 * null check.
	 */
	private static final LoaderListener EMPTY_LISTENER = new LoaderListener() {

		@Override
		public void batchCompleted(Batch batch) {
		}
	};

	private LoaderListener mListener = EMPTY_LISTENER;

	/** Counter of active threads. */
	private int currentThreadCount = 0;

	/** Counter thread starting limit. */
	private int mThreadCount;

	/** The thread. */
	private Thread mQueueThread;

	/** The is suspended. */
	private boolean isSuspended = false;

	/** The is stopped. */
	private boolean isStopped = false;

	/** The m handler. */
	private Handler mHandler = new Handler();

	/** The m batch queue. */
	private Queue<Batch> mBatchQueue = new LinkedList<Batch>();
	
	
	@Override
	public void queueBatch(final Batch b) {
					
			synchronized (mBatchQueue) {
			  mBatchQueue.offer(b);
			  // Wakes the dispatcher so it re-checks the queue now that a batch is waiting.
			  mBatchQueue.notifyAll();
			}
								
	}

	@Override
	public void startQueue() {
		synchronized (this) {
			isSuspended = false;
		}
		synchronized (mBatchQueue) {
			mBatchQueue.notifyAll();
		}
		// Only one dispatcher is ever created. Calling this again after suspendQueue only clears
		// the suspend flag.
		if (mQueueThread == null) {

			mQueueThread = new Thread(new Runnable() {

				@Override
				public void run() {

					currentThreadCount = 0;

					Runnable r = null;

					while (!isStopped) {

						synchronized (mBatchQueue) {							
							// Waits until the queue has a batch, a slot is free and the queue is
							// not suspended, or until it is stopped. Every notifyAll on mBatchQueue
							// triggers this check again.
							while (true) {
								if (isStopped) {
									r = null;
									break;
								}
								if (!mBatchQueue.isEmpty()
								&& (currentThreadCount < mThreadCount && !isSuspended))
								{
									
									Batch b = mBatchQueue.poll();
									
									if (b !=null)
									{
										r = getRunnable(b);
									}
									
									break;
								}
								try {
									mBatchQueue.wait();
								} catch (InterruptedException e) {
									// interrupted while waiting; keep waiting
								}
							}							
						}

						if (r != null) {
							Thread t = new Thread(r);
							synchronized (mBatchQueue) {
								// The count goes up before start, so the next check already sees
								// this slot as taken.
								currentThreadCount++;
							}
							try {
								t.start();
							} catch (RuntimeException e) {
							   // ignore a failed thread start
							}
						}
					}
					// Clearing the field is posted to the Handler of the thread that created this
					// Loader. After that, startQueue can create a new dispatcher.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mQueueThread = null;
						}
					});
				}
			});
			mQueueThread.start();
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void suspendQueue() {
		// Only stops new batches from starting. Batches already running finish normally.
		isSuspended = true;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void stopQueue() {
		// The flag is read by the dispatcher's outer loop and its wait loop.
		isStopped = true;
		synchronized (mBatchQueue) {
			mBatchQueue.notifyAll();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void clearQueue() {
		synchronized (mBatchQueue) {
			mBatchQueue.clear();
			mBatchQueue.notifyAll();
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void setThreadCount(int c) {
		// Negative counts become 0. With 0, no batch starts until the count is raised.
		if (c < 0) {
			mThreadCount = 0;
		} else {
			mThreadCount = c;
		}
		synchronized (mBatchQueue) {
			mBatchQueue.notifyAll();
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized int getThreadCount() {
		return mThreadCount;
	}

	/**
	 * Order matters: the slot is freed and the listener is told only after process() returns. The
	 * dispatcher is woken last, so the next batch starts after the listener has returned.
	 */
	private Runnable getRunnable(final Batch b) {

		Runnable r = new Runnable() {

			@Override
			public void run() {
				b.process();
				synchronized (mBatchQueue) {
					currentThreadCount--;
				}
				mListener.batchCompleted(b);
				synchronized (mBatchQueue) {
					mBatchQueue.notifyAll();
				}
			}
		};
		
		return r;
	}
	
	
	public void setListener(LoaderListener l) {
	    if (l == null)
	    {
	    	mListener = EMPTY_LISTENER;
	    }
	    else
	    {
	    	mListener = l;
	    }
	}
	
	
	public interface LoaderListener {
		
	    public void  batchCompleted(Batch batch);
		
		
	}
	
}
