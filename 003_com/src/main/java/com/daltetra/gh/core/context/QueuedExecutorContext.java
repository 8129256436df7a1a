/*
 * Registry of queued processors for one write transaction, holding at most one instance per
 * processor class in registration order. Processors are created on first request, walked in
 * insertion order by iteration and stream, and removed once they report no items.
 */
package com.daltetra.gh.core.context;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jspecify.annotations.NonNull;

public class QueuedExecutorContext implements Iterable<QueuedExecutionProcessor<?>> {
    private final Map<Class<? extends QueuedExecutionProcessor<?>>, QueuedExecutionProcessor<?>> queuedExecutionProcessors = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <P extends QueuedExecutionProcessor<?>> P retrieveOrCreateProcessor(Class<P> processorClass, Supplier<P> processorSupplier) {
        // The supplier runs only when no instance of this class is registered; the cast holds as
        // long as the supplier returns an instance of processorClass.
        return (P) queuedExecutionProcessors.computeIfAbsent(processorClass, ignored -> processorSupplier.get());
    }

    public boolean isEmpty() {
        return queuedExecutionProcessors.isEmpty();
    }

    public void removeIfEmpty(QueuedExecutionProcessor<?> processor) {
        if (!processor.hasItems()) {
            // Matches by identity, so only this exact instance is removed.
            queuedExecutionProcessors.entrySet().removeIf(entry -> entry.getValue() == processor);
        }
    }

    @Override
    public @NonNull Iterator<QueuedExecutionProcessor<?>> iterator() {
        return queuedExecutionProcessors.values().iterator();
    }

    public Stream<QueuedExecutionProcessor<?>> stream() {
        return StreamSupport.stream(spliterator(), false);
    }
}
