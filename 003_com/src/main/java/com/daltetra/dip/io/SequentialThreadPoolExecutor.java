package com.daltetra.dip.io;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.NDC;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A non-restartable executor service that executes tasks on a thread pool, but
 * forces them to be executed in sequence.
 */
public class SequentialThreadPoolExecutor {
    /**
     * One cached pool is shared by every sequence. Ordering comes from the task chain, not the
     * pool size, so separate sequences can run in parallel.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("sequential-executor-%d").build());

    private final String id;
    /**
     * Incremented when a task starts running, not when it is submitted, so the first task to run
     * is tagged sequence-number 1.
     */
    private final AtomicInteger executionCounter = new AtomicInteger(0);

    private LinkedFutureTask<?> tail;
    private boolean shutdown = false;

    public SequentialThreadPoolExecutor(String id) {
        this.id = id;
    }

    /**
     * A wrapper for {@link FutureTask} which is constructed for chain execution
     * of another {@link FutureTask}
     */
    private static final class LinkedFutureTask<T> extends FutureTask<T> {
        /** Refer to the previous task so it can be cancelled */
        private @Nullable LinkedFutureTask<?> previous;

        /** The task ran immediately after this one */
        private @Nullable LinkedFutureTask<?> next;

        private LinkedFutureTask(Callable<T> callable, String id, AtomicInteger executionCounter) {
            super(() -> {
                // The NDC tag is popped in finally because pool threads are reused. Otherwise a
                // later task on the same thread would inherit this tag.
                NDC.push(String.format("(sequence-id: %s, sequence-number: %d)", id, executionCounter.incrementAndGet()));
                try {
                    return callable.call();
                } finally {
                    NDC.pop();
                }
            });
        }

        /**
         * Construct an executable task to run after the "previous" task
         */
        private static <T> LinkedFutureTask<T> runAfter(
                @Nullable LinkedFutureTask<?> previous, Callable<T> callable, String id, AtomicInteger executionCounter) {
            var current = new LinkedFutureTask<>(callable, id, executionCounter);
            // This back link lets cancelChain walk from the tail toward older tasks.
            current.previous = previous;

            // Only the head of a chain goes straight to the pool. Every later task waits for its
            // predecessor's done() or setNext() to submit it.
            if (previous == null) {
                // If there is no previous task, then start this task
                EXECUTOR.submit(current);
            } else {
                // Otherwise the previous task will schedule it
                previous.setNext(current);
            }
            return current;
        }

        /**
         * Synchronized on the same monitor as done(), so a successor attached after this task has
         * finished or been cancelled is still started rather than left pending.
         */
        private synchronized void setNext(LinkedFutureTask<?> next) {
            this.next = next;
            if (this.isDone()) {
                // If we are already done (e.g. cancelled) then start the next task
                EXECUTOR.submit(next);
                // The back link is dropped once the successor is scheduled. cancelChain then stops
                // here and no longer reaches finished tasks.
                next.previous = null;
            }
        }

        /**
         * Called when the task completes or is cancelled
         */
        @Override
        protected synchronized void done() {
            if (next != null) {
                EXECUTOR.submit(next);
                next.previous = null;
            }
        }

        /**
         * Cancels the current task and all prior tasks
         */
        private void cancelChain() {
            // Cancelling a task that already completed has no effect. The recursion continues to
            // the earlier tasks that are still linked.
            cancel(true);

            var prev = previous;
            if (prev != null) {
                prev.cancelChain();
            }
        }
    }

    /**
     * Execute some code in serial with the previous and next execution
     */
    public synchronized <T> Future<T> submitSequential(Callable<T> callable) {
        if (shutdown) {
            throw new RejectedExecutionException("Sequence has been shut down");
        }

        // Chaining and updating tail under this object's lock keeps tasks in the order
        // submitSequential was called.
        var task = LinkedFutureTask.runAfter(tail, callable, id, executionCounter);
        tail = task;

        return new Future<>() {
            // Returns false and leaves the task running. Only shutdownSequence cancels tasks.
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // Individual tasks cannot be cancelled through the returned future
                return false;
            }

            @Override
            public boolean isCancelled() {
                return task.isCancelled();
            }

            @Override
            public boolean isDone() {
                return task.isDone();
            }

            @Override
            public T get() throws InterruptedException, ExecutionException {
                // Throws CancellationException if shutdownSequence cancelled this task before or
                // while it ran.
                return task.get();
            }

            @Override
            public T get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                return task.get(timeout, unit);
            }
        };
    }

    /**
     * The Runnable form runs through the Callable path, and its future always yields null.
     */
    public Future<Void> submitSequential(Runnable runnable) {
        return submitSequential(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Cancels all pending tasks, interrupting a currently running one, and
     * rejects any further submissions
     */
    public synchronized void shutdownSequence() {
        // The flag is never cleared, so a shut-down instance rejects every later submission.
        shutdown = true;
        if (tail != null) {
            tail.cancelChain();
            // The tail is cleared so nothing new can be chained onto the cancelled tasks.
            tail = null;
        }
    }
}
