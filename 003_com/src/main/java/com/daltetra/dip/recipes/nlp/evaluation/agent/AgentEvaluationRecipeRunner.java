/*
 * Runs an agent-evaluation recipe job by checking the license and the payload, then handing the
 * actual scoring to a Python runner, with results going to up to three outputs: an output dataset,
 * a metrics dataset and a model evaluation store. setPayload must be called first to fill desc,
 * and init second to fill authCtx, because run reads both. When a store is an output, run creates
 * an evaluation folder before the Python run, deletes it if the run throws, and finalises it only
 * after success. The Python runner is kept in a field so that an abort can be forwarded to it.
 */
package com.daltetra.dip.recipes.nlp.evaluation.agent;

import com.daltetra.dip.analysis.ml.MLDiagnostics;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.prediction.flow.EvaluationDatasetHelper;
import com.daltetra.dip.analysis.ml.shared.EvaluationLabelsHelper;
import com.daltetra.dip.analysis.model.core.CustomEvaluationTrait;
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
import com.daltetra.dip.mec.AgentModelEvaluation;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService.AgentEvaluationModelInfo;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService.DataTypeAndParams;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.nlp.evaluation.AbstractGenAIEvaluationRecipeRunner;
import com.daltetra.dip.recipes.nlp.evaluation.GenAIEvaluationUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.licensing.LicenseFeaturesStatusBuilder;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.mlflow_project.apachecommons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;

public class AgentEvaluationRecipeRunner extends AbstractGenAIEvaluationRecipeRunner {

    /**
     * Job-scoped name used both for the temporary Python folder and for the additional-logs
     * directory and python.log file created by run.
     */
    private final static String TYPE = "agent-evaluation-recipe";

    /**
     * Parsed recipe settings, null until setPayload runs; every validation and the model info
     * built in run read from it.
     */
    private AgentEvaluationRecipePayloadParams desc;

    /**
     * Filled by init and used for custom-metric validation, filesystem ACL grants and LLM
     * reference lookups, so init must precede run.
     */
    private AuthCtx authCtx;

    /**
     * Stays null until run builds the Python runner, so an abort requested before that point is a
     * no-op.
     */
    private InitializableAbortableRecipeRunner abortableRecipeRunner = null;

    @Override
    public void notifyBeforeAborting() {
        // The null check covers aborts that arrive before the runner exists or when run failed
        // before creating it.
        if (abortableRecipeRunner != null) {
            abortableRecipeRunner.notifyBeforeAborting();
        }
    }

    @Override
    public void finalCommit() throws Exception {
        // Nothing to do for now
    }

    @Autowired private JobAuthCtxService authCtxService;
    @Autowired private KernelsModelEvaluationStoresService modelEvaluationStoresService;
    @Autowired private LicenseStatusService licenseStatusService;
    @Autowired private LLMRefEnricherService llmRefEnricherService;

    public AgentEvaluationRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void run() throws Exception {

        // The license check comes first so that an unlicensed job fails before any validation or
        // filesystem work.
        var ls = licenseStatusService.getLicensingStatus();
        var featuresStatus = LicenseFeaturesStatusBuilder.getFeaturesStatus(ls);

        if (!featuresStatus.advancedLLMMeshAllowed) {
            throw new LicenseRestrictionException("Agent Evaluation requires Advanced LLM Mesh, which is not enabled in your license.");
        }

        logger.info("Agent Evaluation recipe runner started");
        // Both name checks run before the recipe IO is resolved, so bad metric or trait names fail
        // the job without touching storage.
        validateNoEmptyCustomNames();
        validateNoDuplicateMetricNames();

        final AbstractGenAIEvaluationRecipeRunner.GenAiEvaluationRecipeInputAndOutputs recipeIO = this.getRecipeInputAndOutputs();
        // The smart name is resolved against the recipe's project and is passed to the Python
        // side, which reads the dataset by that name.
        String inputDatasetSmartName = recipeIO.inputDataset().getSmartName(recipe.getProjectKey());
        Dataset inputDataset = recipeIO.inputDataset();

        AnyLoc evaluationStoreLoc = recipeIO.evaluationStoreLoc();
        // Whether a store is an output decides whether an evaluation folder is created, cleaned up
        // on failure and finalised at the end.
        boolean hasModelEvaluationStore = recipeIO.evaluationStoreLoc() != null;

        // Any one output is enough: for example, only a metrics dataset with no output dataset and
        // no store passes this check.
        if (recipeIO.outputDatasetSmartName() == null && recipeIO.metricsDatasetSmartName() == null && recipeIO.evaluationStoreLoc() == null) {
            throw new IllegalArgumentException("The recipe needs at least one output.");
        }

        // The configured worker count from desc goes through the base-class helper, and the value
        // it returns is handed to the Python runner.
        int ragasMaxWorkers = this.getRagasMaxWorkers(this.desc.ragasMaxWorkers);

        validateCustomMetrics(authCtx, this.desc.customMetrics);
        // Runs after the output check and custom-metric validation, so configuration errors about
        // columns and metrics come before any store setup.
        checkNonNullAndEmptyFields(this.desc, inputDataset);

        // Partitions of the recipe's single input feed the data-type parameters recorded with the
        // evaluation.
        List<Partition> inputPartitions = subgraph.getSourcePartitions(GraphUtils.getSingleSource(recipe));
        DataTypeAndParams datasetTypeAndParams = modelEvaluationStoresService.makeDataTypeAndParams(recipe.getProjectKey(), inputDataset, inputPartitions);

        AgentModelEvaluation modelEvaluation;
        File modelEvaluationFolder;
        if (hasModelEvaluationStore) {
            AgentEvaluationModelInfo evaluationModelInfo = this.getEvaluationModelInfo(this.desc, inputDataset.serialize());
            ModelEvaluationStore mes = modelEvaluationStoresService.getMandatory(evaluationStoreLoc.getProjectKey(), evaluationStoreLoc.getId());
            // Creates the evaluation entry in the store; its main folder is where the Python run
            // writes its results.
            modelEvaluation = modelEvaluationStoresService.setupAgentRun(mes, datasetTypeAndParams, evaluationModelInfo);
            modelEvaluationFolder = modelEvaluation.ref.getMainFolder();
            // Grant the job's user full access to the evaluation folder
            FilesystemACLUtils.grantFSFullACLs(authCtx, recipe.getProjectKey(), true, new File[] {modelEvaluationFolder});
        } else {
            modelEvaluation = null;
            modelEvaluationFolder = null;
        }

        // The temporary folder is an AutoDelete resource that the try-with-resources closes when
        // the block exits, whether it succeeds or throws.
        try (AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder(TYPE, "pyrun")) {
            // The full payload is written as desc.json so the Python process reads the same
            // settings that were validated here.
            JSON.prettyToFile(this.desc, new File(outputTmpDir, "desc.json"));

            JobContext.getCurrentActivitySummary().engineType = "PYTHON";
            var additionalLogsDir = FlowJobUtils.getJobMadeDir(TYPE, "additional-logs");
            var mainLogFile = FlowJobUtils.getJobTouchedFile(TYPE, "python.log");
            var runner = new AgentEvaluationRecipePythonRunner(
                    this.activity,
                    outputTmpDir,
                    inputDatasetSmartName,
                    recipeIO.outputDatasetSmartName(),
                    recipeIO.metricsDatasetSmartName(),
                    modelEvaluationFolder,
                    additionalLogsDir,
                    mainLogFile,
                    ragasMaxWorkers);
            // Autowiring has to happen before init so the runner's injected services are present.
            SpringUtils.getInstance().autowire(runner);
            // Stored before init and run so that an abort during either reaches this runner.
            this.abortableRecipeRunner = runner;
            runner.init();
            runner.run();

            // Merge the ML diagnostics into the warnings and copy them into the evaluation, if any
            var diagnosticsFile = DKUFileUtils.getWithin(outputTmpDir, new String[] {"ml_diagnostics.json"});
            // The diagnostics file is optional; when it is absent, no warnings are merged and
            // nothing is copied.
            if (diagnosticsFile.exists()) {
                var mlDiagnostics = ModelLikeId.parseJsonFile(diagnosticsFile, MLDiagnostics.class);
                mlDiagnostics.mergeIntoWarnings(this.activity.warnContext);
                if (hasModelEvaluationStore) {
                    // Copied only when a store exists, because modelEvaluation is null otherwise.
                    FileUtils.copyFile(diagnosticsFile, modelEvaluation.ref.getEvaluationFile("ml_diagnostics.json"));
                }
            }

        } catch (Exception e) {
            // The folder is null when there is no store, so only a created store evaluation is
            // deleted; the exception is then rethrown unchanged.
            if (modelEvaluationFolder != null) {
                logger.warn("Fail to run Agent Evaluation, cleaning up model evaluation folder");
                DKUFileUtils.forceDelete(modelEvaluationFolder);
            }
            throw e;
        }

        // Reached only after the Python run succeeded, so a failed run never records an evaluation
        // id or finalises the store entry.
        if (hasModelEvaluationStore) {
            var status = this.activity.getTargetStatus(evaluationStoreLoc.getFullName());
            status.evaluationId = modelEvaluation.ref.evaluationId;
            this.modelEvaluationStoresService.finaliseRun(modelEvaluation);
        }
    }

    @Override
    public void init() throws Exception {
        this.authCtx = authCtxService.getAuthCtx();
        // Schema propagation is done at init, before run starts reading the input schema in
        // checkNonNullAndEmptyFields.
        new PreRunSchemaPropagationHandler(activity, recipe).propagateIfNeeded();
    }

    /**
     * Replaces desc entirely on each call; run depends on it having been called.
     */
    @Override public void setPayload(String payload) { this.desc =  JSON.parse(payload, AgentEvaluationRecipePayloadParams.class); }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.evaluation.agent.runner");

    @NonNull
    private AgentEvaluationModelInfo getEvaluationModelInfo(AgentEvaluationRecipePayloadParams desc, SerializedDataset serializedInputDataset) throws Exception {
        var evaluationModelInfo = new AgentEvaluationModelInfo();
        evaluationModelInfo.evaluationId = desc.evaluationId;
        evaluationModelInfo.name = desc.evaluationName;
        // Sampling limits are always off and the dataset type is always CLASSIC for agent
        // evaluations built here.
        evaluationModelInfo.limitSampling = false;
        evaluationModelInfo.evaluationDatasetType = EvaluationDatasetHelper.EvaluationDatasetType.CLASSIC;
        evaluationModelInfo.inputFormat = desc.inputFormat;
        // A blank or whitespace-only agent id or version is stored as null rather than as an empty
        // string.
        evaluationModelInfo.evaluatedAgentId = StringUtils.isNotBlank(desc.evaluatedAgentId) ? desc.evaluatedAgentId : null;
        evaluationModelInfo.evaluatedAgentVersion = StringUtils.isNotBlank(desc.evaluatedAgentVersion) ? desc.evaluatedAgentVersion : null;
        evaluationModelInfo.inputColumnName = desc.inputColumnName;
        evaluationModelInfo.outputColumnName = desc.outputColumnName;
        evaluationModelInfo.groundTruthColumnName = desc.groundTruthColumnName;
        evaluationModelInfo.actualToolCallsColumnName = desc.actualToolCallsColumnName;
        evaluationModelInfo.referenceToolCallsColumnName = desc.referenceToolCallsColumnName;
        evaluationModelInfo.hasConversations = desc.hasConversations;
        // Conversation column names are copied only when conversations are enabled; otherwise
        // those fields keep their default values.
        if (desc.hasConversations) {
            evaluationModelInfo.conversationIdColumnName = desc.conversationIdColumnName;
            evaluationModelInfo.conversationSortingKeyColumnName = desc.conversationSortingKeyColumnName;
        }
        // For example, a bertScoreModelType of "  " or null becomes "bert-base-uncased".
        evaluationModelInfo.bertScoreModelType = StringUtils.isNotBlank(desc.bertScoreModelType) ? desc.bertScoreModelType : "bert-base-uncased";
        evaluationModelInfo.embeddingLLMId = desc.embeddingLLMId;
        // The LLM is looked up only when an id is set, so with a blank id the friendly name keeps
        // its default value when it is passed to the labels below.
        if (!StringUtils.isBlank(desc.embeddingLLMId)) {
            EnrichedLLMStructuredRef embeddingLLM = this.llmRefEnricherService.getEnrichedLLMRef(desc.embeddingLLMId, this.authCtx, this.recipe.getProjectKey());
            evaluationModelInfo.embeddingLLMFriendlyName = embeddingLLM.friendlyName;
        }
        evaluationModelInfo.embeddingSettings = desc.embeddingSettings;
        evaluationModelInfo.completionLLMId = desc.completionLLMId;
        if (!StringUtils.isBlank(desc.completionLLMId)) {
            EnrichedLLMStructuredRef completionLLM = this.llmRefEnricherService.getEnrichedLLMRef(desc.completionLLMId, this.authCtx, this.recipe.getProjectKey());
            evaluationModelInfo.completionLLMFriendlyName = completionLLM.friendlyName;
        }
        evaluationModelInfo.completionSettings = desc.completionSettings;
        // Must run after both friendly-name lookups because it takes them as arguments; the
        // partitions are fetched again from the single source.
        evaluationModelInfo.labels = EvaluationLabelsHelper.getAgentEvaluationTimeLabels_T(this.recipe.getProjectKey(), serializedInputDataset, desc.labels, this.subgraph.getSourcePartitions(GraphUtils.getSingleSource(this.recipe)), evaluationModelInfo.embeddingLLMFriendlyName, evaluationModelInfo.completionLLMFriendlyName, desc.evaluatedAgentId, desc.evaluatedAgentVersion, desc.completionLLMId, desc.customTraits, desc.customConversationTraits);
        evaluationModelInfo.customMetrics = desc.customMetrics;
        evaluationModelInfo.customConversationMetrics = desc.customConversationMetrics;
        evaluationModelInfo.customTraits = desc.customTraits;
        evaluationModelInfo.customConversationTraits = desc.customConversationTraits;
        evaluationModelInfo.selection = desc.selection;
        return evaluationModelInfo;
    }

    /**
     * Throws IllegalConfigurationException on the first problem found, in this order: format,
     * input column, metric presence, completion LLM.
     */
    private void checkNonNullAndEmptyFields(AgentEvaluationRecipePayloadParams desc, Dataset inputDataset) {

        if (desc.inputFormat == null) {
            throw new IllegalConfigurationException("You need to select an Input Dataset Format.");
        }
        // The input column is required only for formats that are not prompt or agent logs; for
        // example, a missing column with a prompt-or-agent-logs format passes.
        if ((desc.inputColumnName == null || !inputDataset.getSchema().hasColumn(desc.inputColumnName)) && !desc.inputFormat.isPromptOrAgentLogs()) {
            throw new IllegalConfigurationException("You need to check that you have selected an Input column and that it exists in the current Dataset Schema.");
        }

        // All four lists must be non-null, or stream() throws NullPointerException; a list with
        // only disabled entries counts as none.
        boolean hasEnabledTraits = desc.customTraits.stream().anyMatch(t -> t.enabled);
        boolean hasEnabledCustomMetrics = desc.customMetrics.stream().anyMatch(m -> m.enabled);
        boolean hasEnabledConversationMetrics = desc.customConversationMetrics.stream().anyMatch(m -> m.enabled);
        boolean hasEnabledConversationTraits = desc.customConversationTraits.stream().anyMatch(t -> t.enabled);

        boolean hasEnabledMetrics = !desc.metrics.isEmpty() || hasEnabledCustomMetrics || hasEnabledTraits;
        // Conversation metrics and traits count toward the requirement only when conversations are
        // enabled; an enabled conversation trait alone with hasConversations false still fails.
        if (desc.hasConversations) {
            hasEnabledMetrics = hasEnabledMetrics || hasEnabledConversationMetrics || hasEnabledConversationTraits;
        }
        if (!hasEnabledMetrics) {
            throw new IllegalConfigurationException("You need to select at least one metric or define at least one custom metric or trait to run the recipe.");
        }

        List<CustomEvaluationTrait> traitsWithoutCompletionLLM = AgentEvaluationRecipeValidation.getEnabledTraitsWithoutCompletionLLM(desc);
        // Any enabled trait that the validation helper returns fails the whole run.
        if (!traitsWithoutCompletionLLM.isEmpty()) {
            throw new IllegalConfigurationException("You need to select a Completion LLM at recipe level or on each enabled custom trait.");
        }
    }

    /**
     * Builds every output column name that will exist, both built-in and custom, and passes it to
     * the base-class check together with the user-editable custom names.
     */
    private void validateNoDuplicateMetricNames() {
        List<String> customMetricNames = GenAIEvaluationUtils.getCustomMetricNames(desc.customMetrics);
        List<String> customTraitNames = GenAIEvaluationUtils.getCustomTraitNames(desc.customTraits);
        List<String> allCustomEditableNames = new ArrayList<>(customMetricNames);
        allCustomEditableNames.addAll(customTraitNames);
        // Editable names are what the user typed; projected names also include columns derived
        // from them, so they begin as a copy and later diverge.
        List<String> allCustomProjectedNames = new ArrayList<>(allCustomEditableNames);

        if (desc.hasConversations) {
            var conversationCustomMetricNames = GenAIEvaluationUtils.getCustomMetricNames(desc.customConversationMetrics);
            var conversationCustomTraitNames = GenAIEvaluationUtils.getCustomTraitNames(desc.customConversationTraits);

            allCustomEditableNames.addAll(conversationCustomMetricNames);
            allCustomEditableNames.addAll(conversationCustomTraitNames);

            allCustomProjectedNames.addAll(conversationCustomMetricNames);
            allCustomProjectedNames.addAll(conversationCustomTraitNames);
            // When conversations are enabled, each row-level custom metric and trait name also
            // yields aggregated conversation columns, and these are checked for clashes too.
            allCustomProjectedNames.addAll(GenAIEvaluationUtils.getConversationAggregatedColumnsFromNames(customMetricNames));
            allCustomProjectedNames.addAll(GenAIEvaluationUtils.getConversationAggregatedAvgColumnsFromNames(customTraitNames));
        }

        // The set keeps first-seen order and collapses names shared by the row-level and global
        // schemas, so each built-in name is added once.
        Set<String> allBuiltInColumnNames = new LinkedHashSet<>();
        allBuiltInColumnNames.addAll(GenAIEvaluationUtils.getColumnNames(GenAIEvaluationUtils.EvalRecipesDatasetsSchemas.AGENT_OUTPUT_DATASET_ROW_LEVEL_METRICS));
        allBuiltInColumnNames.addAll(GenAIEvaluationUtils.getColumnNames(GenAIEvaluationUtils.EvalRecipesDatasetsSchemas.AGENT_METRICS_DATASET_GLOBAL_METRICS));

        List<String> allColumnsToCheck = new ArrayList<>(allBuiltInColumnNames);
        allColumnsToCheck.addAll(allCustomProjectedNames);

        validateNoDuplicateMetricNamesToBeRun(allColumnsToCheck, allCustomEditableNames);
    }

    /**
     * Checks the same four lists as the duplicate check and follows the same rule that the
     * conversation lists count only when conversations are enabled.
     */
    private void validateNoEmptyCustomNames() {
        List<String> namesToCheck = new ArrayList<>();
        namesToCheck.addAll(GenAIEvaluationUtils.getCustomMetricNames(this.desc.customMetrics));
        namesToCheck.addAll(GenAIEvaluationUtils.getCustomTraitNames(this.desc.customTraits));
        if (this.desc.hasConversations) {
            namesToCheck.addAll(GenAIEvaluationUtils.getCustomMetricNames(this.desc.customConversationMetrics));
            namesToCheck.addAll(GenAIEvaluationUtils.getCustomTraitNames(this.desc.customConversationTraits));
        }

        // isBlank treats null, the empty string and whitespace-only names alike, so a name of "
        // " also fails the run.
        boolean hasEmptyName = namesToCheck.stream().anyMatch(StringUtils::isBlank);
        if (hasEmptyName) {
            throw new IllegalConfigurationException("The recipe cannot run when a metric or trait has an empty name. Please rename all custom metrics and traits that have an empty name.");
        }
    }
}
