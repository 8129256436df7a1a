/*
 * Runs one consumer loop over a queue of backend events, passing each to the subclass's
 * handleQueueEvent one at a time. Events are handled in arrival order on the thread that runs this
 * handler.
 */
package com.daltetra.dip.gh;

import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.utils.DKULogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class GovernIntegrationQueueHandler implements Runnable {
    /**
     * Unbounded, so producers putting events never block; package-private so classes in this
     * package can enqueue.
     */
    final BlockingQueue<BackendEvent> queue = new LinkedBlockingQueue<>();

    public abstract void handleQueueEvent(BackendEvent event);

    @Override
    public void run() {
        Thread.currentThread().setName("govern-integration-queue-handler");
        try {
            while (!Thread.currentThread().isInterrupted()) {
                BackendEvent event = queue.take();
                DKULogger.startCurrentCall();
                logger.debugV("Govern integration start handling event type=%s", event.getName());
                try {
                    handleQueueEvent(event);
                    logger.debugV("Govern integration done handling event type=%s", event.getName());
                } catch (Exception e) {
                    logger.error("Govern integration handling event failed during " + event.getName() + " event", e);
                }
                DKULogger.endCurrentCall();
            }
        } catch (InterruptedException e) {
            // Restores the flag cleared when take threw InterruptedException, so the thread's
            // owner can still see it.
            Thread.currentThread().interrupt();
            logger.error("Govern integration thread interrupted", e);
        }
    }

    protected static final DKULogger logger = DKULogger.getLogger("dku.govern-integration.queue");
}
