/*
 * Callers hand payloads to a bounded blocking queue whose capacity comes from an application
 * parameter, and one thread started in the constructor takes them one at a time and passes each to
 * the subclass's process. Errors thrown by process and interruptions of the thread are logged and
 * the loop goes on. When the queue is full, enqueueOrFail rethrows and enqueueIgnore silently
 * drops the task. Both mark enqueued and dropped meters, and a gauge reports the current queue
 * size.
 */
package com.daltetra.dip.utils;

import com.codahale.metrics.Gauge;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class helps with creating a subsystem that has:
 *  - a bounded queue for events
 *  - a thread processing events in the queue and staying alive in case of error or interruption
 */
public abstract class AbstractBoundedQueueHandler<T> {

    private static final DKULogger  logger = DKULogger.getLogger("dku.pubsub");

    /**
     * Each entry wraps its payload with a submission time, so the worker can measure how long it
     * waited.
     */
    private final BlockingQueue<PendingTask<T>> queue;

    private final String threadName;
    private final String prefixForMetrics;

    private final ProcessingThread pt;

    static class PendingTask<T> {
        /**
         * Epoch milliseconds from System.currentTimeMillis, set at enqueue time.
         */
        long submitTS;
        T payload;
    }

    public AbstractBoundedQueueHandler(String maxQueuePropertyName, int defaultMaxQueue, String threadName,
            String prefixForMetrics) {
        int queueMax = DKUApp.getParams().getIntParam(maxQueuePropertyName, defaultMaxQueue);
        // The capacity must be positive, or the LinkedBlockingQueue constructor throws
        // IllegalArgumentException.
        this.queue = new LinkedBlockingQueue<>(queueMax);

        this.threadName = threadName;
        this.prefixForMetrics = prefixForMetrics;

        // Launch processing thread
        pt = new ProcessingThread();
        pt.start();

        // Register queue size gauge
        DSSMetrics.registry().register(prefixForMetrics + ".queueSize", (Gauge<Integer>) queue::size);
    }

    protected abstract void process(T t) throws Exception;

    class ProcessingThread extends Thread {
        ProcessingThread() {
            setName(threadName);
        }

        @Override
        public void run() {

            while (true) {
                logger.trace("Waiting for a task to run");
                PendingTask<T> task;
                try {
                    // Blocks until a task is available.
                    task = queue.take();
                } catch (InterruptedException e) {
                    /* Somebody has called threadReference.interrupt(). Just ignore and continue */
                    logger.warn("The bounded queue processing thread was interrupted, but it must stay alive, ignoring", e);
                    // Going back to take keeps the thread alive, because the loop has no exit.
                    continue;
                }
                assert (task != null);
                long now = System.currentTimeMillis();
                long timeSpentInQueue = now - task.submitTS;
                // For example, a task submitted at 5000 and taken at 6500 waited 1500ms and is
                // logged at debug level.
                if (timeSpentInQueue > 1000) {
                    logger.debug("Running task (in the queue for " + timeSpentInQueue + "ms)");
                } else {
                    logger.trace("Running task (in the queue for " + timeSpentInQueue + "ms)");
                }
                // The timer context records process duration under the processTask name, and
                // catching Throwable means even an Error does not end the thread.
                try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(prefixForMetrics + ".processTask")) {
                    process(task.payload);
                    long taskTime = System.currentTimeMillis() - now;
                    if (taskTime > 100) {
                        logger.debug("Task done in " + taskTime + "ms");
                    } else {
                        logger.trace("Task done in " + taskTime + "ms");
                    }
                } catch (Throwable t) {
                    logger.warn("Task failed in " + (System.currentTimeMillis() - now), t);
                }
            }
        }
    }

    public void clear() {
        logger.info("Clearing tasks queue");
        // Only pending tasks are discarded; a task already taken by the worker still runs.
        queue.clear();
    }

    public void enqueueOrFail(T t) throws IllegalStateException {
        if (logger.isTraceEnabled()) {
            logger.trace("Enqueue task " + t);
        }
        PendingTask<T> pt = new PendingTask<T>();
        pt.submitTS = System.currentTimeMillis();
        pt.payload = t;
        try {
            // When the queue is full, add throws IllegalStateException; the dropped meter is
            // marked before the exception is rethrown.
            queue.add(pt);
            DSSMetrics.registry().meter(prefixForMetrics + ".enqueuedTasks").mark();
        } catch (IllegalStateException e) {
            DSSMetrics.registry().meter(prefixForMetrics + ".droppedTasks").mark();
            throw e;
        }
    }

    public void enqueueIgnore(T t) {
        if (logger.isTraceEnabled()) {
            logger.trace("Enqueue task " + t);
        }
        PendingTask<T> pt = new PendingTask<T>();
        pt.submitTS = System.currentTimeMillis();
        pt.payload = t;
        // When the queue is full, offer returns false instead of throwing, and the task is lost.
        boolean enqueued = queue.offer(pt);
        if (enqueued) {
            DSSMetrics.registry().meter(prefixForMetrics + ".enqueuedTasks").mark();
        } else {
            DSSMetrics.registry().meter(prefixForMetrics + ".droppedTasks").mark();
        }
    }
}
