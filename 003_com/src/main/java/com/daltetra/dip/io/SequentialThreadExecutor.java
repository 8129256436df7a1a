/*
 * Runs submitted tasks one after another, each on its own newly created thread, without blocking
 * the caller that submits them. Tasks form a linked chain. A task starts at once when there is no
 * tail; otherwise its predecessor starts it on completion, or at link time if the predecessor has
 * already finished. submitSequential appends under the executor's lock and returns a view that
 * cannot cancel; shutdownSequence rejects later submissions and cancels the chain back from the
 * tail.
 */
package com.daltetra.dip.io;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** A way to run threads sequentially, without blocking. */
public class SequentialThreadExecutor {

    private final IntFunction<String> threadNameProvider;
    /**
     * Numbers each task for its thread name; incrementAndGet makes the first name come from 1.
     */
    private final AtomicInteger executionCounter = new AtomicInteger(0);

    /**
     * Most recently submitted task, which new tasks link after; null before the first submission
     * and after shutdown.
     */
    private LinkedFutureTask<?> tail;
    private boolean shutdown = false;

    /** The passed thread name function should provide unique thread names for a given running sequence */
    public SequentialThreadExecutor(IntFunction<String> threadNameProvider) {
        this.threadNameProvider = threadNameProvider;
    }
    
    private final static class LinkedFutureTask<T> extends FutureTask<T> {

        private @Nullable LinkedFutureTask<?> previous;
        private @Nullable LinkedFutureTask<?> next;
        private final String threadName;
        
        private LinkedFutureTask(Callable<T> callable, String threadName) {
            super(callable);
            this.threadName = threadName;
        }

        private static <T> LinkedFutureTask<T> runAfter(@Nullable LinkedFutureTask<?> previous, Callable<T> callable, IntFunction<String> threadNameProvider, AtomicInteger executionCounter) {
            final LinkedFutureTask<T> current = new LinkedFutureTask<>(callable, threadNameProvider.apply(executionCounter.incrementAndGet()));
            current.previous = previous;
            if(previous == null) {
                current.start();
                
            } else {
                previous.setNext(current);
            }
            return current;
        }
        
        /**
         * Synchronized with done(): either done() sees the new next, or this method sees the task
         * already finished and starts next itself, so no successor is left waiting.
         */
        private synchronized void setNext(LinkedFutureTask<?> next) {
            this.next = next;
            if(isDone()) {
                next.start();
                // Clearing previous once a task starts stops cancelChain from walking past it into
                // finished tasks.
                next.previous = null;
            }
        }
        
        @Override
        protected synchronized void done() {
            if(next != null) {
                next.start();
                next.previous = null;
            }
        }
        
        /**
         * If the thread cannot be created, the task completes with that error, which also runs
         * done() and so starts the next task instead of stalling the chain.
         */
        private void start() {
            try {
                new Thread(this, threadName).start();
                
            } catch (Throwable t) {
                super.setException(t);
            }
        }

        /**
         * Cancels with interruption from this task backwards through the previous links, which
         * reach the queued tasks and the one currently running.
         */
        private void cancelChain() {
            this.cancel(true);
            final LinkedFutureTask<?> prev = this.previous;
            
            if(prev != null) {
                prev.cancelChain();
            }
        }
        
    }


    public synchronized <T> Future<T> submitSequential(Callable<T> callable) {
        if(this.shutdown) {
            throw new RejectedExecutionException("Sequence has been shut down");
        }
        
        final LinkedFutureTask<T> task = LinkedFutureTask.runAfter(tail, callable, threadNameProvider, executionCounter);
        tail = task;
        return new Future<T>() {

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // Single tasks cannot be cancelled through the returned future; only
                // shutdownSequence cancels, and it cancels the whole chain.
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
                return task.get();
            }

            @Override
            public T get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                return task.get(timeout, unit);
            }
        };
    }

    public Future<Void> submitSequential(Runnable runnable) {
		// The Runnable's future completes with null.
		return submitSequential(() -> {runnable.run(); return null;});
	}

    public synchronized void shutdownSequence() {
        shutdown = true;
        
        if(tail != null) {
            tail.cancelChain();
            tail = null;
        }
    }


}
