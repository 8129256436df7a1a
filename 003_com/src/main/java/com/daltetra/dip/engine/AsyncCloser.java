/*
 * Closes AutoCloseable resources on background threads, so the caller returns at once. Each
 * request is logged when it is scheduled and again when the close succeeds or fails.
 */
package com.daltetra.dip.engine;

import com.daltetra.dip.utils.DKULogger;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Basic service that schedules asynchronous close operation
 */
public class AsyncCloser {
    /**
     * Static, so every AsyncCloser instance shares one pool. A cached pool starts a new named
     * thread when none is idle, so a slow close does not hold back later ones.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("AsyncCloser-%d").build());

    public void close(final AutoCloseable closeableResource, final String resourceName) {
        logger.info(String.format("Schedule closing for %s", resourceName));
        EXECUTOR.submit(() -> {
            try {
                closeableResource.close();
                logger.info(String.format("Successfully closed %s", resourceName));
            } catch (Exception e) {
                // Exceptions from close are caught and only logged, so the caller never sees the
                // failure.
                logger.error(String.format("Failed to close %s", resourceName), e);
            }
        });
    }

    public void close(final AutoCloseable closeableResource) {
        close(closeableResource, closeableResource.getClass().getSimpleName());
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.engine");
}
