/*
 * Deferred work collected during a write transaction and drained by executeAll in ascending order.
 */
package com.daltetra.gh.core.context;

public interface QueuedExecutionProcessor<T> {
    int order();
    boolean addItem(final T item);
    boolean removeItem(final T item);
    boolean hasItems();
    void process(final QueuedExecutorContext queuedExecutorContext) throws Exception;
    default boolean runAfterFailure() {
        return false;
    }
}
