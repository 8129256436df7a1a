/*
 * Gives list-folder-contents a containerized executor by joining the shared containerized stream
 * engine with the recipe's executor interface, so the runner can hold either variant through one
 * type.
 */
package com.daltetra.dip.dataflow.exec.lsfolder;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.cde.ContainerizedStreamEngineExecutor;
import com.daltetra.dip.dataflow.graph.FlowRecipe;

/**
 * This executor is used for the DSS engine when using containerized execution.
 */
public class ContainerizedListFolderContentsRecipeExecutor extends ContainerizedStreamEngineExecutor implements ListFolderContentsRecipeExecutor {

    /**
     * Adds no logic; recipe, activity and container config go straight to the superclass.
     */
    public ContainerizedListFolderContentsRecipeExecutor(FlowRecipe recipe, JobActivity activity, ContainerExecRuntimeConfig containerConfig) {
        super(recipe, activity, containerConfig);
    }

}
