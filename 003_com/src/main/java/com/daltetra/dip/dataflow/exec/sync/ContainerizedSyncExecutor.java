/*
 * Runs a sync recipe inside a container using the inherited stream-engine executor, and adapts it
 * to the single-input single-output executor interface: it returns no flow runnables, and its init
 * ignores the activity and write mode and calls the inherited parameterless init.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.cde.ContainerizedStreamEngineExecutor;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.ISISORecipeExecutor;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.output.Output;
import com.google.common.collect.Lists;

import java.util.List;

public class ContainerizedSyncExecutor extends ContainerizedStreamEngineExecutor implements ISISORecipeExecutor {
    public ContainerizedSyncExecutor(FlowRecipe recipe, JobActivity activity, ContainerExecRuntimeConfig containerConfig) {
        super(recipe, activity, containerConfig);
    }

    @Override
    public List<FlowRunnable> getRunnables() {
        return Lists.newArrayList();
    }

    @Override
    public void init(JobActivity activity, Output.WriteMode writeMode) throws Exception {

        this.init();
    }
}
