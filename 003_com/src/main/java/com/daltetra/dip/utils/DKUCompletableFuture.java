package com.daltetra.dip.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/**
 * Helpers to start work on an executor with code that may throw checked exceptions, and to wait
 * for the results, rethrowing the failure of the work itself (not its ExecutionException wrapper).
 */
public class DKUCompletableFuture {

    /** Tracks futures so that those still pending can all be cancelled at once */
    public static class FutureCancellationTracker {
        private final Set<CompletableFuture<?>> pending = ConcurrentHashMap.newKeySet();

        public <T> CompletableFuture<T> track(Supplier<CompletableFuture<T>> starter) {
            CompletableFuture<T> future = starter.get();
            pending.add(future);
            future.whenComplete((r, e) -> pending.remove(future));
            return future;
        }

        public void cancelAll(String reason) {
            for (CompletableFuture<?> f : new ArrayList<>(pending)) {
                f.completeExceptionally(new CancellationException(reason));
            }
        }
    }

    public static CompletableFuture<Void> runAsync(ExceptionUtils.ThrowingRunnable<? extends Exception> runnable, Executor executor) {
        CompletableFuture<Void> ret = new CompletableFuture<>();
        executor.execute(() -> {
            try {
                runnable.run();
                ret.complete(null);
            } catch (Throwable t) {
                ret.completeExceptionally(t);
            }
        });
        return ret;
    }

    public static <T> CompletableFuture<T> callAsync(ExceptionUtils.ThrowingSupplier<T, ? extends Exception> supplier, Executor executor) {
        CompletableFuture<T> ret = new CompletableFuture<>();
        executor.execute(() -> {
            try {
                ret.complete(supplier.get());
            } catch (Throwable t) {
                ret.completeExceptionally(t);
            }
        });
        return ret;
    }

    /** Waits for the result; the failure of the work is rethrown as is */
    public static <T> T collectResponse(CompletableFuture<T> future) throws Exception {
        try {
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw e;
        }
    }

    /** Waits for all the results, in order; the first failure is rethrown as is */
    public static <T> List<T> collectResponses(List<CompletableFuture<T>> futures) throws Exception {
        List<T> ret = new ArrayList<>();
        for (CompletableFuture<T> f : futures) {
            ret.add(collectResponse(f));
        }
        return ret;
    }

    /** Like {@link #collectResponses}, a checked failure being wrapped in a RuntimeException */
    public static <T> List<T> collectResponsesNoException(List<CompletableFuture<T>> futures) {
        try {
            return collectResponses(futures);
        } catch (RuntimeException e) {
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
