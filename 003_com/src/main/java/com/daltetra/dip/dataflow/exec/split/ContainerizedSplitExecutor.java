/*
 * Exposes the containerized stream engine executor as a split recipe executor, passing the recipe,
 * activity and container configuration straight through and adding no behaviour of its own.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.cde.ContainerizedStreamEngineExecutor;
import com.daltetra.dip.dataflow.graph.FlowRecipe;

public class ContainerizedSplitExecutor extends ContainerizedStreamEngineExecutor implements SplitRecipeExecutor {

        public ContainerizedSplitExecutor(FlowRecipe recipe, JobActivity activity, ContainerExecRuntimeConfig containerConfig) {
            super(recipe, activity, containerConfig);
        }
}
