/*
 * Creates an update recipe with exactly one main input and one main output, and sets up the output
 * as an inline dataset with change tracking switched on. Inside one write transaction it resolves
 * the input, prepares the managed output and copies the input schema onto it, then resets the
 * output's stored data and saves the dataset. It then puts the recipe and the dataset in the same
 * flow zone, saves the recipe and commits. The initial payload is always null, so the recipe is
 * saved without one.
 */
package com.daltetra.dip.dataflow.exec.update;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.datasets.inline.InlineDatasetConfig;
import com.daltetra.dip.datasets.inline.InlineDatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.SISORecipeCreator;
import com.daltetra.dip.recipes.services.PDepsFixuper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class UpdateRecipeCreator extends SISORecipeCreator {
    
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private FlowZonesService flowZonesService;
    
    @Override
    public RecipeCreator.CreationResult create_NT(SerializedRecipe recipe, JsonObject creationData) throws Exception {
        assert StringUtils.isNotBlank(recipe.projectKey);
        assert meta.getType().equals(recipe.type);
        Preconditions.checkArgument(StringUtils.isNotBlank(recipe.name), "Recipe has no name");
        final List<SerializedRecipe.RecipeInput> inputs = recipe.getInputsForRole("main");
        // Both size checks count only the 'main' role, so inputs or outputs listed under other
        // roles are neither counted nor rejected.
        Preconditions.checkArgument(inputs.size() == 1, "Push to editable recipes require one intput");
        final List<SerializedRecipe.RecipeOutput> outputs = recipe.getOutputsForRole("main");
        Preconditions.checkArgument(outputs.size() == 1, "Push to editable recipes require one output");
        
        SerializedRecipe.RecipeInput input = inputs.get(0);
        SerializedRecipe.RecipeOutput output = outputs.get(0);
        
        // Every save below runs inside this transaction, and the commit is the last step before
        // returning, so an exception at any earlier step skips the commit.
        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
        	DatasetLocUtils.DatasetLoc inputLoc = DatasetLocUtils.resolveSmart(recipe.projectKey, input.ref);
        	Dataset inputDataset = datasetAccessService.getMandatory(inputLoc);
        	// makeInitialPayload is overridden below to return null, so payload is null here and
        	// is passed on unchanged to setOutputSchema and to the recipe save.
        	String payload = makeInitialPayload(recipe, inputDataset, (Dataset)null, creationData);
            // Output ds
        	ManagedDatasetsCreationService.ManagedDatasetCreationSettings creationSettings = new ManagedDatasetsCreationService.ManagedDatasetCreationSettings();
            // The InlineDatasetConfig read and the InlineDatasetHandler cast below both assume
            // that the dataset prepared with these settings is inline.
            creationSettings.inlineDataset = true;
            
            Dataset outputDataset = mdcService.prepare(authCtx, recipe.projectKey, output.ref, creationSettings);
            InlineDatasetConfig config = outputDataset.getParamsAs(InlineDatasetConfig.class);
            config.keepTrackOfChanges = true;
            // Copies the schema before the handler is built and before the dataset is serialized,
            // so both of them see the input's columns.
            setOutputSchema(recipe, payload, outputDataset);
            
            // try-with-resources closes the handler right after its metadata is set up and any
            // existing rows are cleared, so the new output starts empty.
            try(InlineDatasetHandler dh = (InlineDatasetHandler)DatasetHandlerFactory.build(authCtx, outputDataset)) {
                dh.initMetadata();
                dh.clearAllData();
            }
            SerializedDataset sds = outputDataset.serialize();
            logger.info("Creating dataset " + JSON.prettyLog(sds));
            DatasetSaveService.DatasetCreationContext dsCtx = DatasetSaveService.DatasetCreationContext.buildFromRecipe(recipe);
            datasetSaveService.create(recipe.projectKey, sds, dsCtx, authCtx);
            
            String recipeZone;
            // A 'zone' key in creationData takes priority; otherwise the zone comes from the
            // recipe's input. For example, an input in zone A puts both the recipe and its output
            // dataset in zone A.
            if(creationData.has("zone")) {
            	recipeZone = creationData.get("zone").getAsString();
            } else {
            	recipeZone = flowZonesService.retrieveInputZone(recipe);
            }
            
            flowZonesService.attachObjectToZone(recipeZone, recipe.projectKey, recipe);
            flowZonesService.attachObjectToZone(recipeZone, recipe.projectKey, sds);
            
            // The name is settled after the dataset is saved and before the recipe is saved, and
            // the result id returns this possibly changed name rather than the requested one.
            recipe.name = recipeSaveService.transmogrifyName(recipe.projectKey, recipe.name);
            
            new PDepsFixuper().fixupInPlace(recipe);
            // Runs after the dependency fixup and before the save, so the check sees the recipe in
            // the form that will be stored.
            checkOutputOwnership_T(recipe);
            recipeSaveService.create(authCtx, recipe.projectKey, recipe, payload);
            
            t.commitV("Creating %s recipe: %s", recipe.getType(), recipe.getFullId());
            return new RecipeCreator.CreationResult().withId(recipe.name);
        }
    }
    
    @Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
        // The schema is read from the recipe's input dataset; the payload argument is not used,
        // and for this recipe it is null anyway.
        ManagedDatasetsHelper.copySchema(authCtx, getInputDataset(recipe).getSchema(), outputDataset);
    }
    
    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, Dataset inputDataset, Dataset outputDataset,
            JsonObject data) {
        // Update recipes carry no initial payload; create_NT passes this null straight to
        // setOutputSchema and to recipeSaveService.create.
        return null;
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.recipes.update.creator");
    
    public UpdateRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }
    
}
