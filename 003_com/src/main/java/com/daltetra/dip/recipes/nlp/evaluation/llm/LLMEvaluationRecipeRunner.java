/*
 * Runs the LLM evaluation recipe as a job step. It checks the license feature and validates the
 * parsed payload, then may create a run in a model evaluation store, writes the parameters to a
 * temporary folder and hands the computation to a Python runner. setPayload must fill desc and
 * init must fill authCtx before run, since run and its helpers read both. Diagnostics the Python
 * side writes are merged into job warnings and, with a store, copied into the evaluation. On
 * failure the evaluation folder is deleted; on success the run is finalised and its id is recorded
 * on the target status.
 */
package com.daltetra.dip.recipes.nlp.evaluation.llm;

import com.daltetra.dip.analysis.ml.MLDiagnostics;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.prediction.flow.EvaluationDatasetHelper;
import com.daltetra.dip.analysis.ml.shared.EvaluationLabelsHelper;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.exec.PreRunSchemaPropagationHandler;
import com.daltetra.dip.dataflow.graph.utils.GraphUtils;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService;
import com.daltetra.dip.mec.LLMModelEvaluation;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.nlp.evaluation.AbstractGenAIEvaluationRecipeRunner;
import com.daltetra.dip.recipes.nlp.evaluation.GenAIEvaluationUtils;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;

public class LLMEvaluationRecipeRunner extends AbstractGenAIEvaluationRecipeRunner {
    private static final String TYPE = "llm-evaluation-recipe";
    private LLMEvaluationRecipePayloadParams desc;
    private AuthCtx authCtx;
    /**
     * Set only once the Python runner exists, so an abort before that point has nothing to forward
     * to.
     */
    private InitializableAbortableRecipeRunner abortableRecipeRunner = null;

    @Autowired private JobAuthCtxService authCtxService;
    @Autowired private KernelsModelEvaluationStoresService modelEvaluationStoresService;
    @Autowired private LicenseStatusService licenseStatusService;

    @Autowired private LLMRefEnricherService llmRefEnricherService;

    public LLMEvaluationRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void notifyBeforeAborting() {
        if (abortableRecipeRunner != null) {
            abortableRecipeRunner.notifyBeforeAborting();
        }
    }

    @Override
    public void finalCommit() throws Exception {
    }

    @Override
    public void run() throws Exception {
        // The license gate comes before any validation or file work, so an unlicensed job fails
        // without creating an evaluation.
        LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus featuresStatus = LicenseFeaturesStatusBuilder.getFeaturesStatus(ls);
        if (!featuresStatus.advancedLLMMeshAllowed) {
            throw new LicenseRestrictionException(
                    "LLM Evaluation requires Advanced LLM Mesh, which is not enabled in your license.");
        }
        logger.info("LLM Evaluation recipe runner started");

        // 1. Make the computation
        AbstractGenAIEvaluationRecipeRunner.GenAiEvaluationRecipeInputAndOutputs recipeIO = getRecipeInputAndOutputs();
        String inputDatasetSmartName = recipeIO.inputDataset().getSmartName(recipe.getProjectKey());
        Dataset inputDataset = recipeIO.inputDataset();
        AnyLoc evaluationStoreLoc = recipeIO.evaluationStoreLoc();
        // The evaluation store is optional; this flag decides whether an evaluation run is
        // created, copied into and finalised below.
        boolean hasModelEvaluationStore = recipeIO.evaluationStoreLoc() != null;

        // Any one of the output dataset, the metrics dataset or the evaluation store is enough;
        // with none, the job stops here.
        if (recipeIO.outputDatasetSmartName() == null && recipeIO.metricsDatasetSmartName() == null && recipeIO.evaluationStoreLoc() == null) {
            throw new IllegalArgumentException("The recipe needs at least one output.");
        }

        // These validations all run before anything is created, so an invalid payload leaves no
        // evaluation folder behind. The worker count resolved here is passed to the Python runner.
        int ragasMaxWorkers = getRagasMaxWorkers(desc.ragasMaxWorkers);
        validateNoDuplicateMetricNames();
        validateCustomMetrics(authCtx, desc.customMetrics);
        checkNonNullAndEmptyFields(desc, inputDataset);
        // Partitions of the single source, used to describe the evaluated data for the evaluation
        // store.
        List<Partition> inputPartitions = subgraph.getSourcePartitions(GraphUtils.getSingleSource(recipe));

        KernelsModelEvaluationStoresService.DataTypeAndParams datasetTypeAndParams = modelEvaluationStoresService
                .makeDataTypeAndParams(recipe.getProjectKey(), inputDataset, inputPartitions);
        LLMModelEvaluation modelEvaluation;
        File modelEvaluationFolder;

        // The evaluation is set up before the Python run so that its main folder can be given to
        // the runner as the place to write results.
        if (hasModelEvaluationStore) {
            KernelsModelEvaluationStoresService.LLMEvaluationModelInfo evaluationModelInfo = getEvaluationModelInfo(desc, inputDataset.serialize());
            ModelEvaluationStore mes = modelEvaluationStoresService.getMandatory(evaluationStoreLoc.getProjectKey(),
                    evaluationStoreLoc.getId());
            modelEvaluation = modelEvaluationStoresService.setupLLMRun(mes, datasetTypeAndParams, evaluationModelInfo);
            modelEvaluationFolder = modelEvaluation.ref.getMainFolder();

            // Full filesystem ACLs on that folder are granted for the job's auth context before
            // the runner writes into it.
            FilesystemACLUtils.grantFSFullACLs(authCtx, recipe.getProjectKey(), true,
                    new File[] { modelEvaluationFolder });
        } else {
            // Without a store both stay null: the runner receives a null folder and the cleanup in
            // the catch block is skipped.
            modelEvaluation = null;
            modelEvaluationFolder = null;
        }

        // The temporary folder is an AutoDelete resource, closed when the block exits whether the
        // run succeeds or throws.
        try (AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder(TYPE, "pyrun")) {
            // desc.json in the temporary folder is how the payload reaches the Python side, so it
            // is written before the runner starts.
            JSON.prettyToFile(desc, new File(outputTmpDir, "desc.json"));

            JobContext.getCurrentActivitySummary().engineType = "PYTHON";
            File additionalLogsDir = FlowJobUtils.getJobMadeDir(TYPE, "additional-logs");

            File mainLogFile = FlowJobUtils.getJobTouchedFile(TYPE, "python.log");

            LLMEvaluationRecipePythonRunner runner = new LLMEvaluationRecipePythonRunner(activity, outputTmpDir,
                    inputDatasetSmartName, recipeIO.outputDatasetSmartName(), recipeIO.metricsDatasetSmartName(),
                    modelEvaluationFolder, additionalLogsDir, mainLogFile, ragasMaxWorkers);

            // The runner is autowired and initialised before it is published to
            // abortableRecipeRunner, and published before run so that an abort during the Python
            // run reaches it.
            SpringUtils.getInstance().autowire(runner);
            runner.init();
            abortableRecipeRunner = runner;
            runner.run();

            // The diagnostics file is optional; when the Python side wrote none, nothing is merged
            // or copied.
            File diagnosticsFile = DKUFileUtils.getWithin(outputTmpDir, "ml_diagnostics.json");
            if (diagnosticsFile.exists()) {
                MLDiagnostics mlDiagnostics = ModelLikeId.parseJsonFile(diagnosticsFile, MLDiagnostics.class);
                mlDiagnostics.mergeIntoWarnings(activity.warnContext);

                if (hasModelEvaluationStore) {
                    FileUtils.copyFile(diagnosticsFile, modelEvaluation.ref.getEvaluationFile("ml_diagnostics.json"));
                }
            }

        } catch (Exception e) {
            // Any failure inside the block, diagnostics handling included, deletes the whole
            // evaluation folder so no partial evaluation stays in the store, then rethrows the
            // same exception.
            if ((modelEvaluationFolder != null)) {
                logger.warn("Fail to run LLM Evaluation, cleaning up model evaluation folder");
                DKUFileUtils.forceDelete(modelEvaluationFolder);
            }

            throw e;
        }

        // Reached only after the block completed; the evaluation id is recorded on the store's
        // target status before the run is finalised.
        if (hasModelEvaluationStore) {
            activity.getTargetStatus(evaluationStoreLoc.getFullName()).evaluationId = modelEvaluation.ref.evaluationId;
            modelEvaluationStoresService.finaliseRun(modelEvaluation);
        }
    }

    /**
     * Builds the metadata stored with the evaluation run from the payload fields. A blank BERT
     * score model type or BLEU tokenizer falls back to a fixed default, and an LLM id that is
     * blank gets no friendly name lookup. The labels are computed last because they take both
     * friendly names set above. Sampling is never limited and the dataset type is always CLASSIC
     * here.
     */
    private KernelsModelEvaluationStoresService.@NonNull LLMEvaluationModelInfo getEvaluationModelInfo(LLMEvaluationRecipePayloadParams desc,
            SerializedDataset serializedInputDataset) throws Exception {
        KernelsModelEvaluationStoresService.LLMEvaluationModelInfo evaluationModelInfo = new KernelsModelEvaluationStoresService.LLMEvaluationModelInfo();
        evaluationModelInfo.evaluationId = desc.evaluationId;
        evaluationModelInfo.name = desc.evaluationName;
        evaluationModelInfo.limitSampling = false;
        evaluationModelInfo.evaluationDatasetType = EvaluationDatasetHelper.EvaluationDatasetType.CLASSIC;
        evaluationModelInfo.inputFormat = desc.inputFormat;
        evaluationModelInfo.taskType = desc.llmTaskType;
        evaluationModelInfo.inputColumnName = desc.inputColumnName;
        evaluationModelInfo.outputColumnName = desc.outputColumnName;
        evaluationModelInfo.groundTruthColumnName = desc.groundTruthColumnName;
        evaluationModelInfo.contextColumnName = desc.contextColumnName;
        evaluationModelInfo.bertScoreModelType = StringUtils.isNotBlank(desc.bertScoreModelType) ?
                desc.bertScoreModelType :
                "bert-base-uncased";
        evaluationModelInfo.bleuTokenizer = StringUtils.isNotBlank(desc.bleuTokenizer) ?
                desc.bleuTokenizer :
                "13a";
        evaluationModelInfo.embeddingLLMId = desc.embeddingLLMId;
        if (StringUtils.isNotBlank(desc.embeddingLLMId)) {
            EnrichedLLMStructuredRef embeddingLLM = llmRefEnricherService.getEnrichedLLMRef(desc.embeddingLLMId,
                    authCtx,
                    recipe.getProjectKey());
            evaluationModelInfo.embeddingLLMFriendlyName = embeddingLLM.friendlyName;
        }
        evaluationModelInfo.embeddingSettings = desc.embeddingSettings;
        evaluationModelInfo.completionLLMId = desc.completionLLMId;
        if (StringUtils.isNotBlank(desc.completionLLMId)) {
            EnrichedLLMStructuredRef completionLLM = llmRefEnricherService.getEnrichedLLMRef(desc.completionLLMId,
                    authCtx,
                    recipe.getProjectKey());
            evaluationModelInfo.completionLLMFriendlyName = completionLLM.friendlyName;
        }
        evaluationModelInfo.completionSettings = desc.completionSettings;
        evaluationModelInfo.labels = EvaluationLabelsHelper.getLLMEvaluationTimeLabels_T(recipe.getProjectKey(),
                serializedInputDataset,
                desc.labels,
                subgraph.getSourcePartitions(GraphUtils.getSingleSource(recipe)),
                evaluationModelInfo.embeddingLLMFriendlyName,
                evaluationModelInfo.completionLLMFriendlyName);
        evaluationModelInfo.customMetrics = desc.customMetrics;
        evaluationModelInfo.selection = desc.selection;
        return evaluationModelInfo;
    }

    /**
     * Captures the job's auth context, which run uses for validation, ACL grants and LLM lookups,
     * and propagates schemas before the run when needed.
     */
    @Override
    public void init() throws Exception {
        authCtx = authCtxService.getAuthCtx();
        new PreRunSchemaPropagationHandler(activity, recipe).propagateIfNeeded();
    }

    /**
     * Parses the payload into desc; this must happen before run, which reads desc throughout.
     */
    @Override
    public void setPayload(String payload) {
        desc = JSON.parse(payload, LLMEvaluationRecipePayloadParams.class);
    }

    /**
     * Throws IllegalConfigurationException on the first missing setting, checked in this order:
     * input format, input column, task type, metrics. For example, an input column absent from the
     * schema passes with PROMPT_RECIPE but fails for a format outside the exempt pair.
     */
    protected void checkNonNullAndEmptyFields(LLMEvaluationRecipePayloadParams desc, Dataset inputDataset) {
        if (desc.inputFormat == null) {
            throw new IllegalConfigurationException(
                    "You need to select an Input Dataset Format.");
        }
        // The input column must be set and present in the input schema, except for PROMPT_RECIPE
        // and DALTETRA_ANSWERS. The earlier null check on inputFormat keeps name() from failing
        // here.
        if (!(desc.inputColumnName != null && inputDataset.getSchema().hasColumn(desc.inputColumnName)) &&
                !Arrays.asList("PROMPT_RECIPE", "DALTETRA_ANSWERS").contains(desc.inputFormat.name())) {
            throw new IllegalConfigurationException(
                    "You need to check that you have selected an Input column and that it exists in the current Dataset Schema.");
        }
        if (desc.llmTaskType == null) {
            throw new IllegalConfigurationException("You need to select a Task.");
        }
        // Only one of the two lists needs entries: a payload with no built-in metric but one
        // custom metric is accepted.
        if (desc.metrics.isEmpty() && desc.customMetrics.isEmpty()) {
            throw new IllegalConfigurationException(
                    "You need to select at least one metric or define at least one custom metric to run the recipe.");
        }
    }

    /**
     * Collects the built-in column names of the output schema and the global metrics schema into
     * an ordered set, so overlap between those two schemas counts once. It then appends every
     * custom metric name to a list that keeps duplicates, so a custom name equal to a built-in
     * column or to another custom name appears twice in the list given to the inherited check.
     */
    private void validateNoDuplicateMetricNames() {
        List<String> allCustomEditableNames = GenAIEvaluationUtils.getCustomMetricNames(desc.customMetrics);
        Set<String> allBuiltInColumnNames = new LinkedHashSet<>();
        allBuiltInColumnNames.addAll(GenAIEvaluationUtils.getColumnNames(GenAIEvaluationUtils.EvalRecipesDatasetsSchemas.LLM_OUTPUT_DATASET));
        allBuiltInColumnNames.addAll(GenAIEvaluationUtils.getColumnNames(GenAIEvaluationUtils.EvalRecipesDatasetsSchemas.LLM_METRICS_DATASET_GLOBAL_METRICS));
        List<String> allColumnsToCheck = new ArrayList<>(allBuiltInColumnNames);
        allColumnsToCheck.addAll(allCustomEditableNames);

        validateNoDuplicateMetricNamesToBeRun(allColumnsToCheck, allCustomEditableNames);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.evaluation.llm.runner");

}
