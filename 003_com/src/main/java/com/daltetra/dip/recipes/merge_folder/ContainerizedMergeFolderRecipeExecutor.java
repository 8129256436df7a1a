/*
 * A merge-folder executor that runs inside a container. It only passes the recipe, job activity
 * and container runtime config up to the containerized stream engine executor.
 */
package com.daltetra.dip.recipes.merge_folder;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.cde.ContainerizedStreamEngineExecutor;
import com.daltetra.dip.dataflow.graph.FlowRecipe;

public class ContainerizedMergeFolderRecipeExecutor extends ContainerizedStreamEngineExecutor implements MergeFolderRecipeExecutor {
    public ContainerizedMergeFolderRecipeExecutor(FlowRecipe recipe, JobActivity activity, ContainerExecRuntimeConfig containerConfig) {
        super(recipe, activity, containerConfig);
    }
}
