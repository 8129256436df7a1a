/*
 * Runs a consumer loop that takes backend events from a blocking queue and hands each to the
 * subclass's handleQueueEvent, one at a time, in arrival order. Any thread can call addEvent,
 * while run blocks on take between events and leaves the loop when its thread is interrupted.
 */
package com.daltetra.dip.unifiedmonitoring;

import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.utils.DKULogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class AbstractUnifiedMonitoringQueueHandler implements Runnable {
    private final BlockingQueue<BackendEvent> queue = new LinkedBlockingQueue<>();

    private static final DKULogger logger = DKULogger.getLogger("dku.services.unifiedMonitoringQueueHandler");

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                BackendEvent event = queue.take();
                try {
                    DKULogger.startCurrentCall();
                    logger.debugV("Handling event type=%s", event.getName());
                    handleQueueEvent(event);
                    logger.debugV("Done handling event type=%s", event.getName());
                } catch (Exception e) {
                    logger.error(String.format("Failed to handle event of type %s", event.getName()), e);
                } finally {
                    // This runs in finally, so each startCurrentCall is paired with an end even
                    // when handling throws.
                    DKULogger.endCurrentCall();
                }
            }
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, since take clears it when it throws, before logging
            // and leaving run.
            Thread.currentThread().interrupt();
            logger.error("Unified monitoring queue handler thread interrupted", e);
        }
    }

    public void addEvent(BackendEvent event) {
        // The queue was built with no explicit capacity, so adding does not block the caller.
        queue.add(event);
    }

    public abstract void handleQueueEvent(BackendEvent event);
}
