/*
 * Resolves a dependency to every value the source dimension takes across the dataset's current
 * partitions, without looking at the target value. Partitions are listed through the base class's
 * cache helper, and a hash set drops repeated values, so the returned list has no defined order.
 */
package com.daltetra.dip.dataflow.pdep;

import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class AllAvailableEvaluator extends DimensionDependencyEvaluator {

	private final Partitionable dataset;
	private final AuthCtx authCtx;
	
	/**
	 * When doWarn is true a warning is logged on construction; the factory asks for it each time
	 * it puts this evaluator in place of another dependency type.
	 */
	public AllAvailableEvaluator(AuthCtx authCtx, Partitionable dataset, boolean doWarn) {
		this.authCtx = authCtx;
		this.dataset = dataset;
		if (doWarn) {
			logger.warn("The configured partition dependency value is not compatible with the redispatch option. Using “all available” as fallback.");
		}
	}

	@Override
	public List<DimensionValue> getDependent(DimensionValue target, Dimension srcDim, Map<String, List<Partition>> datasetPartitionCache) throws Exception {
		List<Partition> partitions = getPartitionList(dataset, authCtx, datasetPartitionCache);
		Set<DimensionValue> ret = new HashSet<DimensionValue>();
		for (Partition p : partitions)
			ret.add(p.getDimensionValues().get(srcDim.getName()));
		return Lists.newArrayList(ret);
	}

	@Override
	public List<DimensionValue> getDependent(DimensionValue target, Dimension srcDim) throws Exception {
		// A null cache makes the partitions be listed again on every call.
		return getDependent(target, srcDim, null);
	}

	private static Logger logger = Logger.getLogger("dku.pdep");
}
