/*
 * Builds a one-axis pivot table over lino blocks in two passes. Pass 1 shows every block to the
 * axis handler so it can define bins; endPass1 checks the bin count against size limits and
 * allocates the per-bin counts and one aggregator per requested aggregation. Pass 2 maps each
 * record to a bin under the combined filters and adds up counts and metrics. end then sorts and
 * prunes the axis, applies the maximum-values cutoff with an optional "others" bin, and builds and
 * post-processes the response. Callers must call linoInit, then addPass1 for every block,
 * endPass1, addPass2 for every block, end and finally cleanup.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.common.PivotPostprocessor;
import com.daltetra.dip.pivot.backend.common.ResponseValidator;
import com.daltetra.dip.pivot.backend.common.highcardinality.BinsAndTensorsSafetyChecks;
import com.daltetra.dip.pivot.backend.common.highcardinality.PostPruneSafetyChecks;
import com.daltetra.dip.pivot.backend.dss.aggregators.AbstractAggregator;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.AxisSortPrune;
import com.daltetra.dip.pivot.backend.model.NumericalAxisParams;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.shaker.filter.FilteringExecutor;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.google.refine.udaf.UdafUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;

public class SimplePivotBuilder extends PivotTableAggrBuilder implements MultipassPivotTableBuilder { 
	private final PivotTableTensorRequest request;
	private final AxisHandler axisHandler;

	private final VariablesContext variablesContext;
	private final LinoReader linoReader;
	
	public SimplePivotBuilder(PivotTableTensorRequest request, AxisHandler[] axisHandlers) {
		this(request, axisHandlers, null, null, null);
	}
	
	public SimplePivotBuilder(PivotTableTensorRequest request, AxisHandler[] axisHandlers, VariablesContext variablesContext, LinoReader linoReader) {
		this(request, axisHandlers, variablesContext, linoReader, null);
	}
	
	/**
	 * Only the first axis handler is used, so the array must not be empty.
	 */
	public SimplePivotBuilder(PivotTableTensorRequest request, AxisHandler[] axisHandlers, VariablesContext variablesContext, LinoReader linoReader, PivotTableBuilder.ExternalRowMask externalRowMask) {
		super(externalRowMask);
		this.request = request;
		this.axisHandler = axisHandlers[0];
		this.variablesContext = variablesContext;
		this.linoReader = linoReader;
		this.filtered = request.isFiltered();
	}
	
	@Override
	public void linoInit(LinoReader linoReader) {
		logger.info("Init PivotTableSimpleBuilder");
		buildLinoFilters(request, linoReader);
	}

    private long beforeFilterRecords = 0;
    private long afterFilterRecords = 0;
    
    public LongDataList countList;
    
	@Override
	public void addPass1(ColumnBlock[] axisBlocks, LinoReader linoReader, int blockIdx) throws IOException {
		addPass1(axisBlocks[0], linoReader, blockIdx);
	}
    /**
     * Axes with a fixed number of numerical bins observe values under the standard filters only;
     * every other axis observes them under the combined filters.
     */
    public void addPass1(ColumnBlock dimColumn, LinoReader linoReader, int blockIdx) throws IOException {
		int numRows = dimColumn.nbRecords();
        PivotTableBuilder.PassFilters passFilters = preparePassFilters(request, linoReader, blockIdx, numRows);
        axisHandler.observe(dimColumn, isFixedNbAxis()? passFilters.standardFilters  : passFilters.combinedFilters);
    }

    @Override
    public void endPass1() throws BinsAndTensorsSafetyChecks.MemoryLimitExceededException {
        int bins = axisHandler.getNbBins();
        // If the tensor has become too large, we can not finish the processing
		BinsAndTensorsSafetyChecks.failIfTensorWouldBeTooLargeOrTooManyBins(request, new int[]{bins}, variablesContext);
        logger.info("End of binning pass, bins=" + bins);

        countList = new LongDataList(bins);
        buildAggregator(bins);
    }
    
	/**
	 * Aggregators are added in the order of request.aggregations, and this same index later picks
	 * the matching column block, sort aggregation and measure filter.
	 */
	public void buildAggregator(int bins) {
		for (Aggregation aggregation : request.aggregations) {
			aggregators.add(PivotUtils.buildAggregator(variablesContext, linoReader, aggregation, bins));
        }
    }
	
	@Override
	public void addPass2(ColumnBlock[] axisBlocks, List<ColumnBlock> aggrColumns,
			LinoReader linoReader, int blockIdx) throws IOException {
		addPass2(axisBlocks[0], aggrColumns, linoReader, blockIdx);
	}
	/**
	 * Expects aggrColumns in the same order as request.aggregations, one block per aggregation.
	 */
	public void addPass2(ColumnBlock dimColumn, List<ColumnBlock> aggrColumns,
                         LinoReader linoReader, int blockIdx) throws IOException {
        updateLinoFilterFacets(request, linoReader, blockIdx);

        // Regular accumulation of the values
        beforeFilterRecords += dimColumn.nbRecords();
        boolean[] filters = prepareCombinedFilters(request, linoReader, blockIdx, dimColumn.nbRecords());
        // A null filter array means every record of the block passes.
        afterFilterRecords += filters == null ? dimColumn.nbRecords() : FilteringExecutor.countTrue(filters);
            
        int[] bins = new int[dimColumn.nbRecords()];
        axisHandler.getBins(dimColumn, bins, filters);

        // Accumulate the counts
        for (int i = 0; i < bins.length; i++) {
            // Records that are filtered out, or that the handler gives bin -1, are left out of the
            // counts.
            if ((filters == null || filters[i]) && bins[i] != -1) {
                countList.data[bins[i]]++;
            }
        }

        // Accumulate metrics
        for (int i = 0; i < request.aggregations.size(); i++) {
        	AbstractAggregator<?> aggregator = aggregators.get(i);
           	ColumnBlock block = aggrColumns.get(i);
            UdafUtils.setBlocksIfCustomAggregation(aggregator, linoReader, blockIdx);
        	aggregator.handleBlock(block, bins.length, bins, filters);
        	UdafUtils.mergeOtherAggregators(aggregator, countList);
        }
    }

    @Override
    public PivotTableTensorResponse end() throws IOException {

		logger.info("End of accumulation phase");

        for(AbstractAggregator<?> aggregator :aggregators) {
        	aggregator.end();
        }


        // Sort and prune
        AxisHandler.Axis axis = sortAndPruneAxis (request.axes[0], axisHandler, request.axes[0].sortPrune);

        logger.info("End of prune, not-cutoff=" +axis.nbNotCutoff + " (elts " + axis.elts.size() + ")");

        // Apply the max values cutoff
		boolean willNeedAnOthersBin = false;
		// Keeps only the first maxValues elements that are not already cut, in sorted order. For
		// example, with maxValues 3 and five elements left, the fourth and fifth are cut,
		// nbNotCutoff becomes 3 and an others bin is needed. A maxValues of zero or less turns
		// this cutoff off.
		if (request.axes[0].sortPrune.maxValues > 0) {
            axis.nbNotCutoff = (int)Math.min(request.axes[0].sortPrune.maxValues, axis.nbNotCutoff);
			int notCutoff = 0;
			for (int x = 0; x <axis.elts.size(); x++) {
				if (axis.elts.get(x).cutoffed) continue;
                notCutoff++;
                if (notCutoff > (int)request.axes[0].sortPrune.maxValues) {
                    axis.elts.get(x).cutoffed = true;
                    willNeedAnOthersBin = true;
                }
			}
		}
	    // The others category is switched off on the request itself when this cutoff removed
	    // nothing, so buildEmptyResponse and the aggregators see the same setting.
	    if (!willNeedAnOthersBin) {
            request.axes[0].sortPrune.generateOthersCategory = false;
        }
		// Build the empty response
		PivotTableTensorResponse resp = buildEmptyResponse(axis);
		
        // Fill the tensor
        for(int aggrId = 0; aggrId < request.aggregations.size(); aggrId++) {
        	AbstractAggregator<?> aggregator = aggregators.get(aggrId);
        	aggregator.initMerge(resp.counts.axisLengths[0]);
            aggregator.fillTensorAndRegroup(axis, request, countList);
            aggregator.postProcessEndPhase2();

            resp.aggregations.add(aggregator.getMergeDT());
        }

        // Generate "others" column
		if (request.axes[0].sortPrune.generateOthersCategory && axis.nbNotCutoff != axis.elts.size()) {
			logger.info("Generate others nbNotCut=" + axis.nbNotCutoff + " eltsSize=" + axis.elts.size()
					+ " targetCount=" + resp.counts.tensor[resp.axisLabels[0].size()]);
			// only generate others if we have at least one value
			if (resp.counts.tensor[resp.axisLabels[0].size()] != 0L) {
				AxisElt others = new AxisElt();
				others.label = "___dku_others_value___";
				resp.axisLabels[0].add(others);
			}
		}

		PivotPostprocessor.computeMeasureModesSimple(request, resp);
		PivotPostprocessor.computeIntermeasuresSimple(request, resp);

        // Compute the "possible values" for each dimension filter
        logger.info("Build filters");
        computeFilterFacets(request, resp);


        logger.info("End of building output data");
        resp.setRecordCounts(beforeFilterRecords, afterFilterRecords);

        ResponseValidator.validateNonEmptyAxes(resp.counts);

		return resp;
	}

	@Override
	public void cleanup() {
		PivotUtils.cleanupAggregators(aggregators);
	}

	/**
	 * Labels are the elements that are not cut, in sorted order. Counts are copied from the
	 * original bins through each element's binIndex, and the others slot, when enabled, holds the
	 * total of every cut element. For example, sorted elements B (bin 2, count 5), A (bin 0, count
	 * 3, cut) and C (bin 1, count 4) give labels [B, C] and counts [5, 4, 3].
	 */
	private PivotTableTensorResponse buildEmptyResponse(AxisHandler.Axis axis) {
        PivotTableTensorResponse resp = new PivotTableTensorResponse(1, request);
        resp.engine = PivotTableResponse.PivotEngine.LINO;

        for (int x = 0; x < axis.elts.size(); x++) {
			if (axis.elts.get(x).cutoffed)
				continue;
			resp.axisLabels[0].add(axis.elts.get(x));
		}

		PostPruneSafetyChecks.checkTensorResponse(request, resp);
        resp.counts = new LongDataTensor(axis.nbNotCutoff + (request.axes[0].sortPrune.generateOthersCategory ? 1 : 0));
        
        // Emit the counts 
        int targetBin = 0;
        for (int x = 0; x <axis.elts.size(); x++) {
            if (axis.elts.get(x).cutoffed) continue;
            int origBin = axis.elts.get(x).binIndex;
            resp.counts.tensor[targetBin] = countList.data[origBin];
            targetBin++;
            if (targetBin == axis.nbNotCutoff) break;
        }

        //  "Others" column
        if(request.axes[0].sortPrune.generateOthersCategory){
	        long sumOfOthersColumn = 0;
	        for (int x = 0; x <axis.elts.size(); x++) {
	            if (! axis.elts.get(x).cutoffed) continue;
	            
	            int origBin = axis.elts.get(x).binIndex;
	            sumOfOthersColumn += countList.data[origBin];
	        }
	        
	        resp.counts.tensor[axis.nbNotCutoff] = sumOfOthersColumn;
        }
        
        return resp;


    }
    
	public static class DiminishingReturnsPoint {
		public AxisElt elt;
		public double x;
		public double y;
		public double excessRatio;
	}
	
	/**
	 * True only for a numerical axis whose numeric parameters set the fixed-number binning mode.
	 */
	private boolean isFixedNbAxis() {
		return  (request.axes[0].type == AxisDef.Type.NUMERICAL && request.axes[0].numParams != null 
				&& request.axes[0].numParams.mode == NumericalAxisParams.BinningMode.FIXED_NB);
	}

	/* ************** Aggregators **************** */
    public List<AbstractAggregator<?>> aggregators = new ArrayList<>();

    
	/* Decide which elements in the axis to keep */
	AxisHandler.Axis  sortAndPruneAxis(AxisDef def, AxisHandler handler, final AxisSortPrune sortPrune) {
		AxisHandler.Axis ret = new AxisHandler.Axis();
		
		List<AxisElt> axisElts = new ArrayList<AxisElt>();
		int idx = 0;
		for (AxisElt elt : handler.getAxisElts()) {
			elt.binIndex = idx ++;
			axisElts.add(elt);
		}
		ret.elts = axisElts;
		
		if (sortPrune == null) {
			ret.nbNotCutoff = ret.elts.size();
			return ret;
		}

		// Sort the elements
		if( sortPrune.sortType != null ){
			// Ascending order is passed to the aggregator sort as -1 and descending as 1.
			int asc = sortPrune.sortAscending? -1 :1;
			switch(sortPrune.sortType){
			case ORIGINAL:
				break;
			case NATURAL:
				sortAxisOnNatural(def, ret, handler);
				break;
			case AGGREGATION:
				logger.info("Aggregation sort");
				AbstractAggregator<?> aggr = aggregators.get(sortPrune.aggregationSortId);

				aggr.sortAxis(ret, asc, countList);
				break;
			case CUSTOM:
				applyCustomSorting(ret, sortPrune.customSortingValues);
				break;
			default:
                throw new NotImplementedException();
			}
		}
		
		// Measure-based pruning
		for (AxisSortPrune.MeasureFilter filter: sortPrune.filters) {
			AbstractAggregator<?> aggr = aggregators.get(filter.measureFilterId);
			logger.info("Measure cutoff");
			for (int i = 0; i < ret.elts.size(); i++) {
				double measureValue = aggr.getOutDT().getAsDouble(ret.elts.get(i).binIndex);
				if (measureValue > filter.maxValue || measureValue < filter.minValue) {
					ret.elts.get(i).cutoffed = true;
				}
			}
		}
		
		// Prune empty values for alphanumerical and non-binned numerical axes
		if (def.type == AxisDef.Type.ALPHANUM
				|| (def.type == AxisDef.Type.NUMERICAL && def.numParams.mode == NumericalAxisParams.BinningMode.NONE)) {
			for (int i = 0; i < ret.elts.size(); i++) {
				long count = countList.data[ret.elts.get(i).binIndex];
				if (count == 0L) {
					ret.elts.get(i).cutoffed = true;
				}
			}
		}
		
		// Counts the elements that survived every pruning step above.
		for (int i = 0; i < ret.elts.size(); i++) {
			if (!ret.elts.get(i).cutoffed) ret.nbNotCutoff++;
		}
		
		return ret;
	}
	
	private static final DKULogger logger = DKULogger.getLogger("dku.shaker.pivot");
}
