/*
 * Fits a sync recipe into the visual SQL pipeline flow of its base class. Its settings come from
 * the serialized recipe rather than from the payload string, and an engine type stored there
 * overrides the inherited choice. Spark SQL text is generated by the sampling service from the
 * engine params alone. Sync recipes have no visual SQL payload params, so the payload handed back
 * after a pipelineability change is the string this helper was built with.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.sync.SyncRecipeParams;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.SamplingRecipeService;
import com.daltetra.dip.sql.SQLDialect;

import org.springframework.beans.factory.annotation.Autowired;

public class SyncRecipePipelineHelper extends VisualSqlRecipePipelineHelper {

    /**
     * Null until the base initialize autowires this helper, which happens before parseParams and
     * any SQL generation.
     */
    @Autowired
    private SamplingRecipeService samplingService;

    /**
     * Null until parseParams runs; later steps read the container selection, engine type and test
     * flag from it.
     */
    SyncRecipeParams params;

    public SyncRecipePipelineHelper(AuthCtx authCtx, SerializedRecipe recipe, String payload, PipelineType pipelineType, JobActivity jobActivity,
            CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        super(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    protected void parseParams() {
        // Must set engineParams here, because the base initializeForSpark, initializeForSql and
        // initializeForCde all read their pipeline flags from it.
        params = recipe.getParamsAs(SyncRecipeParams.class);
        engineParams = params.engineParams;
    }

    @Override
    protected ContainerExecSelection getContainerSelection() {
        return params.getContainerSelection();
    }

    @Override
    protected void setEngineType() {
        // A non-null engine type in the recipe params wins; only a null falls through to the base
        // rule based on engineType().
        this.engineType = params.engineType;
        if (this.engineType == null) {
            super.setEngineType();
        }
    }

    @Override
    protected boolean forcePipelinableForTests() {
        // Returns false rather than failing when params has not been parsed yet.
        return params != null && params.forcePipelineableForTests;
    }

    @Override
    protected String generateSqlQuery(JobActivity activity, SQLDialect dialect) throws Exception {
        // Only the engine params reach the sampling service, not the whole sync params object.
        return samplingService.generateSQL(activity, dialect, params.engineParams);
    }

    @Override
    VisualSQLRecipePayloadParams getParams() {
        // Nothing in this class reaches this, because getUpdatedPayload below is overridden and
        // never calls getParams.
        throw new IllegalStateException("Sync Recipe has no VisualSQLRecipePayloadParams");
    }

    @Override
    protected String getUpdatedPayload() {
        // The setters still change the shared Spark, SQL or CDE params objects, but the string
        // returned to the caller is the original payload.
        return this.payload;
    }
}
