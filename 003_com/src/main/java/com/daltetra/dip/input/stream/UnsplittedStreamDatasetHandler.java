/*
 * Maps each partition-related DatasetHandler call onto the one split from getSingleSplit. The
 * partition list holds one Partition built with null, and any requested partition or filter
 * resolves to that same split. close does nothing, and subclasses supply the split and the latest
 * timestamp.
 */
package com.daltetra.dip.input.stream;

import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.partitioning.Partition;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Base class for stream-oriented handlers that do not have a notion of partition
 */
public abstract class UnsplittedStreamDatasetHandler  implements DatasetHandler {

	public abstract long getLatestTimestamp() throws IOException;
	
	@Override
	public List<Partition> listPartitions() throws Exception {
		return Collections.singletonList(new Partition(null));
	}

	@Override
	public InputSplit getPartitionSplit(Partition partition) throws Exception {
		return getSingleSplit();
	}
	
	public abstract StreamsInputSplit getSingleSplit();

	@Override
	public FilterResultWithSplits getFilterSplits(InputFilter filter) throws Exception {
		// The filter is not consulted, so the single null partition always matches.
		return new FilterResultWithSplits().withMatchingPartition(new Partition(null)).withSplit(getSingleSplit());
	}

	
	@Override
	public void close() {
		
	}
	
}
