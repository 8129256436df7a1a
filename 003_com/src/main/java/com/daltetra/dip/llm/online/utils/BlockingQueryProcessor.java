package com.daltetra.dip.llm.online.utils;

import com.daltetra.dip.utils.DKULogger;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Useful for rate-limiting incoming queries submitted to an asynchronous processor such that no more than a certain number of queries
 * are kept in process at any time, and blocks producers when that number is reached.
 * This is achieved by using a fixed-size queue to buffer incoming queries.
 * Submitting (offering) queries to that queue is blocking, which means that queries are only actually submitted when there is room in the queue, thus
 * limiting the number of incoming queries submitted to the processor.
 * The incomingQueueSize parameter therefore defines the maximum number of incoming queries that are kept queuing.
 */
public class BlockingQueryProcessor<Q, R> implements QueryProcessor<Q, R> {

    class IncomingTask {

        final Q query;
        CompletableFuture<R> future;
        IncomingTask(Q query) {
            this.query = query;
        }
    }

    private final OfferBlockingLinkedBlockingQueue<IncomingTask> incomingQueue;
    private final QueryProcessor<Q, R> innerProcessor;

    public BlockingQueryProcessor(QueryProcessor<Q, R> innerProcessor, final int incomingQueueSize) {
        this.innerProcessor = innerProcessor;
        this.incomingQueue = new OfferBlockingLinkedBlockingQueue<>(incomingQueueSize);
    }

    @Override
    public CompletableFuture<R> submit(final Q query) {
        final IncomingTask incomingTask = new IncomingTask(query);
        logger.trace("Offering to incoming queue");
        // Nothing ever takes from this queue. Tasks leave only when their inner future completes,
        // so it caps the number of queries in flight at incomingQueueSize and blocks the caller
        // while that cap is reached.
        if (!incomingQueue.offer(incomingTask)) {
            throw new IllegalStateException("Failed to offer to queue after time-out");
        }
        logger.trace("Offered to incoming queue");
        // Removing the task on success or failure frees a slot for a blocked producer.
        incomingTask.future = innerProcessor.submit(query).whenComplete((r, e) -> incomingQueue.remove(incomingTask));
        return incomingTask.future;
    }

    public static class OfferBlockingLinkedBlockingQueue<E> extends LinkedBlockingQueue<E> {

        private static final long serialVersionUID = 1L;

        public OfferBlockingLinkedBlockingQueue(int x) {
            super(x);
        }

        @Override
        public boolean offer(E r) {
            try {
                // The 999-day time-out makes the wait effectively unbounded, so false in practice
                // means the thread was interrupted.
                return offer(r, 999, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                logger.warn("Failed to offer to queue", e);
                // Restores the interrupt flag for callers further up.
                Thread.currentThread().interrupt();
                // Our best-effort at re-throwing the interruption
                return false;
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.online.utils.bqp");
}
