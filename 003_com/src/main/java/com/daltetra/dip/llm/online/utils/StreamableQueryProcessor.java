package com.daltetra.dip.llm.online.utils;

import com.daltetra.dip.utils.DKULogger;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Processing queries whose produced output have to be streamed.
 * 
 * The number of queries in process is bounded, and the final responses are pushed to a bounded outgoing queue
 * from which they are fetched via the fetchNextResponse() method.
 * When all the queries have been submitted, the client should call the done() method; once all pending queries
 * have completed, an end marker is queued and fetchNextResponse() then returns an empty optional.
 */
public class StreamableQueryProcessor<Q, R, FR> {

    class OutgoingQueueItem {

        final FR response;

        OutgoingQueueItem(FR response) {
            this.response = response;
        }
    }

    // End-of-stream marker
    class PoisonousQueueItem extends OutgoingQueueItem {

        /**
         * Recognised by its type, not its null response. A real null response also reads as an
         * empty optional.
         */
        PoisonousQueueItem() {
            super(null);
        }
    }

    private final BlockingQueryProcessor<Q, R> blockingProcessor;
    private final BlockingQueryProcessor.OfferBlockingLinkedBlockingQueue<OutgoingQueueItem> outgoingQueue;
    private final Set<CompletableFuture<R>> pendingProcessingFutures = ConcurrentHashMap.newKeySet();

    public StreamableQueryProcessor(QueryProcessor<Q, R> queryProcessor, final int incomingQueueSize, final int outgoingQueueSize) {
        this.blockingProcessor = new BlockingQueryProcessor<>(queryProcessor, incomingQueueSize);
        this.outgoingQueue = new BlockingQueryProcessor.OfferBlockingLinkedBlockingQueue<>(outgoingQueueSize);
    }

    /**
     * @param query Processed and blocked if too many query are being processed simultaneously
     * @param finalResponseSupplier Maps the result to the response to stream once the query is finished
     * @return The future of the query result
     */
    public CompletableFuture<R> submit(final Q query, final Function<R, FR> finalResponseSupplier) {
        final CompletableFuture<R> submittedFuture = blockingProcessor.submit(query);
        // Also runs when the query fails, with r null, so finalResponseSupplier receives null on
        // failure.
        final CompletableFuture<R> queuedFuture = submittedFuture.whenComplete((r, e) -> {
            logger.trace("Offering to outgoing queue");
            // Blocks the completing thread while the outgoing queue is full, until a consumer
            // fetches.
            if (!outgoingQueue.offer(new OutgoingQueueItem(finalResponseSupplier.apply(r)))) {
                logger.warn("Queue refused our offer after time-out");
            } else {
                logger.trace("Offered to queue");
            }
        });
        // done() waits for the responses to be queued (not only for the queries), so that the end
        // marker comes after them; it only waits for futures present in this set when it is
        // called, so every submit must return before done() is called.
        pendingProcessingFutures.add(queuedFuture);
        queuedFuture.whenComplete((r, e) -> pendingProcessingFutures.remove(queuedFuture));
        return queuedFuture;
    }

    /**
     * Used only to log progress every 100 fetches.
     */
    private int fetchedResponses = 0;

    /**
     * Returns an empty optional when there are no more responses.
     */
    public Optional<FR> fetchNextResponse() {
        try {
            logger.trace(() -> "Fetching from queue, which currently has size " + outgoingQueue.size());
            // Only one end marker is ever queued, so fetching again after it has been returned
            // waits until something else is queued.
            final OutgoingQueueItem queueItem = outgoingQueue.take();
            logger.trace(() -> "Fetched from queue, which now has size " + outgoingQueue.size());
            if (++fetchedResponses % 100 == 0) {
                logger.info("Fetched " + fetchedResponses + " responses from response queue");
            }
            if (queueItem instanceof PoisonousQueueItem) {
                return Optional.empty();
            } else {
                return Optional.ofNullable(queueItem.response);
            }
        } catch (final InterruptedException e) {
            // Restores the interrupt flag. The caller sees this the same way as the end of the
            // stream.
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
    }

    /**
     * Returns a future to indicate when all processing has finished.
     */
    public CompletableFuture<Void> done() {
        return CompletableFuture.allOf(pendingProcessingFutures.toArray(new CompletableFuture[] {}))
                                .whenComplete((v, error) -> {
                                    logger.info("Pending queries processed. Offering poison. Queue currently has size " + outgoingQueue.size());
                                    if (!outgoingQueue.offer(new PoisonousQueueItem())) {
                                        logger.warn("Queue refused our poison offer, hang is likely");
                                    } else {
                                        logger.trace("Offered to queue");
                                    }
                                    logger.info("Poison offered. Queue has size " + outgoingQueue.size());
                                });
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.online.utils.sqp");
}
