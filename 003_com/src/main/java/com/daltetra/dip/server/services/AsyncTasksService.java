/*
 * Runs submitted Runnables in the background on a fixed set of worker threads fed from one bounded
 * FIFO queue. enqueue adds a task under the service's monitor and wakes the waiting workers. Each
 * worker waits on that monitor until the queue is non-empty, takes the head, then runs the task
 * outside the lock, timing it under a per-type metric and logging any failure instead of
 * propagating it. The queue size is exposed as a gauge, and clear and debug work on the queue
 * under the same monitor.
 */
package com.daltetra.dip.server.services;

import com.codahale.metrics.Gauge;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.stereotype.Service;

@Service
public class AsyncTasksService {
	/**
	 * Every access is wrapped in synchronized(this); the wait/notify protocol relies on that
	 * monitor, not on the blocking methods of LinkedBlockingQueue.
	 */
	private final Queue<AsyncTask> queue;

	static class AsyncTask {
		long submitTS;
		Runnable runnable;
		String type;
		String label;
	}

	private final List<Thread> threads = new ArrayList<Thread>();

	public AsyncTasksService() {
		int queueMax = DKUApp.getParams().getIntParam("dku.asynctasks.queue.max", 1000000);
		// Capacity comes from dku.asynctasks.queue.max (default 1000000); once it is full,
		// Queue.add throws IllegalStateException, which reaches the caller of enqueue.
		queue = new LinkedBlockingQueue<AsyncTask>(queueMax);

		// Default of 2 workers; they start inside the constructor and can take tasks as soon as
		// enqueue is called.
		int processingThreads = DKUApp.getParams().getIntParam("dku.asynctasks.threads", 2);
		for(int i=0;i<processingThreads;i++) {
			ProcessingThread pt = new ProcessingThread(i);
			threads.add(pt);
			pt.start();
		}
		DSSMetrics.registry().register("dku.asynctasks.queue.size", (Gauge<Integer>)queue::size);
	}

	class ProcessingThread extends Thread {
		ProcessingThread(int i) {
			setName("AsyncTasksProcessor-" + i);
		}

		@Override
		public void run() {
			while(true) {
				logger.info("Waiting for a task to run");
				AsyncTask task;
				try {
					synchronized(AsyncTasksService.this) {
						// Looping on the condition covers spurious wakeups and the case where
						// notifyAll woke several workers and another one took the task first.
						while(queue.isEmpty()) {
							AsyncTasksService.this.wait();
						}
						task = queue.remove();
					}
				} catch(InterruptedException e) {
					// The interrupt is swallowed and the loop goes back to waiting.
					logger.warn("The AsyncTasksProcessor thread was interrupted, but it must stay alive, ignoring", e);
					continue;
				}
				// queue.remove throws rather than returning null on an empty queue, so this branch
				// is only a guard.
				if(task == null) {
					logger.warn("The AsyncTasksProcessor thread got a null task ... weird ... ignoring");
					continue;
				}
				logger.info("Running task " + task.label + " (in the queue for " + ((System.currentTimeMillis() - task.submitTS) / 1000) + "s)");
				try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.asynctasks.process." + task.type)) {
					long now = System.currentTimeMillis();
					try {
						task.runnable.run();
						logger.warn("Task " + task.label +" done in " + (System.currentTimeMillis() - now));
					} catch(Throwable t) {
						logger.warn("Task " + task.label +" failed in " + (System.currentTimeMillis() - now), t);
					}
				}
			}
		}
	}

	public void clear() {
		logger.info("Clearing async tasks queue");
		synchronized(this) {
			queue.clear();
		}
	}

	public String debug() {
		StringBuilder sb = new StringBuilder();
		long now = System.currentTimeMillis(); // Approximate, but enough
		synchronized(this) {
			for(AsyncTask task : queue) {
				sb.append("Task")
				.append(" type=").append(task.type)
				.append(" label=").append(task.label)
				.append(" clazz=").append(task.runnable.getClass().getCanonicalName())
				.append(" queueTimeMS=").append((now - task.submitTS))
				.append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * submitTS feeds the queue-wait time logged when the task starts, in whole seconds by integer
	 * division; 2500 ms logs as 2s.
	 */
	public void enqueue(String type, String label, Runnable runnable) {
		AsyncTask at = new AsyncTask();
		at.submitTS = System.currentTimeMillis();
		at.type = type;
		at.label = label;
		at.runnable = runnable;
		synchronized(this) {
			queue.add(at);
			this.notifyAll();
		}
	}

	private final static DKULogger logger = DKULogger.getLogger("dku.pubsub");
}
