/*
 * Runs an action once for each item of a list on a fixed thread pool that lasts only for the call,
 * and waits for every action to finish. The first failure found in submission order is rethrown.
 * Worker threads take the caller's thread name plus a counter, and each opens a logger call that
 * uses the caller's start time. The pool is shut down and awaited in every case before forEach
 * returns or throws.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.utils.DKULogger;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class MiraAIAnalysisExecutor {
    private MiraAIAnalysisExecutor() {
    }

    public static <T> void forEach(List<T> agents, int nThreads, AgentAction<T> action) throws Exception {
        // The thread count is checked before the empty-list shortcut, so a count below one fails
        // even when the list is empty.
        if (nThreads < 1) throw new IllegalArgumentException("AI analysis thread count must be positive");
        if (agents.isEmpty()) return;

        String originalBaseThreadName = Thread.currentThread().getName();
        long originalStart = DKULogger.getCurrentStartOrNow();
        AtomicInteger agentExecutorIdOffset = new AtomicInteger();
        // The pool never has more threads than items: asking for 8 threads with 3 agents from a
        // thread named "main" gives workers "main-AgentExecutor-1" to "-3".
        ExecutorService executor = Executors.newFixedThreadPool(
                Math.min(nThreads, agents.size()),
                r -> new Thread(() -> {
                    // The factory wraps the pool's worker runnable, so each logger call spans the
                    // whole life of a worker thread rather than a single action.
                    DKULogger.startCurrentCallWithExplicitStartTime(originalStart);
                    try {
                        r.run();
                    } finally {
                        DKULogger.endCurrentCall();
                    }
                }, originalBaseThreadName + "-AgentExecutor-" + agentExecutorIdOffset.incrementAndGet())
        );
        try {
            List<Future<?>> futures = new ArrayList<>();
            for (T agent : agents) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException("AI analysis interrupted");
                futures.add(executor.submit(() -> {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException("AI analysis interrupted");
                    action.run(agent);
                    return null;
                }));
            }
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (ExecutionException e) {
                    // The action's own exception or error is rethrown unwrapped; a cause of any
                    // other kind leaves the ExecutionException to be rethrown as it is.
                    if (e.getCause() instanceof Exception) {
                        throw (Exception) e.getCause();
                    } else if (e.getCause() instanceof Error) {
                        throw (Error) e.getCause();
                    } else {
                        throw e;
                    }
                }
            }
        } finally {
            // shutdownNow interrupts actions still running after a failure, and the wait ignores
            // interrupts, so no worker outlives the call.
            executor.shutdownNow();
            Uninterruptibles.awaitTerminationUninterruptibly(executor, Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        }
    }

    @FunctionalInterface
    public interface AgentAction<T> {
        void run(T agent) throws Exception;
    }
}
