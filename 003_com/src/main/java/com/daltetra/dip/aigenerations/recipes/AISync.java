/*
 * Turns AI-parsed sync parameters into recipe creation metadata. validate checks for one input and
 * one output dataset, and adds a translated warning when no output connection was given.
 * generateRecipeMetaPayload gathers those messages, records the dataset names, and serializes a
 * default SyncRecipeParams as the JSON payload.
 */
package com.daltetra.dip.aigenerations.recipes;

import com.daltetra.dip.aigenerations.AIRecipeGenerationService;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.exec.sync.SyncRecipeParams;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.server.SpringUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class AISync extends AIRecipe {

    /**
     * Passed to the single-dataset checks to name the recipe kind.
     */
    public static final String type = "sync";

    public Params params;

    public static class Params extends AIRecipeParams {
        public String output_connection;

    }

    @Override
    protected List<AIRecipeGenerationService.CreationMessage> validate(List<Dataset> datasets, String contextProjectKey, String lang) {
        List<AIRecipeGenerationService.CreationMessage> creationMessages = new ArrayList<>();
        params.checkSingleInputDataset(datasets, type, contextProjectKey);
        params.checkSingleOutputDataset(type);
        TranslationService ts = SpringUtils.getBean(TranslationService.class);
        // Null and empty strings both trigger the warning; it is only a message, so creation still
        // proceeds.
        if (params.output_connection == null || params.output_connection.isEmpty()) {
            creationMessages.add(new AIRecipeGenerationService.CreationMessage(AIRecipeGenerationService.CreationMessage.Level.WARNING,
                    ts.translate(lang, "RIGHT_PANEL.TABS.GENERATE_RECIPE.SYNC.EMPTY_OUTPUT_CONNECTION",
                            "We were unable to detect what connection to sync the dataset to.")));
        }
        return creationMessages;
    }

    @Override
    public AIRecipeGenerationService.AIMetaCreation generateRecipeMetaPayload(AIRecipeGenerationService.RecipeGenerationContext recipeGenerationContext) throws Exception {
        AIRecipeGenerationService.AIMetaCreation metaCreation = new AIRecipeGenerationService.AIMetaCreation();
        // Runs validate first, so its messages travel with the payload.
        metaCreation.messages = validate(recipeGenerationContext.datasets, recipeGenerationContext.contextProjectKey, recipeGenerationContext.lang);
        SyncRecipeParams recipeParams = new SyncRecipeParams();
        // List.of throws NullPointerException if the dataset name is null.
        metaCreation.datasetInputNames = List.of(params.input_dataset);
        metaCreation.datasetOutputNames = List.of(params.output_dataset);
        metaCreation.payload = new Gson().toJson(recipeParams);
        return metaCreation;
    }
}
