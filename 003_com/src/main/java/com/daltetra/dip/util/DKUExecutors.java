/*
 * Builds thread pools: a single daemon scheduled executor named from a prefix, and a fixed-size
 * pool wrapper that records every submitted future. Callers submit tasks, then call waitFutures to
 * block until they finish, or close the wrapper, which shuts the pool down, cancels the tracked
 * futures if the pool outlives the timeout and then waits. Submission, waiting and shutdown are
 * synchronized on the wrapper, so they do not interleave.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.utils.DKULogger;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DKUExecutors {
    /* The sad but flexible ScheduledExecutor... */
    public static ScheduledExecutorService newNamedSingleDaemonThreadExecutor(String name) {
        // Daemon threads do not keep the JVM alive. With the name "poll", the worker thread is
        // named "poll-0".
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat(name + "-%d").setDaemon(true).build());
    }
    
    /* The strict and opiniated fixed size Executor with a tight control of the available API*/
    public static class DKUExecutor implements Closeable {
        private final ExecutorService executorService;
        private final List<Future<?>> futures = new ArrayList<>();
        private final int shutdownWaitMs;
        private final String name;
        /**
         * nameFormat goes to ThreadFactoryBuilder as a String.format pattern, while name only
         * labels log lines; shutdownWait is in milliseconds.
         */
        public DKUExecutor(int poolSize, String name, String nameFormat, int shutdownWait) {
            this.executorService =
                    Executors.newFixedThreadPool(poolSize, new ThreadFactoryBuilder().setNameFormat(nameFormat).build());
            this.shutdownWaitMs = shutdownWait;
            this.name = name;
        }

        public synchronized Future<?> submit(Runnable r) {
            Future<?> f = executorService.submit(r);
            futures.add(f);
            return f;
        }

        public synchronized Future<?> submit(Callable<?> r) {
            Future<?> f = executorService.submit(r);
            futures.add(f);
            return f;
        }

        /**
         * Blocks on each tracked future in submission order and forgets them all on success. The
         * first failure or interrupt ends the loop: the futures already waited on and the failing
         * one are dropped, the rest stay tracked, and the cause is rethrown wrapped in a
         * RuntimeException. Cancelled futures are not waited on.
         */
        public synchronized void waitFutures() {
            List<Future<?>> futuresToRemove = new ArrayList<>();
            for (Future<?> f : futures) {
                if (f != null) {
                    try {
                        if (!f.isCancelled()) {
                            f.get();
                        }
                        futuresToRemove.add(f);
                    } catch (InterruptedException | ExecutionException e) {
                        // A first future that returns a failure will not wait the other ones...
                        // All future will be failed fast.
                        futures.removeAll(futuresToRemove);
                        futures.remove(f);
                        throw new RuntimeException(e);
                    }
                }
            }
            futures.clear();
        }

        public synchronized void shutdownAndWait() {
            executorService.shutdown();
            try {
                // If the pool has not terminated within the wait, running tasks are interrupted
                // and every tracked future is cancelled, so the waitFutures call below skips them
                // instead of blocking.
                if (!executorService.awaitTermination(shutdownWaitMs, TimeUnit.MILLISECONDS)) {
                    logger.warnV("Executor termination reached after %d ms for %s", shutdownWaitMs, name);
                    executorService.shutdownNow();
                    for (Future<?> f : futures) {
                        f.cancel(true);
                        logger.warnV("Canceled future: %s for %s", f, name);
                    }

                }
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
            waitFutures();
        }

        @Override
        public void close() {
            shutdownAndWait();
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.executors");
}
