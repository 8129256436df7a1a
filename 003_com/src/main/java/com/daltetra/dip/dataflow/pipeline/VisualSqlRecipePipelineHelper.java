/*
 * Shared base for recipes that become Spark SQL, SQL or CDE pipeline steps. Initialization first
 * autowires the helper, then lets the subclass parse its params into engineParams, then settles
 * the engine type. The initializer for the chosen engine then copies the start and merge flags
 * from that engine's params. Spark steps are built from subclass-generated SQL and Spark settings.
 * Each pipelineability setter changes the engine's params object in place and returns the
 * re-serialized payload.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.CDEPipelineRecipeParams;
import com.daltetra.dip.recipes.SqlPipelineRecipeParams;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLExecutor;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLQueryJobDefBuilder;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeEngineParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.utils.JSON;

import org.apache.commons.lang.StringUtils;

public abstract class VisualSqlRecipePipelineHelper extends RecipePipelineHelper {
    /**
     * Filled by the subclass in parseParams; every engine initializer reads it without a null
     * check.
     */
    VisualSQLRecipeEngineParams engineParams;
    /**
     * Set only by initializeForSpark; the Spark accessors and isValidConfiguration read it.
     */
    SparkSQLExecutor.SparkSQLExecutorParams sparkSqlParams;
    private SqlPipelineRecipeParams sqlPipelineParams;
    private CDEPipelineRecipeParams cdePipelineParams;
    /**
     * Subclasses may assign it directly, as the sync helper does from its own params.
     */
    protected String engineType;

    VisualSqlRecipePipelineHelper(AuthCtx authCtx, SerializedRecipe recipe, String payload, PipelineType pipelineType, JobActivity jobActivity,
            CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        super(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    protected void initialize(JobActivity jobActivity) {
        // Autowiring comes first because subclass parseParams implementations call injected
        // services.
        SpringUtils.getInstance().autowire(this);
        parseParams();
        // Runs after parseParams so that overrides can read the parsed params.
        setEngineType();
    }

    @Override
    protected void initializeForSpark() {
        this.sparkSqlParams = engineParams.sparkSQL;
        allowPipelineStart = sparkSqlParams.pipelineAllowStart;
        allowPipelineMerge = sparkSqlParams.pipelineAllowMerge;
    }

    @Override
    protected void initializeForSql() {
        sqlPipelineParams = engineParams.sqlPipelineParams;
        allowPipelineStart = sqlPipelineParams.pipelineAllowStart;
        allowPipelineMerge = sqlPipelineParams.pipelineAllowMerge;
    }

    @Override
    protected void initializeForCde() {
        // When there are no CDE params, a fresh default object is used. It is kept in the field,
        // so later flag changes affect that object, not engineParams.
        cdePipelineParams = engineParams.cdePipelineParams == null ?
                new CDEPipelineRecipeParams() :
                engineParams.cdePipelineParams;
        allowPipelineStart = cdePipelineParams.pipelineAllowStart;
        allowPipelineMerge = cdePipelineParams.pipelineAllowMerge;
    }

    protected abstract void parseParams();

    protected void setEngineType() {
        engineType = engineType();
    }

    @Override
    protected void finalizeElt(SparkPipelineDef.SparkPipelineElt elt, JobActivity activity, SparkSQLDialect dialect, ResourcesGatherer gatherer) throws Exception {
        elt.type = "spark_sql_query";
        SparkSQLQueryJobDefBuilder builder = new SparkSQLQueryJobDefBuilder(activity);
        // The generated query goes in with the output-schema overwrite flag and read params from
        // the Spark settings, and false for the third argument.
        elt.sparkSQL = builder.buildJobDef(generateSqlQuery(activity, dialect), sparkSqlParams.overwriteOutputSchema, false, sparkSqlParams.readParams); 
    }

    @Override
    protected String getEngineType() {
        return engineType;
    }

    @Override
    protected boolean isValidConfiguration() {
        // Valid for SQL or CDE pipelines. Other pipelines are valid only when the Spark
        // pre-queries are blank, which dereferences sparkSqlParams.
        return PipelineType.SQL.equals(pipelineType) || PipelineType.CDE.equals(pipelineType) || StringUtils.isBlank(sparkSqlParams.preQueries);
    }

    @Override
    protected boolean useGlobalMetastore() {
        return sparkSqlParams.useGlobalMetastore;
    }

    @Override
    protected SparkOverrideConfig sparkConfig() {
        return sparkSqlParams.sparkConfig;
    }

    @Override
    protected AbstractSparkRecipeParams.SparkExecutionEngine sparkExecutionEngine() {
        return sparkSqlParams.executionEngine;
    }

    abstract VisualSQLRecipePayloadParams getParams();

    /**
     * Serializes whatever getParams returns, so flag changes made through the setters appear in
     * the result when they change objects inside those params.
     */
    protected String getUpdatedPayload() {
        return JSON.pretty(getParams());
    }

    @Override
    String setSparkPipelineability(boolean allowStart, boolean allowMerge) {
        // Changes the object shared with engineParams.sparkSQL and then re-serializes.
        sparkSqlParams.pipelineAllowStart = allowStart;
        sparkSqlParams.pipelineAllowMerge = allowMerge;
        return getUpdatedPayload();
    }

    @Override
    String setSqlPipelineability(boolean allowStart, boolean allowMerge) {
        sqlPipelineParams.pipelineAllowStart = allowStart;
        sqlPipelineParams.pipelineAllowMerge = allowMerge;
        return getUpdatedPayload();
    }

    @Override
    String setCdePipelineability(boolean allowStart, boolean allowMerge) {
        cdePipelineParams.pipelineAllowStart = allowStart;
        cdePipelineParams.pipelineAllowMerge = allowMerge;
        return getUpdatedPayload();
    }
}
