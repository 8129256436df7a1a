/*
 * Runs the LLM evaluation recipe as a Python job. It checks the license, resolves the single
 * "main" input dataset and the optional "main", "metrics" and "evaluationStore" outputs, and
 * validates the payload that setPayload parsed into desc. When an evaluation store output exists,
 * it sets up a new evaluation run and its folder. It then writes the payload to desc.json in a
 * temporary folder and hands execution to an anonymous AbstractPythonRecipeRunner, which runs a
 * Python module either locally or in a Docker or Kubernetes container. setPayload and init must
 * both be called before run, because run reads desc and authCtx. If the run fails, the evaluation
 * folder is deleted; if it succeeds, the run is finalised and its id is recorded on the activity
 * status.
 */
package com.daltetra.dip.recipes.nlp.llm_evaluation;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.MLDiagnostics;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.prediction.flow.EvaluationDatasetHelper;
import com.daltetra.dip.analysis.ml.shared.EvaluationLabelsHelper;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.LLMCustomEvaluationMetric;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbstractPythonRecipeRunner;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.dataflow.exec.FinalCommitable;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.utils.GraphUtils;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService;
import com.daltetra.dip.mec.LLMModelEvaluation;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseFeaturesStatusBuilder;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.mlflow_project.apachecommons.io.FileUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class LLMEvaluationRecipeRunner
		implements InitializableAbortableRecipeRunner, RecipeRunner, FlowRunnable, RecipeRunnerWithPayload, FinalCommitable {

	/**
	 * Folder-type key passed to FlowJobUtils for the temporary run folder, the additional-logs
	 * folder and the python.log file, so all of them are grouped under this recipe type.
	 */
	private static final String TYPE = "llm-evaluation-recipe";

	private final JobActivity activity;
	private final FlowRecipe recipe;
	/**
	 * Stays null until setPayload is called; run dereferences it with no null check.
	 */
	private LLMEvaluationRecipePayloadParams desc;
	/**
	 * Filled by init from the job's auth context service; it is used for the safe-code permission
	 * check and for granting filesystem ACLs.
	 */
	private AuthCtx authCtx;
	private InitializableAbortableRecipeRunner abortableRecipeRunner = null;
	private final RecipeRunnableSubgraph subgraph;

	/**
	 * These services are injected by Spring and are not set in the constructor, so the instance
	 * must be autowired before run is called.
	 */
	@Autowired private JobAuthCtxService authCtxService;
	@Autowired private DatasetsDAO datasetsDAO;
	@Autowired private KernelsModelEvaluationStoresService modelEvaluationStoresService;
	@Autowired private LicenseStatusService licenseStatusService;

	/**
	 * The cast requires the activity's subgraph to be a RecipeRunnableSubgraph, otherwise it
	 * throws ClassCastException; the recipe is taken from that subgraph.
	 */
	public LLMEvaluationRecipeRunner(JobActivity activity) {
		this.activity = activity;
		this.subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
		this.recipe = subgraph.getRecipe();
		this.activity.initStatus();
	}

	@Override
	public void notifyBeforeAborting() {
		// The abort notice is forwarded only when a delegate runner is present; otherwise nothing
		// happens.
		if (abortableRecipeRunner != null) {
			abortableRecipeRunner.notifyBeforeAborting();
		}
	}

	/**
	 * Nothing is left to commit here, because the evaluation store run is finalised at the end of
	 * run.
	 */
	@Override
	public void finalCommit() throws Exception {
	}

	@Override
	public void run() throws Exception {
		// The license gate runs before any dataset lookup or file work, so an unlicensed instance
		// fails without side effects.
		LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
		AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus featuresStatus = LicenseFeaturesStatusBuilder.getFeaturesStatus(ls);
		if (!featuresStatus.advancedLLMMeshAllowed){
			throw new LicenseRestrictionException("LLM Evaluation requires Advanced LLM Mesh, which is not enabled in your license.");
		}
		logger.info("LLM Evaluation recipe runner started");

		// Set to true exactly when the "evaluationStore" output role exists, mirroring
		// evaluationStoreLoc != null.
		boolean hasModelEvaluationStore;

		// Get the flow input reference.
		SerializedRecipe.RecipeInput recipeInput = recipe.getModel().getSingleInput("main");
		// The input location is resolved against the recipe's project key, and its serialized form
		// is kept for the evaluation labels computed below.
		SerializedDataset serializedInputDataset = datasetsDAO.getMandatory(recipeInput.getLoc(recipe.getProjectKey()));
		Dataset inputDataset = Dataset.fromSerialized(serializedInputDataset);
		String outputDatasetSmartName;
		// Each output role is optional. An absent role leaves its smart name null, which becomes
		// an empty argument in a local run and an omitted property in a container payload.
		SerializedRecipe.RecipeOutput outputDatasetRO = recipe.getModel().getSingleOutputOrNull("main");
		if (outputDatasetRO != null) {
			outputDatasetSmartName = outputDatasetRO.getLoc(recipe.getProjectKey()).getSmartName(recipe.getProjectKey());
		}
		else {
			outputDatasetSmartName = null;
		}
		String metricsDatasetSmartName;
		SerializedRecipe.RecipeOutput metricsDatasetRO = recipe.getModel().getSingleOutputOrNull("metrics");
		if (metricsDatasetRO != null) {
			metricsDatasetSmartName = metricsDatasetRO.getLoc(recipe.getProjectKey()).getSmartName(recipe.getProjectKey());
		}
		else {
			metricsDatasetSmartName = null;
		}
		AnyLoc evaluationStoreLoc = null;
		SerializedRecipe.RecipeOutput mesRO = recipe.getModel().getSingleOutputOrNull("evaluationStore");
		if (mesRO != null) {
			evaluationStoreLoc = mesRO.getLoc(recipe.getProjectKey());
			hasModelEvaluationStore = true;
		}
		else {
			hasModelEvaluationStore = false;
		}

		// At least one of the three outputs must be configured, otherwise the evaluation would
		// have nowhere to write.
		if (outputDatasetSmartName == null && metricsDatasetSmartName == null && evaluationStoreLoc == null) {
			throw new IllegalArgumentException("The recipe needs at least one output.");
		}

		// An explicit value must be at least 1: for example, 0 is rejected and 4 is used as is.
		// When unset, the value comes from the dku.llmEvaluation.defaultRagasMaxWorkers property,
		// which falls back to 9.
		int ragasMaxWorkers;
		if (desc.ragasMaxWorkers != null) {
			if (desc.ragasMaxWorkers < 1) {
				throw new IllegalArgumentException("The max number of workers for RAGAS metric computation must be equal to or greater than 1. Please review your advanced recipe configuration.");
			}
			ragasMaxWorkers = desc.ragasMaxWorkers;
		}
		else {
			ragasMaxWorkers = ApplicationConfigurator.getProperty("dku.llmEvaluation.defaultRagasMaxWorkers", 9);
		}

		// The code permission is required only when custom metrics are present, since those
		// metrics carry code; built-in metrics alone skip this check.
		if (CollectionUtils.isNotEmpty(desc.customMetrics)) {
			// If there is at least one custom metric we check the permission to make sure code is allowed
			authCtx.failIfNoSafeCode("You do not have the required permission to run code");
		}

		// A metric is rejected only when both bounds are set and min exceeds max. For example, min
		// 5 with max 2 fails, min 2 with max 2 passes, and a null bound is never checked.
		List<LLMCustomEvaluationMetric> wrongMinMax = desc.customMetrics.stream().filter(cm -> (cm.minValue != null && cm.maxValue != null && cm.minValue > cm.maxValue)).collect(Collectors.toList());
		if (!wrongMinMax.isEmpty()){
			throw new IllegalArgumentException("Some Custom Metrics have a Minimum value greater than the Maximum value.");
		}
		checkNonNullAndEmptyFields(desc);

		// The source partitions of the single input determine the data type and parameters
		// recorded with the evaluation.
		List<Partition> inputPartitions = subgraph.getSourcePartitions(GraphUtils.getSingleSource(recipe));
		KernelsModelEvaluationStoresService.DataTypeAndParams datasetTypeAndParams = modelEvaluationStoresService.makeDataTypeAndParams(recipe.getProjectKey(), inputDataset, inputPartitions);

		LLMModelEvaluation modelEvaluation;
		File modelEvaluationFolder;
		if (hasModelEvaluationStore) {
			// The evaluation model info is built from the payload; sampling is not limited and the
			// dataset type is CLASSIC.
			KernelsModelEvaluationStoresService.LLMEvaluationModelInfo evaluationModelInfo = new KernelsModelEvaluationStoresService.LLMEvaluationModelInfo();
			evaluationModelInfo.evaluationId = desc.evaluationId;
			evaluationModelInfo.name = desc.evaluationName;
			evaluationModelInfo.limitSampling = false;
			evaluationModelInfo.evaluationDatasetType = EvaluationDatasetHelper.EvaluationDatasetType.CLASSIC;
			evaluationModelInfo.labels = EvaluationLabelsHelper.getEvaluationTimeLabels_T(recipe.getProjectKey(), serializedInputDataset, desc.labels, subgraph.getSourcePartitions(GraphUtils.getSingleSource(recipe)));
			evaluationModelInfo.taskType = desc.llmTaskType;
			evaluationModelInfo.inputColumnName = desc.inputColumnName;
			evaluationModelInfo.outputColumnName = desc.outputColumnName;
			evaluationModelInfo.groundTruthColumnName = desc.groundTruthColumnName;
			evaluationModelInfo.contextColumnName = desc.contextColumnName;
			// A blank BERTScore model type defaults to "bert-base-uncased" and a blank BLEU
			// tokenizer defaults to "13a".
			evaluationModelInfo.bertScoreModelType = StringUtils.isNotBlank(desc.bertScoreModelType) ? desc.bertScoreModelType : "bert-base-uncased";
			evaluationModelInfo.bleuTokenizer = StringUtils.isNotBlank(desc.bleuTokenizer) ? desc.bleuTokenizer : "13a";
			evaluationModelInfo.embeddingLLMId = desc.embeddingLLMId;
			evaluationModelInfo.embeddingSettings = desc.embeddingSettings;
			evaluationModelInfo.completionLLMId = desc.completionLLMId;
			evaluationModelInfo.completionSettings = desc.completionSettings;
			evaluationModelInfo.customMetrics = desc.customMetrics;
			evaluationModelInfo.selection = desc.selection;

			ModelEvaluationStore mes = modelEvaluationStoresService.getMandatory(evaluationStoreLoc.getProjectKey(), evaluationStoreLoc.getId());
			// setupLLMRun creates the run inside the store. Its main folder is then granted full
			// filesystem ACLs for the job's auth context so that the Python process can write into
			// it.
			modelEvaluation = modelEvaluationStoresService.setupLLMRun(mes, datasetTypeAndParams, evaluationModelInfo);
			modelEvaluationFolder = modelEvaluation.ref.getMainFolder();
			FilesystemACLUtils.grantFSFullACLs(authCtx, recipe.getProjectKey(), true, modelEvaluationFolder);
		}
		else {
			modelEvaluation = null;
			modelEvaluationFolder = null;
		}

		// The temporary folder is a try-with-resources resource, so it is closed when the block
		// exits, whether the run succeeds or fails.
		try (AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder(TYPE, "pyrun")) {
			// The payload is written before the Python runner starts, because the Python side
			// reads desc.json from this folder.
			JSON.prettyToFile(desc, new File(outputTmpDir, "desc.json"));

			JobContext.getCurrentActivitySummary().engineType = "PYTHON";
			// The anonymous runner needs no initialisation. Its run grants ACLs on the temporary
			// folder, selects the code env and container, and launches the Python module.
			AbstractPythonRecipeRunner runner = new AbstractPythonRecipeRunner(activity) {
				@Override
				public void init(){}
				@Override
				public void run() throws Exception {
					FilesystemACLUtils.grantFSFullACLs(LLMEvaluationRecipeRunner.this.authCtx, projectKey, outputTmpDir);

					File additionalLogsDir = FlowJobUtils.getJobMadeDir(TYPE, "additional-logs");
					File mainLogFile = FlowJobUtils.getJobTouchedFile(TYPE, "python.log");

					LLMEvaluationRecipeParams params = recipe.getModel().getParamsAs(LLMEvaluationRecipeParams.class);
					// A blank env name is logged as "built-in".
					String envName = new CodeEnvSelector().selectForPythonRecipe(recipe.getProjectKey(), params.getCodeEnvSelection());
					CodeEnvModel.UsedCodeEnvRef codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName);

					ContainerExecSelection containerSelection = recipe.getModel().getParamsAs(ContainerRecipeParams.class).getContainerSelection();
					// A null container config means local execution; otherwise the config type
					// chooses Docker or Kubernetes.
					ContainerExecRuntimeConfig containerConfig = new ContainerExecConfigSelector().selectForML_autoTXN(LLMEvaluationRecipeRunner.this.authCtx, recipe.getProjectKey(), containerSelection, MLTask.BackendType.PY_MEMORY);
					LLMEvaluationRecipeRunner.logger.info("Run llm evaluation in code env " + StringUtils.defaultIfBlank(envName, "built-in") + " and container " + (containerConfig == null ? "local" : containerConfig.name));

					String inputDatasetSmartName = inputDataset.getSmartName(recipe.getProjectKey());
					if (containerConfig == null) {
						// Arguments are positional: temporary folder, evaluation folder or "",
						// input smart name, output name or "", metrics name or "", worker count.
						// Their order must match what the Python module expects.
						executeModule(envName, outputTmpDir,"daltetra.llm.evaluation.llm_evaluation_recipe", outputTmpDir.getAbsolutePath(), hasModelEvaluationStore ? modelEvaluationFolder.getAbsolutePath() : "", inputDatasetSmartName, outputDatasetSmartName != null ? outputDatasetSmartName : "", metricsDatasetSmartName != null ? metricsDatasetSmartName : "", Integer.toString(ragasMaxWorkers));
					} else {
						// In a container, the temporary folder and the evaluation folder (if any)
						// are passed as both readable and writable paths. Names travel in a JSON
						// payload, where absent outputs are omitted rather than sent as empty
						// strings.
						List<String> readableAndWritablePaths = new ArrayList<>(List.of(outputTmpDir.getAbsolutePath()));
						if(hasModelEvaluationStore){
							readableAndWritablePaths.add(modelEvaluationFolder.getAbsolutePath());
						}
						JsonObject payload = new JsonObject();
						payload.addProperty("inputDatasetSmartName", inputDatasetSmartName);
						payload.addProperty("ragasMaxWorkers", ragasMaxWorkers);
						if (outputDatasetSmartName != null) payload.addProperty("outputDatasetSmartName", outputDatasetSmartName);
						if (metricsDatasetSmartName != null) payload.addProperty("metricsDatasetSmartName", metricsDatasetSmartName);
						if (modelEvaluationFolder != null) payload.addProperty("modelEvaluationFolder", modelEvaluationFolder.getAbsolutePath());
						switch (containerConfig.type) {
							case DOCKER:
								executeDockerCodeRecipe(codeEnvRef, containerConfig, null, mainLogFile, outputTmpDir, RemoteRunsRegistry.ExecutionType.RECIPE_LLM_EVALUATION_PYTHON,
										payload.toString(), Collections.emptyMap(), readableAndWritablePaths, readableAndWritablePaths);
								break;
							case KUBERNETES:
								// For Kubernetes, an out-of-memory failure is reported as the ML
								// evaluation K8S OOM recipe error code.
								executeKubernetesCodeRecipe(codeEnvRef, containerConfig, null, mainLogFile, additionalLogsDir, outputTmpDir, 
										RemoteRunsRegistry.ExecutionType.RECIPE_LLM_EVALUATION_PYTHON, payload.toString(), Collections.emptyMap(), readableAndWritablePaths, readableAndWritablePaths, () -> RecipeCodes.ERR_RECIPE_ML_EVALUATION_K8S_OOM);
								break;
						}
					}
				}
			};

			// Autowiring must happen before init and run so that the runner's injected services
			// are set.
			SpringUtils.getInstance().autowire(runner);
			runner.init();
			runner.run();

			// Copy ML diagnostic file to the evaluation
			File diagnosticsFile = DKUFileUtils.getWithin(outputTmpDir, "ml_diagnostics.json");
			if (diagnosticsFile.exists() && hasModelEvaluationStore) {

				MLDiagnostics mlDiagnostics = ModelLikeId.parseJsonFile(diagnosticsFile, MLDiagnostics.class);
				mlDiagnostics.mergeIntoWarnings(activity.warnContext);

				FileUtils.copyFile(diagnosticsFile, modelEvaluation.ref.getEvaluationFile("ml_diagnostics.json"));
			}
		} catch (Exception e) {
			// On any failure, the partially written evaluation folder is deleted so that no
			// incomplete run remains in the store; the exception is then rethrown.
			if (modelEvaluationFolder != null) {
				logger.warn("Fail to perform llm evaluation, cleaning up model evaluation folder");
				DKUFileUtils.forceDelete(modelEvaluationFolder);
			}
			throw e;
		}

		// finalize Model Evaluation Store only on success
		if (hasModelEvaluationStore) {
			activity.getTargetStatus(evaluationStoreLoc.getFullName()).evaluationId = modelEvaluation.ref.evaluationId;
			modelEvaluationStoresService.finaliseRun(modelEvaluation);
		}

	}

	@Override
	public void init() throws Exception {
		// Must run before run(), which uses authCtx for permission checks and ACL grants.
		authCtx = authCtxService.getAuthCtx();
	}

	@Override
	public void setPayload(String payload) {
		// The JSON payload is parsed into the recipe parameters that run validates and writes to
		// desc.json.
		desc = JSON.parse(payload, LLMEvaluationRecipePayloadParams.class);
	}

	/**
	 * Input and output column names and the task type must be set, and at least one built-in or
	 * custom metric must be selected; the first missing item raises IllegalArgumentException.
	 */
	private void checkNonNullAndEmptyFields(LLMEvaluationRecipePayloadParams desc) {
		if (desc.inputColumnName == null) {
			throw new IllegalArgumentException("The input column name cannot be null.");
		}
		if (desc.outputColumnName == null) {
			throw new IllegalArgumentException("The output column name cannot be null.");
		}
		if (desc.llmTaskType == null) {
			throw new IllegalArgumentException("You need to select a Task.");
		}
		if (desc.metrics.isEmpty() && desc.customMetrics.isEmpty()) {
			throw new IllegalArgumentException("You need to select at least one metric or define at least one custom metric to run the recipe.");
		}
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.llm_evaluation");

}
