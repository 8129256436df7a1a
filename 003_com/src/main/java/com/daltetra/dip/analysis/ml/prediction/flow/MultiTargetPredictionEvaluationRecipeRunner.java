/*
 * Evaluates a multi-target regression saved model on a dataset and optionally records the result
 * in an evaluation store. The actual scoring and metric computation happen in a Python subprocess.
 * run() first rejects unsupported setups and resolves the model, datasets and schema. It then
 * optionally prepares an evaluation store run, writes JSON inputs to a temporary folder that
 * runPython passes by absolute path, and finalises the store run. finalCommit() reads the
 * evaluation id that run() stored in the activity's target status, so it relies on run() having
 * completed first. Each validation helper reads the shared desc field and throws
 * IllegalArgumentException as soon as it finds an unsupported option.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.PredictionScoringRecipeStatusComputer;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.MetricParams;
import com.daltetra.dip.analysis.model.prediction.MultiTargetRegressionModelDetails;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService;
import com.daltetra.dip.mec.TabularModelEvaluation;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.scoring.pipelines.MultiTargetRegressionPipelineImpl;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Relies on superclass state such as recipe, desc, authCtx, activity and the evaluation store
 * service. executionParams is assigned during run() before runPython reads its environment name,
 * so runPython must not be called earlier.
 */
public class MultiTargetPredictionEvaluationRecipeRunner extends AbstractPredictionEvaluationRecipeRunner {

    public MultiTargetPredictionEvaluationRecipeRunner(JobActivity activity) {
        super(activity);
    }

    /**
     * Configuration checks (backend, drift, metrics) run before any model file is read. Model
     * details are loaded before the schema checks because those checks need the target list and
     * the weight settings.
     */
    @Override
    public void run() throws Exception {
        List<FlowDataset> inputFDS = getAndCheckInputFDS();
        // An empty list means no evaluation store is written. In that case both the store setup
        // below and the notification in finalCommit() are skipped.
        List<SerializedRecipe.RecipeOutput> evaluationStoreRole = recipe.getModel().getOutputsForRole("evaluationStore");

        if (desc.backendType != MLTask.BackendType.PY_MEMORY) {
            throw new IllegalArgumentException("Only python-memory backend is supported for multi-target prediction evaluation");
        }

        checkUnsupportedEmbeddingDrift();
        checkMetricsConfiguration();

        PredictionScoringRecipeStatusComputer computer = new PredictionScoringRecipeStatusComputer(recipe.getModel(), JSON.json(desc));
        String versionIdOverride = getInputSavedModelVersionOverride();
        // Resolves which model version to score, honouring an input saved model version override
        // when one is set. Its context supplies the datasets, saved model, full model id and model
        // folder used by everything below.
        PredictionScoringRecipeStatusComputer.PredictionScoringScorability scorability = computer.getScorability_T(authCtx, activity, versionIdOverride);
        Dataset inputDataset = scorability.context.inputDataset;
        String inputDatasetSmartName = inputDataset.getSmartName(recipe.getProjectKey());

        Dataset outputDataset = scorability.context.outputDataset;
        // The output dataset is optional. Without one, the empty name ends up as an empty
        // positional argument for the Python process.
        String outputDatasetSmartName = outputDataset == null ? "" : outputDataset.getSmartName(recipe.getProjectKey());
        String metricsDatasetSmartName = getMetricsDatasetSmartName();
        String managedFolderSmartId = PredictionRecipesUtils.getManagedFolderSmartNameOrNull(this.recipe);

        SavedModel sm = scorability.context.model;
        FullModelId fmi = scorability.context.fmi;
        File activeModelFolder = scorability.context.activeModelFolder;
        // These asserts run only when the JVM has assertions enabled; otherwise they are skipped
        // without any check.
        assert fmi != null;
        assert sm != null;
        assert activeModelFolder != null;

        if (sm.savedModelType.savedModelHandlingType != SavedModel.SavedModelHandlingType.INTERNAL) {
            throw new IllegalArgumentException("Only internal models are supported for multi-target prediction evaluation");
        }
        if (!PredictionScoringRecipeStatusComputer.ModelPartitionMode.UNPARTITIONED.equals(scorability.context.modelPartitionMode)) {
            throw new IllegalArgumentException("Only unpartitioned models are supported for multi-target prediction evaluation");
        }

        // Runs before the option checks, so the diagnostic copy exists even when one of the
        // following validations throws.
        copyModelDetailsForFutureJobDiagnostic(activeModelFolder);

        // The cast assumes the resolved model is multi-target; any other details type fails here
        // with a ClassCastException.
        MultiTargetRegressionModelDetails details = (MultiTargetRegressionModelDetails) PredictionResultsReader.makeModelDetails(scorability.context.fmi);
        checkUnsupportedOptions(details);
        this.executionParams = details.coreParams.executionParams;

        SerializedShakerScript script = JSON.parseFile(new File(activeModelFolder, "script.json"), SerializedShakerScript.class);
        // Points the preparation script at the saved model's project, which can differ from the
        // recipe's project.
        script.contextProjectKey = sm.projectKey;

        // This prepared schema drives the skip-scoring and sample-weight checks and is also handed
        // to the Python side as a file.
        Schema preparationOSchemaToUse = getPreparationOutputSchema(sm, script, inputDataset, outputDataset, details.splitDesc.schema, details.preprocessing);
        checkSkipScoringRequirements(details, preparationOSchemaToUse);
        checkSampleWeightsRequirements(details, preparationOSchemaToUse);
        computeAssertionsIfRelevant(fmi, script, preparationOSchemaToUse);

        File preprocessingFile = fmi.getPreprocessingFile("rpreprocessing_params.json");

        File evaluationStoreFolder = null;
        AnyLoc evaluationStoreLoc = null;
        TabularModelEvaluation modelEvaluation = null;
        if (!evaluationStoreRole.isEmpty()) {
            // When the model details carry no origin, null is passed instead of an origin model
            // id.
            KernelsModelEvaluationStoresService.DataTypeAndParams trainDataTypeAndParams = modelEvaluationStoresService.makeTrainDataTypeAndParams(details.splitDesc, details.smOrigin == null ? null : details.smOrigin.fullModelId);
            KernelsModelEvaluationStoresService.TabularEvaluationModelInfo evaluationModelInfo = makeEvaluationInfo(details);
            EvaluationStoreRunSetup evaluationStoreRunSetup = setupEvaluationStoreRun(
                evaluationStoreRole, inputFDS, inputDataset, sm, fmi, details.trainInfo, trainDataTypeAndParams, evaluationModelInfo, managedFolderSmartId
            );
            evaluationStoreLoc = evaluationStoreRunSetup.loc;
            modelEvaluation = evaluationStoreRunSetup.modelEvaluation;
            evaluationStoreFolder = evaluationStoreRunSetup.folder;
            // Copies the preprocessing file and other artifacts into the new evaluation folder
            // before scoring, using the same preprocessing file later staged for Python.
            copyEvaluationStoreArtifacts(fmi, modelEvaluation, evaluationStoreFolder, preprocessingFile, desc.computeAssertions);
        }

        // The temporary folder is removed when the block exits, whether it succeeds or fails. The
        // catch also covers failures while writing the staged files, not only the Python run.
        try (AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("evaluation-recipe", "pyrun")) {
            JSON.prettyToFile(desc, new File(outputTmpDir, "desc.json"));
            JSON.prettyToFile(script, new File(outputTmpDir, "script.json"));
            JSON.prettyToFile(preparationOSchemaToUse, new File(outputTmpDir, "preparation_output_schema.json"));
            // Staged under the same name runPython expects, next to desc.json, script.json and the
            // schema file.
            FileUtils.copyFile(preprocessingFile, DKUFileUtils.getWithinFollowLink(outputTmpDir, "rpreprocessing_params.json"));

            runPython(
                    fmi,
                    inputDatasetSmartName,
                    managedFolderSmartId,
                    outputDatasetSmartName,
                    metricsDatasetSmartName,
                    activeModelFolder,
                    outputTmpDir,
                    evaluationStoreFolder,
                    desc.evaluationDatasetType,
                    modelEvaluation
            );
        } catch (Exception e) {
            // On any failure the freshly created evaluation store folder is deleted so no partial
            // evaluation remains, and the original exception is rethrown.
            if (evaluationStoreFolder != null) {
                logger.warn("Fail to evaluate model, cleaning up evaluation store folder");
                DKUFileUtils.forceDelete(evaluationStoreFolder);
            }
            throw e;
        }

        // Reached only after a successful run. The evaluation id saved on the target status is
        // what finalCommit() later sends; finaliseRun then closes the store run.
        if (modelEvaluation != null) {
            activity.getTargetStatus(evaluationStoreLoc.getFullName()).evaluationId = modelEvaluation.ref.evaluationId;
            modelEvaluationStoresService.finaliseRun(modelEvaluation);
        }
    }

    /**
     * Builds positional arguments for the Python module and starts it through the evaluation
     * subrunner. The argument order is a contract with the Python side, so adding or reordering
     * entries must be mirrored there.
     */
    private void runPython(
            FullModelId fmi,
            String inputDatasetSmartName,
            String managedFolderSmartId,
            String outputDatasetSmartName,
            String metricsDatasetSmartName,
            File activeModelFolder,
            AutoDelete outputTmpDir,
            File evaluationStoreFolder,
            EvaluationDatasetHelper.EvaluationDatasetType evaluationDatasetType,
            TabularModelEvaluation modelEvaluation
    ) throws Exception {
        // Marks the current activity as executed by the Python engine.
        JobContext.getCurrentActivitySummary().engineType = "PYTHON";

        // The same logs configuration is embedded in the container payload and passed on the
        // command line.
        JsonObject apiNodeLogsConfig = buildApiNodeLogsJsonConfig(fmi);
        JsonObject containerPayload = buildContainerJsonPayload(
                fmi,
                inputDatasetSmartName,
                managedFolderSmartId,
                outputDatasetSmartName,
                metricsDatasetSmartName,
                evaluationStoreFolder,
                evaluationDatasetType,
                apiNodeLogsConfig
        );

        List<String> commandArgs = new ArrayList<>();
        commandArgs.add(activeModelFolder.getAbsolutePath());
        commandArgs.add(inputDatasetSmartName);
        // defaultIfBlank turns a null or blank name into "" so every later argument keeps its
        // position. For example, with no managed folder the third argument is "" and desc.json is
        // still eighth.
        commandArgs.add(StringUtils.defaultIfBlank(managedFolderSmartId, ""));
        commandArgs.add(StringUtils.defaultIfBlank(outputDatasetSmartName, ""));
        commandArgs.add(StringUtils.defaultIfBlank(metricsDatasetSmartName, ""));
        commandArgs.add(new File(outputTmpDir, "desc.json").getAbsolutePath());
        commandArgs.add(new File(outputTmpDir, "script.json").getAbsolutePath());
        commandArgs.add(new File(outputTmpDir, "preparation_output_schema.json").getAbsolutePath());
        commandArgs.add(new File(outputTmpDir, "rpreprocessing_params.json").getAbsolutePath());
        // The JSON text is escaped because it contains quotes and spaces that would otherwise
        // split or break the command-line argument.
        commandArgs.add(escapeCmdArg(apiNodeLogsConfig.toString()));
        commandArgs.add(outputTmpDir.getAbsolutePath());
        commandArgs.add(fmi.toString());
        // Optional values become empty strings rather than being omitted, again to keep positions
        // fixed.
        commandArgs.add(evaluationStoreFolder == null ? "" : evaluationStoreFolder.getAbsolutePath());
        commandArgs.add(evaluationDatasetType == null ? "" : evaluationDatasetType.toString());

        // Pairs the Python module name and the remote-run execution type with the arguments. The
        // container payload carries the same inputs for runs outside the local process.
        PyPredictionScoringRecipeSubrunner.Evaluation runner = new PyPredictionScoringRecipeSubrunner.Evaluation(
                activity,
                fmi,
                activeModelFolder,
                evaluationStoreFolder,
                authCtx,
                this.executionParams.envName,
                desc,
                RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_EVAL_MULTI_TARGET,
                outputTmpDir,
                containerPayload,
                "daltetra.doctor.evaluation.multi_target_reg_evaluation_recipe",
                commandArgs.toArray(new String[0])
        );
        startRunner(runner);
        // Called after the runner returns to gather diagnostics from the temporary folder while it
        // still exists. modelEvaluation is null when no evaluation store is configured.
        mergeAndCopyDiagnosticsIfAvailable(outputTmpDir, modelEvaluation);
    }

    /**
     * Notifies the backend that a new evaluation exists, using the first evaluation store output
     * only. It reads the evaluation id set at the end of run().
     */
    @Override
    public void finalCommit() throws Exception {
        List<SerializedRecipe.RecipeOutput> evaluationStoreRole = recipe.getModel().getOutputsForRole("evaluationStore");

        if (!evaluationStoreRole.isEmpty()) {
            AnyLoc evaluationStoreLoc = DatasetLocUtils.DatasetLoc.resolveSmart(recipe.getProjectKey(), evaluationStoreRole.get(0).ref);
            // The local intercom client is authenticated with a secret obtained from
            // ticketService, and try-with-resources closes it after the single request.
            String secret = ticketService.getSingleTicket().getSecret();
            try (TicketBasedIntercomAPIClient tClient = TicketBasedIntercomAPIClient.forLocalHost(secret)) {
               tClient.postFormToJSON("/dip/api/tintercom/model-evaluation-stores/new-evaluation", Void.class,
                       "projectKey", evaluationStoreLoc.getProjectKey(),
                       "id", evaluationStoreLoc.getId(),
                       "evaluationId", activity.getTargetStatus(evaluationStoreLoc.getFullName()).evaluationId);
            }
        }
    }

    /**
     * Throws when either text or image drift is requested; it returns only when both flags are
     * off.
     */
    private void checkUnsupportedEmbeddingDrift() {
        if (!desc.hasTextDrift && !desc.hasImageDrift) {
            return;
        }
        throw new IllegalArgumentException("Text and image drift are not supported for multi-target prediction models.");
    }

    /**
     * Rejects assertions and any non-empty list of custom metrics. A null list is accepted.
     */
    private void checkUnsupportedOptions(MultiTargetRegressionModelDetails details) {
        if (desc.computeAssertions) {
            throw new IllegalArgumentException("Assertions are not supported for multi-target prediction evaluation.");
        }
        if (desc.customEvaluationMetrics != null && !desc.customEvaluationMetrics.isEmpty()) {
            throw new IllegalArgumentException("Evaluation recipe custom evaluation metrics are not supported for multi-target prediction evaluation.");
        }
    }

    /**
     * Applies only when scoring is skipped, meaning predictions must already be in the input.
     * Every target needs its computed prediction column in the prepared schema. For example,
     * targets a and b with only a's column present collect b's column as missing and throw.
     */
    private void checkSkipScoringRequirements(MultiTargetRegressionModelDetails details, Schema preparedSchema) {
        if (!desc.skipScoring) {
            return;
        }
        if (desc.evaluationDatasetType != EvaluationDatasetHelper.EvaluationDatasetType.CLASSIC) {
            throw new IllegalArgumentException(
                    "Skip scoring is only supported for classic evaluation datasets on multi-target regression models."
            );
        }
        List<String> missingPredictionColumns = new ArrayList<>();
        for (String targetVariable : details.coreParams.multi_target_variables) {
            String predictionColumnName = MultiTargetRegressionPipelineImpl.TargetPredictionColumnComputer
                    .getMultiTargetPredictionColumnName(targetVariable);
            if (!preparedSchema.hasColumn(predictionColumnName)) {
                missingPredictionColumns.add(predictionColumnName);
            }
        }
        if (!missingPredictionColumns.isEmpty()) {
            throw new IllegalArgumentException(
                    "Skip scoring on multi-target regression evaluation requires one prediction_<target> column per target in the input dataset."
            );
        }
    }

    /**
     * Skipped when sample weights are disabled or performance is not computed. Otherwise it
     * delegates the weight column check, which also depends on the evaluation dataset type.
     */
    private void checkSampleWeightsRequirements(MultiTargetRegressionModelDetails details, Schema preparedSchema) {
        if (!details.coreParams.weight.isSampleWeightEnabled()) {
            return;
        }
        if (desc.dontComputePerformance) {
            return;
        }
        details.coreParams.weight.checkHasSampleWeightColumn(preparedSchema, desc.evaluationDatasetType);
    }

    /**
     * Describes the model for the evaluation store: its targets, weight variable, metric settings
     * and the expected prediction columns.
     */
    private KernelsModelEvaluationStoresService.TabularEvaluationModelInfo makeEvaluationInfo(MultiTargetRegressionModelDetails details) {
        KernelsModelEvaluationStoresService.TabularEvaluationModelInfo ret = new KernelsModelEvaluationStoresService.TabularEvaluationModelInfo();
        ret.predictionType = details.coreParams.prediction_type;
        ret.multiTargetVariables = details.coreParams.multi_target_variables;
        // Builds prediction column names by prefix. For example, target price maps to
        // prediction_price, the same pattern the skip-scoring error message describes.
        ret.multiTargetPredictionVariables = details.coreParams.multi_target_variables.stream()
                .map(targetVariable -> "prediction_" + targetVariable)
                .toList();
        ret.thresholdAutoOptimized = false;
        ret.metricParams = (MetricParams) JSON.deepCopy(details.modeling.metrics);
        ret.weightsVariable = details.coreParams.weight.sampleWeightVariable;
        return ret;
    }

    /**
     * Shared static logger, used when a failed run cleans up its evaluation store folder.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.prediction.evaluation");
}
