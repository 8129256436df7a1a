/*
 * Copies recipes whose payload refers to inputs through virtual inputs that each carry an input
 * index. The method rewrites those indexes so that duplicate replacement inputs share one
 * position. First it deduplicates the copy data's "main" inputs by smart name into a mapping. It
 * then parses the source payload into the caller's payload class, remaps each virtual input index,
 * and re-serialises the result. Optionally a managed output dataset is created, and then the copy
 * is saved with the rewritten payload and the transaction committed.
 */
package com.daltetra.dip.recipes.common;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.common.VirtualInputBasedRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.joinlike.InputDescBase;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.WithMessages;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class VirtualInputsSingleOutputRecipeCreatorBase extends SingleOutputDatasetRecipeCreator {
    protected static final DKULogger logger = DKULogger.getLogger("dku.recipes.common.creator");
    
    public VirtualInputsSingleOutputRecipeCreatorBase(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }
    
    public <P extends VirtualInputBasedRecipePayloadParams<? extends InputDescBase>> CreationResult copy_NT(String projectKey, SerializedRecipe.SerializedRecipeAndPayload source, JsonObject copyData, Class<P> payloadClazz) throws Exception {
        assert StringUtils.isNotBlank(projectKey);
        assert meta.getType().equals(source.recipe.type);
        Preconditions.checkArgument(StringUtils.isNotBlank(source.recipe.name), "Recipe has no name");
        List<SerializedRecipe.RecipeOutput> outputs = source.recipe.getOutputsForRole("main");
        Preconditions.checkArgument(outputs.size() == 1, meta.getType() + " recipes require one output");

        CreationResult ret = new CreationResult();
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            List<String> refs = new ArrayList<>();
            List<Integer> mapping = new ArrayList<>();
            
            SingleOutputRecipeCopySettings settings = JSON.parse(copyData, SingleOutputRecipeCopySettings.class);
            // Replacement inputs are read, in order, from the "main" input role of the copy data.
            List<SerializedRecipe.RecipeInput> replacements = settings.inputs.get("main").items;
            // Builds refs as the distinct smart names in first-seen order, and mapping as each
            // replacement position's index into refs. For example, replacements A, B, A give refs
            // [A, B] and mapping [0, 1, 0].
            for(SerializedRecipe.RecipeInput newInput : replacements) {
                AnyLoc loc = AnyLoc.resolveSmart(projectKey, newInput.ref);
                String ref = loc.getSmartName(projectKey);
                int index = refs.indexOf(ref);
                
                if(index < 0) {
                    mapping.add(refs.size());
                    refs.add(ref);
                } else {
                    mapping.add(index);
                }
            }
            
            SerializedRecipe copy = copyCore(projectKey, source.recipe, source.payload, copyData).recipe;
            
            P params = JSON.parse(source.payload, payloadClazz);
            for(InputDescBase vi : params.getVirtualInputs()) {
                // Each old index is used as a position in the replacement list, so it must be
                // smaller than the number of replacements. In the example, a virtual input at
                // index 2 moves to 0, while one at index 1 stays 1.
                vi.index = mapping.get(vi.index);
            }
            // This rewritten payload, not source.payload, is the one used for the schema and for
            // saving the recipe.
            String payload = JSON.pretty(params);
            
            if (settings.createOutputDataset) {
                // The output name is taken from the first "main" output of the copy data and
                // resolved against the target project.
                AnyLoc outputLoc = AnyLoc.resolveSmart(projectKey, settings.outputs.get("main").items.get(0).ref);
                String outputDatasetName = outputLoc.getSmartName(projectKey);
                
                Dataset outputDataset = mdcService.prepare(authCtx, projectKey, outputDatasetName, settings.outputDatasetSettings);

                // Save the dataset
                logger.info("Creating dataset " + JSON.prettyLog(outputDataset.serialize()));
                DatasetSaveService.DatasetCreationContext dsCtx = DatasetSaveService.DatasetCreationContext.buildFromRecipe(copy);
                // The dataset is created before its schema is set, so the save without events
                // below is what stores the schema. Schema failures are only logged.
                WithMessages<SerializedDataset> dsWithMsg = datasetSaveService.create(projectKey, outputDataset.serialize(), dsCtx, authCtx);
                ret.messages.mergeFrom(dsWithMsg.messages);
                
                // Copy dataset schema if needed
                try {
                    setOutputSchema(copy, payload, outputDataset);
                } catch(Exception e) {
                    logger.error("Failed to set the output schema!", e);
                }
                ret.messages.mergeFrom(datasetSaveService.saveWithoutEvents(projectKey, outputDataset.getName(), outputDataset.serialize(), authCtx).messages);
            }
            
            recipeSaveService.create(authCtx, projectKey, copy, payload);

            t.commitV("Created %s recipe %s", copy.type, copy.name);
            return ret.withId(copy.name);
        }
    }

}
