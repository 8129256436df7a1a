/*
 * Runs a scoring recipe for a causal prediction saved model by launching a Python scoring
 * subrunner. setPayload parses the payload into desc, so it must be called before run(). run()
 * validates the backend and prediction type, rejects an input that already holds the reserved
 * model-metadata column when metadata output is asked for, and always uses the saved model's
 * active version. It then infers the prepared-input schema inside a stashed transaction. desc, the
 * schema and the script are written to a temporary folder, and the runner built by createRunner
 * receives their paths.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.SavedModelVersionValidator;
import com.daltetra.dip.analysis.ml.ScoringRecipeUtils;
import com.daltetra.dip.analysis.ml.ScoringSchemaUtils;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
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
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class CausalPredictionScoringRecipeRunner extends AbstractScoringRecipeRunner {

    /**
     * Stays null until setPayload runs; run() and createRunner both read it.
     */
    private TabularPredictionScoringRecipePayloadParams desc;

    @Autowired
    private DatasetAccessService datasetAccessService;

    public CausalPredictionScoringRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void setPayload(String json) {
        desc = JSON.parse(json, TabularPredictionScoringRecipePayloadParams.class);
    }

    @Override
    public void run() throws Exception {
        // Only the in-memory Python backend is accepted; every other backend fails before any
        // dataset is touched.
        if (desc.backendType != MLTask.BackendType.PY_MEMORY) {
            throw new IllegalArgumentException("Unsupported backend type: " + desc.backendType);
        }

        if (desc.predictionType != PredictionMLTask.PredictionType.CAUSAL_BINARY_CLASSIFICATION && desc.predictionType != PredictionMLTask.PredictionType.CAUSAL_REGRESSION) {
            throw new IllegalArgumentException("Unsupported prediction type: " + desc.predictionType);
        }

        getAndCheckInputFDS();
        Dataset inputDataset = getInputDataset("main");
        Dataset outputDataset = getOutputDataset("main");

        // A non-null result names the reserved metadata column found in the input. It is an error
        // only when desc.outputModelMetadata is true, because the output would then hold two
        // columns with that name.
        String hadMetadataColName = ScoringRecipeUtils.ModelMetadataUtils.schemaIncludesModelMetadata(inputDataset.getSchema());
        if (desc.outputModelMetadata && hadMetadataColName != null) {
            throw new Exception("\"" + hadMetadataColName + "\" is a reserved column name for model metadata output");
        }

        FlowSavedModel fsm = activity.getSubgraph().getSourceSavedModel();
        SavedModel sm = fsm.getSavedModel();
        // The active version is validated first, because the folder, script and FullModelId below
        // all use sm.activeVersion.
        SavedModelVersionValidator.checkActiveVersion(sm);

        File activeModelFolder = MLPaths.savedModelVersionFolder(sm, sm.activeVersion);
        copyModelDetailsForFutureJobDiagnostic(activeModelFolder);

        SerializedShakerScript script = JSON.parseFile(new File(activeModelFolder, "script.json"), SerializedShakerScript.class);
        // Sets the script's context to the saved model's project, so the script is resolved there
        // rather than in the recipe's project.
        script.contextProjectKey = sm.projectKey;

        Schema inferredPreparationOSchema;
        SingleWriteTransactionTransactionService spbean = SpringUtils.getBean(SingleWriteTransactionTransactionService.class);
        // The single write transaction is stashed while the schema is inferred; the finally block
        // unstashes it even when inference throws.
        spbean.stashTheSingleTransaction();
        try {
            logger.info("Adapting inferred output schema from training schema to avoid inconsistencies");
            inferredPreparationOSchema = ScoringSchemaUtils.getInferredPreparationOutputSchema_NT(sm.projectKey, inputDataset, script, outputDataset.getType(), this.authCtx);
        } finally {
            spbean.unstashTheSingleTransaction();
        }

        String inputDatasetSmartName = AnyLoc.resolveFull(inputDataset.getFullName()).getSmartName(recipe.getProjectKey());
        String outputDatasetSmartName = AnyLoc.resolveFull(outputDataset.getFullName()).getSmartName(recipe.getProjectKey());

        Schema inferredPreparationOSchemaF = inferredPreparationOSchema;
        JobContext.getCurrentActivitySummary().engineType = "DSS";
        // The temporary folder is removed when this block exits, after startRunner returns.
        try (AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("causal-prediction-scoring-recipe", "run")) {
            JSON.prettyToFile(desc, new File(outputTmpDir, "desc.json"));
            JSON.prettyToFile(inferredPreparationOSchemaF, new File(outputTmpDir, "preparation_output_schema.json"));
            JSON.prettyToFile(script, new File(outputTmpDir, "script.json"));

            PyPredictionScoringRecipeSubrunner.Scoring runner = createRunner(activeModelFolder, sm, inputDatasetSmartName, outputDatasetSmartName, outputTmpDir);
            startRunner(runner);
        }
    }

    private PyPredictionScoringRecipeSubrunner.Scoring createRunner(
            File activeModelFolder,
            SavedModel sm,
            String inputDatasetSmartName,
            String outputDatasetSmartName,
            AutoDelete outputTmpDir
    ) throws IOException {
        // Built from the active version, so the runner and the container payload identify the same
        // model version the files came from.
        FullModelId fmi = new FullModelId(sm.projectKey, sm.id, sm.activeVersion);
        JsonObject containerPayload = new JsonObject();
        containerPayload.addProperty("inputDatasetSmartName", inputDatasetSmartName);
        containerPayload.addProperty("outputDatasetSmartName", outputDatasetSmartName);
        containerPayload.addProperty("inputModel", fmi.toString());

        // The code env comes from the trained model's resolved core params, not from the recipe
        // payload.
        final String codeEnvName = fmi.getResolvedCoreParams().executionParams.envName;

        logger.info("Running with a python backend");
        return new PyPredictionScoringRecipeSubrunner.Scoring(
                activity,
                fmi,
                activeModelFolder,
                authCtx,
                codeEnvName,
                desc,
                RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_SCORE_CAUSAL,
                outputTmpDir,
                containerPayload,
                "daltetra.doctor.causal.score.launch_scoring_recipe",
                activeModelFolder.getAbsolutePath(),
                inputDatasetSmartName,
                outputDatasetSmartName,
                new File(outputTmpDir, "desc.json").getAbsolutePath(),
                new File(outputTmpDir, "script.json").getAbsolutePath(),
                new File(outputTmpDir, "preparation_output_schema.json").getAbsolutePath(),
                fmi.toString());
    }

    private Dataset getInputDataset(String role) throws IOException {
        // Resolves the role's single input within the recipe's project; getMandatory fails instead
        // of returning null.
        return datasetAccessService.getMandatory(this.recipe.getModel().getSingleInput(role).getLoc(this.recipe.getProjectKey()));
    }

    private Dataset getOutputDataset(String role) throws IOException {
        // Same as the input lookup, but for the role's single output.
        return datasetAccessService.getMandatory(this.recipe.getModel().getSingleOutput(role).getLoc(this.recipe.getProjectKey()));
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.causal.scoring");

}
