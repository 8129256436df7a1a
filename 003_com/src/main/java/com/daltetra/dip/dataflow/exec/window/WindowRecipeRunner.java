/*
 * Runs a window recipe job. setPayload parses the payload into params through WindowRecipeService,
 * generateSQL asks the service for the SQL of a dialect, and initBuiltinExecutor chooses between a
 * containerized stream executor and the built-in window runner. setPayload must come first, since
 * both other methods read params.
 */
package com.daltetra.dip.dataflow.exec.window;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.cde.ContainerizedDSSEngineAble;
import com.daltetra.dip.dataflow.cde.ContainerizedStreamEngineExecutor;
import com.daltetra.dip.dataflow.exec.MultiEngineRecipeRunner;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.server.recipes.WindowRecipeService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.DKULogger;

import org.springframework.beans.factory.annotation.Autowired;

public class WindowRecipeRunner extends MultiEngineRecipeRunner implements ContainerizedDSSEngineAble {
    
    @Autowired
    private WindowRecipeService service;

    @Autowired
    private CDECompatibilityCheckerService cdeCompatibilityCheckerService;

    /**
     * Null until setPayload runs.
     */
    private WindowRecipePayloadParams params;

    /**
     * Set only through setIsRunningInContainer and passed to the compatibility checker when
     * choosing the executor.
     */
    private boolean isRunningInContainer = false;

    public WindowRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void setPayload(String payload) {
        logger.info("SET PAYLOAD: "+payload);
        this.payload = payload;
        // The recipe must already be set, since its model is needed to load the params.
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
        // A null container config means the job runs with the built-in runner. Each executor is
        // initialised before it is stored, so a failing init leaves executor unchanged.
        ContainerExecRuntimeConfig containerConfig = cdeCompatibilityCheckerService.getContainerConfig(isRunningInContainer, authCtxService.getAuthCtx(), activity.warnContext, params.engineParams.containerSelection, recipe.getModel(), payload);
        if (containerConfig != null){
            logger.info("Run in container");

            ContainerizedStreamEngineExecutor containerizedRunner = new ContainerizedStreamEngineExecutor(recipe, activity, containerConfig);
            containerizedRunner.init();

            this.executor = containerizedRunner;
        } else {
            WindowRecipeBuiltinRunner dssRunner = new WindowRecipeBuiltinRunner(activity, params);
            dssRunner.init();
            this.executor = dssRunner;
        }
    }

    private final static DKULogger logger = DKULogger.getLogger("window");
}
