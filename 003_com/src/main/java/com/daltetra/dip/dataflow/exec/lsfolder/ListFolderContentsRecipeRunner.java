/*
 * Runs a list-folder-contents job. init() reads the params, validates the level mappings and
 * chooses between a containerized and an in-process stream executor. run() and
 * notifyBeforeAborting() hand off to that executor, so init() must finish first.
 * setIsRunningInContainer() must come before init() to affect the choice.
 */
package com.daltetra.dip.dataflow.exec.lsfolder;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.cde.ContainerizedDSSEngineAble;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class ListFolderContentsRecipeRunner implements RecipeRunner, AbortableRecipeRunner, ContainerizedDSSEngineAble {
    @Autowired
    private JobAuthCtxService authCtxService;

    @Autowired
    private CDECompatibilityCheckerService cdeCompatibilityCheckerService;

    private final JobActivity activity;
    private ListFolderContentsRecipeExecutor executor;
    private boolean isRunningInContainer;

    public ListFolderContentsRecipeRunner(JobActivity activity) {
        this.activity = activity;
        this.activity.initStatus();
    }

    @Override
    public void init() throws Exception {
        activity.setStatusMessage("Initializing");
        FlowRecipe recipe = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe();
        ListFolderContentsRecipeParams params = JSON.deepCopy(RecipeRegistry.getParamsAs(activity, ListFolderContentsRecipeParams.class));
        // Invalid level mappings stop init() before an executor exists, so a bad "0" level fails
        // the job during initialization, not in the middle of a run.
        params.checkLevelMapping();
        executor = getExecutor(recipe, params);
    }

    private ListFolderContentsRecipeExecutor getExecutor(FlowRecipe recipe, ListFolderContentsRecipeParams params) throws IOException, DKUSecurityException {
        // Sets the engine type on the activity summary before the branch, so it reads DSS
        // whichever executor is picked.
        JobContext.getCurrentActivitySummary().engineType = "DSS";

        // Uses the in-container flag, the job's auth context and the params' container selection;
        // a null result means running in-process.
        ContainerExecRuntimeConfig containerConfig = cdeCompatibilityCheckerService.getContainerConfig(isRunningInContainer, authCtxService.getAuthCtx(),
                activity.warnContext, params.engineParams.containerSelection, recipe.getModel(), null);

        if (containerConfig != null) {
            logger.info("Run in container");
            return new ContainerizedListFolderContentsRecipeExecutor(recipe, activity, containerConfig);
        } else {
            // The stream executor receives the params as read in init(), including the level
            // mappings already checked.
            return new ListFolderContentsRecipeStreamExecutor(authCtxService.getAuthCtx(), activity, params);
        }
    }

    @Override
    public void run() throws Exception {
        executor.run();
    }

    @Override
    public void setIsRunningInContainer() {
        // Only has an effect before init(); after that, the executor has already been chosen.
        isRunningInContainer = true;
    }

    @Override
    public void notifyBeforeAborting() {
        executor.notifyBeforeAborting();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.flow.recipe.runner.list_folder_contents");
}
