/*
 * Lets an extract-failed-rows recipe take part in a visual SQL pipeline. parseParams loads the
 * params through the extract service and shares their engine params with the inherited helper;
 * container selection, the exposed params and SQL generation all read that parsed object, so they
 * depend on parseParams having run.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.dataquality.ExtractFailedRowsRecipePayloadParams;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.ExtractFailedRowsRecipeService;
import com.daltetra.dip.sql.SQLDialect;

import org.springframework.beans.factory.annotation.Autowired;

/** Helper to configure pipelineability for Extract failed rows recipes */
public class ExtractFailedRowsRecipePipelineHelper extends VisualSqlRecipePipelineHelper {

    @Autowired
    private ExtractFailedRowsRecipeService extractService;

    private ExtractFailedRowsRecipePayloadParams params;

    public ExtractFailedRowsRecipePipelineHelper(AuthCtx authCtx, SerializedRecipe recipe, String payload,
            PipelineType pipelineType, JobActivity jobActivity,
            CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        super(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    protected void parseParams() {
        params = extractService.loadParams(payload, recipe);

        // Copied onto the inherited field so the base helper works with the same engine params
        // this recipe was loaded with.
        this.engineParams = params.engineParams;
    }

    @Override
    protected ContainerExecSelection getContainerSelection() {
        return params.getContainerSelection();
    }

    @Override
    protected String generateSqlQuery(JobActivity activity, SQLDialect dialect) throws Exception {
        // The query comes from the extract service, built from the activity, target dialect and
        // parsed params; this class adds no SQL of its own.
        return extractService.generateSQL(activity, dialect, params);
    }

    @Override
    VisualSQLRecipePayloadParams getParams() {
        return params;
    }

}
