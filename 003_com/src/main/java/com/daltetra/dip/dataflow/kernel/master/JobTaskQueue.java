/*
 * Runs submitted callables, each on its own new daemon thread, while capping how many run at once
 * and how many may wait. submit wraps the callable in a FutureTask whose done hook runs when the
 * task finishes or is cancelled. That hook removes the task from both collections and calls
 * tryStartJobs, which starts waiting tasks in FIFO order. All bookkeeping happens under the
 * queue's monitor, so submit, completion, shutdown and resizing see consistent lists. A maxThreads
 * of zero means no limit on running tasks.
 */
package com.daltetra.dip.dataflow.kernel.master;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;

public class JobTaskQueue<T> {
    private final Deque<FutureTask<T>> taskQueue = new ArrayDeque<>();
    private final List<FutureTask<T>> runningTasks = new ArrayList<>();
    private final boolean inheritThreadLocals;

    private int maxThreads;
    private boolean shuttingDown;
    /**
     * Limits only waiting tasks; running ones do not count toward it.
     */
    private final int maxCapacity;
    public String threadPrefix;

    /**
     * Numbers threads for their names; it grows for every thread started and is never reset.
     */
    private long threadCount;


    public JobTaskQueue(String threadPrefix, int maxThreads, int capacity) {
        this(threadPrefix, maxThreads, capacity, true);
    }

    public JobTaskQueue(String threadPrefix, int maxThreads, int capacity, boolean inheritThreadLocals) {
        if(maxThreads < 0) {
            throw new IllegalArgumentException("Tried setting a negative maxThread value: " + maxThreads);
        }
        this.maxThreads = maxThreads;
        this.maxCapacity = capacity;
        this.threadPrefix = threadPrefix;
        this.inheritThreadLocals = inheritThreadLocals;
    }

    /**
     * The caller must hold the monitor. The loop stops when shutting down or at the running limit,
     * for example with maxThreads 2 and two tasks running; cancelled tasks are dropped without a
     * thread.
     */
    private synchronized void tryStartJobs() {
        while (!taskQueue.isEmpty()) {
            if(shuttingDown) {
                logger.info("Shutting down, skip running new tasks");
                break;
            } else if(runningTasks.size() >= maxThreads && maxThreads > 0) {
                logger.info("Maximum allowed running tasks reached: " + runningTasks.size());
                break;
            }

            FutureTask<T> task = taskQueue.pop();
            if(task.isCancelled()) {
                logger.info(String.format("FutureTask '%s' has been cancelled, skipping. Currently running: %d/%d", task, runningTasks.size(), maxThreads));
            } else {
                Thread thread;
                // Without inheritance, the five-argument Thread constructor is used with stack
                // size 0, meaning the platform default, and with inheritable thread locals turned
                // off.
                if (inheritThreadLocals)
                    thread = new Thread(task);
                else
                    thread = new Thread(null, task, "Thread-" + threadCount, 0, false);

                thread.setDaemon(true);
                if (StringUtils.isNotBlank(threadPrefix))
                    thread.setName(threadPrefix + threadCount);
                threadCount++;
                logger.info("Will start FutureTask: " + task);
                // Added before start so that done, which may run on the new thread, finds the task
                // in the list.
                runningTasks.add(task);
                thread.start();
            }
        }
    }

    public FutureTask<T> submit(Callable<T> task) {
        return submit(task, null);
    }

    public synchronized FutureTask<T> submit(Callable<T> task, @Nullable String taskName) {
        if(shuttingDown) {
            throw new RuntimeException("Cannot submit a task while shutting down");
        }
        // Counts only queued tasks, so with a capacity of 0 every submit fails even when a thread
        // is free.
        if(taskQueue.size() >= maxCapacity) {
            throw new RuntimeException("Queue has reached max capacity");
        }

        FutureTask<T> f = new FutureTask<T>(task) {
            @Override
            public String toString() {
                if (taskName != null)
                    return taskName;
                else
                    return super.toString();
            }

            @Override
            public void done() {
                // Runs on the finishing worker thread or on the cancelling thread, removes the
                // task wherever it sits and starts the next waiting ones.
                synchronized (JobTaskQueue.this) {
                    runningTasks.remove(this);
                    taskQueue.remove(this);

                    String status = isCancelled() ? "cancelled" : "done";
                    logger.info(String.format("FutureTask '%s' %s, removed from running tasks. Currently running: %d/%d", this, status, runningTasks.size(), maxThreads));
                    tryStartJobs();
                }
            }
        };
        logger.info("Queuing new FutureTask: " + f);
        taskQueue.add(f);

        tryStartJobs();
        return f;
    }

    /**
     * Once the flag is set, each cancelled task's done hook calls tryStartJobs, which starts
     * nothing; running tasks are also interrupted.
     */
    public synchronized void shutdown() {
        shuttingDown = true;
        for(FutureTask<T> task: new ArrayList<>(runningTasks)) {
            task.cancel(true);
        }
        // Cancelling removes the task from the queue in done(), so iterate over a copy
        for(FutureTask<T> task: new ArrayList<>(taskQueue)) {
            task.cancel(true);
        }
        runningTasks.clear();
        taskQueue.clear();
    }

    public synchronized int getRunningTasksCount() {
        return runningTasks.size();
    }

    public synchronized int getQueuedTasksCount() {
        return taskQueue.size();
    }

    public synchronized void setMaxThreads(int newMaxThreads) {
        if(newMaxThreads < 0) {
            throw new IllegalArgumentException("Try setting a negative maxThread value: " + newMaxThreads);
        }
        if(newMaxThreads == maxThreads) {
            return;
        }

        logger.info("Setting new max pool size for job queue " + threadPrefix + ": " + newMaxThreads + " (was " + maxThreads + ")");
        this.maxThreads = newMaxThreads;
        // Raising the limit may start waiting tasks at once.
        tryStartJobs();
    }

    public synchronized boolean canHaveMoreTasks() {
        // Zero means no limit, matching the check in tryStartJobs.
        return maxThreads == 0 || runningTasks.size() < maxThreads;
    }

    private final static Logger logger = Logger.getLogger("dku.jobs.taskqueue");
}
