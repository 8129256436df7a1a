/*
 * Creates new top-N recipes and copies existing ones, and builds the JSON payload that holds a
 * recipe's engine and column settings. Creation runs inside one write transaction. It names the
 * recipe, attaches it and any new output dataset to flow zones, creates that dataset, computes its
 * schema from a freshly built payload and saves it, then stores the recipe with that payload. The
 * payload builder reads the main input's schema and lists retrieved columns explicitly only when
 * some partitioning columns must be left out. Copying stores the source payload after parsing it
 * and writing it back out.
 */
package com.daltetra.dip.dataflow.exec.topn;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;
import com.daltetra.dip.recipes.services.PDepsFixuper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.WithMessages;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class TopNRecipeCreator extends GenericRecipeCreator {

    /**
     * Loads the main input and output datasets by their location in the recipe's project.
     */
    @Autowired
    DatasetsDAO datasetsDAO;

    /**
     * Resolves the input's zone and attaches the recipe and any new output dataset to a zone.
     */
    @Autowired
    private FlowZonesService flowZonesService;

    public TopNRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data) throws IOException {
        // Reads the already stored main output dataset; this overload is used when create_NT does
        // not create the output itself.
        Dataset outputDataset = Dataset.fromSerialized(datasetsDAO.getMandatory(recipe.getSingleOutput("main").getLoc(recipe.getProjectKey())));
        return makeInitialPayload(recipe, outputDataset);
    }

    /**
     * Takes the output dataset directly so create_NT can pass the dataset it has just created
     * instead of one read back from storage.
     */
    protected String makeInitialPayload(SerializedRecipe recipe, Dataset outputDataset) throws IOException {
        TopNRecipePayloadParams params = new TopNRecipePayloadParams();
        Dataset inputDataset = Dataset.fromSerialized(datasetsDAO.getMandatory(recipe.getSingleInput("main").getLoc(recipe.getProjectKey())));
        Schema inputSchema = inputDataset.getSchema();
        // When the input has no schema, the column selection fields of the new params are left as
        // constructed.
        if (inputSchema != null) {
            Set<String> excludedFromInput = Sets.newHashSet();
            // Example: an output partitioned on dimension "country", whose partitioning columns
            // are forbidden in its schema, with input columns id, country and value, gives
            // EXPLICIT mode with retrieved columns [id, value].
            if (outputDataset.getPartitioningSchema() != null
                    && outputDataset.getPartitioningSchema().isPartitioned()) {
                if (DatasetInspector.arePartitioningColumnsForbiddenInSchema(outputDataset)) {
                    excludedFromInput.addAll(outputDataset.getPartitioningSchema().getDimensionNames());
                }
            }
            // ALL is used whenever nothing is excluded, so no explicit column list is written for
            // unpartitioned outputs.
            if (excludedFromInput.isEmpty()) {
                params.retrievedColumnsSelectionMode = TopNRecipePayloadParams.RetrievedColumnsSelectionMode.ALL;
            } else {
                params.retrievedColumnsSelectionMode = TopNRecipePayloadParams.RetrievedColumnsSelectionMode.EXPLICIT;
                for (SchemaColumn col : inputSchema.columns) {
                    if (!excludedFromInput.contains(col.getName())) {
                        params.retrievedColumns.add(col.getName());
                    }
                }
            }
        }
        // Engine parameters are filled in even when the input has no schema.
        RecipeCreationUtils.setupAllEnginesCreationParams(authCtx, recipe.projectKey, params.engineParams);
        RecipeCreationUtils.switchToHiveserverForHiveDataset(inputDataset, params.engineParams);
        params.engineParams.lowerCaseSchemaIfEngineRequiresIt = true;
        return JSON.json(params);
    }

    /**
     * Runs the recipe type's schema computer on a sample subgraph built from the recipe, using the
     * given payload, and sets the result on the in-memory dataset only; the caller must save the
     * dataset afterwards. The cast holds because TopNRecipeMeta builds a TopNRecipeSchemaComputer.
     */
    private void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
        FlowRecipe fr = new FlowRecipe(recipe);
        JobActivity activity = new JobActivity(recipesValidationService.getSampleSubgraph(fr));
        TopNRecipeSchemaComputer schemaComputer = (TopNRecipeSchemaComputer) meta.buildSchemaComputer(authCtx, activity);
        schemaComputer.setPayload(payload);
        outputDataset.setSchema(schemaComputer.getSchema());
    }


    @Override
    public RecipeCreator.CreationResult create_NT(SerializedRecipe recipe, JsonObject creationData) throws Exception {
        // The asserts only run when assertions are enabled; the Preconditions checks always run
        // and throw IllegalArgumentException.
        assert StringUtils.isNotBlank(recipe.projectKey);
        assert meta.getType().equals(recipe.type);
        Preconditions.checkArgument(StringUtils.isNotBlank(recipe.name), "Recipe has no name");
        List<SerializedRecipe.RecipeOutput> outputs = recipe.getOutputsForRole("main");
        // Exactly one dataset must hold the "main" role; the "rejects" output role is not counted
        // here.
        Preconditions.checkArgument(outputs.size() == 1, meta.getType() + " recipes require one output");
        RecipeCreator.CreationResult ret = new RecipeCreator.CreationResult();
        String outputDatasetName = outputs.get(0).ref;
        // If any step below throws, the try-with-resources block closes the transaction before
        // commit is reached.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings settings = JSON.parse(creationData, SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings.class);
            // The name is replaced before zone attachment and saving, so both use the same final
            // name, which is also the returned id.
            recipe.name = recipeSaveService.transmogrifyName(recipe.projectKey, recipe.name);
            recipe.params = makeInitialParams(recipe, creationData);
            // In case that we choose to inherit zone with client or user then fill the zone with the input dataset zone
            if (StringUtils.isBlank(settings.zone)) {
                settings.zone = flowZonesService.retrieveInputZone(recipe);
            }
            // In case that we choose to create a new output dataset and the zone is not set or default to inherit input zone
            if (settings.outputDatasetSettings != null && StringUtils.isBlank(settings.outputDatasetSettings.zone)) {
                settings.outputDatasetSettings.zone = settings.zone;
            }
            // Attach the recipe to the zone
            flowZonesService.attachObjectToZone(settings.zone, recipe.getProjectKey(), recipe);
            String payload;
            if (settings.createOutputDataset) {
                // The new output dataset is prepared from the creation settings and attached to
                // its own zone before it is created.
                Dataset outputDataset =
                        mdcService.prepare(authCtx, recipe.projectKey, outputDatasetName, settings.outputDatasetSettings);
                SerializedDataset sds = outputDataset.serialize();
                flowZonesService.attachObjectToZone(settings.outputDatasetSettings.zone, sds.getProjectKey(), sds);
                logger.info("Creating dataset " + JSON.prettyLog(sds));
                DatasetSaveService.DatasetCreationContext dsCtx = DatasetSaveService.DatasetCreationContext.buildFromRecipe(recipe);
                WithMessages<SerializedDataset> createdDataset = datasetSaveService.create(recipe.projectKey, sds, dsCtx,
                        authCtx);
                ret.messages.mergeFrom(createdDataset.messages);
                // Update output dataset with created schema
                outputDataset = Dataset.fromSerialized(createdDataset.value);
                // The payload is built from the created dataset, so partitioning checks see what
                // was actually stored.
                payload = makeInitialPayload(recipe, outputDataset);
                // A schema failure is only logged: the dataset is still saved with whatever schema
                // it had, and the recipe is still created.
                try {
                    setOutputSchema(recipe, payload, outputDataset);
                } catch (Exception e) {
                    logger.error("Failed to set the output schema!", e);
                }
                // Saving again stores the computed schema on the dataset created a few lines
                // earlier.
                WithMessages<SerializedDataset> savedDataset = datasetSaveService.saveWithoutEvents(recipe.projectKey,
                        outputDataset.getName(), outputDataset.serialize(), authCtx);
                ret.messages.mergeFrom(savedDataset.messages);
            } else {
                // With an existing output, the payload comes from the stored output dataset
                // through the JsonObject overload.
                payload = makeInitialPayload(recipe, creationData);
            }
            // The recipe is fixed up and its output ownership checked before it is saved with its
            // payload.
            new PDepsFixuper().fixupInPlace(recipe);
            checkOutputOwnership_T(recipe);
            recipeSaveService.create(authCtx, recipe.projectKey, recipe, payload);
            updateOriginRecipes(recipe, creationData);

            t.commit(String.format("Created %s recipe: %s", recipe.type, recipe.getFullId()));
            return ret.withId(recipe.name);
        }
    }

    @Override
    public RecipeCreator.CreationResult copy_NT(String projectKey, SerializedRecipe.SerializedRecipeAndPayload source, JsonObject copyData) throws Exception {
        assert StringUtils.isNotBlank(projectKey);
        assert meta.getType().equals(source.recipe.type);
        Preconditions.checkArgument(StringUtils.isNotBlank(source.recipe.name), "Recipe has no name");
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            SerializedRecipe copy = copyCore(projectKey, source.recipe, source.payload, copyData).recipe;
            TopNRecipePayloadParams params = JSON.parse(source.payload, TopNRecipePayloadParams.class);
            String payload = JSON.pretty(params);
            recipeSaveService.create(authCtx, projectKey, copy, payload);
            t.commitV("Created %s recipe %s", copy.type, copy.name);
            return new RecipeCreator.CreationResult().withId(copy.name);
        }
    }

    protected static final DKULogger logger = DKULogger.getLogger("dku.recipes.topn");
}
