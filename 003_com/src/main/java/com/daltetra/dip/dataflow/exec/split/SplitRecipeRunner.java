/*
 * Runs a split recipe as one flow job step. The constructor takes the recipe from the activity's
 * subgraph, setPayload parses the payload into params, init validates and picks an executor, and
 * run hands the work to that executor. The executor is chosen from a fast, partition-ignoring
 * status computed over the recipe model and raw payload, with an optional Spark fallback, and the
 * engine type maps to a MySQL, SQL, Spark, Impala, Hive, containerized or stream executor.
 * setPayload must come before init, which asserts params are set, and init must come before run or
 * notifyBeforeAborting, which both use the executor field.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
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
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.ServiceUtils;
import com.daltetra.dip.server.recipes.SplitRecipeService;
import com.daltetra.dip.sql.MySQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.JSON;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SplitRecipeRunner implements FlowRunnable, RecipeRunner, RecipeRunnerWithPayload, ContainerizedDSSEngineAble, AbortableRecipeRunner {

    @Autowired private SplitRecipeService service;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired protected VisualSQLRecipesBaseService visualSQLService;
    @Autowired private JobAuthCtxService authCtxService;
    @Autowired private CDECompatibilityCheckerService cdeCompatibilityCheckerService;

    private JobActivity activity;
    private FlowRecipe recipe;
    private SplitRecipePayloadParams params;
    private SplitRecipeExecutor executor;
    private String payload;
    /**
     * Set only by setIsRunningInContainer and read only when the DSS engine asks for a container
     * config, so it must be set before init to have any effect.
     */
    private boolean isRunningInContainer;

    public SplitRecipeRunner(JobActivity activity) {
        this.activity = activity;
        this.recipe = ((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe();
    
        this.activity.initStatus();
    }

    @Override
    public void setPayload(String payload) {
        this.payload = payload;
        // Params are parsed again on every payload change, so they stay in step with the raw
        // payload string that the status computer and container lookup read on their own.
        params = service.loadParams(payload, activity, recipe.getProjectKey());
    }

    @Override
    public void setIsRunningInContainer() {
        this.isRunningInContainer = true;
    }

    @Override
    public void init() throws Exception {
        // The assert only fires when assertions are enabled; without them a missing payload fails
        // on params.check() instead.
        assert params != null;

        params.check();
        recipe.validateExactly1Source();

        // Schema propagation may return an updated payload, and setPayload then parses it again so
        // executor selection sees the propagated version; a null result or a null payload keeps
        // the current params.
        SerializedRecipe.SerializedRecipeAndPayload srp = new PreRunSchemaPropagationHandler(activity, recipe).propagateIfNeeded();
        if (srp != null && srp.payload != null) {
            setPayload(srp.payload);
        }

        this.executor = getExecutor();
        logger.info("Using executor: " + executor.getClass().getName());
        executor.init();
    }

    private SplitRecipeExecutor getExecutor() throws Exception {
        AuthCtx authCtx = authCtxService.getAuthCtx();

        // Engine status comes from the recipe model and the raw payload rather than the parsed
        // params, and partitions are ignored.
        SplitRecipeStatusComputer sc = new SplitRecipeStatusComputer(recipe.getModel(), payload);
        SplitRecipeStatusComputer.SplitRecipeStatus recipeStatus = sc.fastStatusIgnorePartitions(authCtx);
        RecipeEngineStatus engineToUse = recipeStatus.selectedEngine;
        logger.info("Selected engine: " + engineToUse.label);

        // The fallback applies only when the user pinned no engine and the automatic choice is
        // Spark; ServiceUtils may then swap in another engine from the computed list.
        if (params.engineType == null && engineToUse.type.equals("SPARK")) {
            engineToUse = ServiceUtils.fallbackSparkEngineIfNeeded(authCtx, activity, recipe.getProjectKey(), recipe.getType(), recipeStatus.engines, engineToUse);
        }
        // The engine type is written to the activity summary before the selectability check, so
        // the summary holds it even when the job then fails here.
        JobContext.getCurrentActivitySummary().engineType = engineToUse.type;

        if (!engineToUse.isSelectable) {
            throw new Exception("No allowed engine could be selected");
        }

        boolean mustLowerCaseColumns = false;

        // Only SQL-based engine statuses can require lowercased column names; every other engine
        // keeps mustLowerCaseColumns false.
        if (engineToUse instanceof VisualSQLRecipesBaseService.SQLBasedEngineStatus sqlEngine) {
            mustLowerCaseColumns = visualSQLService.mustLowerCaseColumnsNames(params, sqlEngine);
        }

        switch (engineToUse.type) {
            case "SQL":
                SQLDialect engineDialect = visualSQLService.getDialect(authCtxService.getAuthCtx(), activity, recipeStatus.selectedEngine);
                // MySQL dialects get their own executor; any other dialect uses the generic SQL
                // executor.
                if (engineDialect instanceof MySQLDialect) {
                    return new SplitRecipeMySQLExecutor(activity, params, mustLowerCaseColumns, engineDialect);
                } else {
                    return new SplitRecipeSQLExecutor(activity, params, mustLowerCaseColumns, engineDialect);
                }
            case "SPARK":
                return new SplitRecipeSparkExecutor(activity, params, params.engineParams.sparkSQL, mustLowerCaseColumns);
            case "IMPALA":
                return new SplitRecipeImpalaExecutor(activity, params, params.engineParams.impala, mustLowerCaseColumns);
            case "HIVE":
                return new SplitRecipeHiveExecutor(activity, params, params.engineParams.hive, mustLowerCaseColumns);
            case "DSS":
                ContainerExecRuntimeConfig containerConfig = cdeCompatibilityCheckerService.getContainerConfig(isRunningInContainer, authCtxService.getAuthCtx(), activity.warnContext, params.engineParams.containerSelection, recipe.getModel(), payload);

                // A non-null container config sends the DSS engine to the containerized executor,
                // built from the recipe and activity rather than params; null keeps the local
                // stream executor.
                if(containerConfig != null) {
                	logger.info("Run in container");
                    return new ContainerizedSplitExecutor(recipe, activity,  containerConfig);
                }

                return new SplitRecipeStreamExecutor(activity, params, mustLowerCaseColumns);
            default:
                // Any engine type outside the five cases above stops the job here.
                throw new IllegalArgumentException("No engine selected");
        }
    }

    @Override
    public void run() throws Exception {
        logger.info("Run split recipe");
        // Printing params is wrapped so a serialization failure only logs an error and never stops
        // the run.
        try {
            logger.info("Params: " + JSON.prettyLog(params));
        } catch (Exception e) {
            logger.error("Params could not be printed.", e);
        }

        assert executor != null;
        executor.run();
    }

    @Override
    public void notifyBeforeAborting() {
        // Delegates to the executor, so this needs init to have run first.
        executor.notifyBeforeAborting();
    }

    private static Logger logger = Logger.getLogger("dku.recipe.split");

}
