/*
 * Runs the pivot recipe in a container through the stream-engine executor, adding nothing beyond
 * the PivotRecipeExecutor type.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.cde.ContainerizedStreamEngineExecutor;
import com.daltetra.dip.dataflow.graph.FlowRecipe;

public class ContainerizedPivotExecutor extends ContainerizedStreamEngineExecutor implements PivotRecipeExecutor {

    public ContainerizedPivotExecutor(FlowRecipe recipe, JobActivity activity, ContainerExecRuntimeConfig containerConfig) {
        super(recipe, activity, containerConfig);
    }

}
