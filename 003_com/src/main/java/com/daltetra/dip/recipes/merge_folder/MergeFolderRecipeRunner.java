/*
 * Runs a merge-folder recipe by choosing an executor and handing work to it. init takes the recipe
 * from the activity's subgraph and a deep copy of the params. It then asks the compatibility
 * checker for a container config, building a containerized executor when one is returned and a
 * local stream executor otherwise. run and notifyBeforeAborting forward to that executor, so init
 * has to run before either of them.
 */
package com.daltetra.dip.recipes.merge_folder;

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

public class MergeFolderRecipeRunner implements RecipeRunner, AbortableRecipeRunner, ContainerizedDSSEngineAble {
    @Autowired
    private JobAuthCtxService authCtxService;
    @Autowired
    private CDECompatibilityCheckerService cdeCompatibilityCheckerService;


    private boolean isRunningInContainer;
    private MergeFolderRecipeExecutor executor;

    private final JobActivity activity;


    public MergeFolderRecipeRunner(JobActivity activity) {
        this.activity = activity;
        // Status is initialized as soon as the runner is built, before init sets its first
        // message.
        this.activity.initStatus();
    }

    @Override
    public void init() throws Exception {
        activity.setStatusMessage("Initializing");
        // The activity's subgraph must be a RecipeRunnableSubgraph, or the cast throws
        // ClassCastException.
        FlowRecipe recipe = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe();
        MergeFolderRecipeParams params = JSON.deepCopy(RecipeRegistry.getParamsAs(activity, MergeFolderRecipeParams.class));
        executor = getExecutor(recipe, params);
    }

    @Override
    public void run() throws Exception {
        executor.run();
    }

    private MergeFolderRecipeExecutor getExecutor(FlowRecipe recipe, MergeFolderRecipeParams params) throws IOException, DKUSecurityException {
        // The engine type is recorded as "DSS" on both paths, including the containerized one.
        JobContext.getCurrentActivitySummary().engineType = "DSS";

        // isRunningInContainer only becomes true through setIsRunningInContainer, which therefore
        // has to be called before init to affect this choice.
        ContainerExecRuntimeConfig containerConfig = cdeCompatibilityCheckerService.getContainerConfig(
                isRunningInContainer,
                authCtxService.getAuthCtx(),
                activity.warnContext,
                params.engineParams.containerSelection,
                recipe.getModel(),
                null);

        // A null config means no container is used, so the recipe runs locally with the copied
        // params.
        if (containerConfig != null) {
            logger.info("Run in container");
            return new ContainerizedMergeFolderRecipeExecutor(recipe, activity, containerConfig);
        } else {
            return new MergeFolderRecipeStreamExecutor(activity, params);
        }
    }

    @Override
    public void setIsRunningInContainer() {
        this.isRunningInContainer = true;
    }

    @Override
    public void notifyBeforeAborting() {
        // executor is set only in init, so this call needs init to have completed first.
        executor.notifyBeforeAborting();
    }


    private static final DKULogger logger = DKULogger.getLogger("dku.flow.recipe.runner.merge_folder");
}
