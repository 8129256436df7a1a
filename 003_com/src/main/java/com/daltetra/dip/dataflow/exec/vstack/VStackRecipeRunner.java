/*
 * Runs the stack recipe. setPayload parses the payload into params through the service, and both
 * generateSQL and initBuiltinExecutor read those params, so setPayload has to be called first.
 * initBuiltinExecutor warns about distinct filters that may not be honoured, then uses a
 * containerized executor when the compatibility service returns a container config, or otherwise a
 * built-in runner that shares the same params object.
 */
package com.daltetra.dip.dataflow.exec.vstack;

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

public class VStackRecipeRunner extends MultiEngineRecipeRunner implements ContainerizedDSSEngineAble {

    @Autowired
    private VStackRecipeService service;
    @Autowired
    private CDECompatibilityCheckerService cdeCompatibilityCheckerService;

    protected VStackRecipePayloadParams params;

    public VStackRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void setPayload(String payload) {
        logger.info("SET PAYLOAD: " + payload);
        this.payload = payload;
        // Needs the recipe to be set already, since its model is passed to loadParams.
        this.params = service.loadParams(payload, recipe.getModel());
    }

    @Override
    protected String generateSQL(SQLDialect dialect) throws Exception {
        return service.generateSQL(activity, dialect, params, false);
    }

    /**
     * Set only through setIsRunningInContainer and passed to getContainerConfig, which tells the
     * check that this runner is already a containerized subprocess.
     */
    private boolean isRunningInContainer = false;

    /**
     * Tell the runner it is running as containerized subprocess
     */
    @Override
    public void setIsRunningInContainer() {
        isRunningInContainer = true;
    }

    @Override
    protected void initBuiltinExecutor(VisualSQLRecipesBaseService.SQLBasedEngineStatus engine) throws Exception {
        // These checks only add warnings; execution goes on and rows are not deduplicated.
        if (params.postFilter != null && params.postFilter.distinct) {
            activity.warnContext.addWarning(null, "'Distinct' option in post-filter is not available for this type of datasets. Rows will not be deduplicated.", logger);
        }
        for (VStackRecipePayloadParams.InputDesc vi: params.virtualInputs) {
            if (vi.preFilter != null && vi.preFilter.distinct) {
                // One warning is added for each input that has a distinct pre-filter, so several
                // inputs give several identical warnings.
                activity.warnContext.addWarning(null, "'Distinct' option in pre-filter may be skipped with these input datasets, check the output.", logger);
            }
        }

        ContainerExecRuntimeConfig containerConfig = cdeCompatibilityCheckerService.getContainerConfig(isRunningInContainer, authCtxService.getAuthCtx(),
                activity.warnContext, params.engineParams.containerSelection, recipe.getModel(), payload);
        // A null config means the recipe runs with the built-in executor in this process.
        if (containerConfig != null) {
            logger.info("Run in container");
            ContainerizedStreamEngineExecutor containerizedRunner = new ContainerizedStreamEngineExecutor(recipe, activity, containerConfig);
            // The executor is initialized before it is installed as this runner's executor.
            containerizedRunner.init();
            this.executor = containerizedRunner;
        } else {
            VStackRecipeBuiltinRunner dssRunner = new VStackRecipeBuiltinRunner(activity);
            dssRunner.params = params;
            // The runner is created with new, so Spring injection has to be triggered by hand;
            // params are set directly because its own payload is never loaded.
            SpringUtils.getInstance().autowire(dssRunner);
            this.executor = dssRunner;
        }

    }

    static DKULogger logger = DKULogger.getLogger("dku.recipes.vstack");
}
