/*
 * Runs a fuzzy join job by choosing, at init time, between a containerized stream executor and the
 * built-in local executor, then delegating run and abort to it. The payload must be set before
 * init. Init may replace it when pre-run schema propagation returns an updated recipe payload. The
 * chosen executor is initialised at the end of init, and run only delegates to it.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.cde.ContainerizedDSSEngineAble;
import com.daltetra.dip.dataflow.cde.ContainerizedStreamEngineExecutor;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.PreRunSchemaPropagationHandler;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.FuzzyJoinBuiltinRecipeExecutor;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.utils.JSON;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class FuzzyJoinRecipeRunner implements RecipeRunner, RecipeRunnerWithPayload, AbortableRecipeRunner, ContainerizedDSSEngineAble {
    @Autowired private CDECompatibilityCheckerService cdeCompatibilityCheckerService;
    @Autowired private JobAuthCtxService authCtxService;

    private final JobActivity activity;
    private final FlowRecipe recipe;
    private final FuzzyJoinRecipeHelper helper;
    private FuzzyJoinRecipePayloadParams payload;
    private InitializableAbortableRecipeRunner executor;
    private String serializedPayload;
    private boolean isRunningInContainer = false;


    public FuzzyJoinRecipeRunner(JobActivity activity) {
        helper = new FuzzyJoinRecipeHelper();
        // The activity must wrap a recipe subgraph, or the cast fails; the recipe is taken from
        // that subgraph.
        RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        this.activity = activity;
        this.recipe = subgraph.getRecipe();
    }

    @Override
    public void setPayload(String serializedPayload) {
        logger.info("SET PAYLOAD: " + serializedPayload);
        this.serializedPayload = serializedPayload;
        // The raw string is kept for the container compatibility check, and the parsed form, with
        // input names and aliases resolved, feeds the local executor.
        this.payload = helper.loadParams(serializedPayload, recipe.getModel());
    }
    
    @Override
    public void setIsRunningInContainer() {
        // Only flips a flag, which init passes on when asking for a container configuration.
        isRunningInContainer = true;
    }

    @Override
    public synchronized void init() throws Exception {
        SerializedRecipe.SerializedRecipeAndPayload srp = new PreRunSchemaPropagationHandler(activity, recipe).propagateIfNeeded();
        // Propagation may rewrite the payload, and reparsing it here keeps the raw and parsed
        // forms consistent before the executor is chosen.
        if (srp != null && srp.payload != null) {
            setPayload(srp.payload);
        }
        
        JobContext.getCurrentActivitySummary().engineType = "DSS";
        
        // This reads the parsed payload's engine params, so setPayload or propagation must already
        // have supplied a payload.
        ContainerExecRuntimeConfig containerConfig = cdeCompatibilityCheckerService.getContainerConfig(isRunningInContainer, authCtxService.getAuthCtx(), activity.warnContext, this.payload.engineParams.containerSelection, recipe.getModel(), serializedPayload);
        if (containerConfig != null){ //null if not running in a container
            logger.info("Run in container");           
            this.executor = new ContainerizedStreamEngineExecutor(recipe, activity, containerConfig);
        } else {
            logger.info("Run locally");
            FuzzyJoinBuiltinRecipeExecutor builtinExecutor = new FuzzyJoinBuiltinRecipeExecutor(activity, payload.debugMode);
            // The local executor gets the parsed params re-serialized, so the names and aliases
            // resolved by loadParams are included.
            builtinExecutor.setPayload(JSON.json(this.payload));
            this.executor = builtinExecutor;
        }
        // Initialising here, inside the synchronized init, means run only has to delegate.
        executor.init();
    }    

    @Override
    public void run() throws Exception {
        executor.run();
    }
    
    @Override
    public void notifyBeforeAborting() {
        // An abort can arrive before init has chosen an executor, hence the null check.
        if (executor != null) {
            executor.notifyBeforeAborting();
        }
    }

    private static final Logger logger = Logger.getLogger("dku.recipe.fuzzyjoin.runner");
}
