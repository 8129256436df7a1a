/*
 * Runs a timeseries-forecasting evaluation recipe against a saved model version, optionally
 * recording the result in a model evaluation store. `run` checks the backend and prediction type,
 * resolves the model version and folder, and infers the schema of the prepared input. When an
 * evaluation store output exists, it sets up a tabular evaluation there and copies the model's
 * artifacts into it. It then writes its parameters to a temporary folder, launches a Python
 * subrunner, merges the diagnostics it produced into warnings, and finalises the evaluation.
 * `finalCommit` reads the evaluation id that `run` stored on the activity's target status and
 * posts it to the local intercom API, so it relies on `run` having completed first.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLDiagnostics;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.SavedModelVersionValidator;
import com.daltetra.dip.analysis.ml.ScoringSchemaUtils;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.PredictionScoringRecipeStatusComputer;
import com.daltetra.dip.analysis.ml.shared.EvaluationLabelsHelper;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedTimeseriesForecastingCoreParams;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.TabularModelEvaluation;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builds on inherited state (`desc`, `recipe`, `activity`, `authCtx`, `executionParams`,
 * `ticketService`) and adds two injected services.
 */
public class TimeseriesForecastingEvaluationRecipeRunner extends AbstractPredictionEvaluationRecipeRunner {
    /**
     * Used only by `getInputDataset` to load the recipe's input dataset by role.
     */
    @Autowired
    private DatasetAccessService datasetAccessService;
    
    /**
     * Creates, looks up and finalises the tabular evaluation written to an evaluation store.
     */
    @Autowired
    private KernelsModelEvaluationStoresService modelEvaluationStoresService;
    
    public TimeseriesForecastingEvaluationRecipeRunner(JobActivity activity) {
        super(activity);
    }
    
    @Override
    public void run() throws Exception {
        // Only the in-memory Python backend is accepted; any other backend fails before the model
        // is read.
        if (desc.backendType != MLTask.BackendType.PY_MEMORY) {
            throw new IllegalArgumentException("Unsupported backend type: " + desc.backendType);
        }
        
        if (desc.predictionType != PredictionMLTask.PredictionType.TIMESERIES_FORECAST) {
            throw new IllegalArgumentException("Unsupported prediction type: " + desc.predictionType);
        }
        
        // The first element of this list is later used to look up the source partitions recorded
        // in the evaluation labels.
        List<FlowDataset> inputFDS = getAndCheckInputFDS();
        Dataset inputDataset = getInputDataset("main");
        // The input dataset's type is passed as the output type when inferring the prepared
        // schema.
        String outputDatasetType = inputDataset.getType();
        // The smart name is resolved relative to the recipe's project, so a dataset from the same
        // project keeps its short form.
        String inputDatasetSmartName = AnyLoc.resolveFull(inputDataset.getFullName()).getSmartName(recipe.getProjectKey());
        String outputDatasetSmartName = getOutputDatasetSmartName();
        String metricsDatasetSmartName = getMetricsDatasetSmartName();
        
        FlowSavedModel fsm = activity.getSubgraph().getSourceSavedModel();
        SavedModel sm = fsm.getSavedModel();
        SavedModelVersionValidator.checkActiveVersion(sm);        
        // The version override, if any, picks the version; otherwise the validator's choice is
        // used.
        String versionId = SavedModelVersionValidator.getModelVersionToUse(sm, getInputSavedModelVersionOverride());
        File modelFolder = MLPaths.savedModelVersionFolder(sm, versionId);
        // Copies the model details for later job diagnostics before any step below can fail.
        copyModelDetailsForFutureJobDiagnostic(modelFolder);
        FullModelId fmiGlobal = new FullModelId(sm.projectKey, sm.id, versionId);
        
        // Assertions run only with `-ea`; without it a null folder would surface later as an NPE.
        assert modelFolder != null;
        TimeseriesForecastingModelDetails details = (TimeseriesForecastingModelDetails) PredictionResultsReader.makeModelDetails(fmiGlobal);
        // The trained model's execution parameters are kept; their `envName` selects the Python
        // environment for the subrunner.
        executionParams = details.coreParams.executionParams;

        SerializedShakerScript script = (SerializedShakerScript) JSON.parseFile(new File(modelFolder, "script.json"), SerializedShakerScript.class);        
        // The preparation script is given the saved model's project as its context, which may
        // differ from the recipe's project.
        script.contextProjectKey = sm.projectKey;
        // Core params are read from the global version folder, before any switch to a partition
        // folder.
        ResolvedTimeseriesForecastingCoreParams coreParams = (ResolvedTimeseriesForecastingCoreParams) JSON.parseFile(new File(modelFolder.getAbsoluteFile(), "core_params.json"), ResolvedTimeseriesForecastingCoreParams.class);

        // For a partitioned model, use the folder of the partition being scored
        Pair<PredictionScoringRecipeStatusComputer.ModelPartitionMode, FullModelId> modelPartitionModeFullModelIdPair = PredictionScoringRecipeStatusComputer.getModelPartitionModeAndFullModelId(activity, coreParams, fmiGlobal);
        // The second element of the pair is the id of the model or partition actually being
        // scored.
        FullModelId partitionFmi = modelPartitionModeFullModelIdPair.second;

        // Only `modelFolder` is switched to the partition folder; `fmiGlobal` still points at the
        // global version, so the artifact copies below read global files.
        if (partitionFmi.isModelPartition()) {
            modelFolder = fmiGlobal.getPartitionModelFolder(partitionFmi.getPartitionName());
        }

        Schema inferredPreparedSchema;
        // The current single write transaction is stashed around schema inference and restored in
        // `finally`, so it comes back even if inference throws.
        SingleWriteTransactionTransactionService swtTandService = SpringUtils.getBean(SingleWriteTransactionTransactionService.class);
        swtTandService.stashTheSingleTransaction();
        try {
            inferredPreparedSchema = ScoringSchemaUtils.getInferredPreparationOutputSchema_NT(sm.projectKey, inputDataset, script, outputDatasetType, authCtx);
        } finally {
            swtTandService.unstashTheSingleTransaction();
        }
        // Chooses the schema for the prepared scoring input from the model's preprocessing and
        // training split schema, together with the inferred schema.
        Schema preparationOSchemaToUse = ScoringSchemaUtils.getSchemaToUseForPreparedScoringInput(details.preprocessing, details.splitDesc.schema, inferredPreparedSchema, false, true, activity);

        // Only the first output in the `evaluationStore` role is used, here and in `finalCommit`.
        List<SerializedRecipe.RecipeOutput> evaluationStoreRole = recipe.getModel().getOutputsForRole("evaluationStore");
        TabularModelEvaluation modelEvaluation;
        AnyLoc evaluationStoreLoc;
        File preprocessingFile = fmiGlobal.getPreprocessingFile("rpreprocessing_params.json");
        File evaluationStoreFolder;
        // With an evaluation store output, all store-related state is set up here; otherwise the
        // three variables are set to null and later steps check for that.
        if (!evaluationStoreRole.isEmpty()) {
            if (desc.backendType.isSparkBased()) {
                throw new NotImplementedException("Writing to model evaluation stores is only possible in python");
            }
            if (sm.isPartitioned()) {
                // Partitioned saved models are rejected, since the store holds a single evaluation
                // per run.
                throw new NotImplementedException("Output to an evaluation store is not possible for partitioned models");
            }
            // The training data origin is passed as null when the model has no `smOrigin`.
            KernelsModelEvaluationStoresService.DataTypeAndParams trainDataTypeAndParams = modelEvaluationStoresService.makeTrainDataTypeAndParams(details.splitDesc, (details.smOrigin == null) ? null : details.smOrigin.fullModelId);

            // User metadata is optional and becomes null when absent.
            ModelUserMeta mum = fmiGlobal.getUserMetaOpt().orElse(null);
            evaluationStoreLoc = DatasetLocUtils.DatasetLoc.resolveSmart(
                    recipe.getProjectKey(), evaluationStoreRole.get(0).ref);

            RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
            // Source partitions of the first input feed both the dataset description and the time
            // labels.
            List<Partition> inputPartitions = subgraph.getSourcePartitions(inputFDS.get(0));

            KernelsModelEvaluationStoresService.ModelTypeAndParams modelTypeAndParams = modelEvaluationStoresService.makeModelTypeAndParams(recipe.getProjectKey(), sm, fmiGlobal, details.trainInfo);
            KernelsModelEvaluationStoresService.DataTypeAndParams datasetTypeAndParams = modelEvaluationStoresService.makeDataTypeAndParams(recipe.getProjectKey(), inputDataset, inputPartitions);
            KernelsModelEvaluationStoresService.TabularEvaluationModelInfo evaluationModelInfo = modelEvaluationStoresService.makeTimeseriesEvaluationInfo(details);
            evaluationModelInfo.evaluationId = desc.evaluationId;
            evaluationModelInfo.name = desc.name;
            // The evaluation's prediction column is fixed to "forecast".
            evaluationModelInfo.predictionVariable = "forecast";
            // The data drift column handling is forwarded only when `treatDataDriftColumnHandling`
            // is set; otherwise null is passed.
            evaluationModelInfo.labels = EvaluationLabelsHelper.getTSEvaluationTimeLabels_T(recipe.getProjectKey(), mum, inputDataset.serialize(), desc.labels,
                    inputPartitions,
                    desc.treatDataDriftColumnHandling? desc.dataDriftColumnHandling : null,
                    desc.maxNbForecastTimeSteps);
            evaluationModelInfo.evaluateRecipeParams = new KernelsModelEvaluationStoresService.EvaluateRecipeParams(false);
            evaluationModelInfo.evaluationDatasetType = desc.evaluationDatasetType;
            evaluationModelInfo.limitSampling = desc.limitSampling;
            evaluationModelInfo.skipScoring = desc.skipScoring;

            // `getMandatory` resolves the store from the project and id taken from the output
            // reference.
            ModelEvaluationStore mes = modelEvaluationStoresService.getMandatory(evaluationStoreLoc.getProjectKey(), evaluationStoreLoc.getId());
            // The returned evaluation's `ref` provides the main folder and the per-evaluation file
            // paths used below.
            modelEvaluation = modelEvaluationStoresService.setupTabularRun(mes, modelTypeAndParams, datasetTypeAndParams, trainDataTypeAndParams, evaluationModelInfo);
            evaluationStoreFolder = modelEvaluation.ref.getMainFolder();
            // Each model artifact is copied only if it exists, so a model without one of these
            // files still evaluates; missing files are skipped silently.
            if (preprocessingFile.exists()) {
                FileUtils.copyFile(preprocessingFile, modelEvaluation.ref.getEvaluationFile("rpreprocessing_params.json"));
            }
            File iperfFile = fmiGlobal.getModelFile("iperf.json");
            if (iperfFile.exists()) {
                FileUtils.copyFile(iperfFile, modelEvaluation.ref.getEvaluationFile("iperf.json"));
            }
            File globalExplanationsObservationsFile = fmiGlobal.getGlobalExplanationsObservationsFile();
            if (globalExplanationsObservationsFile.exists()) {
                FileUtils.copyFile(globalExplanationsObservationsFile, modelEvaluation.ref.getEvaluationFile("global_explanations_observations.json"));
            }
            File globalExplanationsAbsoluteImportanceFile = fmiGlobal.getGlobalExplanationsAbsoluteImportanceFile();
            if (globalExplanationsAbsoluteImportanceFile.exists()) {
                FileUtils.copyFile(globalExplanationsAbsoluteImportanceFile, modelEvaluation.ref.getEvaluationFile("global_explanations_absolute_importance.json"));
            }
            File globalExplanationsFactsFile = fmiGlobal.getGlobalExplanationsFactsFile();
            if (globalExplanationsFactsFile.exists()) {
                FileUtils.copyFile(globalExplanationsFactsFile, modelEvaluation.ref.getEvaluationFile("global_explanations_facts.json"));
            }
            File collectorFile = fmiGlobal.getPreprocessingFile("collector_data.json");
            if (collectorFile.exists()) {
                FileUtils.copyFile(collectorFile, modelEvaluation.ref.getEvaluationFile("collector_data.json"));
            }
            File columnImportanceFile = fmiGlobal.getModelFile("column_importance.json");
            if (columnImportanceFile.exists()) {
                FileUtils.copyFile(columnImportanceFile, modelEvaluation.ref.getEvaluationFile("column_importance.json"));
            }
            File coreParamsFile = fmiGlobal.getModelFile("core_params.json");
            if (coreParamsFile.exists()) {
                FileUtils.copyFile(coreParamsFile, modelEvaluation.ref.getEvaluationFile("core_params.json"));
            }
            File modelingParamsFile = fmiGlobal.getPreprocessingFile("rmodeling_params.json");
            if (modelingParamsFile.exists()) {
                FileUtils.copyFile(modelingParamsFile, modelEvaluation.ref.getEvaluationFile("rmodeling_params.json"));
            }
            File trainInfoFile = fmiGlobal.getModelFile("train_info.json");
            if (trainInfoFile.exists()) {
                FileUtils.copyFile(trainInfoFile, modelEvaluation.ref.getEvaluationFile("train_info.json"));
            }
            // The model's ML diagnostics file is stored under the name `train_diagnostics.json` in
            // the evaluation.
            File modelDiagnosticsFile = fmiGlobal.getMLDiagnosticsFile();
            if (modelDiagnosticsFile.exists()) {
                FileUtils.copyFile(modelDiagnosticsFile, modelEvaluation.ref.getEvaluationFile("train_diagnostics.json"));
            }
            // Assertion parameters are copied only when assertions are requested.
            if (desc.computeAssertions) {
                File assertionParamsFile = fmiGlobal.getAssertionsFile();
                if (assertionParamsFile.exists()) {
                    FileUtils.copyFile(assertionParamsFile, modelEvaluation.ref.getEvaluationFile("rassertions.json"));
                }
            }
            File overridesFile = fmiGlobal.getOverridesFile();
            if (overridesFile.exists()) {
                // Overrides go into the store's main folder through a link-following path, not
                // through `getEvaluationFile` like the other artifacts.
                FileUtils.copyFile(overridesFile, DKUFileUtils.getWithinFollowLink(evaluationStoreFolder, "roverrides.json"));
            }
            File featureSelectionFile = fmiGlobal.getModelFile("feature_selection.json");
            if (featureSelectionFile.exists()) {
                FileUtils.copyFile(featureSelectionFile, modelEvaluation.ref.getEvaluationFile("feature_selection.json"));
            }
            File mlModelFile = fmiGlobal.getModelFile("MLModel");
            if (mlModelFile.exists()) {
                FileUtils.copyFile(mlModelFile, modelEvaluation.ref.getEvaluationFile("MLModel"));
            }

            // Grants the recipe's project full filesystem ACLs on the evaluation folder before the
            // Python run writes into it.
            FilesystemACLUtils.grantFSFullACLs(authCtx, recipe.getProjectKey(), true, evaluationStoreFolder);
            
            // Reference prediction statistics are copied only if the model has them.
            if (fmiGlobal.hasPredictionStatisticsFile()) {
                FileUtils.copyFile(fmiGlobal.getPredictionStatisticsFile(), modelEvaluation.ref.getReferencePredictionStatisticsFile());
            }
            
        } else {
            // No evaluation store output, so nothing is recorded, finalised or passed to Python as
            // a store folder.
            evaluationStoreLoc = null;
            modelEvaluation = null;
            evaluationStoreFolder = null;
        }

        // The temporary folder is deleted when this block exits, so everything read from it
        // (diagnostics) must happen inside.
        try (AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("evaluation-recipe", "pyrun")) {
            // These three JSON files are the inputs for the Python side; their absolute paths are
            // passed to the subrunner below.
            JSON.prettyToFile(desc, new File(outputTmpDir, "desc.json"));
            JSON.prettyToFile(preparationOSchemaToUse, new File(outputTmpDir, "preparation_output_schema.json"));
            JSON.prettyToFile(script, new File(outputTmpDir, "script.json"));
            
            // Reports the Python engine in the activity summary.
            JobContext.getCurrentActivitySummary().engineType = "PYTHON";

            // The container payload carries the same names and model id as the arguments; the
            // store folder key is omitted when there is no store.
            JsonObject containerPayload = new JsonObject();
            containerPayload.addProperty("inputDatasetSmartName", inputDatasetSmartName);
            containerPayload.addProperty("outputDatasetSmartName", outputDatasetSmartName);
            containerPayload.addProperty("metricsDatasetSmartName", metricsDatasetSmartName);
            containerPayload.addProperty("inputModel", fmiGlobal.toString());
            if (evaluationStoreFolder != null) {
                containerPayload.addProperty("evaluationStoreFolder", evaluationStoreFolder.getAbsolutePath());
            }

            // Blank output or metrics names become empty strings, and a missing store folder
            // becomes "", so every positional argument is a non-null string.
            PyPredictionScoringRecipeSubrunner.Evaluation runner = new PyPredictionScoringRecipeSubrunner.Evaluation(
                    activity,
                    fmiGlobal, modelFolder, evaluationStoreFolder, authCtx, executionParams.envName,
                    desc, RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_EVAL_TIMESERIES, outputTmpDir,
                    containerPayload,
                    "daltetra.doctor.timeseries.evaluate.launch_evaluation_recipe",
                    modelFolder.getAbsolutePath(),
                    inputDatasetSmartName,
                    StringUtils.defaultIfBlank(outputDatasetSmartName, ""),
                    StringUtils.defaultIfBlank(metricsDatasetSmartName, ""),
                    new File(outputTmpDir, "desc.json").getAbsolutePath(),
                    new File(outputTmpDir, "script.json").getAbsolutePath(),
                    new File(outputTmpDir, "preparation_output_schema.json").getAbsolutePath(),
                    (evaluationStoreFolder != null) ? evaluationStoreFolder.getAbsolutePath() : "",
                    outputTmpDir.getAbsolutePath(),
                    fmiGlobal.toString()
            );

            // Runs the Python evaluation; the diagnostics check below only happens after it
            // returns.
            startRunner(runner);
            
            // The Python run may or may not leave an `ml_diagnostics.json`; when present, its
            // entries are added to the activity's warnings.
            File diagnosticsFile = DKUFileUtils.getWithin(outputTmpDir, "ml_diagnostics.json");
            if (diagnosticsFile.exists()) {
                MLDiagnostics mlDiagnostics = ModelLikeId.parseJsonFile(diagnosticsFile, MLDiagnostics.class);
                mlDiagnostics.mergeIntoWarnings(activity.warnContext);
            }
        }

        // Store bookkeeping happens only when an evaluation was set up above.
        if (modelEvaluation != null) {
            // Stores the evaluation id on the store's target status, where `finalCommit` reads it
            // back.
            activity.getTargetStatus(evaluationStoreLoc.getFullName()).evaluationId = modelEvaluation.ref.evaluationId;
            boolean hasDataEvaluationMetrics = modelEvaluation.ref.hasDataEvaluationMetrics();
            // A missing data drift result becomes a warning only when drift failures are not
            // treated as errors.
            if (!desc.treatDriftFailureAsError && !hasDataEvaluationMetrics ) {
                activity.warnContext.addWarning(WarningsContext.WarningType.DATA_DRIFT_COMPUTATION_ERROR, "Failed to compute input data drift", logger);
            }
            
            // Finalises the evaluation in the store after the Python run and the checks above.
            modelEvaluationStoresService.finaliseRun(modelEvaluation);
        }
    }
    

    /**
     * Fails when the role has no single input or the dataset cannot be found, because both lookups
     * are mandatory.
     */
    private Dataset getInputDataset(String role) throws IOException {
        return datasetAccessService.getMandatory(recipe.getModel().getSingleInput(role).getLoc(recipe.getProjectKey()));
    }
    
    /**
     * Announces the new evaluation to the server through the ticket-based local intercom API,
     * using the id `run` stored on the target status.
     */
    @Override
    public void finalCommit() throws Exception {
        List<SerializedRecipe.RecipeOutput> evaluationStoreRole = recipe.getModel().getOutputsForRole("evaluationStore");
        // Does nothing when the recipe has no evaluation store output, matching the null branch in
        // `run`.
        if (!evaluationStoreRole.isEmpty()) {
            if (desc.backendType.isSparkBased()) {
                throw new NotImplementedException("Writing to model evaluation stores is only possible in python");
            }

            AnyLoc evaluationStoreLoc = DatasetLocUtils.DatasetLoc.resolveSmart(
                    recipe.getProjectKey(), evaluationStoreRole.get(0).ref);
            // The ticket secret authenticates the local intercom client.
            String secret = ticketService.getSingleTicket().getSecret();
            // Try-with-resources closes the client after the single form post; the response is
            // discarded as `Void`.
            try (TicketBasedIntercomAPIClient tClient = TicketBasedIntercomAPIClient.forLocalHost(secret)) {
                tClient.postFormToJSON("/dip/api/tintercom/model-evaluation-stores/new-evaluation", Void.class,
                    "projectKey", evaluationStoreLoc.getProjectKey(),
                    "id", evaluationStoreLoc.getId(),
                    "evaluationId", activity.getTargetStatus(evaluationStoreLoc.getFullName()).evaluationId
                );
            }
        }
    }
   
    /**
     * Used when adding the data drift warning in `run`.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.prediction.evaluation");

}
