/*
 * Runs a timeseries forecasting scoring recipe. It checks the parsed payload and finds the saved
 * model's active version, or one partition of it. It then builds the prepared-input schema and
 * writes it, the payload and the preparation script into a temporary folder. A Python scoring
 * subrunner does the actual scoring. setPayload must be called before run, because run reads desc
 * first. After the subrunner finishes, any diagnostics file it left in the temporary folder is
 * merged into the activity's warnings.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLDiagnostics;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.SavedModelVersionValidator;
import com.daltetra.dip.analysis.ml.ScoringRecipeUtils;
import com.daltetra.dip.analysis.ml.ScoringSchemaUtils;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.PredictionScoringRecipeStatusComputer;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedTimeseriesForecastingCoreParams;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class TimeseriesForecastingScoringRecipeRunner extends AbstractScoringRecipeRunner {
    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.timeseries.scoring");

    /**
     * Parsed scoring payload, null until setPayload runs; run dereferences it immediately and
     * createRunner passes it to the subrunner.
     */
    private TabularPredictionScoringRecipePayloadParams desc;

    /**
     * Injected by Spring and used by both dataset lookup helpers, so this runner only works when
     * built with autowiring applied.
     */
    @Autowired
    private DatasetAccessService datasetAccessService;

    public TimeseriesForecastingScoringRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void setPayload(String payload) {
        desc = JSON.parse(payload, TabularPredictionScoringRecipePayloadParams.class);
    }

    @Override
    public void run() throws Exception {
        // Only the in-memory Python backend and the forecast prediction type are accepted, and the
        // check runs before any input, model or file is touched.
        if (desc.backendType != MLTask.BackendType.PY_MEMORY) {
            throw new IllegalArgumentException("Unsupported backend type: " + desc.backendType);
        }
        if (desc.predictionType != PredictionMLTask.PredictionType.TIMESERIES_FORECAST) {
            throw new IllegalArgumentException("Unsupported prediction type: " + desc.predictionType);
        }

        this.getAndCheckInputFDS();

        Dataset inputDataset = this.getInputDataset("main");
        Dataset outputDataset = this.getOutputDataset("main");

        // The helper returns the name of a model-metadata column already in the input schema, or
        // null if there is none; if metadata output is requested and that reserved name is already
        // taken, the job fails.
        String hadMetadataColName = ScoringRecipeUtils.ModelMetadataUtils.schemaIncludesModelMetadata(inputDataset.getSchema());
        if (desc.outputModelMetadata && hadMetadataColName != null) {
            throw new Exception("\"" + hadMetadataColName + "\" is a " + "reserved column name for model metadata output");
        }

        FlowSavedModel fsm = activity.getSubgraph().getSourceSavedModel();
        SavedModel sm = fsm.getSavedModel();
        // Validates the active version before sm.activeVersion is used below to build folder paths
        // and model ids.
        SavedModelVersionValidator.checkActiveVersion(sm);

        File activeModelFolder = MLPaths.savedModelVersionFolder(sm, sm.activeVersion);
        copyModelDetailsForFutureJobDiagnostic(activeModelFolder);

        FullModelId fmiGlobal = new FullModelId(sm.projectKey, sm.id, sm.activeVersion);
        // The cast assumes the saved model produces timeseries forecasting details; any other
        // details type throws ClassCastException here.
        TimeseriesForecastingModelDetails details = (TimeseriesForecastingModelDetails) PredictionResultsReader.makeModelDetails(fmiGlobal);

        // The preparation script is read from the active version folder and given the saved
        // model's project key as its context.
        SerializedShakerScript script = JSON.parseFile(new File(activeModelFolder, "script.json"), SerializedShakerScript.class);
        script.contextProjectKey = sm.projectKey;

        ResolvedTimeseriesForecastingCoreParams coreParams = JSON.parseFile(new File(activeModelFolder.getAbsoluteFile(), "core_params.json"), ResolvedTimeseriesForecastingCoreParams.class);

        // Built the same way as fmiGlobal but kept in its own variable, because it is reassigned
        // to the partition id when one is resolved.
        FullModelId fmi = new FullModelId(sm.projectKey, sm.id, sm.activeVersion);
        Pair<PredictionScoringRecipeStatusComputer.ModelPartitionMode, FullModelId> modelPartitionModeFullModelIdPair = PredictionScoringRecipeStatusComputer.getModelPartitionModeAndFullModelId(activity, coreParams, fmi);

        FullModelId partitionFmi = modelPartitionModeFullModelIdPair.second;
        // Order matters: the partition folder is computed from the unpartitioned fmi before fmi
        // itself is replaced by the partition id, which later sets the code env and the model id
        // string.
        if (partitionFmi.isModelPartition()) {
            activeModelFolder = fmi.getPartitionModelFolder(partitionFmi.getPartitionName());
            fmi = modelPartitionModeFullModelIdPair.second;
        }

        // The output schema is inferred outside of the current write transaction
        SingleWriteTransactionTransactionService transactionService = SpringUtils.getBean(SingleWriteTransactionTransactionService.class);
        // Inference runs with the single write transaction stashed, and the finally block
        // unstashes it even if inference throws.
        transactionService.stashTheSingleTransaction();
        Schema inferredPreparationOSchema;
        try {
            logger.info("Adapting inferred output schema from training schema to avoid inconsistencies");
            inferredPreparationOSchema = ScoringSchemaUtils.getInferredPreparationOutputSchema_NT(
                    sm.projectKey, inputDataset, script, outputDataset.getType(), authCtx);
        } finally {
            transactionService.unstashTheSingleTransaction();
        }

        // Smart names are computed relative to the recipe's project, so a dataset from another
        // project keeps a project-qualified name.
        String inputDatasetSmartName = AnyLoc.resolveFull(inputDataset.getFullName()).getSmartName(recipe.getProjectKey());
        String outputDatasetSmartName = AnyLoc.resolveFull(outputDataset.getFullName()).getSmartName(recipe.getProjectKey());

        // Merges the model's preprocessing and training split schema with the freshly inferred
        // schema; the result is the schema file the Python side receives.
        Schema preparationOSchemaToUse = ScoringSchemaUtils.getSchemaToUseForPreparedScoringInput(
                details.preprocessing, details.splitDesc.schema, inferredPreparationOSchema,
                false, true, activity);

        JobContext.getCurrentActivitySummary().engineType = "DSS";

        // The temporary folder is an AutoDelete released when this block exits, so the runner must
        // finish and diagnostics must be read inside the block.
        try (AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("timeseries-scoring-recipe", "run")) {
            // All three files are written before createRunner, which passes their absolute paths
            // to the subrunner as arguments.
            JSON.prettyToFile(desc, new File(outputTmpDir, "desc.json"));
            JSON.prettyToFile(preparationOSchemaToUse, new File(outputTmpDir, "preparation_output_schema.json"));
            JSON.prettyToFile(script, new File(outputTmpDir, "script.json"));

            PyPredictionScoringRecipeSubrunner.Scoring runner = createRunner(activeModelFolder, sm, inputDatasetSmartName, outputDatasetSmartName, outputTmpDir, fmi);
            startRunner(runner);

            // The diagnostics file is optional; warnings are merged only if the Python side wrote
            // it.
            File diagnosticsFile = DKUFileUtils.getWithin(outputTmpDir, new String[]{"ml_diagnostics.json"});
            if (diagnosticsFile.exists()) {
                MLDiagnostics mlDiagnostics = ModelLikeId.parseJsonFile(diagnosticsFile, MLDiagnostics.class);
                mlDiagnostics.mergeIntoWarnings(activity.warnContext);
            }
        }
    }

    /**
     * Packs both dataset smart names and the model id into a container payload. It takes the code
     * env name from fmi's resolved core params, so a partition id uses that partition's settings.
     * It returns a subrunner launched with the timeseries scoring command and the file paths
     * prepared in run.
     */
    private PyPredictionScoringRecipeSubrunner.Scoring createRunner(File activeModelFolder, SavedModel sm, String inputDatasetSmartName, String outputDatasetSmartName,
                                 AutoDelete outputTmpDir, FullModelId fmi) throws IOException {

        JsonObject containerPayload = new JsonObject();
        containerPayload.addProperty("inputDatasetSmartName", inputDatasetSmartName);
        containerPayload.addProperty("outputDatasetSmartName", outputDatasetSmartName);
        containerPayload.addProperty("inputModel", fmi.toString());
        String codeEnvName = fmi.getResolvedCoreParams().executionParams.envName;

        logger.info("Running with a python backend");
        return new PyPredictionScoringRecipeSubrunner.Scoring(activity, fmi, activeModelFolder, authCtx, codeEnvName, desc,
                RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_SCORE_TIMESERIES, outputTmpDir,
                containerPayload, "daltetra.doctor.timeseries.score.launch_scoring_recipe", activeModelFolder.getAbsolutePath(), inputDatasetSmartName, outputDatasetSmartName,
                new File(outputTmpDir, "desc.json").getAbsolutePath(), new File(outputTmpDir, "script.json").getAbsolutePath(),
                new File(outputTmpDir, "preparation_output_schema.json").getAbsolutePath(),
                fmi.toString(), outputTmpDir.getAbsolutePath());
    }

    /**
     * Both helpers resolve the recipe's single input or output for the given role into a location
     * in the recipe's project, then load it through the access service.
     */
    private Dataset getInputDataset(String role) throws IOException {
        return datasetAccessService.getMandatory(recipe.getModel().getSingleInput(role).getLoc(recipe.getProjectKey()));
    }

    private Dataset getOutputDataset(String role) throws IOException {
        return datasetAccessService.getMandatory(recipe.getModel().getSingleOutput(role).getLoc(recipe.getProjectKey()));
    }
}
