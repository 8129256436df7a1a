/*
 * Lets a geo join recipe take part in a visual SQL pipeline. parseParams creates one geo join
 * helper, loads the params through it and shares their engine params with the base helper; SQL
 * generation reuses that same helper, so it needs parseParams to have run.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.geojoin.GeoJoinRecipeHelper;
import com.daltetra.dip.dataflow.exec.geojoin.GeoJoinRecipePayloadParams;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;

public class GeoJoinRecipePipelineHelper extends VisualSqlRecipePipelineHelper {

    private GeoJoinRecipeHelper geoJoinRecipeHelper;

    private GeoJoinRecipePayloadParams params;

    public GeoJoinRecipePipelineHelper(AuthCtx authCtx, SerializedRecipe recipe, String payload,
            PipelineType pipelineType, JobActivity jobActivity,
            CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        super(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    protected void parseParams() {
        // A new helper is created on each parse, and generateSqlQuery relies on this instance
        // rather than building its own.
        geoJoinRecipeHelper = new GeoJoinRecipeHelper();
        params = geoJoinRecipeHelper.loadParams(payload, recipe);
        this.engineParams = params.engineParams;
    }

    @Override
    protected ContainerExecSelection getContainerSelection() {
        return params.getContainerSelection();
    }

    @Override
    protected String generateSqlQuery(JobActivity activity, SQLDialect dialect) throws Exception {
        // Input datasets are initialized on the helper for this activity and dialect before the
        // SQL is generated from it.
        geoJoinRecipeHelper.initInputDatasets(activity, params, dialect, false);
        return geoJoinRecipeHelper.generateSQL(authCtx, activity, dialect, params, false);
    }

    @Override
    VisualSQLRecipePayloadParams getParams() {
        return params;
    }

}
