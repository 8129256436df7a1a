/*
 * Pipeline helper for sort recipes on the visual SQL base. The sort service parses the params from
 * the payload and also generates the SQL query from them.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.sort.SortRecipePayloadParams;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.SortRecipeService;
import com.daltetra.dip.sql.SQLDialect;

import org.springframework.beans.factory.annotation.Autowired;

public class SortRecipePipelineHelper extends VisualSqlRecipePipelineHelper {

    @Autowired
    private SortRecipeService sortService;

    private SortRecipePayloadParams params;

    public SortRecipePipelineHelper(AuthCtx authCtx, SerializedRecipe recipe, String payload, RecipePipelineHelper.PipelineType pipelineType, JobActivity jobActivity, CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        super(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    protected void parseParams() {
        // Unlike sampling, params come from the payload rather than the recipe definition;
        // sortService must already be injected when this runs.
        params = sortService.loadParams(this.payload, this.recipe);
        engineParams = params.engineParams;
    }

    @Override
    protected ContainerExecSelection getContainerSelection() {
        return params.getContainerSelection();
    }

    @Override
    protected String generateSqlQuery(JobActivity activity, SQLDialect dialect) throws Exception {
        // The whole parsed params object goes to the service, with the final argument fixed to
        // true.
        return sortService.generateSQL(activity, dialect, params, true);
    }

    @Override
    VisualSQLRecipePayloadParams getParams() {
        // The parsed sort params are already the visual SQL payload params the parent helper asks
        // for, so they are returned directly.
        return params;
    }
}
