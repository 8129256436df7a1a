/*
 * Base type for partition dependency evaluators, which map a target dimension value to the source
 * dimension values it needs. Subclasses implement the two-argument method; by default the
 * three-argument variant ignores the cache, and only evaluators that list dataset partitions use
 * it through getPartitionList.
 */
package com.daltetra.dip.dataflow.pdep;

import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.datasets.PartitionableHandler;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;

import java.util.List;
import java.util.Map;

public abstract class DimensionDependencyEvaluator {
	
	public List<DimensionValue> getDependent(DimensionValue target, Dimension srcDim, Map<String, List<Partition>> datasetPartitionCache) throws Exception {
		return getDependent(target, srcDim);
	}

	public abstract List<DimensionValue> getDependent(DimensionValue target, Dimension srcDim) throws Exception;
	
	protected List<Partition> getPartitionList(Partitionable dataset, AuthCtx authCtx, Map<String, List<Partition>> datasetPartitionCache) throws Exception {
		List<Partition> partitions;
		// The cache is keyed by the dataset's full name, and a null map turns off both lookup and
		// storing. The handler is closed by try-with-resources once listing ends.
		if (datasetPartitionCache != null && datasetPartitionCache.containsKey(dataset.getFullName())) {
			partitions = datasetPartitionCache.get(dataset.getFullName());
		} else {
			try (PartitionableHandler handler = dataset.buildHandler(authCtx)) {
				partitions = handler.listPartitions();
				if (datasetPartitionCache != null)
					datasetPartitionCache.put(dataset.getFullName(), partitions);
			}
		}
		return partitions;
	}
}
