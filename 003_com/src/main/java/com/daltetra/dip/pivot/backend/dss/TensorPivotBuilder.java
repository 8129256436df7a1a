/*
 * Builds a multidimensional pivot tensor from column blocks in two passes and then condenses it
 * into a response. In pass 1 (linoInit, then addPass1 for each block, then endPass1) the axis
 * handlers observe their columns to learn bins, and endPass1 sizes the shared count tensor and the
 * aggregators. In pass 2 (addPass2 for each block), each row that passes the filters is mapped to
 * bin coordinates, fanned out into subtotal cells when needed, and counted and aggregated. end()
 * then sorts and prunes every axis, builds a smaller response tensor with an optional "others"
 * slot per axis, and remaps counts and aggregations into it through forAllCells. countTensor and
 * aggregators are shared state, so calls must follow this order.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.common.PivotPostprocessor;
import com.daltetra.dip.pivot.backend.common.ResponseValidator;
import com.daltetra.dip.pivot.backend.common.highcardinality.BinsAndTensorsSafetyChecks;
import com.daltetra.dip.pivot.backend.common.highcardinality.PostPruneSafetyChecks;
import com.daltetra.dip.pivot.backend.dss.aggregators.AbstractAggregator;
import com.daltetra.dip.pivot.backend.dss.aggregators.TensorCustomAggregator;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.AxisSortPrune;
import com.daltetra.dip.pivot.backend.model.DateAxisElt;
import com.daltetra.dip.pivot.backend.model.NumericalAxisElt;
import com.daltetra.dip.pivot.backend.model.NumericalAxisParams;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.shaker.filter.FilteringExecutor;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.Lists;
import com.google.refine.udaf.UdafUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.NotImplementedException;

public class TensorPivotBuilder extends PivotTableAggrBuilder implements MultipassPivotTableBuilder {
    /**
     * Lets the lambda given to cartesianProduct throw IOException, which a plain
     * java.util.function consumer cannot.
     */
    public interface ThrowingConsumer<T, E extends Exception> {
        void accept(T val) throws E;
    }

    /**
     * Callback for forAllCells. The three-argument form defaults to the two-argument one, whose
     * default does nothing, so a subclass overrides whichever form it needs.
     */
    public static abstract class CoordinateConsumer {
        public void consume(int[] origCoordinates, int[] targetCoordinates) throws IOException {};
        public void consume(int[] origCoorrdinates, int[] targetCoordinates, int[] numCutoffs) throws IOException {
            consume(origCoorrdinates, targetCoordinates);
        };
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.shaker.pivot");
    protected PivotTableTensorRequest request;
    protected AxisHandler[] handlers;
    /**
     * When true, each axis gets one extra bin at its last index, and that bin accumulates the
     * totals across the axis.
     */
    protected final boolean computeSubTotals;
    protected int numAxes;
    private final VariablesContext variablesContext;
    private final LinoReader linoReader;

    /**
     * Both counters grow across every addPass2 call and are reported in the response by end().
     */
    private long beforeFilterRecords = 0;
    private long afterFilterRecords = 0;

    /**
     * Allocated in endPass1 and indexed by raw handler bin. It holds per-cell counts, and its axes
     * arrays hold per-axis marginal counts that are used for pruning and copying.
     */
    private LongDataTensor countTensor;

    public TensorPivotBuilder(PivotTableTensorRequest request, AxisHandler[] handlers) {
        // Runs without a variables context, a reader or an external row mask.
        this(request, handlers, null, null, null);
    }

    public TensorPivotBuilder(PivotTableTensorRequest request, AxisHandler[] handlers,
            VariablesContext variablesContext, LinoReader linoReader) {
        this(request, handlers, variablesContext, linoReader, null);
    }

    public TensorPivotBuilder(PivotTableTensorRequest request, AxisHandler[] handlers,
            VariablesContext variablesContext, LinoReader linoReader, PivotTableBuilder.ExternalRowMask externalRowMask) {
        super(externalRowMask);
        this.request = request;
        this.handlers = handlers;
        this.variablesContext = variablesContext;
        this.linoReader = linoReader;
        this.filtered = request.isFiltered();
        this.computeSubTotals = request.computeSubTotals;
        this.numAxes = handlers.length;
    }

    @Override
    public void linoInit(LinoReader linoReader) {
        logger.info("Init PivotTableTensorBuilder");
        // Filters must be built before any pass, since both passes read them.
        buildLinoFilters(request, linoReader);
    }

    @Override
    public void addPass1(ColumnBlock[] axisBlocks, LinoReader linoReader, int blockIdx) throws IOException {
        // All axis blocks of one block index are assumed to hold the same number of records as the
        // first.
        int numRows = axisBlocks[0].nbRecords();
        PivotTableBuilder.PassFilters passFilters = preparePassFilters(request, linoReader, blockIdx, numRows);
        for (int i = 0; i < handlers.length; i++) {
            // Numerical axes in fixed-number-of-bins mode observe with the standard filters, and
            // every other axis observes with the combined filters.
            boolean[] observationFilters = isFixedNbAxis(i) ? passFilters.standardFilters : passFilters.combinedFilters;
            handlers[i].observe(axisBlocks[i], observationFilters);
        }
    }

    @Override
    public void endPass1() throws BinsAndTensorsSafetyChecks.MemoryLimitExceededException {
        int[] numBins = new int[numAxes];
        for (int i = 0; i < numBins.length; i++) {
            // For example, a handler reporting 3 bins with subtotals on gives an axis of length 4,
            // and index 3 is the total bin.
            numBins[i] = handlers[i].getNbBins() + (computeSubTotals ? 1 : 0);
        }
        endPass1(numBins);
    }

    protected void endPass1(int[] numBins) throws BinsAndTensorsSafetyChecks.MemoryLimitExceededException {
        // Runs before the count tensor or any aggregator is allocated, so an oversized request
        // throws MemoryLimitExceededException before that memory is taken.
        BinsAndTensorsSafetyChecks.failIfTensorWouldBeTooLargeOrTooManyBins(request, numBins, variablesContext);

        logger.info("End of binning pass");

        countTensor = new LongDataTensor(numBins);

        for (Aggregation a : request.aggregations) {
            // Aggregators are appended in request order, and every later lookup by aggregation id
            // relies on that order. Each one receives the bin sizes as its constructor argument.
            aggregators.add(PivotUtils.buildAggregator(variablesContext, linoReader, a, new Object[] { numBins }));
        }
    }

    /**
     * Fills axisBins[i] with one bin per row for each axis. With subtotals it returns the
     * total-bin index of each axis, and otherwise it returns null, which cartesianProduct takes as
     * no fan-out.
     */
    protected int[] getAxisBins(ColumnBlock[] axisBlocks, boolean[] filters, int[][] axisBins) {
        int[] allBins = new int[numAxes];
        for (int i = 0; i < numAxes; i++) {
            handlers[i].getBins(axisBlocks[i], axisBins[i], filters);
            // The axis length already includes the extra bin, so length minus one is the total
            // bin; a length of 4 gives index 3.
            allBins[i] =  countTensor.axisLengths[i] - 1;
        }
        return computeSubTotals ? allBins : null;
    }

    protected boolean isFixedNbAxis(int axisIdx) {
        // True only for a numerical axis whose numParams is present and whose mode is FIXED_NB.
        AxisDef axisDef = request.axes[axisIdx];
        return axisDef.type == AxisDef.Type.NUMERICAL
                && axisDef.numParams != null
                && axisDef.numParams.mode == NumericalAxisParams.BinningMode.FIXED_NB;
    }

    @Override
    public void addPass2(ColumnBlock[] axisBlocks, List<ColumnBlock> aggrColumns, LinoReader linoReader, int blockIdx)
            throws IOException {
        // Facets and custom-aggregator context are updated per block before any row of the block
        // is handled.
        updateLinoFilterFacets(request, linoReader, blockIdx);
        setCustomAggregatorsContext(linoReader, blockIdx);

        int numRows = axisBlocks[0].nbRecords();

        beforeFilterRecords += numRows;

        boolean[] filters = prepareCombinedFilters(request, linoReader, blockIdx, numRows);
        // A null filter array means every row passes, so all numRows count as kept.
        afterFilterRecords += (filters == null) ? numRows : FilteringExecutor.countTrue(filters);

        int[][] axisBins = new int[numAxes][];
        for (int i = 0; i < numAxes; i++) {
            assert(axisBlocks[i].nbRecords() == numRows);
            axisBins[i] = new int[axisBlocks[i].nbRecords()];
        }
        int[] totalBins = getAxisBins(axisBlocks, filters, axisBins);

        for (int r = 0; r < numRows; r++) {
            if (filters != null && !filters[r]) {
                continue;
            }

            int[] coords = new int[numAxes];

            // A bin of -1 on any axis means the row has no place in the tensor. Such a row is
            // skipped entirely: it is neither counted nor aggregated.
            boolean hasUnsetBin = false;
            for (int i = 0; i < numAxes; i++) {
                coords[i] = axisBins[i][r];
                if (coords[i] == -1) {
                    hasUnsetBin = true;
                }
            }
            if (hasUnsetBin) {
                continue;
            }

            final int row = r;
            // With subtotals, each row reaches 2^numAxes cells, one for each mix of its own bin
            // and the total bin per axis. With coordinates (1,2) and totals (3,4), the cells are
            // (1,2), (1,4), (3,2) and (3,4). Without subtotals, only (1,2) is reached.
            cartesianProduct(coords, totalBins, newCoords -> {
                addRowCountData(newCoords);

                for (int a = 0; a < request.aggregations.size(); a++) {
                    ColumnBlock columnBlock = aggrColumns.get(a);
                    aggregators.get(a).handleBlock(columnBlock, row, newCoords);
                }
            });
        }
    }

    /**
     * Custom aggregators get the current block's data and a reference to the shared count tensor,
     * which is still filling during pass 2.
     */
    private void setCustomAggregatorsContext(LinoReader linoReader, int blockIdx) {
        for (int a = 0; a < request.aggregations.size(); a++) {
            AbstractAggregator<?> aggregator = aggregators.get(a);
            if (aggregator instanceof TensorCustomAggregator) {
                UdafUtils.setBlocksIfCustomAggregation(aggregator, linoReader, blockIdx);
                ((TensorCustomAggregator) aggregator).countTensor = countTensor;
            }
        }
    }

    /**
     * Each axis contributes a two-element list of its own bin and its total bin. Guava's
     * cartesianProduct then yields every combination, with the last axis changing fastest.
     */
    private void cartesianProduct(int[] coords, int[] totalBins, ThrowingConsumer<int[], IOException> function)
            throws IOException {
        if (totalBins == null) {
            function.accept(coords);
            return;
        }

        ArrayList<List<Integer>> lists = new ArrayList<>();
        for (int i = 0; i < coords.length; i++) {
            List<Integer> list = new ArrayList<>();
            list.add(coords[i]);
            list.add(totalBins[i]);
            lists.add(list);
        }
        List<List<Integer>> cartesianProduct = Lists.cartesianProduct(lists);

        for (List<Integer> integers : cartesianProduct) {
            int[] ints = new int[coords.length];
            for (int j = 0; j < ints.length; j++) {
                ints[j] = integers.get(j);
            }
            function.accept(ints);
        }
    }

    /**
     * Runs once per fanned-out cell. So with subtotals, a row adds 2^(numAxes-1) to each of the
     * two marginal entries it touches on an axis, and it adds 1 to each cell.
     */
    private void addRowCountData(int[] coords) {
        for (int i = 0; i < numAxes; i++) {
            countTensor.axes[i][coords[i]]++;
        }
        countTensor.increment(coords);
    }

    @Override
    public PivotTableTensorResponse end() throws IOException {
        logger.info("End of accumulation phase");

        // Aggregators are finalized before pruning, because sortAndPruneAxis reads their output
        // tensors for aggregation sorts and measure filters.
        for (AbstractAggregator<?> aggregator : aggregators) {
            aggregator.end();
        }

        AxisHandler.Axis[] axes = new AxisHandler.Axis[numAxes];
        for (int i = 0; i < numAxes; i++) {
    		axes[i] = sortAndPruneAxis(request.axes[i], handlers[i], request.axes[i].sortPrune, i, computeSubTotals);
    	}
        logger.debug("End of prune");

        PivotTableTensorResponse resp = buildEmptyResponse(axes);
        // Counts are copied first, because copyAggrData hands resp.counts to each aggregator's
        // mergeEnd.
        copyCountData(countTensor, resp.counts, axes);

        for (int aggrId = 0; aggrId < request.aggregations.size(); aggrId++) {
            resp.aggregations.add(copyAggrData(aggregators.get(aggrId), resp.counts.axisLengths, resp.counts, axes));
        }

        for (int i = 0; i < numAxes; i++) {
        	// An "others" label is added only when the category is still enabled, some elements
        	// were cut, and the others slot holds a non-zero marginal count. That slot is the
        	// index just after the kept labels.
        	if (request.axes[i].sortPrune.generateOthersCategory
                    && (axes[i].nbNotCutoff != axes[i].elts.size()
                            && resp.counts.axes[i][resp.axisLabels[i].size()] != 0)) {
        		resp.axisLabels[i].add(createOtherBin());
        	}
        }

        // Measure modes and inter-measure values are computed only after counts and aggregations
        // hold their final, pruned layout.
        PivotPostprocessor.computeMeasureModesTensor(request, resp);
        PivotPostprocessor.computeIntermeasuresTensor(request, resp);

        logger.info("Building facets");
        computeFilterFacets(request, resp);
        logger.info("End of building output data");
        resp.setRecordCounts(beforeFilterRecords, afterFilterRecords);

        // Validation runs last, on the fully built counts tensor.
        ResponseValidator.validateNonEmptyAxes(resp.counts);
        return resp;
    }

    @Override
    public void cleanup() {
        PivotUtils.cleanupAggregators(aggregators);
    }

    /** Applies filters and do cut off */
    private PivotTableTensorResponse buildEmptyResponse(AxisHandler.Axis[] axes) {
        // Applies the maxValues cap to each axis, writes the kept elements as labels in their
        // sorted order, and allocates an empty counts tensor sized to the kept elements plus an
        // optional others slot.
        PivotTableTensorResponse resp = new PivotTableTensorResponse(numAxes, request);
        resp.engine = PivotTableResponse.PivotEngine.LINO;
        boolean[] willNeedAnOthersBin = new boolean[numAxes];

        for (int i = 0; i < numAxes; i++) {
            // Tricky stuff with filtering. We have to handle it after having listed the axis elements
            // so that they are "stable" compared to the initial guide
            // A bit more tricky stuff with subtotals
            if (request.axes[i].sortPrune.maxValues > 0) {
                // Leaves room for the total element, which the cap below does not count. For
                // example, maxValues 5 with subtotals and 8 kept elements gives 6.
                axes[i].nbNotCutoff = (int)Math.min(request.axes[i].sortPrune.maxValues + (computeSubTotals ? 1 : 0), axes[i].nbNotCutoff);
                // Walks the elements in sorted order and counts kept non-total ones, cutting each
                // one past maxValues. With maxValues 2 and kept elements A, B, C and the total, C
                // is cut and the axis is flagged for an others bin.
                int notCutoff = 0;
                for (int x = 0; x < axes[i].elts.size(); x++) {
                    if (!axes[i].elts.get(x).cutoffed) {
                        if (!Objects.equals(axes[i].elts.get(x).label, "___dku_total_value___")) {
                            notCutoff++;
                            if (notCutoff > (int)request.axes[i].sortPrune.maxValues) {
                                axes[i].elts.get(x).cutoffed = true;
                                willNeedAnOthersBin[i] = true;
                            }
                        }
                    }
                }
            }

            // Then write the axis elements in the response
            for (int x = 0; x < axes[i].elts.size(); x++) {
                if (!axes[i].elts.get(x).cutoffed) {
                    resp.axisLabels[i].add(axes[i].elts.get(x));
                }
            }

            // If no one's cutoffed, we won't need a others bin
            if (!willNeedAnOthersBin[i]) {
                // This changes the request's own sortPrune, so the later checks in end() and
                // copyCountData see the others category as disabled.
                request.axes[i].sortPrune.generateOthersCategory = false;
            }
        }

        // Runs once labels are final and before the response tensor is allocated.
        PostPruneSafetyChecks.checkTensorResponse(request, resp);

        int[] axisLengths = new int[numAxes];
        for (int i = 0; i < numAxes; i++) {
            if (request.axes[i].sortPrune.generateOthersCategory) {
                // The others slot sits at index nbNotCutoff; with 4 kept elements the axis length
                // becomes 5 and the others slot is index 4.
                axisLengths[i] = axes[i].nbNotCutoff + 1;
            } else {
                axisLengths[i] = axes[i].nbNotCutoff;
            }
        }
        resp.counts = new LongDataTensor(axisLengths);

        return resp;
    }

    /*
     *  Now copy count data and compute the marginals on the "others" bins
     */
    private void copyCountData(final LongDataTensor origTensor, final LongDataTensor destTensor, final AxisHandler.Axis[] axes) throws IOException {

        // Marginals of kept elements are packed into consecutive target slots in sorted order,
        // read from each element's raw binIndex. Copying stops once nbNotCutoff slots are filled.
        for (int i = 0; i < numAxes; i++) {
            int targetBin = 0;
            for (int x = 0; x < axes[i].elts.size(); x++) {
                if (!axes[i].elts.get(x).cutoffed) {
                    int origBin = axes[i].elts.get(x).binIndex;
                    destTensor.axes[i][targetBin] = origTensor.axes[i][origBin];
                    targetBin++;
                    if (targetBin >= axes[i].nbNotCutoff) {
                        break;
                    }
                }
            }
        }

        final LongDataTensor.LongMerger countMerger = (a,b) -> a+b;

        // Cut elements are included and map to target index nbNotCutoff, so every source cell is
        // summed into either a kept cell or an others cell.
        forAllCells(axes, new CoordinateConsumer() {

            @Override
            public void consume(int[] origCoordinates, int[] targetCoordinates) {
                long newValue = origTensor.get(origCoordinates);
                for (int i = 0; i < numAxes; i++) {
                    // A coordinate in the others slot adds the cell to that axis's others
                    // marginal. When the others category is disabled that index is past the axis
                    // length, so the whole cell is dropped.
                    if (targetCoordinates[i] == axes[i].nbNotCutoff) {
                        if (request.axes[i].sortPrune.generateOthersCategory) {
                            destTensor.axes[i][targetCoordinates[i]] = countMerger.merge(destTensor.axes[i][targetCoordinates[i]], newValue);
                        } else {
                            // We cancelled an axis, we should not have part of the "all" bin.
                            return;
                        }
                    }
                }
                destTensor.merge(targetCoordinates, countMerger, newValue);
            }
        }, true);
    }

    private DataTensor<?> copyAggrData(final AbstractAggregator<?> aggr, int[] axisLengths, final LongDataTensor countTensor, final AxisHandler.Axis[] axes) throws IOException {
        // The merge tensor is sized to the pruned response layout. Every source cell, cut ones
        // included, is then merged into its target before mergeEnd finalizes with the pruned
        // counts.
        aggr.initMerge(axisLengths);
        forAllCells(axes, new CoordinateConsumer() {
            @Override
            public void consume(int[] origCoordinates, int[] targetCoordinates, int[] numCutoffs) throws IOException {
                aggr.mergeTensorAndAxes(request, origCoordinates, targetCoordinates, axes);
            }
        }, true);
        aggr.mergeEnd(axes, countTensor);

        aggr.postProcessEndPhase2();

        return aggr.getMergeDT();
    }

    /**
     * Go through all the cells of the axes and pass them to the consumer.
     * @param axes
     * @param consumer
     * @param includeCutOffs
     * @throws IOException
     */
    public static void forAllCells(AxisHandler.Axis[] axes, CoordinateConsumer consumer, boolean includeCutOffs) throws IOException {
        // Starts the recursion at axis 0. The three coordinate arrays are reused and overwritten
        // between callbacks, so a consumer that keeps them must copy them.
        forAllCells(axes, includeCutOffs, consumer, 0,
                new int[axes.length], new int[axes.length], new int[axes.length]);
    }

    /**
     * Go through all the cells of the axes and pass them to the consumer.
     * Coordinates are rebuild on the fly using a recursive algorithm that is compliant
     * with an arbitrary number of dimensions.
     * @param axes
     * @param consumer
     * @param includeCutOffs
     * @throws IOException
     */
    public static void forAllCells(AxisHandler.Axis[] axes,
            boolean includeCutOffs,
            CoordinateConsumer consumer,
            int currentAxisIdx,
            int[] origCoordinates,
            int[] targetCoordinates,
            int[] numCutOffs) throws IOException {
        // Resets the cut counter for this axis each time the loop at this depth starts, so it
        // counts only cut elements seen so far on this axis.
        numCutOffs[currentAxisIdx] = 0;
        for (int x = 0; x < axes[currentAxisIdx].elts.size(); x++) {
            if (axes[currentAxisIdx].elts.get(x).cutoffed) {
                numCutOffs[currentAxisIdx]++;
                if (!includeCutOffs) {
                    continue;
                }
                targetCoordinates[currentAxisIdx] = axes[currentAxisIdx].nbNotCutoff;
            } else {
                // Kept elements are packed densely. With elements [A, B(cut), C], A maps to 0, C
                // maps to 1, and B maps to nbNotCutoff when cut elements are included.
                targetCoordinates[currentAxisIdx] = x - numCutOffs[currentAxisIdx];
            }

            // The source coordinate is the element's raw bin from pass 2, which sorting does not
            // change.
            origCoordinates[currentAxisIdx] = axes[currentAxisIdx].elts.get(x).binIndex;

            if (currentAxisIdx < axes.length-1) {
                forAllCells(axes, includeCutOffs, consumer, currentAxisIdx+1, origCoordinates, targetCoordinates, numCutOffs);
            } else {
                consumer.consume(origCoordinates, targetCoordinates, numCutOffs);
            }
        }
    }

    /**
     * Filled by endPass1 in request order and looked up by index for merges, sorting and measure
     * filters.
     */
    public final List<AbstractAggregator<?>> aggregators = new ArrayList<AbstractAggregator<?>>();

    protected AxisHandler.Axis sortAndPruneAxis(AxisDef def, AxisHandler handler, AxisSortPrune sortPrune, int axisIdx, boolean computeAxisTotal) {
        AxisHandler.Axis ret = new AxisHandler.Axis();
        ret.elts = new ArrayList<>();

        List<AxisElt> axisElts = new ArrayList<>();
        int idx = 0;
        // binIndex records each element's position in the handler's list, which is its raw tensor
        // bin. This keeps elements tied to tensor cells after they are reordered.
        for (AxisElt elt : handler.getAxisElts()) {
            elt.binIndex = idx++;
            axisElts.add(elt);
        }

        if (computeAxisTotal) {
            // The total element takes index idx, the number of handler elements, which is the
            // extra bin added in endPass1.
            createAllAxisElt(axisElts, idx);
        }

        ret.elts = axisElts;

        if (sortPrune == null) {
            // Without sort or prune settings, every element is kept in handler order.
            ret.nbNotCutoff = ret.elts.size();
            return ret;
        }

        logger.info("Do SortPrune on axis " + axisIdx + " have " + ret.elts.size() + " elts");
        // A null sort type keeps handler order, and an unlisted type throws
        // NotImplementedException.
        if (sortPrune.sortType != null) {
            switch (sortPrune.sortType) {
            case ORIGINAL:
                // nothing
                break;
            case NATURAL:
                sortAxisOnNatural(def, ret, handler);
                break;
            case AGGREGATION:
                sortAxisOnAggregation(sortPrune, ret, axisIdx);
                break;
            case CUSTOM:
                applyCustomSorting(ret, sortPrune.customSortingValues);
                break;
            default:
                throw new NotImplementedException();
            }
        }

        /* We may cut off some on measure value */
        for (AxisSortPrune.MeasureFilter filter : sortPrune.filters) {
            AbstractAggregator<?> aggr = aggregators.get(filter.measureFilterId);
            logger.info("Measure cutoff");
            for (int i = 0; i < ret.elts.size(); i++) {
                // Uses the aggregator's marginal value on this axis for the element's raw bin, and
                // cuts the element when that value falls outside [minValue, maxValue].
                double measureValue = aggr.getOutDT().getAxisAsDouble(axisIdx, ret.elts.get(i).binIndex);
                logger.info("For elt " + i + " measureValue= " + measureValue);
                if (measureValue > filter.maxValue || measureValue < filter.minValue) {
                    ret.elts.get(i).cutoffed = true;
                    logger.info(" -->Cut it off");
                }
            }
        }

        // For alphanumeric axes and unbinned numerical axes, elements with a zero marginal count
        // are cut. The total element is cut too if its count is zero.
        if (def.type == AxisDef.Type.ALPHANUM || (def.type == AxisDef.Type.NUMERICAL && def.numParams.mode == NumericalAxisParams.BinningMode.NONE)) {
            for (int i = 0; i < ret.elts.size(); i++) {
                long count = countTensor.axes[axisIdx][ret.elts.get(i).binIndex];
                if (count == 0) {
                    ret.elts.get(i).cutoffed = true;
                }
            }
        }

        // nbNotCutoff is filled by counting the elements left uncut after all the passes above.
        for (int i = 0; i < ret.elts.size(); i++) {
            if (!ret.elts.get(i).cutoffed) {
                ret.nbNotCutoff++;
            }
        }

        return ret;
    }

    private void createAllAxisElt(List<AxisElt> axisElts, int idx) {
        // The total element takes the type of the last handler element and the largest possible
        // sort value. An empty axis gets a plain AxisElt.
        AxisElt existingAxisElt = axisElts.isEmpty() ? null : axisElts.get(axisElts.size() - 1);
        AxisElt allAxisElt;
        if (existingAxisElt instanceof DateAxisElt) {
            DateAxisElt dateAxisElt = new DateAxisElt();
            dateAxisElt.tsValue = Long.MAX_VALUE;
            dateAxisElt.sortValue = Double.MAX_VALUE;
            allAxisElt = dateAxisElt;
        } else if (existingAxisElt instanceof NumericalAxisElt) {
            NumericalAxisElt numericalAxisElt = new NumericalAxisElt();
            numericalAxisElt.sortValue = Double.MAX_VALUE;
            allAxisElt = numericalAxisElt;
        } else {
            allAxisElt = new AxisElt();
        }

        allAxisElt.label = "___dku_total_value___";
        allAxisElt.binIndex = idx;
        allAxisElt.cutoffed = false;
        axisElts.add(allAxisElt);
    }

    private void sortAxisOnAggregation(AxisSortPrune sortPrune,
            AxisHandler.Axis ret, int axisIdx) {
        // The aggregator receives -1 for ascending and +1 for descending.
        final int asc = sortPrune.sortAscending ? -1 : +1;
        logger.info("Aggregation sort");
        AbstractAggregator<?> aggr = aggregators.get(sortPrune.aggregationSortId);
        aggr.sortAxis(ret, asc, axisIdx);
    }

}
