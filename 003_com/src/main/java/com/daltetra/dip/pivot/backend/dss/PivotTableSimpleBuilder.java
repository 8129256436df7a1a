/*
 * Builds a one-axis pivot table in two passes over column blocks: pass 1 lets the axis handler
 * observe the dimension values of the rows that pass the optional filter, which fixes the bins,
 * and pass 2 maps each row to a bin, counts rows per bin and feeds the aggregation columns to one
 * aggregator per requested aggregation. Calls must come as linoInit, addPass1 for every block,
 * endPass1, addPass2 for every block, end, then cleanup, because endPass1 allocates countList and
 * the aggregators that later steps read. end sorts and prunes the axis, copies kept bins into
 * response tensors in sorted order and folds cut-off bins into an optional trailing "Others" slot.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.common.PivotPostprocessor;
import com.daltetra.dip.pivot.backend.common.highcardinality.BinsAndTensorsSafetyChecks;
import com.daltetra.dip.pivot.backend.common.highcardinality.PostPruneSafetyChecks;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisSortPrune;
import com.daltetra.dip.pivot.backend.model.NumericalAxisParams;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.shaker.filter.FilteringExecutor;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

import org.apache.commons.lang.NotImplementedException;

/**
 * Handles exactly one axis; extra axis blocks or handlers passed to the multipass interface are
 * ignored.
 */
public class PivotTableSimpleBuilder extends PivotTableAggrBuilder implements MultipassPivotTableBuilder {

    /*
     * Abstract aggregator
     */
    abstract class Aggregator implements AutoCloseable{
        /**
         * Per-bin accumulated value, indexed by the bin numbers that the axis handler assigns in
         * pass 2.
         */
        DoubleDataList list;
        /**
         * Per-bin count of rows whose aggregated value was present; only meaningful once
         * hasNullValues is true, otherwise the sort falls back to the row counts in countList.
         */
        LongDataList nonNullCounts;
        /**
         * Set as soon as any handled row carries a missing value; it decides whether the output
         * tensor tracks non-null counts separately.
         */
        boolean hasNullValues;
        Aggregation req;

        /**
         * Properties of "others" category
         */
        class OtherCategoryProperties {
            /**
             * Aggregated value for all cut-off bins together; for MIN/MAX it starts at the fill
             * value so the first fold keeps the bin value.
             */
            double aggrOfOthersColumn;

            /**
             * Sum of the cut-off bins' non-null counts, written to the Others slot of the non-null
             * count tensor when nulls are tracked.
             */
            long nonNullCountOfOthersColumn;

            public OtherCategoryProperties() {
                this(0d);
            }

            public OtherCategoryProperties(double initAggrOfOthersColumnValue) {
                this.aggrOfOthersColumn = initAggrOfOthersColumnValue;
                this.nonNullCountOfOthersColumn = 0;
            }
        }

        Aggregator(Aggregation req, int bins) {
            this.req = req;
            this.list = new DoubleDataList(bins);
            this.nonNullCounts = new LongDataList(bins);
        }

        /**
         * Skips rows rejected by the filter array (null means every row passes) and rows whose bin
         * is -1, which have no axis bin; only the remaining rows reach the per-row handle.
         */
        public void handle(ColumnBlock column, int[] bins, boolean[] filters) throws IOException {
            for (int row = 0; row < bins.length; row ++) {
                if (filters == null || filters[row]) {
                    if (bins[row] != -1) {
                        handle(column, bins, row);
                    }
                }
            }
        }

        protected abstract void handle(ColumnBlock column, int[] bins, int row) throws IOException;

        /** Computes the aggregated value and the non-null count of the cutoffed elements, forming the "Others" category */
        public abstract OtherCategoryProperties retrieveOthersCategoryProperties(
                AxisHandler.Axis axis, LongDataList countList, DoubleDataTensor destTensor);

        /**
         * Post-process the output tensor after sorting (only needed for some aggregations)
         */
        public void postProcessEndPhase2(
                DoubleDataTensor destTensor, AxisHandler.Axis axis, PivotTableTensorResponse resp) {}

        /**
         * @param ret the Axis of this array
         * @param ascendingOrder -1 to sort ascending, 1 to sort descending
         */
        public void sortAxis(AxisHandler.Axis ret, final int ascendingOrder) {
            // The comparator reads the outer builder's countList, so sorting must happen after
            // pass 2 has filled it. Bins with no non-null values always go last whatever the
            // direction. With ascendingOrder -1 the result is compare(v1, v2), so values 3 and 5
            // give 3 first; with 1 it is compare(v2, v1), giving 5 first.
            ret.elts.sort((o1, o2) -> {
                double v1 = list.data[o1.binIndex];
                double v2 = list.data[o2.binIndex];
                long c1 = countList.data[o1.binIndex];
                long c2 = countList.data[o2.binIndex];
                long nnc1, nnc2;
                if (hasNullValues) {
                    nnc1 = nonNullCounts.data[o1.binIndex];
                    nnc2 = nonNullCounts.data[o2.binIndex];
                } else { // Non-null counts do not have to be tracked separately
                    nnc1 = c1;
                    nnc2 = c2;
                }

                if (nnc1 == 0 && nnc2 > 0) return 1;
                else if (nnc1 > 0 && nnc2 == 0) return -1;
                else if (nnc1 == 0 && nnc2 == 0) return 0;
                else return ascendingOrder * Double.compare(v2, v1);
            });
        }

        public void end() throws IOException {}

        @Override
        public void close() throws Exception {}
    }

    class CountAggregator extends Aggregator {
        CountAggregator(Aggregation req, int bins){
            super(req, bins);
        }

        @Override
        public void handle(ColumnBlock column, int[] bins, int row) {
            // With a column, only non-empty string values are counted, and hasNullValues is raised
            // otherwise; list and nonNullCounts then hold the same per-bin number.
            if(column != null) {
                String value = column.getAsStringSlow(row);
                if (value == null || value.isEmpty()) {
                    hasNullValues = true;
                } else {
                    list.data[bins[row]] ++;
                    nonNullCounts.data[bins[row]] ++;
                }
            } else {
                // If no column is passed, we're aggregating by row count.
                // Null values are counted anyway.
                list.data[bins[row]]++;
            }
        }

        @Override
        public OtherCategoryProperties retrieveOthersCategoryProperties(
                AxisHandler.Axis axis, LongDataList countList, DoubleDataTensor destTensor) {
            // Sums the counts of every cut-off bin; for example cut-off bins holding 4 and 6 give
            // an Others count of 10.
            OtherCategoryProperties otherCategoryProperties = new OtherCategoryProperties();
            int x,origBin;
            for (x = 0; x < axis.elts.size(); x++) {
                if (axis.elts.get(x).cutoffed) {
                    origBin = axis.elts.get(x).binIndex;
                    otherCategoryProperties.aggrOfOthersColumn += list.data[origBin];
                    otherCategoryProperties.nonNullCountOfOthersColumn += nonNullCounts.data[origBin];
                }
            }
            return otherCategoryProperties;
        }
    }

    private class AvgAggregator extends Aggregator{

        public AvgAggregator(Aggregation aggregation, int bins) {
            super(aggregation, bins);
        }

        @Override
        public void handle(ColumnBlock column, int[] bins, int row) {
            // NaN marks a missing numeric value: it is excluded from the running sum and from the
            // non-null count used later as the divisor.
            double d = column.doubles[row];
            if(!Double.isNaN(d)){
                nonNullCounts.data[bins[row]] ++;
                list.data[bins[row]] += column.doubles[row];
            } else{
                hasNullValues = true;
            }
        }

        @Override
        public OtherCategoryProperties retrieveOthersCategoryProperties(
                AxisHandler.Axis axis, LongDataList countList, DoubleDataTensor destTensor) {
            // The Others value is the sum over cut-off bins divided by their total non-null count,
            // a weighted mean: sums 10 and 20 with 4 and 6 values give 30 / 10 = 3. With no
            // non-null value the raw sum stays.
            OtherCategoryProperties otherCategoryProperties = new OtherCategoryProperties();
            int x,origBin;
            for (x = 0; x < axis.elts.size(); x++) {
                if (axis.elts.get(x).cutoffed) {
                    origBin = axis.elts.get(x).binIndex;
                    otherCategoryProperties.aggrOfOthersColumn += list.data[origBin];
                    otherCategoryProperties.nonNullCountOfOthersColumn += nonNullCounts.data[origBin];
                }
            }
            if (otherCategoryProperties.nonNullCountOfOthersColumn > 0) otherCategoryProperties.aggrOfOthersColumn
                    = otherCategoryProperties.aggrOfOthersColumn/otherCategoryProperties.nonNullCountOfOthersColumn;

            return otherCategoryProperties;
        }

        @Override
        public void sortAxis(AxisHandler.Axis axis, final int ascendingOrder) {
            // Same ordering rules as the base sort, but bins are compared by their means, sum
            // divided by non-null count, since list holds sums during accumulation.
            axis.elts.sort((o1, o2) -> {
                double v1 = list.data[o1.binIndex];
                double v2 = list.data[o2.binIndex];
                long c1 = countList.data[o1.binIndex];
                long c2 = countList.data[o2.binIndex];
                long nnc1, nnc2;
                if (hasNullValues) {
                    nnc1 = nonNullCounts.data[o1.binIndex];
                    nnc2 = nonNullCounts.data[o2.binIndex];
                } else { // Non-null counts do not have to be tracked separately
                    nnc1 = c1;
                    nnc2 = c2;
                }

                if (nnc1 == 0 && nnc2 > 0) return 1;
                else if (nnc1 > 0 && nnc2 == 0) return -1;
                else if (nnc1 == 0 && nnc2 == 0) return 0;
                else {
                    assert c1 != 0;
                    assert c2 != 0;
                    v1 /= nnc1;
                    v2 /= nnc2;
                    return ascendingOrder * Double.compare(v2, v1);
                }
            });
        }

        @Override
        public void postProcessEndPhase2(DoubleDataTensor destTensor, AxisHandler.Axis axis,
                                         PivotTableTensorResponse resp) {
            // the axis we received has been truncated if limit is set, but also does
            // not contain the "Others" column which is located in tensor at index axis.nbNotCutoff
            for (int x=0; x<axis.nbNotCutoff; x++) {
                // Turns kept sums into means: with nulls tracked a sum of 10 over 4 non-null
                // values becomes 2.5, otherwise it is divided by the bin's row count; a slot whose
                // divisor is 0 keeps its raw sum.
                if (destTensor.hasNullValues && destTensor.nonNullCounts[x] > 0) destTensor.tensor[x] /= destTensor.nonNullCounts[x];
                else if (resp.counts.tensor[x] > 0) destTensor.tensor[x] /= resp.counts.tensor[x];
            }
        }
    }

    private class SumAggregator extends Aggregator {
        public SumAggregator(Aggregation aggregation, int bins) {
            super(aggregation, bins);
        }

        @Override
        public void handle(ColumnBlock column, int[] bins, int row) {
            // Identical accumulation to AvgAggregator, but the sum is kept as the final value, so
            // no post-processing is needed.
            double d = column.doubles[row];
            if(!Double.isNaN(d)){
                nonNullCounts.data[bins[row]] ++;
                list.data[bins[row]] += column.doubles[row];
            } else{
                hasNullValues = true;
            }
        }

        @Override
        public OtherCategoryProperties retrieveOthersCategoryProperties(
                AxisHandler.Axis axis, LongDataList countList, DoubleDataTensor destTensor) {
            // Sums the cut-off bins' sums and non-null counts without any division.
            OtherCategoryProperties otherCategoryProperties = new OtherCategoryProperties();
            int x,origBin;
            for (x = 0; x < axis.elts.size(); x++) {
                if (axis.elts.get(x).cutoffed) {
                    origBin = axis.elts.get(x).binIndex;
                    otherCategoryProperties.aggrOfOthersColumn += list.data[origBin];
                    otherCategoryProperties.nonNullCountOfOthersColumn += nonNullCounts.data[origBin];
                }
            }
            return otherCategoryProperties;
        }
    }

    private class DistinctAggregator extends Aggregator {

        /**
         * Field initializers run after the super constructor returns, so list and nonNullCounts
         * already exist here and the distinct implementation works directly on their arrays.
         */
        private final PivotUtils.CountDistinctAggregatorImpl distinctImpl
                = new PivotUtils.CountDistinctAggregatorImpl(this.list.data, this.nonNullCounts.data, this.req.column);

        public DistinctAggregator(Aggregation aggregation, int bins) {
            super(aggregation, bins);
        }

        @Override
        public void handle(ColumnBlock column, int[] bins, int row) throws IOException {
            // Numeric columns pass their double value, others pass the string form; hasNullValues
            // is then copied from the implementation after each row.
            if (column.doubles != null) {
                distinctImpl.handle(column.doubles[row], bins[row]);
            } else {
                distinctImpl.handle(column.getAsStringSlow(row), bins[row]);
            }
            hasNullValues = distinctImpl.hasNullValues;
        }

        @Override
        public void end() throws IOException {
            // Runs the distinct implementation's end step before end() sorts the axis, so sorting
            // and measure filters read what it leaves in list.
            super.end();
            distinctImpl.onEnd();
        }

        @Override
        public OtherCategoryProperties retrieveOthersCategoryProperties(
                AxisHandler.Axis axis, LongDataList countList, DoubleDataTensor destTensor) {
            OtherCategoryProperties otherCategoryProperties = new OtherCategoryProperties();
            int x, origBin;

            // A separate merge aggregator writes into the output tensor's own arrays; every
            // cut-off bin's distinct values are merged into slot nbNotCutoff, so a value shared by
            // two cut-off bins is counted once. It is closed by try-with-resources.
            try(PivotUtils.CountDistinctAggregatorImpl countDistinctAggregator = new PivotUtils.CountDistinctAggregatorImpl(destTensor.tensor,
                    destTensor.nonNullCounts, "merge_" + req.column)) {
                for (x = 0; x < axis.elts.size(); x++) {
                    if (axis.elts.get(x).cutoffed) {
                        origBin = axis.elts.get(x).binIndex;
                        otherCategoryProperties.aggrOfOthersColumn = countDistinctAggregator.merge(axis.nbNotCutoff, distinctImpl.retrieveValues(origBin));
                        otherCategoryProperties.nonNullCountOfOthersColumn += nonNullCounts.data[origBin];
                    }
                }
                countDistinctAggregator.onEnd(false);
                // The Others value is read back from the tensor slot after the merge has finished,
                // rather than taken from the return values of the individual merge calls.
                otherCategoryProperties.aggrOfOthersColumn = destTensor.tensor[axis.nbNotCutoff];
            } catch (Exception e) {
                // On failure the error is logged and rethrown, so no partial count is returned.
                logger.error("Countd error occurred", e);
                throw new IllegalStateException("Countd error occurred", e);
            }
            return otherCategoryProperties;
        }

        @Override
        public void close() throws Exception {
            // Releases the distinct implementation held for the whole build; called from
            // cleanupAggregators.
            super.close();
            this.distinctImpl.close();
        }
    }

    // Aggregator for aggregations computed by folding values with a binary function (MIN, MAX)
    private class BiFuncAggregator extends Aggregator {
        /**
         * Combines the current bin value with each new non-missing value, Math::max or Math::min
         * as chosen in buildAggregator.
         */
        BiFunction<Double, Double, Double> biFunction;
        /**
         * Neutral start value, negative infinity for MAX and positive infinity for MIN, so the
         * first real value always replaces it.
         */
        private final Double fillValue;

        BiFuncAggregator(Aggregation req, int bins, BiFunction<Double, Double, Double> biFunction, Double fillValue) {
            super(req, bins);
            this.biFunction = biFunction;
            this.fillValue = fillValue;
            init(list, fillValue);
        }

        private void init(DoubleDataList destList, Double fillValue){
            Arrays.fill(destList.data, fillValue);
        }

        @Override
        public void handle(ColumnBlock column, int[] bins, int row) {
            // Missing values leave the bin untouched, so a bin with only NaN values keeps the
            // infinite fill value until post-processing.
            double d = column.doubles[row];
            if (!Double.isNaN(d)) {
                nonNullCounts.data[bins[row]]++;
                list.data[bins[row]] = biFunction.apply(list.data[bins[row]], column.doubles[row]);
            } else{
                hasNullValues = true;
            }
        }

        @Override
        public OtherCategoryProperties retrieveOthersCategoryProperties(
                AxisHandler.Axis axis, LongDataList countList, DoubleDataTensor destTensor) {
            // Folds the cut-off bins' values starting from the fill value, for example max(-inf,
            // 3, 7) gives 7 for MAX.
            OtherCategoryProperties otherCategoryProperties = new OtherCategoryProperties(fillValue);
            int x,origBin;
            for (x = 0; x < axis.elts.size(); x++) {
                if (axis.elts.get(x).cutoffed) {
                    origBin = axis.elts.get(x).binIndex;
                    otherCategoryProperties.aggrOfOthersColumn = biFunction.apply(
                            otherCategoryProperties.aggrOfOthersColumn, list.data[origBin]);
                    otherCategoryProperties.nonNullCountOfOthersColumn += nonNullCounts.data[origBin];
                }
            }
            return otherCategoryProperties;
        }

        @Override
        public void postProcessEndPhase2(DoubleDataTensor destTensor, AxisHandler.Axis axis, PivotTableTensorResponse resp) {
            // get rid of infinite/NaN value on columns that have counts at 0
            for (int x = 0; x < destTensor.tensor.length; x++) {
                // Applies to every slot including Others, so a bin whose values were all missing
                // reads 0 instead of infinity.
                if (Double.isInfinite(destTensor.tensor[x]) || Double.isNaN(destTensor.tensor[x])) destTensor.tensor[x] = 0;
            }
        }
    }

    private final PivotTableTensorRequest request;

    private final AxisHandler axisHandler;

    /**
     * Only the first handler is kept; the filtered flag from the request decides whether pass
     * blocks are filtered.
     */
    public PivotTableSimpleBuilder(PivotTableTensorRequest request, AxisHandler[] axisHandlers) {
        this.request = request;
        this.axisHandler = axisHandlers[0];
        this.filtered = request.isFiltered();
    }

    @Override
    public void linoInit(LinoReader linoReader) {
        logger.info("Init PivotTableSimpleBuilder");
        // Prepares the row filters from the request before any pass runs.
        buildLinoFilters(request, linoReader);
    }

    /**
     * Rows seen in pass 2 before and after filtering, reported through setRecordCounts in end().
     */
    private long beforeFilterRecords = 0;
    private long afterFilterRecords = 0;

    /**
     * Row count per bin, allocated in endPass1 and filled in pass 2; it also backs the sort, the
     * empty-bin pruning and the count tensor.
     */
    LongDataList countList;

    @Override
    public void addPass1(ColumnBlock[] axisBlocks, LinoReader linoReader, int blockIdx) throws IOException {
        addPass1(axisBlocks[0], linoReader, blockIdx);
    }

    public void addPass1(ColumnBlock dimColumn, LinoReader linoReader, int blockIdx) throws IOException {
        // The filter array is built only when the request is filtered; a null array means all rows
        // are observed.
        boolean[] filters = null;
        if(this.filtered){
            filters = new boolean[dimColumn.nbRecords()];
            filterLinoBlock(request, linoReader, blockIdx, filters);
        }
        axisHandler.observe(dimColumn, filters);

    }


    @Override
    public void endPass1() throws BinsAndTensorsSafetyChecks.MemoryLimitExceededException {
        int bins = axisHandler.getNbBins();
        // Fails before anything is allocated if the number of bins is too large; countList and the
        // aggregators are created only after the check passes.
        BinsAndTensorsSafetyChecks.failIfTensorWouldBeTooLargeOrTooManyBins(request, new int[] {bins});
        logger.info("End of binning pass, bins=" + bins);
        this.countList = new LongDataList(bins);
        buildAggregator(bins);
    }

    /** Instantiate and fill {@code aggregators} list */
    public void buildAggregator(int bins) {
        // Aggregators are appended in request order, so aggregator i matches aggregation i and
        // aggregation column i in pass 2.
        for (Aggregation aggregation : request.aggregations) {
            aggregators.add(buildAggregator(aggregation, bins));
        }
    }

    private Aggregator buildAggregator(Aggregation aggregation, int bins) {
        switch(aggregation.function){
            case COUNT:
                return new CountAggregator(aggregation, bins);
            case AVG:
                return new AvgAggregator(aggregation, bins);
            case SUM:
                return new SumAggregator(aggregation, bins);
            case MAX:
                // MAX and MIN share BiFuncAggregator and differ only in the fold function and the
                // infinite start value.
                return new BiFuncAggregator(aggregation, bins, Math::max, Double.NEGATIVE_INFINITY);
            case MIN:
                return new BiFuncAggregator(aggregation, bins, Math::min, Double.POSITIVE_INFINITY);
            case COUNTD:
                return new DistinctAggregator(aggregation, bins);
            default:
                // Any aggregation function without a case here stops the build.
                throw new IllegalStateException("Unexpected value for aggregator: " + aggregation.function);
        }
    }

    @Override
    public void addPass2(ColumnBlock[] axisBlocks, List<ColumnBlock> aggrColumns, LinoReader linoReader, int blockIdx) throws IOException {
        addPass2(axisBlocks[0], aggrColumns, linoReader, blockIdx);
    }

    public void addPass2(ColumnBlock dimColumn, List<ColumnBlock> aggrColumns, LinoReader linoReader, int blockIdx) throws IOException {
        // Filter facets are updated for every block, independently of whether the block's rows
        // pass the filter.
        updateLinoFilterFacets(request, linoReader, blockIdx);
        boolean[] filters = null;

        // Every row of the block is counted before filtering; the after-filter counter adds only
        // the rows marked true, or all rows when unfiltered.
        beforeFilterRecords += dimColumn.nbRecords();
        if (this.filtered) {
            filters = new boolean[dimColumn.nbRecords()];
            filterLinoBlock(request, linoReader, blockIdx, filters);
            afterFilterRecords += FilteringExecutor.countTrue(filters);
        } else {
            afterFilterRecords += dimColumn.nbRecords();
        }
        int[] bins = new int[dimColumn.nbRecords()];
        // The handler writes one bin number per row and -1 for rows with no bin; later steps skip
        // -1.
        axisHandler.getBins(dimColumn, bins, filters);

        /*
         * If there is no agrregation columns, we should still count all the records
         * If true : we won't enter in handleAggregations, it's only used to update countList for counts.
         * False otherwise
         */
        if(aggrColumns.size() == 0) {
            // Without aggregation columns only countList is updated, counting every row whose bin
            // is not -1.
            int records = dimColumn.nbRecords();
            for (int i = 0; i < records; i++) {
                if(bins[i] != -1)
                    countList.data[bins[i]]++;
            }
        } else{
            // With aggregation columns, a row is counted when it passes the filter and has a bin,
            // the same rule the aggregators apply in handle.
            for(int i = 0; i < bins.length; i++){
                if(filters == null || filters[i]) {
                    if (bins[i] != -1)
                        countList.data[bins[i]]++;
                }
            }
            handleAggregations(aggrColumns, bins, filters);
        }

    }

    /** Update aggregators from a list of column */
    void handleAggregations(List<ColumnBlock> aggrColumns, int[] bins, boolean[] filters) throws IOException {
        // Relies on aggregators and aggrColumns being index-aligned with request.aggregations; the
        // column for a COUNT aggregation may be null, meaning row count.
        for (int i=0; i<request.aggregations.size(); i++) {
            Aggregator aggregator = aggregators.get(i);
            ColumnBlock columnBlock = aggrColumns.get(i);
            aggregator.handle(columnBlock, bins, filters);
        }
    }

    @Override
    public PivotTableTensorResponse end() throws IOException {
        logger.info("End of accumulation phase");
        // Each aggregator must finish before the axis is sorted, since sorting and measure filters
        // read the aggregators' lists.
        for (Aggregator aggregator : aggregators) {
            aggregator.end();
        }

        AxisHandler.Axis axis = sortAndPruneAxis(request.axes[0], axisHandler, request.axes[0].sortPrune);

        logger.info("End of prune, not-cutoff=" + axis.nbNotCutoff + " (elts " + axis.elts.size() + ")");
        if (request.axes[0].sortPrune.maxValues > 0) {
            // Caps the kept elements at maxValues: with 5 kept and maxValues 3 the first 3 in
            // sorted order stay and the 4th and 5th are marked cut off, so they fall into Others.
            axis.nbNotCutoff = (int) Math.min(request.axes[0].sortPrune.maxValues, axis.nbNotCutoff);

            int notCutoff = 0;
            for(int x = 0 ; x < axis.elts.size(); x++ ) {
                if(!axis.elts.get(x).cutoffed) {
                    notCutoff++;
                    if(notCutoff > (int) request.axes[0].sortPrune.maxValues)
                        axis.elts.get(x).cutoffed = true;
                }

            }
        }

        // The response lays out kept bins at indexes 0 to nbNotCutoff - 1 in sorted order, and the
        // Others slot, when requested, at index nbNotCutoff.
        PivotTableTensorResponse resp = buildEmptyResponse(axis);
        for (int aggrId = 0; aggrId < request.aggregations.size(); aggrId++ ) {
            Aggregator aggregator = aggregators.get(aggrId);
            DoubleDataList origList = aggregator.list;
            // One value tensor per aggregation, sized from the count tensor's axis length so both
            // share the same slot layout.
            DoubleDataTensor destTensor = new DoubleDataTensor(resp.counts.axisLengths[0]);

            if(aggregator.hasNullValues){
                destTensor.hasNullValues = true;
                // Non-null counts are allocated only when the aggregator met a missing value; the
                // later writes to them are guarded by the same flag.
                destTensor.initNonNullCountsTensor();
            }

            int x, origBin, targetBin;
            if(request.axes[0].sortPrune.generateOthersCategory) {
                // The Others slot is filled before the kept bins because DistinctAggregator merges
                // straight into destTensor's arrays at slot nbNotCutoff.
                Aggregator.OtherCategoryProperties otherCategoryProperties = aggregator.retrieveOthersCategoryProperties(axis, countList, destTensor);

                destTensor.tensor[axis.nbNotCutoff] = otherCategoryProperties.aggrOfOthersColumn;
                if (destTensor.hasNullValues) {
                    destTensor.nonNullCounts[axis.nbNotCutoff] = otherCategoryProperties.nonNullCountOfOthersColumn;
                }
            }


            targetBin = 0;

            // Copies kept bins in sorted order into consecutive slots, stopping once nbNotCutoff
            // slots are filled.
            for(x = 0; x  < axis.elts.size(); x++) {
                if(!axis.elts.get(x).cutoffed) {
                    origBin =axis.elts.get(x).binIndex;
                    destTensor.tensor[targetBin] = origList.data[origBin];
                    if (destTensor.hasNullValues) {
                        destTensor.nonNullCounts[targetBin] += aggregator.nonNullCounts.data[origBin];
                    }
                    targetBin++;
                    if (targetBin == axis.nbNotCutoff) break;
                }
            }

            // Runs after all slots are filled because averaging divides the kept slots by their
            // counts and MIN/MAX clears infinite values.
            aggregator.postProcessEndPhase2(destTensor, axis, resp);
            resp.aggregations.add(destTensor);
        }

        // The Others label is added only when some element was cut off and the cut-off bins hold
        // at least one row; labels then hold nbNotCutoff entries, so the Others count sits at that
        // index.
        if (request.axes[0].sortPrune.generateOthersCategory && axis.nbNotCutoff != axis.elts.size()) {
            logger.info("Generate others nbNotCut=" + axis.nbNotCutoff + " eltsSize=" + axis.elts.size() + " targetCount=" + resp.counts.tensor[resp.axisLabels[0].size()]);
            if(resp.counts.tensor[resp.axisLabels[0].size()]!=0){
                AxisHandler.AxisElt others = new AxisHandler.AxisElt();
                others.label = "Others";
                resp.axisLabels[0].add(others);
            }

        }

        // Derived measures and inter-measure values are computed from the finished tensors, so
        // these must follow the aggregation loop.
        PivotPostprocessor.computeMeasureModesSimple(request, resp);
        PivotPostprocessor.computeIntermeasuresSimple(request, resp);

        logger.info("Build filters");
        computeFilterFacets(request, resp);

        logger.info("End of building output data");

        resp.setRecordCounts(beforeFilterRecords, afterFilterRecords);

        return resp;
    }

    @Override
    public void cleanup() {
        // Closes every aggregator, which releases the distinct-count resources held since
        // endPass1.
        cleanupAggregators(aggregators);
    }

    protected void cleanupAggregators(List<Aggregator> aggregators) {
        for (Aggregator aggregator: aggregators) {
            // A failure to close one aggregator is logged and the loop continues, so the remaining
            // aggregators are still closed.
            try {
                aggregator.close();
            } catch (Exception e) {
                logger.error("Cannot close aggregator: " + aggregator);
            }
        }
    }

    private PivotTableTensorResponse buildEmptyResponse(AxisHandler.Axis axis) {
        PivotTableTensorResponse resp = new PivotTableTensorResponse(1, request);
        resp.engine = PivotTableResponse.PivotEngine.LINO;

        int x;

        // Labels are taken from kept elements in sorted order, matching the slot order used for
        // counts and aggregations.
        for (x = 0; x < axis.elts.size(); x++) {
            if(!axis.elts.get(x).cutoffed) {
                resp.axisLabels[0].add(axis.elts.get(x));
            }
        }

        // Checked once labels are known, before the count tensor is allocated.
        PostPruneSafetyChecks.checkTensorResponse(request, resp);

        // Add an "Others" axis for counts too
        resp.counts = new LongDataTensor(axis.nbNotCutoff + (request.axes[0].sortPrune.generateOthersCategory ? 1 : 0));

        int origBin,targetBin = 0;
        for ( x = 0; x < axis.elts.size(); x ++){
            if (!axis.elts.get(x).cutoffed) {
                origBin = axis.elts.get(x).binIndex;
                resp.counts.tensor[targetBin] = countList.data[origBin];
                targetBin ++;
                if (targetBin == axis.nbNotCutoff) break;
            }
        }

        if (request.axes[0].sortPrune.generateOthersCategory) {
            // The Others row count is the sum of countList over every cut-off bin, for example
            // cut-off bins of 2 and 5 rows give 7.
            long sumOfOthersColumn = 0;
            for (x = 0 ; x < axis.elts.size(); x++) {
                if (axis.elts.get(x).cutoffed) {
                    origBin = axis.elts.get(x).binIndex;
                    sumOfOthersColumn += countList.data[origBin];
                }
            }

            resp.counts.tensor[axis.nbNotCutoff] = sumOfOthersColumn;
        }

        return resp;
    }


    public static class DiminishingReturnsPoint {
        public AxisHandler.AxisElt elt;
        public double x, y;
        public double excessRatio;
    }

    List<Aggregator> aggregators = new ArrayList<>();

    /**
     * Returns the axis elements in display order with cut-off flags set and nbNotCutoff equal to
     * the number of elements left.
     */
    AxisHandler.Axis sortAndPruneAxis(AxisDef def, AxisHandler handler, AxisSortPrune sortPrune) {
        AxisHandler.Axis ret = new AxisHandler.Axis();
        List<AxisHandler.AxisElt> axisElts = new ArrayList<>();
        int idx = 0;
        for (AxisHandler.AxisElt elt : handler.getAxisElts()) {
            // binIndex is set to each element's position in the handler's list, and that index is
            // what countList and every aggregator list are read with, so it must stay fixed while
            // the elements are reordered.
            elt.binIndex = idx++;
            axisElts.add(elt);
        }

        ret.elts = axisElts;

        if (sortPrune == null) {
            // Without sort or prune settings every element is kept in handler order.
            ret.nbNotCutoff = ret.elts.size();
            return ret;
        }

        if (sortPrune.sortType != null) {
            // Converts the ascending flag to the sign that Aggregator.sortAxis expects: -1 for
            // ascending, 1 for descending.
            final int asc = sortPrune.sortAscending ? -1 : 1;

            switch(sortPrune.sortType) {
            case NATURAL:
                sortAxisOnNatural(def, ret, handler);
                break;
            case AGGREGATION:
                logger.info("Aggregation sort");
                // Sorts by the aggregation selected by aggregationSortId, using that aggregator's
                // own comparator, so AVG compares means.
                Aggregator aggr = aggregators.get(sortPrune.aggregationSortId);
                aggr.sortAxis(ret, asc);
                break;
            default:
                throw new NotImplementedException();
            }
        }

        // Each measure filter cuts elements whose accumulated list value lies outside minValue to
        // maxValue; filters combine, so an element cut by one filter stays cut.
        for (AxisSortPrune.MeasureFilter filter : sortPrune.filters) {
            Aggregator aggr = aggregators.get(filter.measureFilterId);
            logger.info("Measure cutoff");
            for (int i = 0 ; i < ret.elts.size(); i++ ) {
                double measureValue = aggr.list.data[ret.elts.get(i).binIndex];
                if (measureValue > filter.maxValue || measureValue < filter.minValue)
                    ret.elts.get(i).cutoffed = true;
            }
        }


        // Alphanumerical axes and unbinned numerical axes drop empty bins
        if(def.type == AxisDef.Type.ALPHANUM
                || (def.type == AxisDef.Type.NUMERICAL  && def.numParams.mode == NumericalAxisParams.BinningMode.NONE)) {
            // Bins with zero rows are cut off for these axis types so they do not appear as empty
            // categories; other axis types keep them.
            for (int i = 0; i < ret.elts.size(); i++) {
                long count = countList.data[ret.elts.get(i).binIndex];
                if (count == 0 )
                    ret.elts.get(i).cutoffed = true;
            }
        }

        // once everything is cut off, count amount of non cutoffed elem
        for(int i = 0 ; i < ret.elts.size(); i++ )
            if (!ret.elts.get(i).cutoffed) ret.nbNotCutoff++;

        return ret;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.shaker.pivot");
}
