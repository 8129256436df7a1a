/*
 * Hands out per-transaction processors and later drains them. retrieveOrCreateProcessor looks in
 * the current thread's action context, so it works only while a write transaction has set that
 * context's queue. executeAll repeatedly picks the lowest-order processor that still has items,
 * runs it, and drops it once it is empty. It collects failures and rethrows the first one at the
 * end.
 */
package com.daltetra.gh.core.context;

import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;

import java.util.Comparator;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class QueuedExecutionRunner {
    public <P extends QueuedExecutionProcessor<?>> P retrieveOrCreateProcessor(Class<P> processorClass, Supplier<P> processorSupplier) {
        // queuedExecutorContext is null outside a write transaction, which makes the next call
        // throw NullPointerException.
        final QueuedExecutorContext queuedExecutorContext = GovernActionContext.getContext().queuedExecutorContext;
        return retrieveOrCreateProcessor(queuedExecutorContext, processorClass, processorSupplier);
    }

    @VisibleForTesting
    protected <P extends QueuedExecutionProcessor<?>> P retrieveOrCreateProcessor(final QueuedExecutorContext queuedExecutorContext,
                                                                                  final Class<P> processorClass, final Supplier<P> processorSupplier) {
        return queuedExecutorContext.retrieveOrCreateProcessor(processorClass, processorSupplier);
    }

    public void executeAll(QueuedExecutorContext queuedExecutorContext) {
        Exception firstFailure = null;
        // The processor is chosen anew each round because process may add items or processors; for
        // example, an order-100 processor that queues notifications makes the order-300 one
        // eligible in the next round.
        while (true) {
            boolean failureOccurred = firstFailure != null;
            QueuedExecutionProcessor<?> currentProcessor;
            // The choice is made and the stream closed before process runs, so processing can
            // change the map without disturbing an open iteration. On equal orders the processor
            // registered first wins.
            try (Stream<QueuedExecutionProcessor<?>> queue = queuedExecutorContext.stream()) {
                currentProcessor = queue
                        .filter(QueuedExecutionProcessor::hasItems)
                        .filter(processor -> !failureOccurred || processor.runAfterFailure())
                        .min(Comparator.comparingInt(QueuedExecutionProcessor::order))
                        .orElse(null);
            }

            if (currentProcessor == null) {
                // The loop ends when nothing is eligible. The first failure is then rethrown as is
                // if unchecked, or wrapped if checked, with later failures attached as suppressed.
                if (firstFailure instanceof RuntimeException) {
                    throw (RuntimeException) firstFailure;
                } else if (firstFailure != null) {
                    throw new RuntimeException(firstFailure);
                } else {
                    break;
                }
            }
            try {
                if (currentProcessor.hasItems()) {
                    currentProcessor.process(queuedExecutorContext);
                }
            } catch (Exception e) {
                if (firstFailure == null) {
                    firstFailure = e;
                } else {
                    firstFailure.addSuppressed(e);
                }
            } finally {
                // A processor left with items, such as after a failure, stays registered.
                queuedExecutorContext.removeIfEmpty(currentProcessor);
            }
        }
    }
}
