/*
 * Runs a pivot recipe job by choosing an execution engine and delegating to a matching pivot
 * executor. setPayload must come first because init asserts that params exist, and init must
 * finish before run because run asserts that an executor exists. setIsRunningInContainer only has
 * an effect when it is called before init, since the container decision is made while the executor
 * is built. Aborting is forwarded to the executor once one exists.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.cde.ContainerizedDSSEngineAble;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.common.RecipeConfigUtils;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.PivotRecipeService;
import com.daltetra.dip.server.recipes.ServiceUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.JSON;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class PivotRecipeRunner implements AbortableRecipeRunner, RecipeRunner, RecipeRunnerWithPayload, ContainerizedDSSEngineAble {

    @Autowired private PivotRecipeService service;
    @Autowired private JobAuthCtxService authCtxService;
    @Autowired private VisualSQLRecipesBaseService visualSQLRecipesBaseService;
    @Autowired private CDECompatibilityCheckerService cdeCompatibilityCheckerService;

    private final JobActivity activity;
    private final FlowRecipe recipe;
    private PivotRecipePayloadParams params;
    private PivotRecipeExecutor executor;
    private String payload;
    private boolean isRunningInContainer;

    public PivotRecipeRunner(JobActivity activity) {
        this.activity = activity;
        // The activity's subgraph must be a RecipeRunnableSubgraph, otherwise the cast fails.
        this.recipe = ((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe();
        this.activity.initStatus();
    }

    @Override
    public void setPayload(String payload) {
        this.payload = payload;
        // The raw payload is kept as well, because the status computer and the container
        // configuration in getExecutor read it again.
        this.params = (PivotRecipePayloadParams) service.loadParams(payload, recipe.getModel());
    }

    @Override
    public void setIsRunningInContainer() {
        this.isRunningInContainer = true;
    }

    @Override
    public void init() throws Exception {
        assert params != null;
        PivotRecipeStatusComputer.PivotRecipeStatus status = new PivotRecipeStatusComputer.PivotRecipeStatus();
        PivotRecipeStatusComputer.checkParamsNoColumns(params, status);
        // Engine preferences are resolved from the project, the recipe type and the params' own
        // preferences, and are then used by selectEngine.
        RecipeEnginesPreferenceConfig repc = new RecipeConfigUtils().getResolvedPreferenceConfig(
                recipe.getProjectKey(),
                this.recipe.getModel().type,
                params.enginesPreferences);
        this.visualSQLRecipesBaseService.initEngines(authCtxService.getAuthCtx(), activity, status, recipe.getProjectKey());
        this.visualSQLRecipesBaseService.selectEngine(authCtxService.getAuthCtx(), activity, params.engineType, status, recipe.getModel().type, repc);

        SQLDialect dialect = this.visualSQLRecipesBaseService.getDialect(authCtxService.getAuthCtx(), activity, status.getSelectedSQLBasedEngine());
        PivotRecipeStatusComputer.checkParamsColumns(params, status, dialect);

        if (status.isInvalid()) {
            throw new IllegalArgumentException("Invalid params " + status.gatherAllMessages().report());
        }
        recipe.validateExactly1Source();
        this.executor = getExecutor();
        logger.info("Using executor: " + this.executor.getClass().getName());
        this.executor.init();
    }

    private PivotRecipeExecutor getExecutor() throws Exception {
        AuthCtx authCtx = authCtxService.getAuthCtx();
        PivotRecipeStatusComputer dc = new PivotRecipeStatusComputer(recipe.getModel(), payload);
        // A separate, fast status that ignores partitions is computed here. The executor's engine
        // comes from this status, not from the status built in init.
        PivotRecipeStatusComputer.PivotRecipeStatus recipeStatus = dc.fastStatusIgnorePartitions(authCtx);
        VisualSQLRecipesBaseService.SQLBasedEngineStatus engineToUse = (VisualSQLRecipesBaseService.SQLBasedEngineStatus)recipeStatus.selectedEngine;
        logger.info("Selected engine: " + engineToUse.type);

        // if the user did not explicitly ask for Spark, fall back to another engine when needed
        if(params.engineType == null && engineToUse.type.equals("SPARK")) {
            // The fallback only applies when params.engineType is null, so an engine explicitly
            // set in the params is kept.
            engineToUse = (VisualSQLRecipesBaseService.SQLBasedEngineStatus) ServiceUtils.fallbackSparkEngineIfNeeded(authCtx, activity, recipe.getProjectKey(), recipe.getType(), recipeStatus.engines, engineToUse);
        }
        // Recorded after any fallback, so the activity summary shows the engine that actually
        // runs.
        JobContext.getCurrentActivitySummary().engineType = engineToUse.type;

        switch(engineToUse.type) {
            case "SQL": return new PivotRecipeSQLExecutor(engineToUse, activity, params);
            case "SPARK": return new PivotRecipeSparkExecutor(engineToUse, activity, params, params.engineParams.sparkSQL);
            case "IMPALA": return new PivotRecipeImpalaExecutor(engineToUse, activity, params, params.engineParams.impala);
            case "HIVE": return new PivotRecipeHiveExecutor(engineToUse, activity, params, params.engineParams.hive);
            case "DSS": {
                // A non-null container configuration sends the built-in engine into a container.
                // Otherwise the pivot runs in-process.
                ContainerExecRuntimeConfig containerConfig = cdeCompatibilityCheckerService.getContainerConfig(isRunningInContainer, authCtxService.getAuthCtx(), this.activity.warnContext, params.engineParams.containerSelection, recipe.getModel(), payload);
                if (containerConfig != null) {
                    logger.info("Run in container");
                    return new ContainerizedPivotExecutor(recipe, activity, containerConfig);
                } else {
                    return new PivotRecipeBuiltinExecutor(engineToUse, activity, params);
                }
            }
            // Any engine type without a matching executor ends the job here.
            default:
                throw new IllegalArgumentException("No engine selected");
        }
    }

    @Override
    public void run() throws Exception {
        logger.info("Run pivot recipe");
        try {
            // Failures while printing the params are only logged, so they cannot stop the run.
            logger.info("Params: " + JSON.prettyLog(params));
        } catch (Exception e) {
            logger.error("Params could not be printed.", e);
        }
        assert this.executor != null;
        this.executor.run();
    }

    private static final Logger logger = Logger.getLogger("dku.recipe.pivot");

    @Override
    public void notifyBeforeAborting() {
        // Before init has built an executor there is nothing to abort, so the call does nothing.
        if (this.executor != null) {
            this.executor.notifyBeforeAborting();
        }
    }
}
