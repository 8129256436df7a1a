/*
 * Holds the state that map aggregation builders share: filter record totals, a per-bin record
 * count list, and the aggregator list. Subclasses call buildAggregationStructures once the bin
 * count is known. They then call handleFiltersAndCounts and updateAggregations for each block, in
 * that order, so the counts and aggregates build up across blocks.
 */
package com.daltetra.dip.pivot.backend.dss.maps;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.dss.LongDataList;
import com.daltetra.dip.pivot.backend.dss.PivotTableBuilder;
import com.daltetra.dip.pivot.backend.dss.PivotUtils;
import com.daltetra.dip.pivot.backend.dss.aggregators.AbstractAggregator;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.PivotTableAggregatedRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.shaker.filter.FilteringExecutor;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.google.refine.udaf.UdafUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PivotMapAggrBuilderBase extends PivotTableBuilder {

	/**
	 * Running totals across all blocks: before counts every record read, and after counts records
	 * that passed the filters and were assigned a bin.
	 */
	protected long beforeFilterRecords = 0;
    protected long afterFilterRecords = 0;

	/** Number of records in each bin, sized to the number of bins. */
	protected LongDataList countList;

	/**
	 * There is one aggregator per request aggregation, in the same order, so index i always refers
	 * to the same aggregation in both lists.
	 */
	public List<AbstractAggregator<?>> aggregators = new ArrayList<>();

	protected PivotMapAggrBuilderBase(ExternalRowMask externalRowMask) {
        this.externalRowMask = externalRowMask;
	}

	protected void buildAggregationStructures(int bins, PivotTableAggregatedRequest request, VariablesContext vc, LinoReader linoReader) {
		// Index b holds the number of filtered records that landed in bin b.
		countList = new LongDataList(bins);
		for (Aggregation agg : request.aggregations) {
			aggregators.add(PivotUtils.buildAggregator(vc, linoReader, agg, bins));
		}
	}

	protected boolean[] handleFiltersAndCounts(PivotTableRequest request, ColumnBlock block, LinoReader linoReader, int blockIdx) throws IOException  {
		beforeFilterRecords += block.nbRecords();

		// Calculate the filters
		boolean[] filterArray =  prepareCombinedFilters(request, linoReader, blockIdx, block.nbRecords());
		// A null filter array means every record in the block passes.
		afterFilterRecords += filterArray == null ? block.nbRecords() : FilteringExecutor.countTrue(filterArray);

		return filterArray;
	}

	protected void updateAggregations(PivotTableAggregatedRequest request, int[] axis0, boolean[] filterArray, List<ColumnBlock> aggrBlocks, LinoReader linoReader, int blockIdx) throws IOException {

		  // Update count list
	    for (int i = 0; i < axis0.length; i++) {
            // Records rejected by the filter are ignored, both for counts and for the adjustment
            // below.
            if (filterArray != null && !filterArray[i]) continue;

            if (axis0[i] != -1) {
                countList.data[axis0[i]]++;
            } else {
                // A record that passed the filter but has no bin is taken back out of the after
                // filter total. For example, if 8 of 10 records pass and 1 of those has bin -1,
                // the total grows by 7.
                afterFilterRecords--;
            }
        }
        // Update the aggregations
        for (int i = 0; i < request.aggregations.size(); i++) {
            AbstractAggregator<?> aggregator = aggregators.get(i);
            UdafUtils.setBlocksIfCustomAggregation(aggregator, linoReader, blockIdx);
            // Each aggregator receives the whole block, the bin per record and the filter array,
            // and skips rows on its own.
            aggregator.handleBlock(aggrBlocks.get(i), axis0.length, axis0, filterArray);
            UdafUtils.mergeOtherAggregators(aggregator, countList);
        }
    }

    protected static final DKULogger logger = DKULogger.getLogger("dku.shaker.pivot");
}
