/*
 * Scores an input dataset with an internal, unpartitioned multi-target regression saved model and
 * writes the predictions to the output dataset. run() gets a scorability report from
 * PredictionScoringRecipeStatusComputer and rejects unsupported models. It then writes desc.json
 * and preparation_output_schema.json into a temporary folder and dispatches on the selected engine
 * type to a Python subrunner, in-process Java streaming, a Spark runner or a Snowflake Java UDF
 * subrunner. The Python and streaming paths read those temporary files back, so they are written
 * before the dispatch. setPayload must run before run(), because run() and its helpers read desc.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.ScoringRecipeUtils;
import com.daltetra.dip.analysis.ml.ScoringSchemaUtils;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.PredictionScoringRecipeStatusComputer;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.MultiTargetRegressionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.PrepareSnowflakeUDFUtils;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.pipelines.MultiTargetRegressionPipeline;
import com.daltetra.scoring.pipelines.MultiTargetRegressionPipelineImpl;
import com.daltetra.scoring.pipelines.MultiTargetRegressionResult;
import com.daltetra.scoring.pipelines.Pipeline;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MultiTargetPredictionScoringRecipeRunner extends AbstractScoringRecipeRunner {
    /**
     * Injected by Spring; only the SQL branch uses this instance, to compute the columns the
     * Snowflake subrunner adds.
     */
    @Autowired private PredictionRecipesBasicService predictionRecipesBasicService;
    /**
     * Recipe payload, null until setPayload parses it; read by run(), by runPython when building
     * the subrunner, and by runSparkJava.
     */
    private TabularPredictionScoringRecipePayloadParams desc;
    
    public MultiTargetPredictionScoringRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void setPayload(String payload) {
        this.desc = JSON.parse(payload, TabularPredictionScoringRecipePayloadParams.class);
    }

    @Override
    public void run() throws Exception {
        getAndCheckInputFDS();
        // May be null when the recipe has no managed folder; runPython turns a null or blank value
        // into an empty string for the command arguments.
        String managedFolderSmartId = PredictionRecipesUtils.getManagedFolderSmartNameOrNull(recipe);
        
        // The temporary folder is closed when run() leaves this block, whether it returns normally
        // or throws from any engine branch.
        try (AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("prediction-scoring-recipe", "run")) {
            // The computer receives the recipe's model reference and desc serialized back to JSON,
            // and it decides both scorability and the engine plan used below.
            PredictionScoringRecipeStatusComputer computer = new PredictionScoringRecipeStatusComputer(recipe.getModel(), JSON.json(desc));            
            PredictionScoringRecipeStatusComputer.PredictionScoringScorability scorability = computer.getScorability_T(authCtx, activity);

            // These two checks run before any model files are copied, so an external or
            // partitioned model fails without leaving diagnostic copies behind.
            if (scorability.context.model.savedModelType.savedModelHandlingType != SavedModel.SavedModelHandlingType.INTERNAL) {
                throw new IllegalArgumentException("Only internal models are supported for multi-target prediction scoring");
            }
            if (!PredictionScoringRecipeStatusComputer.ModelPartitionMode.UNPARTITIONED.equals(scorability.context.modelPartitionMode)) {
                throw new IllegalArgumentException("Partitioned models are not supported for multi-target prediction scoring");
            }
            
            copyModelDetailsForFutureJobDiagnostic(scorability.context.activeModelFolder);

            // The call returns the name of a metadata column already present in the input schema,
            // or null. The clash only matters when metadata output is requested: such a column
            // with outputModelMetadata true throws, and with false it passes through untouched.
            final String hadMetadataColName = ScoringRecipeUtils.ModelMetadataUtils.schemaIncludesModelMetadata(scorability.context.inputDataset.getSchema());
            if (desc.outputModelMetadata && hadMetadataColName != null) {
                throw new Exception("\"" + hadMetadataColName + "\" is a reserved column name for model metadata output");
            }
            
            // The cast assumes the model details are multi-target regression details; any other
            // details type throws ClassCastException here.
            MultiTargetRegressionModelDetails details = (MultiTargetRegressionModelDetails) PredictionResultsReader.makeModelDetails(scorability.context.fmi);      
            SerializedShakerScript script = JSON.parseFile(new File(scorability.context.activeModelFolder, "script.json"), SerializedShakerScript.class);
            // Sets the project key on the parsed script so that it resolves against the model's
            // project rather than the recipe's. Every engine path receives this modified copy.
            script.contextProjectKey = scorability.context.model.projectKey; 
  
            logger.info("Adapting inferred output schema from training schema to avoid inconsistencies");
            // The schema is derived from the model's preprocessing, the training split schema and
            // the inferred prepared schema, so that scoring sees columns consistent with training.
            Schema preparationOSchemaToUse = ScoringSchemaUtils.getSchemaToUseForPreparedScoringInput(details.preprocessing, details.splitDesc.schema, scorability.context.inferredPreparedSchema, false, false, activity);
            
            // Both files must exist before dispatch: runPython passes their paths to the
            // subprocess, and runJavaStreaming parses preparation_output_schema.json back from
            // this folder.
            JSON.prettyToFile(desc, new File(outputTmpDir, "desc.json"));
            JSON.prettyToFile(preparationOSchemaToUse, new File(outputTmpDir, "preparation_output_schema.json"));
            
            logger.info("Selected engine type: " + scorability.plan.engineToUse.type);
            // The engine type is recorded on the activity summary before the selectability check,
            // so it is reported even when that check throws.
            JobContext.getCurrentActivitySummary().engineType = scorability.plan.engineToUse.type;
            
            if (!scorability.plan.engineToUse.isSelectable) {
                throw new Exception("No allowed engine could be selected");
            }
            // The Python path uses this FullModelId and folder, built from the saved model's
            // active version. The streaming, Spark and Snowflake paths use scorability.context.fmi
            // and activeModelFolder instead.
            SavedModel sm = PredictionRecipesBasicService.getSavedModel(activity);
            FullModelId fmi = new FullModelId(sm.projectKey, sm.id, sm.activeVersion);
            File activeModelFolder = MLPaths.savedModelVersionFolder(sm, sm.activeVersion);
                        
            // Smart names are expressed relative to the recipe's project, which is the form passed
            // to the Python command.
            String inputDatasetSmartName = AnyLoc.resolveFull(scorability.context.inputDataset.getFullName()).getSmartName(recipe.getProjectKey());

            String outputDatasetSmartName = AnyLoc.resolveFull(scorability.context.outputDataset.getFullName()).getSmartName(recipe.getProjectKey());

            List<Partition> inputPartitions = getInputPartitions(scorability.context);
            Partition outputPartition = getOutputPartition(scorability.context);

            // In the DSS branch, Python is used when the model is not Java-compatible or
            // forceOriginalEngine is set; otherwise in-process Java streaming scoring runs.
            switch (scorability.plan.engineToUse.type) {
            case "DSS":
                if (!scorability.capabilities.isJavaCompatible || desc.forceOriginalEngine) {
                    runPython(fmi, script, managedFolderSmartId, inputDatasetSmartName, activeModelFolder, outputTmpDir, outputDatasetSmartName);
                } else {
                    runJavaStreaming(details, script, scorability.context.inputDataset, inputPartitions,
                            scorability.context.outputDataset, outputPartition, scorability.context.activeModelFolder, outputTmpDir, desc.outputModelMetadata, scorability.context.fmi);
                }
                break;
            // On a Spark-based backend, the same Python fallback applies. On any other backend,
            // Java compatibility is mandatory and there is no Python fallback.
            case "SPARK":
                if (scorability.context.backendType.isSparkBased()) {
                    if (desc.forceOriginalEngine || !scorability.capabilities.isJavaCompatible) {
                        runPython(fmi, script, managedFolderSmartId, inputDatasetSmartName, activeModelFolder, outputTmpDir, outputDatasetSmartName);
                    } else {
                        runSparkJava(script, scorability.context.inputDataset, inputPartitions, scorability.context.outputDataset, outputPartition, 
                                scorability.context.activeModelFolder, preparationOSchemaToUse, outputTmpDir, scorability.context.fmi, scorability.context.modelPartitionMode);
                    }
                } else {
                    if (!scorability.capabilities.isJavaCompatible) {
                        throw new IllegalArgumentException("This model cannot be converted to a java model; Spark scoring not applicable.");
                    }
                    
                    runSparkJava(script, scorability.context.inputDataset, inputPartitions, scorability.context.outputDataset, outputPartition, 
                            scorability.context.activeModelFolder, preparationOSchemaToUse, outputTmpDir, scorability.context.fmi, scorability.context.modelPartitionMode);
                }
                break;
            // SQL scoring is accepted only through a Snowflake Java UDF. The connection is the
            // first source connection of the subgraph, and both the connection and the model must
            // qualify before Java compatibility is checked.
            case "SQL": {
                RecipeRunnableSubgraph sg = (RecipeRunnableSubgraph) activity.getSubgraph();
                String connection = SQLQueryRecipeUtils.getSourceConnections(authCtx, sg).firstConnection;
                AbstractSQLConnection conn = SQLConnectionProvider.getDSSConnection(authCtx, connection);
                if (PrepareSnowflakeUDFUtils.canUseSnowflakeUDF(conn) && SnowflakeJavaUDFPredictionRecipeSubrunner.isModelSupported(scorability.context.fmi)) {
                    if (!scorability.capabilities.isJavaCompatible) {
                        throw new IllegalArgumentException("Model cannot be converted to Snowflake Java UDF; in-database scoring not applicable.");
                    }
                    // The columns the UDF must add are computed from desc, the model details and
                    // the model, then handed to the subrunner.
                    Schema predictedColumns = predictionRecipesBasicService.getColumnsToAddForPrediction(desc, details, scorability.context.model);
                    startRunner(new SnowflakeJavaUDFPredictionRecipeSubrunner(activity, scorability.context.fmi, predictedColumns, desc));
                    logger.info("Running with Snowflake UDF backend");
                } else {
                    throw new IllegalArgumentException("Multi-target regression SQL scoring is only supported with Snowflake Java UDF.");
                }
                break;
            }
            // Any engine type other than DSS, SPARK or SQL ends the run with an
            // IllegalStateException.
            default:
                throw new IllegalStateException("Unexpected value: " + scorability.plan.engineToUse.type);
            }
        }
    }

    /**
     * Writes the adjusted script next to desc.json and passes the subprocess everything as one
     * container payload plus a positional argument list. Because the arguments are positional,
     * their order fixes which value reaches which slot.
     */
    private void runPython(
        FullModelId fmi, SerializedShakerScript script, String managedFolderSmartId,
        String inputDatasetSmartName, File activeModelFolder, AutoDelete outputTmpDir, String outputDatasetSmartName) throws Exception {
        logger.info("Running with a python backend");
        // Written here rather than earlier because only the Python path needs the script as a
        // file.
        JSON.prettyToFile(script, new File(outputTmpDir, "script.json"));
        JsonObject containerPayload = new JsonObject();
        containerPayload.addProperty("inputDatasetSmartName", inputDatasetSmartName);
        containerPayload.addProperty("managedFolderSmartId", managedFolderSmartId);
        containerPayload.addProperty("outputDatasetSmartName", outputDatasetSmartName);
        containerPayload.addProperty("inputModel", fmi.toString());
        List<String> commandArgs = new ArrayList<>();
        commandArgs.add(activeModelFolder.getAbsolutePath());
        commandArgs.add(inputDatasetSmartName);
        // A null or blank folder id becomes "", so the argument array never holds a null.
        commandArgs.add(StringUtils.defaultIfBlank(managedFolderSmartId, ""));
        commandArgs.add(outputDatasetSmartName);
        commandArgs.add(new File(outputTmpDir, "desc.json").getAbsolutePath());
        commandArgs.add(new File(outputTmpDir, "script.json").getAbsolutePath());
        commandArgs.add(new File(outputTmpDir, "preparation_output_schema.json").getAbsolutePath());
        commandArgs.add(fmi.toString());
        // The Python environment comes from the model's resolved core params, not from the recipe.
        InitializableAbortableRecipeRunner runner = new PyPredictionScoringRecipeSubrunner.Scoring(activity, fmi, activeModelFolder, authCtx,
                fmi.getResolvedCoreParams().executionParams.envName, desc,
                RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_SCORE_MULTI_TARGET, outputTmpDir,
                containerPayload,
                "daltetra.doctor.prediction.multi_target_reg_scoring_recipe",
                commandArgs.toArray(new String[0]));
        startRunner(runner);
    }

    /**
     * Scores in this process. It re-reads the preparation schema written by run(), builds the
     * regression pipeline from the model folder given as a URL, and streams input rows through a
     * scoring output that appends the prediction columns.
     */
    private void runJavaStreaming(MultiTargetRegressionModelDetails details, SerializedShakerScript script,
            Dataset inputDS, List<Partition> inputPartitions,
            Dataset outputDS, Partition outputPartition, File activeModelFolder, File outputTmpDir,
            boolean hadModelMetadata, FullModelId fmi) throws Exception {
        logger.info("Running with a java streaming scoring engine.");
        
        Schema preparationOutputSchema = JSON.parseFile(new File(outputTmpDir, "preparation_output_schema.json"), Schema.class);
        URL resources = activeModelFolder.getAbsoluteFile().toURI().toURL();
        // hadModelMetadata receives desc.outputModelMetadata. When it is true, the scoring output
        // gets the model id for metadata columns; when it is false, it gets null.
        FullModelId modelMetadataFMI = hadModelMetadata ? fmi : null;
        MultiTargetRegressionPipeline pipe = Build.multiTargetRegressionPipeline(resources);
        MultiTargetRegressionScoringOutput scoringOutput = new MultiTargetRegressionScoringOutput(details.preprocessing, details.backendType, preparationOutputSchema, pipe, modelMetadataFMI);
        
        scoreDatasetStreaming(activity, inputDS, inputPartitions, outputDS, outputPartition, script, scoringOutput);
    }

    /**
     * Delegates to the base class's Spark runner factory with desc, the adjusted script and the
     * adapted preparation schema, then starts the returned runner.
     */
    private void runSparkJava(SerializedShakerScript script, Dataset inputDataset,
            List<Partition> inputPartitions, Dataset outputDataset,
            Partition outputPartition, File activeModelFolder,
            Schema preparationOSchemaToUse, AutoDelete outputTmpDir,
            FullModelId fmi, PredictionScoringRecipeStatusComputer.ModelPartitionMode modelPartitionMode) throws Exception {
        logger.info("Running with a spark scoring engine");
        startRunner(createRunnerSparkJavaBased(desc, script, inputDataset, inputPartitions, outputDataset,
                outputPartition, activeModelFolder, preparationOSchemaToUse, fmi, modelPartitionMode));
    }

    /**
     * Scoring output whose pipeline maps a double[] row to a MultiTargetRegressionResult. It adds
     * one prediction column for each regression target.
     */
    private static class MultiTargetRegressionScoringOutput extends AbstractScoringRecipeRunner.ScoringOutput<double[], MultiTargetRegressionResult> {
        private MultiTargetRegressionScoringOutput(ResolvedPredictionPreprocessingParams rppp, MLTask.BackendType backendType,
                Schema preparationOutputSchema, MultiTargetRegressionPipeline pipe, FullModelId modelMetadataFMI) throws IOException {
            super(rppp, backendType, preparationOutputSchema, pipe, modelMetadataFMI);
        }

        @Override
        protected void registerBaseComputedColumns(Pipeline<double[], MultiTargetRegressionResult> pipe) {
            // The cast gives access to getTargets, which the generic Pipeline type does not
            // declare.
            MultiTargetRegressionPipeline mtPipe = (MultiTargetRegressionPipeline) pipe;

            // Each target produces one computed column named from the target, so a model with two
            // targets registers two prediction columns.
            for (String target : mtPipe.getTargets()) {
                registerComputedColumn(MultiTargetRegressionPipelineImpl.TargetPredictionColumnComputer.getMultiTargetPredictionColumnName(target));
            }
        }
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.recipes.prediction.multitarget.scoring");
}
