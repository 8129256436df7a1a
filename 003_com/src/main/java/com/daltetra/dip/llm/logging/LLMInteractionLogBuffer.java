/*
 * Buffers log rows for one processor settings object in a bounded queue. It tracks an estimated
 * total byte size that callers can use to decide when to flush. offer and drain are synchronized
 * together, so the byte count always matches the rows present. The buffer also keeps an optional
 * scheduled flush task that can be cancelled.
 */
package com.daltetra.dip.llm.logging;

import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;

import org.jspecify.annotations.Nullable;

public class LLMInteractionLogBuffer {
    /**
     * When full, offer drops rows instead of blocking.
     */
    private static final int QUEUE_SIZE = 5000;

    public final LLMInteractionLogProcessorSettings settings;
    public final String settingsId;

    private final LinkedBlockingQueue<LLMInteractionLogRow> queue;
    /**
     * Sum of estimateByteCount over rows currently queued, reset to zero by drain.
     */
    private long queueByteCount;
    private @Nullable ScheduledFuture<?> scheduledFlushFuture;

    public LLMInteractionLogBuffer(LLMInteractionLogProcessorSettings settings) {
        queue = new LinkedBlockingQueue<>(QUEUE_SIZE);
        queueByteCount = 0;
        this.settings = settings;
        this.settingsId = settings.id;
    }

    /**
     * Returns the running byte total after the attempt. The total is unchanged when the row is
     * dropped.
     */
    public synchronized long offer(LLMInteractionLogRow row) {
        logger.trace("Adding row to buffer %s (bytesBefore=%d)".formatted(settingsId, queueByteCount));

        final boolean inserted = queue.offer(row);
        if (inserted) {
            queueByteCount += row.estimateByteCount();
            logger.trace("Row added to buffer %s (bytesAfter=%d)".formatted(settingsId, queueByteCount));
        } else {
            // The queue is bounded: when full, the row is dropped
            logger.warnV("Queue of buffer %s is full. Row has been dropped.", settingsId);
        }

        return queueByteCount;
    }

    public synchronized List<LLMInteractionLogRow> drain() {
        logger.trace("Draining queue of buffer %s".formatted(settingsId));

        final List<LLMInteractionLogRow> result = new ArrayList<>(queue.size());
        // Draining and resetting under the same lock as offer means no row lands between the two
        // steps, where it would go uncounted.
        queue.drainTo(result);
        queueByteCount = 0;

        return result;
    }

    public synchronized boolean isFull() {
        return queue.remainingCapacity() == 0;
    }

    public synchronized boolean isEmpty() {
        return queue.isEmpty();
    }

    public void setScheduledFlushFuture(@Nullable ScheduledFuture<?> scheduledFlushFuture) {
        this.scheduledFlushFuture = scheduledFlushFuture;
    }

    public void cancelScheduledFlushFuture() {
        if (scheduledFlushFuture != null) {
            // Passing false lets a flush that is already running finish instead of interrupting
            // it.
            scheduledFlushFuture.cancel(false);
            scheduledFlushFuture = null;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.logging.buffer");
}
