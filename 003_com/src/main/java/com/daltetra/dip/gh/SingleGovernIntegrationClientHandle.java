/*
 * Shares one Govern client among nested users on the same thread. The first getHandle on a thread
 * creates a top-most handle and stores it in a thread-local; later calls on that thread get a
 * nested wrapper that delegates getClient to it and ignores close. The client is built lazily on
 * the first getClient. It is closed, and the thread-local cleared, only when the top-most handle
 * is closed.
 */
package com.daltetra.dip.gh;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.utils.DKULogger;

public class SingleGovernIntegrationClientHandle implements AutoCloseable {

    /**
     * Null until the first getClient and again after close; a getClient after close builds a fresh
     * client.
     */
    private GovernIntegrationClient governIntegrationClient = null;

    public GovernIntegrationClient getClient() throws CodedException {
        synchronized (this) {
            if (governIntegrationClient == null) {
                logger.info("Govern client handle: requesting the client for the first time");
                governIntegrationClient = GovernIntegrationClient.build();
            }
            return governIntegrationClient;
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            logger.info("Govern client handle: closing the handle, thus closing the client");
            if (governIntegrationClient != null) {
                try {
                    // Any Throwable is logged, so the field reset and thread-local removal below
                    // still run.
                    governIntegrationClient.close();
                } catch (Throwable t) {
                    logger.warn("Failed to close the Govern Integration Client", t);
                }
                governIntegrationClient = null;
            }
            logger.info("Govern client handle: removing current thread's handle");
            // ThreadLocal.remove clears only the calling thread's entry, so the top-most handle
            // must be closed on the thread that created it.
            tl.remove();
        }
    }

    private static class NestedSingleGovernIntegrationClientHandle extends SingleGovernIntegrationClientHandle {
        private final SingleGovernIntegrationClientHandle parent;

        private NestedSingleGovernIntegrationClientHandle(SingleGovernIntegrationClientHandle parent) {
            this.parent = parent;
        }

        @Override
        public GovernIntegrationClient getClient() throws CodedException {
            return parent.getClient();
        }

        @Override
        public void close() {
            // no-op: will be closed by the parent
        }
    }

    private static final ThreadLocal<SingleGovernIntegrationClientHandle> tl = new ThreadLocal<>();

    public static SingleGovernIntegrationClientHandle getHandle() {
        SingleGovernIntegrationClientHandle instance = tl.get();
        if (instance != null) {
            logger.trace("Govern client handle: found parent handle, using it via a nested handle");
            // A new wrapper per call; closing it leaves the parent and its client untouched.
            return new NestedSingleGovernIntegrationClientHandle(instance);
        }
        logger.trace("Govern client handle: initiating a top-most handle");
        SingleGovernIntegrationClientHandle singleHandle =new SingleGovernIntegrationClientHandle();
        tl.set(singleHandle);
        return singleHandle;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.gh.single-govern-client-handle");
}
