/*
 * Runs a grouping recipe. setPayload parses the params that the other methods read, so it has to
 * come first. initBuiltinExecutor chooses the executor: a containerized stream executor when a
 * container configuration is returned, otherwise an H2-based runner for query-based engines or the
 * built-in runner. generateSQL hands the params to the service.
 */
package com.daltetra.dip.dataflow.exec.grouping;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.cde.ContainerizedDSSEngineAble;
import com.daltetra.dip.dataflow.cde.ContainerizedStreamEngineExecutor;
import com.daltetra.dip.dataflow.exec.MultiEngineRecipeRunner;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.server.recipes.GroupingRecipeService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.DKULogger;

import org.springframework.beans.factory.annotation.Autowired;

public class GroupingRecipeRunner extends MultiEngineRecipeRunner implements ContainerizedDSSEngineAble {
    @Autowired
    private GroupingRecipeService service;

    @Autowired
    private CDECompatibilityCheckerService cdeCompatibilityCheckerService;

    private GroupingRecipePayloadParams params;
    private boolean isRunningInContainer = false;

    public GroupingRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void setPayload(String payload) {
        // The full payload is written to the log at info level.
        logger.info("SET PAYLOAD: " + payload);
        this.payload = payload;
        // Reads the model from the inherited recipe, which has to be set before this call.
        this.params = service.loadParams(payload, recipe.getModel());
    }

    @Override
    public void setIsRunningInContainer() {
        // Only ever turns the flag on; it is passed to the container configuration lookup.
        this.isRunningInContainer = true;
    }

    @Override
    protected String generateSQL(SQLDialect dialect) throws Exception {
        return service.generateSQL(activity, dialect, false, params, false);
    }

    @Override
    protected void initBuiltinExecutor(VisualSQLRecipesBaseService.SQLBasedEngineStatus engine) throws Exception {
        // A non-null configuration takes priority over the engine choice below, and init runs
        // before the executor is stored.
        var container_config = cdeCompatibilityCheckerService.getContainerConfig(isRunningInContainer, authCtxService.getAuthCtx(), activity.warnContext, params.engineParams.containerSelection, recipe.getModel(), payload);
        if (container_config != null) {
            logger.info("Run in container");
            var containerizedRunner = new ContainerizedStreamEngineExecutor(recipe, activity, container_config);
            containerizedRunner.init();
            this.executor = containerizedRunner;
            return;
        }
        // queryBased selects the H2 runner; any other engine gets the built-in runner, both
        // sharing the parsed params.
        if (engine.queryBased) {
            H2GroupingRecipeRunner h2Runner = new H2GroupingRecipeRunner(activity, params);
            h2Runner.init();
            this.executor = h2Runner;
        } else {
            GroupingRecipeBuiltinRunner dssRunner = new GroupingRecipeBuiltinRunner(activity, params);
            dssRunner.init();
            this.executor = dssRunner;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.group");
}
