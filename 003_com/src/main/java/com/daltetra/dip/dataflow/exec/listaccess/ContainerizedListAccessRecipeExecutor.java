/*
 * Runs a list access recipe in a container, taking all of its behaviour from the containerized
 * stream engine executor. It adds only the list access executor type, so it can be used wherever
 * that type is expected.
 */
package com.daltetra.dip.dataflow.exec.listaccess;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.cde.ContainerizedStreamEngineExecutor;
import com.daltetra.dip.dataflow.graph.FlowRecipe;

/**
 * Merely a placeholder class.
 */
public class ContainerizedListAccessRecipeExecutor extends ContainerizedStreamEngineExecutor implements ListAccessRecipeExecutor {

    public ContainerizedListAccessRecipeExecutor(FlowRecipe recipe, JobActivity activity, ContainerExecRuntimeConfig containerConfig) {
        super(recipe, activity, containerConfig);
    }
}
