/*
 * Runs the extract-failed-rows recipe inside the multi-engine runner framework. setPayload loads
 * the params that generateSQL and initBuiltinExecutor both read, so it has to be called before
 * either. For the built-in engine, the compatibility checker decides between a containerized
 * stream executor and a local ExtractFailedRowsRecipeBuiltinRunner. SQL generation is delegated to
 * ExtractFailedRowsRecipeService.
 */
package com.daltetra.dip.dataflow.exec.dataquality;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.cde.ContainerizedDSSEngineAble;
import com.daltetra.dip.dataflow.cde.ContainerizedStreamEngineExecutor;
import com.daltetra.dip.dataflow.exec.MultiEngineRecipeRunner;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.server.recipes.ExtractFailedRowsRecipeService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.DKULogger;

import org.springframework.beans.factory.annotation.Autowired;

public class ExtractFailedRowsRecipeRunner extends MultiEngineRecipeRunner implements ContainerizedDSSEngineAble {
    private final static DKULogger logger = DKULogger.getLogger("dku.recipes.dataquality");

    @Autowired
    private ExtractFailedRowsRecipeService service;

    @Autowired
    private CDECompatibilityCheckerService cdeCompatibilityCheckerService;

    private ExtractFailedRowsRecipePayloadParams params;

    /**
     * Stays false unless setIsRunningInContainer is called, and is passed to the container config
     * lookup.
     */
    private boolean isRunningInContainer = false;

    public ExtractFailedRowsRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void setPayload(String payload) {
        // The full payload is written to the log.
        logger.info("SET PAYLOAD: " + payload);
        this.payload = payload;
        // The raw payload is kept as well as the parsed params, because the container config
        // lookup takes the payload string.
        params = service.loadParams(payload, recipe.getModel());
    }

    @Override
    public void setIsRunningInContainer() {
        this.isRunningInContainer = true;
    }

    @Override
    protected String generateSQL(SQLDialect dialect) throws Exception {
        return service.generateSQL(activity, dialect, params);
    }

    @Override
    protected void initBuiltinExecutor(VisualSQLRecipesBaseService.SQLBasedEngineStatus engine) throws Exception {

        // A non-null config means the recipe runs in a container. Null means it runs locally in
        // the branch below.
        ContainerExecRuntimeConfig containerConfig = cdeCompatibilityCheckerService.getContainerConfig(
                isRunningInContainer,
                authCtxService.getAuthCtx(),
                activity.warnContext,
                params.engineParams.containerSelection,
                recipe.getModel(),
                payload
        );

        if (containerConfig != null) {
            logger.info("Run in container");
            ContainerizedStreamEngineExecutor containerizedRunner = new ContainerizedStreamEngineExecutor(
                    this.recipe, this.activity, containerConfig);
            // Each executor is initialised before it is installed as this runner's executor.
            containerizedRunner.init();
            this.executor = containerizedRunner;
        } else {
            ExtractFailedRowsRecipeBuiltinRunner dssRunner = new ExtractFailedRowsRecipeBuiltinRunner(activity, params);
            dssRunner.init();
            this.executor = dssRunner;
        }
    }

}
