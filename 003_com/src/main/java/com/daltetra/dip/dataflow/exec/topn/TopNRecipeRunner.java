/*
 * Runs a Top N recipe by picking an execution engine and handing the work to a matching executor.
 * The caller sets the payload, may mark the run as containerized, then calls init and run in that
 * order. setPayload parses the payload into params, and init may parse it again after schema
 * propagation. getExecutor then asks a status computer for the engine, may fall back from Spark,
 * and builds the executor that run and notifyBeforeAborting delegate to.
 */
package com.daltetra.dip.dataflow.exec.topn;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.cde.ContainerizedDSSEngineAble;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.PreRunSchemaPropagationHandler;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.ServiceUtils;
import com.daltetra.dip.server.recipes.TopNRecipeService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import org.springframework.beans.factory.annotation.Autowired;

public class TopNRecipeRunner implements FlowRunnable, RecipeRunner, RecipeRunnerWithPayload, ContainerizedDSSEngineAble, AbortableRecipeRunner {
    
    @Autowired
    private TopNRecipeService service;

    @Autowired
    private JobAuthCtxService authCtxService;

    @Autowired
    private CDECompatibilityCheckerService cdeCompatibilityCheckerService;

    private JobActivity activity;
    private FlowRecipe recipe;
    private TopNRecipePayloadParams params;
    private TopNRecipeExecutor executor;
    private String payload;
    private boolean isRunningInContainer;

    /**
     * The activity's subgraph is cast to RecipeRunnableSubgraph, so this runner only accepts
     * recipe subgraphs.
     */
    public TopNRecipeRunner(JobActivity activity) {
        this.activity = activity;
        this.recipe = ((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe();
        this.activity.initStatus();
    }

    /**
     * Uses the injected service, so autowiring must be done before this is called; the constructor
     * cannot call it for that reason.
     */
    public void setPayload(String payload) {
        this.payload = payload;
        this.params = service.loadParams(payload, recipe.getModel());
    }

    public void setIsRunningInContainer() {
        this.isRunningInContainer = true;
    }

    public void init() throws Exception {
        assert params != null;
        recipe.validateExactly1Source();

        // Propagation can rewrite the recipe, and the new payload is parsed again so that params
        // and payload both match it before the engine is chosen.
        SerializedRecipe.SerializedRecipeAndPayload srp = new PreRunSchemaPropagationHandler(activity, recipe).propagateIfNeeded();
        if (srp != null && srp.payload != null) {
            setPayload(srp.payload);
        }

        executor = getExecutor();

        logger.info("Using executor: " + executor.getClass().getName());
        executor.init();
    }

    /**
     * The engine comes from the payload string, not from params, so the two must agree; init keeps
     * them in step.
     */
    private TopNRecipeExecutor getExecutor() throws Exception {
        AuthCtx authCtx = authCtxService.getAuthCtx();
        TopNRecipeStatusComputer dc = new TopNRecipeStatusComputer(recipe.getModel(), payload);
        TopNRecipeStatusComputer.TopNRecipeStatus recipeStatus = dc.fastStatusIgnorePartitions(authCtx);
        RecipeEngineStatus engineToUse = recipeStatus.selectedEngine;

        logger.info("Selected engine: " + engineToUse.label);

        // The Spark fallback only runs when params.engineType is null, which means no engine was
        // set explicitly; an explicit Spark choice is kept as is.
        if (params.engineType == null && engineToUse.type.equals("SPARK")) {
            engineToUse = ServiceUtils.fallbackSparkEngineIfNeeded(authCtx, activity, recipe.getProjectKey(), recipe.getType(), recipeStatus.engines, engineToUse);
        }

        // The chosen type is written to the activity summary before the switch, so it is recorded
        // even when the type is unknown and an exception follows.
        JobContext.getCurrentActivitySummary().engineType = engineToUse.type;
        switch (engineToUse.type) {
        case "SQL":
            return new TopNRecipeSQLExecutor(activity, params);
        case "SPARK":
            return new TopNRecipeSparkExecutor(activity, params);
        case "IMPALA":
            return new TopNRecipeImpalaExecutor(activity, params, params.engineParams.impala);
        case "HIVE":
            return new TopNRecipeHiveExecutor(activity, params, params.engineParams.hive);
        case "DSS":
            // The DSS engine runs in a container only when a container config comes back; that
            // executor gets the recipe rather than params, and a null config selects the built-in
            // executor.
            ContainerExecRuntimeConfig containerConfig = cdeCompatibilityCheckerService.getContainerConfig(isRunningInContainer, authCtxService.getAuthCtx(), activity.warnContext, params.engineParams.containerSelection, recipe.getModel(), payload);
            if (containerConfig != null) {
                logger.info("Run in container");
                return new ContainerizedTopNExecutor(recipe, activity, containerConfig);
            } else {
                return new TopNRecipeBuiltinExecutor(activity, params);
            }
        default:
            throw new IllegalArgumentException("No engine selected");
        }
    }

    public void run() throws Exception {
        logger.info("Run topn recipe");
        // Logging is wrapped so that params which cannot be serialized only produce an error log
        // and do not stop the run.
        try {
            logger.info("Params: " + JSON.prettyLog(params));
        } catch(Exception e) {
            logger.error("Params could not be printed.", e);
        }

        assert executor != null;
        executor.run();
    }

    /**
     * Relies on init having set the executor.
     */
    public void notifyBeforeAborting() {
       executor.notifyBeforeAborting();        
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipe.topn");
}
