/*
 * Fits a vertical-stack recipe into the visual SQL pipeline flow. The stack service parses the
 * payload into params that supply the engine settings and container selection. The same service
 * turns the activity, dialect and params into the Spark SQL query. The base class serializes these
 * params back to JSON when the pipeline flags change.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipeService;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;

import org.springframework.beans.factory.annotation.Autowired;

public class VStackRecipePipelineHelper extends VisualSqlRecipePipelineHelper {

    @Autowired
    private VStackRecipeService vstackService;

    private VStackRecipePayloadParams params;

    public VStackRecipePipelineHelper(AuthCtx authCtx, SerializedRecipe recipe, String payload, PipelineType pipelineType, JobActivity jobActivity,
            CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        super(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    protected void parseParams() {
        // Must also fill engineParams, because the base engine initializers read their pipeline
        // flags from it right after this call.
        this.params = vstackService.loadParams(payload, recipe);
        this.engineParams = params.engineParams;
    }

    @Override
    protected ContainerExecSelection getContainerSelection() {
        return params.getContainerSelection();
    }

    @Override
    protected String generateSqlQuery(JobActivity activity, SQLDialect dialect) throws Exception {
        // Passes false as the last argument, whereas the window helper passes true to its own
        // service.
        return vstackService.generateSQL(activity, dialect, params, false);
    }

    @Override
    VisualSQLRecipePayloadParams getParams() {
        return params;
    }
}
