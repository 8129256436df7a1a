/*
 * Runs the Sort recipe by choosing, when the executor is set up, between a containerized stream
 * executor and the built-in sort runner. setPayload must be called first: it stores the raw
 * payload and parses it into params, which generateSQL, the container lookup and the built-in
 * runner all read. setIsRunningInContainer only raises a flag that is later handed to the
 * container-config lookup. SQL generation is delegated to the Sort recipe service with its final
 * flag set to false.
 */
package com.daltetra.dip.dataflow.exec.sort;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.cde.ContainerizedDSSEngineAble;
import com.daltetra.dip.dataflow.cde.ContainerizedStreamEngineExecutor;
import com.daltetra.dip.dataflow.exec.MultiEngineRecipeRunner;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.server.recipes.SortRecipeService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.DKULogger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runner for the Sort recipe.
 */
public class SortRecipeRunner extends MultiEngineRecipeRunner implements ContainerizedDSSEngineAble {

    @Autowired private SortRecipeService service;
    @Autowired private CDECompatibilityCheckerService cdeCompatibilityCheckerService;

    private SortRecipePayloadParams params;
    /**
     * Stays false unless setIsRunningInContainer is called; its only reader is the
     * container-config lookup in initBuiltinExecutor.
     */
    private boolean isRunningInContainer = false;

    public SortRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void setPayload(String payload){
        logger.info("SET PAYLOAD: " + payload);
        this.payload = payload;
        this.params = service.loadParams(payload, recipe.getModel());
    }

    @Override
    protected String generateSQL(SQLDialect dialect) throws Exception {
        return service.generateSQL(activity, dialect, params, false);
    }

    @Override
    public void setIsRunningInContainer() {
        this.isRunningInContainer = true;
    }
    @Override
    protected void initBuiltinExecutor(VisualSQLRecipesBaseService.SQLBasedEngineStatus engine) throws Exception {
        // A non-null config means the recipe is to run in a container. Both the parsed container
        // selection and the raw payload are passed, so setPayload must have run before this call.
        ContainerExecRuntimeConfig containerConfig = cdeCompatibilityCheckerService.getContainerConfig(isRunningInContainer, authCtxService.getAuthCtx(), activity.warnContext, params.engineParams.containerSelection, recipe.getModel(), payload);
        if (containerConfig != null) {
            logger.info("Run in container");
            ContainerizedStreamEngineExecutor containerizedRunner = new ContainerizedStreamEngineExecutor(recipe, activity, containerConfig);
            containerizedRunner.init();
            this.executor = containerizedRunner;
        } else {
            // The built-in path receives the already parsed params rather than the payload string.
            SortRecipeBuiltinRunner dssRunner = new SortRecipeBuiltinRunner(activity, params);
            dssRunner.init();
            this.executor = dssRunner;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sort");

}
