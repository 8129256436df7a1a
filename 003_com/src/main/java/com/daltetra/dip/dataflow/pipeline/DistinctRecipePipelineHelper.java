/*
 * Prepares a distinct recipe for a visual SQL pipeline by reusing the grouping service.
 * parseParams filters the distinct payload into the grouping params form and stores those params
 * and their engine params on the helper; container selection and SQL generation then read them, so
 * parseParams must run first.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.distinct.DistinctRecipeMeta;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.GroupingRecipeService;
import com.daltetra.dip.sql.SQLDialect;

import org.springframework.beans.factory.annotation.Autowired;

public class DistinctRecipePipelineHelper extends VisualSqlRecipePipelineHelper {

    @Autowired
    private GroupingRecipeService groupingService;

    private GroupingRecipePayloadParams params;

    public DistinctRecipePipelineHelper(AuthCtx authCtx, SerializedRecipe recipe, String payload,
            PipelineType pipelineType, JobActivity jobActivity,
            CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        super(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    protected void parseParams() {
        // The payload is filtered before loading, so the params come back as grouping params and
        // the rest of this class handles them like a grouping recipe.
        params = groupingService.loadParams(DistinctRecipeMeta.filterPayload(payload), recipe);

        this.engineParams = params.engineParams;
    }

    @Override
    protected ContainerExecSelection getContainerSelection() {
        return params.getContainerSelection();
    }

    @Override
    protected String generateSqlQuery(JobActivity activity, SQLDialect dialect) throws Exception {
        return groupingService.generateSQL(activity, dialect, false, params, true);
    }

    @Override
    VisualSQLRecipePayloadParams getParams() {
        return params;
    }

}
