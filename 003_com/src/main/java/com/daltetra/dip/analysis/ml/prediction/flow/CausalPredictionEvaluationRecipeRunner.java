/*
 * Runs an evaluation recipe against a causal prediction saved model by handing the work to a
 * Python subrunner. run() first rejects any backend other than PY_MEMORY and any non-causal
 * prediction type. It then resolves the model version and loads that version's details and
 * preparation script. Next it infers the prepared-input schema, writes desc, script and schema as
 * JSON into a temporary folder, and starts the subrunner with the paths to those files.
 * finalCommit() refuses recipes that have an evaluation store output.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.SavedModelVersionValidator;
import com.daltetra.dip.analysis.ml.ScoringSchemaUtils;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.CausalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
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
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CausalPredictionEvaluationRecipeRunner extends AbstractPredictionEvaluationRecipeRunner {

    @Autowired
    private DatasetAccessService datasetAccessService;

    public CausalPredictionEvaluationRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void run() throws Exception {
        if (desc.backendType != MLTask.BackendType.PY_MEMORY) {
            throw new IllegalArgumentException("Unsupported backend type: " + desc.backendType);
        }

        if (desc.predictionType != PredictionMLTask.PredictionType.CAUSAL_BINARY_CLASSIFICATION && desc.predictionType != PredictionMLTask.PredictionType.CAUSAL_REGRESSION) {
            throw new IllegalArgumentException("Unsupported prediction type: " + desc.predictionType);
        }

        // The input is checked before any dataset or model is loaded, so a bad input fails before
        // any files are written.
        getAndCheckInputFDS();

        Dataset inputDataset = getInputDataset("main");
        // The input dataset's type stands in for the output type when the preparation output
        // schema is inferred below.
        String outputDatasetType = inputDataset.getType();
        String inputDatasetSmartName = AnyLoc.resolveFull(inputDataset.getFullName()).getSmartName(recipe.getProjectKey());
        String outputDatasetSmartName = getOutputDatasetSmartName();
        String metricsDatasetSmartName = getMetricsDatasetSmartName();

        FlowSavedModel fsm = this.activity.getSubgraph().getSourceSavedModel();
        SavedModel sm = fsm.getSavedModel();
        SavedModelVersionValidator.checkActiveVersion(sm);
        // The version is chosen from the saved model and an optional override. The same id then
        // names both the model folder and the FullModelId, so the files and the loaded details
        // refer to one version.
        String versionId = SavedModelVersionValidator.getModelVersionToUse(sm, getInputSavedModelVersionOverride());
        File modelFolder = MLPaths.savedModelVersionFolder(sm, versionId);
        copyModelDetailsForFutureJobDiagnostic(modelFolder);

        FullModelId fmi = new FullModelId(sm.projectKey, sm.id, versionId);
        assert modelFolder != null;
        // The cast requires the version's details to be causal; other details raise
        // ClassCastException here.
        CausalPredictionModelDetails details = (CausalPredictionModelDetails) PredictionResultsReader.makeModelDetails(fmi);
        // The execution params come from the trained model's core params; their envName later
        // picks the code env for the subrunner.
        this.executionParams = details.coreParams.executionParams;
        SerializedShakerScript script = JSON.parseFile(new File(modelFolder, "script.json"), SerializedShakerScript.class);
        // Sets the script's context project to the saved model's project, so the script is
        // resolved in the model's project rather than the recipe's.
        script.contextProjectKey = sm.projectKey;

        SingleWriteTransactionTransactionService spbean = SpringUtils.getBean(SingleWriteTransactionTransactionService.class);
        // The single write transaction is stashed around schema inference, and the finally block
        // restores it even when inference throws.
        spbean.stashTheSingleTransaction();
        Schema inferredPreparedSchema;
        try {
            inferredPreparedSchema = ScoringSchemaUtils.getInferredPreparationOutputSchema_NT(sm.projectKey, inputDataset, script, outputDatasetType, this.authCtx);
        } finally {
            spbean.unstashTheSingleTransaction();
        }
        // The schema to use is decided from the model's preprocessing, the schema recorded in its
        // training split and the schema just inferred.
        Schema preparationOSchemaToUse = ScoringSchemaUtils.getSchemaToUseForPreparedScoringInput(
                details.preprocessing,
                details.splitDesc.schema,
                inferredPreparedSchema,
                false,
                true,
                activity
        );

        // The temporary folder is deleted when this block exits, after startRunner returns, so the
        // files written into it must be used within the block.
        try (AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("evaluation-recipe", "pyrun")) {
            JSON.prettyToFile(script, new File(outputTmpDir, "script.json"));
            JSON.prettyToFile(desc, new File(outputTmpDir, "desc.json"));
            JSON.prettyToFile(preparationOSchemaToUse, new File(outputTmpDir, "preparation_output_schema.json"));

            JobContext.getCurrentActivitySummary().engineType = "PYTHON";

            JsonObject containerPayload = new JsonObject();
            containerPayload.addProperty("inputDatasetSmartName", inputDatasetSmartName);
            containerPayload.addProperty("outputDatasetSmartName", outputDatasetSmartName);
            containerPayload.addProperty("metricsDatasetSmartName", metricsDatasetSmartName);
            containerPayload.addProperty("inputModel", fmi.toString());

            // Output and metrics names may be blank, since either output can be absent; they are
            // passed on as empty strings instead of null. The last three arguments are the
            // absolute paths of the files written above.
            PyPredictionScoringRecipeSubrunner.Evaluation runner = new PyPredictionScoringRecipeSubrunner.Evaluation(
                    activity,
                    fmi,
                    modelFolder,
                    null,
                    authCtx,
                    executionParams.envName,
                    desc,
                    RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_EVAL_CAUSAL,
                    outputTmpDir,
                    containerPayload,
                    "daltetra.doctor.causal.evaluate.launch_evaluation_recipe",
                    modelFolder.getAbsolutePath(),
                    inputDatasetSmartName,
                    StringUtils.defaultIfBlank(outputDatasetSmartName, ""),
                    StringUtils.defaultIfBlank(metricsDatasetSmartName, ""),
                    new File(outputTmpDir, "desc.json").getAbsolutePath(),
                    new File(outputTmpDir, "script.json").getAbsolutePath(),
                    new File(outputTmpDir, "preparation_output_schema.json").getAbsolutePath()
            );
            startRunner(runner);
        }
    }

    private Dataset getInputDataset(String role) throws IOException {
        // Resolves the single input bound to the role within the recipe's project. getMandatory is
        // used, so a missing dataset fails instead of returning null.
        return datasetAccessService.getMandatory(this.recipe.getModel().getSingleInput(role).getLoc(this.recipe.getProjectKey()));
    }

    @Override
    public void finalCommit() throws Exception {
        // This runs after the evaluation; any recipe with an evaluationStore output is rejected,
        // because causal predictions do not support it.
        List<SerializedRecipe.RecipeOutput> evaluationStoreRole = recipe.getModel().getOutputsForRole("evaluationStore");
        if (!evaluationStoreRole.isEmpty()) {
            throw new IllegalArgumentException("Evaluation store not supported for causal predictions");
        }
    }

}
