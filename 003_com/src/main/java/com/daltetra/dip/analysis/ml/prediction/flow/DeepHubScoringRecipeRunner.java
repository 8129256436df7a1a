/*
 * Scores an input dataset with the active version of the source saved model by handing the work to
 * a deep-hub Python subrunner. run checks the backend and the input's reserved metadata column,
 * then resolves the main input dataset, the "data" managed folder and the main output dataset. It
 * loads the version's preparation script and infers the preparation output schema with the current
 * single-write transaction stashed. It then writes the payload, script and schema as JSON into a
 * temporary folder. createRunner packs those file paths, smart names and the model id into a
 * Scoring subrunner, which runs while that folder still exists; setPayload must be called before
 * run.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.SavedModelVersionValidator;
import com.daltetra.dip.analysis.ml.ScoringRecipeUtils;
import com.daltetra.dip.analysis.ml.ScoringSchemaUtils;
import com.daltetra.dip.analysis.model.MLTask;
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
import com.daltetra.dip.utils.NotImplementedException;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class DeepHubScoringRecipeRunner extends AbstractScoringRecipeRunner {
    /**
     * Filled by setPayload; run and createRunner read it, so it stays null if run is called
     * without a payload.
     */
    private DeepHubScoringRecipePayloadParams desc;
    
    /**
     * Injected by Spring rather than through the constructor; both dataset lookups below depend on
     * it being wired before run.
     */
    @Autowired
    private DatasetAccessService datasetAccessService;

    public DeepHubScoringRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void setPayload(String payload) {
        this.desc = JSON.parse(payload, DeepHubScoringRecipePayloadParams.class);
    }

    @Override
    public void run() throws Exception {
        // The != test also rejects a null backend type, so any payload without DEEP_HUB stops here
        // before any file or dataset is touched.
        if (desc.backendType != MLTask.BackendType.DEEP_HUB) {
            throw new NotImplementedException("Unsupported backend type: " + desc.backendType);
        }

        getAndCheckInputFDS();
        Dataset inputDataset = getInputDataset("main");
        // The managed folder is the recipe's single input under the "data" role, resolved against
        // the recipe's project key.
        AnyLoc managedFolder = recipe.getModel().getSingleInput("data").getLoc(recipe.getProjectKey());
        // Holds the name of a reserved model-metadata column already present in the input schema,
        // or null when there is none.
        String hadMetadataColName = ScoringRecipeUtils.ModelMetadataUtils.schemaIncludesModelMetadata(inputDataset.getSchema());
        // A clash matters only when metadata output is requested, because the output would then
        // get a column with the same name as one from the input.
        if (desc.outputModelMetadata && hadMetadataColName != null) {
            throw new Exception("\"" + hadMetadataColName + "\" is a reserved column name for model metadata output");
        }
        Dataset outputDataset = getOutputDataset("main");

        FlowSavedModel fsm = activity.getSubgraph().getSourceSavedModel();
        SavedModel sm = fsm.getSavedModel();
        // Runs before the active version's folder is resolved, so the folder path below is built
        // only for a version that passed this check.
        SavedModelVersionValidator.checkActiveVersion(sm);
        File activeModelFolder = MLPaths.savedModelVersionFolder(sm, sm.activeVersion);

        copyModelDetailsForFutureJobDiagnostic(activeModelFolder);

        SerializedShakerScript script = JSON.parseFile(new File(activeModelFolder, "script.json"), SerializedShakerScript.class);
        // The script's context project becomes the saved model's project, which can differ from
        // the recipe's project used for the smart names below.
        script.contextProjectKey = sm.projectKey;

        Schema inferredPreparationOSchema = null;
        SingleWriteTransactionTransactionService stodService = SpringUtils.getBean(SingleWriteTransactionTransactionService.class);
        // The inference runs with the current single transaction stashed; the finally block
        // restores it even when inference throws.
        stodService.stashTheSingleTransaction();
        try {
            inferredPreparationOSchema = ScoringSchemaUtils.getInferredPreparationOutputSchema_NT(sm.projectKey, inputDataset, script, outputDataset.getType(), authCtx);
        } finally {
            stodService.unstashTheSingleTransaction();
        }
        // All three smart names are relative to the recipe's project and go both into the
        // container payload and into the subrunner's argument list.
        String inputDatasetSmartName = inputDataset.getSmartName(recipe.getProjectKey());
        String managedFolderSmartId = managedFolder.getSmartName(recipe.getProjectKey());
        String outputDatasetSmartName = outputDataset.getSmartName(recipe.getProjectKey());
        // Holds the same schema as above; it is what gets serialized to
        // preparation_output_schema.json.
        Schema inferredPreparationOSchemaF = inferredPreparationOSchema;

        JobContext.getCurrentActivitySummary().engineType = "DSS";
        // AutoDelete removes the temporary folder when this block exits, so the JSON files written
        // here exist only while startRunner runs.
        try (
                AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("deephub-scoring-recipe", "pyrun")
            ) {
            // These three file names must match the paths built in createRunner, which hands them
            // to the subrunner as absolute paths.
            JSON.prettyToFile(desc, new File(outputTmpDir, "desc.json"));
            JSON.prettyToFile(script, new File(outputTmpDir, "script.json"));
            JSON.prettyToFile(inferredPreparationOSchemaF, new File(outputTmpDir, "preparation_output_schema.json"));
            PyPredictionScoringRecipeSubrunner.Scoring runner = createRunner(
                    activeModelFolder,
                    sm,
                    inputDatasetSmartName,
                    managedFolderSmartId,
                    outputDatasetSmartName,
                    outputTmpDir);
            startRunner(runner);
        }
    }

    private PyPredictionScoringRecipeSubrunner.Scoring createRunner(File activeModelFolder, SavedModel sm, String inputDatasetSmartName, String managedFolderSmartId, String outputDatasetSmartName, AutoDelete outputTmpDir) throws IOException {
        // Identifies the active version; its toString form is sent both as "inputModel" in the
        // payload and as the last subrunner argument.
        FullModelId fmi = new FullModelId(sm.projectKey, sm.id, sm.activeVersion);

        // JSON object handed to the Scoring subrunner as-is, carrying the three smart names and
        // the model id.
        JsonObject containerPayload = new JsonObject();

        containerPayload.addProperty("inputDatasetSmartName", inputDatasetSmartName);
        containerPayload.addProperty("managedFolderSmartId", managedFolderSmartId);
        containerPayload.addProperty("outputDatasetSmartName", outputDatasetSmartName);

        containerPayload.addProperty("inputModel", fmi.toString());
        // The code environment is read from the resolved core parameters of the active version,
        // through a second FullModelId built from the same three values.
        String codeEnvName = new FullModelId(sm.projectKey, sm.id, sm.activeVersion).getResolvedCoreParams().executionParams.envName;

        // The string arguments after the Python module name follow a fixed order: model folder,
        // three smart names, the three JSON paths, then the model id.
        return new PyPredictionScoringRecipeSubrunner.Scoring(activity, fmi, activeModelFolder, authCtx, codeEnvName, desc,
                RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_SCORE_DEEPHUB,
                outputTmpDir,
                containerPayload,
                "daltetra.doctor.deephub.launch_scoring_recipe",
                activeModelFolder.getAbsolutePath(),
                inputDatasetSmartName,
                managedFolderSmartId,
                outputDatasetSmartName,
                new File(outputTmpDir, "desc.json").getAbsolutePath(),
                new File(outputTmpDir, "script.json").getAbsolutePath(),
                new File(outputTmpDir, "preparation_output_schema.json").getAbsolutePath(),
                fmi.toString());
    }

    /**
     * Resolves the recipe's single input for the role against the recipe's project and loads it
     * through getMandatory.
     */
    private Dataset getInputDataset(String role) throws IOException {
        return datasetAccessService.getMandatory(recipe.getModel().getSingleInput(role).getLoc(recipe.getProjectKey()));
    }

    /**
     * Same as getInputDataset, but for the recipe's single output of the given role.
     */
    private Dataset getOutputDataset(String role) throws IOException {
        return datasetAccessService.getMandatory(recipe.getModel().getSingleOutput(role).getLoc(recipe.getProjectKey()));
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.prediction.scoring");
}
