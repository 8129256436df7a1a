/*
 * Builds a multidimensional pivot result in two passes over column blocks. In the first pass each
 * axis handler observes values to fix its bins. In the second, each row that passes the filter
 * gets a bin on every axis, and its count and one aggregator per requested measure are accumulated
 * into dense tensors, optionally also into per-axis total bins. end() sorts and prunes each axis,
 * remaps the kept bins and an optional Others slot into a smaller response tensor, and copies
 * counts and aggregations into it. endPass1 allocates the count tensor and aggregators that
 * addPass2 and end then share, so it must run between the two passes.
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
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;

import org.apache.commons.lang.NotImplementedException;

public class PivotTableTensorBuilder extends PivotTableAggrBuilder implements MultipassPivotTableBuilder {
    /**
     * When true, every axis gets one extra bin at its last index holding the total over all of
     * that axis's values, and each row is also added to those total bins.
     */
    private final boolean computeSubTotals;
    
    /**
     * handlers must be in axis order, one per request axis; numAxes is taken from the handler
     * count, not from the request.
     */
    public PivotTableTensorBuilder(final PivotTableTensorRequest request, AxisHandler[] handlers) {
        this.request = request;
        this.handlers = handlers;
        this.filtered = request.isFiltered();
        this.computeSubTotals = request.computeSubTotals;
        numAxes = handlers.length;
    }

    protected PivotTableTensorRequest request;
    /**
     * Number of axes, equal to handlers.length; every coordinate array in this class has this
     * length.
     */
    protected int numAxes;

    @Override
    public void linoInit(LinoReader linoReader) {
        logger.info("Init PivotTableTensorBuilder");
       
        buildLinoFilters(request, linoReader);
    }

    @Override
    public void addPass1(ColumnBlock[] axisBlocks, LinoReader linoReader, int blockIdx) throws IOException {

        // The filter array is sized from the first axis block, so all axis blocks must have the
        // same row count; null is passed to the handlers when the request is unfiltered.
        boolean[] filters = null;
        if (filtered) {
            filters = new boolean[axisBlocks[0].nbRecords()];
            filterLinoBlock(request, linoReader, blockIdx, filters);
        }

        // Pass 1 only lets handlers see values, which fixes the bins they report in endPass1;
        // nothing is counted yet.
        for (int i = 0; i < handlers.length; ++i) {
            handlers[i].observe(axisBlocks[i], filters);
        }
    }

    @Override
    public void endPass1() throws BinsAndTensorsSafetyChecks.MemoryLimitExceededException {
        // Example: handlers with 4 and 2 bins and sub-totals on give numBins {5, 3}, and indices 4
        // and 2 are the total bins that getAxisBins later targets.
        int[] numBins = new int[numAxes];
        for (int i = 0; i < numBins.length; ++i) {
            // If we have Sub-totals, reserve space for them
            numBins[i] = handlers[i].getNbBins() + (computeSubTotals ? 1 : 0);
        }
        endPass1(numBins);
    }

    protected void endPass1(int[] numBins) throws BinsAndTensorsSafetyChecks.MemoryLimitExceededException {
        // Bail out early if results are obviously too large
        BinsAndTensorsSafetyChecks.failIfTensorWouldBeTooLargeOrTooManyBins(request, numBins);

        logger.info("End of binning pass");

        // Allocated only after the size check, since its cell count is the product of numBins.
        countTensor = new LongDataTensor(numBins);

        // Aggregators are appended in request order, so index a here matches aggregation a,
        // aggrColumns.get(a), measureFilterId and aggregationSortId.
        for (Aggregation aggregation : request.aggregations) {
            aggregators.add(buildAggregator(aggregation, numBins));
        }
    }

    /**
     * MAX and MIN start every cell at negative and positive infinity, the identity values of max
     * and min, so the first value seen replaces them; an unknown function throws
     * IllegalStateException.
     */
    private Aggregator buildAggregator(Aggregation aggregation, int[] numBins) {
        switch (aggregation.function) {
            case COUNT:
                return new CountAggregator(aggregation, numBins);
            case AVG:
                return new AvgAggregator(aggregation, numBins);
            case SUM:
                return new SumAggregator(aggregation, numBins);
            case MAX:
                return new BiFuncAggregator(aggregation, numBins, Math::max, Double.NEGATIVE_INFINITY);
            case MIN:
                return new BiFuncAggregator(aggregation, numBins, Math::min, Double.POSITIVE_INFINITY);
            case COUNTD:
                return new DistinctAggregator(aggregation, numBins);
        }
        throw new IllegalStateException("Unexpected value for aggregator: " + aggregation.function);
    }

    /**
     * Fills axisBins[i][r] with each row's bin on axis i (-1 marks a row without a bin) and
     * returns, per axis, the last index of the count tensor axis, which is the total bin reserved
     * in endPass1; returns null without sub-totals so cartesianProduct targets only the row's own
     * cell.
     */
    protected int[] getAxisBins(ColumnBlock[] axisBlocks, boolean[] filters, int[][] axisBins) {
        int[] allBins = new int[numAxes];
        for (int i = 0; i < numAxes; ++i) {
            handlers[i].getBins(axisBlocks[i], axisBins[i], filters);
            allBins[i] = countTensor.axisLengths[i] - 1;
        }
        return computeSubTotals ? allBins: null;
    }

    @Override
    public void addPass2(
        ColumnBlock[] axisBlocks,
        List<ColumnBlock> aggrColumns,
        LinoReader linoReader,
        int blockIdx
    ) throws IOException {
        // Facets are updated for each block before this block's rows are filtered.
        updateLinoFilterFacets(request, linoReader, blockIdx);
        
        int numRows = axisBlocks[0].nbRecords();

        boolean[] filters = null;
        // beforeFilterRecords counts every row of the block; afterFilterRecords counts only the
        // rows the filter keeps, or every row when unfiltered.
        beforeFilterRecords += numRows;
        if (filtered) {
            filters = new boolean[numRows];
            filterLinoBlock(request, linoReader, blockIdx, filters);
            afterFilterRecords += FilteringExecutor.countTrue(filters);
        } else {
            afterFilterRecords += numRows;
        }

        // One bin array per axis, indexed by row within the block.
        int[][] axisBins = new int[numAxes][];
        for (int i = 0; i < numAxes; ++i) {
            assert(axisBlocks[i].nbRecords() == numRows);
            axisBins[i] = new int[axisBlocks[i].nbRecords()];
        }

        int[] totalBins = getAxisBins(axisBlocks, filters, axisBins);

        // A row is skipped when filtered out or when any axis gave it bin -1; such a row adds
        // nothing to counts or aggregations, although it was already counted in
        // afterFilterRecords.
        for(int r = 0; r < numRows; ++r) {
            if (filters == null || filters[r]) {
                int[] coords = new int[numAxes];
                boolean hasUnsetBin = false;
                for (int i = 0; i < numAxes; ++i) {
                    coords[i] = axisBins[i][r];
                    if (coords[i] == -1) {
                        // This is no good for us, bail out
                        hasUnsetBin = true;
                    }
                }
                if (!hasUnsetBin) {
                    // The row index is copied into an effectively final local so the lambda can
                    // read it.
                    final int row = r;
                    // Each coordinate combination produced gets the row count and a handle call
                    // from every aggregator, with aggregator a reading aggrColumns.get(a) at the
                    // same row.
                    cartesianProduct(coords, totalBins, newCoords -> {
                        addRowCountData(newCoords);
                        for (int a = 0; a < request.aggregations.size(); a++) {
                            Aggregator aggregator = aggregators.get(a);
                            ColumnBlock columnBlock = aggrColumns.get(a);
                            aggregator.handle(columnBlock, row, newCoords);
                        }

                    });
                }
            }
        }
    }

    /**
     * Without sub-totals the row's own coordinates are the only target. With them, each axis
     * offers two choices, its own bin or its total bin, so the consumer runs 2^numAxes times.
     * Example: coords {2, 5} and totals {3, 7} give {2,5}, {2,7}, {3,5}, {3,7} in that order,
     * since Guava's cartesianProduct varies the last list fastest.
     */
    private void cartesianProduct(int[] coords, int[] totalBins, ThrowingConsumer<int[], IOException> function) throws IOException {
        if (totalBins == null) {
            //No subtotals
            function.accept(coords);
            return;
        }
        ArrayList<List<Integer>> lists = new ArrayList<>();
        for (int i = 0; i < coords.length; i++) {
            final List<Integer> list = new ArrayList<>(); 
            list.add(coords[i]);
            list.add(totalBins[i]);
            lists.add(list);
        }

        final List<List<Integer>> cartesianProduct = Lists.cartesianProduct(lists);
        for (List<Integer> integers: cartesianProduct) {
            // A fresh array for each combination, since the consumer hands it on to the
            // aggregators.
            int[] ints = new int[coords.length];
            for (int j = 0; j < ints.length; j++) {
                ints[j] = integers.get(j);
            }
            function.accept(ints);
        }
    }

    /**
     * Bumps the per-axis counter at each coordinate and the cell counter; with sub-totals this
     * runs once per combination, so an axis bin is bumped once for every combination containing
     * it.
     */
    private void addRowCountData(int[] coords) {
        for (int i = 0; i < numAxes; i++) {
            countTensor.axes[i][coords[i]] ++;
        }
        countTensor.increment(coords);
    }

    @Override
    public PivotTableTensorResponse end() throws IOException {

        logger.info("End of accumulation phase");

        // Each aggregator finishes its pass-2 state here, before sortAndPruneAxis reads aggregator
        // tensors for sorting and measure filters.
        for (Aggregator aggregator : aggregators) {
            aggregator.end();
        }

        // Phase 1: Sort & Prune axes
        final AxisHandler.Axis[] axes = new AxisHandler.Axis[numAxes];
        for (int i = 0; i < numAxes; ++i) {
            // binIndex in each element still points into the pass-2 tensors; only element order
            // and cutoffed flags change.
            axes[i] = sortAndPruneAxis(request.axes[i], handlers[i], request.axes[i].sortPrune, i, computeSubTotals);
        }

        logger.debug("End of prune");

        // Phase 1.5: Allocate a filtered response
        PivotTableTensorResponse resp = buildEmptyResponse(axes);

        // Phase 2: Copy count data
        copyCountData(countTensor, resp.counts, axes);

        
        // Phase 3: Copy all the aggregations !
        for (int aggrId = 0; aggrId < request.aggregations.size(); ++aggrId) {
            Aggregator aggregator = aggregators.get(aggrId);
            DoubleDataTensor origTensor = aggregator.outDT;
            // Each destination has the same shape as the response counts, including any Others
            // slot.
            DoubleDataTensor destTensor = new DoubleDataTensor(resp.counts.axisLengths);
            logger.info("hasNullValues: " + origTensor.hasNullValues);
            // The non-null count tensor is allocated only when the source saw a null or empty
            // value; merge and AvgAggregator read it only in that case.
            if (origTensor.hasNullValues) {
                destTensor.hasNullValues = true;
                destTensor.initNonNullCountsTensor();
            }
            copyAggrData(aggregator, origTensor, destTensor, resp.counts, axes);
            resp.aggregations.add(destTensor);
        }

        for (int i = 0; i < numAxes; ++i) {
            // The label count equals the number of kept elements, so it indexes the Others slot of
            // the response axis.
            if (request.axes[i].sortPrune.generateOthersCategory && axes[i].nbNotCutoff != axes[i].elts.size()) {
                // Add an "Others" label when the others bin received any rows
                if (resp.counts.axes[i][resp.axisLabels[i].size()] != 0) {
                    AxisHandler.AxisElt others = new AxisHandler.AxisElt();
                    others.label = "Others";
                    resp.axisLabels[i].add(others);
                }
            }
        }

        // These run on the pruned response, after every aggregation has been copied into it.
        PivotPostprocessor.computeMeasureModesTensor(request, resp);
        PivotPostprocessor.computeIntermeasuresTensor(request, resp);

        logger.info("Building facets");
        computeFilterFacets(request, resp);
        logger.info("End of building output data");
        // Both counters were accumulated during pass 2 only.
        resp.setRecordCounts(beforeFilterRecords, afterFilterRecords);

        return resp;
    }

    @Override
    public void cleanup() {
        cleanupAggregators();
    }

    /**
     * Each aggregator is closed even if an earlier one throws; failures are only logged.
     */
    private void cleanupAggregators() {
        for (Aggregator aggregator : aggregators) {
            try {
                aggregator.close();
            } catch (Exception e) {
                logger.error("Cannot close aggregator: " + aggregator);
            }
        }
    }
    
    private static final DKULogger logger = DKULogger.getLogger("dku.shaker.pivot");

    /**
     * Applies the maxValues limit on top of the cutoffs from sortAndPruneAxis, records kept
     * elements as labels, runs the post-prune size check and allocates the count tensor; it
     * mutates axes, and the later copies rely on those changes.
     */
    private PivotTableTensorResponse buildEmptyResponse(final AxisHandler.Axis[] axes) {
        PivotTableTensorResponse resp = new PivotTableTensorResponse(numAxes, request);
        resp.engine = PivotTableResponse.PivotEngine.LINO;

        for (int i = 0; i < numAxes; ++i) {
            // Example: maxValues 2, sub-totals on, sorted elements A, B, C, total, none cut yet:
            // nbNotCutoff becomes min(3, 4) = 3, the loop cuts C, and A, B and the total stay. The
            // total element never counts toward the limit, which is why one is added to the cap.
            if (request.axes[i].sortPrune.maxValues > 0) {
                axes[i].nbNotCutoff = (int) Math.min(request.axes[i].sortPrune.maxValues + (computeSubTotals ? 1: 0), axes[i].nbNotCutoff);

                int notCutoff = 0;
                for (int x = 0; x < axes[i].elts.size(); ++x) {
                    if (!axes[i].elts.get(x).cutoffed && !Objects.equals(axes[i].elts.get(x).label, "___dku_total_value___")) {
                        notCutoff ++;
                        if (notCutoff > (int) request.axes[i].sortPrune.maxValues) {
                            axes[i].elts.get(x).cutoffed = true;
                        }
                    }
                }
            }

            // Labels follow the sorted element order, matching the target indices that forAllCells
            // computes.
            for (int x = 0; x < axes[i].elts.size(); ++x) {
                if (!axes[i].elts.get(x).cutoffed) {
                    resp.axisLabels[i].add(axes[i].elts.get(x));
                }
            }
        }

        // Now that all (obviously) too large responses have been eliminated, we can check the actual size of the returned tensor.
        PostPruneSafetyChecks.checkTensorResponse(request, resp);

        // An axis with an Others category gets one extra slot at index nbNotCutoff, where
        // forAllCells sends every cut-off element.
        int[] axisLengths = new int[numAxes];
        for (int i = 0; i < numAxes; ++i) {
            if (request.axes[i].sortPrune.generateOthersCategory) {
                axisLengths[i] = axes[i].nbNotCutoff + 1;
            } else
                axisLengths[i] = axes[i].nbNotCutoff;
        }

        resp.counts = new LongDataTensor(axisLengths);

        return resp;
    }

    /**
     * First copies the kept axis marginals into their sorted positions, then folds every pass-2
     * cell into its remapped target cell.
     */
    private void copyCountData(final LongDataTensor origTensor, final LongDataTensor destTensor, final AxisHandler.Axis[] axes) throws IOException {
        for (int i = 0; i < numAxes; ++i) {
            // targetBin walks kept elements in sorted order while binIndex points back into the
            // pass-2 tensor.
            int targetBin = 0;
            for (int x = 0; x < axes[i].elts.size(); ++x) {
                if (!axes[i].elts.get(x).cutoffed) {
                    int origBin =  axes[i].elts.get(x).binIndex;
                    destTensor.axes[i][targetBin] = origTensor.axes[i][origBin];
                    targetBin++;
                    if (targetBin >= axes[i].nbNotCutoff)
                        break;
                }
            }
        }
        // Counts are summed because several source cells, all the cut-off ones on an axis, can map
        // onto the same Others target.
        final LongDataTensor.LongMerger countMerger = Long::sum;

        forAllCells(axes, new CoordinateConsumer() {
            @Override
            public void consume(int[] origCoordinates, int[] targetCoordinates) {
                long newValue = origTensor.get(origCoordinates);
                for (int i = 0; i < numAxes; i++) {
                    // A coordinate equal to nbNotCutoff is the Others slot: without an Others
                    // category the whole cell is dropped; with one, its count is also added to
                    // that axis's Others marginal.
                    if (targetCoordinates[i] == axes[i].nbNotCutoff) {
                        if (!request.axes[i].sortPrune.generateOthersCategory) {
                            return;
                        }

                        destTensor.axes[i][targetCoordinates[i]] = countMerger.merge(destTensor.axes[i][targetCoordinates[i]], newValue);
                    }
                }
                // Cells that map to Others accumulate counts from several sources.
                destTensor.merge(targetCoordinates, countMerger, newValue);
            }
        }, true);
    }

    /**
     * The aggregator decides how cells combine through merge and getMerger; the kept axis
     * marginals are copied straight from the source, and postProcessEndPhase2 then finishes values
     * such as averages.
     */
    private void copyAggrData(final Aggregator aggr, final DoubleDataTensor origTensor, final DoubleDataTensor destTensor, LongDataTensor countTensor, final AxisHandler.Axis[] axes) throws IOException {

        // Must run before merging: BiFuncAggregator fills the destination with its identity value
        // so the first merge replaces it.
        aggr.initTensor(destTensor);

        forAllCells(axes, new CoordinateConsumer() {
            @Override
            public void consume(int[] origCoordinates, int[] targetCoordinates) throws IOException {
                aggr.merge(request, origCoordinates, destTensor, targetCoordinates, axes);
            }
        }, true);
        // Called once, after every cell has been merged and before the marginals are copied.
        aggr.mergeEnd();

        // The loop stops at nbNotCutoff, so the Others marginal built by merge is not overwritten.
        for (int i = 0; i < numAxes; ++i) {
            int targetBin = 0;
            for (int x = 0; x < axes[i].elts.size(); ++x) {
                if (!axes[i].elts.get(x).cutoffed) {
                    int origBin =  axes[i].elts.get(x).binIndex;
                    destTensor.axes[i][targetBin] = origTensor.axes[i][origBin];
                    targetBin++;
                    if (targetBin == axes[i].nbNotCutoff)
                        break;
                }
            }
        }
        // countTensor here is the response count tensor, already remapped by copyCountData.
        aggr.postProcessEndPhase2(destTensor, axes, countTensor);

    }

    /**
     * Every caller passes includeCutOffs true, so cut-off elements are visited and routed to the
     * Others slot.
     */
    private void forAllCells(AxisHandler.Axis[] axes, CoordinateConsumer consumer, boolean includeCutOffs) throws IOException {
        forAllCells(axes, includeCutOffs, consumer, 0, new int[numAxes], new int[numAxes], new int[numAxes]);
    }

    /**
     * Enumerates every combination of elements across all axes. origCoordinates get each element's
     * binIndex; targetCoordinates get its position among kept elements, or nbNotCutoff when cut
     * off. Example: elements [A cut, B, C cut, D] with nbNotCutoff 2 map to targets 2, 0, 2, 1.
     * The three arrays are reused for every call, so a consumer must copy them to keep them.
     */
    private void forAllCells(AxisHandler.Axis[] axes, boolean includeCutOffs, CoordinateConsumer consumer, int currentAxisIdx, int[] origCoordinates, int[] targetCoordinates, int[] numCutOffs) throws IOException {
        // Recurse axis by axis; the consumer is called once the last axis is reached
        numCutOffs[currentAxisIdx] = 0;
        for (int x = 0; x < axes[currentAxisIdx].elts.size(); ++x) {
            if (axes[currentAxisIdx].elts.get(x).cutoffed) {
                numCutOffs[currentAxisIdx]++;
                if (!includeCutOffs) {
                    continue;
                }
                targetCoordinates[currentAxisIdx] = axes[currentAxisIdx].nbNotCutoff;
            } else {
                targetCoordinates[currentAxisIdx] = x - numCutOffs[currentAxisIdx];
            }
            origCoordinates[currentAxisIdx] = axes[currentAxisIdx].elts.get(x).binIndex;

            if (currentAxisIdx < numAxes - 1)
                forAllCells(axes, includeCutOffs, consumer, currentAxisIdx + 1, origCoordinates, targetCoordinates, numCutOffs);
            else
                consumer.consume(origCoordinates, targetCoordinates, numCutOffs);
        }
    }

    protected AxisHandler[] handlers; // listed by axisId
    /**
     * Filled in endPass1 in request.aggregations order; still empty before that, so cleanup before
     * endPass1 closes nothing.
     */
    final private List<Aggregator> aggregators = new ArrayList<>();

    /**
     * Lets the addPass2 lambda call aggregator handle, which throws IOException, something
     * java.util.function.Consumer cannot do.
     */
    public interface ThrowingConsumer<T, E extends Exception> {
        void accept(T value) throws E;
    }

    /**
     * binIndex records each element's position in handler order before any sorting, and later code
     * reads the pass-2 tensors at that index even after the list is reordered.
     */
    protected AxisHandler.Axis sortAndPruneAxis(AxisDef def, AxisHandler handler, final AxisSortPrune sortPrune, int axisIdx, boolean computeAxisTotal) {
        AxisHandler.Axis ret = new AxisHandler.Axis();
        ret.elts = new ArrayList<>();
        List<AxisHandler.AxisElt> axisElts = new ArrayList<>();
        int idx = 0;
        for (AxisHandler.AxisElt elt : handler.getAxisElts()) {
            elt.binIndex = idx++;
            axisElts.add(elt);
        }

        if (computeAxisTotal) {
            // This is the "Anything" bin associated with this dimension.
            createAllAxisElt(axisElts, idx);
        }
        ret.elts = axisElts;


        // Without sortPrune nothing is sorted or cut, and every element, the total included, is
        // kept.
        if (sortPrune == null) {
            ret.nbNotCutoff = ret.elts.size();
            return ret;
        }

        logger.info("Do SortPrune on axis " + axisIdx + " have " + ret.elts.size() + " elts");

        // A null sortType keeps handler order; an unsupported type throws NotImplementedException.
        if (sortPrune.sortType != null) {
            switch (sortPrune.sortType) {
                case NATURAL:
                    sortAxisOnNatural(def, ret, handler);
                    break;
                case AGGREGATION:
                    sortAxisOnAggregation(sortPrune, ret, axisIdx);
                    break;
                default:
                    throw new NotImplementedException();

            }
        }

        // Measure filters read the chosen aggregator's axis marginal as accumulated in pass 2,
        // before post-processing, so for AVG it is still a sum; an element outside [minValue,
        // maxValue] is cut, while NaN is kept because both comparisons are false.
        for (AxisSortPrune.MeasureFilter filter : sortPrune.filters) {
            Aggregator aggr = aggregators.get(filter.measureFilterId);
            logger.info("Measure cutoff");
            for (int i = 0; i < ret.elts.size(); ++i) {
                double measureValue = aggr.outDT.axes[axisIdx][ret.elts.get(i).binIndex];
                logger.info("For elt " + i + " measureValue= " + measureValue);

                if (measureValue > filter.maxValue || measureValue < filter.minValue) {
                    ret.elts.get(i).cutoffed = true;
                    logger.info(" -->Cut it off");
                }
            }
        }

        // Cut off bins that received no rows
        if (def.type == AxisDef.Type.ALPHANUM ||
            (def.type == AxisDef.Type.NUMERICAL && def.numParams.mode == NumericalAxisParams.BinningMode.NONE)) {
            // Other axis types, such as binned numerical axes, keep their empty bins.
            for (int i = 0; i < ret.elts.size(); ++i) {
                long count = countTensor.axes[axisIdx][ret.elts.get(i).binIndex];
                if (count == 0) {
                    ret.elts.get(i).cutoffed = true;
                }
            }
        }

        // nbNotCutoff counts kept elements after all cuts here; buildEmptyResponse may lower it
        // further.
        for (int i = 0; i < ret.elts.size(); ++i) {
            if (!ret.elts.get(i).cutoffed)
                ret.nbNotCutoff++;
        }

        return ret;
    }

    /**
     * The total element uses the same class as the last handler element and gets the largest sort
     * value, plus the largest timestamp for dates; an empty list yields a plain element. Its label
     * is the marker buildEmptyResponse uses to exempt it from maxValues.
     */
    private void createAllAxisElt(List<AxisHandler.AxisElt> axisElts, int idx) {
        AxisHandler.AxisElt existingAxisElt = axisElts.isEmpty() ? null : axisElts.get(axisElts.size() - 1);
        final AxisHandler.AxisElt allAxisElt;
        if(existingAxisElt instanceof AxisHandler.DateAxisElt) {
            AxisHandler.DateAxisElt dateAxisElt = new AxisHandler.DateAxisElt();
            dateAxisElt.tsValue = Long.MAX_VALUE;
            dateAxisElt.sortValue = Double.MAX_VALUE;
            allAxisElt = dateAxisElt;
        } else if(existingAxisElt instanceof AxisHandler.NumericalAxisElt) {
            AxisHandler.NumericalAxisElt numericalAxisElt = new AxisHandler.NumericalAxisElt();
            numericalAxisElt.sortValue = Double.MAX_VALUE;
            allAxisElt = numericalAxisElt;
        } else {
            allAxisElt = new AxisHandler.AxisElt();
        }
        allAxisElt.label = "___dku_total_value___";
        // idx is the number of handler elements, one past the last binIndex given to them.
        allAxisElt.binIndex = idx;
        allAxisElt.cutoffed = false;
        axisElts.add(allAxisElt);
    }


    private void sortAxisOnAggregation(AxisSortPrune sortPrune, AxisHandler.Axis ret, int axisIdx) {
        // asc flips the comparator: with 1 larger values come first, with -1 smaller ones.
        int asc = sortPrune.sortAscending ? -1 : 1;

        logger.info("Aggregation sort");

        Aggregator aggr = aggregators.get(sortPrune.aggregationSortId);
        aggr.sortAxis(ret, asc, axisIdx);
    }

    private long beforeFilterRecords = 0;
    private long afterFilterRecords = 0;

    /**
     * Row counts per cell and per axis bin from pass 2; null until endPass1.
     */
    private LongDataTensor countTensor;

    /**
     * Each aggregator owns a pass-2 tensor shaped like the count tensor, with per-axis marginals
     * in outDT.axes; subclasses accumulate in handle and override merge, initTensor, getMerger or
     * postProcessEndPhase2 where plain summing does not fit.
     */
    static abstract class Aggregator implements AutoCloseable {
        DoubleDataTensor outDT;
        Aggregation req;
        int numAxes;

        Aggregator(Aggregation req, int[] numBins) {
            this.req = req;
            numAxes = numBins.length;
            outDT = new DoubleDataTensor(numBins);

            // Generate a tensor which would tell us how many values we have received (ignoring nulls and '' values).
            outDT.initNonNullCountsTensor();
        }

        /**
         * A null column records nothing here; otherwise a non-empty value bumps the cell's
         * non-null count and a null or empty one flags the tensor as having nulls.
         */
        public void handle(ColumnBlock aggrColumn, int r, int[] coords) throws IOException {
            if (aggrColumn != null) {
                String value = aggrColumn.getAsStringSlow(r);
                if (value != null && !value.isEmpty()) {
                    outDT.incrementNonNullCount(coords);
                } else {
                    outDT.hasNullValues = true;
                }
            }
        }

        public void initTensor(DoubleDataTensor destTensor) {
            // Nothing to do by default
        }

        /**
         * Sum is the default combiner when several source cells map onto one target cell.
         */
        public DoubleDataTensor.DoubleMerger getMerger() {
            return Double::sum;
        }

        public void postProcessEndPhase2(DoubleDataTensor destTensor, AxisHandler.Axis[] axes, LongDataTensor countTensor) throws IOException {
            // Nothing to do by default
        }

        /**
         * Sorts by the per-axis marginal. Example: marginals 3 and 5 with asc 1 compare as
         * Double.compare(5, 3) = 1, so the element with 3 goes after the one with 5.
         */
        public void sortAxis(AxisHandler.Axis ret, int asc, final int axisIdx) {
            final double[] axis = this.outDT.axes[axisIdx];

            ret.elts.sort((o1, o2) -> {
                double c1 = axis[o1.binIndex];
                double c2 = axis[o2.binIndex];
                return asc * Double.compare(c2, c1);
            });
        }

        @Override
        public void close() throws Exception {

        }

        @Override
        public String toString() {
            return "Aggregator{" +
                    req.column +
                    '}';
        }

        public void end() throws IOException {
        }

        /**
         * Folds one source cell into its target: a target at nbNotCutoff on any axis is the Others
         * slot, dropped when that axis has no Others category and otherwise also merged into that
         * axis's Others marginal; non-null counts follow only when the source saw nulls.
         */
        public void merge(PivotTableTensorRequest request, int[] origCoordinates, DoubleDataTensor destTensor, int[] targetCoordinates, AxisHandler.Axis[] axes) throws IOException {
            double value = outDT.get(origCoordinates);
            for (int i = 0; i < axes.length; i++) {
                if (targetCoordinates[i] == axes[i].nbNotCutoff) {
                    if (!request.axes[i].sortPrune.generateOthersCategory) {
                       return;
                    }
                    destTensor.axes[i][targetCoordinates[i]] = getMerger().merge(destTensor.axes[i][targetCoordinates[i]], value);
                }
            }
            destTensor.merge(targetCoordinates, getMerger(), value);

            if (this.outDT.hasNullValues) {
                destTensor.incrementNonNullCount(targetCoordinates, outDT.getNonNullCount(origCoordinates));
            }
        }

        public void mergeEnd() throws IOException {
        }
    }

    static class CountAggregator extends Aggregator {
        CountAggregator(Aggregation req, int[] numBins) {
            super(req, numBins);
        }

        @Override
        public void handle(ColumnBlock aggrColumn, int r, int[] coords) throws IOException {
            super.handle(aggrColumn, r, coords);
            String value = aggrColumn == null ? null : aggrColumn.getAsStringSlow(r);
            if (aggrColumn == null || (value != null && !value.isEmpty())) {
                outDT.increment(coords);
                for (int i = 0; i < outDT.numAxes; ++i)
                    outDT.axes[i][coords[i]] ++;
            }
        }
    }

    static class SumAggregator extends Aggregator {
        SumAggregator(Aggregation req, int[] numBins) {
            super(req, numBins);
        }

        @Override
        public void handle(ColumnBlock aggrColumn, int r, int[] coords) throws IOException {
            super.handle(aggrColumn, r, coords);
            double val = aggrColumn.doubles[r];
            if (!Double.isNaN(val)) {
                for (int i = 0; i < numAxes; ++i)
                    outDT.axes[i][coords[i]] += val;
                outDT.increment(coords, val);
            }
        }
    }

    /**
     * Not static because postProcessEndPhase2 and sortAxis use the builder's forAllCells, request
     * and countTensor. Pass 2 stores sums just like SumAggregator, and division happens only after
     * remapping.
     */
    class AvgAggregator extends Aggregator {
        AvgAggregator(Aggregation req, int[] numBins) {
            super(req, numBins);
        }

        @Override
        public void postProcessEndPhase2(final DoubleDataTensor destTensor, final AxisHandler.Axis[] axes, LongDataTensor countTensor) throws IOException {
            forAllCells(axes, new CoordinateConsumer() {
                @Override
                public void consume(int[] origCoordinates, int[] targetCoordinates, int[] currentCutoffs) {
                    // An Others cell is reached once per cut-off element on that axis, so dividing
                    // only when currentCutoffs is 1 divides its merged sum exactly once; the cell
                    // is also skipped when that axis has no Others category.
                    for (int i = 0; i < numAxes; i++) {
                        if (targetCoordinates[i] == axes[i].nbNotCutoff) {
                            // [others] coordinate
                            if (currentCutoffs[i] != 1 || !request.axes[i].sortPrune.generateOthersCategory) {
                                return;
                            }
                        }
                    }

                    // The divisor is the cell's non-null count when nulls were seen, else its row
                    // count. Example: a sum of 12 over 3 rows becomes 4; a zero count leaves the
                    // cell unchanged.
                    long count = destTensor.hasNullValues ? destTensor.getNonNullCount(targetCoordinates) : countTensor.get(targetCoordinates);
                    if (count > 0)
                        destTensor.divide(targetCoordinates, count);
                }
            }, true);

            // The axis totals are averaged separately from the cells
            for (int i = 0; i < numAxes; i++) {
                // Only kept positions 0 to nbNotCutoff-1 are divided, using the response axis
                // counts.
                for (int x = 0; x < axes[i].nbNotCutoff; ++x) {
                    if (countTensor.axes[i][x] > 0) {
                        destTensor.axes[i][x] /= (double) countTensor.axes[i][x];
                    }
                }
            }
        }

        @Override
        public void handle(ColumnBlock aggrColumn, int r, int[] coords) throws IOException {
            super.handle(aggrColumn, r, coords);
            double val = aggrColumn.doubles[r];
            if (!Double.isNaN(val)) {
                for (int i = 0; i < outDT.numAxes; ++i)
                    outDT.axes[i][coords[i]] += val;
                outDT.increment(coords, val);
            }
        }

        @Override
        public void sortAxis(AxisHandler.Axis ret, int asc, final int axisIdx) {
            // Ranks by mean, the sum divided by the pass-2 row count, taking an empty bin's count
            // as 1 to avoid dividing by zero. Example: a sum of 10 over 4 rows ranks as 2.5.
            final long[] counts = countTensor.axes[axisIdx];

            final double[] axis = outDT.axes[axisIdx];
            ret.elts.sort((o1, o2) -> {
                long c1 = counts[o1.binIndex];
                long c2 = counts[o2.binIndex];

                double v1 = axis[o1.binIndex] / (c1 == 0 ? 1L : c1);
                double v2 = axis[o2.binIndex] / (c2 == 0 ? 1L : c2);
                return asc * Double.compare(v2, v1);
            });
        }
    }

    /**
     * Keeps a running max or min through biFunction for every cell and every axis marginal,
     * starting from fillValue.
     */
    static class BiFuncAggregator extends Aggregator {
        BiFunction<Double,Double,Double> biFunction;
        private final Double fillValue;

        BiFuncAggregator(Aggregation req, int[] numBins, BiFunction<Double, Double, Double> biFunction, Double fillValue) {
            super(req, numBins);
            this.biFunction = biFunction;
            this.fillValue = fillValue;
            // Filling outDT with the identity value lets the first real value replace it.
            this.initTensor(this.outDT, fillValue);
        }

        @Override
        public void handle(ColumnBlock aggrColumn, int r, int[] coords) throws IOException {
            super.handle(aggrColumn, r, coords);
            double v = aggrColumn.doubles[r];
            if (! Double.isNaN(v)) {
                for (int i = 0; i < outDT.numAxes; i++) {

                    final double prevVal = outDT.axes[i][coords[i]];
                    outDT.axes[i][coords[i]] = biFunction.apply(prevVal, v);
                }

                final double prevVal = outDT.get(coords);
                outDT.put(coords, this.biFunction.apply(prevVal, v));
            }
        }

        /**
         * Fills both the cell array and every axis marginal array.
         */
        private void initTensor(DoubleDataTensor destTensor, Double fillValue) {
            Arrays.fill(destTensor.tensor, fillValue);
            for (int i = 0; i < destTensor.numAxes; i++) {
                Arrays.fill(destTensor.axes[i], fillValue);
            }
        }

        @Override
        public void initTensor(DoubleDataTensor destTensor) {
            this.initTensor(destTensor, this.fillValue);
        }

        @Override
        public DoubleDataTensor.DoubleMerger getMerger() {
            // Merging source cells into an Others target uses the same max or min.
            return this.biFunction::apply;
        }

        @Override
        public void postProcessEndPhase2(DoubleDataTensor destTensor, AxisHandler.Axis[] axes, LongDataTensor countTensor) {
            // Cells and marginals that never got a value still hold plus or minus infinity and are
            // reported as 0, as is any infinite input value.
            replaceInfiniteValuesWithZeros(destTensor);
        }

        private void replaceInfiniteValuesWithZeros(DoubleDataTensor tensor) {
            for (int i = 0; i < numAxes; i++) {
                for (int k = 0; k < tensor.axes[i].length; k++) {
                    if (Double.isInfinite(tensor.axes[i][k])) {
                        tensor.axes[i][k] = 0.0;
                    }
                }
            }
            for (int k = 0; k < tensor.tensor.length; k++) {
                if (Double.isInfinite(tensor.tensor[k])) {
                    tensor.tensor[k] = 0.0;
                }
            }
        }
    }

    /**
     * Tracks distinct values per cell and per axis bin through CountDistinctAggregatorImpl
     * instances bound to outDT's arrays; merging uses a second set bound to the destination
     * tensor, created on the first merge call.
     */
    static class DistinctAggregator extends Aggregator {
        private final PivotUtils.CountDistinctAggregatorImpl distinctCounts;
        private final PivotUtils.CountDistinctAggregatorImpl[] axesDistinctCounts;
        private PivotUtils.CountDistinctAggregatorImpl mergeDistinctCounts;
        private PivotUtils.CountDistinctAggregatorImpl[] mergeAxesDistinctCounts;

        DistinctAggregator(Aggregation req, int[] numBins) {
            super(req, numBins);
            // Attach counts to the cells
            distinctCounts = new PivotUtils.CountDistinctAggregatorImpl(this.outDT.tensor, this.outDT.nonNullCounts, req.column);

            // Attach stats to axis values
            axesDistinctCounts = new PivotUtils.CountDistinctAggregatorImpl[this.outDT.axes.length];
            for(int i = 0; i < axesDistinctCounts.length; i++) {
                axesDistinctCounts[i] = new PivotUtils.CountDistinctAggregatorImpl(this.outDT.axes[i], null, req.column + "_axis_" + i);
            }
        }

        @Override
        public void handle(ColumnBlock aggrColumn, int r, int[] coords) throws IOException {
            // Does not call super.handle. Numeric columns pass their doubles and others their
            // string form; each value goes to the cell at loc and to every axis bin in coords.
            final int loc = outDT.loc(coords);

            if (aggrColumn.doubles != null) {
                distinctCounts.handle(aggrColumn.doubles[r], loc);

                for (int i = 0; i < axesDistinctCounts.length; i++) {
                    axesDistinctCounts[i].handle(aggrColumn.doubles[r], coords[i]);
                }
            } else {
                distinctCounts.handle(aggrColumn.getAsStringSlow(r), loc);

                for (int i = 0; i < axesDistinctCounts.length; i++) {
                    axesDistinctCounts[i].handle(aggrColumn.getAsStringSlow(r), coords[i]);
                }
            }

            // Null tracking comes from distinctCounts, whose flag is copied after every row.
            this.outDT.hasNullValues = distinctCounts.hasNullValues;
        }

        @Override
        public void end() throws IOException {
            super.end();
            distinctCounts.onEnd();
            for (PivotUtils.CountDistinctAggregatorImpl axesDistinctCount : axesDistinctCounts) {
                axesDistinctCount.onEnd();
            }
        }

        @Override
        public void close() throws Exception {
            distinctCounts.close();
            for (PivotUtils.CountDistinctAggregatorImpl axesDistinctCount : axesDistinctCounts) {
                axesDistinctCount.close();
            }
            // Merge instances exist only if merge ran, and per-axis ones only for axes that
            // reached an Others slot, so null entries are skipped.
            if (mergeDistinctCounts != null) {
                mergeDistinctCounts.close();
                for (PivotUtils.CountDistinctAggregatorImpl mergeAxisDistinctCount : mergeAxesDistinctCounts) {
                    if (mergeAxisDistinctCount != null)
                        mergeAxisDistinctCount.close();
                }
            }
        }

        @Override
        public void merge(PivotTableTensorRequest request, int[] origCoordinates, DoubleDataTensor destTensor, int[] targetCoordinates, AxisHandler.Axis[] axes) throws IOException {
            // Created on the first call, since the destination tensor is only known once merging
            // starts.
            if (mergeDistinctCounts == null) {
                mergeDistinctCounts = new PivotUtils.CountDistinctAggregatorImpl(destTensor.tensor, destTensor.nonNullCounts, "merge_" + req.column);
                mergeAxesDistinctCounts = new PivotUtils.CountDistinctAggregatorImpl[axes.length];
            }

            // The source cell's values are fetched once and fed both to any Others marginal and to
            // the target cell.
            Object values = distinctCounts.retrieveValues(outDT.loc(origCoordinates));

            for (int i = 0; i < axes.length; i++) {
                if (targetCoordinates[i] == axes[i].nbNotCutoff) {
                    if (!request.axes[i].sortPrune.generateOthersCategory) {
                        return;
                    }
                    if (mergeAxesDistinctCounts[i] == null) {
                        mergeAxesDistinctCounts[i] = new PivotUtils.CountDistinctAggregatorImpl(destTensor.axes[i], null, "merge_" + req.column + "_axis_" + i);
                    }
                    destTensor.axes[i][targetCoordinates[i]] = mergeAxesDistinctCounts[i].merge(targetCoordinates[i], values);
                }
            }

            int destLoc = destTensor.loc(targetCoordinates);
            destTensor.tensor[destLoc] = mergeDistinctCounts.merge(destLoc, values);

            if (this.outDT.hasNullValues) {
                destTensor.incrementNonNullCount(targetCoordinates, outDT.getNonNullCount(origCoordinates));
            }
        }

        @Override
        public void mergeEnd() throws IOException {
            // Nothing to finish when merge was never called.
            if (mergeDistinctCounts == null) {
                return;
            }
            mergeDistinctCounts.onEnd(false);
            for (PivotUtils.CountDistinctAggregatorImpl mergeAxesDistinctCount : mergeAxesDistinctCounts) {
                if (mergeAxesDistinctCount != null) {
                    mergeAxesDistinctCount.onEnd(false);
                }
            }
        }
    }

    /**
     * forAllCells always calls the three-argument form, which forwards to the two-argument one by
     * default, so a subclass overrides whichever it needs; AvgAggregator overrides the
     * three-argument form to read the cut-off counts.
     */
    private static abstract class CoordinateConsumer {
        public void consume(int[] origCoordinates, int[] targetCoordinates) throws IOException {

        }

        public void consume(int[] origCoorrdinates, int[] targetCoordinates, int[] numCutoffs) throws IOException {
            consume(origCoorrdinates, targetCoordinates);
        }
    }
}
