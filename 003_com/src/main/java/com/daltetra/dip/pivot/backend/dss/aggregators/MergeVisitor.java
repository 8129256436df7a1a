/*
 * Base for visitors that replay values read from an aggregator into a fixed destination slot of
 * the same aggregator type. Subclasses implement the callbacks.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

public abstract class MergeVisitor<T, U> implements FlushableAggregator.Visitor {
    protected final FlushableAggregatorImpl<T, U> aggregator;
    protected final int destination;

    public MergeVisitor(FlushableAggregatorImpl<T, U> aggregator, int destination) {
        this.aggregator = aggregator;
        this.destination = destination;
    }
}
