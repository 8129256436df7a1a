/*
 * Computes every requested aggregation over all records as a single cell, with no binning axis,
 * applying the request's filters and any external row mask through the builder's combined filters.
 * It follows the multipass contract: linoInit prepares filters, pass 1 does nothing, endPass1
 * creates one aggregator per aggregation, each addPass2 call feeds one block to every aggregator,
 * and end finalizes and merges them into a response with filter facets and before and after filter
 * record counts. buildFromLino runs these steps in that order over every block.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.dss.aggregators.AbstractAggregator;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.backend.model.SimpleAggregatedRequest;
import com.daltetra.dip.pivot.backend.model.ValidationPivotTableTensorResponse;
import com.daltetra.dip.shaker.filter.FilteringExecutor;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.google.refine.udaf.UdafUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Computes the aggregations over all records, without binning, applying filters
 *
 */
public class NonBinnedBuilder extends PivotTableBuilder implements MultipassPivotTableBuilder {
    private final SimpleAggregatedRequest request;
    private final VariablesContext variablesContext;
    private final LinoReader linoReader;

    /**
     * Records seen across all pass-2 blocks, counted before any filtering.
     */
    private long beforeFilterRecords = 0l;
    /**
     * Records that passed the combined filters across all pass-2 blocks.
     */
    private long afterFilterRecords = 0l;

    /**
     * Kept in the same order as request.aggregations, so index i pairs aggregator i with
     * aggregation i and aggregation column i.
     */
    public List<AbstractAggregator<?>> aggregators = new ArrayList<>();

    /**
     * No variables context or reader is given, so aggregators built later receive null for both.
     */
    public NonBinnedBuilder(SimpleAggregatedRequest request) {
        this(request, null, null, null);
    }

    public NonBinnedBuilder(SimpleAggregatedRequest request, VariablesContext variablesContext, LinoReader linoReader) {
        this(request, variablesContext, linoReader, null);
    }

    public NonBinnedBuilder(SimpleAggregatedRequest request, VariablesContext variablesContext, LinoReader linoReader, ExternalRowMask externalRowMask) {
        this.request = request;
        this.variablesContext = variablesContext;
        this.linoReader = linoReader;
        this.externalRowMask = externalRowMask;
        // The filtered flag comes from the request alone, independent of the external row mask.
        filtered = request.isFiltered();
    }

    @Override
    public void linoInit(LinoReader linoReader) {
        logger.info("Init NonBinnedBuilder");
        buildLinoFilters(request, linoReader);
    }

    @Override
    public void addPass1(ColumnBlock[] axisBlocks, LinoReader linoReader, int blockIdx) {
    }

    @Override
    public void endPass1() {
        // The aggregators must exist before the first addPass2 call, which looks them up by index.
        buildAggregators();
    }

    @Override
    public void addPass2(ColumnBlock[] axisBlocks, List<ColumnBlock> aggrColumns, LinoReader linoReader, int blockIdx) throws IOException {
        updateLinoFilterFacets(request, linoReader, blockIdx);
        int nbRecords = LinoUtils.nbRecords(linoReader, blockIdx);
        beforeFilterRecords += nbRecords;
        boolean[] filters = prepareCombinedFilters(request, linoReader, blockIdx, nbRecords);
        // A null filter array means every record of the block passed.
        afterFilterRecords += filters == null ? nbRecords : FilteringExecutor.countTrue(filters);
        for (int i = 0; i < request.aggregations.size(); i++) {
            ColumnBlock block = aggrColumns.get(i);
            AbstractAggregator<?> aggregator = aggregators.get(i);
            UdafUtils.setBlocksIfCustomAggregation(aggregator, linoReader, blockIdx);
            // An all-zero bins array places every record of the block in the single cell 0.
            aggregator.handleBlock(block, nbRecords, new int[nbRecords], filters);
            UdafUtils.mergeOtherAggregators(aggregator, null);
        }
    }

    @Override
    public PivotTableTensorResponse end() throws IOException {
        ValidationPivotTableTensorResponse resp = new ValidationPivotTableTensorResponse();
        for (AbstractAggregator<?> aggregator : aggregators) {
            aggregator.end();
            resp.hasExpressionPlusWithNotNumeric |= aggregator.expressionNeedsFix();
        }
        for (int aggrId = 0; aggrId < request.aggregations.size(); aggrId++) {
            AbstractAggregator<?> aggregator = aggregators.get(aggrId);
            // The merge is sized by the length of the first axis of each aggregator's output
            // tensor.
            aggregator.initMerge(aggregator.getOutDT().axisLengths[0]);
            aggregator.mergeTensor();
            aggregator.postProcessEndPhase2();
            resp.aggregations.add(aggregator.getMergeDT());
        }
        computeFilterFacets(request, resp);
        // The counts cover every block passed to addPass2 since the builder was created.
        resp.setRecordCounts(beforeFilterRecords, afterFilterRecords);
        return resp;
    }

    @Override
    public void cleanup() {
        PivotUtils.cleanupAggregators(aggregators);
    }

    /**
     * The reader given here drives the filters and the block loop, while buildAggregators uses the
     * reader given to the constructor.
     */
    public PivotTableTensorResponse buildFromLino(LinoReader linoReader) throws Exception {
        linoInit(linoReader);
        logger.info("Skipped pass 1 start");
        endPass1();
        logger.info("Begin pass 2");
        for (int blockIdx = 0; blockIdx < linoReader.nblocks(); blockIdx++) {
            List<ColumnBlock> aggrColumns = PivotTableAggrBuilder.getAggrBlocks(linoReader, request.aggregations, blockIdx);
            // Axis blocks are passed as null since this builder has no axes.
            addPass2(null, aggrColumns, linoReader, blockIdx);
        }
        return end();
    }

    public void buildAggregators() {
        for (Aggregation aggregation : request.aggregations) {
            aggregators.add(PivotUtils.buildAggregator(variablesContext, linoReader, request.formulaValidation, aggregation, new Object[] {}));
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.shaker.kpi");
}
