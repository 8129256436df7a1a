/*
 * Builds percentile and median aggregators on the double wrapper by creating
 * PercentilesAggregatorImpl instances for each column. It also provides a merge visitor that
 * pushes the stored raw doubles of one location back into another location, where they are
 * recomputed. percentileValueCheck guards the requested percentile.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.pivot.backend.model.Aggregation;

import gnu.trove.list.array.TDoubleArrayList;

import java.io.IOException;
import java.util.ArrayList;

public class PercentilesAggregator extends DoubleFlushableAggregatorWrapper<TDoubleArrayList, ArrayList<String>> {

    public PercentilesAggregator(Aggregation req) {
        super(req);
    }

    public PercentilesAggregator(Aggregation req, int[] numBins) {
        super(req, numBins);
    }

    public PercentilesAggregator(Aggregation aggregation, int bins) {
        super(aggregation, bins);
    }

    @Override
    public FlushableAggregatorImpl<TDoubleArrayList, ArrayList<String>> newFlushableInstance(double[] data, long[] nonNullCounts, String column) {
        return new PercentilesAggregatorImpl(req, data, nonNullCounts, column);
    }

    @SuppressWarnings("unchecked")
    @Override
    public FlushableAggregatorImpl<TDoubleArrayList, ArrayList<String>>[] newFlushableArrayInstance(int size) {
        // Both branches build arrays of the implementation type. The cast to the generic array
        // type is unchecked, which is why the warning is suppressed.
        return size == 0 ? new PercentilesAggregatorImpl[0] : new PercentilesAggregatorImpl[size];
    }

    @Override
    public MergeVisitor<TDoubleArrayList, ArrayList<String>> getMergeVisitor(FlushableAggregatorImpl<TDoubleArrayList, ArrayList<String>> aggregator, int destination) {
        return new PercentilesMergeVisitor(aggregator, destination);
    }

    public static class PercentilesMergeVisitor extends MergeVisitor<TDoubleArrayList, ArrayList<String>> {
        public PercentilesMergeVisitor(FlushableAggregatorImpl<TDoubleArrayList, ArrayList<String>> aggregator, int destination) {
            super(aggregator, destination);
        }

        @Override
        public void handleString(String value) throws IOException {
            // Passing false keeps replayed values from being counted as non-null a second time at
            // the destination.
            aggregator.handle(value, destination, false);
        }

        @Override
        public void handleDouble(double value) throws IOException {
            aggregator.handle(value, destination, false);
        }

        @Override
        public void beginRead(int location, int length) {
            // Reading begins at the source location the visitor was given.
            aggregator.beginRead(location, length);
        }

        @Override
        public void endRead(int location) {
            // The source location is ignored here and the destination is passed instead, so the
            // percentile is written into the destination slot of data.
            aggregator.endRead(destination);
        }
    }

    public static void percentileValueCheck(double percentile) {
        // Allowed range is (0, 100]: 0 throws, 100 and 50 pass. NaN fails both comparisons and so
        // also throws.
        if (!(percentile > 0 && percentile <= 100)) {
            throw new UnsupportedOperation(String.format(("Percentile value %s is not valid, must be between 0 (excluded) and 100 (included)"), percentile));
        }
    }
}
