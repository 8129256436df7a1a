/*
 * Resolves a dependency on a dataset by picking one of its partitions and returning that
 * partition's value for the source dimension; the target value is ignored. The partition list
 * comes from the inherited getPartitionList, which receives the auth context and an optional cache
 * map, and the two-argument form passes null for that cache.
 */
package com.daltetra.dip.dataflow.pdep;

import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class LatestAvailableEvaluator extends DimensionDependencyEvaluator {
    private final Partitionable dataset;
    private final AuthCtx authCtx;

    public LatestAvailableEvaluator(AuthCtx authCtx, Partitionable dataset) {
        this.dataset = dataset;
        this.authCtx = authCtx;
    }

    @Override
    public List<DimensionValue> getDependent(DimensionValue target, Dimension srcDim, Map<String, List<Partition>> datasetPartitionCache) throws Exception {
        List<Partition> partitions = getPartitionList(dataset, authCtx, datasetPartitionCache);
        // An empty list has no first element, so the method fails here with the dataset's full
        // name instead of at get(0).
        if (partitions.size() == 0) throw new IllegalArgumentException("Cannot evaluate latest partition of " + dataset.getFullName() + ": no partition is available");
        // The partition used is the first one after sorting with the flag set to true.
        Partition latestPartition = PartitioningUtils.sort(partitions, true).get(0);
        // The value is looked up by the source dimension's name and wrapped as a one-element
        // mutable list.
        return Lists.newArrayList(latestPartition.getDimensionValues().get(srcDim.getName()));
    }

    @Override
    public List<DimensionValue> getDependent(DimensionValue target, Dimension srcDim) throws Exception {
        return getDependent(target, srcDim, null);
    }
}
