/*
 * Resolves a partition dependency to every distinct value that the source dimension takes across
 * all partitions of a dataset. It serves both as the "all available" function and as the fallback
 * chosen by EvaluatorFactory, which asks it to log a warning in that case.
 */
package com.daltetra.dip.dataflow.pdep;

import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class AllAvailableEvaluator extends DimensionDependencyEvaluator {

    public AllAvailableEvaluator(AuthCtx authCtx, Partitionable dataset, boolean doWarn, boolean acceptMissingInput) {
        this.authCtx = authCtx;
        this.dataset = dataset;
        this.acceptMissingInput = acceptMissingInput;

        // Callers set doWarn when using this as a fallback for a dependency type that cannot be
        // honoured, so the warning is logged once per evaluator built.
        if (doWarn) {
            logger.warn("The configured partition dependency value is not compatible with the redispatch option. Using “all available” as fallback.");
        }
    }

    /**
     * The target value is never read, so every target gets the same list.
     */
    @Override
    public List<DimensionValue> getDependent(DimensionValue target, Dimension srcDim, Map<String, List<Partition>> datasetPartitionCache)  throws Exception {
        List<Partition> partitions;
        try {
            partitions = getPartitionList(dataset, authCtx, datasetPartitionCache);
        } catch (Exception e) {
            // With acceptMissingInput set, a failure to list partitions becomes an empty
            // dependency instead of stopping the caller.
            if (!acceptMissingInput) {
                throw e;
            }
            logger.warn("Could not list partitions for the all available dependency; treating the input as empty", e);
            return Collections.emptyList();
        }
        // The HashSet collapses duplicates, and the returned order is not fixed; for example,
        // three partitions with source values A, A and B give a two-element list.
        Set<DimensionValue> ret = new HashSet<>();
        for (Partition p : partitions) {
            ret.add(p.getDimensionValues().get(srcDim.getName()));
        }

        return Lists.newArrayList(ret);
    }

    /**
     * Same lookup, without a partition cache.
     */
    @Override
    public List<DimensionValue> getDependent(DimensionValue target, Dimension srcDim) throws Exception {
        return getDependent(target, srcDim, null);
    }

    private final Partitionable dataset;
    private final AuthCtx authCtx;
    private final boolean acceptMissingInput;
    private static Logger logger = Logger.getLogger("dku.pdep");
}
