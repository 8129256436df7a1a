/*
 * Runs a geo join job either by generating SQL for a SQL engine or by building an in-process or
 * containerized executor. setPayload must run first, since both paths read the params it loads.
 * The service and compatibility checker are injected into fields by Spring, so the runner must be
 * autowired before use. Each path initializes the helper's input datasets before using it.
 */
package com.daltetra.dip.dataflow.exec.geojoin;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.cde.ContainerizedDSSEngineAble;
import com.daltetra.dip.dataflow.cde.ContainerizedStreamEngineExecutor;
import com.daltetra.dip.dataflow.exec.MultiEngineRecipeRunner;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.DKULogger;

import org.springframework.beans.factory.annotation.Autowired;

public class GeoJoinRecipeRunner extends MultiEngineRecipeRunner implements ContainerizedDSSEngineAble {
    /**
     * Field injection: the constructor does not set these, so they stay null until this runner is
     * autowired.
     */
    @Autowired
    private GeoJoinRecipeService service;

    @Autowired
    private CDECompatibilityCheckerService cdeCompatibilityCheckerService;

    private final GeoJoinRecipeHelper helper = new GeoJoinRecipeHelper();
    protected GeoJoinRecipePayloadParams params;

    /**
     * Stays false unless setIsRunningInContainer is called. It is passed to the container config
     * lookup in initBuiltinExecutor.
     */
    private boolean isRunningInContainer = false;

    public GeoJoinRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void setPayload(String payload) {
        // Logs the full payload at info level.
        logger.info("SET PAYLOAD: " + payload);
        this.payload = payload;
        // Needs recipe to be set already, since its model is part of parsing.
        this.params = service.loadParams(payload, recipe.getModel());
    }

    @Override
    public void setIsRunningInContainer() {
        isRunningInContainer = true;
    }

    @Override
    protected String generateSQL(SQLDialect dialect) throws Exception {
        // The status is recomputed from the payload to learn which SQL engine was chosen, because
        // column lowercasing depends on it.
        VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine = new GeoJoinRecipeStatusComputer(recipe.getModel(), payload)
                .fastStatusIgnorePartitions(authCtxService.getAuthCtx())
                .getSelectedSQLBasedEngine();

        boolean mustLowerCaseColumnsNames = visualRecipesBaseService.mustLowerCaseColumnsNames(params, selectedEngine);
        // A null dialect counts as case-sensitive. Example: if lowercasing is not forced but the
        // dialect reports case-insensitive columns, the result is still true.
        boolean caseInsensitive = mustLowerCaseColumnsNames || (dialect != null && dialect.hasCaseInsensitiveColumns());
        // Input datasets must be set up with the final case rule before SQL is generated from
        // them.
        helper.initInputDatasets(activity, params, dialect, caseInsensitive);
        return helper.generateSQL(authCtxService.getAuthCtx(), activity, dialect, params, mustLowerCaseColumnsNames);
    }


    @Override
    protected void initBuiltinExecutor(VisualSQLRecipesBaseService.SQLBasedEngineStatus engine) throws Exception {
        ContainerExecRuntimeConfig containerConfig = cdeCompatibilityCheckerService.getContainerConfig(isRunningInContainer,
                authCtxService.getAuthCtx(), activity.warnContext, params.engineParams.containerSelection, recipe.getModel(), payload);
        // A non-null config means the job runs in a container; null means it runs in this process.
        if (containerConfig != null) {
            logger.info("Run in container");
            ContainerizedStreamEngineExecutor containerizedRunner = new ContainerizedStreamEngineExecutor(recipe, activity, containerConfig);
            // The executor is initialized before it is assigned, so executor never holds an
            // uninitialized container runner.
            containerizedRunner.init();
            executor = containerizedRunner;
        } else {
            GeoJoinRecipeBuiltinRunner dssRunner = new GeoJoinRecipeBuiltinRunner(activity);
            // Hands over the already parsed params object itself, not a reparsed copy.
            dssRunner.params = params;
            // Created with new, so it must be autowired by hand to get its injected fields.
            SpringUtils.getInstance().autowire(dssRunner);
            // No dialect and case-sensitive matching, since no SQL is generated on this path.
            helper.initInputDatasets(activity, params, null, false);
            helper.initAliases(dssRunner.params, false);
            executor = dssRunner;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.geojoin");

}
