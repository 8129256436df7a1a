/*
 * Provides the steps that evaluation recipe runners share, on top of the scoring runner. The
 * settings parsed by setPayload are kept in desc, which the other methods read, so setPayload must
 * run first. Protected helpers let subclasses check metrics options, infer the prepared input
 * schema, append ML assertion steps to the preparation script, and build the JSON payload sent to
 * a container. When an evaluation store is an output, setupEvaluationStoreRun creates the tabular
 * run and its folder. The run and folder it returns are then passed to
 * copyEvaluationStoreArtifacts and mergeAndCopyDiagnosticsIfAvailable, which fill the folder with
 * model files, drift reference data and diagnostics.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLDiagnostics;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.ScoringSchemaUtils;
import com.daltetra.dip.analysis.ml.shared.EvaluationLabelsHelper;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.TrainExecutionParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.FinalCommitable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.TabularModelEvaluation;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class for prediction evaluation recipe runners, holding what they have in common.
 */
public abstract class AbstractPredictionEvaluationRecipeRunner extends AbstractScoringRecipeRunner implements FinalCommitable {

    static {
        // Runs once, when the class is initialised and before any instance exists, so both loads
        // happen ahead of any parsing done by setPayload.
        DKUMLUtils.loadClasses();
        ScriptStep.loadClass();
    }
	/**
	 * Holds the parsed evaluation settings. It is null until setPayload runs, and every method
	 * here that reads it assumes the payload was already set.
	 */
	protected EvaluationRecipePayloadParams desc;
	protected TrainExecutionParams executionParams;
    public AbstractPredictionEvaluationRecipeRunner(JobActivity activity) {
        super(activity);
    }

	@Override
	public void setPayload(String payload) {
	    // Each call replaces desc wholesale rather than merging into it.
	    desc = JSON.parse(payload, EvaluationRecipePayloadParams.class);
	}

	@Override
	protected String getInputSavedModelVersionOverride() {
		// Passes the whole payload to the service, so the settings in desc decide which saved
		// model version is used as the override.
		return predictionRecipesBasicService.resolveVersionIdOverrideEvaluationRecipe(recipe.getProjectKey(), desc);
	}

	/**
	 * Rejects two inconsistent setups before anything runs. The first is skipping performance
	 * metrics while a metrics dataset is an output. The second is any invalid custom metric, and
	 * only the first error found is reported.
	 */
	protected void checkMetricsConfiguration() {
		// A metrics output is detected by a non-empty smart name, because
		// getMetricsDatasetSmartName returns "" when no output has the metrics role.
		if (desc.dontComputePerformance && !getMetricsDatasetSmartName().isEmpty()) {
			throw new IllegalArgumentException("You cannot use the \"Skip performance metrics computation\" option with a metrics dataset. Either uncheck this option (make sure you have the ground truth in your input dataset) or remove the metrics dataset from the recipe outputs.");
		}
		List<InfoMessage> customMetricsErrors = PredictionService.checkCustomMetricParams(desc.customEvaluationMetrics);
		if (!customMetricsErrors.isEmpty()) {
			throw new IllegalArgumentException(customMetricsErrors.get(0).toString());
		}
	}
	
    @Autowired protected KernelsModelEvaluationStoresService modelEvaluationStoresService;

    @Autowired protected PredictionRecipesBasicService predictionRecipesBasicService;

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.prediction.evaluation");

	/**
	 * Does nothing unless desc.computeAssertions is set. When it is set but the model has no
	 * assertions file, the method logs this and carries on instead of failing.
	 */
	protected void computeAssertionsIfRelevant(FullModelId fmi, SerializedShakerScript script, Schema preparationOSchemaToUse) throws Exception {
		if (desc.computeAssertions) {
			if (fmi.getAssertionsFile().exists()) {
				enrichScriptWithMLAssertionsMasks(fmi, script, preparationOSchemaToUse);
			} else {
				logger.info("No assertion found, skipping their computation");
			}
		}
	}
	
	/**
	 * Changes both arguments in place. The generated assertion steps are appended after the
	 * script's existing steps, and their output columns are added to the schema, so the schema
	 * keeps matching what the extended script produces.
	 */
	protected void enrichScriptWithMLAssertionsMasks(FullModelId fmi, SerializedShakerScript script, Schema schema)
			throws Exception {

		MLAssertionsParams assertionsParams = fmi.getAssertionsParams();
		MLAssertionsParams.AssertionsAsSteps assertionsAsSteps = MLAssertionsParams.generateScriptData(assertionsParams.assertions);

		script.steps.addAll(assertionsAsSteps.steps);
		schema.addColumns(assertionsAsSteps.outputSchema.columns);
	}

	/**
	 * Returns "" when no output has the metrics role, and the smart name of the single output when
	 * exactly one does. Two or more outputs with that role throw an error.
	 */
	protected String getMetricsDatasetSmartName() {
		List<SerializedRecipe.RecipeOutput> outputsForRole = this.recipe.getModel().getOutputsForRole("metrics");
		if (outputsForRole.isEmpty()) {
			return "";
		} else if (outputsForRole.size() > 1) {
			throw ErrorContext.iaef("Expecting a single output for role %s but %d outputs found.", "metrics", outputsForRole.size());
		} else {
			return outputsForRole.get(0).getLoc(recipe.getProjectKey()).getSmartName(recipe.getProjectKey());
		}
	}

	/**
	 * Follows the same rule as getMetricsDatasetSmartName, but for the main role: "" for none, the
	 * name for one, an error for more than one.
	 */
	protected String getOutputDatasetSmartName() {
		List<SerializedRecipe.RecipeOutput> outputsForRole = this.recipe.getModel().getOutputsForRole("main");
		if (outputsForRole.isEmpty()) {
			return "";
		} else if (outputsForRole.size() > 1) {
			throw ErrorContext.iaef("Expecting a single output for role %s but %d outputs found.", "main", outputsForRole.size());
		} else {
			return outputsForRole.get(0).getLoc(recipe.getProjectKey()).getSmartName(recipe.getProjectKey());
		}
	}

	/**
	 * Takes the dataset type from the output dataset, or from the input dataset when outputDataset
	 * is null. It then infers the schema the preparation script produces and reconciles that
	 * schema with the one used for training.
	 */
	protected Schema getPreparationOutputSchema(SavedModel sm, SerializedShakerScript script, Dataset inputDataset, Dataset outputDataset, Schema schemaUsedForTraining, ResolvedPredictionPreprocessingParams preprocessingParams) throws Exception  {

		String outputDatasetType;
		if (outputDataset != null) {
			outputDatasetType = outputDataset.getType();
		} else {
			outputDatasetType = inputDataset.getType();
		}

		// The current write transaction is stashed while the prepared schema is inferred
		SingleWriteTransactionTransactionService writeTransactionTransactionService = SpringUtils
				.getBean(SingleWriteTransactionTransactionService.class);
		Schema inferredPreparedSchema;
        // Stashing lets inference run outside the current single write transaction. The finally
        // block restores it even when inference throws.
        writeTransactionTransactionService.stashTheSingleTransaction();
        try {
            inferredPreparedSchema = ScoringSchemaUtils.getInferredPreparationOutputSchema_NT(sm.projectKey, inputDataset, script, outputDatasetType, authCtx);
        } finally {
            writeTransactionTransactionService.unstashTheSingleTransaction();
        }

        // Input checks run only for the CLASSIC evaluation dataset type. Any other type, and also
        // null, makes skipInputChecks true.
        boolean skipInputChecks = desc.evaluationDatasetType != EvaluationDatasetHelper.EvaluationDatasetType.CLASSIC; 
		return ScoringSchemaUtils.getSchemaToUseForPreparedScoringInput(preprocessingParams, schemaUsedForTraining, inferredPreparedSchema, skipInputChecks, true, this.activity);
	}
	
	/**
	 * Every property is written as a string. evaluationStoreFolder and evaluationDatasetType are
	 * added only when they are non-null, so those keys are left out rather than set to null.
	 */
	protected JsonObject buildContainerJsonPayload(FullModelId fmi, String inputDatasetSmartName, String managedFolderSmartId, String outputDatasetSmartName, String metricsDatasetSmartName, @Nullable File evaluationStoreFolder, EvaluationDatasetHelper.@Nullable EvaluationDatasetType evaluationDatasetType, JsonObject apiNodeLogsConfig) {
		
        JsonObject containerPayload = new JsonObject();
		containerPayload.addProperty("inputDatasetSmartName", inputDatasetSmartName);
		containerPayload.addProperty("managedFolderSmartId", managedFolderSmartId);
		containerPayload.addProperty("outputDatasetSmartName", outputDatasetSmartName);
		containerPayload.addProperty("metricsDatasetSmartName", metricsDatasetSmartName);
        if (evaluationStoreFolder != null) {
           containerPayload.addProperty("evaluationStoreFolder", evaluationStoreFolder.getAbsolutePath());
        }
        containerPayload.addProperty("inputModel", fmi.toString());
        if (evaluationDatasetType != null) {
            containerPayload.addProperty("evaluationDatasetType", evaluationDatasetType.toString());
        }
        // The logs config is stored as its JSON text in a string property, not as a nested object.
        containerPayload.addProperty("apiNodeLogsConfig", apiNodeLogsConfig.toString());
        return containerPayload;
	}
	
	/**
	 * Always writes both keys, using "" as the value when no filter applies. The model id is used
	 * only when filterApiLogsOnSmvId is set, and the deployment id only when one is given.
	 */
	protected JsonObject buildApiNodeLogsJsonConfig(FullModelId fmi) {
		JsonObject apiNodeLogsConfig = new JsonObject();
		apiNodeLogsConfig.addProperty("smvToFilterLogsOn", desc.filterApiLogsOnSmvId ? fmi.toString() : "");
		apiNodeLogsConfig.addProperty("deploymentToFilterLogsOn", desc.evaluatedDeploymentId != null ? desc.evaluatedDeploymentId : "");
		return apiNodeLogsConfig;
	}
	
	/**
	 * Resolves the evaluation store from the first output of the given role and the source
	 * partitions from the first input dataset. It then fills evaluationModelInfo in place from
	 * desc and creates the tabular run in that store. Finally it grants full filesystem ACLs on
	 * the run's main folder. Both lists must be non-empty, because index 0 is read from each.
	 */
	protected EvaluationStoreRunSetup setupEvaluationStoreRun(List<SerializedRecipe.RecipeOutput> evaluationStoreRole,
	                                                          List<FlowDataset> inputFDS,
	                                                          Dataset inputDataset,
	                                                          SavedModel sm,
	                                                          FullModelId fmi,
	                                                          ModelTrainInfo trainInfo,
	                                                          KernelsModelEvaluationStoresService.@Nullable DataTypeAndParams trainDataTypeAndParams,
	                                                          KernelsModelEvaluationStoresService.TabularEvaluationModelInfo evaluationModelInfo,
	                                                          @Nullable String managedFolderSmartId) throws Exception {
	    // mum is null when the model has no user metadata, and it is passed on as is to the label
	    // computation.
	    ModelUserMeta mum = (ModelUserMeta) fmi.getUserMetaOpt().orElse(null);

	    AnyLoc evaluationStoreLoc = DatasetLocUtils.DatasetLoc.resolveSmart(recipe.getProjectKey(), evaluationStoreRole.get(0).ref);
	    RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
	    List<Partition> inputPartitions = subgraph.getSourcePartitions(inputFDS.get(0));
	    KernelsModelEvaluationStoresService.ModelTypeAndParams modelTypeAndParams = modelEvaluationStoresService.makeModelTypeAndParams(recipe.getProjectKey(), sm, fmi, trainInfo);

	    KernelsModelEvaluationStoresService.DataTypeAndParams datasetTypeAndParams = modelEvaluationStoresService.makeDataTypeAndParams(recipe.getProjectKey(), inputDataset, inputPartitions);
	    evaluationModelInfo.evaluationId = desc.evaluationId;
	    evaluationModelInfo.name = desc.name;
	    // Drift column handling is passed only when treatDataDriftColumnHandling is set; otherwise
	    // null is passed.
	    evaluationModelInfo.labels = EvaluationLabelsHelper.getEvaluationTimeLabels_T(recipe.getProjectKey(), mum, inputDataset.serialize(), desc.labels, inputPartitions, desc.treatDataDriftColumnHandling ? desc.dataDriftColumnHandling : null);
	    evaluationModelInfo.evaluateRecipeParams = new KernelsModelEvaluationStoresService.EvaluateRecipeParams(desc.dontComputePerformance);
	    evaluationModelInfo.evaluationDatasetType = desc.evaluationDatasetType;
	    // Applies the same rule as buildApiNodeLogsJsonConfig, but stores the model id object or
	    // null rather than a string.
	    evaluationModelInfo.smvToFilterLogsOn = desc.filterApiLogsOnSmvId ? fmi : null;
        evaluationModelInfo.skipScoring = desc.skipScoring;
        evaluationModelInfo.limitSampling = desc.limitSampling;
        evaluationModelInfo.managedFolderSmartId = managedFolderSmartId;
        
	    ModelEvaluationStore mes = modelEvaluationStoresService.getMandatory(evaluationStoreLoc.getProjectKey(), evaluationStoreLoc.getId());
	    TabularModelEvaluation modelEvaluation = modelEvaluationStoresService.setupTabularRun(mes, modelTypeAndParams, datasetTypeAndParams, trainDataTypeAndParams, evaluationModelInfo);
	    
	    File evaluationStoreFolder = modelEvaluation.ref.getMainFolder();
	    // The ACLs are granted under the recipe's auth context before the folder is returned to
	    // callers that write into it.
	    FilesystemACLUtils.grantFSFullACLs(this.authCtx, recipe.getProjectKey(), true, evaluationStoreFolder);
	    return new EvaluationStoreRunSetup(evaluationStoreLoc, modelEvaluation, evaluationStoreFolder);
	}
	
	/**
	 * Each copy happens only if its source exists, so missing model files are skipped without
	 * error. Most files keep their name inside the evaluation. The preprocessing file becomes
	 * rpreprocessing_params.json, the ML diagnostics become train_diagnostics.json, and the
	 * overrides go straight into the store folder as roverrides.json.
	 */
	protected void copyEvaluationStoreArtifacts(FullModelId fmi, TabularModelEvaluation modelEvaluation, File evaluationStoreFolder, @Nullable File preprocessingFile, boolean computeAssertions) throws Exception {
	    if (preprocessingFile != null && preprocessingFile.exists()) {
	        FileUtils.copyFile(preprocessingFile, modelEvaluation.ref.getEvaluationFile("rpreprocessing_params.json"));
	    }

	    copyModelFileIfExists(fmi.getModelFile("iperf.json"), modelEvaluation, "iperf.json");
	    copyModelFileIfExists(fmi.getGlobalExplanationsObservationsFile(), modelEvaluation, "global_explanations_observations.json");
	    copyModelFileIfExists(fmi.getGlobalExplanationsAbsoluteImportanceFile(), modelEvaluation, "global_explanations_absolute_importance.json");
	    copyModelFileIfExists(fmi.getGlobalExplanationsFactsFile(), modelEvaluation, "global_explanations_facts.json");
	    copyModelFileIfExists(fmi.getPreprocessingFile("collector_data.json"), modelEvaluation, "collector_data.json");
	    copyModelFileIfExists(fmi.getModelFile("column_importance.json"), modelEvaluation, "column_importance.json");
	    copyModelFileIfExists(fmi.getModelFile("core_params.json"), modelEvaluation, "core_params.json");
	    copyModelFileIfExists(fmi.getPreprocessingFile("rmodeling_params.json"), modelEvaluation, "rmodeling_params.json");
	    copyModelFileIfExists(fmi.getModelFile("train_info.json"), modelEvaluation, "train_info.json");
	    copyModelFileIfExists(fmi.getMLDiagnosticsFile(), modelEvaluation, "train_diagnostics.json");
	    copyModelFileIfExists(fmi.getModelFile("feature_selection.json"), modelEvaluation, "feature_selection.json");
        copyModelFileIfExists(fmi.getModelFile("mlflow_imported_model.json"), modelEvaluation, "mlflow_imported_model.json");
        copyModelFileIfExists(fmi.getModelFile("MLModel"), modelEvaluation, "MLModel");

	    File overridesFile = fmi.getOverridesFile();
	    if (overridesFile.exists()) {
	        FileUtils.copyFile(
	                overridesFile, 
	                DKUFileUtils.getWithinFollowLink(evaluationStoreFolder, "roverrides.json"));
	    }

	    // Assertions are copied only when they are both requested and present on disk.
	    if (computeAssertions) {
	        File assertionParamsFile = fmi.getAssertionsFile();
	        if (assertionParamsFile.exists()) {
	            FileUtils.copyFile(assertionParamsFile, modelEvaluation.ref.getEvaluationFile("rassertions.json"));
	        }
	    }
	    
	    // Prediction statistics are written to the run's reference prediction statistics file, not
	    // to a named evaluation file.
	    if (fmi.hasPredictionStatisticsFile()) {
	        FileUtils.copyFile(fmi.getPredictionStatisticsFile(), 
	                           modelEvaluation.ref.getReferencePredictionStatisticsFile());
	    }
	    
	    // Drift reference data is written last, after all the other artifacts.
	    copyDriftReferenceDataIfAvailable(fmi, evaluationStoreFolder, preprocessingFile);
	}
	
	/**
	 * Copies into the evaluation file named targetFilename. Commons IO's copyFile overwrites a
	 * file that is already there.
	 */
	private void copyModelFileIfExists(File sourceFile, TabularModelEvaluation modelEvaluation, String targetFilename) throws Exception {
		if (sourceFile.exists()) {
			FileUtils.copyFile(sourceFile, modelEvaluation.ref.getEvaluationFile(targetFilename));
		}
	}
	
    /**
     * Writes the model's data schema as drift_reference.json and its data as gzip-compressed CSV.
     * Nothing is written when there is no schema, or when a preprocessing file is given but
     * missing. A null preprocessingFile does not block the copy.
     */
    protected void copyDriftReferenceDataIfAvailable(FullModelId fmi, File evaluationStoreFolder, @Nullable File preprocessingFile) throws Exception {
        // copy drift reference dataset
        Schema referenceSchema = fmi.getDataSchema();
        if (referenceSchema != null && (preprocessingFile == null || preprocessingFile.exists())) {
            JSON.prettyToFile(referenceSchema, new File(evaluationStoreFolder, "drift_reference.json"));

            // Try-with-resources closes the whole stream chain. Closing flushes the buffer and
            // makes GZIPOutputStream write its trailer, which a complete gzip file needs.
            try (OutputStream fos = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(new File(evaluationStoreFolder, "drift_reference.csv.gz"))))) {
                fmi.streamDataCSV(fos);
            }
        }
    }
	
	/**
	 * If the diagnostics file exists in the temp dir, it is always merged into the activity's
	 * warnings. It is copied into the evaluation only when modelEvaluation is non-null, so callers
	 * without an evaluation store can pass null.
	 */
	protected void mergeAndCopyDiagnosticsIfAvailable(AutoDelete outputTmpDir, TabularModelEvaluation modelEvaluation) throws IOException {
	    // copy the diagnostics
        File diagnosticsFile = DKUFileUtils.getWithin(outputTmpDir, "ml_diagnostics.json");
        if (diagnosticsFile.exists()) {
            MLDiagnostics mlDiagnostics = ModelLikeId.parseJsonFile(diagnosticsFile, MLDiagnostics.class);
            mlDiagnostics.mergeIntoWarnings(activity.warnContext);
            if (modelEvaluation != null) {
                FileUtils.copyFile(diagnosticsFile, modelEvaluation.ref.getEvaluationFile("ml_diagnostics.json"));
            }
        }
	}
	
	/**
	 * On Windows, double quotes are escaped with a backslash, so a"b becomes a\"b. On other
	 * systems the argument is returned unchanged.
	 */
	protected static String escapeCmdArg(String commandArg) {
		if ( DKUtils.isOsWindows() ) {
			return commandArg.replace("\"", "\\\"");
		} else {
			return commandArg;
		}
	}
	
	/**
	 * Holds the three results of setupEvaluationStoreRun in final fields: the resolved store
	 * location, the created run and its main folder.
	 */
	static protected class EvaluationStoreRunSetup {
	    protected final AnyLoc loc;
	    protected final TabularModelEvaluation modelEvaluation;
	    protected final File folder;
	    EvaluationStoreRunSetup(AnyLoc loc,
	                            TabularModelEvaluation modelEvaluation,
	                            File folder) {
	        this.loc = loc;
	        this.modelEvaluation = modelEvaluation;
	        this.folder = folder;
	    }
	}
}
