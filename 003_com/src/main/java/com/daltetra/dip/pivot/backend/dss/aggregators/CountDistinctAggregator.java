/*
 * Counts distinct values per cell by delegating to CountDistinctAggregatorImpl instances, which
 * the flushable wrapper creates through this class's factory methods. Merging two partial results
 * replays the distinct values of one side through a merge visitor into the destination cell of the
 * other. Values seen on both sides are therefore counted once.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.pivot.backend.model.Aggregation;

import gnu.trove.set.hash.TDoubleHashSet;

import java.io.IOException;
import java.util.HashSet;

public class CountDistinctAggregator
        extends DoubleFlushableAggregatorWrapper<TDoubleHashSet, HashSet<String>> {

    public CountDistinctAggregator(Aggregation req) {
        super(req);
    }

    public CountDistinctAggregator(Aggregation req, int[] numsBins) {
        super(req, numsBins);
    }

    public CountDistinctAggregator(Aggregation aggregation, int bins) {
        super(aggregation, bins);
    }

    @Override
    public FlushableAggregatorImpl<TDoubleHashSet, HashSet<String>> newFlushableInstance(double[] tensor,
            long[] tensorNonNull, String column) {
        return new CountDistinctAggregatorImpl(tensor, tensorNonNull, column);
    }

    @Override
    public FlushableAggregatorImpl<TDoubleHashSet, HashSet<String>>[] newFlushableArrayInstance(int nb) {
        if (nb == 0) {
            return new CountDistinctAggregatorImpl[] {};
        }
        return new CountDistinctAggregatorImpl[nb];
    }

    public static class CountDistinctMergeVisitor extends MergeVisitor<TDoubleHashSet, HashSet<String>> {

        public CountDistinctMergeVisitor(
                FlushableAggregatorImpl<TDoubleHashSet, HashSet<String>> sourceAggregator, int destination) {
            super(sourceAggregator, destination);
        }

        @Override
        public void handleString(String v) throws IOException {
            // Values are replayed with setNonNull false, and the handle method of the visitor's
            // aggregator raises the distinct count only for values its set does not yet hold.
            aggregator.handle(v, destination, false);
        }

        @Override
        public void handleDouble(double v) throws IOException {
            aggregator.handle(v, destination, false);
        }

        /**
         * Nothing is needed around a read, since each replayed value already updates the count.
         */
        @Override
        public void beginRead(int dest, int count) {
        }

        @Override
        public void endRead(int dest) {
        }
    }

    @Override
    public MergeVisitor<TDoubleHashSet, HashSet<String>> getMergeVisitor(
            FlushableAggregatorImpl<TDoubleHashSet, HashSet<String>> other, int dest) {
        return new CountDistinctMergeVisitor(other, dest);
    }
}
