/*
 * Top-N executor whose work is done by the containerized stream engine superclass; it only adds
 * the TopNRecipeExecutor type.
 */
package com.daltetra.dip.dataflow.exec.topn;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.cde.ContainerizedStreamEngineExecutor;
import com.daltetra.dip.dataflow.graph.FlowRecipe;

public class ContainerizedTopNExecutor extends ContainerizedStreamEngineExecutor implements TopNRecipeExecutor {

    public ContainerizedTopNExecutor(FlowRecipe recipe, JobActivity activity, ContainerExecRuntimeConfig containerConfig) {
        super(recipe, activity, containerConfig);
    }

    /**
     * Nothing needs preparing before the superclass runs.
     */
    @Override
    public void init() throws Exception {
    }


}
