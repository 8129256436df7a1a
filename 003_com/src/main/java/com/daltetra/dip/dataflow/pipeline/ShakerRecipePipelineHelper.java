/*
 * Pipeline helper for shaker recipes. initialize parses the params and settles the engine type,
 * falling back to the computed engine when none is set. Each initializeFor* hook keeps the params
 * block for its pipeline type and copies its start and merge flags. SQL pipelines get their query
 * from the SQL translator, with UDF setup and teardown queries when PrepareSnowflakeUDFUtils
 * allows it for the connection. Spark pipelines get an element from the Spark definition builder.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.CDEPipelineRecipeParams;
import com.daltetra.dip.recipes.SqlPipelineRecipeParams;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.recipes.shaker.ShakerRecipeParams;
import com.daltetra.dip.recipes.shaker.ShakerSparkRecipeDefBuilder;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.processors.PrepareSnowflakeUDFUtils;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.shaker.sql.ShakerSQLTranslator;
import com.daltetra.dip.shaker.sql.SqlQueryWithSchemaBuilder;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class ShakerRecipePipelineHelper extends RecipePipelineHelper{

    ShakerRecipeParams params;

    /**
     * Only the block matching the pipeline type is assigned and the other two stay null, so the
     * methods that read sparkParams assume a SPARK helper.
     */
    private ShakerRecipeParams.SparkParams sparkParams;
    private SqlPipelineRecipeParams sqlPipelineParams;
    private CDEPipelineRecipeParams cdePipelineParams;
    private String engineType;

    public ShakerRecipePipelineHelper(AuthCtx authCtx, SerializedRecipe recipe, String payload, RecipePipelineHelper.PipelineType pipelineType, JobActivity jobActivity, CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        super(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    protected void initialize(JobActivity jobActivity) {
        this.params = recipe.getParamsAs(ShakerRecipeParams.class);
        // Runs from the superclass constructor before the type switch, so params and engineType
        // are ready for the initializeFor* hooks and for isValidEngine.
        this.engineType = params.engineType;
        if(engineType == null){
            // With no explicit engine in the params, the engine chosen by the status computer is
            // used, or "Unknown" if that lookup fails.
            this.engineType = engineType();
        }
    }

    @Override
    protected ContainerExecSelection getContainerSelection() {
        return params.getContainerSelection();
    }

    @Override
    protected void initializeForSpark() {
        this.sparkParams = params.engineParams.spark;
        allowPipelineStart = sparkParams.pipelineAllowStart;
        allowPipelineMerge = sparkParams.pipelineAllowMerge;
    }

    @Override
    protected void initializeForSql() {
        this.sqlPipelineParams = params.engineParams.sqlPipelineParams;
        allowPipelineStart = sqlPipelineParams.pipelineAllowStart;
        allowPipelineMerge = sqlPipelineParams.pipelineAllowMerge;
    }

    @Override
    protected void initializeForCde() {
        // A missing CDE block is replaced by a default params object, so the flags can still be
        // read and set later.
        this.cdePipelineParams = params.engineParams.cdePipelineParams == null ? new CDEPipelineRecipeParams() : params.engineParams.cdePipelineParams;
        allowPipelineStart = cdePipelineParams.pipelineAllowStart;
        allowPipelineMerge = cdePipelineParams.pipelineAllowMerge;
    }

    @Override
    protected String generateSqlQuery(JobActivity activity, SQLDialect dialect) throws Exception {
        // Shaker SQL is produced only by generateSqlQueries below, which does not call this
        // method.
        throw new Error("unreachable");
    }

    @Override
    List<SqlPipelineElement> generateSqlQueries(JobActivity activity, SQLDialect dialect) throws Exception {
        SqlQueryWithSchemaBuilder sqlQueryWithSchemaBuilder = new SqlQueryWithSchemaBuilder(activity);
        // The builder is given its dialect and payload, then init() runs before build; the same
        // builder then supplies the connection for the UDF check.
        ShakerSQLTranslator.TranslatorResult translatorResult = sqlQueryWithSchemaBuilder.setDialect(dialect).setPayload(payload).init().build();
        List<String> setupQueries = new ArrayList<>();
        List<String> teardownQueries = new ArrayList<>();
        final AbstractSQLConnection conn = sqlQueryWithSchemaBuilder.getDSSConnection();
        // When the check passes, the UDF helper fills the setup and teardown lists from the
        // translation result; otherwise the element carries both lists empty.
        if(PrepareSnowflakeUDFUtils.canUseSnowflakeUDF(conn)){
            PrepareSnowflakeUDFUtils.fillPrePostQueriesForUDF(conn, translatorResult, setupQueries, teardownQueries);
        }
        // The translated query is rendered for the caller's dialect and returned with its setup
        // and teardown queries as a single element.
        final String sqlQuery = translatorResult.translated.toSQL(dialect);
        return ImmutableList.of(
                new SqlPipelineElement(activity, sqlQuery)
                        .withSetupSqlQueries(setupQueries)
                        .withTeardownSqlQueries(teardownQueries)
        );
    }

    @Override
    String setSparkPipelineability(boolean allowStart, boolean allowMerge) {
        // Writes the flags into the same parsed params block that initializeForSpark read from;
        // the returned payload is unchanged.
        sparkParams.pipelineAllowStart = allowStart;
        sparkParams.pipelineAllowMerge = allowMerge;
        return payload;
    }

    @Override
    String setSqlPipelineability(boolean allowStart, boolean allowMerge) {
        sqlPipelineParams.pipelineAllowStart = allowStart;
        sqlPipelineParams.pipelineAllowMerge = allowMerge;
        return payload;
    }

    @Override
    String setCdePipelineability(boolean allowStart, boolean allowMerge) {
        cdePipelineParams.pipelineAllowStart = allowStart;
        cdePipelineParams.pipelineAllowMerge = allowMerge;
        return payload;
    }

    @Override
    protected void assertConfiguration() {
        // A Java assert, so this engine check runs only when assertions are enabled in the JVM.
        assert isValidEngine();
    }

    @Override
    protected String getEngineType() {
        return engineType;
    }

    @Override
    protected boolean isValidConfiguration() {
        return true;
    }

    @Override
    protected boolean useGlobalMetastore() {
        // Reads sparkParams, which only initializeForSpark sets; isPipelineable calls this only
        // for SPARK helpers.
        return sparkParams.useGlobalMetastore;
    }

    @Override
    protected void finalizeElt(SparkPipelineDef.SparkPipelineElt elt, JobActivity activity, SparkSQLDialect dialect, ResourcesGatherer gatherer) throws Exception {
        elt.shaker = new ShakerSparkRecipeDefBuilder(activity, gatherer).build();
    }

    @Override
    protected SparkOverrideConfig sparkConfig() {
        return sparkParams.sparkConfig;
    }

    @Override
    protected AbstractSparkRecipeParams.SparkExecutionEngine sparkExecutionEngine() {
        return sparkParams.executionEngine;
    }

}
