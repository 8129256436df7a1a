/*
 * A streams split for unpartitioned sources: it describes itself as "single" and reports a null
 * partition.
 */
package com.daltetra.dip.input.stream;

import com.daltetra.dip.partitioning.Partition;

public abstract class UnpartitionedInputSplit extends StreamsInputSplit {

	@Override
	public String getDesc() {
		return "single";
	}

	public Partition getPartition() {
		return null;
	}

}
