/*
 * Creates and copies recipes that have exactly one output in the "main" role. The output can
 * optionally be created as a new managed dataset or streaming endpoint inside the same write
 * transaction as the recipe. Subclasses supply the payload and output schema through the
 * makeInitialPayload and setOutputSchema overloads. The dataset variants are abstract, while the
 * streaming-endpoint variants throw unless overridden. Creation and copy data are parsed from JSON
 * into the nested settings classes. In both flows any new output is saved before the recipe, and
 * the transaction commits only after the recipe is saved.
 */
package com.daltetra.dip.recipes.common;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.services.PDepsFixuper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.WithMessages;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class SingleOutputDatasetRecipeCreator extends GenericRecipeCreator {

    /**
     * Shape of the creation data parsed in create_NT. At most one create flag takes effect, and
     * the dataset flag is checked first.
     */
    public static class SingleOutputRecipeCreationSettings  {

        public boolean createOutputDataset;
        public ManagedDatasetsCreationService.ManagedDatasetCreationSettings outputDatasetSettings;

        public boolean createOutputFolder;
        public ManagedFoldersService.ManagedFolderCreationSettings outputFolderSettings;

        public boolean createOutputStreamingEndpoint;
        public StreamingEndpointService.StreamingEndpointCreationSettings outputStreamingEndpointSettings;

        // determines the zone of the recipe. If blank, the zone of the input is used
        public String zone;
        public String originDataset;
        public List<String> originRecipes;
    }

    /**
     * Shape of the copy data parsed in copy_NT. The output roles and zone read there come from the
     * inherited copy settings.
     */
    public static class SingleOutputRecipeCopySettings extends RecipeCreator.CopySettings {
        public boolean createOutputDataset;
        public ManagedDatasetsCreationService.ManagedDatasetCreationSettings outputDatasetSettings;

        // Output folder
        public boolean createOutputFolder;
        public ManagedFoldersService.ManagedFolderCreationSettings outputFolderSettings;

        // Streaming endpoints for streaming recipes
        public boolean createOutputStreamingEndpoint;
        public StreamingEndpointService.StreamingEndpointCreationSettings outputStreamingEndpointSettings;
    }

    
    public SingleOutputDatasetRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }

    public SingleOutputDatasetRecipeCreator(AuthCtx authCtx, RecipeMeta meta, boolean allowPreFilledParams) {
        super(authCtx, meta, allowPreFilledParams);
    }
    
    protected abstract void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception;
    /**
     * The default rejects streaming endpoints. Every caller in this class catches and logs schema
     * failures, so the recipe is still created and the endpoint keeps its prepared schema.
     */
    protected void setOutputSchema(SerializedRecipe recipe, String payload, StreamingEndpoint outputStreamingEndpoint) throws Exception {
        throw new UnsupportedOperationException("This recipe doesn't work with streaming endpoints");
    }

    /**
     * Allow to build a recipe payload that depends on the output dataset object
     */
    @Override
    protected final String makeInitialPayload(SerializedRecipe recipe, JsonObject data) throws Exception {
        // Used when no output is created here. Takes the first "main" output, resolves it against
        // the recipe's project, and dispatches on whether a streaming endpoint is stored at that
        // location. Otherwise the dataset must already exist, because getMandatory is used.
        SerializedRecipe.RecipeOutput output = recipe.getOutputsForRole("main").get(0);
        DatasetLocUtils.DatasetLoc outputLoc = DatasetLocUtils.resolveSmart(recipe.projectKey, output.ref);
        StreamingEndpoint se = streamingEndpointsDAO.getOrNull(outputLoc);
        if(se != null) {
            return makeInitialPayload(recipe, data, se);
        }
        return makeInitialPayload(recipe, data, datasetAccessService.getMandatory(outputLoc));
    }

    /**
     * Should return the recipe payload
     * @param data any custom data associated with the recipe creation
     */
    protected abstract String makeInitialPayload(SerializedRecipe recipe, JsonObject data, Dataset outputDataset) throws Exception;

    /**
     * Should return the recipe payload, with default implementation throwing an UnsupportedOperationException
     * @param data any custom data associated with the recipe creation
     */
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data, StreamingEndpoint outputStreamingEndpoint) throws Exception {
        // In create_NT's streaming-endpoint branch this exception is not caught, so creation fails
        // before commit. In the fallback branch it is only logged.
        throw new UnsupportedOperationException("This recipe doesn't work with streaming endpoints");
    }

    @Override
    public CreationResult create_NT(SerializedRecipe recipe, JsonObject creationData) throws Exception {
        // Project key and type are only asserted, so they are checked only when assertions are
        // enabled. The name and the single-output rule are always enforced with
        // IllegalArgumentException, before the transaction opens.
        assert StringUtils.isNotBlank(recipe.projectKey);
        assert meta.getType().equals(recipe.type);
        Preconditions.checkArgument(StringUtils.isNotBlank(recipe.name), "Recipe has no name");
        List<SerializedRecipe.RecipeOutput> outputs = recipe.getOutputsForRole("main");
        Preconditions.checkArgument(outputs.size() == 1, meta.getType() + " recipes require one output");

        CreationResult ret = new CreationResult();
        String outputDatasetName = outputs.get(0).ref;

        // Every step below, including output creation, runs in this transaction. If anything
        // throws before commit, try-with-resources closes the transaction without committing it.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            SingleOutputRecipeCreationSettings settings = JSON.parse(creationData, SingleOutputRecipeCreationSettings.class);

            // The name may be adjusted here, and ret.id at the end returns the adjusted name.
            recipe.name = recipeSaveService.transmogrifyName(recipe.projectKey, recipe.name);
            recipe.params = makeInitialParams(recipe, creationData);

            // A blank zone falls back to the zone retrieved from the recipe's inputs. The recipe
            // is attached to that zone before any output is created.
            if (StringUtils.isBlank(settings.zone)) {
                settings.zone = flowZonesService.retrieveInputZone(recipe);
            }
            flowZonesService.attachObjectToZone(settings.zone, recipe.getProjectKey(), recipe);

            // Stays empty when the fallback branch fails to build a payload, because that failure
            // is only logged.
            String payload = "";

            if (settings.createOutputDataset) {
               
                // A new dataset inherits the recipe's zone unless its own settings name one. With
                // null dataset settings, no zone is attached for the dataset.
                if(settings.outputDatasetSettings != null && StringUtils.isBlank(settings.outputDatasetSettings.zone)) {
                    settings.outputDatasetSettings.zone = settings.zone;
                }

                // Create the managed dataset
                Dataset outputDataset = mdcService.prepare(authCtx, recipe.projectKey, outputDatasetName, settings.outputDatasetSettings);
                SerializedDataset sds = outputDataset.serialize();

                if (settings.outputDatasetSettings != null) {
                    flowZonesService.attachObjectToZone(settings.outputDatasetSettings.zone, sds.getProjectKey(), sds);
                }

                logger.info("Creating dataset " + JSON.prettyLog(sds));

                // Save the dataset
                DatasetSaveService.DatasetCreationContext dsCtx = DatasetSaveService.DatasetCreationContext.buildFromRecipe(recipe);
                WithMessages<SerializedDataset> createdDataset = datasetSaveService.create(recipe.projectKey, sds, dsCtx, authCtx);
                ret.messages.mergeFrom(createdDataset.getMessages());
                outputDataset = Dataset.fromSerialized(createdDataset.value);
                
                // Generate payload now that output dataset exists
                payload = makeInitialPayload(recipe, creationData, outputDataset);
                
                // Provide schema shortcut
                try {
                    // Schema failures are logged and swallowed, so the recipe and dataset are
                    // still created without the schema shortcut.
                    setOutputSchema(recipe, payload, outputDataset);
                } catch(Exception e) {
                    logger.error("Failed to set the output schema!", e);
                }
                
                // Save again
                sds = outputDataset.serialize();
                // This second save, made without events, persists any schema change made above.
                WithMessages<SerializedDataset> saveRet = datasetSaveService.saveWithoutEvents(recipe.projectKey, outputDataset.getName(), sds, authCtx);
                ret.messages.mergeFrom(saveRet.getMessages());
            } else if(settings.createOutputStreamingEndpoint) {
                StreamingEndpoint se = streamingEndpointService.prepare_T(authCtx, recipe.projectKey, outputDatasetName, settings.outputStreamingEndpointSettings);
                if(settings.outputStreamingEndpointSettings != null) {
                    flowZonesService.attachObjectToZone(settings.outputStreamingEndpointSettings.zone, se.getProjectKey(), se);
                }
                logger.info("Creating streaming endpoint " + JSON.prettyLog(se));
                se = streamingEndpointService.create_T(authCtx, recipe.getProjectKey(), se);
                payload = makeInitialPayload(recipe, creationData, se);
                try {
                    setOutputSchema(recipe, payload, se);
                } catch(Exception e) {
                    logger.error("Failed to set the output schema!", e);
                }
                se = streamingEndpointService.saveWithoutEvent(t, recipe.getProjectKey(), se);
                logger.info("Saved streaming endpoint " + JSON.log(se));
            } else {
                // When no output is created, the output must already exist. Payload failures,
                // including a missing dataset, are logged, and the recipe is then saved with an
                // empty payload.
                try {
                    payload = makeInitialPayload(recipe, creationData);
                } catch (Exception e) {
                    logger.error("Failed to create the initial payload!", e);
                }
            }

            // Dependency fix-ups and the ownership check run on the final recipe just before it is
            // saved. Origin recipes are updated from the saved recipe before commit.
            new PDepsFixuper().fixupInPlace(recipe);
            checkOutputOwnership_T(recipe);
            SerializedRecipe savedRecipe = recipeSaveService.create(authCtx, recipe.projectKey, recipe, payload);
            updateOriginRecipes(savedRecipe, creationData);
            t.commit(String.format("Created %s recipe: %s", recipe.type, recipe.getFullId()));
            ret.id = recipe.name;
            return ret;
        }
    }

    @Override
    public CreationResult copy_NT(String projectKey, SerializedRecipe.SerializedRecipeAndPayload source, JsonObject copyData) throws Exception {
        // Unlike create_NT, the recipe comes from copyCore and the source payload is reused
        // unchanged rather than rebuilt with makeInitialPayload.
        CreationResult ret = new CreationResult();

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            SingleOutputRecipeCopySettings settings = JSON.parse(copyData, SingleOutputRecipeCopySettings.class);

            // The copy data must declare exactly one "main" output with a non-blank name. Each
            // violation fails with IllegalArgumentException before anything is created.
            SerializedRecipe.OutputRole mainOutputs = settings.outputs.get("main");
            Preconditions.checkArgument(mainOutputs != null, "Recipe main output role is required");
            Preconditions.checkArgument(mainOutputs.items != null && mainOutputs.items.size() == 1, "This recipe requires one output");
            

            final SerializedRecipe.RecipeOutput output = settings.outputs.get("main").items.get(0);
            Preconditions.checkArgument(StringUtils.isNotBlank(output.ref), "Output name is not specified");
            
            DatasetLocUtils.DatasetLoc outputLoc = DatasetLocUtils.resolveSmart(projectKey, output.ref);
            
            // Create the managed dataset
            if (settings.createOutputDataset) {
                // The schema comes from the source recipe and payload and is set before the
                // dataset is created, so a single create call stores it. The zone is passed
                // through the creation context instead of being attached separately.
                Dataset outputDataset = mdcService.prepare(authCtx, projectKey, outputLoc.getName(), settings.outputDatasetSettings);
                
                // Copy dataset schema if needed
                try {
                    setOutputSchema(source.recipe, source.payload, outputDataset);
                } catch(Exception e) {
                    logger.error("Failed to set the output schema!", e);
                }

                logger.info("Creating dataset " + JSON.prettyLog(outputDataset.serialize()));

                // Save the dataset
                DatasetSaveService.DatasetCreationContext dsCtx = DatasetSaveService.DatasetCreationContext.buildFromRecipe(source.recipe);
                dsCtx.setZoneId(settings.zone);
                WithMessages<SerializedDataset> sd = datasetSaveService.create(projectKey, outputDataset.serialize(), dsCtx, authCtx);
                ret.messages.mergeFrom(sd.messages);
                
            } else if(settings.createOutputStreamingEndpoint) {
                // For a streaming endpoint the schema is set after creation and persisted by a
                // separate save, as in create_NT.
                StreamingEndpoint se = streamingEndpointService.prepare_T(authCtx, projectKey, outputLoc.getName(), settings.outputStreamingEndpointSettings);
                logger.info("Creating streaming endpoint " + JSON.prettyLog(se));
                se = streamingEndpointService.create_T(authCtx, projectKey, se);
                // Copy dataset schema if needed
                try {
                    setOutputSchema(source.recipe, source.payload, se);
                } catch(Exception e) {
                    logger.error("Failed to set the output schema!", e);
                }
                se = streamingEndpointService.saveWithoutEvent(t, projectKey, se);
                logger.info("Saved streaming endpoint " + JSON.log(se));
            }

            // Create the recipe
            SerializedRecipe copy = copyCore(projectKey, source.recipe, source.payload, copyData).recipe;
            new PDepsFixuper().fixupInPlace(copy);
            // The copy is saved with source.payload as is. ret only gathers dataset-creation
            // messages plus the copy's name.
            recipeSaveService.create(authCtx, projectKey, copy, source.payload);

            t.commitV("Created %s recipe %s", copy.type, copy.name);
            return ret.withId(copy.name);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.singleoutput.creator");


}
