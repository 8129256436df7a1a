/*
 * Pipeline helper for prediction scoring recipes, which may join Spark or SQL pipelines but never
 * CDE ones. initialize parses the payload and, only in JEK and CDE processes, computes a
 * scorability plan that fixes the engine type and later decides validity in the per-type
 * initializers; in other process types the configuration counts as valid and the engine type comes
 * from the inherited engineType(). initializeForSpark and initializeForSql copy the allow-start
 * and allow-merge flags from the matching params block, and the setters write them back and return
 * the whole payload re-serialized. SQL generation and Spark element finalization read the
 * scorability and params set during initialization.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.PredictionScoringRecipeStatusComputer;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesBasicService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionScoringJobDefBuilder;
import com.daltetra.dip.analysis.ml.prediction.flow.TabularPredictionScoringRecipePayloadParams;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.SqlPipelineRecipeParams;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class PredictionScoringRecipePipelineHelper extends RecipePipelineHelper {
    @Autowired
    private PredictionRecipesBasicService predictionRecipesBasicService;

    private TabularPredictionScoringRecipePayloadParams params;

    private MLSparkParams sparkParams;
    private SqlPipelineRecipeParams sqlPipelineParams;

    /**
     * Starts false in initialize and becomes true only through the process-type branch or a
     * per-type initializer.
     */
    private boolean isValidConfiguration;
    /**
     * Stays null outside JEK and CDE processes, when the payload parses to null, or when the
     * computation fails.
     */
    private PredictionScoringRecipeStatusComputer.PredictionScoringScorability scorability;
    private String engineType;

    public PredictionScoringRecipePipelineHelper(AuthCtx authCtx, SerializedRecipe recipe, String payload, PipelineType pipelineType,
                                                 JobActivity jobActivity,
                                                 CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        super(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    protected void initialize(JobActivity jobActivity) {
        SpringUtils.getInstance().autowire(this);
        // Reset first so that a null payload or a failed computation leaves the recipe not
        // pipelineable.
        isValidConfiguration = false;

        params = JSON.parse(payload, TabularPredictionScoringRecipePayloadParams.class);
        try {
            // Outside JEK and CDE processes no scorability is computed, so the per-type
            // initializers keep this true.
            if (ApplicationConfigurator.getProcessType() != MainLoggingConfigurator.ProcessType.JEK
                    && ApplicationConfigurator.getProcessType() != MainLoggingConfigurator.ProcessType.CDE) {
                isValidConfiguration = true;
                engineType = engineType();
            } else if (params != null) {
                PredictionScoringRecipeStatusComputer computer = new PredictionScoringRecipeStatusComputer(recipe, JSON.json(params));
                scorability = computer.getScorability_T(authCtx, jobActivity);
                // The engine type is taken from the plan's chosen engine rather than from the
                // payload.
                engineType = scorability.plan.engineToUse.type;
            }
        } catch (IOException | DKUSecurityException e) {
            // When the scorability computation fails, isValidConfiguration stays false and
            // scorability stays null.
            logger.warnV(e, "Unable to compute Java scorability of %s, fallback to not pipelineable", recipe.getDisplayName());
        }
    }

    @Override
    protected ContainerExecSelection getContainerSelection() {
        return null;
    }

    @Override
    protected void initializeForSpark() {
        // Without a scorability plan the flag set in initialize stands.
        if (scorability != null) {
            // Spark pipelining requires the plan to score with Spark Java.
            isValidConfiguration = scorability.plan.isSparkJava;
        }
        sparkParams = params.sparkParams;
        allowPipelineStart = sparkParams.pipelineAllowStart;
        allowPipelineMerge = sparkParams.pipelineAllowMerge;
    }

    @Override
    protected void initializeForSql() {
        if (scorability != null) {
            // SQL pipelining requires a SQL-compatible model, a backend other than VERTICA, and a
            // partition mode other than PARTITIONED_DISPATCH.
            isValidConfiguration = scorability.capabilities.isSqlCompatible && scorability.context.backendType != MLTask.BackendType.VERTICA && scorability.context.modelPartitionMode != PredictionScoringRecipeStatusComputer.ModelPartitionMode.PARTITIONED_DISPATCH;
        }
        sqlPipelineParams = params.sqlPipelineParams;
        allowPipelineStart = sqlPipelineParams.pipelineAllowStart;
        allowPipelineMerge = sqlPipelineParams.pipelineAllowMerge;
    }

    @Override
    protected void initializeForCde() {
        // CDE is never valid, so setCdePipelineability is not expected to be reached.
        isValidConfiguration = false; // Not supported yet
    }

    @Override
    List<SqlPipelineElement> generateSqlQueries(JobActivity activity, SQLDialect dialect) throws Exception {
        // A single element; the flags mark the query as comment-free, free of union or select
        // concerns, and needing no execution plan.
        SqlPipelineElement element = new SqlPipelineElement(activity, generateSqlQuery(activity, dialect));
        element.sqlQueryIsCommentFree = true;
        element.sqlQueryMayContainUnionOrSelect = false;
        element.needExecutionPlan = false;
        return ImmutableList.of(element);
    }

    @Override
    protected String generateSqlQuery(JobActivity activity, SQLDialect dialect) throws Exception {
        // Dereferences scorability, so it only works when the plan was computed. It builds model
        // details from the full model id, derives the extra prediction columns, reads
        // core_params.json from the model folder to resolve the partition mode and the model id to
        // score with, then generates the query with that resolved id.
        ClassicalPredictionModelDetails details = PredictionResultsReader.makeDetails(scorability.context.fmi);
        Schema columnsToAddForPrediction = predictionRecipesBasicService.getColumnsToAddForPrediction(params, details, scorability.context.model);
        ResolvedClassicalPredictionCoreParams coreParams = JSON.parseFile(new File(scorability.context.fmi.getModelFolder(), "core_params.json"), ResolvedClassicalPredictionCoreParams.class);
        Pair<PredictionScoringRecipeStatusComputer.ModelPartitionMode, FullModelId> modelPartitionModeAndFullModelId = PredictionScoringRecipeStatusComputer.getModelPartitionModeAndFullModelId(activity, coreParams, scorability.context.fmi);
        return PredictionRecipesService.getSqlQuery(authCtx, activity, params, modelPartitionModeAndFullModelId.second, columnsToAddForPrediction, dialect);
    }

    @Override
    public String setSparkPipelineability(boolean allowStart, boolean allowMerge) {
        // sparkParams is the same object as params.sparkParams, so the serialized payload carries
        // the new flags; initializeForSpark must have set it first.
        sparkParams.pipelineAllowStart = allowStart;
        sparkParams.pipelineAllowMerge = allowMerge;
        return JSON.pretty(params);
    }

    @Override
    String setSqlPipelineability(boolean allowStart, boolean allowMerge) {
        // Same write-through as the Spark setter, here on params.sqlPipelineParams, which
        // initializeForSql must have set.
        sqlPipelineParams.pipelineAllowStart = allowStart;
        sqlPipelineParams.pipelineAllowMerge = allowMerge;
        return JSON.pretty(params);
    }

    @Override
    String setCdePipelineability(boolean allowStart, boolean allowMerge) {
        // Unreachable in valid use because the CDE configuration is always invalid.
        throw new IllegalStateException("Should not come here");
    }

    @Override
    protected String getEngineType() {
        return engineType;
    }

    @Override
    protected boolean isValidConfiguration() {
        return isValidConfiguration;
    }

    @Override
    protected boolean useGlobalMetastore() {
        // Like the other Spark accessors, reads the sparkParams block cached by
        // initializeForSpark.
        return sparkParams.sparkUseGlobalMetastore;
    }

    @Override
    protected void finalizeElt(SparkPipelineDef.SparkPipelineElt elt, JobActivity activity, SparkSQLDialect dialect, ResourcesGatherer gatherer) throws Exception {
        elt.type = "scoring";
        // The scoring job definition is built from the activity, the payload params and the
        // resources gatherer.
        elt.scoring = new PredictionScoringJobDefBuilder(activity, this.params, gatherer).build();

        // Grants the authCtx user filesystem read ACLs on the scored model's folder, which is
        // resolved with security checks.
        FilesystemACLUtils.grantFSReadACLs(authCtx, elt.scoring.fmi.getProjectKey(), elt.scoring.fmi.getFolderEnsuringSecurity());
    }

    @Override
    protected SparkOverrideConfig sparkConfig() {
        return sparkParams.sparkConf;
    }

    @Override
    protected AbstractSparkRecipeParams.SparkExecutionEngine sparkExecutionEngine() {
        return sparkParams.sparkExecutionEngine;
    }
}
