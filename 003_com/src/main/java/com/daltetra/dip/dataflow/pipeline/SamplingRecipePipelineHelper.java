/*
 * Pipeline helper for sampling recipes, built on the visual SQL helper. Params come from the
 * recipe definition, and the sampling service generates the SQL from the selection plus a filter
 * read from the payload. The payload is never rewritten.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.sampling.SamplingRecipeMeta;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.SamplingRecipeService;
import com.daltetra.dip.sql.SQLDialect;

import org.springframework.beans.factory.annotation.Autowired;

public class SamplingRecipePipelineHelper extends VisualSqlRecipePipelineHelper {

    @Autowired
    private SamplingRecipeService samplingService;

    private SamplingRecipeMeta.SamplingRecipeParams params;

    public SamplingRecipePipelineHelper(AuthCtx authCtx, SerializedRecipe recipe, String payload, RecipePipelineHelper.PipelineType pipelineType, JobActivity jobActivity, CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        super(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    protected void parseParams() {
        // Reads the params from the recipe itself, not from the payload, and exposes their engine
        // params to the parent helper.
        params = recipe.getParamsAs(SamplingRecipeMeta.SamplingRecipeParams.class);
        engineParams = params.engineParams;
    }

    @Override
    protected ContainerExecSelection getContainerSelection() {
        return params.getContainerSelection();
    }

    @Override
    protected void setEngineType() {
        // An engine type set explicitly in the params wins; only when it is null does the parent's
        // lookup decide.
        engineType = params.engineType;
        if (engineType == null) {
            super.setEngineType();
        }
    }

    @Override
    protected String generateSqlQuery(JobActivity jobActivity, SQLDialect dialect) throws Exception {
        // The filter is loaded from the payload on each call and combined with the sampling
        // selection from the params.
        FilterDesc filterDesc = samplingService.loadParams(this.payload, this.recipe);
        return samplingService.generateSQL(jobActivity, dialect, params.selection, filterDesc, params.engineParams);
    }


    @Override
    VisualSQLRecipePayloadParams getParams() {
        // Sampling params are not visual SQL payload params, so every call to this method fails
        // for sampling recipes.
        throw new IllegalStateException("Sampling Recipe has no VisualSQLRecipePayloadParams");
    }

    @Override
    protected String getUpdatedPayload() {
        return this.payload;
    }
}
