package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.partitioning.Partition;

/**
 * An evaluator is obtained per recipe through FlowRecipe.getGeneratorEvaluator.
 */
public interface GeneratorEvaluator {

    /**
     * Evaluates whether execution is needed for the given computable and partition
     */
    public boolean isExecutionNeeded(FlowComputable dataset, Partition partition) throws Exception;

}
