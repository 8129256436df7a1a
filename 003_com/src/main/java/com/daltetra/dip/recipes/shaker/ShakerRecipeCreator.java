/*
 * Creates a shaker recipe that has exactly one main input and one main output. It parses the
 * creation settings and validates the recipe. In a read transaction it loads the input dataset and
 * its explore settings. It then seeds a new script with that exploration sampling and with the
 * meanings of the input columns, and checks output ownership. It prepares the deployment through
 * the shaker recipe service before any write transaction opens, then executes it and records
 * origin recipes inside one write transaction, committed with a message. The output schema is
 * copied from the existing output dataset, and the streaming overloads always throw.
 */
package com.daltetra.dip.recipes.shaker;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.ShakerRecipeService;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ShakerRecipeCreator extends SingleOutputDatasetRecipeCreator {

    @Autowired private ExploresService exploresService;
    @Autowired private ShakerRecipeService service;
    @Autowired private FlowZonesService flowZonesService;

    public ShakerRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    public RecipeCreator.CreationResult create_NT(SerializedRecipe recipe, JsonObject creationData) throws Exception {
        SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings settings =
                (SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings) JSON.parse(creationData, SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings.class);

        // Defaulting here guarantees the settings object is non-null, because it is passed to
        // prepareAddToFlow_NT and its zone is read later.
        if (settings.outputDatasetSettings == null) {
            settings.outputDatasetSettings = new ManagedDatasetsCreationService.ManagedDatasetCreationSettings();
        }

        // These asserts run only when JVM assertions are enabled, whereas the Preconditions checks
        // below always throw IllegalArgumentException.
        assert StringUtils.isNotBlank(recipe.projectKey);
        assert meta.getType().equals(recipe.type);

        Preconditions.checkArgument(StringUtils.isNotBlank(recipe.name), "Recipe has no name");

        List<SerializedRecipe.RecipeInput> inputs = recipe.getInputsForRole("main");
        // For example, a recipe with zero or two main inputs fails with the message "<type>
        // recipes require one input", where <type> is the meta type.
        Preconditions.checkArgument(inputs.size() == 1, meta.getType() + " recipes require one input");

        List<SerializedRecipe.RecipeOutput> outputs = recipe.getOutputsForRole("main");
        Preconditions.checkArgument(outputs.size() == 1, meta.getType() + " recipes require one output");
        String outputDatasetName = outputs.get(0).ref;

        Dataset inputDataset = null;
        String inputDatasetSmartName = inputs.get(0).ref;

        DatasetExploreSettings exploreSettings = null;

        // The read transaction covers only the two lookups and is closed by try-with-resources
        // before the script is built.
        try (Transaction t = transactionService.beginRead()) {
            // The input reference is a smart name, resolved against the recipe's project key.
            DatasetLocUtils.DatasetLoc inputLoc = DatasetLocUtils.resolveSmart(recipe.projectKey, inputDatasetSmartName);
            inputDataset = datasetAccessService.getMandatory(inputLoc);

            exploreSettings = exploresService.get(recipe.projectKey, inputDatasetSmartName);
        }

        SerializedShakerScript script = new SerializedShakerScript();
        script.explorationSampling = JSON.deepCopy(exploreSettings.script.explorationSampling);
        if (inputDataset != null && inputDataset.getSchema() != null) {
            for (SchemaColumn inputColumn: inputDataset.getSchema().columns) {
                // Only columns that carry a meaning get an entry, keyed by column name; a repeated
                // name keeps the last column's data.
                if (inputColumn.getMeaning() != null) {
                    SerializedShakerScript.AnalysisColumnData acd = new SerializedShakerScript.AnalysisColumnData();
                    acd.meaning = inputColumn.getMeaning();
                    acd.isColumnEdited = inputColumn.isColumnEdited;
                    script.analysisColumnData.put(inputColumn.getName(), acd);
                }
            }
        }

        checkOutputOwnership_NT(recipe);

        // Preparation happens outside the write transaction, which opens only for the execution
        // step below.
        ShakerRecipeService.PreDeployed pd = service.prepareAddToFlow_NT(authCtx, inputDataset, script, recipe.projectKey, settings.createOutputDataset, outputDatasetName, settings.outputDatasetSettings, true, recipe.name);

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The zone comes from the output settings, which may be the default object created
            // above.
            RecipeCreator.CreationResult result = service.executeAddToFlow(authCtx, pd, settings.outputDatasetSettings.zone);

            updateOriginRecipes(recipe, creationData);
            // Example message: "Created <type> recipe: <full id>". The result is returned only
            // after the commit.
            t.commit(String.format("Created %s recipe: %s", meta.getType(), recipe.getFullId()));

            return result;
        }
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
        // The payload is ignored; the new schema is built from the main output dataset as it
        // currently exists in the project.
        Dataset oldDataset = datasetAccessService.getMandatory(recipe.getSingleOutput("main").getLoc(recipe.getProjectKey()));
        outputDataset.setSchema(new Schema(oldDataset.getSchema()));
    }

    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, StreamingEndpoint outputStreamingEndpoint) throws Exception {
        // Always throws, so any caller that targets a streaming endpoint with this creator fails.
        throw new Error("Unreachable");
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data, Dataset outputDataset) throws Exception {
        // Always throws an Error, as the streaming overload does.
        throw new Error("Unreachable");
    }

    protected static DKULogger logger = DKULogger.getLogger("dku.recipes.shaker.creator");
}
