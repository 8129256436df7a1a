/*
 * Accumulates per-bin aggregates over column blocks for a one-dimensional pivot, where each row
 * has already been mapped to a bin index. buildAggregator picks an Aggregator subclass from the
 * aggregation function, and each one keeps one double per bin in a DoubleDataList. Callers feed
 * blocks through the filtered linoAggregate, then call pass2End with the per-bin row counts to
 * finish the values, and finally release aggregators through cleanupAggregators. The numeric
 * aggregators skip NaN values, so missing numbers never affect a bin.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

public abstract class Pivot1DBuilder extends PivotTableBuilder {

    /**
     * Keeps a running sum of non-NaN values per bin during the pass, then turns it into a mean in
     * pass2End; e.g. a bin with sum 6 and count 2 ends as 3.
     */
    public static class AvgAggregator extends Aggregator {
        public AvgAggregator(Aggregation req, int numBins) {
            super(req, numBins);
        }

        @Override
        public void linoAggregate(ColumnBlock column, int[] bins, int row) {
            assert column != null;
            assert column.getMemoryType() == ColumnBlock.MemoryType.DOUBLE;

            double d = column.doubles[row];
            if (!Double.isNaN(d)) {
                list.data[bins[row]] += column.doubles[row];
            }
        }

        @Override
        public void pass2End(LongDataList countList) {
            for (int x = 0; x < list.len; x++) {
                // Bins with a zero count are left as they are, since dividing there would give NaN
                // or infinity.
                if (countList.data[x] > 0) {
                    list.data[x] = list.data[x] / countList.data[x];
                }
            }
        }
    }

    /**
     * Has no pass2End override, so the running sum is already the final result.
     */
    public static class SumAggregator extends Aggregator {
        public SumAggregator(Aggregation req, int numBins) {
            super(req, numBins);
        }

        @Override
        public void linoAggregate(ColumnBlock column, int[] bins, int row) {
            assert column != null;
            assert column.getMemoryType() == ColumnBlock.MemoryType.DOUBLE;
            double d = column.doubles[row];
            if (!Double.isNaN(d)) {
                list.data[bins[row]] += column.doubles[row];
            }
        }
    }

    /**
     * Folds each non-NaN value into its bin with the given function, starting from fillValue.
     */
    public static class BiFuncAggregator extends Aggregator {

        private final BiFunction<Double, Double, Double> biFunction;

        public BiFuncAggregator(Aggregation req, int numBins, BiFunction<Double, Double, Double> biFunction, double fillValue) {
            super(req, numBins);
            this.biFunction = biFunction;
            // The fill value must be neutral for the function; e.g. with Math::min and positive
            // infinity, a first value of 5 gives min(inf, 5) = 5.
            Arrays.fill(list.data, fillValue);
        }

        @Override
        public void linoAggregate(ColumnBlock column, int[] bins, int row) {
            assert column != null;
            assert column.getMemoryType() == ColumnBlock.MemoryType.DOUBLE;

            double d = column.doubles[row];
            if (!Double.isNaN(d)) {
                double prev = list.data[bins[row]];
                list.data[bins[row]] = biFunction.apply(prev, column.doubles[row]);
            }
        }

        @Override
        public void pass2End(LongDataList countList) {
            // Fill record with empty unit with 0 instead of max/min double
            for (int x = 0; x < list.len; x++) {
                // Without this, a bin that got no rows would keep the infinite fill value.
                if (countList.data[x] == 0) {
                    list.data[x] = 0;
                }
            }

        }
    }

    /**
     * With a null column every binned row is counted, giving a record count; otherwise only rows
     * whose string form is non-null and non-empty are counted.
     */
    public static class CountAggregator extends Aggregator {
        public CountAggregator(Aggregation req, int numBins) {
            super(req, numBins);
        }

        @Override
        public void linoAggregate(ColumnBlock column, int[] bins, int row) {
            String value = column == null ? null : column.getAsStringSlow(row);
            if (column == null || (value != null && !value.isEmpty())) {
                list.data[bins[row]]++;
            }
        }
    }

    public static class DistinctAggregator extends Aggregator {

        /**
         * Built over this aggregator's per-bin array, and completed by onEnd in pass2End.
         */
        private final PivotUtils.CountDistinctAggregatorImpl distinctImpl;

        public DistinctAggregator(Aggregation req, int numBins) {
            super(req, numBins);
            distinctImpl = new PivotUtils.CountDistinctAggregatorImpl(list.data, null, req.column);
        }

        @Override
        public void linoAggregate(ColumnBlock column, int[] bins, int row) throws IOException {
            // Numeric blocks hand over their double value; all other blocks hand over the string
            // form.
            if (column.doubles != null) {
                distinctImpl.handle(column.doubles[row], bins[row]);
            } else {
                distinctImpl.handle(column.getAsStringSlow(row), bins[row]);
            }
        }

        @Override
        public void pass2End(LongDataList countList) throws IOException {
            distinctImpl.onEnd();
        }

        @Override
        public void close() throws Exception {
            // The base close runs first, and then the distinct helper is closed.
            super.close();
            distinctImpl.close();
        }
    }

    public static abstract class Aggregator implements AutoCloseable {
        public DoubleDataList list;

        public Aggregation req;

        public Aggregator(Aggregation req, int numBins) {
            this.req = req;
            list = new DoubleDataList(numBins);
        }

        public void linoAggregate(ColumnBlock column, int[] bins, boolean[] filters) throws IOException {
            // The row count comes from bins, so bins and the column block must cover the same
            // rows.
            for (int row = 0; row < bins.length; row++) {
                // A null filter array means every row is included.
                if (filters == null || filters[row]) {
                    if (bins[row] == -1) {
                        // the row falls in no bin
                        continue;
                    }
                    linoAggregate(column, bins, row);
                }
            }
        }

        protected abstract void linoAggregate(ColumnBlock column, int[] bins, int row) throws IOException;

        @Override
        public void close() throws Exception {

        }

        /**
         * Does nothing by default, for aggregators whose running value is already final.
         */
        public void pass2End(LongDataList countList) throws IOException {}
    }

    protected Aggregator buildAggregator(Aggregation aggregation, int numBins) {
        switch (aggregation.function) {
            case COUNT:
                return new CountAggregator(aggregation, numBins);
            case AVG:
                return new AvgAggregator(aggregation, numBins);
            case SUM:
                return new SumAggregator(aggregation, numBins);
            case MIN:
                // MIN and MAX share one class and differ only in the combining function and the
                // starting value.
                return new BiFuncAggregator(aggregation, numBins, Math::min, Double.POSITIVE_INFINITY);
            case MAX:
                return new BiFuncAggregator(aggregation, numBins, Math::max, Double.NEGATIVE_INFINITY);
            case COUNTD:
                return new DistinctAggregator(aggregation, numBins);
            default:
                // Any function not listed above fails here, at build time.
                throw new IllegalStateException("Unexpected value for aggregator: " + aggregation.function);
        }
    }

    public abstract void cleanupAggregators();

    protected void cleanupAggregators(List<Aggregator> aggregators) {
        for (Aggregator aggregator : aggregators) {
            // Each close is tried on its own, so a failure is logged and does not stop the
            // remaining aggregators from closing.
            try {
                aggregator.close();
            } catch (Exception e) {
                logger.error("Cannot close aggregator: " + aggregator);
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.pivot1d.builder");
}
